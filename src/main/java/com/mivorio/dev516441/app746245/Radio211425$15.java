/*
 * Track-info fetch callback for Radio211425: metadata goes with the stored item to showTrackInfo,
 * and on some error results the fetched document is kept in lastBadHtml.
 */
package com.mivorio.dev516441.app746245;

final class TrackInfoFetchListener implements TrackInfoLoader.FetchCallback {
	private final Radio211425 owner;
	private final AudioItem item;

	TrackInfoFetchListener(final Radio211425 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String document, final int result) {
		// only results -3 and -1 keep the fetched document
		switch(result) {
			case -3:
			case -1:
				this.owner.lastBadHtml = document;
				break;
			default:
				break;
		}
	}
}
