/*
 * Shows dialog 2 for one audio item using only its title and description, with artist, album, year
 * and shoutcast blanked, after removing dialog 3.
 */
package com.mivorio.dev516441.app746245;

final class Radio211432$17 implements Runnable {

	final AudioItem item;
	final Radio211432 radio;

	Radio211432$17(Radio211432 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio211432.access$5200(radio);
		Radio211432.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio211432.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
