/*
 * Handles track info for one AudioItem by removing dialog 3 and resetting play/pause. It then
 * fills outer's track fields from the item and the info, shares them, stops the loading animation
 * and shows dialog 2.
 */
package com.mivorio.dev516441.app746245;

final class Radio211410$16 implements TrackInfoCallback {
	final Radio211410 outer;
	final AudioItem item;

	Radio211410$16(final Radio211410 _radio211410, final AudioItem _item) {
		this.outer = _radio211410;
		this.item = _item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo _info) {
		this.outer.removeDialog(3);
		this.outer.setAudioPlayPause();
		this.outer.trackTitle = this.item.title;
		// When info is null, artist, album and year are set to empty strings, so no value from an
		// earlier track remains.
		if (_info != null) {
			this.outer.trackArtist = _info.artist;
			this.outer.trackAlbum = _info.album;
			this.outer.trackYear = _info.year;
		}
		else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
		}
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		// All track fields are assigned before shareTrackInfo and showDialog(2) run, so either one
		// that reads them sees this item's values.
		this.outer.shareTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.stopLoadingAnimation();
		this.outer.showDialog(2);
	}
}
