/*
 * Track-info fetch callback: metadata goes to radio.showTrackInfo with the captured item; an error
 * with code -3 or -1 stores its text in radio.lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev516441.app746245;

final class Radio211413$15 implements TrackInfoLoader.FetchCallback
{
    final Radio211413 radio;
    final AudioItem item;
    
    Radio211413$15(final Radio211413 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.radio.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String lastBadHtmlForShoutcastMeta, int n) {
        if (n != -3 && n != -1) {
            return;
        }
        this.radio.lastBadHtml = lastBadHtmlForShoutcastMeta;
    }
}
