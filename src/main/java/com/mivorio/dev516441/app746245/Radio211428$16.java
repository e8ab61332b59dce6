/*
 * Closes dialog 3 and the track-info dialog, fills the owner's dialog fields from the item and the
 * received track info, then shows dialog 2.
 */
package com.mivorio.dev516441.app746245;

final class Radio211428$16 implements TrackInfoCallback {
	final Radio211428 owner;
	final AudioItem item;

	Radio211428$16(final Radio211428 radio211428, final AudioItem item) {
		this.owner = radio211428;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.dismissTrackInfoDialog();
		owner.dialogTitle = item.title;
		// With null track info, artist, album and year are shown blank.
		if (trackInfo != null) {
			owner.dialogArtist = trackInfo.artist;
			owner.dialogAlbum = trackInfo.album;
			owner.dialogYear = trackInfo.year;
		} else {
			owner.dialogArtist = "";
			owner.dialogAlbum = "";
			owner.dialogYear = "";
		}
		owner.dialogNotes = "";
		owner.dialogDescription = item.description;
		// All dialog fields are set before bitmaps are found and the dialog is shown.
		owner.findBitmaps();
		owner.trackInfoShown = true;
		owner.setupEventHandlers();
		owner.showDialog(2);
	}
}
