/*
 * Shows the owner's dialog 2 for an item whose title and description are known. It removes dialog
 * 3, blanks the artist, album, year and shoutcast fields, and sets showingTrackInfo.
 */
package com.mivorio.dev516441.app746245;

final class TrackInfoFallbackTask implements Runnable {
	private final Radio211425 owner;
	private final AudioItem item;

	TrackInfoFallbackTask(final Radio211425 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);

		Radio211425.access$5200(this.owner);
		Radio211425.access$5400(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		Radio211425.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
