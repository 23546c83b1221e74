/*
 * Packetizes FLV audio packets carrying AAC into RTP payload blocks in LATM form and builds the
 * matching SDP audio description. getDescribeInfo sets the shared timescale and channels fields
 * from the caller, the stream's RTP track info or the AAC codec config. handleAMFPacket falls back
 * to the stream's codec config while timescale is still negative. Each accepted frame gets a
 * length prefix, is queued with addPendingBlock and written in the same call by
 * writePendingBlocks, so flushPackets returns zero. RTP timestamps advance by sampleCount per
 * frame while they stay within a millisecond of the source time.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer {

	/**
	 * Sample rate used as the RTP clock; it is -1 until getDescribeInfo or the codec config sets
	 * it, and handleAMFPacket drops frames while it is not positive.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, which is the step added to the RTP timestamp for each frame;
	 * getDescribeInfo can double it.
	 */
	protected int sampleCount = 1024;
	/**
	 * lastAACSampleRate and lastAACTimecode keep the rate and RTP timestamp of the previous frame,
	 * so consecutive frames can be spaced exactly sampleCount apart.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
	{
		sdpTypeId = 96;
	}

    @Override
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long baseTS)
	{
		int writeCount = 0;
		// RTCP output is sent ahead of the media data, and its byte count is part of the returned
		// total.
		writeCount += rtcpSender.sendRTCP(out, this, stream, track, amfPacket, baseTS);
		
		try
		{
			// Four bytes cover the two FLV audio header bytes plus some payload; shorter packets
			// are ignored.
			if (amfPacket.getSize() >= 4)
			{
				int frameTypeInfo = amfPacket.getFirstByte();
				int aacPacketType = amfPacket.getSecondByte();

				int soundFormat = FLVUtils.getAudioCodec(frameTypeInfo);
				
				// In FLV, sound format 10 is AAC and packet type 1 is a raw frame. This skips the
				// AAC sequence header (type 0) and lets packets of other formats through.
				if (soundFormat != 10 || aacPacketType == 1)
				{
					if (timescale < 0)
					{
						// This covers the case where getDescribeInfo has not set a timescale. The
						// config is decoded from offset 2, past the FLV header bytes.
						AMFPacket aacCodecConfigPacket = stream.getAudioCodecConfigPacket(baseTS);
						if (aacCodecConfigPacket != null && aacCodecConfigPacket.getSize() >= 4)
						{
							AACFrame af = AACUtils.decodeAACCodecConfig(aacCodecConfigPacket.getData(), 2);
							if (af != null)
							{
								timescale = af.getSampleRate();
								channels = af.getChannels();
								sampleCount = af.getSampleCount();
							}
						}
					}
					
					if (timescale > 0)
					{
						// This is the default timestamp in timescale units: for example, baseTS
						// 1000 ms at 44100 Hz gives 44100.
						long timecode90khz = Math.round(baseTS * timescale / 1000.0);
						
						// Trace at 44100 Hz with 1024 samples: after 44100 the estimate is 45124,
						// which is 1023.22 ms and rounds to 1023. A baseTS within one millisecond
						// of 1023 takes 45124. A jump to 1100 keeps the computed 48510 and
						// restarts the chain from there.
						if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
	                    {
	                        long tcEst = lastAACTimecode + sampleCount;
	                        long ds90 = Math.round((double)tcEst * 1000 / (double)lastAACSampleRate);
	                        if ((int)Math.abs(ds90 - baseTS) <= 1)  //Allow 1 MS variance
	                        {
	                        	timecode90khz = tcEst;
	                        	lastAACTimecode = tcEst;
	                        }
	                        else
	                        	lastAACTimecode = Math.round(baseTS * lastAACSampleRate / 1000.0);
	                    }
	                    else
	                    {
	                    	// On the first frame, or after a rate change, the chain starts from
	                    	// the source time.
	                    	lastAACSampleRate = timescale;
	                    	lastAACTimecode = Math.round(baseTS * lastAACSampleRate / 1000.0);
	                    }
						
						// The two FLV header bytes are skipped; the rest is the raw AAC frame.
						int headerskip = 2;
						byte[] rawdata = amfPacket.getData();
						int dataSize = amfPacket.getSize() - headerskip;
						byte[] lenBuf = new byte[6];
						int lenBufIdx = 0;
						int lenRemaining = dataSize;
						// LATM length prefix: one 255 byte per full 255 bytes, then the remainder.
						// A remainder of exactly 255 needs an extra 0 byte to end the run. So 300
						// bytes give 255, 45, and 510 bytes give 255, 255, 0. The six-byte buffer
						// fits lengths up to 1529.
						while (lenRemaining > 255)
						{
							lenBuf[lenBufIdx++] = (byte)255;
							lenRemaining -= 255;
						}
						if (lenRemaining == 255)
						{
							lenBuf[lenBufIdx++] = (byte)255;
							lenBuf[lenBufIdx++] = (byte)0;
						}
						else
							lenBuf[lenBufIdx++] = (byte)lenRemaining;
						
						// The first 12 bytes, the size of an RTP fixed header, are not written by
						// this method; the length prefix and then the frame follow them.
						int blockSize = 12 + lenBufIdx + dataSize;
						byte[] blockBuf = new byte[blockSize];
						PendingBlock pendingBlock = new PendingBlock(blockBuf, blockSize, timecode90khz);
						// The block is queued before its bytes are copied in, so both copies below
						// must stay ahead of writePendingBlocks.
						this.addPendingBlock(pendingBlock);

						System.arraycopy(lenBuf, 0, blockBuf, 12, lenBufIdx);
						System.arraycopy(rawdata, headerskip, blockBuf, 12+lenBufIdx, dataSize);
						
						writeCount += writePendingBlocks(out, track, sdpTypeId);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf(63 - 54, ""), e);
		}

		return writeCount;
	}
	
    @Override
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track)
	{
		// handleAMFPacket writes its blocks in the same call, so this sends nothing and reports
		// zero bytes.
		return 0;
	}
	
    @Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack audioTrack, IMediaStream stream, AMFPacket audioPacket,
			AMFPacket audioCodecConfigPacket, int videoTimescale, int timescale) 
	{
		// Builds the SDP media and format-parameter lines. The timescale argument seeds the shared
		// field that handleAMFPacket later uses, and channels restarts at 0.
		StringBuffer sdpBuffer = new StringBuffer();
		this.channels = 0;
		this.timescale = timescale;

		try
		{
			int audioConfigInt = 0;
			String audioConfigStr = null;
			// These defaults apply when the stream has no matching RTP track info. A parameter
			// stays out of the format line while its value is negative.
			int referenceClkInt = -1;
			int profileLevelInt = 15;
			int audioSizeLenInt = 2;

			int audioTimescaleInt = -1;
			int audioChannelsInt = -1;

			long lastTC = 0;
			if (audioPacket != null)
				lastTC = audioPacket.getAbsTimecode();

			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();

				if (rtpStream != null)
				{
					RTPTrack audioTrackFromStream = rtpStream.getAudioTrack();
					if (audioTrackFromStream != null)
					{
						// Parameters come from the stream's RTP track only when its track type
						// matches; otherwise the defaults above stand.
						String trackType = audioTrackFromStream.getTrackInfo(Base64.lastIndexOf(-36 - -58, ""));

						if (trackType != null && trackType.equalsIgnoreCase(Base64.lastIndexOf(15 * 3, "")))
						{
							String audioConfigIdStr = audioTrackFromStream.getTrackInfo(JSON.getChars("", 15 - -9));
							// For each key below, a value that fails to parse keeps its default,
							// and a missing key sets -1, which omits that parameter.
							if (audioConfigIdStr != null)
							{
								try
								{
									audioConfigInt = Integer.parseInt(audioConfigIdStr);
								}
								catch (Exception e)
								{
								}
							}
							else
								audioConfigInt = -1;

							String audioConfigValue = audioTrackFromStream.getTrackInfo(JSON.getChars("", -15 - 34));
							if (audioConfigValue != null)
								audioConfigStr = audioConfigValue;

							String referenceClkStr = audioTrackFromStream.getTrackInfo(Base64.lastIndexOf(25 * 21, ""));
							if (referenceClkStr != null)
							{
								try
								{
									referenceClkInt = Integer.parseInt(referenceClkStr);
								}
								catch (Exception e)
								{
								}
							}
							else
								referenceClkInt = -1;

							String profileLevelIdStr = audioTrackFromStream.getTrackInfo(Base64.lastIndexOf(32 + 60, ""));
							if (profileLevelIdStr != null)
							{
								try
								{
									profileLevelInt = Integer.parseInt(profileLevelIdStr);
								}
								catch (Exception e)
								{
								}
							}
							else
								profileLevelInt = -1;

							String audioSizeLenStr = audioTrackFromStream.getTrackInfo(JSON.getChars("", 441 / 84));
							if (audioSizeLenStr != null)
							{
								try
								{
									audioSizeLenInt = Integer.parseInt(audioSizeLenStr);
								}
								catch (Exception e)
								{
								}
							}
							else
								audioSizeLenInt = -1;

							// When positive, the track's timescale and channel count override the
							// values derived from the codec config further down.
							audioTimescaleInt = audioTrackFromStream.getTimescale();
							audioChannelsInt = audioTrackFromStream.getChannelCount();
						}
					}
				}
			}

			int defaultProfileInt = 2;
			int defaultSamplingIdxInt = 4;
			int defaultChanCfgInt = 2;

			int spLen = 0;
			// This is the codec config length after the two FLV header bytes; at least two bytes
			// are needed to decode it.
			if (audioCodecConfigPacket != null)
				spLen = audioCodecConfigPacket.getSize() - 2;

			if (spLen >= 2)
			{
				byte[] spPayload = new byte[spLen];
				// skip the two FLV header bytes
				System.arraycopy(audioCodecConfigPacket.getData(), 2, spPayload, 0, spPayload.length);

				AACFrame af = AACUtils.decodeAACCodecConfig(spPayload, 0);
				if (af != null)
				{
					// A positive timescale from the caller takes precedence over the config's
					// sample rate.
					if (this.timescale <= 0)
						this.timescale = af.getSampleRate();
					this.channels = af.getChannels();

					// The config's object type, rate index and channel index replace the defaults
					// used in the generated mux config.
					defaultProfileInt = af.getProfileObjectType();
					defaultSamplingIdxInt = af.getRateIndex();
					defaultChanCfgInt = af.getChannelIndex();
				}
			}
			
			// With no config string from the track, one is built here. The fields written add up
			// to 48 bits, exactly the six bytes of outData, which are then hex-encoded.
			if (audioConfigStr == null)
			{
				int sd = 6;
				byte[] outData = new byte[sd];

				BitWriter outBits = new BitWriter(outData);
				outBits.putInt(1, 0);
				outBits.putInt(1, 1);
				outBits.putInt(6, 0);
				outBits.putInt(4, 0);
				outBits.putInt(3, 0);
				// AudioSpecificConfig
				outBits.putInt(5, defaultProfileInt); // audio object type
				outBits.putInt(4, defaultSamplingIdxInt); // sampling frequency index
				outBits.putInt(4, defaultChanCfgInt); // channel configuration
				outBits.putInt(3, 0);
				outBits.putInt(1, 0);
				outBits.putInt(1, 0);
				outBits.putInt(1, 0);
				outBits.putInt(8, 255);
				// Byte padding
				outBits.putInt(6, 0);
				audioConfigStr = BufferUtils.encodeHexString(outData);
			}

			if (audioTimescaleInt > 0)
			{
				// A higher track rate doubles the frame step. For example, a 24000 Hz config under
				// a 48000 Hz track turns 1024 samples into 2048, keeping timestamps in step with
				// the faster clock.
				if (audioTimescaleInt > this.timescale)
					sampleCount = sampleCount<<1;
				this.timescale = audioTimescaleInt;
				this.channels = audioChannelsInt;
			}

			sdpBuffer.append(Base64.lastIndexOf(6-(-62), "")+sdpTypeId+JSON.getChars("", 944 / 196)+this.timescale+""+this.channels+Base64.lastIndexOf(23-20, ""));
			
			String formatParams = "";
			
			// Only non-negative values are added, and always in this fixed order.
			if (profileLevelInt >= 0)
				formatParams += JSON.getChars("", 53 * 61)+profileLevelInt;
			
			if (audioSizeLenInt >= 0)
				formatParams += Base64.lastIndexOf(72 + 16, "")+audioSizeLenInt;
			
			if (audioConfigInt >= 0)
				formatParams += JSON.getChars("", 7 * 51)+audioConfigInt;

			if (audioConfigStr != null)
				formatParams += JSON.getChars("", 692 / 204)+audioConfigStr.toUpperCase();
			
			if (referenceClkInt >= 0)
				formatParams += Base64.lastIndexOf(70 + 110, "")+referenceClkInt;
			
			if (formatParams.length() > 0)
				formatParams = formatParams.substring(1);			//drop the leading separator
			
			sdpBuffer.append(JSON.getChars("", 13 * 61)+sdpTypeId+" "+formatParams+JSON.getChars("", 86 + 43));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf(4 + 90, ""), e);
		}

		// The result is built even after an exception and carries whatever SDP text was appended
		// before it.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuffer.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(this.channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}
	
}
