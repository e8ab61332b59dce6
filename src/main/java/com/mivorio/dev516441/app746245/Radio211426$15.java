/*
 * Fetch callback bound to one Radio211426 and one AudioItem. A result is passed with the item to
 * Radio211426.access$3100. On error, the message is kept in lastFetchError only for codes -3 and
 * -1, and every other code is ignored.
 */
package com.mivorio.dev516441.app746245;

final class Radio211426$15 implements MetadataFetcher.FetchCallback {
	final Radio211426 radio;
	final AudioItem item;

	Radio211426$15(Radio211426 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		Radio211426.access$3100(this.radio, this.item, metadata);
	}

	@Override
	public final void onError(String message, int errorCode) {
		switch (errorCode) {
		case -3:
			this.radio.lastFetchError = message;
			break;
		case -1:
			this.radio.lastFetchError = message;
			break;
		}
	}
}
