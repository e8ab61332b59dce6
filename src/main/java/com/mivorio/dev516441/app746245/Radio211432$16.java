/*
 * Once track info for one audio item arrives, removes dialog 3, fills the radio's trackInfo fields
 * from the item and the result, and shows dialog 2.
 */
package com.mivorio.dev516441.app746245;

final class Radio211432$16 implements TrackInfoListener {

	final AudioItem item;
	final Radio211432 radio;

	Radio211432$16(Radio211432 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio211432.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio211432.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio211432.access$5400(radio);
		radio.showDialog(2);
	}
}
