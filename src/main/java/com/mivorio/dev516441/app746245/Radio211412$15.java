/*
 * Callback that shows fetched track metadata on the activity and keeps the error text for error
 * codes -3 and -1.
 */
package com.mivorio.dev516441.app746245;

final class Radio211412$15 implements TrackInfoLoader.FetchCallback {

	final Radio211412 activity;
	final AudioItem audioItem;

	Radio211412$15(Radio211412 radio211412, AudioItem audioItem) {
		this.activity = radio211412;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		this.activity.showTrackInfo(this.audioItem, trackMetadata);
	}

	@Override
	public final void onError(String str, int i) {
		// Other error codes are dropped without changing the activity.
		if (i == -3 || i == -1) {
			this.activity.lastBadHtml = str;
		}
	}
}
