/*
 * Reassembles video frames from RTP packets that carry a 4-byte payload header followed by
 * optional atoms and then media bytes. An optional first atom holds a sample description; it is
 * collected across consecutive packets and parsed for codec configuration, which is stored on the
 * track. An optional second atom is skipped. The remaining bytes of each packet are appended as
 * fragments to a pending RTPPacket, which is sent when the RTP marker bit is set. A sequence gap
 * drops or flushes the pending frame and discards packets until the next marker. The timestamp of
 * the last accepted packet feeds getAdjTimecode for RTCP time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * <p>RTPDePacketizer that handles packetization of video data in a RTP packet into a set of AVC NAL packets.</p>
 */
public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    /**
     * Updated once per RTP packet; its longValue is the sequence number compared against
     * lastSequence and lastFragmentSequence.
     */
    private RTPSequence sequence = new RTPSequence();
    /**
     * Frame being assembled; null between frames and while waiting for a marker.
     */
    private RTPPacket packet = null;

    /**
     * Sample-description atom bytes gathered across packets, padding included; null when no
     * description is in progress.
     */
    private byte[] fragmentBuffer = null;
    /**
     * Sequence of the last piece added to fragmentBuffer, or -1 when none is in progress; only the
     * packet directly after it may extend the buffer.
     */
    private long lastFragmentSequence = -1L;
    /**
     * Guards only the copy-and-store in setCodecConfig.
     */
    private Object lock = new Object();
    /**
     * Timestamp of the last accepted packet, or -1 until a marker has been seen; getAdjTimecode
     * returns -1 while it is -1.
     */
    private long startTimecode = -1L;
    /**
     * Sequence of the last accepted packet, the baseline for gap detection; -1 until the first
     * marker.
     */
    private long lastSequence = -1L;
    /**
     * While true, every packet is discarded until one carries the marker bit; startup replaces the
     * initial value with the track's setting.
     */
    private boolean waitForFirstEnd = true;
    /**
     * Counts packets discarded while waiting and is shown only in the debug log; reset to 0 when a
     * gap restarts the wait.
     */
    private int packetCount = 0;
    private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
    /**
     * Holds the 32-bit RTP timestamp field of each packet, created with width 32.
     */
    private RolloverLong timestamp = new RolloverLong(32);
    /**
     * Latched true once configuration is stored here or the track reports it; after that,
     * description atoms are skipped without parsing.
     */
    private boolean codecConfigReceived = false;

    public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerProperties)
    {
    	super.init(rtpContext, depacketizerProperties);
		if (debugLog)
	    	WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", -11 - -26));
    }    

    /**
     * Determines if this de-packetizer should handle the data for a track
     * 
     * @return boolean true if this de-packetizer will handle the data for a track
     */
    public boolean canHandle(RTPTrack rtpTrack)
    {
		// Only video tracks are considered; the sample type is compared in lower case with a fixed
		// prefix.
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.getChars("", 61 - -25)))
				return true;
		}
		
		return false;
    }
    
    
 	public void handleRTCPPacket(SocketAddress sourceAddr, RTPTrack rtpTrack, byte[] buf,int inStartOff, int packetSize)
	{
 		super.handleRTCPPacket(sourceAddr, rtpTrack, buf, inStartOff, packetSize);

 		if (debugLog)
 			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(47 - -49, "") + rtpTrack.getTrackId() + "" + packetSize + JSON.getChars("", -57 - -41) + DebugUtils.formatBytesShort(buf, inStartOff, Math.min(packetSize,16)) + "");
 			
		// RTCP from an unexpected SSRC is dropped after the base class and the debug log have seen
		// it.
		if (!checkRTCPSSRC(sourceAddr, rtpTrack, buf, inStartOff, packetSize))
			return;
		
 		rtcpHandler.handleRTCPPacket(sourceAddr, rtpTrack, buf, inStartOff, packetSize);
	}
    
    public void setCodecConfig(RTPTrack rtpTrack, byte[] data, int offset, int length)
    {
    	synchronized(lock)
    	{
    		// Copies just the config slice, so the stored array holds no bytes of the caller's
    		// wider buffer.
    		byte[] avcConfig = new byte[length];
    		System.arraycopy(data, offset, avcConfig, 0, length);
    		rtpTrack.setCodecConfig(avcConfig);
    		codecConfigReceived = true;
    	}
    }
    
    protected boolean isCodecConfig(RTPTrack rtpTrack)
    {
    	// Asks the track only until a config is known; after that the cached flag answers.
    	if (!codecConfigReceived)
    		codecConfigReceived = rtpTrack.isCodecConfig();
    	return codecConfigReceived;
    }

    
    protected byte[] getCodecConfig(RTPTrack rtpTrack)
    {
    	return rtpTrack.getCodecConfig();
    }

	/**
	 * Builds a log prefix from the stream name, or fixed text when the track is null, followed by
	 * the current time formatted in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
	    String contextStr = "";
	    Date now = new Date();
 	    FastDateFormat shortTimeFormat = FastDateFormat.getInstance(JSON.getChars("", 851 / 232), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	    String trackId = rtpTrack == null ? JSON.getChars("", -57 + 125):rtpTrack.getStream().getStreamName();
	    contextStr = trackId + Base64.lastIndexOf(7 + 73, "") + shortTimeFormat.format(now) + JSON.getChars("", 63 * 57);
	    return contextStr;
	}
    
	/**
	 * Expects a fixed 4-byte tag, then records from offset 8, each with a 2-byte length (not
	 * counting its 4-byte head) and a 2-byte type. A matching record holds an atom with a 4-byte
	 * size and type; inside it, fixed fields are skipped to reach child atoms, and a matching
	 * child's body becomes the codec config.
	 */
	public void parsePayloadDescription(RTPTrack rtpTrack, byte[] data)
	{
		String packetHeader = "";
		if (data.length >= 4)
			packetHeader = BufferUtils.byteArrayToString(data, 0, 4);
		if (!packetHeader.equals(JSON.getChars("", 22 + 21)))
			return;
		
	    int atomPos = 8;
	    while(atomPos < data.length)
	    {
	    	int sampleTablePacketLength = BufferUtils.byteArrayToInt(data, atomPos, 2);
	    	String sampletablePayloadType = BufferUtils.byteArrayToString(data, atomPos+2, 2);
	    	try
	    	{
		    	if (sampletablePayloadType.equals(JSON.getChars("", 98 + 26)))
		    	{
		    		int sampleTablePayloadSize = BufferUtils.byteArrayToInt(data, atomPos+4, 4);
		    		// End of the atom, measured from its size field; it bounds the child-atom
		    		// loop.
		    		int nextPayloadPos = atomPos+4+sampleTablePayloadSize;
		    		String atomType = BufferUtils.byteArrayToString(data, atomPos+4+4, 4);
		    		if (atomType.equals(Base64.lastIndexOf(57 * 35, "")))
		    		{
		    			// offset relative to the start of the atom payload
		    			int pos = 8;
		    			
		    			pos += 4; //atom - atom_id(4)
		    			pos += 4; //level_id(2),profile_id(2)
		    			pos += 4; //reserved
		    			pos += 4; //reserved
		    			pos += 2; //picture_width(2)
		    			pos += 2; //picture_height(2)
		    			pos += 4; //h_res(4)
		    			pos += 4; //v_res(4)
		    			pos += 4; //frame_count(2), reserved(2)
		    			pos += 2; //name length and string.
		    			
		    			// The 42 bytes counted so far lead to the compressor-name length byte. The
		    			// child atoms then start at atomPos+12+78, because 42+32+4 = 78.
		    			int codec_name_len = BufferUtils.byteArrayToInt(data, atomPos+4+8+pos, 1);
		    			String codec_name = BufferUtils.byteArrayToString(data, atomPos+4+8+pos+1, codec_name_len);
		    			pos += 32; // compressor name: length byte and string, padded to 32 bytes
		    			
		    			pos += 4; // skip the fixed fields after the name: depth(2), color_table_id(2)
		    			
		    			pos = atomPos+4+8+pos;
		    			
		    			while(true)
		    			{
		    				int paramsize = BufferUtils.byteArrayToInt(data, pos, 4);
		    				// A child smaller than its own 8-byte header ends the scan, which also
		    				// prevents looping on a zero size.
		    				if (paramsize < 8)
		    					break;
		    				
		    				String paramType = BufferUtils.byteArrayToString(data, pos+4, 4);
		    				if (paramType.equals(Base64.lastIndexOf(23 - 37, "")))
		    					setCodecConfig(rtpTrack, data, pos+8, paramsize-8);
		    				pos+=paramsize;
		    				
		    			    if (pos >= nextPayloadPos)
		    			    	break;
		    			}
		    		}
		    	}
	    	}
	    	catch(Exception ex)
	    	{
	    		// A failure in one record is logged, and parsing moves on to the next record.
	    		WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.getChars("", 3 + 99), ex);
	    	}
	    	
	    	// The record's 4-byte head is added to the length it declares.
	    	atomPos += (sampleTablePacketLength+4);
	    	// Stops unless more than 4 bytes remain after the next record start.
	    	if (atomPos+4 >= data.length)
	    		break;
	    }
	}
    
    /**
     * Reads an incoming RTP packet and turns it into a set of outgoing RTMP packets
     */
    public void handleRTPPacket(SocketAddress sourceAddr, RTPTrack rtpTrack, byte[] buf,int inStartOff, int packetSize)
	{
		super.handleRTPPacket(sourceAddr, rtpTrack, buf, inStartOff, packetSize);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 61 * 45) + rtpTrack.getTrackId() + "" + packetSize + JSON.getChars("", 61 * 43) + DebugUtils.formatBytesShort(buf, inStartOff, Math.min(packetSize,16)) + "");
		
		// The receiver-report handler sees every packet, including those rejected by the SSRC
		// check below.
		receiverReportHandler.handleRTPPacket(sourceAddr, rtpTrack, buf, inStartOff, packetSize);
		
 		if (!checkRTPSSRC(sourceAddr, rtpTrack, buf, inStartOff, packetSize))
			return;

		// Padding is removed first, so the payload lengths computed later exclude it.
		packetSize = removeRTPPadding(buf, inStartOff, packetSize);

		sequence.handleRTPPacket(rtpTrack, buf, inStartOff, packetSize);
		// The RTP timestamp is bytes 4 to 7 of the fixed header.
		long newTimestamp = BufferUtils.byteArrayToLong(buf, inStartOff+4, 4);
		timestamp.set(newTimestamp);

		// The same codec id is given to the assembled packets.
		setVideoCodecId(rtpTrack, 7);

		try
		{
	        // The marker is the top bit of the second RTP header byte and ends a frame.
	        boolean marker = (buf[inStartOff+1]>>7 & 0x01) == 0x01;
	        // Offset from inStartOff past the 12-byte fixed header and any extension; the 4-byte
	        // payload header starts here.
	        int RTPheaderExtOff = skipRTPExtensions(buf, inStartOff, packetSize, 12);
			int payloadHeaderSize = 4;
			int nri = (buf[inStartOff+RTPheaderExtOff+0]>>2)&0x03;
			// F chooses the frame type, A says a description atom follows the header, V says a
			// second atom follows.
			boolean F = (buf[inStartOff+RTPheaderExtOff+0]>>1 & 0x01) == 0x01;
			boolean A = (buf[inStartOff+RTPheaderExtOff+0]&0x01) == 0x01;
			boolean V = (buf[inStartOff+RTPheaderExtOff+1]>>7 & 0x01) == 0x01;
			boolean P = (buf[inStartOff+RTPheaderExtOff+2]>>7 & 0x01) == 0x01;

			int offset = 0;
			if (A)
			{
				boolean AFlag = (buf[inStartOff+RTPheaderExtOff+payloadHeaderSize+0]>>7 & 0x01) == 0x01;
				boolean BFlag = (buf[inStartOff+RTPheaderExtOff+payloadHeaderSize+0]>>6 & 0x01) == 0x01;
				boolean Sflag = (buf[inStartOff+RTPheaderExtOff+payloadHeaderSize+0]>>5 & 0x01) == 0x01;
				boolean Uflag = (buf[inStartOff+RTPheaderExtOff+payloadHeaderSize+0]>>4 & 0x01) == 0x01;
				// Big-endian atom length from bytes 2 and 3, counting the atom's own 4-byte head,
				// which is why copies skip 4 bytes.
				int atom_length = (((buf[inStartOff+RTPheaderExtOff+payloadHeaderSize+2]&0xFF)<<8) + ((buf[inStartOff+RTPheaderExtOff+payloadHeaderSize+3]&0xFF)));
				
				// Rounds the atom up to a multiple of 4: a length of 10 gives extra 2 (12 bytes in
				// all), and a length of 12 gives 4, reset to 0.
				int extra = 4-atom_length %4;
				if (extra == 4)
					extra = 0;
				
				// A too-short or truncated atom discards any partial description and drops the
				// whole packet.
				if (atom_length < 4 || RTPheaderExtOff+payloadHeaderSize+atom_length+extra > packetSize)
				{
					fragmentBuffer = null;
					lastFragmentSequence = -1;
					return;
				}
				
				boolean endAtom = Uflag;
				if (!isCodecConfig(rtpTrack))
				{
					// A start flag begins a new buffer and replaces any partial one.
					if (Sflag)
					{
						fragmentBuffer = new byte[atom_length+extra-4];
						System.arraycopy(buf, inStartOff+RTPheaderExtOff+payloadHeaderSize+4, fragmentBuffer, 0, fragmentBuffer.length);
						lastFragmentSequence = sequence.longValue();
					}
					else
					{
						// A piece that does not directly follow the last one is ignored; later
						// pieces then fail this check too, until a new start piece arrives.
						if (fragmentBuffer != null && lastFragmentSequence != -1 && sequence.longValue() == lastFragmentSequence+1)
						{
							byte[] tmpBuf = new byte[fragmentBuffer.length+atom_length+extra-4];
							System.arraycopy(fragmentBuffer, 0, tmpBuf, 0, fragmentBuffer.length);
							System.arraycopy(buf, inStartOff+RTPheaderExtOff+payloadHeaderSize+4, tmpBuf, fragmentBuffer.length, atom_length+extra-4);
								
							fragmentBuffer = tmpBuf;
							
							lastFragmentSequence = sequence.longValue();
						}
					}

					// The end flag parses whatever has been gathered and clears the state for the
					// next description.
					if (endAtom)
					{
						if (fragmentBuffer != null)
						{
							parsePayloadDescription(rtpTrack, fragmentBuffer);
							fragmentBuffer = null;
						}
						lastFragmentSequence = -1;
					}
				}
				
				// The atom is stepped over whether or not it was parsed.
				offset = offset + (atom_length+extra);
			}
			
			if (V)
			{
				// The second atom uses the same length and padding rules and is skipped entirely.
				int atom_length = (((buf[inStartOff+RTPheaderExtOff+payloadHeaderSize+offset+2]&0xFF)<<8) + (buf[inStartOff+RTPheaderExtOff+payloadHeaderSize+offset+3]&0xFF));	
				int extra = 4-atom_length%4;
				if (extra == 4)
					extra = 0;
				offset = offset + (atom_length + extra);
			}

			if (waitForFirstEnd)
			{
				// A marker ends some frame, so the packet after it begins a clean one; the marker
				// packet itself is still discarded.
				if (marker)
				{
					startTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitForFirstEnd = false;
				}
				
				packetCount++;
				packet = null;
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.lastIndexOf(25 * 47, "")+packetCount);
					
				return;
			}

			long currSequence = sequence.longValue();
			// Any sequence other than lastSequence+1 is handled as a gap.
			if (lastSequence != -1 && lastSequence+1 != sequence.longValue())
			{
				boolean reset = false;
				// Duplicate or older packets are dropped without changing any state.
				if (currSequence <= lastSequence)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+JSON.getChars("", -26 - -1)+currSequence+Base64.lastIndexOf(58 - 15, "")+lastSequence);
					return;
				}
				else if (lastSequence+2 == sequence.longValue()) 
				{
					// a single packet was missed: start waiting for the end of the next frame unless a packet with another timecode is cached
					reset = true;
					if (debugLog)
					    WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+JSON.getChars("", 540 / 132)+currSequence+JSON.getChars("", 351 / 101)+lastSequence);
					if (startTimecode == -1 || packet == null || startTimecode == timestamp.get()) 
					{
						waitForFirstEnd = true;
						packetCount = 0;
					}
				}
				else
				{
					// Two or more packets missing always restart the wait.
					reset = true;
					waitForFirstEnd = true;
					packetCount = 0;
				    if (debugLog)
				    	WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.lastIndexOf(19 - -3, "")+currSequence+Base64.lastIndexOf(45 + 122, "")+lastSequence);
				}
				
				if (reset)
				{
					// send any incomplete packet data
					if (packet != null)
					{
						if (debugLog)
						    WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.lastIndexOf(21 * 19, ""));
						
						// A partial frame is sent with true, unlike the send triggered by a
						// marker.
						sendPacket(rtpTrack, packet, true);
					}
					packet = null;
				}

				// return if waiting for first end;
				if (waitForFirstEnd)
				{
					packet = null;
					return;		// lost packets
				}
			}
			
			// Every accepted packet moves both baselines forward.
			startTimecode = timestamp.get();
			lastSequence = sequence.longValue();

			if (debugLog)
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(9 * 47, "") + (packetSize-(RTPheaderExtOff+payloadHeaderSize+offset))+Base64.lastIndexOf(163 / 38, "")+timestamp + Base64.lastIndexOf(27 * 61, "") + marker + Base64.lastIndexOf(48 - 29, "") + sequence.longValue());

			// Fragments are added only when payload bytes remain after the headers and atoms.
			if (RTPheaderExtOff + payloadHeaderSize + offset < packetSize)
			{
				if (packet == null)
				{
					// The first fragment fixes the frame type: 1 when F is set, otherwise 2.
					int frameType = F ? 1 : 2; 
					packet = new RTPPacket();
					packet.setType(9);
					packet.setCodec(7);
					packet.setFrameType(frameType);
					packet.setTimecode(timestamp.get());
				}

				PacketFragment tmpBuf = new PacketFragment(buf, inStartOff + RTPheaderExtOff + payloadHeaderSize + offset, packetSize-(RTPheaderExtOff+payloadHeaderSize+offset));
				packet.addFragment(tmpBuf);
			}

			// A marker sends the frame even if this packet added no bytes.
			if (marker && packet != null)
			{
				sendPacket(rtpTrack, packet, false);
				packet = null;
			}
		}
		catch (Exception e)
		{
			// Errors such as reading past a short packet are logged, and the de-packetizer state
			// stays as it was.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.getChars("", 469 / 102),e);
		}
	}   

	public void startup(RTPTrack rtpTrack)
	{
		// Overrides the field's initial value, so the track decides whether output waits for a
		// first marker.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventListener.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a packet has been accepted and RTCP sync is ready for its timestamp;
	 * otherwise converts startTimecode using the track timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long adjTimecode = -1;
		if (startTimecode == -1 || !rtcpHandler.isTimeSyncReady(rtpTrack, startTimecode))
			return -1;
		adjTimecode = rtcpHandler.convertTimeSyncTimecode(startTimecode, rtpTrack.getTimescale());
		return adjTimecode;
	}
	
}
