package com.lanteza.wms.stream.publish;

/**
 * What the publishing providers share: whether the source's onMetadata is published, and seek by
 * timecode alone.
 */
public abstract class PublishingProviderBase implements IPublishingProvider
{
	protected boolean sendOnMetadata = false;

	public boolean seek(long abstc)
	{
		// A seek without a mode uses mode 3; the subclass carries out the seek.
		return seek(abstc, 3);
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
