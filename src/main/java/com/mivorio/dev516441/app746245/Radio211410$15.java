/*
 * Receives the result of a track metadata fetch for one AudioItem: metadata goes to showTrackInfo
 * on outer with that item, and on error the HTML is kept in outer.lastHtml only for result codes
 * -3 and -1.
 */
package com.mivorio.dev516441.app746245;

import com.mivorio.dev516441.app746245.TrackInfoLoader.FetchCallback;

final class Radio211410$15 implements FetchCallback {
	final Radio211410 outer;
	final AudioItem item;

	Radio211410$15(final Radio211410 _radio211410, final AudioItem _item) {
		this.outer = _radio211410;
		this.item = _item;
	}

	@Override
	public final void onMetadata(final TrackMetadata _meta) {
		this.outer.showTrackInfo(this.item, _meta);
	}

	@Override
	public final void onError(final String _html, final int _result) {
		// Other result codes leave lastHtml as it was.
		switch (_result) {
			case -3:
			case -1:
				this.outer.lastHtml = _html;
				break;
			default:
				break;
		}
	}
}
