/*
 * Runnable that shows track info for an item with no looked-up details: title and description come
 * from the item, other fields are blanked, then the text is rebuilt.
 */
package com.mivorio.dev516441.app746245;

final class Radio211421$17
	implements Runnable {
	
	Radio211421$17(
		Radio211421 t2,
		AudioItem audioitem) {
		radio = t2;
		item = audioitem;
	}
		
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopRefreshProgress();
		radio.showTrackInfoPanel();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final AudioItem item;
	final Radio211421 radio;
}
