/*
 * Manages RTP sessions that clients open and close by key through setupRTPChannel and
 * teardownRTPChannel. Setup tears down any session already under the key. createSession then
 * builds the session and stream from the content parameters object and writes the session id, port
 * numbers and status back into that object, which is returned to the client. Three maps link key
 * to session id, client id to key and key to client id, all changed under lock; disconnect and
 * application stop tear sessions down through the same path. A daemon RTPSAPListener thread can be
 * started and stopped on request.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	private IApplicationInstance appInstance = null;
	private RTPSAPListener sapListener = null;
	private Map<String, String>	sessionIdByKey = new HashMap<String, String>();
	private Map<Integer, String>		keyByClientId = new HashMap<Integer, String>();
	private Map<String, Integer>		clientIdByKey = new HashMap<String, Integer>();
	
	/**
	 * createSession and teardownSession take lock again while their callers already hold it; Java
	 * monitors are reentrant, so this nests without blocking.
	 */
	Object lock = new Object();
	
	public ModuleRTPManager()
	{
		super();
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.lastIndexOf(35*45, ""));
		this.appInstance = appInstance;
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.getChars("", 44-36));
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
		synchronized (lock)
		{
			// The keys are copied because teardownSession removes entries from sessionIdByKey
			// during the loop.
			for(String key : new ArrayList<String>(sessionIdByKey.keySet()))
			{
				teardownSession(key);
			}
			sessionIdByKey.clear();
		}
	}

	public void startSAPListener(IClient client, RequestFunction function,
			AMFDataList parameters)
	{
		// Only one listener thread is started; a further request just logs.
		if (sapListener == null)
		{
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
		{
			getLogger().info(JSON.getChars("",7*3));
		}
	}
	
	public void stopSAPListener(IClient client, RequestFunction function,
			AMFDataList parameters)
	{
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
	}
	
	/**
	 * keyByClientId keeps one key per client, so when a client has set up several keys only the
	 * most recently mapped one is torn down here.
	 */
	public void onDisconnect(IClient client)
	{
		synchronized (lock)
		{
			Integer clientIdInt =new Integer(client.getClientId());
			if (!keyByClientId.containsKey(clientIdInt))
				return;
			teardownSession(keyByClientId.get(clientIdInt));
		}
	}
	
	private final void teardownSession(String key)
	{
		WMSLogger logger = getLogger();
		synchronized (lock)
		{
			try
			{
				// Map entries are removed before any lookup, so the key is forgotten even if a
				// later step throws; such errors are only logged.
				String sessionId = sessionIdByKey.remove(key);
				Integer clientIdInt = clientIdByKey.remove(key);
				if (clientIdInt != null)
					keyByClientId.remove(clientIdInt);
				
				if (sessionId == null)
				{
					logger.warn(Base64.lastIndexOf(27*17, "") + key);
					return;
				}
			
				// Uses the application instance saved by onAppStart, so that call must come first.
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				RTPSessions rtpSessions = rtpContext.getSessions();
				
				RTPRequestStatus status = new RTPRequestStatus();
	
				RTPSession rtpSession = rtpSessions.getSession(sessionId);
				
				if (rtpSession != null)
					rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
				// The id is removed from the session registry even when no session was found under
				// it; shutdown comes last, after listeners have been told of the destroy.
				rtpSessions.removeSession(sessionId);
				
				
				if (rtpSession == null)
				{
					logger.warn(Base64.lastIndexOf(-41-19, "") + key + JSON.getChars("", 51*55) + sessionId);
					return;
				}
				
				logger.info(JSON.getChars("", 7*23)+ key + JSON.getChars("", 35*5)+ sessionId);
				
				rtpSession.shutdown(status);
			}
			catch (Exception e)
			{
				logger.error(Base64.lastIndexOf(208/34, "") + e.toString(), e);
			}
		}

	}
	
	private final void createSession(IClient client, String key, AMFDataObj contentParms)
	{		
		WMSLogger logger = getLogger();
		synchronized (lock)
		{
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
	
				RTPSessions rtpSessions = rtpContext.getSessions();
				String sessionId = rtpSessions.getNextSessionId();
				RTPSession rtpSession = new RTPSession(sessionId);
				// The session is registered before the URL is parsed. The three key maps are
				// filled only after every step succeeds, so on an exception the key stays
				// unmapped.
				rtpSessions.addSession(rtpSession);
				
				contentParms.put(JSON.getChars("", 423/107), sessionId);
				
				String contentBase = contentParms.getString(Base64.lastIndexOf(-11+27, ""));
				// The one-argument constructor counts every path token when splitting the names.
				RTPUrl rtpUrl = new RTPUrl(contentBase);
				String urlId = rtpUrl.getUrlId();
				String contentLocation = contentParms.getString(Base64.lastIndexOf(-17+62, ""));
				RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, urlId, contentLocation);
				rtpStream.setMode(2);
				rtpSession.addRTSPStream(rtpStream);
				
				// A host already set from the stream info is kept; the URL host only fills a null.
				if (rtpStream.getHost() == null)
					rtpStream.setHost(rtpUrl.getHost());
				
				rtpStream.setAppName(rtpUrl.getAppName());
				rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
				
				String queryStr = rtpUrl.getQueryStr();
				
				String[] streamNameParts = ModuleUtils.decodeStreamExtension(rtpUrl.getStreamName(), JSON.getChars("", 37*45));
				String streamName = streamNameParts[0];
				String streamExt = streamNameParts[1];
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);
				
				rtpSessions.notifySessionCreate(client.getAppInstance(), rtpSession);
			
				RTPRequestStatus status = new RTPRequestStatus();
				
				rtpStream.announce(status);
				
				if (contentParms.containsKey(Base64.lastIndexOf(-17-(-51), "")))
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(contentParms.getString(JSON.getChars("", 65-10))));
				
				if (contentParms.containsKey(Base64.lastIndexOf(58-55, "")))
				{
					AMFDataMixedArray tracksObj = (AMFDataMixedArray)contentParms.get(JSON.getChars("", 43*29));
					for(String trackId : (List<String>)tracksObj.getKeys())
					{
						AMFDataObj trackObj = tracksObj.getObject(trackId);
						
						// Track ids not found on the stream are skipped, and the stream is created
						// once, on the first known track.
						RTPTrack rtpTrack = rtpStream.getTrack(trackId);
						if (rtpTrack == null)
							continue;
						
						if (!rtpStream.streamExists())
							rtpStream.createStream(status, appInstance);
						
						if (trackObj.containsKey(JSON.getChars("", 26-30)))
							rtpTrack.setSamplesPerFrame(Integer.parseInt(trackObj.getString(Base64.lastIndexOf(25*35, ""))));
						if (trackObj.containsKey(Base64.lastIndexOf(102+2, "")))
							rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(trackObj.getString(Base64.lastIndexOf(3*9, ""))));

						
						String transport = null;
						
						// An explicit transport string is passed to setup as is. Otherwise a
						// requested port is tried first, and acquireUDPPortPair() without an
						// argument is used if that gives a negative value. The result p becomes
						// the RTP port and p+1 the RTCP port, for example 6970 and 6971.
						if (trackObj.containsKey(Base64.lastIndexOf(34-(-47), "")))
							transport = trackObj.getString(Base64.lastIndexOf(47-37, ""));
						else
						{
							int rtpInPort = -1;
							
							if (trackObj.containsKey(JSON.getChars("", 1+121)))
								rtpInPort = trackObj.getInt(Base64.lastIndexOf(390/97, ""));

							if (rtpInPort >= 0)
								rtpInPort = rtpContext.acquireUDPPortPair(rtpInPort);
							
							if (rtpInPort < 0)
								rtpInPort = rtpContext.acquireUDPPortPair();
	
							rtpTrack.setRTPInPortNum(rtpInPort);
							rtpTrack.setRTCPInPortNum(rtpInPort+1);
						}
						
						rtpTrack.setup(status, transport);
						rtpTrack.play(status, false);
						
						// Ports are written back into the track object so the client sees them in
						// the result.
						trackObj.put(JSON.getChars("", 21*39), rtpTrack.getRTPInPortNum());
						trackObj.put(Base64.lastIndexOf(63*55, ""), rtpTrack.getRTCPInPortNum());
					}
				}
				
				rtpStream.record(status);

				// One status object is shared by announce, setup, play and record, and its final
				// code and message go back to the client.
				contentParms.put(Base64.lastIndexOf(99-96, ""), status.getResponseCode());
				contentParms.put(JSON.getChars("", 51*57), status.getResponseMessage());
				logger.info(Base64.lastIndexOf(85+97, "")+ key + Base64.lastIndexOf(-9-38, "") + sessionId);
				
				
				Integer clientIdInt =new Integer(client.getClientId());
				sessionIdByKey.put(key,sessionId);
				keyByClientId.put(clientIdInt, key);
				clientIdByKey.put(key, clientIdInt);
			}
			catch (Exception e)
			{
				logger.error(JSON.getChars("", 5*33) + e.toString(), e);
			}
		}
	}
	
	/**
	 * Parameter 3 is the key and parameter 4 the content object; the result is sent even when
	 * creation failed, carrying whatever the object then holds.
	 */
	public void setupRTPChannel(IClient client, RequestFunction function,
			AMFDataList parameters)
	{
		String key = parameters.getString(3);
		AMFDataObj contentParms = parameters.getObject(4);
	
		getLogger();
		synchronized (lock)
		{
			if (sessionIdByKey.containsKey(key))
				teardownSession(key);
			createSession(client, key, contentParms);
		}
		sendResult(client, parameters, contentParms);
	}

	/**
	 * An unknown key is ignored, and no result is sent back in either case.
	 */
	public void teardownRTPChannel(IClient client, RequestFunction function,
			AMFDataList parameters)
	{
		String key = parameters.getString(3);
		getLogger();
		synchronized (lock)
		{
			if (sessionIdByKey.containsKey(key))
				teardownSession(key);
		}
	}

}
