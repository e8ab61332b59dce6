/*
 * Callback that closes dialog 3, copies the track details onto the activity's fields and opens
 * dialog 2; a null result leaves artist, album and year as empty strings.
 */
package com.mivorio.dev516441.app746245;

final class Radio211412$16 implements TrackInfoCallback {

	final Radio211412 activity;
	final AudioItem audioItem;

	Radio211412$16(Radio211412 radio211412, AudioItem audioItem) {
		this.activity = radio211412;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Radio211412.access$5200(this.activity);
		// The title and description always come from the audio item, whether or not track info
		// came back.
		this.activity.trackInfoTitle = this.audioItem.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast field is cleared on every call.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		Radio211412.access$5000(this.activity);
		// Set before dialog 2 opens, so code that builds that dialog sees it as true.
		this.activity.showingTrackInfo = true;
		Radio211412.access$5400(this.activity);
		this.activity.showDialog(2);
	}
}
