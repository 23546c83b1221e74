/*
 * Loads the transcoder class named by a LiveStreamTranscoderItem through reflection, creates it
 * with its no-argument constructor and connects it to the stream's application instance. The steps
 * run in a fixed order: set the transcoder type, send the create notification, call init with the
 * stream name, stream, item name and instance, then send the init notification. Any exception is
 * logged, with its own message for licensing failures, and never reaches the caller.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory {
	
    /**
     * Passes transcoder type 1 when the caller gives no type.
     */
    public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		return createInstance(stream, liveStreamTranscoderItem, 1);
	}

    public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderItem, int transcoderType)
	{
		ILiveStreamTranscoder liveTC = null;
		try
		{
			String streamName = stream.getName();
			String itemName = liveStreamTranscoderItem.getName();
			String baseClass = liveStreamTranscoderItem.getBaseClass();
			
			IApplicationInstance inst = stream.getStreams().getAppInstance();
			
        	Class<?> tcBase = Class.forName(baseClass);
			if (tcBase == null)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.getChars("",-30-19)+baseClass);
			}
			else
			{
				liveTC = (ILiveStreamTranscoder)tcBase.newInstance();
				if (liveTC == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(507,"")+baseClass);
				}
				else
				{
					// The type is set before both notifications and before init, so each of them
					// sees an instance that already has its type.
					liveTC.setTranscoderType(transcoderType);
					inst.notifyLiveStreamTranscoderCreate(liveTC,stream);
					liveTC.init(streamName, stream, itemName, inst, liveStreamTranscoderItem);
					inst.notifyLiveStreamTranscoderInit(liveTC,stream);
				}
			}
		}
		catch (Exception ex)
		{
    		if (ex instanceof LicensingException)
    		{
    			// For licensing failures, a marker in the stored message is replaced by the
    			// stream's context string before logging.
    			String licenseErr = RTMPRequestAdapter.decodeString(ModuleConnect.getN(171)).replace(JSON.getChars("",581/177),stream.getContextStr());
    			WMSLoggerFactory.getLogger(null).error(licenseErr,ex);
    		}
    		else
    			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-6 - -61,""),ex);
		}

        // Null if loading or instantiation failed, but liveTC is not cleared in the catch, so an
        // instance whose init or notification threw is still returned.
        return liveTC;
	}

}
