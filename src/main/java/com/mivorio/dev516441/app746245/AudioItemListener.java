/*
 * Passes the result of a metadata fetch for one audio item back to the radio screen: metadata goes
 * to showTrackInfo, and some errors keep the returned page in lastBadHtml.
 */
package com.mivorio.dev516441.app746245;

final class AudioItemListener implements TrackInfoLoader.FetchCallback
{
	final Radio211423 radio;
	final AudioItem item;

	AudioItemListener (Radio211423 r, AudioItem audioItem)
	{
		this.radio = r;
		this.item = audioItem;
	}
	
	@Override
	public final void onMetadata (final TrackMetadata fileMetadata)
	{
		radio.showTrackInfo (item, fileMetadata);
	}

	// only error codes -3 and -1 keep the returned page
	@Override
	public final void onError (final String html, final int errorCode)
	{
		if (errorCode == -3
			||
			errorCode == -1)
		{
			radio.lastBadHtml = html;
		}
	}
}
