/*
 * Fetch callback bound to one Radio211430 and one AudioItem: received metadata goes to
 * owner.showTrackInfo along with that item, while an error leaves the display unchanged and at
 * most stores the raw response in owner.lastBadHtml.
 */
package com.mivorio.dev516441.app746245;

final class Radio211430FetchCallback implements TrackInfoLoader.FetchCallback {
    final Radio211430 owner;
    final AudioItem item;

    Radio211430FetchCallback(Radio211430 radio211430, AudioItem audioitem)
    {
        owner = radio211430;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String response, int errorCode)
    {
        // Only these error codes keep the response.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = response;
                break;
        }
    }

}
