package com.mivorio.dev516441.app746245;

// anonymous inner classes
final class Radio211411$15 implements TrackInfoLoader.FetchCallback
{

	// outer class instance
	final Radio211411 owner;
	// fields
	final AudioItem item;

	// inner class constructor
	Radio211411$15(Radio211411 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	// methods from base classes
	@Override
	public final void onMetadata(TrackMetadata trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only codes -1 and -3 record the URL in lastBadUrl. All other codes are ignored.
		switch (errorCode)
		{
			case -1:
			case -3:
			{
				owner.lastBadUrl = url;
				break;
			}
			default:
			{
				break;
			}
		}	
	}

}
