/*
 * Shows track info for an item using only its title and description. Artist, album, year and the
 * Shoutcast field are set to empty strings, then dialog 3 is removed and dialog 2 shown.
 */
package com.mivorio.dev516441.app746245;

// anonymous inner classes
final class Radio211411$17 implements Runnable
{

	// outer class instance
	final Radio211411 owner;
	// fields
	final AudioItem item;

	// inner class constructor
	Radio211411$17(Radio211411 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	// methods from base classes
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Radio211411.access$5200(owner);
		Radio211411.access$5400(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio211411.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
