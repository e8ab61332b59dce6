/*
 * Fills the radio's track-info fields from the loaded TrackInfo and the audio item, closes dialog
 * 3, stops the refresh animation, refreshes the menu and opens dialog 2; title and description
 * always come from the item.
 */
package com.mivorio.dev516441.app746245;

final class TrackInfoLoadCallback implements TrackInfoCallback {

	final Radio211422 radio;
	final AudioItem item;
	
	TrackInfoLoadCallback(final Radio211422 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.stopRefreshAnimation();
		radio.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings, so no values from an earlier
		// track remain.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshMenuOptions();
		radio.showDialog(2);
	}
}
