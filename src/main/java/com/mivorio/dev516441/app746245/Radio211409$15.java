/*
 * Passes the metadata fetch result for one AudioItem back to Radio211409, showing the metadata and
 * keeping the error text only for certain codes.
 */
package com.mivorio.dev516441.app746245;

final class Radio211409$15 implements TrackInfoLoader.FetchCallback
{
    final Radio211409 radio;
    final AudioItem item;

    Radio211409$15(Radio211409 radio2, AudioItem audioitem)
    {
        radio = radio2;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        radio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -1 and -3 store the text in radio.lastBadHtml; -2 and any other code discard it.
        switch(i)
        {
        case -2: 
        default:
            return;

        case -1: 
        case -3: 
            radio.lastBadHtml = s;
            return;
        }
    }
}
