/*
 * Runnable that opens dialog 2 with only the audio item's title and description, blanking the
 * other track fields, after closing dialog 3.
 */
package com.mivorio.dev516441.app746245;

final class Radio211412$17 implements Runnable {

	final Radio211412 activity;
	final AudioItem audioItem;

	Radio211412$17(Radio211412 radio211412, AudioItem audioItem) {
		this.activity = radio211412;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Radio211412.access$5200(this.activity);
		// Here access$5400 runs before the fields are filled, unlike the track-info callback,
		// which calls it after.
		Radio211412.access$5400(this.activity);
		this.activity.trackInfoTitle = this.audioItem.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		Radio211412.access$5000(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
