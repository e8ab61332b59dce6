/*
 * Fills the owner's track-info fields from a fetched TrackInfo, then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev516441.app746245;

// anonymous inner classes
final class Radio211411$16 implements TrackInfoCallback
{

	// outer class instance
	final Radio211411 owner;
	// fields
	final AudioItem item;

	// inner class constructor
	Radio211411$16(Radio211411 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	// methods from base classes
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Radio211411.access$5200(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result blanks artist, album and year, so values from an earlier track are not
			// carried over.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, whether or not a TrackInfo arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio211411.access$5000(owner);
		owner.showingTrackInfo = true;
		Radio211411.access$5400(owner);
		owner.showDialog(2);
	}

}
