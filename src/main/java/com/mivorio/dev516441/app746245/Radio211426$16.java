/*
 * Handles track info for one AudioItem. It removes dialog 3, runs access$5200, fills the radio's
 * track fields from the item and the info, runs access$5000 and then access$5400, marks
 * trackInfoShown, and shows dialog 2.
 */
package com.mivorio.dev516441.app746245;

final class Radio211426$16 implements TrackInfoCallback {
	final Radio211426 radio;
	final AudioItem item;

	Radio211426$16(Radio211426 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio211426.access$5200(this.radio);
		this.radio.trackTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and genre set to empty strings.
		if (trackInfo != null) {
			this.radio.trackArtist = trackInfo.artist;
			this.radio.trackAlbum = trackInfo.album;
			this.radio.trackGenre = trackInfo.genre;
		} else {
			this.radio.trackArtist = "";
			this.radio.trackAlbum = "";
			this.radio.trackGenre = "";
		}
		this.radio.trackComment = "";
		this.radio.trackDescription = this.item.description;
		Radio211426.access$5000(this.radio);
		this.radio.trackInfoShown = true;
		Radio211426.access$5400(this.radio);
		this.radio.showDialog(2);
	}
}
