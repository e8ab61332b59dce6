/*
 * Callback that fills the radio's trackInfo fields from a TrackInfo for one AudioItem and then
 * shows dialog 2, after removing dialog 3 and calling the radio's access$ methods.
 */
package com.mivorio.dev516441.app746245;

final class Radio211414$16 implements TrackInfoCallback {
	final Radio211414 radio;
	final AudioItem item;
	
	Radio211414$16(Radio211414 r, AudioItem ai) {
		this.radio = r;
		this.item = ai;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.radio.removeDialog(3);
		Radio211414.access$5200(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// A null info sets artist, album and year to empty strings, so values from an earlier
		// track are not shown.
		if (info != null) {	
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";	
		}
		// The Shoutcast field is always cleared on this path.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio211414.access$5000(this.radio);
		this.radio.trackInfoShowing = true;
		Radio211414.access$5400(this.radio);
		// Every trackInfo field is assigned before the dialog is shown.
		this.radio.showDialog(2);
	}
}
