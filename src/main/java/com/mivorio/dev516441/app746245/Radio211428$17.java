/*
 * Closes dialog 3 and the track-info dialog, then shows dialog 2 with the item's title and
 * description while artist, album, year and notes are left blank.
 */
package com.mivorio.dev516441.app746245;

final class Radio211428$17 implements Runnable {
	final Radio211428 owner;
	final AudioItem item;

	Radio211428$17(final Radio211428 radio211428, final AudioItem item) {
		this.owner = radio211428;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.dismissTrackInfoDialog();
		owner.setupEventHandlers();

		owner.dialogTitle = item.title;
		owner.dialogArtist = "";
		owner.dialogAlbum = "";
		owner.dialogYear = "";
		owner.dialogNotes = "";
		owner.dialogDescription = item.description;
		owner.findBitmaps();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
