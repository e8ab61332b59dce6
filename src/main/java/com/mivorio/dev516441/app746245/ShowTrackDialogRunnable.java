/*
 * Runnable that shows the track info dialog for one item from its title and description only, with
 * artist, album, year and shoutcast blanked, after removing dialog 3.
 */
package com.mivorio.dev516441.app746245;

final class ShowTrackDialogRunnable implements Runnable
{
	final Radio211423 radio;
	final AudioItem item;

	ShowTrackDialogRunnable (Radio211423 r, AudioItem audioItem)
	{
		this.radio = r;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog (3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;    
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog (2);
	}
}
