/*
 * Pulls a live stream from an RTP source and keeps it connected. A pluggable data provider
 * supplies a session description, which is decoded into an RTP stream, registered in the virtual
 * host's RTP session table and played into a media stream. Connecting runs as a Reconnector task
 * on the virtual host's thread pool; it loops, sleeping the reconnect delay between tries, until a
 * session opens, the caster stops running or the stream item becomes invalid. A periodic watchdog
 * compares the newest play packet's sequence number between runs and, once it has not changed for
 * longer than the stream timeout, closes the session and schedules a new reconnect. The inherited
 * lock guards the session, stream and running flag, while stateLock guards only the
 * reconnectScheduled and watchdogRunning flags that keep the watchdog and the reconnector apart.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	private static final Class loggerClass = RTPMediaCaster.class;

	public static final String RTSPTRANSPORTMODE_UDP_STR = "udp";
	public static final String RTSPTRANSPORTMODE_INTERLEAVE_STR = "";
	
	/**
	 * Transport mode codes; rtpRequestTransportMode holds one of them, starting as UDP until init
	 * replaces it with the application instance's setting.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;
	
    /**
     * True from the moment a Reconnector is submitted until it finishes or gives up; guarded by
     * stateLock. While it is set, scheduleReconnect submits nothing and doWatchdog does no checks.
     */
    private boolean reconnectScheduled = false;    
	/**
	 * Set only while doWatchdog runs its checks; the Reconnector goes back to sleeping rather than
	 * connecting while it is true.
	 */
	private boolean watchdogRunning = false;
	private Object stateLock = new Object();    
	
	
	private String streamName = null;
	/**
	 * Set by connect and cleared by disconnect; the Reconnector stops looping and onDisconnect
	 * stops resetting once it is false.
	 */
	private boolean running = false;
	/**
	 * Open RTP session or null; the Reconnector treats a non-null value after an attempt as
	 * success.
	 */
	private RTPSession session = null;
	
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();

	private String dataProviderClassName = Base64.lastIndexOf(647 / 200, "");
	/**
	 * Cleared after a failed port check so that repeated attempts stop logging port warnings;
	 * restored on the next successful connect.
	 */
	private boolean portRetryAllowed = true;
	/**
	 * Counts Reconnector runs over the caster's life; incremented under lock and used only in log
	 * messages.
	 */
	private int connectAttempts = 0;

	private int rtpRequestTransportMode = RTSPTRANSPORTMODE_UDP;
	
    public RTPMediaCaster()
    {
    	this.mediaCasterType = 3;
    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.getChars("", 455 / 115) + hashCode() + "");
    }
    
    @Override
    public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
    {
    	// Superclass initialisation runs first; the property reads below pass the current timeout
    	// and class name as their fallback values.
    	super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamExt);
    	
    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.getChars("", 14 + 36) + hashCode() + "");
    	
    	
    	rtpRequestTransportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
    	streamTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(22 - -58, ""), streamTimeout);
    	dataProviderClassName = getProperties().getPropertyStr(JSON.getChars("", -65 - -29), dataProviderClassName);

    	// The provider must exist before connect, because the Reconnector gets every session
    	// description from it; streamName is also set first since the Reconnector reads it.
    	loadDataProvider();
    	
    	this.streamName = streamName;
    	connect();
    }
    
	/**
	 * Loads the provider class by name, builds it with its no-argument constructor and hands it
	 * this caster. Any failure, including a class that does not implement the interface, is logged
	 * and leaves dataProvider null.
	 */
	private final void loadDataProvider()
	{
		try
		{        	
			Class<?> dataProviderClass = Class.forName(dataProviderClassName);
			if (dataProviderClass != null)
			{
				
				synchronized(lock)
				{
					dataProvider = (IRTPSessionDescriptionDataProvider) dataProviderClass.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(2 - -27, ""), JSON.getChars("", 17 * 23), getContextStr(), dataProviderClassName, e.toString()), e);
		}
	}
    
	/**
	 * Delegates to the provider, passing how many attempts the current reconnect loop has already
	 * made and the session handler through which the provider reports disconnects; returns null
	 * when no provider is loaded.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int requestCount)
	{
		if (dataProvider != null)
			return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, requestCount, sessionHandler, this);
		
		return null;
	}
	
	
	public void onSessionStart(RTPSession rtpSession)
	{
		if (dataProvider != null)
			dataProvider.sessionStart(rtpSession);
	}	
	
	/**
	 * Builds and starts an RTP session under lock. On success this.session is set; on every
	 * failure path it stays null and the reserved session ID is removed, which the Reconnector
	 * reads as a failed attempt.
	 */
	public void openRTPSession(RTPSessionDescriptionData streamInfo)
	{
		synchronized(lock)
		{			
			// Only one session per caster: any previous one is torn down first, which also resets
			// session to null.
			if (this.session != null)
			{
				closeRTPSession();
			}
			
			String sessionString = streamInfo.getSessionDescriptionData();

			String sessionID = null;

			IApplicationInstance vhostInstance = getAppInstance();

			RTPContext rtpContext = vhostInstance.getVHost().getRTPContext();

			RTPSessions sessions = rtpContext.getSessions();

			// The ID is reserved before the checks so each failure path below has an ID to remove.
			sessionID = sessions.getNextSessionId();

			MediaCasterStreamContext mediaCasterStreamContext = streamInfo.getRTPStreamContext(); 

			if (mediaCasterStreamContext != null)
			{
				// Values from the stream context override the timeouts; get falls back to the
				// current value when the context does not set one.
				this.setStreamTimeout(mediaCasterStreamContext.streamTimeout.get(this.streamTimeout));
				this.setReconnectWaitTime(mediaCasterStreamContext.reconectWaitTime.get(this.reconnectWaitTime));
			}

			String rtpStreamName = vhostInstance.getApplication().getName() + "" + vhostInstance.getName() + "" + streamName;
			
			RTPStream rtpStream = RTPUtils.decodeStreamInfo(vhostInstance, streamInfo.getRTPStreamContext(), rtpContext, rtpStreamName, sessionString);
			
			// When ports were negotiated, the local port checks below are skipped.
			rtpStream.setRTSPPull(streamInfo.isPortsNegotiated());

			if (!streamInfo.isPortsNegotiated())
			{
				// if ports are not negotiated check that all the ports are available for use
				boolean portsOk = true;
				List<String> trackNames = rtpStream.getTrackNames();
				for (String trackName : trackNames)
				{
					RTPTrack rtspTrack = rtpStream.getTrack(trackName);
					if (rtspTrack == null)
						continue;

					int rtpPort = rtspTrack.getRTPInPortNum();
					int rtcpPort = rtspTrack.getRTCPInPortNum();

					boolean rtpPortOk = true;
					boolean rtcpPortOk = true;
					// A port of zero or less means the track has none assigned, so nothing is
					// checked for it.
					if (rtpPort > 0)
						rtpPortOk = vhostInstance.isRTPIncomingDatagramPortValid(rtpPort);

					if (rtspTrack.isRTCP() && rtcpPort > 0)
						rtcpPortOk = vhostInstance.isRTPIncomingDatagramPortValid(rtcpPort);

					// The loop does not stop at the first bad port, so every track's ports are
					// checked and logged before the attempt fails.
					if (!rtpPortOk)
					{
						if (portRetryAllowed)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.lastIndexOf(33 - 53, "") + rtpStreamName + Base64.lastIndexOf(27 * 13, "") + rtpPort);
						portsOk = false;
					}

					if (!rtcpPortOk)
					{
						if (portRetryAllowed)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.getChars("", 18 - 22) + rtpStreamName + Base64.lastIndexOf(413 / 78, "") + rtcpPort);
						portsOk = false;
					}
				}

				// Ports are acquired only after every track has passed, so a failed check reserves
				// nothing.
				if (portsOk)
				{
					// reserve the ports					
					for (String trackName : trackNames)
					{
						RTPTrack rtspTrack = rtpStream.getTrack(trackName);
						if (rtspTrack == null)
							continue;

						int rtpPort = rtspTrack.getRTPInPortNum();
						if (rtpPort > 0)
							rtpContext.acquireUDPPortPair(rtpPort);
					}
				}
				else
				{
					// Fails this attempt quietly on later tries; the Reconnector will retry after
					// its delay.
					portRetryAllowed = false;
					sessions.removeSession(sessionID);
					return;
				}
			}
				
			

			RTPSession session = new RTPSession(sessionID);

			sessions.addSession(session);

			rtpStream.setMode(2);
			session.addRTSPStream(rtpStream);

			session.setAppInstance(vhostInstance);

			rtpStream.setAppName(vhostInstance.getApplication().getName());

			rtpStream.setAppInstanceName(vhostInstance.getName());

			// Splits the stream name into its core name (index 0) and extension (index 1) using
			// the configured extension.
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
			String streamNameCore = streamParts[0];
			String streamNameExt = streamParts[1];

			rtpStream.setStreamName(streamNameCore);
			rtpStream.setStreamNameLogging(streamNameCore);
			rtpStream.setStreamExt(streamNameExt);
			rtpStream.setStreamType(mediaCasterDef.getStreamType());
			// SSRC checking is turned off and the source address is checked.
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);

			sessions.notifySessionCreate(vhostInstance, session);

			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			rtpStream.announce(rtpRequestStatus);

			// Announcing may already create the stream; it is created here only when still absent.
			if (!rtpStream.streamExists())
				rtpStream.createStream(rtpRequestStatus, vhostInstance);

			// Every track is set up and played before the stream is recorded; if the stream still
			// does not exist, no session is kept.
			if (rtpStream.streamExists())
			{
				setStream(rtpStream.getStream());
				for (String trackName : rtpStream.getTrackNames())
				{
					RTPTrack rtspTrack = rtpStream.getTrack(trackName);
					if (rtspTrack == null)
						continue;

					rtspTrack.setup(rtpRequestStatus, null);
					rtspTrack.play(rtpRequestStatus, false);
				}

				rtpStream.record(rtpRequestStatus);
				rtpStream.getMetadataPacket();

				// The only place the session field becomes non-null, which is the success signal
				// the Reconnector checks.
				this.session = session;
				onSessionStart(this.session);
			}						
			
			// Here session is null only when the stream was never created, so the unused ID is
			// released.
			if (this.session == null)
			{
				sessions.removeSession(sessionID);
			}
		}				
	}
	
	
	/**
	 * Tears down the current session and can be called with none open. The stream is read under
	 * lock, but the transcoder walk runs outside it; the provider is told to stop, the session is
	 * shut down and the packetizers for the source stream and for each transcoder output stream
	 * are removed.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf(740 / 188, "") + this.hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");
		
		IMediaStream stream = null;
    	synchronized(lock)
    	{
    		stream = getStream();
    	}

		// Stays null unless some transcoder publisher has a stream.
		List<String> streamPacketizerRemoveList = null;
		if (stream != null)
		{
		
			// collect the transcoder output streams so their packetizers are removed as well
			Map<String, ILiveStreamTranscoder> liveStreamTranscoders = stream.getLiveStreamTranscoders();		
			if (liveStreamTranscoders != null)
			{
				for (ILiveStreamTranscoder lst : liveStreamTranscoders.values())
				{				
					List<Publisher> publishers = lst.getPublishers();
					if (publishers != null)
					{
						for (Publisher publisher : publishers)
						{
							IMediaStream transStream = publisher.getStream();
							if (transStream != null)
							{
								if (streamPacketizerRemoveList == null)
									streamPacketizerRemoveList = new ArrayList<String>();
								
								streamPacketizerRemoveList.add(transStream.getName());
							}
						}
					}
				}
			}
		}
		
		synchronized(lock)
		{				
			// The provider is notified even when session is already null.
			if (dataProvider != null)
				dataProvider.sessionStop(session);
			
			if (session != null)
			{			

				IApplicationInstance vhostInstance = getAppInstance();
				
				RTPContext rtpContext = vhostInstance.getVHost().getRTPContext();
				
				rtpContext.shutdownRTPSession(session);
								
				IMediaStream stream2 = getStream();
				
				if (stream2 != null)
				{
					MediaStreamMap mediaStreamsManager = vhostInstance.getStreams();
					mediaStreamsManager.removeLiveStreamPacketizer(stream2.getName()); 
					
					if (streamPacketizerRemoveList != null)
					{						
						for (String streamName : streamPacketizerRemoveList)
						{
							mediaStreamsManager.removeLiveStreamPacketizer(streamName);	
						}
					}
				}
					
				setStream(null);
			}
			
			// Both watchdog markers go back to -1 so stall timing starts fresh on the next
			// session.
			session = null;
			this.streamMissingTime = -1;
			this.streamLastSeq = -1;
		}				
	}
	
	/**
	 * Marks the caster running and schedules a connect on the thread pool; the result is always
	 * true, even though the connect itself happens later.
	 */
	public boolean connect()
	{
		boolean status = false;
		synchronized(lock)
		{
			running = true;
			status = true;
			
			scheduleReconnect();
		}

		return status;
	}
	
	/**
	 * The flag is tested and set under stateLock so that at most one Reconnector is submitted
	 * until the flag is cleared again.
	 */
	private final void scheduleReconnect()
    {
        boolean enabled = false;
        synchronized(stateLock)
        {
            if (!reconnectScheduled)
            {
                reconnectScheduled = true;
                enabled = true;
            }
        }

        if (enabled)
        {
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
        }
    }

	@Override
	public void registerPlayer(IMediaStreamPlay mediaStreamPlay)
	{
		
	}

	@Override
	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay)
	{
		
	}
	
	/**
	 * Passed to the provider; a reported disconnect triggers a reset only while running, so a
	 * disconnect after disconnect() does not start reconnecting.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{

		@Override
		public void onDisconnect()
		{
			synchronized (lock)  
			{
				if (running)
					forceReset();
			}
		}
		
	}

	class Reconnector implements Runnable
    {
		private RTPMediaCaster owner = null;

        public Reconnector(RTPMediaCaster owner)
        {
			this.owner = owner;
        }

        @Override
        public void run()
        {
			// Attempt number for this run, copied under lock for logging.
			int connectAttempt = 0;
			synchronized(lock)
			{
				connectAttempts++;
				connectAttempt = connectAttempts;
			}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.getChars("", 43 + 44) + this.owner.hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(58 - -9, "") + connectAttempt);
            
            try
            {
            	int requestCount = 0;
            	
            	// Timecodes are reset and the stream marked not running before the first try.
            	resetStreamTimecodes();

				synchronized(lock)
				{
            		setStreamRunning(false);
				}

            	while(true)
            	{
                    long currentTime = System.currentTimeMillis();
					// The delay is at least 100 ms, so the loop always sleeps before each try.
					int reconnectDelay = Math.max(getReconnectDelay(currentTime), 100);
					WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 1366 / 196) + reconnectDelay);
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);	            		

	            	// wait while the watchdog is checking the stream
	            	synchronized(stateLock)
	            	{
	            		// If the watchdog is mid-check, skip this try and sleep again instead of
	            		// connecting alongside it.
	            		if (watchdogRunning)
	            			continue;
	            	}
            	
	            	boolean enabled = getMediaCasterStreamItem().isValid();

	            	long startTime = System.currentTimeMillis();
					setConnectLastAttempt(startTime);

					resetStreamTimeout(); 
					

					synchronized(lock)
					{
						// Stop when the owner is missing, the caster is no longer running or the
						// stream item is invalid; clearing the flag lets a later scheduleReconnect
						// submit a new task.
						if (owner != null && running && enabled)							
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
							try 
							{
								// With no provider this returns null and the call below throws;
								// the catch logs it and the try counts as a failure.
								RTPSessionDescriptionData rtspSessionDescriptionData = getStreamInfo(streamName, requestCount);
								if (rtspSessionDescriptionData.isValid())
								{									
									openRTPSession(rtspSessionDescriptionData);
								}
								
							}
							catch (Exception ex)
							{
								WMSLoggerFactory.getLogger(RTPMediaCaster.loggerClass).error(String.format(Base64.lastIndexOf(14 + 55, ""), Base64.lastIndexOf(-15 - -20, ""), getContextStr(), ex.toString()), ex);
							}
						
							// Counts tries within this loop; on the third try, for example, the
							// provider receives 2.
							requestCount++;
							if (session != null)
							{
								setConnectLastSuccess(startTime);
								synchronized(stateLock)
								{
									reconnectScheduled = false;
								}

								((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
								portRetryAllowed = true;
								break;
							}
							else
								((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner); 
						}
						else
						{
							synchronized(stateLock)
							{
								reconnectScheduled = false;
							}
							break;
						}
					}
                }
                
            }
            catch (Exception ex)
            {
            	// Any exception outside the inner try, such as an interrupted sleep, ends the loop
            	// and clears the flag, so no retry happens until another reset schedules one.
            	WMSLoggerFactory.getLogger(RTPMediaCaster.loggerClass).error(String.format(Base64.lastIndexOf(18 + 5, ""), Base64.lastIndexOf(72 + 114, ""), getContextStr(), ex.toString()), ex);
            	synchronized(stateLock)
            	{
            		reconnectScheduled = false;
            	}
            }


            WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf(-52 - -20, "") + this.owner.hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(192 / 32, "") + connectAttempt);
            
        }
    }

	@Override
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf(915 / 189, ""));
	}

	
	@Override
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf(-4 - 45, ""));
	}

	
	/**
	 * Clears running before closing, so an in-flight Reconnector exits at its next check and
	 * provider disconnects are ignored.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.getChars("", 724 / 157) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");
			running = false;
			setStreamRunning(false);
			closeRTPSession();
		}		
	}
	
	/**
	 * Closes the session and schedules a reconnect; if one is already scheduled, only the close
	 * takes effect.
	 */
	@Override
	public void forceReset()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.getChars("", 118 - 80) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(29 * 31, ""));
			setStreamRunning(false);
			closeRTPSession();
			scheduleReconnect();
		}		
	}
	
	/**
	 * Logs a warning instead of resetting when the stream cannot reset its timecodes.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
    	{
    		if (stream instanceof IMediaStreamTimecodeControl)
    		{
    			WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.lastIndexOf(465 / 98, ""));
    			((IMediaStreamTimecodeControl)stream).resetTimecodes();
    		}
    		else
	    	   WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.getChars("", 43 * 59));    	   		
    	}
	}
	
	/**
	 * Shutdown is a plain disconnect; joinFlag is not read.
	 */
	@Override
	public void shutdown(boolean joinFlag)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf(88 - 31, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(-35 - 11, "") + streamName);
		disconnect();
	}

	/**
	 * Does nothing while a reconnect is scheduled, and otherwise brackets the check with
	 * watchdogRunning. The result is always false because the internal check never returns
	 * anything else.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(stateLock) 
        {
        	if (reconnectScheduled)
        		return false;
        	
        	watchdogRunning = true;
        }

		boolean status = false;
		try
		{
			status = doWatchdogInternal();
		}
		catch (Exception ex)
		{
        	WMSLoggerFactory.getLogger(RTPMediaCaster.loggerClass).error(String.format(Base64.lastIndexOf(532 / 140, ""), Base64.lastIndexOf(13 * 51, ""), getContextStr(), ex.toString()), ex);
		}		
		
	
		synchronized(stateLock) 
        {
			watchdogRunning = false;
        }

		return status;
	}
	
	/**
	 * Asks the provider first; if it reports the live stream stopped, the stall checks are skipped
	 * and reason stays 0. Reasons set below: 1 when the timeout is zero or less, 6 with no
	 * session, 4 with no stream, 100 when packets are checked, and 101 when they have not
	 * advanced.
	 */
	public boolean doWatchdogInternal()
	{
		
		boolean liveStreamStopped = false;
		synchronized (lock)  
		{
			if (dataProvider != null)
				liveStreamStopped = dataProvider.doIdle(this);
		}
		
		if(validateMediaCaster())
		{
			long currentTime = System.currentTimeMillis();
			long stopDuration = 0L;

			boolean reset = false;
			// reason code reported through setStreamTimeoutReason
			int reason = 0;
			if (!liveStreamStopped)
			{
				if (streamTimeout <= 0)
					reason = 1;
				else
			  	{
					synchronized(lock)
					{
						if (session == null)
						{
							reason = 6;
						}
						else
						{
							IMediaStream stream = getStream();
					
							if (stream == null)
							{
								reason = 4;
							}					
							else
							{
								reason = 100;
						
								boolean stopped = false;

								// A stall means either no play packets, or the newest packet has
								// the same sequence number as at the previous run.
								List<AMFPacket> packets = stream.getPlayPackets();
				
								if (packets.size() == 0)
								{
									stopped = true;
								}
								else
								{
									long lastSeq = packets.get(packets.size() - 1).getSeq();
				
									if (lastSeq != streamLastSeq)
										streamLastSeq = lastSeq;
									else
										stopped = true;
								}

								if (stopped)
								{
									reason = 101;
									// The first stalled run only records the time. For example,
									// with a 12000 ms timeout, a stall first seen at 1000 and seen
									// again at 14000 gives 13000 ms, which exceeds the timeout and
									// resets.
									if (streamMissingTime == -1)
		        					{
		        						streamMissingTime = currentTime;
		        					}
		        					else
		        					{
		        						stopDuration = currentTime - streamMissingTime;

			        					if (stopDuration > streamTimeout)
		        						{
		        							reset = true;                			            			                			
		        						}
		        					}
								}
								else
									streamMissingTime = -1;
			
								if (reset)
								{
									setStreamRunning(false);
									resetStreamTimeout();                			            	
									// The reset happens only if resetMediaCaster allows it;
									// forceReset then closes the session and schedules a
									// reconnect.
									if (resetMediaCaster())
									{
										WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.getChars("", 10 - -36) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(204 / 31, "") + streamTimeout + JSON.getChars("", 61 * 35) + stopDuration + Base64.lastIndexOf(-43 - -42, "") + reason);
										
										setStreamTimeoutLastReset(currentTime);
										forceReset();
									}
								}
								else
								if (!stopped)
								{
									setStreamRunning(true);
								}		
							}
						}
					}
			   	}
			}
			// The reason and check time are recorded on every run that passes validateMediaCaster,
			// including runs that skipped the checks.
			setStreamTimeoutReason(reason);
			setStreamTimeoutLastTime(currentTime);
		}
		
		return false;
	}

	public int getRTPRequestTransportMode()
	{
		return rtpRequestTransportMode;
	}

	public void setRTPRequestTransportMode(int rtspRequestTransportMode)
	{
		this.rtpRequestTransportMode = rtspRequestTransportMode;
	}
	
}
