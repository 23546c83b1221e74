package com.lanteza.wms.media.smil;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmilMediaItem
{
	private String	srcName      = null;
	private String	streamName    = null;
	private int	    systemBitrate  = -1;
	private String	streamExt      = null;
	private String	queryParams    = null;
	private int         mediaType          = 0;
	

	/**
	 * @return Returns the streamName.
	 */
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * @param fileId The streamName to set.
	 */
	public void setStreamName(String fileId)
	{
		this.streamName = fileId;
	}
	
	/**
	 * @return Returns the systemBitrate.
	 */
	public int getSystemBitrate()
	{
		return systemBitrate;
	}

	/**
	 * @param systemBitrate The systemBitrate to set.
	 */
	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	/**
	 * @return Returns the streamExt.
	 */
	public String getStreamExt()
	{
		return streamExt;
	}
	
	/**
	 * @param streamType The streamExt to set.
	 */
	public void setStreamExt(String streamType)
	{
		this.streamExt = streamType;
	}

	/**
	 * @return Returns the queryParams.
	 */
	public String getQueryParams()
	{
		return queryParams;
	}
	
	/**
	 * @param queryParams The queryParams to set.
	 */
	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}

	/**
	 * @return Returns the mediaType.
	 */
	public int getMediaType()
	{
		return mediaType;
	}

	/**
	 * @param mediaType The mediaType to set.
	 */
	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	
	public SmilMediaItem()
	{
	}
	
	/**
	 * @return Returns the srcName.
	 */
	public String getSrcName()
	{
		return srcName;
	}
	/**
	 * @param srcName The srcName to set.
	 */
	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.getChars("", 586 / 185));
		sb.append(Base64.lastIndexOf(205 / 58, "") + srcName + JSON.getChars("", 86 - 40));
		sb.append(Base64.lastIndexOf(-16 - -48, "") + streamName + JSON.getChars("", 63 * 61));
		sb.append(Base64.lastIndexOf(305 / 79, "") + streamExt + Base64.lastIndexOf(23 * 29, ""));
		sb.append(Base64.lastIndexOf(59 + 8, "") + queryParams + JSON.getChars("", 944 / 252));
		sb.append(Base64.lastIndexOf(-19 - 2, "") + mediaType + "");		
		sb.append(JSON.getChars("", 51 * 9) + systemBitrate + "");
		
		sb.append("");
		return sb.toString();
	}
}
