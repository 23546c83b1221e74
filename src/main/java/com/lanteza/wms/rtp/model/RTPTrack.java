/*
 * Represents one media track of an RTP session and handles its incoming packets, its UDP sockets
 * and its outgoing packets, keyed per track and tied to a parent RTPStream. Track info strings
 * taken from session descriptions are parsed into codec configuration bytes, parameter sets and
 * destination settings, and transport headers are parsed into port, channel and TTL settings.
 * setup() runs before record() or play(), which bind the ports. In publish mode, announce() must
 * name the depacketizer before setup() creates it. Most mutable state is guarded by the parent
 * stream's lock, so setStream() must be called before almost any other method.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_PARAMETERSETS_VPS = "sprop-vps";
	public static final String STREAMINFO_PARAMETERSETS_SPS = "sprop-sps";
	public static final String STREAMINFO_PARAMETERSETS_PPS = "sprop-pps";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";

	/**
	 * Default for samplesPerFrame; setSamplesPerFrame can override it per track.
	 */
	public static final int SAMPLES_PERFRAME = 1024;
	
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;

	private String trackId = JSON.getChars("", 19+104);
	private RTPStream rtpStream = null;
	
	/**
	 * Raw per-track key/value attributes, read later by the extraction and config methods; every
	 * read and write goes through the stream lock.
	 */
	private Map<String, String> trackInfoMap = new HashMap<String, String>();

    /**
     * Compared against 0, 8 and 9 by isStreamTrack, isAudio and isVideo; any other value makes all
     * three false.
     */
    private int trackType = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int displayWidth = 0;
    private int displayHeight = 0;
    /**
     * Receives datagrams or interleaved frames on the RTP channel and passes them to the track's
     * depacketizer. It is an inner class, so it reads the enclosing track's current dePacketizer
     * field each time rather than a copy.
     */
    class HandleRTPMessage implements IRTPMessageHandler
    {
    	private RTPTrack track = null;
        public HandleRTPMessage(RTPTrack track)
        {
        	this.track = track;
        }
        
        /**
         * The packet is counted even when no depacketizer exists yet, so byte statistics include
         * packets that arrive before setup() or after shutdown().
         */
        public void handleMessage(SocketAddress inAddress, byte[] primaryBuffer, int pos, int primaryReceived)
        {
        	RTPStream stream = track.getRTPStream();
        	Object lock = stream.getStreamLock();
    		synchronized(lock)
    		{
    			// touch() runs under the same lock as depacketizing, so the stream is marked
    			// active in step with the packets that are processed.
    			stream.touch();
            	if (dePacketizer != null)
            		dePacketizer.handleRTPPacket(inAddress, track, primaryBuffer, pos, primaryReceived);
	        }
    		
    		// The counters are updated outside the lock, so they do not extend the time the stream
    		// lock is held per packet.
    		stream.getSession().getIOPerformanceCounter().incrementMessagesIn(primaryReceived, 1L);
    		IMediaStream mediastream = stream.getStream();
    		if (mediastream != null)
    		{
    			mediastream.getMediaIOPerformance().incrementMessagesIn(primaryReceived, 1);
    			// The cast assumes the published stream is a MediaStream; direct-message
    			// processing takes the stream lock a second time, separately from depacketizing.
    			if (((MediaStream)mediastream).isSendDirectMessages())
    			{
			    	synchronized(lock)
			        {
	 					((MediaStream)mediastream).processSendDirectMessages();				    					
			        }  					
    			}
    		}
        }
    };

    /**
     * The RTCP counterpart of HandleRTPMessage, with the same locking and counting. Packets go to
     * handleRTCPPacket instead.
     */
    class HandleRTCPMessage implements IRTPMessageHandler
    {
    	RTPTrack track = null;
        public HandleRTCPMessage(RTPTrack track)
        {
        	this.track = track;
        }
        
        public void handleMessage(SocketAddress inAddress, byte[] secondaryBuffer, int pos, int secondaryReceived)
        {
        	RTPStream stream = track.getRTPStream();
        	Object lock = stream.getStreamLock();
    		synchronized(lock)
    		{
    			stream.touch();
            	if (dePacketizer != null)
            		dePacketizer.handleRTCPPacket(inAddress, track, secondaryBuffer, pos, secondaryReceived);
	        }
    		
    		stream.getSession().getIOPerformanceCounter().incrementMessagesIn(secondaryReceived, 1L);
    		IMediaStream mediastream = stream.getStream();
    		if (mediastream != null)
    		{
    			mediastream.getMediaIOPerformance().incrementMessagesIn(secondaryReceived, 1);
    			if (((MediaStream)mediastream).isSendDirectMessages())
    			{
			    	synchronized(lock)
			        {
	 					((MediaStream)mediastream).processSendDirectMessages();				    					
			        }  					
    			}
    		}
        }
    };

    /**
     * Created once per track and reused for every bind and every interleave attach, so the same
     * handler objects stay registered across rebinding.
     */
    private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
    private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
    
    /**
     * Created in setup() only in publish mode, and set to null by shutdown(). The message handlers
     * skip packets while it is null.
     */
    private IRTPDePacketizer dePacketizer = null;
    private String dePacketizerName = null;
    
    private int timescale = 0;
    private int channelCount = 1;
    private String sampleType = "";
    private String announceData = "";
    /**
     * True once setup() sees an interleaved transport option or auto-allocates channels. It makes
     * bind() skip sockets and makes the send methods write framed data to the client stream
     * instead.
     */
    private boolean interleaved = false;
    /**
     * Set only when setup() assigns interleave channels itself. getTransportStr then reports those
     * channels back to the client.
     */
    private boolean interleavePortsAutoAllocated = false;
    /**
     * Codec configuration bytes. setCodecConfig re-derives sps and ppsList from it, while
     * extractCodecConfigFromTrackInfo fills it together with the parameter set fields.
     */
    private byte[] codecConfig = null;
    private byte[] vps = null;		//H265 only
    private byte[] sps = null;
    /**
     * Every SPS found, in order, whereas sps keeps only one of them.
     */
    private List<byte[]> spsMulti = null;
    private List<byte[]> ppsList = null;

    private int samplesPerFrame = SAMPLES_PERFRAME;
    /**
     * Recomputed in setup() for RTSP publish: it becomes true only for a non-interleaved multicast
     * bind address.
     */
    private boolean waitForFirstEnd = true;
    private String host = null;
    private String outHost = null;
    /**
     * Starts from the singleton generator in the constructor. getTransportStr reports it in hex
     * when the stream mode is 1.
     */
    private long ssrc = 0L;
    private int maxPacketSize = 1438;
    private int rtpMapType = -1;
    private int mmapType = -1;
    private int bitrate = -1;
    
    /**
     * When true, the next send failure is logged. After one failure it becomes false to avoid
     * repeated logs, and bind() sets it back to true.
     */
    private boolean rtpSendErrorLogged = true;
    private boolean rtcpSendErrorLogged = true;
    
    private RTPPort rtpPort = null;
    private RTPPort rtcpPort = null;
    
    /**
     * Remote ports parsed from the transport header. In interleaved mode they are the channel
     * numbers written into each frame header.
     */
    private int rtpOutPortNum = -1;
    private int rtcpOutPortNum = -1;
    
    /**
     * Local ports. A value of -1 means none assigned yet; 0 asks addPorts() to acquire a pair.
     */
    private int rtpInPortNum = -1;
    private int rtcpInPortNum = -1;
    
    /**
     * Default TTL. The transport header, the destination info or the destination object can
     * override it.
     */
    private int rtpTTL = 63;
    private int rtcpTTL = 63;
    
    /**
     * Passed to each RTPPort on bind. The destination info string in track info can change it.
     */
    private int rtpAddressCount = 1;
    private int rtcpAddressCount = 1;
    private boolean rtcpEnabled = true;

    private IRTPPacketizer rtpPacketizer = null;

    /**
     * Handed to the packetizer in bind(). setup() can switch it for MPEG-TS output, based on the
     * transport option prefix.
     */
    private boolean rtpWrapped = true;
    /**
     * True when the stream's preconfigured RTPDestination matches the requested multicast mode.
     * bind() then opens no sockets, and getTransportStr reports the destination's address.
     */
    private boolean usesRtpDestination = false;
    
    private String rtspSetupUrl = null;

    /**
     * Cached by the getters on first successful creation. Later port changes do not rebuild them.
     */
    private InetSocketAddress rtpOutAddress = null;
    private InetSocketAddress rtcpOutAddress = null;
    
    /**
     * The SSRC is taken from the singleton generator at construction, so each track starts with
     * its own generated value unless setSSRC replaces it.
     */
    public RTPTrack(String trackId)
    {
    	this.trackId = trackId;
        ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
    }

	public String getTrackId()
    {
    	return trackId;
    }
    
    public void setTrackId(String trackId)
    {
    	this.trackId = trackId;
    }
    
    public RTPStream getStream()
    {
    	return rtpStream;
    }
    
    public void setStream(RTPStream stream)
    {
    	this.rtpStream = stream;
    }

    /**
     * The track value wins when set; otherwise the stream's value is used, so rtpStream must be
     * non-null when outHost is unset.
     */
    public String getOutHost()
    {
    	return outHost != null ? outHost : rtpStream.getOutHost();
    }
    
    public void setOutHost(String out)
    {
    	outHost = out;
    }

    public String getHost()
    {
    	return host != null ? host : rtpStream.getHost();
    }
    
    public void setHost(String out)
    {
    	host = out;
    }

    /**
     * Each of these type checks takes the stream lock, so they throw a NullPointerException before
     * setStream() is called.
     */
    public boolean isStreamTrack()
    {
    	synchronized(rtpStream.getStreamLock())
    	{
    		return trackType == 0;
    	}
    }
    
    public boolean isAudio()
    {
    	synchronized(rtpStream.getStreamLock())
    	{
    		return trackType == 8;
    	}
    }

    public boolean isVideo()
    {
    	synchronized(rtpStream.getStreamLock())
    	{
    		return trackType == 9;
    	}
    }

    public int getTrackType()
    {
    	synchronized(rtpStream.getStreamLock())
    	{
    		return trackType;
    	}
    }
    
    public void setTrackType(int type)
    {
    	synchronized(rtpStream.getStreamLock())
    	{
    		trackType = type;
    	}
    }
    
    /**
     * Returns a snapshot copy of the keys made under the lock, so callers can iterate without
     * holding the lock while other threads add entries.
     */
    public List<String> getTrackInfoKeys()
    {
    	List<String> keys = new ArrayList<String>();
    	synchronized(rtpStream.getStreamLock())
    	{
			keys.addAll(trackInfoMap.keySet());
    	}
    	return keys;
    }

    public void addTrackInfo(String key, String value)
    {
    	synchronized(rtpStream.getStreamLock())
    	{
    		trackInfoMap.put(key, value);
    	}
    }
    
    public String getTrackInfo(String key)
    {
    	String value = null;
    	synchronized(rtpStream.getStreamLock())
    	{
    		value = trackInfoMap.get(key);
    	}
    	return value;
    }

    /**
     * Returns -1 when the stream has no published media stream attached; setCodecConfig and the
     * dimension parser depend on this id.
     */
    public int getVideoCodecId()
    {
   		int codecId = -1;
    	IMediaStream stream = rtpStream.getStream();
    	if (stream != null)
    		codecId = stream.getPublishVideoCodecId();
    	return codecId;
    }
    public int getAudioCodecId()
    {
   		int codecId = -1;
    	IMediaStream stream = rtpStream.getStream();
    	if (stream != null)
    		codecId = stream.getPublishAudioCodecId();
    	return codecId;
    }
    
    /**
     * Fills all four dimensions from the parsed codec configuration. It is reached lazily from the
     * dimension getters while they already hold the stream lock, which is allowed because Java
     * monitors are reentrant.
     */
    private final void updateCodecDimensions()
    {
    	if (isVideo())
    	{
	    	byte[] codecConfig = this.codecConfig;
	    	if (codecConfig != null)
	    	{
	    		// Parsing uses the published video codec id, so a track whose codec id is still -1
	    		// may get null and leave the dimensions unchanged.
	    		ICodecConfigInfoVideo codecInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
	    		if (codecInfo != null)
	    		{
	    	    	synchronized(rtpStream.getStreamLock())
	    	    	{
	    	    		frameWidth = codecInfo.getFrameWidth();
	    	    		frameHeight = codecInfo.getFrameHeight();
	    	    		displayWidth = codecInfo.getDisplayWidth();
	    	    		displayHeight = codecInfo.getDisplayHeight();
	    	    	}
	    		}
	    	}
    	}
    }
    
    /**
     * Tries to parse dimensions only while the stored display width is not positive, then falls
     * back to the frame width. For example, display 0 and frame 1280 gives 1280.
     */
    public int getDisplayWidth()
    {
    	int value = 0;
    	synchronized(rtpStream.getStreamLock())
    	{
	    	if (displayWidth <=0)
	    		updateCodecDimensions();
	    	// A positive display width set explicitly, or parsed earlier, is returned without
	    	// reparsing.
	    	value = displayWidth > 0 ? displayWidth : frameWidth;
    	}
    	return value;
    }

    /**
     * Like getDisplayWidth, but returns the frame width as is, which can still be 0 if no codec
     * configuration could be parsed.
     */
    public int getFrameWidth()
    {
    	int value = 0;
    	synchronized(rtpStream.getStreamLock())
    	{
    		if (frameWidth <=0)
    			updateCodecDimensions();
    		value = frameWidth;
    	}
    	return value;
    }
    
    public void setFrameWidth(int width)
    {
    	synchronized(rtpStream.getStreamLock())
    	{
    		this.frameWidth = width;
    	}
    }
    
    public void setDisplayWidth(int width)
    {
    	synchronized(rtpStream.getStreamLock())
    	{
    		this.displayWidth = width;
    	}
    }
    
    public int getDisplayHeight()
    {
    	int value = 0;
    	synchronized(rtpStream.getStreamLock())
    	{
	    	if (displayHeight <=0)
	    		updateCodecDimensions();
	    	value = displayHeight > 0 ? displayHeight : frameHeight;
    	}
    	return value;
    }

    public int getFrameHeight()
    {
    	int value = 0;
    	synchronized(rtpStream.getStreamLock())
    	{
    		if (frameHeight <=0)
    			updateCodecDimensions();
    		value = frameHeight;
    	}
    	return value;
    }

    public void setDisplayHeight(int height)
    {
    	synchronized(rtpStream.getStreamLock())
    	{
    		this.displayHeight = height;
    	}
    }

    public void setFrameHeight(int height)
    {
    	synchronized(rtpStream.getStreamLock())
    	{
    		this.frameHeight = height;
    	}
    }

	/**
	 * Reports only whether configuration bytes are present, not whether they parsed.
	 */
	public boolean isCodecConfig()
	{
		boolean isCodecConfig = false;
    	synchronized(rtpStream.getStreamLock())
    	{
    		isCodecConfig = this.codecConfig != null;
    	}
    	return isCodecConfig;
	}
    
	public byte[] getVPS()		//H265 only
	{
		byte[] vps = null;
    	synchronized(rtpStream.getStreamLock())
    	{
    		vps = this.vps;
    	}
    	return vps;
	}
	
	public byte[] getSPS()
    {
    	byte[] sps = null;
    	synchronized(rtpStream.getStreamLock())
    	{
    		sps = this.sps;
    	}
    	return sps;
    }
    
	public List<byte[]> getSPSMulti()
	{
		List<byte[]> spsMulti = null;
    	synchronized(rtpStream.getStreamLock())
    	{
    		spsMulti = this.spsMulti;
    	}
    	return spsMulti;
	}
	
	public List<byte[]> getPPS()
    {
    	List<byte[]> pps = null;
    	synchronized(rtpStream.getStreamLock())
    	{
    		pps = this.ppsList;
    	}
    	return pps;
    }

    public byte[] getCodecConfig()
    {
    	byte[] codecConfig = null;
    	synchronized(rtpStream.getStreamLock())
    	{
    		codecConfig = this.codecConfig;
    	}
    	return codecConfig;
    }
    
    /**
     * Stores new configuration bytes and re-derives sps and ppsList from them. vps and spsMulti
     * are left as they were.
     */
    public void setCodecConfig(byte[] codecConfig)
    {
    	synchronized(rtpStream.getStreamLock())
    	{
	    	// The parameter set fields are cleared first, so a null config or a failed parse
	    	// leaves them null instead of stale.
	    	this.codecConfig = codecConfig;
			this.ppsList = null;
			this.sps = null;
	    	
	    	if (codecConfig != null)
	    	{
	    		H264CodecConfigParts parts = null;
	    		// Codec id 12 selects the HVCC splitter; every other id, including -1, selects the
	    		// AVCC splitter.
	    		if (getVideoCodecId() == 12)		//H265 only
		    		parts = H265Utils.breakApartHVCC(this.codecConfig, 0, this.codecConfig.length);
	    		else
	    			parts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
	    					
				// A null result from the splitter keeps the parameter fields cleared while the raw
				// bytes stay stored.
				if (parts != null)
				{
					this.ppsList = parts.ppss;
					this.sps = parts.sps;
				}
	    	}
    	}
    }

    /**
     * Decodes a hex track info value into bytes. The result is null when that key is absent.
     */
    public byte[] getConfigBytes()
    {
    	byte[] configBytes = null;
    	String configStr = getTrackInfo(JSON.getChars("bmmbla", 41*57));
    	if (configStr != null)
    		configBytes = BufferUtils.decodeHexString(configStr);
    	return configBytes;
    }
    
    /**
     * Returns decoded hex bytes from track info, or null when the key is absent, when the stream
     * asks to ignore the value, or when decoding throws.
     */
    public byte[] getProfileLevelIdBytes()
    {
    	byte[] profileLevelIdBytes = null;
    	String profileLevelIdStr = getTrackInfo(JSON.getChars("", -28-(-31)));
    	RTPStream rtpStream = getStream();
    	// Without a stream the ignore flag defaults to false, so the value is still decoded.
    	boolean ignoreProfileLevelId = rtpStream != null ? rtpStream.isRTPIgnoreProfileLevelId() : false;
    	if (!ignoreProfileLevelId && profileLevelIdStr != null)
    	{
			try {
				profileLevelIdStr = profileLevelIdStr.replace("", "").replace("", "");
				profileLevelIdBytes = BufferUtils.decodeHexString(profileLevelIdStr);
			} 
			catch (Exception e) {
				profileLevelIdBytes = null;
			}
			// The checks below run only the first time decoded bytes are available, because the
			// flag is cleared. Later calls return the bytes without logging again.
			if (profileLevelIdBytes != null && profileLevelIdChecked)
			{
				profileLevelIdChecked = false;
				if (profileLevelIdBytes.length == 3)
				{
					// Three bytes hold profile, constraints and level; only the first and third
					// are checked. For example, hex 42E01F gives profile 0x42 = 66 and level 0x1F
					// = 31.
					int sdp_profile = (profileLevelIdBytes[0]&0xFF);
					int sdp_level = (profileLevelIdBytes[2]&0xFF);
					boolean profileIsValid = H264Utils.isValidProfile(sdp_profile);
					boolean levelIsValid = H264Utils.isValidLevel(sdp_level);
					if (!profileIsValid)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.getChars("", -28-40) + sdp_profile + Base64.lastIndexOf(58-45, "") + BufferUtils.encodeHexString(profileLevelIdBytes));
					if (!levelIsValid)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf(21+23, "") + sdp_level + Base64.lastIndexOf(31+71, "") + BufferUtils.encodeHexString(profileLevelIdBytes));														
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.getChars("", 70+25) + BufferUtils.encodeHexString(profileLevelIdBytes));									
				}
			}
    	}
    	return profileLevelIdBytes;
    }
    
    /**
     * Starts true and is cleared by the first successful decode in getProfileLevelIdBytes, so
     * warnings about the value are logged at most once per track.
     */
    private boolean profileLevelIdChecked = true;
    /**
     * Rebuilds codec configuration from track info. For video it first builds configuration from a
     * combined parameter set list, then builds HVCC configuration when three separate values are
     * present; a successful HVCC build replaces the first result. For audio, a base64 value is
     * used when the mode value matches, and a hex config value overrides it. The results are
     * committed to the fields at the end, and then the destination host, TTL and address count are
     * parsed.
     */
    public void extractCodecConfigFromTrackInfo()
    {
    	// Raw codec config data
    	
    	byte[] codecConfig = null;
    	byte[] vps = null;		//H265 only
    	byte[] sps = null;
    	List<byte[]> spsMulti = null;
    	List<byte[]> ppsList = null;

    	if (isVideo())
    	{
	    	// Extract the info
	    	if (codecConfig == null)
	    	{
	    		String streamInfo_paramsets = getTrackInfo(JSON.getChars("", 17*17));
	    		if (rtpStream.isRTPIgnoreSPropParameterSets())
	    			streamInfo_paramsets = null;
	    		if (streamInfo_paramsets != null)
	    		{
			    	String[] psets = streamInfo_paramsets.split(JSON.getChars("", 5*25));
			    	int nppsets = 0;
			    	for(int i=0; i<psets.length; i++)
			    	{
			    		if (psets[i].trim().length() > 0)
			    		{
	    		    		byte[] psetBytes = Base64.decode(psets[i].trim());
	    		    		if (psetBytes != null)
	    		    		{
	    		    			// The low five bits of the first byte give the NAL unit type. For
	    		    			// example, 0x67 & 0x1F = 7, which is stored as an SPS; 8 is stored
	    		    			// as a PPS, and other types are ignored.
	    		    			int nal = psetBytes[0]&0x1F;
	    		    			if (nal == 7)
	    		    			{
	    							// When several SPS entries appear, sps keeps the last one
	    							// while spsMulti keeps them all.
	    							sps = psetBytes;
	    							if (spsMulti == null)
	    								spsMulti = new ArrayList<byte[]>();
	    	    					spsMulti.add(psetBytes);
	    		    			}
	    		    			else if (nal == 8)
	    		    			{
	    		    				if (ppsList == null)
	    								ppsList = new ArrayList<byte[]>();
	    		    				ppsList.add(psetBytes);
	    							nppsets++;
	    		    			}
	    		    		}
			    		}
			    	}
	    	    		
	    			// An SPS and at least one PPS are both required. The profile-level-id bytes
	    			// are passed along, so their one-time validation warnings can be triggered
	    			// here.
	    			if (sps != null && nppsets > 0)
	    			{
	    	    		try
	    	    		{
	    	    			// A failure while formatting is logged and leaves codecConfig null, so
	    	    			// the fields keep their earlier configuration at commit time.
	    	    			byte[] configBytes = RTPUtils.formatH264CodecConfig(sps, ppsList, getProfileLevelIdBytes());
	    					codecConfig = configBytes;
	    	    		}
	    	    		catch(Exception e)
	    	    		{
	    	    	    	WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.getChars("", 1138/216), e);	    	    			
	    	    		}
	    			}
	    			else
	    			{
	    				// Missing parts are logged separately, so a list with only an SPS gets a
	    				// PPS warning and vice versa.
	    				if (sps == null)
	    		    		WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.getChars("", 1087/178));		
	    				if (ppsList == null)
	    		    		WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf(1+126, ""));		
	    				else if (ppsList.size() == 0)
	    		    		WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.getChars("", 1405/215));		        										
	    			}
	    		}
	    		
	        	// H265 only
				String streamInfo_vps = getTrackInfo(Base64.lastIndexOf(1003/169, ""));
				String streamInfo_sps = getTrackInfo(JSON.getChars("", -18-47));
				String streamInfo_pps = getTrackInfo(Base64.lastIndexOf(82+17, ""));
				// All three values must be present. The inner null checks below always pass once
				// inside.
				if (streamInfo_vps != null && streamInfo_sps != null && streamInfo_pps != null)
				{
					RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
					codecConfigInfo.vps = Base64.decode(streamInfo_vps);
			    	
					if (streamInfo_sps != null)
			    	{
				    	String[] psets = streamInfo_sps.split(Base64.lastIndexOf(51+108, ""));
			    		for(int i=0; i<psets.length; i++)
				    	{
				    		if (psets[i].trim().length() > 0)
				    		{
		    		    		byte[] psetBytes = Base64.decode(psets[i].trim());
		    		    		if (psetBytes != null)
		    		    		{
		    		    			// The first decoded SPS becomes the primary one, which differs
		    		    			// from the combined-list path where the last one wins.
		    		    			if (codecConfigInfo.psps == null)
		    		    			{
		    	    					codecConfigInfo.psps = new ArrayList<byte[]>();
		    							codecConfigInfo.sps = psetBytes;
		    		    			}
		    		    			codecConfigInfo.psps.add(psetBytes);
		    		    		}
				    		}
				    	}
			    	}
			    	
			    	if (streamInfo_pps != null)
			    	{
				    	String[] psets = streamInfo_pps.split(Base64.lastIndexOf(-18-(-12), ""));
			    		for(int i=0; i<psets.length; i++)
				    	{
				    		if (psets[i].trim().length() > 0)
				    		{
		    		    		byte[] psetBytes = Base64.decode(psets[i].trim());
		    		    		if (psetBytes != null)
		    		    		{
		    		    			if (codecConfigInfo.ppss == null)
		    	    					codecConfigInfo.ppss = new ArrayList<byte[]>();
		    						codecConfigInfo.ppss.add(psetBytes);
		    		    		}
				    		}
				    	}
			    	}
			    	
			    	// The HVCC build happens only when each component decoded; an undecodable
			    	// value silently skips it and keeps any earlier result.
			    	if (codecConfigInfo.vps != null && codecConfigInfo.sps != null && codecConfigInfo.psps != null && codecConfigInfo.ppss != null)
			    	{
			    		byte[] hvccData = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);			    		
						codecConfig = hvccData;
						vps = codecConfigInfo.vps;
						sps = codecConfigInfo.sps;
						spsMulti = codecConfigInfo.psps;
						ppsList = codecConfigInfo.ppss;
			    	}
				}
	    	}
    	}
    	else if (isAudio())
    	{
    		// Base64 parameter set data is used only when the mode value matches, ignoring case. A
    		// hex config value, read next, replaces it when present.
    		String mode = getTrackInfo(Base64.lastIndexOf(-25-(-44), ""));
    		if (mode != null && mode.equalsIgnoreCase(JSON.getChars("", 78+87)))
    		{
        		String parametersets = getTrackInfo(JSON.getChars("", 27*39));
    			if (parametersets != null)
    			{
    				byte[] psetBytes = Base64.decode(parametersets);
    				codecConfig = psetBytes;
    			}
    		}
    		// A hex config value takes priority over the base64 data because it is assigned last.
    		String config = getTrackInfo(Base64.lastIndexOf(118+6, ""));
			if (config != null)
			{
				byte[] configBytes = BufferUtils.decodeHexString(config);
				codecConfig = configBytes;
			}
    	}

		// Existing configuration is kept when nothing new was built, but for video the parameter
		// set fields below are replaced even with nulls.
		if (codecConfig != null)
			this.codecConfig = codecConfig;
		if (isVideo())
		{
			this.vps = vps;
			this.sps = sps;
			this.spsMulti = spsMulti;
			this.ppsList = ppsList;
		}
		
		// A track-level value takes precedence; the stream-level info is consulted only when the
		// track has none.
		String streamInfo_destinationSet = getTrackInfo(JSON.getChars("", 1117/180));
		if (streamInfo_destinationSet == null)
			streamInfo_destinationSet = getStream().getStreamInfo(JSON.getChars("", 37*21));
		if (streamInfo_destinationSet != null)
		{
	    	String[] destinationInfo = streamInfo_destinationSet.split(Base64.lastIndexOf(273/40, ""));
	    	// At least three fields are needed, and the third holds the address. Fewer fields
	    	// leave host, TTL and address count unchanged.
	    	if (destinationInfo.length>=3)
	    	{
	    		String destinationInfoAddress = destinationInfo[2];
	    		if (destinationInfoAddress.indexOf("") >= 0)
	    		{
	    			String destinationInfoParts[] = destinationInfoAddress.split("");
	    			if (destinationInfoParts.length>0)
	    				host = destinationInfoParts[0];
	    			if (destinationInfoParts.length>1)
	    			{
	    				// A value that is not a number, or is negative, leaves both TTLs at their
	    				// current values; a valid one sets RTP and RTCP together.
	    				int ttl = -1;
	    				try {
	    					ttl = Integer.parseInt(destinationInfoParts[1]);
	    				}
	    				catch(Exception e) {}
	    				if (ttl>=0)
	    					rtpTTL = rtcpTTL = ttl;
	    			}
	    			if (destinationInfoParts.length>2)
	    			{
	    				int addressCount = -1;
	    				try {
	    					addressCount = Integer.parseInt(destinationInfoParts[2]);
	    				}
	    				catch(Exception e) {}
	    				if (addressCount>=0)
	    					rtpAddressCount = rtcpAddressCount = addressCount;
	    			}
	    		}
	    		else
	    		{
	    			host = destinationInfoAddress;
	    		}
	    	}
		}		
    }
    
    /**
     * These out-port accessors lock the track itself, not the stream lock that the other fields
     * use.
     */
    public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPort)
	{
		this.rtpOutPortNum = rtpOutPort;
	}
	
	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}
	
	public synchronized void setRTCPOutPortNum(int rtcpOutPort)
	{
		this.rtcpOutPortNum = rtcpOutPort;
	}
	
    public IVHost getVHost()
    {
    	return rtpStream.getVHost();
    }

    /**
     * Returns null when the stream has no virtual host. The port pair calls in bind, unbind and
     * addPorts depend on this context.
     */
    public RTPContext getRTPContext()
    {
		IVHost vhost = rtpStream.getVHost();
    	if (vhost != null)
			return vhost.getRTPContext();
    	return null;
    }

    /**
     * Opens the UDP sockets for this track unless it is interleaved or uses a preconfigured
     * destination. The multicast decision uses the bind address for publishing and the out host
     * for playback. A unicast track with no local port gets a new pair, the ports are created once
     * and rebound on later calls, and RTCP is bound only when enabled.
     */
    public void bind()
    {
    	IRTPPacketizer irPacketizer = getRTPPacketizer();
    	if (irPacketizer != null)
    		irPacketizer.setRTPWrapped(rtpWrapped);
    		
        // Interleaved and destination-based tracks send over other paths, so no sockets are opened
        // for them; only the packetizer flag and the log flags are updated.
        if (!usesRtpDestination && !interleaved)
        {
        	final String hostStr = getBindAddress();
        	
        	String outHostStr = getOutHost();
        	if (outHostStr == null)
        		outHostStr = getRTPStream().getOutHost();

        	boolean hostStrIsMulticast = false;

        	// A publisher receives on the bind address, while a player sends to the out host, so
        	// each mode tests the address it actually uses.
        	if (getRTPStream().isModePublish())
        		hostStrIsMulticast = NetworkUtils.isAddressMulticast(hostStr);
        	else
        		hostStrIsMulticast = NetworkUtils.isAddressMulticast(outHostStr);
        	
    	    // Unicast without a local port acquires a pair. For example, if 6970 is returned, RTP
    	    // uses 6970 and RTCP uses 6971. Multicast keeps whatever port was set.
    	    if (!hostStrIsMulticast && rtpInPortNum < 0)
    	    {
    			int availablePort = getRTPContext().acquireUDPPortPair();
	            rtpInPortNum = availablePort;
	            rtcpInPortNum = availablePort+1;
    	    }
    	   

        	// Mode 1 is passed for publishing and 2 for playback.
        	int mode = getRTPStream().isModePublish() ? 1 : 2;
            
            // An existing port object is reused, so a second bind() keeps the address and port it
            // was created with and only refreshes the handler, TTL and address count.
            if (rtpPort == null)
            {
            	rtpPort = new RTPPort(hostStr, rtpInPortNum, outHostStr, rtpOutPortNum, hostStrIsMulticast);
            	rtpPort.setTrack(this);
            }
            
            if (rtpPort != null)
            {
            	rtpPort.setHandler(rtpMessageHandler);
            	rtpPort.setTTL(rtpTTL);
            	rtpPort.setAddressCount(rtpAddressCount);
            	rtpPort.bind(mode);
            }

            // When setup() saw a single client port, RTCP is disabled and no second socket is
            // opened.
            if (isRTCP())
          	{
	            if (rtcpPort == null)
	            {
	            	rtcpPort = new RTPPort(hostStr, rtcpInPortNum, outHostStr, rtcpOutPortNum, hostStrIsMulticast);
	            	rtcpPort.setTrack(this);
	            }
	            
	            if (rtcpPort != null)
	            {
	            	rtcpPort.setHandler(rtcpMessageHandler);
	            	rtcpPort.setTTL(rtcpTTL);
	            	rtcpPort.setAddressCount(rtcpAddressCount);
	            	rtcpPort.bind(mode);
	            }
          	}
        }

        // Re-arms the one-time send error logging, so a failure after rebinding is reported again.
        rtpSendErrorLogged = true;
        rtcpSendErrorLogged = true;
    }
    
    /**
     * Shuts down both sockets and returns the local ports to the context. A paired even port such
     * as 6970 with 6971 is released with one call; otherwise, for example 5001 and 5003, each port
     * is released separately.
     */
    public void unbind()
    {
    	int rtpInPort1 = rtpInPortNum;
    	
    	if (rtpPort != null)
    		rtpPort.shutdown();
    	rtpPort = null;
    	if (rtcpPort != null)
    		rtcpPort.shutdown();
    	rtcpPort = null;

    	if (rtpInPort1 > 0)
		{
			RTPContext context = getRTPContext();
			// The local copy is taken before the ports are shut down, and both port fields are
			// reset to -1 afterwards so a later bind() acquires a fresh pair.
			if ((rtpInPort1%2) == 0 && rtpInPort1+1 == rtcpInPortNum)		//paired sequential ports				
				context.releaseUDPPortPair(rtpInPort1);
			else
			{
				context.releaseUDPPortPair(rtpInPort1);
				context.releaseUDPPortPair(rtcpInPortNum);
			}
		}
    	
        rtpInPortNum = -1;
        rtcpInPortNum = -1;
    }
    
    /**
     * Unbinding comes first, so no packet reaches the depacketizer after it is shut down; setting
     * it to null then makes the handlers skip anything else that arrives.
     */
    public void shutdown(RTPRequestStatus status)
    {
    	this.unbind();
    	
    	if (dePacketizer != null)
    		dePacketizer.shutdown(this);
    	dePacketizer = null;
    }
   
    /**
     * For RTSP streams whose host is not multicast, the RTSP connection's bind address is used;
     * otherwise the host, which can be null.
     */
    private final String getBindAddress()
    {
    	String ip_address = null;
    	boolean haveMulticastIP = false;
    	String streamHost = getHost();
    	if (streamHost != null && streamHost.length()>0)
        	haveMulticastIP = NetworkUtils.isAddressMulticast(streamHost);
    	
    	if (!haveMulticastIP && rtpStream.isRTSP())
    	{
    		ip_address = rtpStream.getRTSPBindIpAddress();
    	}
    	else
    	{
    		ip_address = getHost();
    	}
		return ip_address;
    }

    /**
     * Acquires a pair only when neither port is positive, so ports set explicitly or by an earlier
     * call are kept. setup() writes 0 to force acquisition.
     */
    public void addPorts()
    {
        if (rtpInPortNum <= 0 && rtcpInPortNum <= 0 )
        {
        	int availablePort = getRTPContext().acquireUDPPortPair();
            rtpInPortNum = availablePort;
            rtcpInPortNum = availablePort+1;
        }
    }

    public void setRTPInPortNum(int rtpInPort)
    {
    	rtpInPortNum = rtpInPort;
    }
    
    public void setRTCPInPortNum(int rtcpInPort)
    {
    	rtcpInPortNum = rtcpInPort;
    }
    
    public int getRTPInPortNum()
    {
    	return rtpInPortNum;
    }
    
    public int getRTCPInPortNum()
    {
    	return rtcpInPortNum;
    }

    public RTPPort getRTPPort()
    {
    	return rtpPort;
    }
    public RTPPort getRTCPPort()
    {
    	return rtcpPort;
    }

    /**
     * Registers the handlers under the RTP and RTCP channel numbers from setup(); non-interleaved
     * tracks register nothing.
     */
    public void attachToWMSSession(RtmpSessionInfo sessionInfo)
    {
    	if (interleaved)
    	{
    		sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
    		sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
    	}
    }

    /**
     * Clears every interleave handler on the session, not only the ones this track registered.
     */
    public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
    {
    	sessionInfo.clearRTPInterleaveHandler();
    }
    
    /**
     * Interleaved TCP tracks need no UDP sockets, so only other transports bind.
     */
    public void record(RTPRequestStatus status, boolean isInterleavedTCP)
    {
        if (!isInterleavedTCP)
        	bind();
    }
    
    public void play(RTPRequestStatus status, boolean isInterleavedTCP)
    {
        if (!isInterleavedTCP)
        	bind();
    }
    
    public void pause(RTPRequestStatus status)
    {
    	
    }

    public int getTimescale()
    {
    	int value = 0;
    	synchronized(rtpStream.getStreamLock())
    	{
    		value = this.timescale;
    	}
    	return value;
    }
    
    public void setTimescale(int timescale)
    {
    	synchronized(rtpStream.getStreamLock())
    	{
    		this.timescale = timescale;
    	}
    }
    
    public int getChannelCount()
    {
    	int value = 0;
    	synchronized(rtpStream.getStreamLock())
    	{
    		value = this.channelCount;
    	}
    	return value;
    }
    
    public void setChannelCount(int channelCount)
    {
    	synchronized(rtpStream.getStreamLock())
    	{
    		this.channelCount = channelCount;
    	}
    }
    
    public String getSampleType()
    {
    	String value = null;
    	synchronized(rtpStream.getStreamLock())
    	{
    		value = this.sampleType;
    	}
    	return value;
    }
    
    public void setSampleType(String sampleType)
    {
    	synchronized(rtpStream.getStreamLock())
    	{
    		this.sampleType = sampleType; 
    	}
    }
    
    public RTPStream getRTPStream()
    {
    	return rtpStream;
    }
    
    /**
     * Drops the port references without shutting them down or releasing their numbers, unlike
     * unbind().
     */
    public void clearPorts()
    {
    	synchronized(rtpStream.getStreamLock())
    	{
			this.rtpPort = null;
    		this.rtcpPort = null;
    	}
    }
    
    /**
     * Parses the chosen transport header into multicast, port, TTL and interleave settings.
     * Publish mode then creates and starts the depacketizer named by announce(), while play mode
     * decides between the stream's preset destination, MPEG-TS wrapping and auto-allocated
     * interleave channels. Finally a unicast, non-interleaved track gets its local port pair.
     * Failures inside the locked section are swallowed, and failures in parsing are logged.
     */
    public void setup(RTPRequestStatus status, String transportHdr)
    {
    	boolean transportIsMulticast = false;
		String transportOption = null;
    	try
    	{
	    	if (transportHdr != null)
	    	{
	    		// Only the best matching transport alternative is parsed, and its first non-empty
	    		// option is kept as transportOption for the later mode checks.
	    		String options = getRTPStream().transportFindBestMatch(transportHdr);
	    			    	
				String[] optionsArray = options.split(JSON.getChars("", 33*9));
				for(int jj=0; jj<optionsArray.length; jj++)
				{
					String opt = optionsArray[jj].trim();
					if (opt.length() > 0)
					{
						if (jj == 0)
							transportOption = opt;
					
						if (opt.startsWith(Base64.lastIndexOf(15*37, "")))
							transportIsMulticast = true;
						else if (opt.startsWith(Base64.lastIndexOf(26-18, "")))
							transportIsMulticast = false;
						else if (opt.startsWith(Base64.lastIndexOf(325/73, "")))
						{
							int colonPos = opt.indexOf("");
							if (colonPos >= 0)
								opt = opt.substring(0, colonPos);
	
							colonPos = opt.indexOf("");
							if (colonPos < 0)
								colonPos = opt.indexOf("");
							
							if (colonPos >= 0)
							{
								String portsStr = opt.substring(colonPos+1);
								String[] ports = portsStr.split(Base64.lastIndexOf(112-12, ""));
	
								// Two values set the RTP and RTCP ports; a single value sets only
								// RTP and disables RTCP. A value that does not parse leaves the
								// earlier port unchanged.
								if (ports.length >= 2)
								{
									try {
										rtpOutPortNum = Integer.parseInt(ports[0]);
										rtcpOutPortNum = Integer.parseInt(ports[1]);
									} catch (Exception e) {}
								}
								else if (ports.length >= 1)
								{
									try {
										rtpOutPortNum = Integer.parseInt(ports[0]);
										setRTCP(false);
									} catch (Exception e) {}
								}
							}
						}
						else if (opt.startsWith(JSON.getChars("", 9*37)))
						{
							int equalPos = opt.indexOf("");
							if (equalPos >= 0)
							{
								String ttlStr = opt.substring(equalPos+1);
								int ttl = -1;
								try {
									ttl = Integer.parseInt(ttlStr);
								} 
								catch(Exception e) {}
									
								// Only a positive TTL is applied, to both channels; zero or a
								// value that does not parse is ignored.
								if (ttl > 0)
								{
									rtpTTL = ttl;
									rtcpTTL = ttl;
								}
							}
						}
						else if (opt.startsWith(Base64.lastIndexOf(51*5, "")))
						{
		                    // Setting interleaved here makes the later play branch skip channel
		                    // auto-allocation and makes the port allocation below skip UDP ports.
		                    interleaved = true;
							int colonPos = opt.indexOf("");
							if (colonPos < 0)
								colonPos = opt.indexOf("");
							if (colonPos >= 0)
							{
								String portsStr = opt.substring(colonPos+1);
								String[] ports = portsStr.split(JSON.getChars("", 79+126));
	
								if (ports.length >= 2)
								{
									try {
										rtpOutPortNum = Integer.parseInt(ports[0]);
										rtcpOutPortNum = Integer.parseInt(ports[1]);
									} catch (Exception e) {}
								}
								else if (ports.length >= 1)
								{
									try {
										rtpOutPortNum = Integer.parseInt(ports[0]);
										setRTCP(false);
									} catch (Exception e) {}
								}
							}
						}
					}
				}
	    	}
	    	
	    	// The depacketizer is created and the ports are allocated under the stream lock, so
	    	// packet handlers never see a half-configured track.
	    	RTPContext context = getRTPStream().getRTPContext();
	    	
	        
	        try 
	        {
		    	synchronized(rtpStream.getStreamLock())
		    	{
			    	// A null depacketizer name, when announce() was not called or found none,
			    	// yields no item: a warning is logged and packets are dropped.
			    	if (getRTPStream().isModePublish())
			    	{
						RTPDePacketizerItem dePacketizerItem = context.getDePacketizerList().getDePacketizerItem(dePacketizerName);    	
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						
						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
			        		boolean isMulticast = false;
				    		String hostNameOrAddress = getBindAddress();	
				    		if (hostNameOrAddress != null)
				    			isMulticast = NetworkUtils.isAddressMulticast(hostNameOrAddress);
				    		// Waiting for the first end is enabled only for non-interleaved
				    		// multicast RTSP input.
				    		setWaitForFirstEnd(!isInterleaved() && (isMulticast));	
						}

						if (dePacketizerItem != null) 
			    			dePacketizer = RTPDePacketizerFactory.createInstance(context, dePacketizerItem, appInstance);
			    		else
			    			WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.getChars("", -48-(-52)) + getSampleType() + "");
			    		
			    		if (dePacketizer != null)
			    			dePacketizer.startup(this);
			    	}
			    	else
			    	{
			    		if (transportOption != null)
			    		{
			    			RTPStream stream = getRTPStream();
			    			RTPDestination rtpDestination = stream.getRTPDestination();
			    			
			    			if (rtpDestination != null)
			    			{
			    				// The preset destination is used only when its multicast flag
			    				// matches the request; otherwise it is removed from the stream for
			    				// every track.
			    				if (transportIsMulticast == rtpDestination.isMulticast())
			    				{
			    					usesRtpDestination = true;
			    					if (rtpDestination.isMulticast())
			    					{
			    						getRTPPort().setTTL(rtpDestination.getTTL());
			    						getRTCPPort().setTTL(rtpDestination.getTTL());
			    					}
			    				}
			    				else
			    					stream.setRTPDestination(null);
			    			}
			    				
			    			if (!usesRtpDestination)
			    			{	
				    			// For MPEG-TS output, the transport prefix decides whether packets
				    			// keep RTP headers. Other prefixes leave the current setting.
				    			if (stream.isMPEGTSOut())
				    			{
				    				if (transportOption.startsWith(Base64.lastIndexOf(61*35, "")))
				    					rtpWrapped = false;
				    				else if (transportOption.startsWith(JSON.getChars("", 95+100)))
				    					rtpWrapped = true;
				    			}
				    			
			    				// When the option ends with a particular suffix and no interleave
			    				// option was given, channels come from the stream's allocator. For
			    				// example, 2 gives RTP channel 2 and RTCP channel 3.
			    				if (transportOption.endsWith(JSON.getChars("", -51-42)) && !interleaved )
								{
			    					int portNum = getRTPStream().getAutoAllocateInterleavePorts();
			                        interleaved = true;
			                        interleavePortsAutoAllocated = true;
		                            rtpOutPortNum = portNum;
		                            rtcpOutPortNum = portNum + 1;
								}
			    			}
			    		}
			    	}

		        	if (!usesRtpDestination && !interleaved)
		        	{
		        		boolean isMulticast = false;
			    		String hostNameOrAddress = getHost();	
			    		if (hostNameOrAddress != null && hostNameOrAddress.length()>0)
			    			isMulticast = NetworkUtils.isAddressMulticast(hostNameOrAddress);				    			
			    		
			        	if (!isMulticast)
			        	{
			        		// For RTSP without forced session description ports, the ports are
			        		// zeroed so addPorts() acquires a fresh pair instead of using
			        		// announced ones.
			        		if (getRTPStream().isRTSP() && !getRTPStream().isRTSPAlwaysUseSDPPorts())
			        		{
			        	        rtpInPortNum = 0;		// auto-assigned port number 
			        	        rtcpInPortNum = 0;		// auto-assigned port number
			        		}
			        	}
				        
				        addPorts();
		        	}
		    	}
	        } 
	        catch(Exception e) {}
	    }
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.getChars("", 40-(-25)), e);    	
    	}
    }

    public String getAnnounceData()
    {
    	return announceData;
    }
    public void setAnnounceData(String data)
    {
    	announceData = data;
    }

    public IRTPDePacketizer getRTPDePacketizer()
    {
    	IRTPDePacketizer value = null;
    	synchronized(rtpStream.getStreamLock())
    	{
    		value = this.dePacketizer;
    	}
    	return value;
    }

    public String getRTPDePacketizerName()
    {
    	String value = null;
    	synchronized(rtpStream.getStreamLock())
    	{
    		value = this.dePacketizerName;
    	}
    	return value;
    }
    
    public void setRTPDePacketizerName(String name)
    {
    	this.dePacketizerName = name;
    }

    /**
     * Resolves the depacketizer name from the context if none was set. When none can be found, the
     * request status is set to 461 so the request is refused before setup().
     */
    public void announce(RTPRequestStatus status)
    {
    	try {
    		if (dePacketizerName == null)
    			dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
    		
    		if (dePacketizerName == null)
        	{
    			RTSPStatics.setStatus(status, 461, Base64.lastIndexOf(19*57, ""));
        	}
		} 
    	catch (Exception e) 
		{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(7*53, ""), e);
		}
    }
    
    /**
     * Builds the transport reply from the best matching client option plus the address, ports and
     * optional SSRC chosen during setup(). The branch order gives the preset destination priority,
     * then auto-allocated channels, then UDP ports; a client-chosen interleave option adds
     * nothing.
     */
    public String getTransportStr(String transportHdr)
    {
    	String transportStr = null;
    	
		RTPStream stream = getRTPStream();
    	transportStr = stream.transportFindBestMatch(transportHdr);
		String ssrcSuffix = "";

		// The SSRC suffix is added only when the stream mode is 1.
		if (stream.getMode() == 1)
		{
			String ssrcHex = Long.toHexString(getSSRC());
			
			while (ssrcHex.length() < 8)
				ssrcHex = "" + ssrcHex;
		    String ssrcHexUpperCase = ssrcHex.toUpperCase();
		    ssrcSuffix = JSON.getChars("", 57*37) + ssrcHexUpperCase;
		}
		
    	if (usesRtpDestination)
    	{
			RTPDestination rtpDestination = stream.getRTPDestination();
			
			if (rtpDestination != null)
			{
				String h = rtpDestination.isStream() ? rtpDestination.getHost() : (isVideo() ? rtpDestination.getVideoHost() : rtpDestination.getAudioHost());
				// A stream-level destination uses one host and port for all tracks; otherwise
				// video and audio tracks get their own. Port p is reported with p+1, for example
				// 5000 and 5001.
				int p = rtpDestination.isStream() ? rtpDestination.getStreamPort() : (isVideo() ? rtpDestination.getVideoPort() : rtpDestination.getAudioPort());
		    	transportStr += JSON.getChars("", 57*53) + h;
		    	transportStr += Base64.lastIndexOf(14+89, "") + p+""+(p+1);
	
		    	transportStr += Base64.lastIndexOf(21-(-26), "") + rtpDestination.getTTL();
		    	transportStr += ssrcSuffix;
			}
    	}
    	else if (interleavePortsAutoAllocated)
    	{
			// Reports the channels picked in setup(); the RTCP channel is appended only when RTCP
			// is enabled.
			transportStr += JSON.getChars("", 31*23) + rtpOutPortNum + (isRTCP() ? ""+rtcpOutPortNum : "") + ssrcSuffix;
    	}
    	else if (!interleaved)
    	{
    		// The RTSP connection address is preferred, falling back to the track host when it is
    		// missing or equals one particular value.
    		String host = getStream().getRTSPConnectionIpAddress();
			if (host == null)
				host = getHost();
			else if (host.equals(Base64.lastIndexOf(35-57, "")))
				host = getHost();
			
			transportStr += JSON.getChars("", 39+119) + host;
			transportStr += JSON.getChars("", 51*47) + getRTPInPortNum() + (isRTCP() ? ""+getRTCPInPortNum() : "") + ssrcSuffix;
    	}

    	WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.getChars("", 63*23) + transportStr);
    	
    	return transportStr;
    }

    public void setInterleaved(boolean interleaved)
    {
        synchronized(rtpStream.getStreamLock())
        {
            this.interleaved = interleaved;
        }
    }
    
    public boolean isInterleaved()
    {
    	boolean result = false;
        synchronized(rtpStream.getStreamLock())
        {
            result = this.interleaved;
        }
        return result;
    }

    public int getSamplesPerFrame()
    {
    	return samplesPerFrame;
    }
    
    public void setSamplesPerFrame(int samplesPerFrame)
    {
    	this.samplesPerFrame = samplesPerFrame;
    }
    
    public boolean isWaitForFirstEnd()
    {
    	return waitForFirstEnd;
    }
    
    public void setWaitForFirstEnd(boolean waitForFirstEnd)
    {
    	this.waitForFirstEnd = waitForFirstEnd;
    }
    
    public void checkSendMetadata(long now)
    {
    	rtpStream.checkSendMetadata(now, this);
    }

    public long getSSRC()
    {
    	return ssrc;
    }

    public void setSSRC(long ssrc)
    {
    	this.ssrc = ssrc;
    }

    public int getMaxPacketSize()
    {
    	return maxPacketSize;
    }
    
    public void setMaxPacketSize(int maxPacketSize)
    {
    	this.maxPacketSize = maxPacketSize;
    }
    
    public IRTPPacketizer getRTPPacketizer()
    {
    	return rtpPacketizer;
    }
    
    public void setRTPPacketizer(IRTPPacketizer packetizer)
    {
    	this.rtpPacketizer = packetizer;
    }

    public int getRTPMapType()
    {
    	return rtpMapType;
    }
    
    public void setRTPMapType(int rtpMapType)
    {
    	this.rtpMapType = rtpMapType;
    }

    public int getMMapType()
    {
    	return mmapType;
    }
    
    public void setMMapType(int mmapType)
    {
    	this.mmapType = mmapType;
    }

    /**
     * Positive MPEG-TS bitrates from the stream override the stored value for audio or video
     * tracks; other track types and non-positive values keep the stored value, which defaults to
     * -1.
     */
    public int getBitrate()
    {
    	int br = this.bitrate;
    	
    	RTPStream stream = getRTPStream();
    	if (stream != null)
    	{
    		if (isAudio())
    		{
    			int b = stream.getMPEGTSAudioBitrate();
    			if (b > 0)
    				br = b;
    		}
    		else if (isVideo())
    		{
    			int b = stream.getMPEGTSVideoBitrate();
    			if (b > 0)
    				br = b;
    		}
    	}
    	
    	return br;
    }
    
    public void setBitrate(int bitrate)
    {
    	this.bitrate = bitrate;
    }

    /**
     * Built from the stream's out host on first use and then cached. Until the out port is
     * positive it returns null, which makes sendRTPMessage skip the UDP send.
     */
    public InetSocketAddress getRTPOutAddress()
    {
    	if (rtpOutAddress == null)
    	{
    		String outHostStr = getRTPStream().getOutHost();
        	int rtpOutPortNum = getRTPOutPortNum();
        	if (rtpOutPortNum > 0)
        		rtpOutAddress = new InetSocketAddress(outHostStr, rtpOutPortNum);
    	}
    	return rtpOutAddress;
    }

    public InetSocketAddress getRTCPOutAddress()
    {
    	if (rtcpOutAddress == null)
    	{
    		String outHostStr = getRTPStream().getOutHost();
        	int rtcpOutPortNum = getRTCPOutPortNum();
        	if (rtcpOutPortNum > 0)
        		rtcpOutAddress = new InetSocketAddress(outHostStr, rtcpOutPortNum);
    	}
    	return rtcpOutAddress;
    }
    
    /**
     * Sends one RTP packet either as a framed chunk on the client stream (interleaved) or as a
     * datagram to the cached out address. The byte counters are updated in both cases, even after
     * a failed write.
     */
    public void sendRTPMessage(OutputStream client_output, byte[] primaryBuffer, int offset, int primaryLen)
    {
		if (interleaved) 
		{
			try {
				byte headerbuff[] = new byte[4];
		        headerbuff[0] = (byte)'$';      //stream data
		        // The header is '$', the channel number masked to seven bits, then a two-byte
		        // payload length. For example, channel 0 with 1200 bytes writes four header bytes
		        // and then 1200 payload bytes.
		        headerbuff[1] = (byte)(rtpOutPortNum&0x07F);
		        BufferUtils.intToByteArray(primaryLen, headerbuff, 2, 2);
		        client_output.write(headerbuff, 0, headerbuff.length);
				client_output.write(primaryBuffer, offset, primaryLen);
			} 
			catch (Exception e)
			{
				if (rtpSendErrorLogged)
		        	WMSLoggerFactory.getLogger(RTSPCore.class).error(JSON.getChars("", 46+5), e);		        	
				rtpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress inetAddress = getRTPOutAddress();
			if (inetAddress != null)
				getRTPPort().sendResponse(primaryBuffer, offset, primaryLen, inetAddress);
		}
		
		rtpStream.getSession().getIOPerformanceCounter().incrementMessagesOut((int)primaryLen, 1);		
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(primaryLen, 1);
    }
    
    /**
     * Returns the bytes written only for a successful interleaved write, header included (for
     * example 4 + 52 = 56); UDP sends and failures return 0.
     */
    public int sendRCTPMessage(OutputStream client_output, byte[] secondaryBuffer, int offset, int secondaryLen)
    {
		int bytes = 0;
		if (interleaved) 
		{
			try {
				byte headerbuff[] = new byte[4];
		        headerbuff[0] = (byte)'$';      //stream data
		        headerbuff[1] = (byte)(rtcpOutPortNum&0x07F);
		        BufferUtils.intToByteArray(secondaryLen, headerbuff, 2, 2);
		        client_output.write(headerbuff, 0, headerbuff.length);
				client_output.write(secondaryBuffer, offset, secondaryLen);
				bytes = headerbuff.length+secondaryLen;
			} 
			catch (Exception e)
			{
				if (rtcpSendErrorLogged)
		        	WMSLoggerFactory.getLogger(RTSPCore.class).error(JSON.getChars("", 1123/192), e);		        	
				rtcpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress inetAddress = getRTCPOutAddress();
			if (inetAddress != null)
				getRTCPPort().sendResponse(secondaryBuffer, offset, secondaryLen, inetAddress);
		}
    	
		rtpStream.getSession().getIOPerformanceCounter().incrementMessagesOut((int)secondaryLen, 1);		
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(secondaryLen, 1);
	    
		return bytes;
    }

    public IRTPMessageHandler getRTPMessageHandler()
    {
    	return rtpMessageHandler;
    }
    public IRTPMessageHandler getRTCPMessageHandler()
    {
    	return rtcpMessageHandler;
    }
    
    /**
     * Enabled by default; setup() disables it when the client gives a single port or channel,
     * which removes the RTCP socket and the RTCP part of the transport reply.
     */
    public boolean isRTCP()
    {
    	return rtcpEnabled;
    }
    
    public void setRTCP(boolean rtcp)
    {
    	rtcpEnabled = rtcp;
    }
    
    public boolean isRTPWrapped()
    {
    	return rtpWrapped;
    }
    
    public void setRTPWrapped(boolean rtpWrapped)
    {
    	this.rtpWrapped = rtpWrapped;
    }

    public void setPublishVideoCodecId(int value)
    {
    	RTPStream stream = getRTPStream();
    	if (stream != null)
    	{
    		IMediaStream imstream = stream.getStream();
    		if (imstream != null)
    			imstream.setPublishVideoCodecId(value);
    	}
    }
    
    public void setPublishAudioCodecId(int value)
    {
    	RTPStream stream = getRTPStream();
    	if (stream != null)
    	{
    		IMediaStream imstream = stream.getStream();
    		if (imstream != null)
    			imstream.setPublishAudioCodecId(value);
    	}
    }

    public int getRTPTTL()
    {
    	return rtpTTL;
    }
    
    public void setRTPTTL(int ttl)
    {
    	rtpTTL = ttl;
    }
    
    public int getRTCPTTL()
    {
    	return rtcpTTL;
    }
    
    public void setRTCPTTL(int ttl)
    {
    	rtcpTTL = ttl;
    }

    public String getRTSPSetupURL()
    {
    	return rtspSetupUrl;
    }

    public void setRTSPSetupURL(String url)
    {
    	this.rtspSetupUrl = url;
    }
    
    /**
     * RTP-Info sequence and NTP time; -1 means not set. Both are only stored and returned here.
     */
    private long rtpInfoSeq = -1;
    
    public long getRTPInfoSeq()
    {
    	return rtpInfoSeq;
    }
    
    public void setRTPInfoSeq(long seq)
    {
    	this.rtpInfoSeq = seq;
    }
    
    private long rtpInfoNtpTime = -1;
    
    public long getRTPInfoNTPTime()
    {
    	return rtpInfoNtpTime;
    }
    
    public void setRTPInfoNTPTime(long ntpTime)
    {
    	this.rtpInfoNtpTime = ntpTime;
    }

}
