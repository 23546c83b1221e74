package com.lanteza.wms.stream.publish;

/**
 * A source a scheduled Stream publishes from (a live stream or a file), one playlist item at a time.
 */
public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public void close();
	/**
	 * abstc is an absolute timecode; seekMode chooses how the position is picked.
	 */
	public boolean seek(long abstc);
	public boolean seek(long abstc, int seekMode);
	public long getDuration();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStart);
	public boolean isSendOnMetadata();
	public void setSendOnMetadata(boolean sendOnMetadata);
}
