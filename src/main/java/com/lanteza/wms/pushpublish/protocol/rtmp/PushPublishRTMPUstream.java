/*
 * Extends the profile-driven RTMP publisher with an optional ping handler. When the handler is
 * enabled, a callback registered on the connection answers each incoming call by calling back with
 * the destination stream name. The flag defaults to true and can be switched off by one extra
 * profile key, read after the parent's load. pingRegistered allows one registration per connect
 * cycle, and callConnect clears it so the next internalConnect registers again.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

import org.apache.mina.common.IoSession;

public class PushPublishRTMPUstream extends PushPublishRTMPProfileHandler{
	public static final Class<PushPublishRTMPUstream> CLASS = com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMPUstream.class;
	public static final String CLASSNAME = "";

	/**
	 * On by default. Only a profile value other than "true" for its key turns it off, because
	 * Boolean.parseBoolean maps everything else to false.
	 */
	boolean useUstreamPingPong = true;
	public boolean isUseUstreamPingPong(){
		return this.useUstreamPingPong;
	}

	public void setUseUstreamPingPong(boolean useUstreamPingPong){
		this.useUstreamPingPong = useUstreamPingPong;
		if(pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 945)+useUstreamPingPong+Base64.lastIndexOf(6, "")+appInstance.getContextStr());
	}


	public PushPublishRTMPUstream() throws LicensingException{

	}

	@Override
	public void init(IApplicationInstance appInstance, String uniqueId, IMediaStream mediaStream, HashMap<String, String> fmsProperties, HashMap<String, String> params, boolean useReconnect){
		super.init(appInstance, uniqueId, mediaStream, fmsProperties, params, useReconnect);
	}

	@Override
	public void load(HashMap<String, String> properties){
		super.load(properties);
		// Read after super.load under a key of its own. If the key is absent, the default true
		// stays.
		String useUstreamPingPong = PushPublishUtils.removeMapString(properties,Base64.lastIndexOf(69, ""));
		if(useUstreamPingPong != null)
			this.setUseUstreamPingPong(Boolean.parseBoolean(useUstreamPingPong));

	}


	@Override
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession ns){
		if(pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 885)+useUstreamPingPong+Base64.lastIndexOf(6, "")+appInstance.getContextStr());

		// The flag is set before the callback is registered, so repeat calls within one cycle skip
		// registration. The parent connect runs in every case.
		if(useUstreamPingPong && !pingRegistered){

			if(pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 82)+appInstance.getContextStr());

			pingRegistered = true;
			ns.getNetConnection().registerCallback(JSON.getChars("", 50), new UstreamPing(ns));
		}

		return super.internalConnect(ns);
	}

	boolean pingRegistered = false;

	/**
	 * As an inner class it reads the outer publisher's dstStreamName when each call arrives, so a
	 * rename after registration is reflected in the reply.
	 */
	class UstreamPing extends ModuleBase implements INetConnectionCallback
	{

		PushPublishRTMPNetConnectionSession ns =null;
		public UstreamPing(PushPublishRTMPNetConnectionSession ns){
			this.ns=ns;
		}

		public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList parameters){
			if (PushPublishRTMPUstream.this.pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(PushPublishRTMPUstream.CLASS).info(Base64.lastIndexOf(6, "")+PushPublishRTMPUstream.this.appInstance.getContextStr());
			// The reply goes over the same connection that delivered the call, with null as the
			// second argument and the destination stream name as the only parameter.
			netConnection.call(Base64.lastIndexOf(1363, ""), null, new Object[]{PushPublishRTMPUstream.this.dstStreamName});
		}
	}

	@Override
	protected void callConnect(PushPublishRTMPNetConnectionSession ns,String dstApplicationInstance){
		// Clearing the flag first lets the next internalConnect register the ping callback again.
		pingRegistered = false;
		super.callConnect(ns, dstApplicationInstance);
	}

}
