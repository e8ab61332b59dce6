/*
 * Passes fetched metadata, together with the audio item given at construction, to the radio's
 * showTrackInfo; on error it only stores the raw data in lastBadHtml for codes -3 and -1, and
 * ignores other codes.
 */
package com.mivorio.dev516441.app746245;

final class TrackInfoFetchCallback implements TrackInfoLoader.FetchCallback {
	final Radio211422 radio;
	final AudioItem item;
	
	TrackInfoFetchCallback(final Radio211422 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String rawData, int statusCode) {
		// Keep the raw data only for these two status codes.
		switch (statusCode) {
		case -3:
		case -1:
			radio.lastBadHtml = rawData;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}
}
