/*
 * Contract for writing a stream's packets out as media. writePackets receives separate lists of
 * audio, video and data packets, each with its own timecode list, plus misc packets and flags that
 * mark a new file and the final write.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;
import java.util.Map;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream stream);
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List miscPackets, boolean newFile, boolean finalWrite);
	/**
	 * Extra metadata is a raw Map that is set and read whole through this getter and setter pair.
	 * putMetaData adds a single AMF value by name.
	 */
	public Map getExtraMetadata();
	public void setExtraMetadata(Map metaData);
	public boolean isVersionFile();
	public void setVersionFile(boolean versionFile);
	public void putMetaData(String name, AMFData value);
	public boolean isWaitForVideoKeyFrame();
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public long getDuration();
	public boolean isRecordData();
	public void setRecordData(boolean recordData);
	public boolean isRecordOnMetaData();
	public void setRecordOnMetaData(boolean recordOnMetaData);
}
