/*
 * Fetch callback for one AudioItem: metadata goes to the outer Radio211431's showTrackInfo, and
 * for error codes -3 and -1 the HTML received is kept in lastBadHtml.
 */
package com.mivorio.dev516441.app746245;

final class Radio211431$15
    implements com.mivorio.dev516441.app746245.TrackInfoLoader.FetchCallback
{

    final Radio211431 outer;
    private final AudioItem item;

    @Override
    public final void onError(String inHtml, int errorCode)
    {
        switch (errorCode)
        {
        // Every other error code is ignored.
        default:
            return;

        case -3: 
        case -1: 
            outer.lastBadHtml = inHtml;
            break;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        outer.showTrackInfo(item, metadata);
    }

    Radio211431$15(Radio211431 outer, AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }
}
