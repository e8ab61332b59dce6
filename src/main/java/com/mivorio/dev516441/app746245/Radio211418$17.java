/*
 * Shows the track info dialog for one AudioItem without fetched details: it closes dialog 3 and
 * takes title and description from the item. Artist, album, year and shoutcast are blanked before
 * showingTrackInfo is set and dialog 2 is opened.
 */
package com.mivorio.dev516441.app746245;

final class Radio211418$17
  implements Runnable
{
  final Radio211418 this$0;
  final AudioItem val$item;

  Radio211418$17(Radio211418 paramRadio, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Radio211418.access$5200(this.this$0);
    Radio211418.access$5400(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio211418.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
