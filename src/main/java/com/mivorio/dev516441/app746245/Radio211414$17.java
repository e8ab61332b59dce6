/*
 * Runnable that shows dialog 2 for one AudioItem without fetched info. Title and description come
 * from the item, and artist, album, year and Shoutcast are set to empty strings.
 */
package com.mivorio.dev516441.app746245;

final class Radio211414$17 implements Runnable {
	final Radio211414 radio;
	final AudioItem item;
	
	Radio211414$17(Radio211414 r, AudioItem ai) {
		this.radio = r;
		this.item = ai;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio211414.access$5200(this.radio);
		// Unlike the TrackInfoCallback path, access$5400 is called here before the fields are
		// assigned.
		Radio211414.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";	
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio211414.access$5000(this.radio);
		this.radio.trackInfoShowing = true;
		this.radio.showDialog(2);
	}
}
