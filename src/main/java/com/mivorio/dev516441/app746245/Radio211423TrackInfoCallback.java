/*
 * Receives tags for one audio item, fills the radio screen's track info fields from them, blanking
 * artist, album and year when no tags came back, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev516441.app746245;

/** Fills in and shows the track info dialog from the fetched track info.
 */
final class TrackInfoCallback implements TrackInfoListener
{
	final Radio211423 radio;
	final AudioItem item;

	TrackInfoCallback (Radio211423 r, AudioItem audioItem)
	{
		this.radio = r;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo (final TrackInfo ti)
	{
		radio.removeDialog (3);
		radio.resetTrackInfo();
		// The title and description always come from the item, never from the fetched tags.
		radio.trackInfoTitle = item.title;
		if (ti != null)
		{
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog (2);
	}		
}
