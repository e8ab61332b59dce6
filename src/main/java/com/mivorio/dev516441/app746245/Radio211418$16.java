/*
 * Handles a track info result for one AudioItem by closing dialog 3 and filling the Radio211418
 * trackInfo fields, with title and description taken from the item and the shoutcast field
 * cleared. It then marks showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev516441.app746245;

final class Radio211418$16
  implements TrackInfoCallback
{
  final Radio211418 this$0;
  final AudioItem val$item;

  Radio211418$16(Radio211418 paramRadio, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Radio211418.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result still opens the dialog; only artist, album and year fall back to empty
    // strings.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio211418.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio211418.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}
