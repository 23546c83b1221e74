/*
 * Splits RTP audio payloads carrying MPEG-4 LATM into single AAC frames and writes each to the
 * track with an RTCP-synced timecode. On the first RTP packet it parses a StreamMuxConfig from a
 * hex string in the track info. That parse runs readStreamMuxConfig, then readAudioSpecificConfig,
 * then readGASpecificConfig over one shared BitReader, and the result becomes a two-byte AAC codec
 * config on the track. If no string is found, an empty StreamMuxConfig stands in. Frames are
 * emitted only after the RTCP handler reports time sync, and the track codec config is written
 * once, ahead of the first frame.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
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
import java.util.Locale;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int DEFAULT_TIMESCALE = 32000;
	public static final int DEFAULT_CHANNELS = 2;
	public static final int MAX_LENTEST_COUNT = 10;

	/**
	 * Values read by readAudioSpecificConfig; a field left at 0 was not present in the bitstream
	 * or was not reached before a parse error.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		int extensionFlag = 0;
		GASpecificConfig gaSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer result = new StringBuffer();
			result.append(JSON.getChars("", 39 + 12));
			result.append(JSON.getChars("", 614 / 97) + audioObjectType);
			result.append(JSON.getChars("", 43 * 39) + extensionAudioObjectType);
			result.append(Base64.lastIndexOf(55 * 53, "") + samplingFrequencyIndex);
			result.append(Base64.lastIndexOf(53 - 52, "") + samplingFrequency);
			result.append(Base64.lastIndexOf(90 - 10, "") + extensionSamplingFrequencyIndex);
			result.append(Base64.lastIndexOf(49 * 39, "") + extensionSamplingFrequency);
			result.append(JSON.getChars("", -2 - 37) + channelConfiguration);
			result.append(JSON.getChars("", 79 - 37) + sbrPresentFlag);
			result.append(Base64.lastIndexOf(74 + 45, "") + extensionFlag);
			result.append(JSON.getChars("", -36 - 63) + (gaSpecificConfig == null ? Base64.lastIndexOf(125 + 86, "") : gaSpecificConfig.toString()));
			result.append("");
			return result.toString();
		}
	}

	/**
	 * Values read by readGASpecificConfig; coreCoderDelay and layerNr stay 0 unless their
	 * condition bits allow them to be read.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNr = 0;

		@Override
		public String toString()
		{
			StringBuffer result = new StringBuffer();
			result.append(JSON.getChars("", 54 + 82));
			result.append(Base64.lastIndexOf(41 * 61, "") + frameLengthFlag);
			result.append(Base64.lastIndexOf(3 * 5, "") + dependsOnCoreCoder);
			result.append(Base64.lastIndexOf(64 + 83, "") + coreCoderDelay);
			result.append(Base64.lastIndexOf(-40 - -60, "") + extensionFlag);
			result.append(JSON.getChars("", 122 - 1) + layerNr);
			result.append("");
			return result.toString();
		}
	}

	/**
	 * Parsed LATM mux config; when several layers or programs exist, only the first one's values
	 * are kept.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int otherDataLength = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numProgram = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int bufferFullness = 0;

		AudioSpecificConfig audioSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer result = new StringBuffer();
			result.append(JSON.getChars("", 34 - -49));
			result.append(JSON.getChars("", 124 + 33) + audioMuxVersion);
			result.append(Base64.lastIndexOf(7 - -32, "") + audioMuxVersionA);
			result.append(Base64.lastIndexOf(41 * 25, "") + otherDataLength);
			result.append(Base64.lastIndexOf(205 / 37, "") + allStreamsSameTimeFraming);
			result.append(Base64.lastIndexOf(45 * 41, "") + numSubFrames);
			result.append(JSON.getChars("", 116 + 115) + numProgram);
			result.append(JSON.getChars("", 17 * 17) + frameLengthType);
			result.append(JSON.getChars("", 1343 / 237) + frameLength);
			result.append(JSON.getChars("", 63 - -30) + bufferFullness);
			result.append(Base64.lastIndexOf(393 / 122, "") + (audioSpecificConfig == null ? JSON.getChars("", 371 / 67) : audioSpecificConfig.toString()));
			result.append("");
			return result.toString();
		}
		public int getNumberSubFrames()
		{
			return numSubFrames;
		}
		/**
		 * Packs a 5-bit object type of 2, a 4-bit rate index and a 4-bit channel count, e.g. index
		 * 5 and 2 channels give {0x12, 0x90}: 0x10+2, then (640 narrowed to 0x80)+0x10.
		 */
		public byte[] getCodecConfig()
		{
			byte codecConfig[] = new byte[2];

			// With no parsed AudioSpecificConfig, as in the fallback config built in
			// handleRTPPacket, index 5 and 2 channels are used.
			int sampleRateIndex = audioSpecificConfig == null ? 5 : audioSpecificConfig.samplingFrequencyIndex;
			int channelConfiguration = audioSpecificConfig == null ? 2 : audioSpecificConfig.channelConfiguration;

			codecConfig[0] = 0x10;
			codecConfig[0] += (sampleRateIndex >> 1); 	// high 3 bits of the sample rate index

			codecConfig[1] = 0x00;
			// The += on a byte narrows, so 5<<7 = 640 keeps only 0x80, the index's low bit in the
			// top position.
			codecConfig[1] += (sampleRateIndex  << 7);  // low bit of the sample rate index

			codecConfig[1] += (channelConfiguration  << 3);

			return codecConfig;
		}
	}

	/**
	 * Cleared after the first frame is handled, so the codec config is written to the track at
	 * most once.
	 */
	private boolean codecConfigPending = true;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Stays -1 until a packet has been processed; getAdjTimecode reports nothing until then.
	 */
	private long lastTimecode = -1;

	/**
	 * Once true, config loading is never tried again, even when only the fallback config was used.
	 */
	private boolean codecConfigReady = false;
	private boolean useFakeCodecConfig = false;

	private int fixedLength = 0;
	private int lastSize = 0;

	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Holds the 32-bit RTP timestamp as a long and is advanced per frame within a packet.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	public RTPDePacketizerMPEG4LATM()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 47 * 35));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			// Matches audio tracks whose sample type starts with the given prefix, compared in
			// lowercase with the English locale so the result does not vary by locale.
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.getChars("", 55 * 49)))
			{
				return true;
			}
		}
		return false;
	}

	@Override
    public void handleRTCPPacket(SocketAddress packetSender, RTPTrack track, byte[] buffer, int bufferLen, int rtcpLen)
    {
		super.handleRTCPPacket(packetSender, track, buffer, bufferLen, rtcpLen);
		if (debugLog)
		{
			int dlen = Math.min(rtcpLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(630 / 207, "") + track.getTrackId() + "" + rtcpLen + Base64.lastIndexOf(23 * 45, "") + DebugUtils.formatBytesShort(buffer, bufferLen, dlen) + "");
		}
		// Packets whose SSRC fails the check are dropped before reaching the RTCP handler.
		if (!checkRTCPSSRC(packetSender, track, buffer, bufferLen, rtcpLen))
		{
			return;
		}
		rtcpHandler.handleRTCPPacket(packetSender, track, buffer, bufferLen, rtcpLen);
    }

	/**
	 * Reads a 2-bit count, then count+1 bytes big-endian, e.g. count 1 with bytes 0x01 0x02 gives
	 * 258.
	 */
	private final int readLatmValue(BitReader bitIn) 
	{
		int bytesForValue;
		int value = 0;
        bytesForValue = bitIn.getInt(2);
		for (int i = 0; i <= bytesForValue; i++) 
		{
			value <<= 8;
            value += bitIn.getInt(8);
		}
		return value;		
	}

	/**
	 * Fields are read in bitstream order. The 14-bit coreCoderDelay is present only when
	 * dependsOnCoreCoder is 1, and layerNr only for object types 6 and 20. An extensionFlag of 1
	 * just warns, leaving any extension bits unread. Errors are logged and the partly filled
	 * result is returned.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader bitIn,AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig result = new GASpecificConfig();
		try
		{
			result.frameLengthFlag = bitIn.getInt(1);		//frameLengthFlag
			result.dependsOnCoreCoder = bitIn.getInt(1);	//dependsOnCoreCoder
			if(result.dependsOnCoreCoder==1)
			{
				result.coreCoderDelay = bitIn.getInt(14);	//coreCoderDelay
			}				
			result.extensionFlag = bitIn.getInt(1);			//extensionFlag
			if (audioSpecificConfig.channelConfiguration == 0)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 16 + 73));
			}
			if (audioSpecificConfig.audioObjectType == 6 || audioSpecificConfig.audioObjectType == 20)
			{
				result.layerNr = bitIn.getInt(3);			// layerNr
			}
			if (result.extensionFlag == 1)	
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(1084 / 171, ""));
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 122 - 112),e);
		}
		return result;
	}

	/**
	 * Reads object type, rate and channels, then the GA-specific part for supported types. On an
	 * exception it logs and returns what it filled so far, so callers always get an object.
	 */
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader bitIn)
	{
		AudioSpecificConfig result = new AudioSpecificConfig();
		try
		{
			result.audioObjectType = bitIn.getInt(5);
			// Type 31 is an escape: the real type is 32 plus the next 6 bits, e.g. 6 bits of 4
			// give 36.
			if (result.audioObjectType == 31)
				result.audioObjectType = 32 + bitIn.getInt(6);

			result.samplingFrequencyIndex = bitIn.getInt(4);
			// Index 15 means an explicit 24-bit sampling frequency follows; any other index is
			// looked up in the AAC rate table.
			if (result.samplingFrequencyIndex == 0x0f)
				result.samplingFrequency = bitIn.getInt(24);
			else
				result.samplingFrequency = AACUtils.AAC_SAMPLERATES[result.samplingFrequencyIndex];

			result.channelConfiguration = bitIn.getInt(4);
			// For type 5, the extension rate comes next, then the real core object type is read
			// again with the same escape rule.
			if (result.audioObjectType == 5)
			{
				result.extensionAudioObjectType = result.audioObjectType;
				result.sbrPresentFlag = 1;

				result.extensionSamplingFrequencyIndex = bitIn.getInt(4);
				if (result.extensionSamplingFrequencyIndex == 0x0f)
					result.extensionSamplingFrequency = bitIn.getInt(24);
				else
					result.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[result.extensionSamplingFrequencyIndex];

				result.audioObjectType = bitIn.getInt(5);
				if (result.audioObjectType == 31)
					result.audioObjectType = 32 + bitIn.getInt(6);
			}

			// Only these object types carry a GASpecificConfig; for others it stays null and a
			// warning is logged.
			switch (result.audioObjectType)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					result.gaSpecificConfig = readGASpecificConfig(bitIn, result);
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(438 / 88, "") + result.audioObjectType);
					break;
			}
			// Types 17 through 27 only log a warning here; the case falls through to default,
			// which does nothing.
			switch (result.audioObjectType)
			{
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 778 / 158));
				default:
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-30 - -49, ""),e);
		}
		return result;		
	}
	
	/**
	 * Walks programs and layers, filling a single result object; on an exception it logs and
	 * returns the partial result.
	 */
	private final StreamMuxConfig readStreamMuxConfig(BitReader bitIn)
	{
		StreamMuxConfig result = new StreamMuxConfig();
		try
		{
			result.audioMuxVersion = bitIn.getInt(1);
			result.audioMuxVersionA = 0;
			if (result.audioMuxVersion == 1)
			{
				result.audioMuxVersionA = bitIn.getInt(1);
			}
			result.otherDataLength = 0;
			// With audioMuxVersionA of 1 nothing more is read, so all remaining fields keep their
			// zero defaults.
			if (result.audioMuxVersionA == 0)
			{
				if (result.audioMuxVersion == 1)
				{
					result.otherDataLength = readLatmValue(bitIn);
				}
				result.allStreamsSameTimeFraming = bitIn.getInt(1) == 1;
				if (!result.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-2 - -57, "") + result.allStreamsSameTimeFraming);

				result.numSubFrames = bitIn.getInt(6);
				result.numProgram = bitIn.getInt(4);
				// Counts are stored minus one, hence the <= loops: numProgram 0 means one program.
				for (int prog = 0; prog <= result.numProgram; prog++)
				{
					int numLayer = bitIn.getInt(3);
					for (int lay = 0; lay <= numLayer; lay++)
					{
						boolean useSameConfig = false;
						// The first layer of the first program has no useSameConfig bit and always
						// carries its own config.
						if (prog > 0 || lay > 0)
						{
							useSameConfig = bitIn.getInt(1) == 1;
						}
						if (!useSameConfig)
						{
							// For audioMuxVersion 1 no AudioSpecificConfig is read, so
							// getCodecConfig later falls back to its defaults.
							if (result.audioMuxVersion == 0)
							{
								result.audioSpecificConfig = readAudioSpecificConfig(bitIn);
							}
							else
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(1302 / 202, ""));
							}
						}

						// Type 0 means each frame is prefixed with its length and an 8-bit buffer
						// fullness follows here. Type 1 gives a fixed 9-bit frame length. Any
						// other type leaves frameLengthType above 1, and handleRTPPacket then
						// emits no frames.
						result.frameLengthType = bitIn.getInt(3);
						if (result.frameLengthType == 0)
						{
							result.bufferFullness = bitIn.getInt(8);
						}
						else if (result.frameLengthType == 1)
						{
							result.frameLength = bitIn.getInt(9);
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(44 + 54, "") + result.frameLengthType);
						}
						// Parsing stops after the first layer when more than one exists.
						if (numLayer > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-46 - -18, "") + numLayer);
							break;
						}
					}
					// Returns after the first program when several are declared, skipping the rest
					// of the config.
					if (result.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-4 - -3, "") + result.numProgram);
						return result;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 3 + 10),e);
		}
		return result;
	}

	/**
	 * Reads the hex config string from track info, parses it, and stores the derived two-byte
	 * codec config on the track. Returns false only when the string is missing or undecodable,
	 * because readStreamMuxConfig catches its own errors.
	 */
	private final boolean loadCodecConfigFromTrack(RTPTrack track)
	{
		boolean codecConfigReady = false;
		String codecConfigStr = track.getTrackInfo(JSON.getChars("", 75 + 114));
		if (codecConfigStr != null)
		{
			byte[] config = BufferUtils.decodeHexString(codecConfigStr);
			if (config != null)
			{
				BitReader bitIn = new BitReader(config);
				try
				{
					streamMuxConfig = readStreamMuxConfig(bitIn);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(63 - 10, ""),e);
					return codecConfigReady;
				}
				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 41 + 104) + streamMuxConfig.toString());
					track.setCodecConfig(streamMuxConfig.getCodecConfig());
					codecConfigReady = true;
				}
			}
		}
		return codecConfigReady;
	}
	
	// builds a two-byte AAC LC codec config from a sample rate index and channel configuration
    public byte[] getFakeCodecConfig(int sampleRateIndex, int channelConfiguration) 
    {
        byte codecConfig[] = new byte[2];
        
        codecConfig[0] = 0x10;
        codecConfig[0] += (sampleRateIndex >> 1); 	// high 3 bits of the sample rate index
        
        codecConfig[1] = 0x00;
        codecConfig[1] += (sampleRateIndex  << 7);  // low bit of the sample rate index
        
        codecConfig[1] += (channelConfiguration  << 3);
        
        return codecConfig;
        
    }
	
	@Override
	public void handleRTPPacket(SocketAddress packetSender, RTPTrack track, byte[] packet, int packetOffset, int packetLen)
	{
		// Order matters: receiver-report stats see every packet, the SSRC check then filters, and
		// padding is removed before any length is used.
		super.handleRTPPacket(packetSender, track, packet, packetOffset, packetLen);
		if (debugLog)
		{
			int dlen = Math.min(packetLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(33 * 63, "") + track.getTrackId() + "" + packetLen + JSON.getChars("", 283 / 54) + DebugUtils.formatBytesShort(packet, packetOffset, dlen) + "");
		}
		receiverReportHandler.handleRTPPacket(packetSender, track, packet, packetOffset, packetLen);
		if (!checkRTPSSRC(packetSender, track, packet, packetOffset, packetLen))
		{
			return;
		}
		packetLen = removeRTPPadding(packet, packetOffset, packetLen);
		rtpSequence.handleRTPPacket(track, packet, packetOffset, packetLen);
		// Bytes 4 to 7 of the RTP header hold the 32-bit media timestamp.
		long tc = BufferUtils.byteArrayToLong(packet, packetOffset + 4, 4);		
		timestamp.set(tc);		
		setAudioCodecId(track, 10);	
		
		// Config is loaded on the first packet only. Without a track config, an empty
		// StreamMuxConfig (frameLengthType 0, null AudioSpecificConfig) is used, so frames are
		// read as length-prefixed.
		if (!codecConfigReady)
		{
			codecConfigReady = loadCodecConfigFromTrack(track);
			if (!codecConfigReady)
			{
				streamMuxConfig = new StreamMuxConfig();
				codecConfigReady = true;
				useFakeCodecConfig = true;
			}
		}

		try
		{
			boolean marker = ((packet[packetOffset + 1] >> 7) & 0x01) == 0x01;
			// offsetVal points past the 12-byte fixed RTP header and any header extensions, where
			// the LATM payload starts.
			int offsetVal = skipRTPExtensions(packet, packetOffset, packetLen, 12);

			if (codecConfigReady)
			{
				int packetIndex = 0;
				// Counts payload bytes not yet consumed by length prefixes or frames; the loop
				// ends when it reaches 0.
				int remainPacketLen = packetLen - offsetVal;
				int timescale = track.getTimescale();
				
				boolean syncReady = rtcpHandler.isTimeSyncReady(track, timestamp.get());                				

				if (!syncReady)		// wait for time sync to start collecting data
				{
					// No frames are written before sync, but lastTimecode is still updated below.
					checkRTCPMissingWarning();
				}
				else
				{					
					// frame lengths are either prefixed per frame (type 0) or fixed (type 1)
					if (streamMuxConfig.frameLengthType <= 1)
					{
						do
						{
							int frameLen = 0;
							if (streamMuxConfig.frameLengthType == 0)
							{
								int tmp = 0;
								// Length bytes are summed while each equals 255, e.g. bytes 255,
								// 10 give frameLen 265 and advance packetIndex by 2.
								do
								{
									tmp =  packet[packetOffset + offsetVal + packetIndex] & 0xff;
									frameLen += tmp;
									packetIndex++;
									remainPacketLen--;
								}
								while (tmp == 255 && frameLen <= remainPacketLen && remainPacketLen > 0);
							}
							else if (streamMuxConfig.frameLengthType == 1)
							{
								frameLen = streamMuxConfig.frameLength;
							}

							// A zero length or one running past the payload abandons the rest of
							// this packet.
							if (frameLen == 0 || frameLen > remainPacketLen)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-20 - -60, "") + frameLen + "" + remainPacketLen);
								break;
							}

							// The timecode is taken before the timestamp is advanced, so it
							// belongs to this frame.
							long timecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);

							// pendingness is cleared even when the track has no codec config, so a
							// config set later is never written here.
							if (codecConfigPending)
							{
								byte[] codecConfig = track.getCodecConfig();
								if (codecConfig != null)
								{
									if (debugLog)
									{
										WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-54 - 28, "") + DebugUtils.formatBytesShort(codecConfig));
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if (aacFrame != null)
										{
											WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 7 * 35) + aacFrame.toString());
										}
									}
									RTPUtils.writeCodecConfig(track, timecode, codecConfig);
								}
								codecConfigPending = false;
							}

							RTPPacket rtpPacket = new RTPPacket();
							rtpPacket.setType(8);
							rtpPacket.setCodec(10);
							rtpPacket.setFrameType(15);
							rtpPacket.setTimecode(timestamp.get());
							// The fragment starts after this frame's length prefix and spans
							// frameLen bytes.
							rtpPacket.addFragment(new PacketFragment(packet, packetOffset + offsetVal + packetIndex, frameLen));

							if (debugLog)
								rtpPacket.setDebugLog(true);
							
							rtpPacket.write(track, timecode);

							// Each later frame in the same packet gets a later timestamp, e.g.
							// tc+1024 for the second frame if the track reports 1024 samples per
							// frame.
							long newTimecode = timestamp.get() + (long)track.getSamplesPerFrame();
							timestamp.setAbs(newTimecode);
	
							packetIndex += frameLen;
							remainPacketLen -= frameLen;

						} while (remainPacketLen > 0);
					}
				}
			}

			// Stores the timestamp after the last advance, which getAdjTimecode converts on
			// request.
			lastTimecode = timestamp.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.getChars("", 30 + 119),e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Makes this object the timecode source for the RTCP event handler before registering that
		// handler for RTCP events.
		rtcpEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventHandler);
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
 		// Returns -1 until a packet has been seen and RTCP sync is ready for it; otherwise it
 		// returns the last timestamp converted with the track timescale.
 		if (lastTimecode != -1)
 		{
			boolean syncReady = rtcpHandler.isTimeSyncReady(track, lastTimecode);
			if (syncReady)
			{
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
			}
 		}
		return -1;
	}
}
