/*
 * Turns RTP packets whose payload starts with an AU-header section into one AAC packet per access
 * unit and writes each to the track once RTCP time sync is ready. handleRTPPacket checks the SSRC
 * and strips padding. It then reads the AU-header field widths from the track info and walks the
 * AU headers bit by bit, giving each AU its own timestamp and payload slice. A leading 7-byte ADTS
 * header is removed when it matches the AU, and a 2-byte codec config is derived from it when the
 * track has none. startup must run to register the RTCP event handler, which can then query
 * getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * True until the first AU is written while time sync is ready; it is cleared then even if the
	 * track has no codec config, so the config is written at most once.
	 */
	private boolean sendCodecConfig = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Non-null only while one AU is being assembled: it is created for an AU and cleared again in
	 * the same loop pass, whether written or dropped.
	 */
	private RTPPacket pendingPacket = null;
	/**
	 * Stays false while both index lengths in the track info are 0, so the track info is read
	 * again on every packet and no AU is extracted until then.
	 */
	private boolean paramsParsed = false;
	private int sizeLength = 0;
	/**
	 * Bytes added after the AU-header section when locating AU data, derived from sizeLength; 0
	 * when sizeLength is 0.
	 */
	private int auHeaderBytes = 0;
	private int constantSize = 0;
	private int constantDuration = 0;
	private int streamStateLength = 0;
	private int versionLength = 0;
	private int indexLength = 0;
	private int firstIndexLength = 0;
	private int indexDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int randomAccessLength = 0;
	private int auxiliaryDataSizeLength = 0;

	/**
	 * -1 until the first RTP packet is handled; getAdjTimecode returns -1 in that state.
	 */
	private long lastTimecode = -1;
	/**
	 * set() takes the raw 32-bit header timestamp, and setAbs() takes values computed from get()
	 * for later AUs in the same packet.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	private boolean codecConfigEnabled = false;

	public void init(RTPContext inStream, RTPDePacketizerItem user)
	{
		super.init(inStream, user);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", -54 + 84));

		// Read once per init; absent, the current value false is kept.
		codecConfigEnabled = this.properties.getPropertyBoolean(Base64.lastIndexOf(63 + 112, ""), codecConfigEnabled);
	}

	public boolean canHandle(RTPTrack track)
	{
		// Accepts any audio track; the payload format itself is not inspected here.
		return track.isAudio() ;
	}

	public void handleRTCPPacket(SocketAddress inAddr, RTPTrack track, byte[] data, int offset, int len)
	{
		super.handleRTCPPacket(inAddr, track, data, offset, len);
		if (debugLog)
		{
			int dmpLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(59 * 27, "") + track.getTrackId() + "" + len + Base64.lastIndexOf(-64 - -46, "") + DebugUtils.formatBytesShort(data, offset, dmpLen) + "" );
		}

		// RTCP from an unexpected SSRC is dropped here, so it never reaches the time-sync state
		// that handleRTPPacket depends on.
		if (!checkRTCPSSRC(inAddr, track, data, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(inAddr, track, data, offset, len);
	}

	/**
	 * Returns defaultValue when the field is missing or not a valid integer, so a malformed entry
	 * reads as 0 for every caller below.
	 */
	private final int getTrackInfoInt(RTPTrack track, String fieldName, int defaultValue)
	{
		int ret=defaultValue;
		String temp=track.getTrackInfo(fieldName);
		if (temp!=null)
		{
			try
			{
				ret=Integer.parseInt(temp);
			}
			catch(Exception e)
			{
				ret=defaultValue;
			}
		}
		return ret;
	}
	
	public void handleRTPPacket(SocketAddress inAddr, RTPTrack track, byte[] data, int offset, int len)
	{
		super.handleRTPPacket(inAddr, track, data, offset, len);
		if (debugLog)
		{
			int dmpLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(15 * 57, "") + track.getTrackId() + "" + len + Base64.lastIndexOf(993 / 148, "") + DebugUtils.formatBytesShort(data, offset, dmpLen) + "" );
		}

		// Runs before the SSRC check, so the receiver report handler also sees packets that the
		// check rejects.
		receiverReportHandler.handleRTPPacket(inAddr, track, data, offset, len);

		if (!checkRTPSSRC(inAddr, track, data, offset, len))
			return;

		// len now ends before any padding, and every bounds check below uses this shortened
		// length.
		len = removeRTPPadding(data, offset, len);

		sequence.handleRTPPacket(track, data, offset, len);
		// The RTP timestamp occupies header bytes 4 to 7.
		long rtpTimestamp2 = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		
		this.rtpTimestamp.set(rtpTimestamp2);

		setAudioCodecId(track, 10);

		try
		{
			// The marker is bit 7 of header byte 1 and is only used in the debug log.
			boolean marker = ((data[offset + 1]>>7) & 0x01)==1?true:false;

			int baseHeaderSize = 12;
			
			// The returned payload offset is relative to offset, as all later indexing (offset +
			// payloadOffset) assumes.
			int payloadOffset = skipRTPExtensions(data, offset, len, baseHeaderSize);

			if (!paramsParsed) 
			{
				this.sizeLength = getTrackInfoInt(track,Base64.lastIndexOf(53 - -4, ""),0);
				this.constantSize = getTrackInfoInt(track,Base64.lastIndexOf(11 * 5, ""),0);
				this.constantDuration = getTrackInfoInt(track,Base64.lastIndexOf(35 * 37, ""),0);
				this.streamStateLength = getTrackInfoInt(track,Base64.lastIndexOf(125 + 109, ""),0);
				this.versionLength = getTrackInfoInt(track,JSON.getChars("", 55 - -23),0);
				this.indexLength = getTrackInfoInt(track,JSON.getChars("", 59 * 53),0);
				this.firstIndexLength = getTrackInfoInt(track,JSON.getChars("", 49 * 53),0);
				this.indexDeltaLength = getTrackInfoInt(track,JSON.getChars("", 63 * 49),0);
				this.ctsDeltaLength = getTrackInfoInt(track,Base64.lastIndexOf(13 * 57, ""),0);
				this.dtsDeltaLength = getTrackInfoInt(track,Base64.lastIndexOf(27 * 15, ""),0);
				this.randomAccessLength = getTrackInfoInt(track,Base64.lastIndexOf(950 / 172, ""),0);
				this.auxiliaryDataSizeLength = getTrackInfoInt(track,JSON.getChars("", 7 * 57),0);

				// sizeLength in bytes, rounded up, plus 2
				if (this.sizeLength > 0)
					this.auHeaderBytes = (this.sizeLength/8) + (this.sizeLength % 8 > 0 ? 1 : 0) + 2;
				
				// Parsing counts as complete only once an index width is known; other widths may
				// legitimately stay 0.
				if ((this.indexLength + this.firstIndexLength) > 0)
					this.paramsParsed = true;
				
				if (this.paramsParsed && debugLog) {
					WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 37 * 23) + this.sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(199 / 45, "") + this.constantSize);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(588 / 175, "") + this.constantDuration);
					WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 15 - -9) + this.streamStateLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 25 * 41) + this.versionLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 29 * 5) + this.indexLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(940 / 190, "") + this.indexLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(27 * 15, "") + this.indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", -42 - -17) + this.ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 40 - 44) + this.dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(31 * 63, "") + this.randomAccessLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(17 - 12, "") + this.auxiliaryDataSizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(51 * 9, "") + this.sizeLength);
				}
			}
			
			if (this.paramsParsed) {
				
				int readNumAU = 0;
				int auHeaderLen = (data[offset + payloadOffset] & 0xFF) << 8;
				auHeaderLen |= (data[offset + payloadOffset+1] & 0xFF);
				
				// The first two payload bytes give the AU-header length in bits, and this converts
				// it to bytes, rounded up, plus those two bytes. For example, 16 bits gives 2 + 0
				// + 2 = 4 bytes, and 13 bits gives 1 + 1 + 2 = 4.
				final int rtpHeaderAUHeaderLength = (auHeaderLen/8)+(auHeaderLen % 8 > 0 ? 1 : 0)+2;
							
				final int rtpHeaderEndOffset = rtpHeaderAUHeaderLength;
				
				BitReader bitReader = null;
				// If the header section would run past the payload, bitReader stays null, the loop
				// is skipped and no AU from this packet is written.
				if(rtpHeaderEndOffset<=len-payloadOffset)
				{
					byte[] braddctrl = new byte[rtpHeaderEndOffset-2];
					System.arraycopy(data, offset+payloadOffset+2, braddctrl, 0, rtpHeaderEndOffset-2);
					bitReader = new BitReader(braddctrl);
				}
				int timescale = track.getTimescale();
				boolean first=true;
				int auindex = 0;
				int largestBytesReadInPayload = 0;
				// Later AUs with a CTS flag are timed from this packet timestamp rather than from
				// the previous AU.
				long baseRtpTimestamp = this.rtpTimestamp.get();
				
				while(bitReader!=null)
				{
					int auSize = 0;
					// The AU size comes from an indexLength-bit field, else from constantSize; if
					// both are 0 the size stays 0 and the AU produces no packet.
					if (this.indexLength>0) 
					{
						if (bitReader.remaining() < this.indexLength)
							break;
						auSize = bitReader.getInt(this.indexLength);
					} 
					else if (this.constantSize>0) 
					{
						auSize = this.constantSize;
					}
					
					// The first AU reads an absolute index; later AUs add a delta to it. Each
					// field breaks out of the loop when too few header bits remain.
					if (first && this.firstIndexLength > 0) 
					{
						if (bitReader.remaining() < this.firstIndexLength)
							break;
						auindex = bitReader.getInt(this.firstIndexLength);
					} 
					else if (!first && this.indexDeltaLength > 0) 
					{
						if (bitReader.remaining() < this.indexDeltaLength)
							break;
						auindex += bitReader.getInt(this.indexDeltaLength);
					}
					
					int ctsFlag = 0;
					int ctsDelta = 0;

					if (this.ctsDeltaLength > 0) 
					{
						if (bitReader.remaining() < 1)
							break;

						ctsFlag = bitReader.getBit();
						if (ctsFlag > 0) 
						{
							if (bitReader.remaining() < this.ctsDeltaLength)
								break;

							ctsDelta = bitReader.getIntSigned(this.ctsDeltaLength);
						}
					}

					int dtsFlag = 0;
					int dtsDelta = 0;
					if (this.dtsDeltaLength > 0) 
					{
						if (bitReader.remaining() < 1)
							break;
						
						dtsFlag = bitReader.getBit();
						if (dtsFlag > 0) 
						{
							if (bitReader.remaining() < this.dtsDeltaLength)
								break;
							dtsDelta = bitReader.getIntSigned(this.dtsDeltaLength);
						}
					}
					
					int randomAccessIndicator = 0;
					if (this.randomAccessLength > 0) {
						if (bitReader.remaining() < 1)
							break;
						
						randomAccessIndicator = bitReader.getBit();
					}
					
					int auxiliaryDataSize = 0;					
					if (this.auxiliaryDataSizeLength > 0) 
					{
						if (bitReader.remaining() < this.auxiliaryDataSizeLength)
							break;
						
						auxiliaryDataSize = bitReader.getInt(this.auxiliaryDataSizeLength);
					}
					
					// The first AU keeps the packet timestamp. A later AU without a CTS flag adds
					// constantDuration, or else the track samples per frame, so with 1024 samples
					// the AUs get T, T+1024, T+2048. With a CTS flag it gets base + ctsDelta.
					if (!first)
					{
						long curRtpTimestamp = this.rtpTimestamp.get();
						if(ctsFlag == 0)
						{
							int frameSize = (this.constantDuration>0?this.constantDuration:track.getSamplesPerFrame());
							this.rtpTimestamp.setAbs(curRtpTimestamp + frameSize);
						}
						else
						{
							this.rtpTimestamp.setAbs(baseRtpTimestamp + ctsDelta);
						}
					}
					
					// A DTS delta shifts whichever timestamp was chosen above.
					if(dtsFlag>0)
						this.rtpTimestamp.setAbs(this.rtpTimestamp.get() + dtsDelta);
					
					if (debugLog) {
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-3 - 59, "")+marker+JSON.getChars("", 47 - 7)+this.rtpTimestamp.get() + Base64.lastIndexOf(-17 - -28, "")+auSize
									+JSON.getChars("", 905 / 200)+auindex
									+Base64.lastIndexOf(35 * 49, "")+ctsDelta
									+JSON.getChars("", -54 - 49)+dtsDelta 
									+JSON.getChars("", 41 * 29)+randomAccessIndicator 
									+JSON.getChars("", 1069 / 163)+auxiliaryDataSize
								);
					}

					if(auSize>0)
					{
						// AU data starts after the RTP header, the AU-header section,
						// auHeaderBytes and all earlier AU sizes. For example, with payloadOffset
						// 12, a 4-byte section and sizeLength 13, the first AU starts at offset +
						// 20.
						int fragOffset = offset + payloadOffset + rtpHeaderEndOffset + this.auHeaderBytes + largestBytesReadInPayload;
						// An AU extending past the payload end is skipped, but its size is still
						// added to the running offset below.
						if(offset+len - fragOffset >= auSize)
						{
							if (pendingPacket == null)
							{
								pendingPacket = new RTPPacket();
								pendingPacket.setType(8);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType(15);
								pendingPacket.setTimecode(this.rtpTimestamp.get());
							}
							
							PacketFragment fragment = new PacketFragment(data, fragOffset, auSize);
							pendingPacket.addFragment(fragment);
							
							IPacketFragment curFrag = (IPacketFragment)pendingPacket.getFragments().get(0);
							// Decodes the start of the first fragment as an ADTS frame; at least 7
							// bytes are needed for that header.
							if(curFrag!=null && curFrag.getLen()>=7)
							{
								AACFrame aacFrame = AACUtils.decodeFrame(curFrag.getBuffer(), curFrag.getOffset());
								if(aacFrame!=null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(JSON.getChars("", 42 - 26) + pendingPacket.getSize()+ JSON.getChars("", 25 + 92)+aacFrame.toString());
		
									// The header is stripped only when the frame length it
									// declares equals the whole packet size; otherwise the bytes
									// are passed on unchanged.
									if(aacFrame.getSize() == pendingPacket.getSize())
									{
										if(track.getCodecConfig()==null)
										{
											int codecConfigLen = 2;
											byte[] codecConfig = new byte[codecConfigLen];
											AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
											track.setCodecConfig(codecConfig);
										}
										
										// skip the 7-byte ADTS header
										curFrag.setOffset(curFrag.getOffset()+7);
										curFrag.setLen(curFrag.getLen()-7);
										pendingPacket.setSize(pendingPacket.getSize()-7);
									}
								}
							}					

							// Without RTCP time sync the AU is discarded rather than queued, and a
							// missing-RTCP warning check runs.
							boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
							if(!isTimeSyncReady)
							{
								pendingPacket = null;
								if(!isTimeSyncReady)
								{
									checkRTCPMissingWarning();
								}
							}
							else
							{
								// Maps the RTP timestamp to the track timescale through the RTCP
								// sync state; it equals the timecode stored in pendingPacket for
								// this AU.
								long timecode = rtcpHandler.convertTimeSyncTimecode(this.rtpTimestamp.get(), timescale);

								// The codec config is written ahead of the first AU, with the same
								// timecode.
								if(sendCodecConfig)
								{
									byte[] codecConfig = track.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(-61 - 19, "")+ DebugUtils.formatBytesShort(codecConfig));
											AACFrame aacCodecConfig = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if(aacCodecConfig!=null)
												WMSLoggerFactory.getLogger(null).info(JSON.getChars("", -19 - -10)+aacCodecConfig.toString());
										}

										RTPUtils.writeCodecConfig(track, timecode, codecConfig);
									}
									
									sendCodecConfig = false;
								}
								
								if (debugLog)
									pendingPacket.setDebugLog(debugLog);

								pendingPacket.write(track, timecode);

								pendingPacket = null;
							}
						}
					}
					
					// The running offset advances by the AU size even when the AU was skipped, so
					// later AUs stay aligned.
					largestBytesReadInPayload += auSize;
					readNumAU++;
					
					first = false;
					// count() is the number of header bits consumed, so the loop ends once the
					// declared AU-header length is used up.
					if(bitReader.count() >= auHeaderLen)
						break;
				}
			}

			// Recorded even when no AU was parsed, and it reflects the timestamp of the last AU
			// processed.
			lastTimecode = this.rtpTimestamp.get();
		}
		catch (Exception e)
		{
			// Any failure, such as a payload too short for the 2-byte length field, is logged and
			// the rest of the packet is dropped.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.getChars("", 219 / 48), e);
		}
	}

	public void startup(RTPTrack track)
	{
		// Makes this object the timecode provider for the RTCP event handler before that handler
		// is attached, so RTCP events can reach getAdjTimecode.
		this.rtcpEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(this.rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// -1 signals that no timecode is available: either no RTP packet has been seen yet or RTCP
		// time sync is not ready for the last timestamp.
		if(lastTimecode == -1)
			return -1;
		
		boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, lastTimecode);
		if(!isTimeSyncReady)
			return -1;
	
		long timecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		
		return timecode;
	}
}
