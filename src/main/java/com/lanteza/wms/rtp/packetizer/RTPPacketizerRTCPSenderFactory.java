/*
 * Creates the RTCP sender for a packetizer: an instance of the class named in the application's
 * RTP properties, or RTPPacketizerRTCPSender when none is named. The sender is then initialized
 * with the application, session and packetizer.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
		IRTPPacketizerRTCPSender sender = null;
		try
		{
			
			String classStr = appInstance.getRTPProperties().getPropertyStr(JSON.getChars("", 55 * 11), null);
			if (classStr != null)
			{
				try
				{
					// If loading, instantiating or casting the named class fails, the error is
					// swallowed and a null is returned after a warning.
					Class<?> clazz = Class.forName(classStr);
					if (clazz != null)
						sender = (IRTPPacketizerRTCPSender)clazz.newInstance();
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				sender = new RTPPacketizerRTCPSender();
			}
	
			if (sender != null)
			{
				sender.init(appInstance, rtpSession, rtpPacketizer);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.lastIndexOf(-65 - 8, "") + classStr);
			}		
		}
		catch (Exception e)
		{
			// If init throws, the sender is still returned, uninitialized.
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(JSON.getChars("", -37 - -29), e);			
		}
		
		return sender;
	}
}
