/*
 * Fallback that shows dialog 2 for an AudioItem with no track info: the title and description come
 * from the item and the other fields are blank. Unlike the TrackInfoCallback version, it runs
 * access$5400 before the fields are filled.
 */
package com.mivorio.dev516441.app746245;

final class Radio211426$17 implements Runnable {
	final Radio211426 radio;
	final AudioItem item;

	Radio211426$17(Radio211426 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio211426.access$5200(this.radio);
		Radio211426.access$5400(this.radio);
		this.radio.trackTitle = this.item.title;
		this.radio.trackArtist = "";
		this.radio.trackAlbum = "";
		this.radio.trackGenre = "";
		this.radio.trackComment = "";
		this.radio.trackDescription = this.item.description;
		Radio211426.access$5000(this.radio);
		this.radio.trackInfoShown = true;
		this.radio.showDialog(2);
	}
}
