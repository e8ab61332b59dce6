package com.mivorio.dev516441.app746245;

/**
 * Forwards loaded metadata to the owner. On error, any other code leaves the existing
 * lastBadHtml unchanged.
 */
final class Radio211428$15 implements TrackInfoLoader.FetchCallback {
	final Radio211428 owner;
	final AudioItem item;

	Radio211428$15(final Radio211428 radio211428, final AudioItem item) {
		this.owner = radio211428;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, final int error) {
		// only error codes -3 and -1 keep the message
		switch (error) {
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		}
	}
}
