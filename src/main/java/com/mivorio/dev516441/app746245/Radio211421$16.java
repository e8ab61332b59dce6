/*
 * Callback that fills the radio object's track-info fields for one audio item and then shows them.
 * Title and description always come from the item, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev516441.app746245;

final class Radio211421$16
	implements TrackInfoCallback {
	
	Radio211421$16(
		Radio211421 t2,
		AudioItem audioitem) {
		radio = t2;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
			radio.removeDialog(3);
			radio.stopRefreshProgress();
			radio.trackInfoTitle = item.title;
			if (trackinfo != null) {
				radio.trackInfoArtist = trackinfo.artist;
				radio.trackInfoAlbum = trackinfo.album;
				radio.trackInfoYear = trackinfo.year;
			} else {
				// A null result still opens the panel, with empty strings for artist, album and
				// year.
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			// All fields are assigned before this call, so the text is built from this lookup and
			// not a previous one.
			radio.updateTrackInfoText();
			radio.showingTrackInfo = true;
			radio.showTrackInfoPanel();
			radio.showDialog(2);
	}

	final AudioItem item;
	final Radio211421 radio;
}
