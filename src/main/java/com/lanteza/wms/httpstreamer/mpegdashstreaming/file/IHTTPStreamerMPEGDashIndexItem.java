package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.drm.cenc.CencInfo;

import java.util.Date;

/*
 * One segment of an index: its number, start and stop times (milliseconds) and encryption.
 */
public interface IHTTPStreamerMPEGDashIndexItem
{
	public int getIndex();
	public void setIndex(int index);
	public long getStartTimecode();
	public void setStartTimecode(long startTimecode);
	public long getStopTimecode();
	public void setStopTimecode(long stopTimecode);
	public CencInfo getEncInfo();
	public void setEncInfo(CencInfo encInfo);
	/**
	 * Date the item was made; the base class defaults it to construction time.
	 */
	public Date getCreationDate();
	public void setCreationDate(Date creationDate);
}
