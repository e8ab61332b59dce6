/*
 * Shows track info built from the audio item alone: it closes dialog 3, stops the refresh
 * animation, fills title and description, clears artist, album, year and shoutcast fields, then
 * opens dialog 2.
 */
package com.mivorio.dev516441.app746245;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio211422 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Radio211422 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopRefreshAnimation();
		radio.refreshMenuOptions();
		radio.trackInfoTitle = item.title;
		// Cleared so that values left over from an earlier track are not shown.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
