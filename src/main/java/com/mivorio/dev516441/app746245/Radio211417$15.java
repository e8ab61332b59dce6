/*
 * Passes the result of a track-info fetch for one AudioItem back to the Radio211417 instance that
 * created this callback.
 */
package com.mivorio.dev516441.app746245;

final class Radio211417$15
        implements TrackInfoLoader.FetchCallback
{
    
    Radio211417$15(Radio211417 radio211417, AudioItem audioitem)
    {
        outer = radio211417;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata shoutcastinfo)
    {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the text s in lastBadHtml; any other code is ignored.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    final Radio211417 outer;
    final AudioItem item;
}
