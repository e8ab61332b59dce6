/*
 * Fetch callback bound to one Radio211418 screen and one AudioItem: metadata goes to showTrackInfo
 * for that item, and for error codes -3 or -1 the error string is kept in lastBadHtml.
 */
package com.mivorio.dev516441.app746245;

final class Radio211418$15
  implements TrackInfoLoader.FetchCallback
{
  final Radio211418 this$0;
  final AudioItem val$item;

  Radio211418$15(Radio211418 paramRadio, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.this$0.showTrackInfo(this.val$item, paramTrackMetadata);
  }
}
