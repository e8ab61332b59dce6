/*
 * Relays TrackInfoLoader results to the owner. Loaded metadata goes with the stored item to
 * showTrackInfo; error codes -3 and -1 keep only the debug text in lastTrackInfoError, and other
 * codes are ignored.
 */
package com.mivorio.dev516441.app746245;

final class TrackInfoFetchCallback implements TrackInfoLoader.FetchCallback {
	final Radio211427 owner;
	final AudioItem item;
	TrackInfoFetchCallback(Radio211427 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata trackMetadata) {
		owner.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(String debugInfo, int errorCode) {
		switch (errorCode) {
		case -3:
			owner.lastTrackInfoError = debugInfo;
			break;
		case -1:
			owner.lastTrackInfoError = debugInfo;
			break;
		}
	}
}
