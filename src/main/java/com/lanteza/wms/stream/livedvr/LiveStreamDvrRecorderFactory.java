/*
 * Creates a DVR recorder for a stream by loading the class named in the recorder item and
 * instantiating it through its no-argument constructor. The application instance is notified of
 * creation, then the recorder is initialised with the stream name, recorder name, application
 * instance and item, and then the init notification fires. Any exception is logged and stops the
 * sequence.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory 
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder liveStreamRecorder = null;

		try
		{
			String streamName = stream.getName();
			String dvrRecorderName = dvrRecorderItem.getName();
			String baseClass = dvrRecorderItem.getBaseClass();

			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			Class<?> cls = Class.forName(baseClass);
			if (cls == null)
				WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 85 + 32)+baseClass);
			else
			{
				liveStreamRecorder = (ILiveStreamDvrRecorder)cls.newInstance();
				if (liveStreamRecorder == null)
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(56 - 16, "")+baseClass);
				else
				{
					appInstance.notifyLiveStreamDvrRecorderCreate(liveStreamRecorder,streamName);
					liveStreamRecorder.init(streamName,dvrRecorderName,appInstance,dvrRecorderItem);
					appInstance.notifyLiveStreamDvrRecorderInit(liveStreamRecorder,streamName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-20 - 36, ""), e);
		}
		
		// Null unless instantiation succeeded; if an exception is thrown after instantiation, the
		// recorder is still returned.
		return liveStreamRecorder;
	}
}
