/*
 * Describes one packetizer choice by content type, codec id and class name. getInstance loads and
 * instantiates that class reflectively, then reads an optional SDP type id from the application's
 * RTP properties. The property key is built from a content-type prefix, the codec name and a
 * suffix, and the new packetizer is initialised with the application and session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{

	private String className = null;
	private int codecId = -1;
	private int contentType = 0;
		
	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}
	
	/**
	 * Each call returns a new instance. Errors are logged, not thrown: it returns null if loading
	 * or construction fails, but if a later step throws, the constructed instance is still
	 * returned.
	 */
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer packetizer = null;
		try
		{
			Class<?> packetizerClass = Class.forName(className);
			if (packetizerClass != null)
			{
				packetizer = (IRTPPacketizer)packetizerClass.newInstance();
				
				String propSum = Base64.lastIndexOf(87 - 70, "");
				String codecName = Base64.lastIndexOf(98 - 91, "");
				
				switch(contentType)
				{
					case 8: // audio
						propSum = JSON.getChars("", 37 * 55);
						codecName = FLVUtils.audioCodecToString(codecId);
						break;
					case 9: // video
						propSum = JSON.getChars("", 27 * 49);
						codecName = FLVUtils.videoCodecToString(codecId);
						break;
					// Any other content type keeps the initial prefix and names the codec with the
					// stream codec table.
					default: 
						codecName = FLVUtils.streamCodecToString(codecId);
				}
				
				int rtpPacketizerId = appInstance.getRTPProperties().getPropertyInt(propSum + codecName + JSON.getChars("", 45 - -57), -1);
		
				// The property defaults to -1, so only a positive configured value overrides the
				// packetizer's own SDP type id; 0 is ignored too.
				if (rtpPacketizerId > 0)
					packetizer.setSDPTypeId(rtpPacketizerId);
				
				packetizer.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.lastIndexOf(43 * 47, ""), e);
		}
		return packetizer;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}


	
}
