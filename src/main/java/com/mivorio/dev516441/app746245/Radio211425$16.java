/*
 * Takes track info for one AudioItem and fills the owner's trackInfo fields: title and description
 * from the item, artist, album and year from the result. It then removes dialog 3, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev516441.app746245;

final class TrackInfoCallbackListener implements TrackInfoCallback {
	private final Radio211425 owner;
	private final AudioItem item;

	TrackInfoCallbackListener(final Radio211425 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		this.owner.removeDialog(3);
		Radio211425.access$5200(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (result != null) {
			this.owner.trackInfoArtist = result.artist;
			this.owner.trackInfoAlbum = result.album;
			this.owner.trackInfoYear = result.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio211425.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		Radio211425.access$5400(this.owner);
		this.owner.showDialog(2);
	}
}
