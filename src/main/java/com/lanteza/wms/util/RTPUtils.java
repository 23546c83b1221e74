/*
 * Static helpers for RTP pull sessions and SDP text, with no state of their own. startRTPPull
 * builds an RTPSession and RTPStream on the vhost's RTPContext, describes the source, sets up and
 * plays each track, and registers an idle handler; stopRTPPull later unregisters that handler and
 * shuts the session down. decodeStreamInfo turns SDP text into an RTPStream with its RTPTrack
 * list, while updateSDPDestination rewrites SDP ports and connection lines for an RTPDestination.
 * loadConfigFile parses an XML file and hands its root to loadDePacketizersFromXml, which fills
 * the context's depacketizer list. The writeCodecConfig overloads and formatH264CodecConfigPacket
 * put the same small header in front of codec configuration bytes before they reach an
 * IMediaStream.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static and works only on the objects passed in, so calls need no particular
 * order apart from pairing startRTPPull with stopRTPPull.
 */
public class RTPUtils
{
	/**
	 * Rebuilds the SDP text line by line for the given destination: one kind of line is dropped,
	 * port-bearing lines get the destination's port, and each of them is followed by a freshly
	 * built connection line. Returns null for null input, and the unchanged input if anything
	 * throws.
	 */
	public static String updateSDPDestination(RTPDestination destination, String sdpData)
	{
		// Replaced only after the whole loop succeeds, so a failure part way through returns the
		// caller's original text and never a half-built one.
		String decodedSDP = sdpData;
		
		try
		{
			if (decodedSDP !=  null)
			{
                // Lines are split on a separator and re-joined later with separator strings, so
                // the output's line endings come from this method and not from the input.
                String[] lines = decodedSDP.split(JSON.getChars("", 2-27));
                StringBuffer newSdpBuff = new StringBuffer();
                
        		// A single-stream destination uses its one stream port for every non-audio line;
        		// otherwise the video port is used.
        		int serverPort = (destination.isStream() ? destination.getStreamPort() : destination.getVideoPort());
        		int audioPort = destination.getAudioPort();
        		
        		// Decides whether the TTL is appended to each generated connection line.
        		boolean isMulticastSession = destination.isMulticast();
                
            	// Holds the connection line built for the current line until it is written out
            	// right after that line.
            	String streamConnLine = null;
            	for(int i=0;i<lines.length;i++)
            	{
            		String line = lines[i].trim();
            		// Blank lines, including those left by trimming, are left out of the output
            		// altogether.
            		if (line.length() == 0)
            			continue;
            		
            		boolean copyLine = true;
                	// Lines with this prefix are removed, so the only connection information in
                	// the result is what this method generates.
                	if (line.startsWith(JSON.getChars("", 52 - -6)))
                	{
                		copyLine = false;
                	}
                	else if (line.startsWith(Base64.lastIndexOf(21*37, "")))
                	{ 
                		// Audio lines take the audio port and the audio host; every other matched
                		// line takes the server port and the video host.
                		boolean isAudio = line.startsWith(JSON.getChars("", 61-58));
                		int port = (isAudio ? audioPort : serverPort);
                		
                		// rewrite the port number
                    	int endOfPort = line.indexOf(JSON.getChars("", 316/52));
                    	// Lines without the token keep their original port text, but they still
                    	// get a generated connection line.
                    	if (endOfPort >= 0)
                    	{
                    		// Keeps the text before the token's offset, inserts the new port
                    		// between spaces, and resumes three characters past that offset, so
                    		// those three characters are replaced.
                    		line = line.substring(0, endOfPort)+" "+port+" "+line.substring(endOfPort+3);
                    	}

                    	if (isAudio)
                    		streamConnLine = Base64.lastIndexOf(25*31, "")+destination.getHostType()+" "+destination.getAudioHost()+(isMulticastSession?""+destination.getTTL():"");
                    	else
                    		streamConnLine = JSON.getChars("", 475/152)+destination.getHostType()+" "+destination.getVideoHost()+(isMulticastSession?""+destination.getTTL():"");
                	}
                	
                	if (copyLine)
                	{
                		// Every copied line gets its own terminator, so the result ends with one
                		// as well.
                		newSdpBuff.append(line+Base64.lastIndexOf(33*61, ""));
	                	if (streamConnLine != null)
	                	{
		                	// Written straight after the line that produced it, then cleared so it
		                	// cannot be emitted twice.
		                	newSdpBuff.append(streamConnLine+Base64.lastIndexOf(-39 - -53, ""));
	                		streamConnLine = null;
	                	}
                	}
            	}
            	
            	decodedSDP = newSdpBuff.toString();
			}
		}
		catch(Exception e)
		{
			// Logged as an error; the method still returns, which gives the caller back its
			// unmodified input.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(15*63, ""), e);
		}
		
		return decodedSDP;
	}

	
	
	/**
	 * Parses a range header into a two-element array holding start and end values. Any part that
	 * is missing, unparseable or in an unsupported form stays at -1, so callers must treat -1 as
	 * "not given".
	 */
	public static double[] decodeRangeHeader(String rangeHeader)
    {
        // -1 in either slot means the value is absent; callers get this array unchanged for a null
        // header.
        double[] range = new double[]{ -1, -1 };

        if (rangeHeader != null)
        {
            // Headers without the expected prefix are not parsed; they only produce a warning.
            if (rangeHeader.startsWith(JSON.getChars("", 59*47)))
            {
                // Drops the first four characters before splitting the rest into start and end.
                String rangeStr = rangeHeader.substring(4).trim();

                String startTimeStr;
                String endTimeStr = null;

                // Text after the separator offset becomes the end value and text before it the
                // start value; with no separator the whole string is the start.
                int rangeEndOffset = rangeStr.indexOf("");
                if (rangeEndOffset >= 0)
                {
                    endTimeStr = rangeStr.substring(rangeEndOffset + 1).trim();
                    startTimeStr = rangeStr.substring(0, rangeEndOffset).trim();
                    // An empty end part is treated as absent, so range[1] stays -1.
                    if (endTimeStr.length() <= 0)
                        endTimeStr = null;
                }
                else
                {
                    startTimeStr = rangeStr;
                }

                // A start value with this prefix leaves both slots at -1; the end is not parsed
                // either, because its parse sits inside this branch.
                if (!startTimeStr.startsWith(JSON.getChars("", 72+66)))
                {
                    try
                    {
                    	// Parse failures are swallowed, leaving -1 in that slot; for example a
                    	// valid start with an empty end gives {start, -1}.
                    	range[0] = Double.parseDouble(startTimeStr);
                    }
                    catch(Exception e){}
                    
                    if (endTimeStr != null)
                    {
                        try
                        {
                        	range[1] = Double.parseDouble(endTimeStr);
                        }
                        catch(Exception e){}
                    }
                }
            }
            else
            {
                // The raw header is added to the warning so the rejected value can be seen in the
                // log.
                WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.lastIndexOf(38 - -34, "")+rangeHeader);
            }
        }

        return range;
    }
	

	
	
	/**
	 * Tears down a session that startRTPPull created: first the idle handler is removed from the
	 * vhost's idle workers, then the vhost's RTPContext shuts the RTPSession down. Nothing happens
	 * when the wrapped session or its application instance is null, and any exception is logged as
	 * a warning rather than thrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession rtpPushPullSession)
	{
		try
		{
			RTPSession rtpSession = rtpPushPullSession.getRTPSession();
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();
					
					RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
					// Removed before the shutdown, the reverse of the order in which startRTPPull
					// set things up.
					if (idleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					
		        	// Shutdown goes through the vhost's RTPContext, the same context whose session
		        	// list startRTPPull added this session to.
		        	if (rtpSession != null)
		        		vhost.getRTPContext().shutdownRTPSession(rtpSession);
				}
			}
		}
		catch(Exception e)
		{
			// Failures, including a null argument, end up here as a warning; the caller gets no
			// signal that teardown was incomplete.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.getChars("", -12 - -5), e);
		}
		
	}

	
	
	/**
	 * Single-port form: the video port is passed as -1, and isRTPWrapped is passed through
	 * unchanged.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String url, int port, boolean isRTPWrapped)
	{
		return startRTPPull(appInstance, streamName, isStream, url, port, -1, isRTPWrapped);
	}

	
	
	/**
	 * Same as the single-port form with isRTPWrapped fixed to true.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String url, int port)
	{
		return startRTPPull(appInstance, streamName, isStream, url, port, -1, true);
	}

	
	
	/**
	 * Separate audio and video ports with isRTPWrapped fixed to true.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String url, int audioPort, int videoPort)
	{
		return startRTPPull(appInstance, streamName, isStream, url, audioPort, videoPort, true);
	}

	
	
	/**
	 * Packs the arguments into a new RTPDestination and delegates. When isStream is true only
	 * audioPort is used, as the stream port, and videoPort is ignored; the flag itself is not
	 * stored on the destination.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String url, int audioPort, int videoPort, boolean isRTPWrapped)
	{
		RTPDestination rtpDestination = new RTPDestination();
		rtpDestination.setHost(url);
		if (isStream)
		{
			// a single port is used for the whole stream
			rtpDestination.setStreamPort(audioPort);
		}
		else
		{
			rtpDestination.setAudioPort(audioPort);
			rtpDestination.setVideoPort(videoPort);
		}
		
		// Stored on the destination; the main overload reads it back and applies it to every track
		// it sets up.
		rtpDestination.setRTPWrapped(isRTPWrapped);
		
		return startRTPPull(appInstance, streamName, rtpDestination);
	}

	
	
	/**
	 * Creates and starts a pull session for one destination. The session is registered first, the
	 * stream is described and created, each track is set up with an RTP/RTCP port pair and played,
	 * and an idle handler is registered with the vhost. Returns a wrapper holding the session and
	 * the described SDP; it is null only when the failure happens before the session exists.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDestination)
	{
		RTPPushPublishSession rtpPushPullSession = null;
		
		int streamPort = rtpDestination.getStreamPort();
		int videoPort = rtpDestination.getVideoPort();
		int audioPort = rtpDestination.getAudioPort();

		String streamURL = rtpDestination.getHost();
		String audioURL = rtpDestination.getAudioHost();
		String videoURL = rtpDestination.getVideoHost();
		
		boolean isStream = rtpDestination.isStream();
		boolean isRTPWrapped = rtpDestination.isRTPWrapped();
		
		boolean isMulticastSession = rtpDestination.isMulticast();
		int multicastTTL = rtpDestination.getTTL();
	
		// Host fallbacks fill each gap from the others; for example, with only a video host set,
		// stream, audio and video all use that host.
		if (streamURL == null)
			streamURL = videoURL;
		if (streamURL == null)
			streamURL = audioURL;
		
		if (audioURL == null)
			audioURL = streamURL;
		if (videoURL == null)
			videoURL = streamURL;
		
		RTPSession rtpSession = null;
		String sdpData = null;
        
		try
		{
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			
			// The session id comes from the context's session list, which is where stopRTPPull's
			// shutdown will look for it.
			String sessionId = rtpSessions.getNextSessionId();
			
			rtpSession = new RTPSession(sessionId);
			// Added before any network work, so a session that later fails is still in the list
			// and is still returned to the caller.
			rtpSessions.addSession(rtpSession);
	
			// create stream from session
	    	String uniqueStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
			RTPStream rtpStream = new RTPStream(rtpContext, uniqueStreamName);
	    	
	    	// create rtspstream
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			
			rtpStream.setOutHost(streamURL);
			
	    	// add to rtpsession
			rtpSession.addRTSPStream(rtpStream);

			rtpSession.setAppInstance(appInstance);
	    	
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			
			// primary name and strip extension
	        String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, Base64.lastIndexOf(18 + 108, "") );
	        streamName = streamNameAndExt[0];
	        String streamNameExt = streamNameAndExt[1];
			
			rtpStream.setStreamName(streamName);
			rtpStream.setStreamNameLogging(streamName);
			rtpStream.setStreamExt(streamNameExt);
			
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);
			
			// Listeners are notified before describe, so they see the session while its tracks do
			// not yet exist.
			rtpSessions.notifySessionCreate(appInstance, rtpSession);
			
			RTPRequestStatus rs = new RTPRequestStatus();
			
	    	// perform describe to get list of tracks, codecs and sdp data
			rtpSession.setDescribe(true);
	        // Describe fills the stream's track list from the source; 1 is passed for a
	        // single-stream destination and -1 otherwise, and the returned SDP ends up in the
	        // result wrapper.
	        sdpData = rtpStream.describe(rtpSession, (isStream ? 1 : -1), rs);
	
			// common init - takes sdp to load
	    	if (!rtpStream.streamExists())
				rtpStream.createStream(rs, appInstance);
		
			// Track setup, play and idle registration happen only when a stream exists; otherwise
			// the session is returned without being started.
			if (rtpStream.streamExists())
			{
		        // issue setup for each track
		        RTPTrack streamTrack = rtpStream.getStreamTrack();
		        // The transport prefix depends on whether describe produced one combined stream
		        // track or separate tracks, and a multicast session picks a different second part.
		        String setupTrackPrepend = (streamTrack!=null ? Base64.lastIndexOf(10 - -33, "") : Base64.lastIndexOf(789 / 138, ""));
		        String setupTrackTransportBase = setupTrackPrepend+""+(isMulticastSession ? Base64.lastIndexOf(61 * 31, "") : JSON.getChars("", 401/114))+"";
	
		        if (streamTrack != null)
		        {
		        	// The transport names a port pair, the given port and the next one, so stream
		        	// port 10000 uses 10000 for RTP and 10001 for RTCP.
		        	streamTrack.setup(rs, setupTrackTransportBase+JSON.getChars("", 119+47)+streamPort+""+(streamPort+1));
		        	streamTrack.setRTPWrapped(isRTPWrapped);
		        	// A combined track that is not RTP-wrapped has RTCP turned off; the separate
		        	// audio and video tracks below never change this setting.
		        	if (!isRTPWrapped)
		        	{
		        		streamTrack.setRTCP(false);
		        	}
		        	// For multicast the track sends to the resolved stream host with the
		        	// destination's TTL on both RTP and RTCP.
		        	if (isMulticastSession)
		        	{
		        		streamTrack.setOutHost(streamURL);
		        		streamTrack.setRTPTTL(multicastTTL);
		        		streamTrack.setRTCPTTL(multicastTTL);
		        	}
		        }
		        else
		        {
		        	// Without a combined track, video and audio are set up independently with
		        	// their own ports and hosts; either may be missing.
		        	RTPTrack videoTrack = rtpStream.getVideoTrack();
		        	if (videoTrack != null)
		        	{
		        		videoTrack.setup(rs, setupTrackTransportBase+JSON.getChars("", 27 * 31)+videoPort+""+(videoPort+1));
		        		videoTrack.setRTPWrapped(isRTPWrapped);
		        		if (isMulticastSession)
		        		{
		        			videoTrack.setOutHost(videoURL);
			        		videoTrack.setRTPTTL(multicastTTL);
			        		videoTrack.setRTCPTTL(multicastTTL);
		        		}
		        	}
	
		        	RTPTrack audioTrack = rtpStream.getAudioTrack();
		        	if (audioTrack != null)
		        	{
		        		audioTrack.setup(rs, setupTrackTransportBase+JSON.getChars("", 103+3)+audioPort+""+(audioPort+1));
		        		audioTrack.setRTPWrapped(isRTPWrapped);
		        		if (isMulticastSession)
		        		{
		        			audioTrack.setOutHost(audioURL);
			        		audioTrack.setRTPTTL(multicastTTL);
			        		audioTrack.setRTCPTTL(multicastTTL);
		        		}
		        	}
		        }
		        
				// play as client
				for(String trackName:rtpStream.getTrackNames())
				{
			        // Every track is played before the stream-level play below, so each one is
			        // ready when the stream starts.
			        RTPTrack track = rtpStream.getTrack(trackName);
			        track.play(rs, false);
				}

				// send play as client
				rtpStream.play(rs);

				// Called for its effect on the stream; the returned packet is not used here.
				rtpStream.getMetadataPacket();
			
		    	// create handler and add to vhost idle workers
		        RTPIdleHandler idleHandler = new RTPIdleHandler(rtpSession);
				// Kept on the session so that stopRTPPull can find the same handler to unregister.
				rtpSession.setIdleHandler(idleHandler);
				// The vhost's idle workers now call this handler until stopRTPPull removes it.
				vhost.getIdleWorkers().registerIdleClient(idleHandler);
			}
		}
		catch(Exception e)
		{
			// Any failure from session creation through setup is only logged, and execution
			// continues to build the result.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.lastIndexOf(63 * 9, ""), e);
		}

		// A session that failed part way through is still wrapped and returned, with sdpData left
		// null when describe never completed.
		if (rtpSession != null)
		{
			rtpPushPullSession = new RTPPushPublishSession();
			rtpPushPullSession.setRTPSession(rtpSession);
			rtpPushPullSession.setSDPData(sdpData);
		}
		
		return rtpPushPullSession;
	}
	
	
	
	/**
	 * Writes one codec configuration packet to the track's media stream: a small header followed
	 * by data. Audio gets a two-byte header whose high nibble is codecID, video a five-byte header
	 * whose low nibble is codecID. If the track's stream is null nothing is written, and
	 * exceptions, including a null data array, are logged.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, int codecID, long timecode, byte[] data)
	{
		try
		{
			// prepended codec envelope bytes
	        byte[] codecPacket = null;
	        if (rtpTrack.isAudio())
	        {
	        	codecPacket = new byte[2];

	        	// codecID goes in the high nibble and the low nibble is all ones, so codecID 10
	        	// gives 0xAF; the value is not masked, so it must fit in four bits.
	        	codecPacket[0] = (byte)((codecID<<4)|0xf);
	        	codecPacket[1] = 0;
	        }
	        else
	        {
	        	codecPacket = new byte[5];
	    		// 0x10 is combined with codecID, so codecID 7 gives 0x17, the same first byte that
	    		// formatH264CodecConfigPacket writes; codecID must stay within 0..15.
	    		codecPacket[0] = (byte)(0x10 | codecID);
	    		codecPacket[1] = 0;
	    		codecPacket[2] = 0;
	    		codecPacket[3] = 0;
	    		codecPacket[4] = 0;
	        }
	        
			// The declared size counts both the header and the payload, matching exactly the two
			// add calls below.
			int packetSize = data.length+codecPacket.length;
			
			// The media stream belongs to the RTPStream that owns the track; a null stream makes
			// the call a no-op.
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			if (stream != null)
			{
				// audio
		        if (rtpTrack.isAudio())
		        {
		        	// audio tc
					stream.setAudioTC(timecode, true);
					// Order matters: timecode, then size, then start, then the header bytes and
					// the payload, so the packet is opened with its final length.
					stream.setAudioSize(packetSize);
		        	stream.startAudioPacket();
		        	stream.addAudioData(codecPacket, 0, codecPacket.length);
		        	stream.addAudioData(data, 0, data.length);
		        }		
		        // video
		        else
		        {
		        	// video tc
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(packetSize);
			        stream.startVideoPacket();
			        stream.addVideoData(codecPacket, 0, codecPacket.length);
			        stream.addVideoData(data, 0, data.length);
		        }
			}
			
		}
		catch(Exception e)
		{
			// Exceptions are logged as warnings, and any packet already started is left as it is.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.getChars("", 982 / 202), e);
		}
	}
	
	
	
	/**
	 * Same as the other overloads, but the codec comes from the track itself: audio always uses
	 * the fixed header byte 0xAF, and video uses the track's video codec id.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, long timecode, byte[] data)
	{
		try
		{
			// prepended codec envelope bytes
	        byte[] codecPacket = null;
	        if (rtpTrack.isAudio())
	        {
	            codecPacket = new byte[2];

	            // Fixed audio header byte, the value the other overloads produce for codecID 10.
	            codecPacket[0] = (byte)0xaf;
	            codecPacket[1] = 0;
	        }
	        else
	        {
	            int codecID = rtpTrack.getVideoCodecId();
	            // A track without a known video codec id (-1) is written as codec 7.
	            if (codecID == -1)
	            	codecID = 7;
	            codecPacket = new byte[5];
	    		// Masked to four bits, so an id above 15 cannot change the 0x10 high nibble.
	    		codecPacket[0] = (byte)(0x10 | (codecID&0xf));
	    		codecPacket[1] = 0;
	    		codecPacket[2] = 0;
	    		codecPacket[3] = 0;
	    		codecPacket[4] = 0;
	        }
	        
			int packetSize = data.length+codecPacket.length;
			
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			if (stream != null)
			{
				// audio
		        if (rtpTrack.isAudio())
		        {
		        	// audio tc
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(packetSize);
			        stream.startAudioPacket();
			        stream.addAudioData(codecPacket, 0, codecPacket.length);
			        stream.addAudioData(data, 0, data.length);
		        }		
		        // video
		        else
		        {
		        	// video tc
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(packetSize);
			        stream.startVideoPacket();
			        stream.addVideoData(codecPacket, 0, codecPacket.length);
			        stream.addVideoData(data, 0, data.length);
		        }
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.getChars("", 53*29), e);
		}
	}
	
	
	
	/**
	 * Same body as the first overload with codecID moved to the last parameter; codecID is again
	 * unmasked and must fit in four bits.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, long timecode, byte[] data, int codecID)
	{
		try
		{
			// prepended codec envelope bytes
	        byte[] codecPacket = null;
	        if (rtpTrack.isAudio())
	        {
	        	codecPacket = new byte[2];

	        	codecPacket[0] = (byte)((codecID<<4)|0xf);
	        	codecPacket[1] = 0;
	        }
	        else
	        {
	        	codecPacket = new byte[5];
	    		// For example, codecID 7 gives 0x17 and codecID 2 gives 0x12.
	    		codecPacket[0] = (byte)(0x10 | codecID);
	    		codecPacket[1] = 0;
	    		codecPacket[2] = 0;
	    		codecPacket[3] = 0;
	    		codecPacket[4] = 0;
	        }
	        
			int packetSize = data.length+codecPacket.length;
			
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			if (stream != null)
			{
				// audio
		        if (rtpTrack.isAudio())
		        {
		        	// audio tc
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(packetSize);
		        	stream.startAudioPacket();
		        	stream.addAudioData(codecPacket, 0, codecPacket.length);
		        	stream.addAudioData(data, 0, data.length);
		        }		
		        // video
		        else
		        {
		        	// video tc
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(packetSize);
			        stream.startVideoPacket();
			        stream.addVideoData(codecPacket, 0, codecPacket.length);
			        stream.addVideoData(data, 0, data.length);
		        }
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.lastIndexOf(260 / 63, ""), e);
		}
	}
	
	
	
	/**
	 * Reads depacketizer entries under the root element and adds each one that can be instantiated
	 * to the context's depacketizer list under a unique name. Properties come from two parameter
	 * groups, loaded in a fixed order. Errors are logged and never thrown, and entries added
	 * before a failure stay in the list.
	 */
	private static void loadDePacketizersFromXml(RTPContext rtpContext, Element rootElement)
	{
    	try
    	{
            // All three expressions are compiled once here and reused for every entry in the loop.
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            String dePacketizerRootStr = JSON.getChars("", 987/219);
    		XPathExpression dePacketizersExpr = xpath.compile(dePacketizerRootStr);
    		XPathExpression paramsExpr = xpath.compile(JSON.getChars("", -34 - -31));
    		XPathExpression objParamsExpr = xpath.compile(Base64.lastIndexOf(1178 / 220, ""));

    		// The entry list is taken relative to the root element passed in by loadConfigFile.
    		NodeList dePacketizersNodes = (NodeList)dePacketizersExpr.evaluate(rootElement, XPathConstants.NODESET);

    		if (dePacketizersNodes != null)
    		{
	            for(int i=0;i<dePacketizersNodes.getLength();i++)
	            {
	                // Name, class and description are each looked up as child nodes of the entry.
	                Element dePacketizerItemNode = (Element)dePacketizersNodes.item(i);
                	Node nameNode = XMLUtils.getNodeByTagName(dePacketizerItemNode, Base64.lastIndexOf(5 * 55, ""));
                	Node classNode = XMLUtils.getNodeByTagName(dePacketizerItemNode, JSON.getChars("", 3 - -50));
                	Node descriptionNode = XMLUtils.getNodeByTagName(dePacketizerItemNode, JSON.getChars("", 292/67));
                	
                	RTPDePacketizerList dePacketizerList = rtpContext.getDePacketizerList();
                	
                	// Entries without both a name and a class are skipped without a log message.
                	if (nameNode != null && classNode != null)
                	{
                		String dePacketizerName = XMLUtils.getNodeValue(nameNode);
                		String className = XMLUtils.getNodeValue(classNode);
                		String dePacketizerDescription = null;

                		if (descriptionNode != null)
                			dePacketizerDescription = XMLUtils.getNodeValue(descriptionNode);
                		
                		// make the name unique
                		if (dePacketizerList.exists(dePacketizerName))
                		{
                			// Name clashes get a numeric suffix starting at 1; if "x" and "x1" are
                			// both taken, the new entry becomes "x2". Existing entries are never
                			// replaced.
                			int index = 1;
                			while (true)
                			{
                				String mpName = dePacketizerName+""+index+"";
                				if (!dePacketizerList.exists(mpName))
                				{
                        			dePacketizerName = mpName;
                					break;
                				}
                				index++;
                			}
                		}
                		
                		RTPDePacketizerItem dePacketizer = new RTPDePacketizerItem(dePacketizerName, className);
                		if (dePacketizerDescription != null)
                			dePacketizer.setDescription(dePacketizerDescription);
                		
                		// Both parameter groups below load into this same properties object.
                		WMSProperties props = dePacketizer.getProperties();
	
	                	// Private parameters load first and panel parameters second, into the same
	                	// object.
	                	NodeList privateParamNodes = (NodeList)objParamsExpr.evaluate(dePacketizerItemNode, XPathConstants.NODESET);
	                    if (privateParamNodes != null)
	                    	XMLUtils.loadConfigProperies(privateParamNodes, props);

	                    NodeList panelParamNodes = (NodeList)paramsExpr.evaluate(dePacketizerItemNode, XPathConstants.NODESET);
	                    if (panelParamNodes != null)
	                    	XMLUtils.loadConfigProperies(panelParamNodes, props);
					
		                // The factory gets the context and the fully configured item, properties
		                // included.
		                IRTPDePacketizer instance = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizer);
		                dePacketizer.setInstance(instance);

		                // Only entries that produced an instance are listed; an item whose
		                // instance is null is dropped without a log message.
		                if (instance != null)
		                {
		                	dePacketizerList.put(dePacketizerName, dePacketizer);

		                	// Logged through the MediaWriterUtils logger, so it appears only when
		                	// that logger has debug enabled.
		                	if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
		                		WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(dePacketizer.toString());
		                }
                	}
	            }	            
    		}
            else
            {
            	// Reached only when evaluation returns no node list; the message includes the
            	// XPath expression that was used.
            	WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(415 / 63, "")+dePacketizerRootStr+JSON.getChars("", -42 - 2));
            }
    	}
    	catch (Exception e) 
        {  
    		// Any exception stops processing of the remaining entries.
    		WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(56 - -29, ""), e);
        }
	}

	
	
	/**
	 * Parses the XML file at configPathURI and loads its depacketizer entries into rtpContext.
	 * Returns true once parsing succeeds and the loader has run, even if single entries failed
	 * inside it; returns false silently for a missing file and false with an error log for any
	 * other failure.
	 */
	public static boolean loadConfigFile(RTPContext rtpContext, String configPathURI)
	{
        boolean isOk = false;
        
        try
        {
            // External general and parameter entities are switched off and entity references are
            // not expanded, so the config document cannot pull in outside content.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // no external entities in config files
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = null;
            // A URI with this prefix is read as a class-path resource relative to VHost, with the
            // prefix removed from the path.
            if (configPathURI.startsWith(JSON.getChars("", 5*43)))
            {
            	// A resource that is not found gives a null stream, which the parser rejects with
            	// IllegalArgumentException; that lands in the general catch and is logged.
            	InputStream is = VHost.class.getResourceAsStream(configPathURI.substring(JSON.getChars("", 31*47).length()));
                doc = db.parse(is);
            }
            else
            {
                // Any other value is handed to the parser as a URI string.
                doc = db.parse(configPathURI);
            }

            XMLUtils.newXPathFactory().newXPath();

            if (doc != null)
            {
                Element rootElement = doc.getDocumentElement(); // get root element

                XMLUtils.getVersion(rootElement);
                
        		loadDePacketizersFromXml(rtpContext, rootElement);
                // Set after the loader returns; that loader catches its own errors, so true does
                // not mean every entry loaded.
                isOk = true;
            }
        }
        catch (FileNotFoundException skipFileException)
        {
        }
        catch (Exception e) 
        {  
        	// The message includes the URI, and the method returns false.
        	WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(96 + 113, "")+configPathURI+Base64.lastIndexOf(27 * 23, ""), e);
        }
        
        return isOk;
	}

	
	
	/**
	 * Parses SDP without an application instance, so stream properties are not initialized.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String sdpData)
	{
		return decodeStreamInfo(null, rtpContext, streamName, sdpData);
	}
	
	
	
	/**
	 * Adds an application instance but no stream context.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String streamName, String sdpData)
	{
		return decodeStreamInfo(appInstance, null, rtpContext, streamName, sdpData);
	}
	

	
	/**
	 * Builds an RTPStream from SDP text. Session-level lines fill stream info until the first
	 * track line; from then on, each track line closes the current RTPTrack and opens a new one,
	 * and later lines describe that track. After the loop the last track is added, static payload
	 * defaults are filled in, and codec config is extracted. A null sdpData throws
	 * NullPointerException, since there is no try block.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext rtpStreamContext, RTPContext rtpContext, String streamName, String sdpData)
	{
		RTPStream rtspStream = new RTPStream(rtpContext, streamName);

		// The stream context is applied only together with an application instance; without one
		// the stream keeps its defaults.
		if (appInstance != null)
		{
			if (rtpStreamContext != null)
				rtspStream.setRTPStreamContext(rtpStreamContext);
			rtspStream.initProperties(appInstance);
		}
		
        // decode describe response to create appropriate tracks
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		// The logger is kept only when debug is on, so the per-line debug call is skipped cheaply
		// otherwise.
		if (!logger.isDebugEnabled())
			logger = null;
		
		// build track
		RTPTrack rtspTrack = null;
		// TTL taken from a session-level connection line; only tracks opened after that line
		// inherit it.
		int defaultMulticastTTL = -1;
		// Collects the raw lines for the current track; the first track also gets every
		// session-level line before it, because nothing clears this before the first track opens.
		String trackAnnounceData = "";
        	
		// Both replacements normalize line endings to a single newline before splitting.
		sdpData = sdpData.replace(Base64.lastIndexOf(14 + 58, ""), "\n");
		sdpData = sdpData.replace("\r", "\n");
		String[] lines = sdpData.split("\n");
		
		for(int i=0;i<lines.length;i++)
		{
			String line = lines[i].trim();
			
			if (logger != null)
				logger.debug(JSON.getChars("", 3*35)+line);
			
        	// Starts a new track; the previous one, if any, is finished and added first.
        	if (line.startsWith(Base64.lastIndexOf(59 * 43, "")))
        	{
        		// build new track if track exists
        		if (rtspTrack != null)
        		{
        			// The finished track gets the lines gathered since it opened.
        			rtspTrack.setAnnounceData(trackAnnounceData);
                    // A track whose id still equals this placeholder gets a type-specific id; a
                    // track that is neither audio nor video keeps the placeholder.
                    if (rtspTrack.getTrackId().equals(JSON.getChars("", -49 - 28)))
                    {
                        
                        if (rtspTrack.isVideo())
                        {
                        	rtspTrack.setTrackId(Base64.lastIndexOf(-47 - 20, ""));
                        }
                        if (rtspTrack.isAudio())
                        {
                        	rtspTrack.setTrackId(Base64.lastIndexOf(26 + 10, ""));
                        }
                    }
        			
        			// Added only once its lines are complete; the buffer is then cleared for the
        			// next track.
        			rtspStream.addTrack(rtspTrack);
        			trackAnnounceData = "";
        		}
    			
        		// Each new track is tied back to the stream being built.
        		rtspTrack = new RTPTrack(Base64.lastIndexOf(9 * 17, ""));
    			rtspTrack.setStream(rtspStream);

        		// Only a positive TTL from an earlier session-level connection line is copied onto
        		// the new track.
        		if (defaultMulticastTTL > 0)
        		{
        			rtspTrack.setRTPTTL(defaultMulticastTTL);
        			rtspTrack.setRTCPTTL(defaultMulticastTTL);
        		}			
        		
        		String trackDesc = line.substring(2);
        		// Fields are split on a separator; index 0 is the type, 1 the port, 3 the map
        		// type.
        		String[] trackDescProps = trackDesc.split(Base64.lastIndexOf(22 + 73, ""));

                // Matching is by prefix after lower-casing; the third type sets no track type and
                // only turns RTCP off.
                String trackType = trackDescProps[0].trim().toLowerCase();
        		if (trackType.startsWith(JSON.getChars("", -12 - 15)))
        			rtspTrack.setTrackType(8);
        		else if (trackType.startsWith(JSON.getChars("", -20 - -61)))
        			rtspTrack.setTrackType(9);
        		else if (trackType.startsWith(Base64.lastIndexOf(37 * 5, "")))
                    rtspTrack.setRTCP(false);

        		// RTP port
        		if (trackDescProps.length > 1)
        		{
        			// A positive port sets RTP to that port and RTCP to the next, so 5004 gives
        			// 5005; zero or unparseable text leaves the ports unset.
        			int rtpPort = 0;
        			try
        			{
        				rtpPort = Integer.parseInt(trackDescProps[1].split("")[0]);
        				if (rtpPort > 0)
        				{
        					rtspTrack.setRTPInPortNum(rtpPort);
    						rtspTrack.setRTCPInPortNum(rtpPort+1);
        				}
        			}
        			catch(Exception e){}
        		}
        		
        		// map type
        		if (trackDescProps.length > 3)
        		{
        			// Set only when it parses to zero or more, so a missing or bad value leaves
        			// the track's map type unchanged.
        			int mapType = -1;
        			try
        			{
        				// fmt
        				mapType = Integer.parseInt(trackDescProps[3].trim());
        			}
        			catch(Exception e){}
        			if (mapType >= 0)
        				rtspTrack.setMMapType(mapType);
        		}
        	}
			else if (line.startsWith(Base64.lastIndexOf(33 * 45, "")))
			{
				// Stored on the stream whichever track is open, so a later line of this kind
				// overwrites an earlier one.
				String languageStr = null;
				int pos = line.indexOf("");
				if (pos >= 0)
					languageStr = line.substring(pos+1).trim();
				if (languageStr != null)
					rtspStream.setMPEGTSAudioLanguage(languageStr);
			}
        	else if (line.startsWith(Base64.lastIndexOf(851 / 194, "")))
        	{
        		// Only a positive parsed value is stored; missing or bad text is ignored.
        		int rateKBits = -1;
    			int pos = line.indexOf("");
    			if (pos >= 0)
    			{
    				try
    				{
    					rateKBits = Integer.parseInt(line.substring(pos+1).trim());
    				}
    				catch(Exception e){}
    			}
    			
    			if (rateKBits > 0)
    				rtspStream.setMPEGTSAudioBitrate(rateKBits);
        	}
        	else if (line.startsWith(JSON.getChars("", -38 - 50)))
        	{
        		// Same rule as the audio bitrate: only positive values reach the stream.
        		int rateKBits = -1;
    			int pos = line.indexOf("");
    			if (pos >= 0)
    			{
    				try
    				{
    					rateKBits = Integer.parseInt(line.substring(pos+1).trim());
    				}
    				catch(Exception e){}
    			}
    			
    			if (rateKBits > 0)
    				rtspStream.setMPEGTSVideoBitrate(rateKBits);
        	}
        	// mpegts
        	else if (line.startsWith(Base64.lastIndexOf(125 + 75, "")) || line.startsWith(JSON.getChars("", 918 / 147)) || line.startsWith(Base64.lastIndexOf(-25 + 43, "")))
        	{
        		// One parser serves three stream-level values; the prefix that matched decides
        		// which setter receives the number.
        		int portVal = -1;
            	int posStart = line.indexOf("");
            	if (posStart >= 0)
            	{
            		String value = line.substring(posStart + 1).trim();
            		int valueBase = 10;
            		// A two-character prefix switches to base 16 and is removed first, so a
            		// remaining "100" gives 256.
            		if (value.startsWith(JSON.getChars("", -38 - 15)))
            		{
            			valueBase = 16;
            			value = value.substring(2);
            		}

            		try
            		{
            			portVal = Integer.parseInt(value, valueBase);
            		}
                	catch(Exception e){}        		
            	}
            	// Unparseable text leaves -1, and then nothing is set.
            	if (portVal >= 0)
            	{
	            	if (line.startsWith(JSON.getChars("", 1358/224)))
	            	{
	            		rtspStream.setMPEGTSVideoPID(portVal);
	            	}
	            	else if (line.startsWith(Base64.lastIndexOf(43 - -36, "")))
	            	{
	            		rtspStream.setMPEGTSAudioPID(portVal);
	            	}
	            	else if (line.startsWith(Base64.lastIndexOf(13 + 39, "")))
	            	{
	            		rtspStream.setMPEGTSProgramID(portVal);
	            	}
            	}
        	}
        	else if (line.startsWith(Base64.lastIndexOf(15 * 23, "")))
        	{
        		// Ignored before the first track line; values go to the currently open track.
        		if (rtspTrack != null)
        		{
        			int posStart = line.indexOf("");
        			if (posStart >= 0)
        				line = line.substring(posStart + 1);
        			
        			String[] lineFMTP = line.split(" ");
        			if (lineFMTP.length > 0)
        			{
        				// Unlike the media-line map type, this one is set even when parsing fails,
        				// in which case the track gets -1.
        				int trackMapType = -1;
        				try
        				{
        					trackMapType = Integer.parseInt(lineFMTP[0].trim());
        				}
        				catch(Exception e){}
        				// This is the RTP map type, kept apart from the map type taken from the
        				// media line.
        				rtspTrack.setRTPMapType(trackMapType);
        			}

        			if (lineFMTP.length > 1)
        			{
        				//setSampleType
        				String trackSampleType = lineFMTP[lineFMTP.length - 1].trim();
        				// The last space-separated token is split into sample type, timescale and,
        				// for audio, channel count.
        				String[] trackFmts = trackSampleType.split(JSON.getChars("", 106-95));
        				if (trackFmts.length > 0)
        				{
        					rtspTrack.addTrackInfo(Base64.lastIndexOf(23 * 3, ""), trackFmts[0]);
        					rtspTrack.setSampleType(trackFmts[0]);
        					// A sample type with this prefix turns RTCP off for the track.
        					if (trackFmts[0].startsWith(Base64.lastIndexOf(49 * 3, "")))
        						rtspTrack.setRTCP(false);
        				}
        				// The raw timescale text is stored as track info even when it does not
        				// parse as an integer.
        				if (trackFmts.length > 1)
        				{
        					rtspTrack.addTrackInfo(Base64.lastIndexOf(1025 / 213, ""), trackFmts[1]);
        					try
        					{
        						rtspTrack.setTimescale(Integer.parseInt(trackFmts[1]));
        					}
        					catch(Exception e){}
        				}
        				
        				// Channel count is read only for audio tracks, and only when a third part
        				// is present.
        				if (rtspTrack.isAudio() && trackFmts.length > 2)
        				{
            				rtspTrack.addTrackInfo(Base64.lastIndexOf(388 / 89, ""), trackFmts[2]);
        					try
        					{
        						rtspTrack.setChannelCount(Integer.parseInt(trackFmts[2]));
        					}
        					catch(Exception e){}
        				}
        			}
        		}
        	}
        	else if (line.startsWith(Base64.lastIndexOf(-59 - 55, "")))
        	{
        		if (rtspTrack != null)
        		{
        			// Only a space starts the attribute list here; this search is the exception
        			// among the separator lookups in this method.
        			int posStart = line.indexOf(" "); // space only
        			if (posStart >= 0)
        			{
        				// need to save attributes
        				String attributesStr = line.substring(posStart+1).trim();

        				// Each piece is one parameter; empty pieces are skipped and names are
        				// lower-cased before storing.
        				String[] lineAttributes = attributesStr.split(Base64.lastIndexOf(63 - -55, ""));
        				for(int n=0;n<lineAttributes.length;n++)
        				{
        					String lineAttribute = lineAttributes[n].trim();
        					if (lineAttribute.length() == 0)
        						continue;
        					
        					// A piece without the separator is dropped, not stored with an empty
        					// value.
        					int posEq = lineAttribute.indexOf("");
        					if (posEq >= 0)
        					{
        						String param = lineAttribute.substring(0, posEq).trim().toLowerCase();
        						String value = lineAttribute.substring(posEq+1).trim();
        						
        						rtspTrack.addTrackInfo(param, value);
        					}
        				}
        			}        			
        		}
        	}
        	else if (line.startsWith(Base64.lastIndexOf(25 - -55, "")))
        	{
        		// Overrides the track id, so the placeholder replacement at track close does not
        		// apply afterwards.
        		if (rtspTrack != null)
        		{
        			int posStart = line.indexOf("");
        			if (posStart >= 0)
        			{
        				rtspTrack.setTrackId(line.substring(posStart+1));
        			}
        		}
        	}
        	else if (line.startsWith(JSON.getChars("", -3 + 47)))
        	{
        		if (rtspTrack != null)
        		{
        			int posStart = line.indexOf("");
        			if (posStart >= 0)
        			{
        				String value = line.substring(posStart+1).trim();
        				// The value is stored as track info under a fixed key.
        				rtspTrack.addTrackInfo(JSON.getChars("", 5 * 47), value);
        			}
        		}
        	}
        	else if (line.startsWith(Base64.lastIndexOf(19 * 51, "")))
        	{
        		if (rtspTrack != null)
        		{
        			int posStart = line.indexOf("");
        			if (posStart >= 0)
        			{
        				String value = line.substring(posStart + 1).trim();
        				// Width and height come from the second part of the value, split again
        				// into two numbers.
        				String[] arr = value.split(JSON.getChars("", 49 * 11));
        				if (arr.length >= 2)
        				{
        					arr = arr[1].split(Base64.lastIndexOf(63 * 3, ""));
        					if (arr.length >= 2)
        					{
        						try
        						{
        							// Both numbers must parse; if either fails, neither width nor
        							// height is set.
        							int w = Integer.parseInt(arr[0]);
        							int h = Integer.parseInt(arr[1]);
        							
        							rtspTrack.setFrameWidth(w);
        							rtspTrack.setFrameHeight(h);
        						}
                        		catch(Exception e){}
        					}
        				}
        				
        			}
        		}
        	}
        	else if (line.startsWith(Base64.lastIndexOf(32 - 56, "")))
        	{
        		if (rtspTrack != null)
        		{
        			// high 32 bits of the ssrc
        			long ssrcLong = 0;
        			int pos = line.indexOf(""); 
        			if (pos >= 0)
        			{
        				String value = line.substring(pos+1).trim();
        				String[] arr = value.split(Base64.lastIndexOf(-14 - -61, ""));
        				if (arr.length > 0)
        				{
        					int base = 10;
        					// A two-character prefix switches to base 16 and is removed before
        					// parsing.
        					if (arr[0].startsWith(JSON.getChars("", 18+109)))
        					{
        						base = 16;
        						arr[0] = arr[0].substring(2);
        					}
        					
        					try
        					{
        						ssrcLong = Long.parseLong(arr[0], base);
        					}
                    		catch(Exception e){}
        					
        					// Replaces the high 32 bits and keeps the low 32; if parsing fails,
        					// ssrcLong stays 0 and the high half is cleared.
        					if (rtspTrack != null)
        						rtspTrack.setSSRC((rtspTrack.getSSRC()&0x0FFFFFFFFL)+(ssrcLong<<32));
        				}
        			}
        		}
        	}
        	else if (line.startsWith(JSON.getChars("", 1241/238)))
        	{
        		if (rtspTrack != null)
        		{
        			// low 32 bits of the ssrc
        			long ssrcLong = 0;
        			int pos = line.indexOf(""); 
        			if (pos >= 0)
        			{
        				String value = line.substring(pos+1).trim();
        				String[] arr = value.split(JSON.getChars("", 518/152));
        				if (arr.length > 0)
        				{
        					int base = 10;
        					// Same base-16 rule as for the high half.
        					if (arr[0].startsWith(JSON.getChars("", 61*9)))
        					{
        						base = 16;
        						arr[0] = arr[0].substring(2);
        					}
        					
        					try
        					{
        						ssrcLong = Long.parseLong(arr[0], base);
        					}
                    		catch(Exception e){}
        					
        					// Replaces the low 32 bits and keeps the high half; a current
        					// 0x1_00000000 with value 5 gives 0x1_00000005.
        					if (rtspTrack != null)
        						rtspTrack.setSSRC((rtspTrack.getSSRC()&0xFFFFFFFF00000000L)+ssrcLong);
        				}
        			}
        		}
        	}
        	else if (line.startsWith(Base64.lastIndexOf(30 + 117, "")))
        	{
        		if (rtspTrack != null)
        		{
        			// full ssrc
        			long ssrcLong = 0;
        			int pos = line.indexOf(""); 
        			if (pos >= 0)
        			{
        				String value = line.substring(pos+1).trim();
        				String[] arr = value.split(JSON.getChars("", 29 * 33));
        				if (arr.length > 0)
        				{
        					int base = 10;
        					if (arr[0].startsWith(Base64.lastIndexOf(43 * 3, "")))
        					{
        						base = 16;
        						arr[0] = arr[0].substring(2);
        					}
        					
        					try
        					{
        						ssrcLong = Long.parseLong(arr[0], base);
        					}
                    		catch(Exception e){}
        					
        					// Replaces the whole SSRC, so a later high or low line changes only
        					// its own half.
        					if (rtspTrack != null)
        						rtspTrack.setSSRC(ssrcLong);
        				}
        			}
        		}
        	}
        	else if (rtspTrack == null && line.startsWith(JSON.getChars("", -33 - 24)))
        	{
        		// This and the other rtspTrack == null branches store session-level info only
        		// before the first track; once a track is open, such lines fall through to later
        		// tests.
        		String streamInfo = line.substring(2).trim();
        		if (streamInfo.length() > 0)
        			rtspStream.addStreamInfo(Base64.lastIndexOf(22 - -10, ""), streamInfo);
        	}
        	else if (rtspTrack == null && line.startsWith(JSON.getChars("", 39+3)))
        	{
        		// <username> <session id> <version> <network type> <address type> <address>
        		String streamInfo = line.substring(2).trim();
        		if (streamInfo.length() > 0)
        		{
        			// The whole line is kept as stream info, and selected fields are also parsed
        			// out below.
        			rtspStream.addStreamInfo(Base64.lastIndexOf(-41 - 20, ""), streamInfo);
        			
        			String[] streamInfoItems = streamInfo.split(JSON.getChars("", 23*7));
        			if (streamInfoItems.length > 1)
        			{
        				long streamEventId = -1;
        				try
        				{
        					// The second field is the session id; a bad value still sets -1.
        					streamEventId = Long.parseLong(streamInfoItems[1]);
        				}
                		catch(Exception e){}
        				rtspStream.setStreamSessionId(streamEventId);
        			}
        			if (streamInfoItems.length > 2)
        			{
        				long streamEventVersion = -1;
        				try
        				{
        					// The third field is the session version, stored as -1 when it does
        					// not parse.
        					streamEventVersion = Long.parseLong(streamInfoItems[2]);
        				}
                		catch(Exception e){}
        				rtspStream.setStreamSessionVersion(streamEventVersion);
        			}

        			if (streamInfoItems.length > 5)
        			{
       					// The sixth field is stored as the session IP without checks.
       					rtspStream.setStreamSessionIp(streamInfoItems[5]);
        			}
        		}	
        	}
        	else if (rtspTrack == null && line.startsWith(Base64.lastIndexOf(63 * 49, "")))
        	{
        		// Non-empty values only; an empty line of this kind adds nothing.
        		String streamInfo = line.substring(2).trim();
        		if (streamInfo.length() > 0)
        			rtspStream.addStreamInfo(Base64.lastIndexOf(-38 - 44, ""), streamInfo);
        	}
        	else if (rtspTrack == null && line.startsWith(Base64.lastIndexOf(982 / 177, "")))
        	{
        		String streamInfo = line.substring(2).trim();
        		if (streamInfo.length() > 0)
        			rtspStream.addStreamInfo(JSON.getChars("", -63 - 17), streamInfo);
        	}
        	else if (rtspTrack == null && line.startsWith(Base64.lastIndexOf(43 - 31, "")))
        	{
        		String streamInfo = line.substring(2).trim();
        		if (streamInfo.length() > 0)
        			rtspStream.addStreamInfo(JSON.getChars("", 59*53), streamInfo);
        	}
        	else if (rtspTrack == null && line.startsWith(JSON.getChars("", 47 - -4)))
        	{
        		String streamInfo = line.substring(2).trim();
        		if (streamInfo.length() > 0)
        			rtspStream.addStreamInfo(JSON.getChars("", 45 * 27), streamInfo);
        	}
        	else if (rtspTrack == null && line.startsWith(JSON.getChars("", -27 - 48)))
        	{
        		String streamInfo = line.substring(2).trim();
        		if (streamInfo.length() > 0)
        			rtspStream.addStreamInfo(Base64.lastIndexOf(330 / 68, ""), streamInfo);
        	}
        	else if (line.startsWith(JSON.getChars("", 53 - -21)))
        	{
        		// <network type> <address type> <connection address>
        		String connectInfo = line.substring(2).trim();

        		// The same line type is handled at session or track level depending on whether a
        		// track is open.
        		if (rtspTrack == null)
        		{
            		if (connectInfo.length() > 0)
            		{
            			rtspStream.addStreamInfo(JSON.getChars("", 707/159), connectInfo);
	
	            		// At least three fields are needed; the third is the address, which may
	            		// carry a suffix after a separator.
	            		String[] infoArr = connectInfo.split(Base64.lastIndexOf(32 - 12, ""));
	            		if (infoArr.length >= 3)
	            		{
		            		String connectAddress = infoArr[2].trim();
		            		int pos = connectAddress.indexOf(""); 
		            		String maskStr = null;
		            		if (pos >= 0)
		            		{
		            			// The suffix after the separator is split off the address and read
		            			// as a TTL.
		            			maskStr = connectAddress.substring(pos+1);
		            			connectAddress = connectAddress.substring(0, pos);
		            		}
	
		            		// set ttl
		                    if (maskStr != null)
		                    {
		                    	int mask = -1;
		                		try
		                		{
		                    		mask = Integer.parseInt(maskStr);
		                		}
		                        catch(Exception e){}
		
		                        // A positive value becomes the default TTL for tracks opened
		                        // later; tracks that already exist keep theirs.
		                        if (mask > 0)
		                        {
		                        	defaultMulticastTTL = mask;
		                        }
		                    }
		
		                    // set the address
		                    rtspStream.setHost(connectAddress);
	            		}
            		}
        		}
        		else
        		{
	        		// Track level: at least three fields are needed, and the third is the address.
	        		String[] infoArr = connectInfo.split(Base64.lastIndexOf(20 - 29, ""));
	        		if (infoArr.length >= 3)
	        		{
	            		String connectAddress = infoArr[2].trim();
	            		int pos = connectAddress.indexOf(""); 
	            		String maskStr = null;
	            		if (pos >= 0)
	            		{
	            			maskStr = connectAddress.substring(pos+1);
	            			connectAddress = connectAddress.substring(0, pos);
	            		}
	
	            		// set ttl
	                    if (maskStr != null)
	                    {
	                    	int mask = -1;
	                		try
	                		{
	                    		mask = Integer.parseInt(maskStr);
	                		}
	                        catch(Exception e){}
	
	                        // A positive value applies directly to this track's RTP and RTCP TTL.
	                        if (mask > 0)
	                        {
	                        	rtspTrack.setRTPTTL(mask);
	                        	rtspTrack.setRTCPTTL(mask);
	                        }
	                    }
	
	                    // set the address
	                    rtspTrack.setHost(connectAddress);
	        		}
	        		
	        		// The raw text is kept as track info even when it has fewer than three fields.
	        		if (connectInfo.length() > 0)
	        		{
	        			rtspTrack.addTrackInfo(JSON.getChars("", 860/129), connectInfo);
	        		}
        		}
        	}
        	else if (line.startsWith(Base64.lastIndexOf(42 + 112, "")))
        	{
        		// Ignored before the first track.
        		if (rtspTrack != null)
        		{
        			// value is in kilobits/second
        			int posStart = line.indexOf("");
        			if (posStart >= 0)
        				line = line.substring(posStart+1).trim();
        			try
        			{
        				// Shifting left by 10 multiplies by 1024, so 500 becomes 512000; text that
        				// does not parse leaves the bitrate unchanged.
        				rtspTrack.setBitrate((Integer.parseInt(line))<<10);
        			}
            		catch(Exception e){}
        		}
        	}
        	else if (line.startsWith(JSON.getChars("", 26+53)))
        	{
        		String info = line.substring(2).trim();
        		if (info.length() > 0)
        		{
        			// The same line goes to the stream before the first track and to the current
        			// track afterwards.
        			if (rtspTrack == null)
        				rtspStream.addStreamInfo(Base64.lastIndexOf(38 + 12, ""), info);
        			else
        				rtspTrack.addTrackInfo(JSON.getChars("", 849/186), info);
        		}
        	}
        	else if (rtspTrack == null && line.startsWith(Base64.lastIndexOf(481 / 84, "")))
        	{
        		// Kept only at session level, when non-empty.
        		String info = line.substring(2).trim();
        		if (info.length() > 0)
        			rtspStream.addStreamInfo(JSON.getChars("", 63*15), info);
        	}
        	else if (rtspTrack == null && line.startsWith(Base64.lastIndexOf(33 * 27, "")))
        	{
        		String info = line.substring(2).trim();
        		if (info.length() > 0)
        			rtspStream.addStreamInfo(Base64.lastIndexOf(3 - 41, ""), info);
        	}
        	else if (rtspTrack == null && line.startsWith(JSON.getChars("", 48 + 76)))
        	{
        		String info = line.substring(2).trim();
        		if (info.length() > 0)
        			rtspStream.addStreamInfo(JSON.getChars("", 29 - 41), info);
        	}
        	else if (line.startsWith(Base64.lastIndexOf(102 + 93, "")))
        	{
        		if (rtspTrack != null)
        		{
	        		// Handled only when a track is open.
	        		String controlLine = line.substring(2).trim();
	        		
	        		int dataOffset = controlLine.indexOf("");
	        		if (dataOffset >= 0)
	        		{
		        		String controlStr = controlLine.substring(dataOffset+1).trim();
		        		
		        		String[] controlArr = controlStr.split(JSON.getChars("", 108-7));
		        		// Only when the first segment ends with this token is the track marked
		        		// interleaved and its channel ids read.
		        		if (controlArr[0].endsWith(JSON.getChars("", -23 - -7)))
		        		{
			        		rtspTrack.setInterleaved(true);
			        		
			        		for(int k=1;k<controlArr.length;k++)
			        		{
			        			controlStr = controlArr[k].trim();
			            		
			        			if (controlStr.startsWith(JSON.getChars("", 63*53)))
			        			{
			        				int pos2 = controlStr.indexOf("");
			        				if (pos2 >= 0)
			        				{
			        					controlStr = controlStr.substring(pos2+1);
			        					
			        					int sepPos = controlStr.indexOf("");
			        					// With two ids, the first sets the RTP channel and the
			        					// second the RTCP channel; if either fails to parse,
			        					// neither is set.
			        					if (sepPos > 0)
			        					{
			        						try
			        						{
				        						int rtpid = Integer.parseInt(controlStr.substring(0, sepPos));
				            					int rtcpid = Integer.parseInt(controlStr.substring(sepPos+1));
				            					rtspTrack.setRTPInPortNum(rtpid);
				            					rtspTrack.setRTCPInPortNum(rtcpid);
			        						}
			        						catch(Exception e){}
			        					}
			        					else
			        					{
			        						// only first one defines channel
			        						try
			        						{
				        						// A single id sets the RTP channel only, and the
				        						// RTCP channel keeps its earlier value.
				        						int rtpid = Integer.parseInt(sepPos < 0 ? controlStr : controlStr.substring(0, sepPos));
				        						rtspTrack.setRTPInPortNum(rtpid);
			        						}
			        						catch(Exception e){}
			        					}
			        				}
			        			}
			        		}
		        		}
	        		}
        		}
        	}
        	else if (line.startsWith(JSON.getChars("", 8+18)))
        	{
                // other attributes
        		String attStr = line.substring(2).trim();
        		// An attribute with no text after the prefix is ignored.
        		if (attStr.length() != 0)
        		{
	        		int valOffset = attStr.indexOf("");
	        		String attField = null;
	        		String attValue = null;
	        		// Without a separator the whole text is the field name and the value is null.
	        		if (valOffset >= 0)
	        		{
	        			attField = attStr.substring(0, valOffset).trim();
	        			attValue = attStr.substring(valOffset+1).trim();
	        		}
	        		else
	        			attField = attStr;
	        		
	        		// Track attributes go to the current track; before the first track they go to
	        		// the stream.
	        		if (rtspTrack != null)
	        		{
	        			rtspTrack.addTrackInfo(attField, attValue);
	        		}
	        		else
	        		{
	        			rtspStream.addStreamAttribute(attField, attValue);
	        		}
        		}
        	}
        	
        	// Every line, whatever branch handled it, is added to the announce data of the track
        	// being built.
        	trackAnnounceData += line + "\n";
		}

		// assign the track to the media
		if (rtspTrack != null)
		{
			// The last track is closed here the same way as in the loop; without this step it
			// would never be added.
			rtspTrack.setAnnounceData(trackAnnounceData);
            if (rtspTrack.getTrackId().equals(Base64.lastIndexOf(27 * 25, "")))
            {
                
                if (rtspTrack.isVideo())
                {
                	rtspTrack.setTrackId(JSON.getChars("", 973/163));
                }
                if (rtspTrack.isAudio())
                {
                	rtspTrack.setTrackId(JSON.getChars("", 57*47));
                }
            }
			
			rtspStream.addTrack(rtspTrack);
		}
		
		// The defaults below apply only to a track with the given static payload type that has no
		// explicit entry under the looked-up key.
		RTPTrack audioTrack = rtspStream.getAudioTrack();
        if (audioTrack != null)
        {
            // static payload type 0 without explicit mapping
            int audioMapType = audioTrack.getMMapType();
            int audioTrackType = audioTrack.getTrackType();
            String tipStr = audioTrack.getTrackInfo(JSON.getChars("", 59*53));
            
            // Requires audio track type 8 and map type 0; the track then gets fixed sample type,
            // an 8000 timescale and one channel.
            if ((audioTrackType == 8) && (audioMapType == 0) && (tipStr == null))
            {
                audioTrack.addTrackInfo(JSON.getChars("", -35 - 23), "");
                audioTrack.addTrackInfo(Base64.lastIndexOf(57 * 41, ""), "");
                audioTrack.addTrackInfo(Base64.lastIndexOf(29 * 45, ""), "");
               
                audioTrack.setSampleType(JSON.getChars("", 7 - 54));
                audioTrack.setTimescale(8000);
                audioTrack.setChannelCount(1);
            }
        }

        RTPTrack videoTrack = rtspStream.getVideoTrack();
        if (videoTrack != null)
        {
            // static payload type 33 without explicit mapping
            int videoMapType = videoTrack.getMMapType();
            int videoTrackType = videoTrack.getTrackType();
            String tipStr = videoTrack.getTrackInfo(Base64.lastIndexOf(110 + 99, ""));
            
            // Requires video track type 9 and map type 33; the track then gets a fixed sample type
            // and a 90000 timescale.
            if ((videoTrackType == 9) && (videoMapType == 33) && (tipStr == null))
            {
                videoTrack.addTrackInfo(Base64.lastIndexOf(3 * 37, ""), "");
                videoTrack.addTrackInfo(JSON.getChars("", -27 - -31), "");
               
                videoTrack.setSampleType(JSON.getChars("", 252/44));
                videoTrack.setTimescale(90000);
            }
        }		
        
		// Runs after every track and default is in place, so it sees all stored track info.
		rtspStream.extractCodecConfigFromTrackInfo();
		
		return rtspStream;
	}
	

	/**
	 * Wraps the configuration record from formatH264CodecConfig behind a five-byte header. Byte 0
	 * is (1 << 4) + 7 = 0x17 and bytes 1 to 4 are zero, the same header writeCodecConfig writes
	 * for video codec 7.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> pps, byte[] sei)
	{
		byte[] avcConfigPacket = null;
        byte[] avcCodecConfig = formatH264CodecConfig(sps, pps, sei);
		if (avcCodecConfig != null)
		{
		    // The header takes five bytes, so a 25-byte record gives a 30-byte packet.
		    avcConfigPacket = new byte[5 + avcCodecConfig.length];
		    
		    avcConfigPacket[0] = (byte)((1 << 4) + 7);

	        avcConfigPacket[1] = 0;
	        avcConfigPacket[2] = 0;
	        avcConfigPacket[3] = 0;
	        avcConfigPacket[4] = 0;
            
	        // The record is copied in right after the header.
	        System.arraycopy(avcCodecConfig, 0, avcConfigPacket, 5, avcCodecConfig.length);
		}	
		
		return avcConfigPacket;
	}
	
	
	
	/**
	 * Builds a decoder configuration record from one SPS, a list of PPS and optional profile
	 * bytes: version, three profile bytes, two fixed bytes, then the length-prefixed SPS, a PPS
	 * count and each length-prefixed PPS. The SPS and PPS list must be non-null, and the SPS needs
	 * at least four bytes unless sei supplies the profile bytes.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> pps, byte[] sei)
	{
	    byte[] buff = null;
	    
		// 8 header bytes, then the SPS plus one count byte, then 2 length bytes and the data for
		// each PPS; a 10-byte SPS and one 4-byte PPS give 8 + 11 + 6 = 25 bytes.
		int payloadSize = 1 + 7 + (sps.length + 1); 								
		for(byte[] ppsData:pps)
			payloadSize += 1+1 + ppsData.length;											
		
		buff = new byte[payloadSize];					
		int byp = 0;												

		// version
		buff[byp++] = 1;

	    // When sei has at least three bytes, those bytes are written in place of SPS bytes 1 to 3.
	    boolean isValid = false;										
	    if (sei != null)											
	    {	
	    	if (sei.length >= 3)
	    	{
	            	isValid = true;						
	    		buff[byp++] = sei[0];
	    		buff[byp++] = sei[1];
	    		buff[byp++] = sei[2];
	    	}						
	    } 
	    
	    if (!isValid)
	    {
	    	// SPS bytes 1 to 3 follow its first byte and fill the three profile slots.
	    	buff[byp++] = sps[1];
	    	buff[byp++] = sps[2];
	    	buff[byp++] = sps[3];
	    }
			
		// reserved bits and 4 byte NAL unit length
		buff[byp++] = -1;
		
		// reserved bits and one sps
		buff[byp++] = -31;
	    
		// Lengths are two bytes, high byte first, so only the low 16 bits of a length are kept.
		buff[byp++] = (byte) ((sps.length>>8)&0xff);
		buff[byp++] = (byte) (sps.length&0xff);
		
		// The SPS is copied whole, first byte included.
		System.arraycopy(sps, 0, buff, byp, sps.length);
		byp += sps.length;
		
		// pps cnt		
		buff[byp++] = (byte) (((pps.size()))&0x0ff);	
		
		// The count before this loop keeps only the low eight bits, so a list longer than 255
		// entries gets a wrapped count, although every entry is still written.
		for(byte[] ppsData:pps)
		{
		    // pps length
		    buff[byp++] = (byte) ((ppsData.length>>8)&0xff);
		    buff[byp++] = (byte) (ppsData.length&0xff);

			System.arraycopy(ppsData, 0, buff, byp, ppsData.length);
			byp += ppsData.length;
		}
		
		// byp now equals payloadSize, since the size formula counts the same bytes that were
		// written.
		return buff;
	}	
}
