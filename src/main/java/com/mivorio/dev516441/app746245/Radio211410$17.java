/*
 * Shows an item's track details without fetched info, taking the title and description from the
 * item. Artist, album, year and shoutcast are cleared, and dialog 2 is shown after dialog 3 is
 * removed.
 */
package com.mivorio.dev516441.app746245;

final class Radio211410$17 implements Runnable {
	final Radio211410 outer;
	final AudioItem item;

	Radio211410$17(final Radio211410 _radio211410, final AudioItem _item) {
		this.outer = _radio211410;
		this.item = _item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.setAudioPlayPause();
		this.outer.stopLoadingAnimation();
		// Unlike the info callback, the loading animation is stopped before the fields are set;
		// the cleared values match that callback's null-info case.
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		this.outer.shareTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
