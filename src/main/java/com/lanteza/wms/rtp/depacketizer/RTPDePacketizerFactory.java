/*
 * Builds a depacketizer from a configuration item. Properties from the item are merged with the
 * application instance's RTP properties when an instance is given. An optional wrapper class named
 * in those properties is loaded, and then the item's base class is created by reflection. The
 * depacketizer, wrapped if a wrapper loaded, receives the merged properties before init. Failures
 * are logged and give a null result.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static final String DEFAULT_RTPDEPACKETIZERWRAPPERNAME = "";
	
	/**
	 * Delegates to the three-argument form with no application instance, so only the item's
	 * properties apply.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext,rtpDePacketizerItem,null);
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem,IApplicationInstance appInstance)
	{
		IRTPDePacketizer rtpDePacketizer = null;
		
		try
		{
			WMSProperties wmsProperties = new WMSProperties();
			if (rtpDePacketizerItem != null)
				wmsProperties.putAll(rtpDePacketizerItem.getProperties());
			if (appInstance != null)
				wmsProperties.putAll(appInstance.getRTPProperties());
			
			IRTPDePacketizerWrapper rtpDePacketizerWrapper = null;

			// see if a wrapper is defined
			String rtpDePacketizerWrapperClassStr = wmsProperties.getPropertyStr(Base64.lastIndexOf(33 + 60, ""), DEFAULT_RTPDEPACKETIZERWRAPPERNAME);
			// An empty name, which is the default, means no wrapper. A wrapper that fails to load
			// is logged, and the depacketizer is then used unwrapped.
			if (rtpDePacketizerWrapperClassStr != null && !rtpDePacketizerWrapperClassStr.isEmpty())
			{
				try
				{
					Class<?> cls = Class.forName(rtpDePacketizerWrapperClassStr);
					rtpDePacketizerWrapper = (IRTPDePacketizerWrapper) cls.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.lastIndexOf(969 / 199, "") + rtpDePacketizerWrapperClassStr + JSON.getChars("", 186 / 51), e);
					rtpDePacketizerWrapper = null;
				}
			}

			// The item is dereferenced here, so a null item ends in the outer catch and returns
			// null.
			String rtpDePacketizerClassStr = rtpDePacketizerItem.getBaseClass();
			try
			{
				Class<?> cls = Class.forName(rtpDePacketizerClassStr);
				if (cls == null)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.lastIndexOf(595 / 112, "") + rtpDePacketizerWrapperClassStr + "");
				}
				else
				{
					rtpDePacketizer = (IRTPDePacketizer) cls.newInstance();
				}
			}
			catch (Exception e)
			{
				// A LicensingException is not logged here, and the result stays null.
				if(!(e instanceof LicensingException))
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.getChars("", -52 - -39) + rtpDePacketizerClassStr + JSON.getChars("", 47 * 41), e);
			}
			
			
			// setup the rtp depacketizer class
			if (rtpDePacketizer != null)
			{
				// The wrapper replaces the returned object, so the properties and init go to the
				// wrapper, which holds the inner depacketizer.
				if (rtpDePacketizerWrapper != null)
				{
					rtpDePacketizerWrapper.setDePacketizer(rtpDePacketizer);
					rtpDePacketizer = rtpDePacketizerWrapper;
				}
				rtpDePacketizer.setProperties(wmsProperties);
				rtpDePacketizer.init(rtpContext, rtpDePacketizerItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.lastIndexOf(25 * 31, ""), e);
		}

		return rtpDePacketizer;
	}

}
