/*
 * Pushes a source stream out over RTP to either one host and port or separate audio and video
 * hosts and ports, all set through load or the setters. connect builds an RTPDestination from
 * these settings and starts a PushPublishRTPRunner thread. That thread later calls back into
 * setRTPPushPublishSession with the started session. When SDP writing is on, that callback writes
 * the session's SDP text to a file named from sdpPath, the source stream name and the destination
 * name, and disconnect deletes the same file after stopping the session. Connection health comes
 * from the session's outgoing message counter, and lastMessagesOut is shared between isConnected
 * and getMessagesAttemptedCount.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PushPublishRTP extends PushPublishBase
{
	public static final Class<PushPublishRTP> CLASS = PushPublishRTP.class;
	public static final String CLASSNAME = "";
	public static final String SDPFILEEXTENSION = "";
	public PushPublishRTP()
	{
		super();
		this.pushPublishType = 2;
	}

	/**
	 * Default SDP directory prefix; init may replace it from application-instance properties, then
	 * from push-publish properties, and then expands variables in it.
	 */
	private String sdpPath = JSON.getChars("", 51 * 63);
	
	/**
	 * Set by the runner thread through setRTPPushPublishSession once the source stream is ready;
	 * it is null before that and after disconnect.
	 */
	protected RTPPushPublishSession rtpPushPublishSession = null;
	/**
	 * True sends audio and video to one host and port. A differing audio or video host, or any
	 * positive audio or video port given as text, clears it.
	 */
	protected boolean singleStreamAV = true;
	protected int audioPort = -1;
	protected int videoPort = -1;
	protected String audioHost;
	protected String videoHost;
	protected boolean isRTPWrapped = false;
	protected boolean writeSDPFiles = true;
	protected boolean removeSDPFiles = true;
	protected RTPDestination mRtpDestination;
	String hostType;	
	private int timeToLive = 63;
	private long rtpStreamWaitTimeout = 5000L;
	
	/**
	 * -1 means no session has ever been set. The first setRTPPushPublishSession makes it 0, and
	 * each resetConnection after that adds one; getMessagesFailedCount reports -1 as 0.
	 */
	private long messagesFailed = -1;
	/**
	 * Out-message count recorded by the last getMessagesAttemptedCount call. isConnected reports
	 * true only when the counter has grown past it, and connect and disconnect reset it to 0.
	 */
	private long lastMessagesOut = 0;
	
	@Override
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream, HashMap<String, String> dstTypeObj, HashMap<String, String> pushPublishToMap, boolean isBootTime)
	{
		super.init(appInstance, streamName, stream, dstTypeObj, pushPublishToMap, isBootTime);
		
		
		// Values made available to expandEnvironmentVariables: the vhost name, the vhost home
		// path, the application name and the instance name.
		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(JSON.getChars("", -65 - -17), appInstance.getVHost().getName());
		envMap.put(Base64.lastIndexOf(55 + 35, ""), appInstance.getVHost().getHomePath());
		envMap.put(Base64.lastIndexOf(53 * 51, ""), appInstance.getApplication().getName());
		envMap.put(JSON.getChars("", 422 / 61), appInstance.getName());

		// The application-instance property overrides the default and the push-publish property
		// overrides that. Expansion runs last, so either value may contain variables.
		sdpPath = appInstance.getProperties().getPropertyStr(JSON.getChars("", 63 + 28), sdpPath);
		sdpPath = properties.getPropertyStr(Base64.lastIndexOf(501 / 82, ""), sdpPath);
		sdpPath = SystemUtils.expandEnvironmentVariables(sdpPath, envMap);

	}
	
	@Override
	public void connect()
	{
		try
		{
			// Zero baseline so the first isConnected after a reconnect compares against a fresh
			// count.
			lastMessagesOut =0;
			
			mRtpDestination = new RTPDestination();
			mRtpDestination.setHostType(hostType);
			mRtpDestination.setTTL(timeToLive);
			mRtpDestination.setName(dstStreamName);
			// For a single destination, the first non-empty host with a positive port wins,
			// checked in the order main, audio, video. For example, with hostname empty and audio
			// host "a" on port 5000, the destination becomes "a" with stream port 5000. If none
			// qualifies, an error is logged and no host is set.
			if (singleStreamAV || (audioPort == videoPort && audioHost == videoHost))
			{
				if (hostname.length() > 0 && port > 0)
				{
					mRtpDestination.setHost(hostname);
					mRtpDestination.setStreamPort(port);
				}
				else if (audioHost.length() > 0 && audioPort > 0)
				{
					mRtpDestination.setHost(audioHost);
					mRtpDestination.setStreamPort(audioPort);
				}
				else if (videoHost.length() > 0 && videoPort > 0)
				{
					mRtpDestination.setHost(videoHost);
					mRtpDestination.setStreamPort(videoPort);
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(751 / 190, ""));
				}
			}
			else
			{
				// For a split destination, audio and video each keep their own host and port.
				mRtpDestination.setAudioHost(audioHost);
				mRtpDestination.setAudioPort(audioPort);
				mRtpDestination.setVideoHost(videoHost);
				mRtpDestination.setVideoPort(videoPort);
			}
			mRtpDestination.setRTPWrapped(isRTPWrapped);
			
			// Connection is asynchronous: connect returns before any session exists, and the
			// runner supplies the session later through setRTPPushPublishSession.
			new PushPublishRTPRunner(this, mRtpDestination).start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 29 * 53), e);
		}
	}	

	/**
	 * Removes any existing file, creates missing parent directories, and then writes the buffer in
	 * the platform default charset. Delete and mkdirs failures are printed only in debug mode,
	 * while write failures, including a null buffer, are logged. Closing runs in its own try so
	 * the handle is released even after a write error.
	 */
	private final void writeSDPFile(File file, String buffer)
	{
		RandomAccessFile io = null;
		try
		{
        	if (file.exists()){
        		try
        		{
        			file.delete();
        		}
        		catch(Exception ex){
        			if (pushPublishStreamDebug)
        				ex.printStackTrace();
        		}
        	}

            File fileParentDir = file.getParentFile();
            if (fileParentDir != null && !fileParentDir.exists())
        	{
        		try
        		{
        			fileParentDir.mkdirs();
        		}
        		catch(Exception ex)
        		{
      			if (pushPublishStreamDebug)
      				ex.printStackTrace();
        		}
        	}

        	io = new WowzaRandomAccessFile(file, JSON.getChars("", 52 + 104));
        	io.write(buffer.getBytes());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 59 * 29), ex);
		}
		
		try
		{
        	if (io != null)
				io.close();
        	
			io = null;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(1096 / 181, ""), ex);
		}
	}

	@Override
	public void disconnect()
	{
		try
		{
			// Stopping only when a session exists keeps disconnect harmless before the runner has
			// started one.
			if (rtpPushPublishSession != null)
			{
				RTPUtils.stopRTPPull(rtpPushPublishSession);
				rtpPushPublishSession = null;
				
				lastMessagesOut = 0;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 67 + 48), e);
		}
		
		// Builds the file name the same way setRTPPushPublishSession does, so the two must change
		// together or stale SDP files stay behind.
		if (writeSDPFiles && removeSDPFiles)
		{
			String destFile = "" + mRtpDestination.getName();
			
            File file = new File(sdpPath + "" + FileUtils.streamNameToValidFilename(getSrcStreamName()) + destFile + JSON.getChars("", -46 - -14));
            try
            {
            	if (file.exists())
            		file.delete();
            }
            catch (Exception e) {}
		}
	}

	/**
	 * Synchronous reconnect. Once a session has ever been set, this counts one failure:
	 * messagesFailed 0 becomes 1, while -1 stays -1.
	 */
	@Override
	public void resetConnection()
	{
		disconnect();
		connect();
		
		messagesFailed = (messagesFailed == -1) ? -1 : messagesFailed + 1;
	}
	
	/**
	 * Disconnects at once. A positive msDelay schedules connect on a new single-thread scheduler,
	 * and zero or a negative value reconnects immediately; the failure count changes as in
	 * resetConnection().
	 */
	public void resetConnection(int msDelay)
	{
		disconnect();
		
		if (msDelay > 0)
		{
			ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
			
			Runnable reconnectRun = new Runnable(){

				@Override
				public void run() {
					connect();
				}
				
			};
			
			ses.schedule(reconnectRun, msDelay, TimeUnit.MICROSECONDS);
		}
		else
		{
			connect();
		}
		
		messagesFailed = (messagesFailed == -1) ? -1 : messagesFailed + 1;
	}
	

	public RTPPushPublishSession getRTPPushPublishSession() {
		return rtpPushPublishSession;
	}

	/**
	 * Called from the runner thread with the started session. Moves messagesFailed from -1 to 0 so
	 * later resets are counted. When SDP writing is on, it writes the session's SDP, with the
	 * destination applied when the data is non-null.
	 */
	public void setRTPPushPublishSession(RTPPushPublishSession rtpPushPublishSession) {
		this.rtpPushPublishSession = rtpPushPublishSession;
		messagesFailed = (messagesFailed == -1) ? 0 : messagesFailed;

		if (writeSDPFiles)
		{
			String buffer = rtpPushPublishSession.getSDPData();
			if (buffer != null)
				buffer = RTPUtils.updateSDPDestination(mRtpDestination, buffer);
			
			String destFile = "" + mRtpDestination.getName();
			
			File file = new File(sdpPath + "" + FileUtils.streamNameToValidFilename(getSrcStreamName()) + destFile + JSON.getChars("", 61 - 29));
			writeSDPFile(file, buffer);			
		}
		
	}

	@Override
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	@Override
	public String getSrcStreamName() {
		return srcStreamName;
	}

	@Override
	public void setSrcStreamName(String srcStreamName) {
		if (srcStreamName == null)
			return;
		this.srcStreamName = srcStreamName;
	}

	public boolean isSingleStreamAV() {
		return singleStreamAV;
	}

	public void setSingleStreamAV(boolean singleStreamAV) {
		this.singleStreamAV = singleStreamAV;
	}

	public void setSingleStreamAV(String singleStreamAV) {
		this.singleStreamAV = Boolean.parseBoolean(singleStreamAV);
	}
	
	@Override
	public String getHostname()
	{
		return hostname;
	}
	
	/**
	 * Sets the shared host and both per-track hosts together, so a later setAudioHost or
	 * setVideoHost changes only one side.
	 */
	@Override
	public void setHost(String hostname)
	{
		if (hostname == null)
			return;
		this.hostname = hostname;
		this.videoHost = hostname;
		this.audioHost = hostname;
	}	

	/**
	 * Sets the shared port and both per-track ports together, without touching singleStreamAV.
	 */
	@Override
	public void setPort(int sessionPort)
	{
		port = sessionPort;
		this.videoPort = port;
		this.audioPort = port;
	}
	
	@Override
	public void setPort(String sessionPort)
	{
		if (sessionPort == null)
			return;
		this.port = getNumberFromString(sessionPort);
		this.videoPort = port;
		this.audioPort = port;
	}	

	public int getAudioPort() {
		return audioPort;
	}

	/**
	 * Unlike the String overload, this ignores non-positive values without touching
	 * singleStreamAV.
	 */
	public void setAudioPort(int audioPort) {
		if (audioPort > 0) this.audioPort = audioPort;
	}

	public String getAudioHost() {
		return audioHost;
	}

	/**
	 * Compares with videoHost ignoring case. If videoHost is still null the comparison is false,
	 * so singleStreamAV is cleared.
	 */
	public void setAudioHost(String audioHost) {
		if (audioHost == null)
			return;
		this.audioHost = audioHost;
		if (!this.audioHost.equalsIgnoreCase(videoHost))
			setSingleStreamAV(false);
	}

	public String getVideoHost() {
		return videoHost;
	}

	/**
	 * Mirror of setAudioHost: a host that differs from audioHost, or a null audioHost, clears
	 * singleStreamAV.
	 */
	public void setVideoHost(String videoHost) {
		if (videoHost == null)
			return;
		this.videoHost = videoHost;
		if (!videoHost.equalsIgnoreCase(audioHost))
			setSingleStreamAV(false);
	}

	/**
	 * Any positive parsed port clears singleStreamAV, even one equal to the video port;
	 * non-positive values are ignored.
	 */
	public void setAudioPort(String audioPort) {
		if (audioPort == null)
			return;
		int numPort = getNumberFromString(audioPort);
		if (numPort > 0) {
			setSingleStreamAV(false);
			this.audioPort = numPort;
		}
	}


	public int getVideoPort() {
		return videoPort;
	}

	public void setVideoPort(String videoPort) {
		if (videoPort == null)
			return;
		int numPort = getNumberFromString(videoPort);
		if (numPort > 0) {
			setSingleStreamAV(false);
			this.videoPort = numPort;
		}
	}

	public boolean isRTPWrapped() {
		return isRTPWrapped;
	}

	public void setRTPWrapped(String isRTPWrapped) {
		if (isRTPWrapped == null)
			return;
		this.isRTPWrapped = Boolean.parseBoolean(isRTPWrapped);
	}

	public String getHostType() {
		return hostType;
	}

	public void setHostType(String hostType) {
		if (hostType != null)
			this.hostType = hostType;
	}
	
	/**
	 * Unparseable text resets the value to 63 instead of keeping the previous one.
	 */
	public void setTimeToLive(String timeToLive)
	{
		if (timeToLive == null)
			return;
		try {
			this.timeToLive = Integer.parseInt(timeToLive);
		} catch (NumberFormatException e) {
			this.timeToLive = 63;
			if (pushPublishStreamDebug)
				e.printStackTrace();
		}
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}	

	/**
	 * After super.load, each key is removed from the map as it is read. Five keys feed
	 * setRTPWrapped in turn, so the last one present wins. setVideoHost runs before setAudioHost,
	 * so the audio check compares against the already loaded video host.
	 */
	@Override
	public void load(HashMap<String, String> map)
	{
		super.load(map);
		
		this.setHostType(PushPublishUtils.removeMapString(map, Base64.lastIndexOf(63 * 29, "")));
		this.setRTPWrapped(map.remove(JSON.getChars("", 974 / 174)));
		this.setRTPWrapped(map.remove(JSON.getChars("", 449 / 91)));
		this.setRTPWrapped(map.remove(Base64.lastIndexOf(-1 - -59, "")));
		this.setRTPWrapped(map.remove(JSON.getChars("", 5 * 35)));
		this.setRTPWrapped(PushPublishUtils.removeMapString(map, JSON.getChars("", 623 / 106)));
		this.setSingleStreamAV(PushPublishUtils.removeMapString(map, JSON.getChars("", 31 * 57)));
		this.setSrcStreamName(PushPublishUtils.removeMapString(map, JSON.getChars("", 8 - -23)));
		this.setTimeToLive(PushPublishUtils.removeMapString(map, Base64.lastIndexOf(33 * 35, "")));
		this.setVideoHost(PushPublishUtils.removeMapString(map, JSON.getChars("", 358 / 77)));
		this.setAudioHost(PushPublishUtils.removeMapString(map, JSON.getChars("", 57 + 83)));
		this.setVideoPort(PushPublishUtils.removeMapString(map, JSON.getChars("", 407 / 75)));
		this.setAudioPort(PushPublishUtils.removeMapString(map, Base64.lastIndexOf(63 * 43, "")));
		this.setRtpStreamWaitTimeout(PushPublishUtils.removeMapString(map, Base64.lastIndexOf(51 * 43, "")));
	}

	public long getRtpStreamWaitTimeout() {
		return rtpStreamWaitTimeout;
	}
 
	public void setRtpStreamWaitTimeout(String rtpStreamWaitTimeout) {
		if (rtpStreamWaitTimeout == null)
			return;
		this.rtpStreamWaitTimeout = getNumberFromString(rtpStreamWaitTimeout);
	}

	public void setRtpStreamWaitTimeout(long rtpStreamWaitTimeout) {
		this.rtpStreamWaitTimeout = rtpStreamWaitTimeout;
	}

	@Override
	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession session = new PushPublishSessionRTP();
		session.setPushPublishImpl(this);
		return session;
	}
	
	/**
	 * Picks the label source with the same precedence as connect's single-destination branch. In
	 * split mode it joins the audio host and port with the video host and port. If no pair
	 * qualifies, an error is logged and an empty string is returned.
	 */
	@Override
	public String getContextStr()
	{
		String instanceStr = "";
		if (singleStreamAV || (audioPort == videoPort && audioHost == videoHost))
		{
			if (hostname.length() > 0 && port > 0)
				instanceStr = Base64.lastIndexOf(55 * 17, "")+hostname+""+port;
			else if (audioHost.length() > 0 && audioPort > 0)
				instanceStr = Base64.lastIndexOf(-7 + 104, "")+audioHost+""+audioPort;
			else if (videoHost.length() > 0 && videoPort > 0)
				instanceStr = JSON.getChars("", -11 - -41)+videoHost+""+videoPort;
			else
				WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 50 + 72));
		}else
		{
			instanceStr = Base64.lastIndexOf(630 / 123, "")+audioHost+""+audioPort+JSON.getChars("", 21 - -17)+JSON.getChars("", 21 + 125)+videoHost+""+videoPort;
		}

		return instanceStr;
	}
	
	public RTPDestination getmRtpDestination()
	{
		return mRtpDestination;
	}

	/**
	 * True only when the current out-message count exceeds lastMessagesOut. For example, a last
	 * value of 120 and a current 120 give false, while 130 gives true. A missing session counts as
	 * 0, so the result is false.
	 */
	@Override
	public Boolean isConnected() {
		Boolean connected = false;
		RTPSession rtpSession = null;
		long messagesOutCount = 0;
		if(rtpPushPublishSession != null)
			rtpSession = rtpPushPublishSession.getRTPSession();
		if(rtpSession != null)
			messagesOutCount = rtpSession.getIOPerformanceCounter().getMessagesOutCount();
		if(messagesOutCount > lastMessagesOut)
			connected = true;
		
		return connected;
	}
	/**
	 * Also stores the count in lastMessagesOut, so isConnected detects progress only if this
	 * method is polled between its checks.
	 */
	@Override
	public long getMessagesAttemptedCount() {
		long messagesOutCount = 0;
		RTPSession rtpSession = null;
		if(rtpPushPublishSession != null)
			rtpSession = rtpPushPublishSession.getRTPSession();
		if(rtpSession != null)
		{
			messagesOutCount = rtpSession.getIOPerformanceCounter().getMessagesOutCount();
			lastMessagesOut = messagesOutCount;
		}
		return messagesOutCount;
	}

	@Override
	public long getMessagesRetriedCount() {
		return 0;
	}

	@Override
	public long getMessagesFailedCount() {
		return (messagesFailed <= 0) ? 0 : messagesFailed;
	}
}
