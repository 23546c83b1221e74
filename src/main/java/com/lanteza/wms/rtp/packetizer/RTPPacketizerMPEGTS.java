/*
 * Packetizes FLV-style audio and video packets into an MPEG-2 transport stream, optionally wrapped
 * in RTP, and sends it on a transport track. handleAMFPacket is the entry point. It reads stream
 * properties once and emits a PAT/PMT pair on a wall-clock interval. It queues audio frames in
 * WaitingAAC and writes each group as one PES. It converts length-prefixed H.264/H.265 NAL units
 * to start-code form, adding access unit delimiters and parameter sets where they are missing.
 * Every TS packet is laid out in the shared block buffer through startTSPacket, which sends a
 * block once it holds mpegtsPacketsPerBlock packets. extractStreamInfo sets the codec fields that
 * the PMT and the choice of PCR carrier depend on, and getDescribeInfo supplies the SDP.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds per-stream mutable state (the block buffer, continuity counters, codec configuration and
 * timecode history) with no synchronization, so one instance follows one stream's packets in
 * order.
 */
public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Queues audio frames as gather fragments until mpegtsAudioGroupCount frames are waiting. The
	 * first frame's timecode and PTS become the PES PTS, and byteCount becomes the PES payload
	 * length.
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		long firstPts = -1;
		long lastTimecode = -1;
		long lastPts = -1;
		int frameCount = 0;
		int byteCount = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		
		/**
		 * Runs after a group is written. firstPts and lastPts are not reset here, but they are
		 * overwritten by the next frame because firstTimecode returns to -1.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			byteCount = 0;
			fragments.clear();
		}		
	}
	
	public static final int TS_PACKETLEN = 188;						///< MPEG-TS Packet length
	public static final int TS_RTPHEADER = 12;						///< Length of RTP header
	/**
	 * 71 is 0x47, the byte every transport stream packet starts with.
	 */
	public static final int TS_SYNCBYTE  = 71;						///< Sync byte	

	/**
	 * Default milliseconds of wall-clock time between PAT/PMT pairs; copied into patInterval,
	 * which a stream property can override.
	 */
	public static final int PATINTERVAL = 1000;
	public static final int PCRINTERVAL = 36;

	protected RTPTrack transportTrack = null;
	/**
	 * -1 forces a PAT/PMT pair on the first call that finds a transport track.
	 */
	protected long lastPAT = -1;
	protected int patInterval = PATINTERVAL;

	
	/**
	 * Passed to fillPMT when the PMT is built.
	 */
	protected boolean disablePCRPID = false;


	/**
	 * Allocated fresh by startTSPacket for each new block, so every byte the packet writers skip
	 * stays zero.
	 */
	protected byte[] block = null;									///< Buffer of TS packets being assembled
	protected int pcount          = 0;								///< Packet count
	protected int pptr            = 0;								///< Iterates by TS_PACKETLEN through the buffer

	protected int videoPID = 0x100;								///< Video Datastream PID 	 /  Stream ID - 0xE0
	protected byte videoStreamID = (byte)0xE0;								///< Video Datastream PID 	 /  Stream ID - 0xE0
	/**
	 * FLV video codec id set only by extractStreamInfo; while it is -1, the audio packets carry
	 * the PCR and computePCR follows audio timecodes.
	 */
	protected int videoCodec = -1;

	protected int audioPID = 0x101;								///< Audio Datastream PID   /  Stream ID - 0xC0
	protected int dataPID = 0x102;
	protected byte audioStreamID = (byte)0xC0;
	protected int audioCodec = -1;
	/**
	 * AAC profile object type read by extractStreamInfo, used together with audioCodec to choose
	 * the PMT audio stream type.
	 */
	protected int audioObjectType = -1;
	
	/**
	 * Continuity counters: -1 makes the first packet on a PID use 1, and only the low four bits
	 * reach the TS header.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Shared by the PAT and the PMT and advanced once per pair.
	 */
	protected long patCCounter = 0;

	/**
	 * Decoded AAC sequence header. Raw AAC frames are dropped until it is set, and each frame
	 * resets its size before an ADTS header is built from it.
	 */
	protected AACFrame aacFrame = null;

	/**
	 * Parameter sets split from the last H.264 configuration record, spliced in front of keyframes
	 * that lack them.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;	
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	protected H265CodecConfigParts h265CodecConfigPart = null;	
	protected H265CodecConfigInfo h265CodecConfigInfo = null;

	/**
	 * Millisecond timecodes from which computePCR derives the PCR.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	
	/**
	 * Make the first PCR-carrying packet on each PID set the discontinuity flag as well (0x90
	 * rather than 0x10).
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	
	protected WaitingAAC waitingAAC = new WaitingAAC();
	protected boolean inited = false;

	// PROPERTIES
	protected int pcrBufferTime = 750;	// in ms
	protected boolean mpegtsFlushEveryPacket = false;
	/**
	 * Defaults equal TS_PACKETPERBLOCK and TS_AUDIOGROUPCOUNT; stream properties can change both
	 * on the first call.
	 */
	protected int mpegtsPacketsPerBlock = 7;
	protected int mpegtsAudioGroupCount = 3;
	/**
	 * When set, PES length fields are written as zero and video PES packets are no longer split at
	 * 0xFFF2 payload bytes.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	
	/**
	 * Sample rate and running sample position used for sample-accurate AAC PTS values; -1 means
	 * not yet synced.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;
	
	/**
	 * Explicit PMT stream types from properties; a negative value means the type is derived from
	 * the codec.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	
	protected int nalUnitLen = 4;
	
	public static final int TS_PACKETPERBLOCK = 7;
	public static final int TS_AUDIOGROUPCOUNT = 3;
	
	private boolean logEnabled = false;
	
	private String logPrefix = null;
	
	public RTPPacketizerMPEGTS()
	{
		super();
		
		// 33 is the static RTP payload type for MPEG-2 transport streams.
		this.sdpTypeId= 33;
	}

	/**
	 * Advances pptr to the next free 188-byte slot in block. When no block exists or it already
	 * holds mpegtsPacketsPerBlock packets, the full block is sent and a new one started, so a full
	 * block is stamped with the timestamp passed by the call that begins the following packet.
	 */
	private final void startTSPacket(OutputStream outputstream, RTPTrack rtpTrack, long duration)
	{
		if (this.block != null && this.pcount < mpegtsPacketsPerBlock)
		{
			this.pcount++;
			this.pptr += TS_PACKETLEN;
		}
		else
		{
			if (this.block != null)
			{
				this.sendBlock(outputstream, rtpTrack, false, duration, false);
			}

			// Room for the RTP header is reserved at the front so that sendBlock can fill it in
			// place.
			this.block = new byte[(isRTPWrapped?TS_RTPHEADER:0) + mpegtsPacketsPerBlock * TS_PACKETLEN];
			this.pcount= 1;
			this.pptr  = (isRTPWrapped?TS_RTPHEADER:0);
		}
	}

	/**
	 * Sends whatever packets the current block holds and drops the block, so the next
	 * startTSPacket allocates a new one.
	 */
	private final void flushBlock(OutputStream outputstream, RTPTrack rtpTrack, boolean stampBlock, long duration, boolean isVideo)
	{
		if (this.block != null)
		{
			this.sendBlock(outputstream, rtpTrack, stampBlock, duration, isVideo);
		}
		this.block = null;
	}	

	/**
	 * Sends only the pcount packets written so far; a partly filled block goes out short rather
	 * than padded.
	 */
	private final void sendBlock(OutputStream outputstream, RTPTrack rtpTrack, boolean stampBlock, long duration, boolean marker)
	{
		if (this.block != null)
		{
			if (isRTPWrapped) {
				long ssrc = rtpTrack.getSSRC();
				
				// duration is a 90 kHz timestamp here; marker is true only when flushBlock is
				// called after a video packet.
				fillHeader(block, marker, sequence, duration , ssrc, sdpTypeId);
				sequence++;
			}
			

			int blockLen = (isRTPWrapped?TS_RTPHEADER:0)+pcount * TS_PACKETLEN;
			rtpTrack.sendRTPMessage(outputstream, block, 0, blockLen);
		}
	}

	/**
	 * Writes the PAT and then the PMT, each in its own TS packet within the current block. The
	 * returned count is added into the caller's writeLen.
	 */
	private final int writePATPMT(OutputStream outputstream, IMediaStream stream, RTPTrack rtpTrack, long duration)
	{
		int blockSize = 0;

		// Each table starts a new TS packet, so a full block may be sent before the PAT is placed.
		startTSPacket( outputstream, transportTrack, duration);	
		blockSize += TS_PACKETLEN;

		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		blockSize += TS_PACKETLEN;
		
		
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);
		
		// Stream types set by properties replace the codec-derived ones.
		if (this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;
		
		if (this.videoStreamType >= 0)
			videoStreamType = this.videoStreamType;
		
		if (logEnabled)
			logInfo(Base64.lastIndexOf(-29 - 53, "") + (videoStreamType&0xff) + Base64.lastIndexOf(39 * 59, "") + (audioStreamType&0xff));

		startTSPacket(outputstream, transportTrack, duration);
		blockSize += TS_PACKETLEN;

		// The PMT lists the video and audio PIDs with the stream types chosen above.
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, disablePCRPID, videoPID, audioPID, videoStreamType, audioStreamType);
		blockSize += TS_PACKETLEN;

		patCCounter ++;
		
		return blockSize;
	}

	/**
	 * Picks the last video timecode when a video codec is known, otherwise the last audio
	 * timecode, and returns it minus pcrBufferTime in milliseconds, wrapping values below zero.
	 */
	private final long computePCR()
	{
		long len = -1;
		
		if (videoCodec != -1)
			len = lastVideoTimecode;
		else
			len = lastAudioTimecode;
		
		// No timecode yet counts as 0, which then takes the wrap branch.
		if (len < 0) 
			len = 0;
		
		// wrap below zero around the 33-bit PTS range (in ms)
		if (len >= pcrBufferTime)
			len = len - pcrBufferTime;
		else
			len = 95443717L - (pcrBufferTime - len); 
		
		// Example with pcrBufferTime 750: a timecode of 10000 gives 9250, and a timecode of 500
		// gives 95443717 - 250 = 95443467.
		lastPCRTimecode = len;
		
		return len;
	}
	
	/**
	 * Converts one FLV audio (type 8) or video (type 9) packet into TS packets in the current
	 * block and returns the bytes of TS packets started. Nothing is written until a transport
	 * track exists. The block is sent only when it fills or, with mpegtsFlushEveryPacket, at the
	 * end of each call.
	 */
	@Override
	public int handleAMFPacket(OutputStream outputstream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket videoPacket, long duration)
	{
		int writeLen =  0; 
		// duration carries the packet timecode in milliseconds; times 90 gives 90 kHz ticks, so
		// 1000 ms becomes 90000.
		long pts = duration * 90;
		
		// Timestamp for the final flush; it is updated to the PTS of the last packet written.
		long lastBlockPts = pts;

		// Properties are read once per instance. inited is set even when there is no stream or
		// there are no properties, and the defaults then stay.
		if (!inited)
		{
			if (stream == null)
				stream = rtpTrack.getRTPStream().getStream();
			
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					// PROPERTIES
					pcrBufferTime = props.getPropertyInt(JSON.getChars("", 7 - -16), pcrBufferTime);
					pcrBufferTime = props.getPropertyInt(JSON.getChars("", 22 - -58), pcrBufferTime);
					mpegtsPacketsPerBlock = props.getPropertyInt(Base64.lastIndexOf(123 - 14, ""), mpegtsPacketsPerBlock);	
					mpegtsAudioGroupCount = props.getPropertyInt(Base64.lastIndexOf(76 - 11, ""), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(JSON.getChars("", 773 / 202), mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean(JSON.getChars("", 33 + 75), debugAACTimecodes);

					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.lastIndexOf(492 / 77, ""), mpegtsAlwaysSendZeroPacketLen);

					moreAccurateTimecodes = props.getPropertyBoolean(JSON.getChars("", 1 + 42), moreAccurateTimecodes);

					// OVERRIDES
					videoPID = props.getPropertyInt(Base64.lastIndexOf(55 * 23, ""), videoPID);
					videoStreamID =(byte)(props.getPropertyInt(JSON.getChars("", 614 / 92), videoStreamID)&0xff);
					videoStreamType = props.getPropertyInt(JSON.getChars("", -3 - 52), videoStreamType);

					audioPID = props.getPropertyInt(Base64.lastIndexOf(108 + 29, ""), audioPID);
					audioStreamID =(byte)(props.getPropertyInt(Base64.lastIndexOf(1388 / 210, ""), audioStreamID)&0xff);
					audioStreamType = props.getPropertyInt(JSON.getChars("", 42 - 43), audioStreamType);
					
					patInterval = props.getPropertyInt(JSON.getChars("", 983 / 220), patInterval);
					disablePCRPID = props.getPropertyBoolean(Base64.lastIndexOf(36 + 12, ""), disablePCRPID);

					logEnabled = props.getPropertyBoolean(JSON.getChars("", 756 / 232), logEnabled);
					if (logEnabled)
						logInfo(JSON.getChars("", 867 / 125));

					if (mpegtsFlushEveryPacket)
						logInfo(Base64.lastIndexOf(988 / 163, "") + mpegtsFlushEveryPacket);

				}
			}
			
			inited = true;
		}


		long nowTime = System.currentTimeMillis();

		// Looked up on the RTP stream until found; while it is missing, no TS data is written and
		// the method returns 0.
		if (transportTrack == null)
			transportTrack = rtpTrack.getRTPStream().getTrack(JSON.getChars("", 51 * 45));

		// The PAT/PMT interval is measured in wall-clock milliseconds, not media time.
		if (transportTrack != null && (lastPAT == -1 || nowTime - lastPAT > patInterval))
		{
			lastPAT = nowTime;
			writeLen += writePATPMT(outputstream, stream, rtpTrack, pts);	
		}


		int packetType = videoPacket.getType();

		processPacket:
		{
			if (transportTrack == null)
				break processPacket;

			rtpTrack.getRTPStream();

			// Packets shorter than two bytes lack the codec byte and packet-type byte read next.
			if (videoPacket.getSize() < 2)
				break processPacket;

			int firstByte = videoPacket.getFirstByte();
			int secondByte = videoPacket.getSecondByte();


			if (packetType == 8) 
			{
				byte[] dataBytes = videoPacket.getData();
				int dataSize = videoPacket.getSize();

				// This local value shadows the audioCodec field that extractStreamInfo sets for
				// the PMT.
				int audioCodec = FLVUtils.getAudioCodec(firstByte);

				// AAC: 0 is the sequence header, 1 is raw data
				if (audioCodec == 10 && secondByte != 1)
				{
					if (secondByte == 0)
					{
						// The AAC configuration starts after the two FLV audio header bytes.
						aacFrame = AACUtils.decodeAACCodecConfig(dataBytes, 2);
						if (logEnabled && aacFrame != null)
							logInfo(Base64.lastIndexOf(33 + 122, "") + aacFrame.toString());
					}
					// Sequence headers, and any other non-raw AAC packet type, produce no output.
					break processPacket;
				}

				if (audioCodec == 10 && aacFrame == null)
					break processPacket;

				if (audioCodec == 10)
				{
					// Predicts this frame's position by adding one frame's sample count to the
					// previous position. The predicted time is used only while it stays within 1
					// ms of the packet timecode.
					if (moreAccurateTimecodes)
					{
						if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
						{
							// Example: at 44100 Hz, position 44100 plus 1024 samples gives 45124
							// samples, or 1023.2 ms, which rounds to 1023.
							long aacAudioTimecode = lastAACTimecode + aacFrame.getSampleCount();
							
							double aacMilliseconds = aacAudioTimecode * 1000.0 / lastAACSampleRate;
							
							long lastAAC = Math.round(aacMilliseconds);
							int diff = (int)Math.abs(lastAAC - duration);

							if (debugAACTimecodes)
								logInfo(JSON.getChars("", 396 / 98) + diff + JSON.getChars("", 74 + 88) + lastAAC + "" + duration + "" + lastAACSampleRate);
								
							if (diff <= 1)
							{
								// delta OK: use the sample-accurate timecode
								pts = Math.round((double)(aacAudioTimecode * 90000L) / lastAACSampleRate);
								
								// If the packet timecode is 1023, diff is 0 and the PTS becomes
								// round(45124 * 90000 / 44100) = 92090 instead of 1023 * 90 =
								// 92070.
								lastAACTimecode = aacAudioTimecode;
							}
							else
							{
								// Drift beyond 1 ms resyncs the sample position to the packet
								// timecode, and this frame keeps the millisecond-based PTS.
								lastAACTimecode = Math.round(duration * (long)lastAACSampleRate / 1000.0);
								if (debugAACTimecodes)
									logInfo(Base64.lastIndexOf(720 / 228, "") + diff + JSON.getChars("", 63 * 41) + lastAACTimecode);
							}
						}
						else
						{
							// First frame, or a new sample rate: start counting from the packet
							// timecode.
							lastAACSampleRate = aacFrame.getSampleRate();
							
							lastAACTimecode = Math.round(duration * (long)lastAACSampleRate / 1000.0);
						}
					}
					
					// The ADTS frame length covers the 7-byte header plus the raw data after the 2
					// FLV header bytes.
					aacFrame.setSize(dataSize-2 + 7);

					byte[] adtsHeaderBytes = new byte[7];
					AACUtils.frameToDTSBuffer(aacFrame, adtsHeaderBytes, 0);
					
					// The header and the raw data are queued as separate fragments that reference
					// the packet's array without copying its bytes.
					waitingAAC.fragments.add(new PacketFragment(adtsHeaderBytes, 0, adtsHeaderBytes.length));
					waitingAAC.byteCount += adtsHeaderBytes.length;

					waitingAAC.fragments.add(new PacketFragment(dataBytes, 2, dataSize-2));
					waitingAAC.byteCount += dataSize-2;

					waitingAAC.frameCount++;

					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = duration;
						waitingAAC.firstPts = pts;
					}

					waitingAAC.lastTimecode = duration;
					waitingAAC.lastPts = pts;
				}
				else if (audioCodec == 2 || audioCodec == 1)
				{
					// Audio codecs 1 and 2 are queued without extra headers, with only the one FLV
					// header byte dropped.
					waitingAAC.fragments.add(new PacketFragment(dataBytes, 1, dataSize-1));
					waitingAAC.byteCount += dataSize-1;

					waitingAAC.frameCount++;
					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = duration;
						waitingAAC.firstPts = pts;
					}

					waitingAAC.lastTimecode = duration;
					waitingAAC.lastPts = pts;						
				}
				else
				{
					break processPacket;
				}

				// Example: with mpegtsAudioGroupCount 3, the first two frames only queue, and the
				// third writes one PES carrying all three.
				if (waitingAAC.frameCount < mpegtsAudioGroupCount)
					break processPacket;

				lastAudioTimecode = waitingAAC.firstTimecode;

				int totalLen = waitingAAC.byteCount;
				// Audio PES packets carry a PTS only, set to the first queued frame's PTS.
				long firstPtsDts = waitingAAC.firstPts;
				boolean hasDts = false;
				int accodecBytesWritten = 0;

				// Walks the queued fragments in order, removing each one as it is exhausted.
				PacketFragment currentFragment = waitingAAC.fragments.remove(0);
				int currGatherOffset = 0;
				int currGatherOffsetBase = currentFragment.getOffset();
				int currGatherLen = currentFragment.getLen();
				byte[] currGatherBuffer = currentFragment.getBuffer();

				boolean firstTSPacket = true;
				boolean needsPcr = false;
				long pcr = firstPtsDts;
				// without video the audio stream carries the PCR
				if (this.videoCodec == -1)
				{
					// Audio carries the PCR only when extractStreamInfo saw no video codec, and
					// only in the first TS packet of each group.
					pcr = computePCR();
					needsPcr = true;
				}

				// One pass per TS packet until every queued byte is written.
				do 
				{
					int packetPos = 0;
					lastBlockPts = firstPtsDts;
					startTSPacket(outputstream, transportTrack, lastBlockPts);
					writeLen += TS_PACKETLEN;

					block[pptr+packetPos] = (byte)TS_SYNCBYTE;
					packetPos++;
					// 0x40 sets payload_unit_start on the packet that opens the PES; the top five
					// PID bits share this byte.
					block[pptr+packetPos] = (byte)((firstTSPacket ? 0x40 : 0) + (0x1F & audioPID >> 8));
					packetPos++;
					block[pptr+packetPos] = (byte)(audioPID & 0xFF);
					packetPos++;
					if (audioCCounter == -1)
						audioCCounter = 1;
					else
						audioCCounter++;
					// 0x10 means payload only. The adaptation-field bit 0x20 is ORed in later when
					// padding or a PCR is needed.
					block[pptr+packetPos] = (byte)(0x10 + (audioCCounter & 0x0F));
					packetPos++;

					int pesHeaderLen = 0;
					// 9 bytes of PES header plus a 5-byte PTS, so 14 bytes in the first packet.
					if (firstTSPacket)
						pesHeaderLen = 9 + (hasDts ? 10 : 5);

					int payloadLen = TS_PACKETLEN - packetPos - pesHeaderLen;
					if (payloadLen > totalLen - accodecBytesWritten)
						payloadLen = totalLen - accodecBytesWritten;

					if (needsPcr)
					{
						// Adaptation field of 8 bytes: length, flags and 6 PCR bytes. Example:
						// first packet with 621 queued bytes leaves 188 - 4 - 14 - 8 = 162 payload
						// bytes and no fill.
						block[pptr+3] |= 0x20;
						int adaptHdrLen = 8;
						int pcrPayloadLen = TS_PACKETLEN - packetPos - pesHeaderLen - adaptHdrLen;
						if (pcrPayloadLen > totalLen - accodecBytesWritten)
							pcrPayloadLen = totalLen - accodecBytesWritten;
						int fillLen = TS_PACKETLEN - (packetPos + pcrPayloadLen + pesHeaderLen + adaptHdrLen);
						if (fillLen < 0)
							fillLen = 0;

						// The length excludes its own byte, so it is 7 plus any stuffing.
						block[pptr+packetPos] = (byte)(adaptHdrLen - 1 + fillLen & 0xFF); // adaption header length
						packetPos++;
						// 0x10 is the PCR flag, and 0x80 adds the discontinuity indicator on the
						// very first audio packet.
						block[pptr+packetPos] = (byte)(isFirstAudioPacket ? 0x90 : 0x10);
						packetPos++;

						// computePCR works in milliseconds, and times 90 converts to the 90 kHz
						// PCR base.
						long pcrValue = pcr * 90;
						if (logEnabled)
							logInfo(JSON.getChars("", 33 - -48) + pcrValue);

						// 33-bit PCR base, reserved bits and zero extension
						byte[] pcrBytes = BufferUtils.longToByteArray(pcrValue << 7);
						// After the shift by 7, bytes 3 to 7 of the long (in the big-endian order
						// this indexing implies) hold the 33-bit base in their top bits. 126 sets
						// the six reserved bits, and the sixth PCR byte stays zero from the fresh
						// block, giving a zero extension.
						block[pptr+packetPos+4] = (byte)((pcrBytes[7] & 0x80) + 126);
						block[pptr+packetPos+3] = (byte)(pcrBytes[6] & 0xFF);
						block[pptr+packetPos+2] = (byte)(pcrBytes[5] & 0xFF);
						block[pptr+packetPos+1] = (byte)(pcrBytes[4] & 0xFF);
						block[pptr+packetPos+0] = (byte)(pcrBytes[3] & 0xFF);
						packetPos += 6;

						if (fillLen > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+packetPos, fillLen);
							packetPos += fillLen;
						}

						payloadLen = TS_PACKETLEN - packetPos - pesHeaderLen;
						if (payloadLen > totalLen - accodecBytesWritten)
							payloadLen = totalLen - accodecBytesWritten;
					}
					else if (packetPos + payloadLen + pesHeaderLen < TS_PACKETLEN)
					{
						// Pads a short packet with an adaptation field. Example: 50 bytes left in
						// a later packet gives padLen 134, written as length 133, a zero flags
						// byte and 132 fill bytes.
						int padLen = TS_PACKETLEN - (packetPos + payloadLen + pesHeaderLen);
						block[pptr+3] |= 0x20;
						if (padLen > 1)
						{
							padLen--;
							block[pptr+packetPos] = (byte)(padLen & 0xFF);
							packetPos++;
							block[pptr+packetPos] = 0;
							packetPos++;
							if (--padLen > 0)
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+packetPos, padLen);
							packetPos += padLen;
						}
						else
						{
							// Only one byte to fill: an adaptation field of length zero.
							block[pptr+packetPos] = 0;
							packetPos++;
						}
					}

					needsPcr = false;

					// The PES start code prefix 00 00 01 is followed by the stream id.
					if (firstTSPacket)
					{
						block[pptr+packetPos] = (byte)0x00;
						packetPos++;
						block[pptr+packetPos] = (byte)0x00;
						packetPos++;
						block[pptr+packetPos] = (byte)0x01;
						packetPos++;
						block[pptr+packetPos] = audioStreamID;
						packetPos++;

						int ptsDtsLen = hasDts ? 10 : 5;
						// The PES length counts the 3 flag/length bytes, the PTS and the payload.
						// Example: 621 payload bytes give 629.
						int pesPacketPayloadLen = (totalLen + ptsDtsLen + 3);
						if (this.mpegtsAlwaysSendZeroPacketLen)
							pesPacketPayloadLen = 0;

						BufferUtils.intToByteArray(pesPacketPayloadLen, block, pptr+packetPos, 2);
						packetPos += 2;

						// 0x80 holds the required '10' marker bits; 0x80 in the next byte flags a
						// PTS alone, and 0xC0 flags a PTS and a DTS.
						block[pptr+packetPos] = (byte)0x80;
						packetPos++;
						block[pptr+packetPos] = (byte)(hasDts ? 0xC0 : 0x80);
						packetPos++;
						block[pptr+packetPos] = (byte)ptsDtsLen;
						packetPos++;

						long ptsValue = firstPtsDts;
						if (logEnabled)
							logInfo(JSON.getChars("", 25 * 33) + ptsValue);

						// PTS
						block[pptr+packetPos+4] = (byte)(((ptsValue & 0x7F) << 1) + 1);
						ptsValue = ptsValue >> 7;
						block[pptr+packetPos+3] = (byte)(ptsValue & 0xFF);
						ptsValue = ptsValue >> 8;
						block[pptr+packetPos+2] = (byte)(((ptsValue & 0x7F) << 1) + 1);
						ptsValue = ptsValue >> 7;
						block[pptr+packetPos+1] = (byte)(ptsValue & 0xFF);
						block[pptr+packetPos+0] = (byte)(((ptsValue >> 8 & 0x07) << 1) + 1 + (hasDts ? 0x30 : 0x20));
						// The 33-bit PTS is split 3/15/15 with a marker bit after each part and
						// prefix 0x20 (0x30 when a DTS follows). Example: 90000 encodes as 21 00
						// 05 BF 21.
						packetPos += 5;

						if (hasDts)
						{
							// DTS
							long dtsValue = firstPtsDts;
							block[pptr+packetPos+4] = (byte)(((dtsValue & 0x7F) << 1) + 1);
							dtsValue = dtsValue >> 7;
							block[pptr+packetPos+3] = (byte)(dtsValue & 0xFF);
							dtsValue = dtsValue >> 8;
							block[pptr+packetPos+2] = (byte)(((dtsValue & 0x7F) << 1) + 1);
							dtsValue = dtsValue >> 7;
							block[pptr+packetPos+1] = (byte)(dtsValue & 0xFF);
							block[pptr+packetPos+0] = (byte)(((dtsValue >> 8 & 0x07) << 1) + 1 + (hasDts ? 0x10 : 0x20));
							packetPos += 5;
						}
					}

					// ACODEC
					do
					{
						// Copies from the current fragment, capped by the space left in the packet
						// and the bytes left in the fragment; a fragment may span packets.
						int payloadWriteLen = payloadLen;
						if (payloadWriteLen > currGatherLen - currGatherOffset)
							payloadWriteLen = currGatherLen - currGatherOffset;

						System.arraycopy(currGatherBuffer, currGatherOffsetBase+currGatherOffset, block, pptr+packetPos, payloadWriteLen);

						currGatherOffset += payloadWriteLen;
						packetPos += payloadWriteLen;
						accodecBytesWritten += payloadWriteLen;
						payloadLen -= payloadWriteLen;

						if (currGatherOffset >= currGatherLen)
						{
							currGatherOffset = 0;

							if (waitingAAC.fragments.size() > 0)
							{
								currentFragment = waitingAAC.fragments.remove(0);
								currGatherOffsetBase = currentFragment.getOffset();
								currGatherLen = currentFragment.getLen();
								currGatherBuffer = currentFragment.getBuffer();
							}
						}

					} while(packetPos < TS_PACKETLEN && accodecBytesWritten < totalLen);

					firstTSPacket = false;
					isFirstAudioPacket = false;

				} while (accodecBytesWritten < totalLen);

				// Resets the queue so the next frame starts a new group with a fresh first
				// timecode.
				waitingAAC.clear();
			}
			
			if (packetType == 9) 
			{
				// Set before computePCR runs, so a video frame's PCR trails its own timecode by
				// pcrBufferTime.
				lastVideoTimecode = duration;

				
				// This local value shadows the videoCodec field that extractStreamInfo sets.
				int videoCodec = FLVUtils.getVideoCodec(firstByte);

				byte[] dataBytes = videoPacket.getData();
				int dataSize = videoPacket.getSize();

				// Configuration records are stored for later keyframes and produce no TS output
				// themselves.
				if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
				{
					if (secondByte == 0)
					{
						switch(videoCodec)
						{
						case 7:
							// The record starts after the five FLV video header bytes.
							h264CodecConfigPart = H264Utils.breakApartAVCC(dataBytes, 5, dataSize-5);
							h264CodecConfigInfo = H264Utils.decodeAVCC(dataBytes, 5);
							break;
						case 12:
							h265CodecConfigPart = H265Utils.breakApartHVCC(dataBytes, 5, dataSize-5);
							h265CodecConfigInfo = H265Utils.decodeHVCC(dataBytes, 5);
							break;
						default:
							break;
						}
					}
				}
				else
				{
					// With a composition offset the PTS moves ahead and a DTS is written. Example:
					// timecode 1000 with offset 80 gives DTS 90000 and PTS 97200.
					int videoCTSOffset = FLVUtils.getVideoTimecodeOffset(dataBytes);
					long dtsPts = duration * 90;
					long ptsPts = videoCTSOffset == 0 ? dtsPts : (duration+videoCTSOffset) * 90;
					boolean hasDts = videoCTSOffset != 0;

					List<PacketFragment> fragments = new ArrayList<PacketFragment>();
					// One start-code array is shared by every NAL fragment of the frame.
					byte[] start = new byte[]{0x00, 0x00, 0x00, 0x01};

					// NAL units follow the five FLV header bytes, each prefixed by a length of
					// nalUnitLen bytes taken from the codec configuration, or 4 bytes without one.
					int nalStartPos = 5;
					int nalUnitLen = 4;

					if (h264CodecConfigInfo != null)
						nalUnitLen = h264CodecConfigInfo.getNALUnitLen();
					else if (h265CodecConfigInfo != null)
						nalUnitLen = h265CodecConfigInfo.getNALUnitLen();

					boolean sawSPS = false;
					boolean sawPPS = false;
					boolean sawVPS = false;
					boolean sawAUD = false;


					int currentFragmentLen = 0;
					int nalCount = 0;
					// Rewrites length-prefixed NAL units as start-code-prefixed fragments. Parsing
					// stops at a zero, negative or overrunning length.
					while (nalStartPos + nalUnitLen <= dataSize)
					{
						int nalLen = BufferUtils.byteArrayToInt(dataBytes, nalStartPos, nalUnitLen);

						nalStartPos += nalUnitLen;

						if  (nalLen <= 0 || (nalStartPos + nalLen) > dataSize) 
							break;

						int nalType = 0;
						
						switch(videoCodec)
						{
						case 7:
							// The H.264 NAL type is the low five bits: 7 is SPS, 8 is PPS and 9 is
							// an access unit delimiter.
							nalType = dataBytes[nalStartPos] & 0x1F; 
						    if (nalType == 7) 
						        sawSPS = true; 
						    else if (nalType == 8) 
						    	sawPPS = true; 
						    else if (nalType == 9) 
						    	sawAUD = true;
							
							break;
						case 12:

							// The H.265 NAL type is bits 1 to 6 of the first header byte: 32 is
							// VPS, 33 is SPS, 34 is PPS and 35 is an access unit delimiter.
							nalType = (dataBytes[nalStartPos] >> 1 & 0x3F);
							
						    if (nalType == 32) 
						        sawVPS = true; 
						    else if (nalType == 33) 
								sawSPS = true; 
							else if (nalType == 34) 
								sawPPS = true; 
							else if (nalType == 35) 
								sawAUD = true;
							
							break;
						default:
							break;
						}

						fragments.add(new PacketFragment(start, 0, start.length));
						fragments.add(new PacketFragment(dataBytes, nalStartPos, nalLen));

						// currentFragmentLen totals the Annex B bytes, which is the video data to
						// be split into PES packets.
						currentFragmentLen += nalLen+start.length;

						nalCount++;

						nalStartPos = nalStartPos + nalLen;
						if (nalStartPos >= dataSize) 
							break;

					}

					int frameType = FLVUtils.getFrameType(firstByte);

					int frameReferenceByte;
					// The delimiter byte is pic_type shifted left by 5 plus the stop bit 0x10, so
					// 0x10, 0x30 and 0x50 give types 0, 1 and 2.
					if (frameType == 1)
						frameReferenceByte = 0x10;
					else if (frameType == 3)
						frameReferenceByte = 0x50;
					else
						frameReferenceByte = 0x30;

					// Index in fragments at which the delimiter and parameter sets are spliced, so
					// they end up ahead of the frame's own NAL units.
					int lastInsertByte = 0;
					
					
					if (!sawAUD)
					{
						switch(videoCodec)
						{

						case 7:
							// 00 00 00 01 start code, NAL byte 0x09 and the type byte; index 0 of
							// the array stays zero.
							byte[] h264DelimeterBytes = new byte[6];
							h264DelimeterBytes[3] = 0x01;
							h264DelimeterBytes[4] = (byte)(0x09); // access unit delimiter
							h264DelimeterBytes[5] = (byte)frameReferenceByte;

							fragments.add(lastInsertByte, new PacketFragment(h264DelimeterBytes, 0, h264DelimeterBytes.length));
							lastInsertByte++;
							currentFragmentLen += h264DelimeterBytes.length; 
							nalCount++;
							break;
						case 12:

							// The H.265 delimiter has a two-byte NAL header (0x46 0x01) before the
							// same type byte.
							byte[] h265DelimeterBytes = new byte[7];
							h265DelimeterBytes[3] = 0x01;
							h265DelimeterBytes[4] = 0x46; // access unit delimiter
							h265DelimeterBytes[5] = 0x01;
							h265DelimeterBytes[6] = (byte)frameReferenceByte;

							fragments.add(lastInsertByte, new PacketFragment(h265DelimeterBytes, 0, h265DelimeterBytes.length));
							lastInsertByte++;
							currentFragmentLen += h265DelimeterBytes.length; 
							nalCount++;
							break;
						default:
							break;
						}
						
						
					}
					else
					{
						// The frame's own delimiter is taken to fill the first start-code/NAL
						// pair, so inserted parameter sets go after it.
						lastInsertByte = lastInsertByte + 2;
					}

					switch(videoCodec)
					{
					case 7:
						
						// Only keyframes (frame type 1) get missing parameter sets from the stored
						// configuration, each with its own start code.
						if (frameType == 1 && (!sawSPS || !sawPPS))
						{
							if (frameType == 1)
							{
								if (!sawSPS)
								{
									if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
									{
										byte[] spsStart = new byte[]{0x00, 0x00, 0x00, 0x01};
										fragments.add(lastInsertByte, new PacketFragment(spsStart, 0, spsStart.length));
										lastInsertByte++;
										fragments.add(lastInsertByte, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
										lastInsertByte++;
										
										currentFragmentLen += h264CodecConfigPart.sps.length + spsStart.length;
										nalCount++;
									}
								}
								else
								{
									// SPS already present: step past a start-code/NAL pair so the
									// PPS lands after it.
									lastInsertByte = lastInsertByte + 2;	
								}
							}
							
							if (frameType == 1)
							{
								if (!sawPPS)
								{
									if (h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
									{
										for(byte[] pps: h264CodecConfigPart.ppss)
										{
											byte[] ppsStart = new byte[]{0x00, 0x00, 0x00, 0x01};
											fragments.add(lastInsertByte, new PacketFragment(ppsStart, 0, ppsStart.length));
											lastInsertByte++;
											fragments.add(lastInsertByte, new PacketFragment(pps, 0, pps.length));
											lastInsertByte++;
											
											currentFragmentLen += pps.length + ppsStart.length;
											nalCount++;
										}
									}
								}
								else
								{
									lastInsertByte = lastInsertByte + 2;
								}
							}
						}
						
						
						
						break;
					case 12:

						// Same as H.264, with the VPS first and then every SPS and PPS held in the
						// stored H.265 configuration.
						if (frameType == 1 && (!sawVPS || !sawSPS || !sawPPS))
						{							
							if (frameType == 1)
							{
								if (!sawVPS)
								{
									if (h265CodecConfigPart != null && h265CodecConfigPart.vps != null)
									{
										byte[] spsStart = new byte[]{0x00, 0x00, 0x00, 0x01};
										fragments.add(lastInsertByte, new PacketFragment(spsStart, 0, spsStart.length));
										lastInsertByte++;
										fragments.add(lastInsertByte, new PacketFragment(h265CodecConfigPart.vps, 0, h265CodecConfigPart.vps.length));
										lastInsertByte++;
										
										currentFragmentLen += h265CodecConfigPart.vps.length + spsStart.length;
										nalCount++;
									}									
								}
								else
								{
									lastInsertByte = lastInsertByte + 2;	
								}
							}
							
							if (frameType == 1)
							{
								if (!sawSPS)
								{
									if (h265CodecConfigPart != null && h265CodecConfigPart.psps != null)
									{
										for(byte[] psp: h265CodecConfigPart.psps)
										{
											byte[] pspStart = new byte[]{0x00, 0x00, 0x00, 0x01};
											fragments.add(lastInsertByte, new PacketFragment(pspStart, 0, pspStart.length));
											lastInsertByte++;
											fragments.add(lastInsertByte, new PacketFragment(psp, 0, psp.length));
											lastInsertByte++;
											
											currentFragmentLen += psp.length + pspStart.length;
											nalCount++;
										}
									}
								}
								else
								{
									lastInsertByte = lastInsertByte + 2;	
								}
							}

							if (frameType == 1)
							{
								if (!sawPPS)
								{
									if (h265CodecConfigPart != null && h265CodecConfigPart.ppss != null)
									{
										for(byte[] pps: h265CodecConfigPart.ppss)
										{
											byte[] ppsStart = new byte[]{0x00, 0x00, 0x00, 0x01};
											fragments.add(lastInsertByte, new PacketFragment(ppsStart, 0, ppsStart.length));
											lastInsertByte++;
											fragments.add(lastInsertByte, new PacketFragment(pps, 0, pps.length));
											lastInsertByte++;
											
											currentFragmentLen += pps.length + ppsStart.length;
											nalCount++;
										}
									}
								}
								else
								{
									lastInsertByte = lastInsertByte + 2;
								}								
							}
							
						}
												
						break;
					default:
						break;
					}

					// A frame with no usable NAL units and no inserted delimiter writes nothing.
					if (nalCount > 0)
					{
						int byteLenWritten = 0;

						PacketFragment currentFragment = fragments.remove(0);
						int currGatherOffset = 0;
						int currGatherOffsetBase = currentFragment.getOffset();
						int currGatherLen = currentFragment.getLen();
						byte[] currGatherBuffer = currentFragment.getBuffer();

						// Computed once per frame and repeated in the first packet of each PES the
						// frame is split into.
						long firstPCR = computePCR();

						int pesPacketNo = 0;					
						// 0xFFF2 is 65522, so a PES length of payload plus 10 DTS/PTS bytes plus 3
						// is at most 65535 and fits the two-byte field.
						int maxPacketPayloadLen = 0xFFF2;
						if (this.mpegtsAlwaysSendZeroPacketLen)
							maxPacketPayloadLen = 0x7FFFFFFF;
						
						// One pass per PES; large frames are split into several PES packets, each
						// opened by a PCR packet.
						do
						{
							boolean firstTSPacket = true;
							boolean needsPcr = true;
							int pesBytesWritten = 0;

							// This PES carries whatever remains of the frame, up to the maximum.
							int pesPacketPayloadLen = currentFragmentLen - byteLenWritten;
							
							if (pesPacketPayloadLen > maxPacketPayloadLen)
								pesPacketPayloadLen = maxPacketPayloadLen;
							
							pesPacketNo++;

							do {
								int packetPos = 0;
								lastBlockPts = pts;
								startTSPacket(outputstream, transportTrack, lastBlockPts);
								writeLen += TS_PACKETLEN;

								block[pptr+packetPos] = (byte)TS_SYNCBYTE;
								packetPos++;
								block[pptr+packetPos] = (byte)((firstTSPacket ? 0x40 : 0) + (0x1F & videoPID >> 8));
								packetPos++;
								block[pptr+packetPos] = (byte)(videoPID & 0xFF);
								packetPos++;
								
								if (videoCCounter == -1)
									videoCCounter = 1;
								else
									videoCCounter++;
								block[pptr+packetPos] = (byte)(0x10 + (videoCCounter & 0x0F));
								packetPos++;

								int pesHeaderLen = 0;
								if (firstTSPacket)
									pesHeaderLen = 9 + (hasDts ? 10 : 5);

								int payloadLen = TS_PACKETLEN - packetPos - pesHeaderLen;
								if (payloadLen > pesPacketPayloadLen - pesBytesWritten)
									payloadLen = pesPacketPayloadLen - pesBytesWritten;

								if (needsPcr)
								{
									block[pptr+3] |= 0x20;
									int adaptHdrLen = 8;
									int pcrPayloadLen = TS_PACKETLEN - packetPos - pesHeaderLen - adaptHdrLen;
									if (pcrPayloadLen > pesPacketPayloadLen - pesBytesWritten)
										pcrPayloadLen = pesPacketPayloadLen - pesBytesWritten;
									int fillLen = 0;
									// Stuffing is added only when the remaining PES data cannot
									// fill the packet after the 8-byte adaptation field.
									if (packetPos + pcrPayloadLen + pesHeaderLen + adaptHdrLen < TS_PACKETLEN)
										fillLen = TS_PACKETLEN - (packetPos + pcrPayloadLen + pesHeaderLen + adaptHdrLen);

									block[pptr+packetPos] = (byte)(adaptHdrLen - 1 + fillLen & 0xFF); // adaption header length
									packetPos++;
									// 0x40 adds the random access indicator on keyframes.
									block[pptr+packetPos] = (byte)((isFirstVideoPacket ? 0x90 : 0x10) | (frameType == 1 ? 0x40 : 0));
									packetPos++;

									long pcrValue = firstPCR * 90;
									if (logEnabled)
										logInfo(Base64.lastIndexOf(108 + 71, "") + pcrValue);

									// 33-bit PCR base, reserved bits and zero extension
									byte[] pcrBytes = BufferUtils.longToByteArray(pcrValue << 7);
									block[pptr+packetPos+4] = (byte)((pcrBytes[7] & 0x80) + 126);
									block[pptr+packetPos+3] = (byte)(pcrBytes[6] & 0xFF);
									block[pptr+packetPos+2] = (byte)(pcrBytes[5] & 0xFF);
									block[pptr+packetPos+1] = (byte)(pcrBytes[4] & 0xFF);
									block[pptr+packetPos+0] = (byte)(pcrBytes[3] & 0xFF);
									packetPos += 6;

									if (fillLen > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+packetPos, fillLen);
										packetPos += fillLen;
									}

									payloadLen = TS_PACKETLEN - packetPos - pesHeaderLen;
									if (payloadLen > pesPacketPayloadLen - pesBytesWritten)
										payloadLen = pesPacketPayloadLen - pesBytesWritten;
								}
								else if (packetPos + payloadLen + pesHeaderLen < TS_PACKETLEN)
								{
									int padLen = TS_PACKETLEN - (packetPos + payloadLen + pesHeaderLen);
									
									block[pptr+3] |= 0x20;

									if (padLen > 1)
									{	
										padLen--;
										block[pptr+packetPos] = (byte)(padLen & 0xFF);
										packetPos++;
										block[pptr+packetPos] = 0;
										packetPos++;
										if (--padLen > 0)
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+packetPos, padLen);
										packetPos += padLen;
									}
									else
									{
										block[pptr+packetPos] = 0;
										packetPos++;
									}
								}

								needsPcr = false;

								if (firstTSPacket)
								{
									block[pptr+packetPos] = (byte)0x00;
									packetPos++;
									block[pptr+packetPos] = (byte)0x00;
									packetPos++;
									block[pptr+packetPos] = (byte)0x01;
									packetPos++;
									block[pptr+packetPos] = videoStreamID;
									packetPos++;

									int pesDataLen = hasDts ? 10 : 5;
									// The PES length is this PES's share of the frame plus 3 plus
									// the PTS/DTS bytes.
									int pesPacketLen = (pesPacketPayloadLen + pesDataLen + 3);								
									
									if (this.mpegtsAlwaysSendZeroPacketLen)
										pesPacketLen = 0;
									
									// Reports lengths too large for the two-byte field written
									// next.
									if (pesPacketLen >= 65536)
									{
										System.out.println(Base64.lastIndexOf(-21 - 33, "") + pesPacketLen);
									}
									BufferUtils.intToByteArray(pesPacketLen, block, pptr+packetPos, 2);
									packetPos += 2;	

									// 0x84 sets the data alignment indicator in the first PES of a
									// frame only.
									block[pptr+packetPos] = (byte)(pesPacketNo > 1 ? 0x80 : 0x84); 
									packetPos++;

									block[pptr+packetPos] = (byte)(hasDts ? 0xC0 : 0x80); 
									packetPos++;

									block[pptr+packetPos] = (byte)pesDataLen;
									packetPos++;

									long ptsValue = ptsPts;
									if (logEnabled)
										logInfo(JSON.getChars("", 38 + 68) + ptsValue);

									// PTS
									block[pptr+packetPos+4] = (byte)(((ptsValue & 0x7F) << 1) + 1);
									ptsValue = ptsValue >> 7;
									block[pptr+packetPos+3] = (byte)(ptsValue & 0xFF);
									ptsValue = ptsValue >> 8;
									block[pptr+packetPos+2] = (byte)(((ptsValue & 0x7F) << 1) + 1);
									ptsValue = ptsValue >> 7;
									block[pptr+packetPos+1] = (byte)(ptsValue & 0xFF);
									block[pptr+packetPos+0] = (byte)(((ptsValue >> 8 & 0x07) << 1) + 1 + (hasDts ? 0x30 : 0x20));
									packetPos += 5;

									// The DTS follows with prefix 0x10 in the same 3/15/15 layout.
									if (hasDts)
									{
										// DTS
										long dtsValue = dtsPts;
										block[pptr+packetPos+4] = (byte)(((dtsValue & 0x7F) << 1) + 1);
										dtsValue = dtsValue >> 7;
										block[pptr+packetPos+3] = (byte)(dtsValue & 0xFF);
										dtsValue = dtsValue >> 8;
										block[pptr+packetPos+2] = (byte)(((dtsValue & 0x7F) << 1) + 1);
										dtsValue = dtsValue >> 7;
										block[pptr+packetPos+1] = (byte)(dtsValue & 0xFF);
										block[pptr+packetPos+0] = (byte)(((dtsValue >> 8 & 0x07) << 1) + 1 + (hasDts ? 0x10 : 0x20));
										packetPos += 5;
									}
								}

								// Stops at the end of the packet, the end of this PES, or the end
								// of the frame.
								do
								{
									int payloadWriteLen = payloadLen;
									if (payloadWriteLen > currGatherLen - currGatherOffset)
										payloadWriteLen = currGatherLen - currGatherOffset;

									System.arraycopy(currGatherBuffer, currGatherOffsetBase+currGatherOffset, block, pptr+packetPos, payloadWriteLen);

									currGatherOffset += payloadWriteLen;
									packetPos += payloadWriteLen;
									byteLenWritten += payloadWriteLen;
									payloadLen -= payloadWriteLen;
									pesBytesWritten += payloadWriteLen;

									if (currGatherOffset >= currGatherLen)
									{
										currGatherOffset = 0;

										if (fragments.size() > 0)
										{
											currentFragment = fragments.remove(0);
											currGatherOffsetBase = currentFragment.getOffset();
											currGatherLen = currentFragment.getLen();
											currGatherBuffer = currentFragment.getBuffer();
										}
									}

								} while(packetPos < TS_PACKETLEN && pesBytesWritten < pesPacketPayloadLen && byteLenWritten < currentFragmentLen);	

								firstTSPacket = false;
								isFirstVideoPacket = false;
							} while (pesBytesWritten < pesPacketPayloadLen && byteLenWritten < currentFragmentLen);

						} while (byteLenWritten < currentFragmentLen);
					}

				}
			}
		}

		
		// Sends a partly filled block at the end of each call that wrote something; the RTP marker
		// bit is set only after video packets.
		if (transportTrack != null && writeLen > 0 && mpegtsFlushEveryPacket)
		{
			flushBlock(outputstream, transportTrack, false, lastBlockPts, packetType == 9);	
		}

		return writeLen;
	}

	/**
	 * Writes nothing and returns 0. Buffered packets leave only when a block fills or through the
	 * mpegtsFlushEveryPacket flush.
	 */
	@Override
	public int flushPackets(OutputStream outputstream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}




	/**
	 * Records codec ids from sample packets. Until this has run, videoCodec and audioCodec stay
	 * -1, which drives the PMT stream types and makes audio carry the PCR.
	 */
	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket videoPacket, AMFPacket audioPacket)
	{

		if (videoPacket != null)
		{
			// The first packet is tested for the audio type (8) despite its parameter name.
			if (videoPacket.getType() == 8)
			{
				audioCodec = FLVUtils.getAudioCodec(videoPacket);
				if (audioCodec == 10)
				{
					// The AAC configuration, read past two header bytes, supplies the profile
					// object type for the PMT audio stream type.
					if (audioPacket != null && audioPacket.getSize() > 2)
					{
						byte[] audioPacketData = audioPacket.getData();
						if (audioPacketData != null)
						{
							AACFrame f = AACUtils.decodeAACCodecConfig(audioPacketData, 2);
							if (f != null)
								audioObjectType = f.getProfileObjectType();
						}
					}
				}

				if (logEnabled)
					logInfo(JSON.getChars("", 68 + 49) + audioCodec + Base64.lastIndexOf(422 / 115, "")+audioObjectType);

			}
			else if (videoPacket.getType() == 9)
			{
				videoCodec = FLVUtils.getVideoCodec(videoPacket);
			}
		}
	}

	
	
	/**
	 * Returns the describe info
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket dataPacket, AMFPacket audioPacket, int analyzeFrames, int analyzeTimeMillis)
	{
		StringBuffer sdp = new StringBuffer();

		// 90000 Hz matches the 90 kHz PTS values used as RTP timestamps in sendBlock.
		int timecodeScale = 90000;

		try
		{
			// On failure the error is logged and the describe info carries an empty SDP string.
			sdp.append(Base64.lastIndexOf(1180 / 178, "") + sdpTypeId + JSON.getChars("", 868 / 184) + timecodeScale + JSON.getChars("", 394 / 114));
		}
		catch(Exception e)
		{
			logError(JSON.getChars("", 7 * 17), e);
		}

		RTPDescribeInfo ret = new RTPDescribeInfo();
		ret.setSDPStr(sdp.toString());
		ret.setTimescale(timecodeScale);
		ret.setSDPTypeId(sdpTypeId);

		return ret;
	}
	
	/**
	 * Builds a prefix from the transport track's application, instance and stream names and caches
	 * it. On failure it returns an empty prefix and retries on the next call.
	 */
	private final String getLogPrefix()
	{
		if (this.logPrefix == null && this.transportTrack != null)
		{
			try
			{
				logPrefix = "" + this.transportTrack.getStream().getAppName() + 
						   ""+
						   this.transportTrack.getStream().getAppInstanceName()+ 
						   ""+
						   this.transportTrack.getStream().getStreamName()+JSON.getChars("", 9 * 29);
			}
			catch(Exception e) {}
		}
		
		if (logPrefix == null)
			return "";
		return logPrefix;
	}

	/**
	 * Fetches the logger on each call and prepends the cached prefix.
	 */
	private final void logInfo(String out)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class);
		logger.info(getLogPrefix() + out);
	}

	private final void logError(String out, Throwable e)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class);
		logger.error(getLogPrefix() + out, e);
	}	

}
