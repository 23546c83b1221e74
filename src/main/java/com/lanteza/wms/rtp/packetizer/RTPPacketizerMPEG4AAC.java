/*
 * Packs AAC audio frames from AMF packets into RTP payloads that start with a 16-bit header-length
 * field, followed by one 16-bit size header per frame. handleAMFPacket learns the sample rate,
 * channels and frame sample count from the stream's codec config and turns millisecond timecodes
 * into sample-clock timestamps. It then either collects frames into a group of up to
 * maxAudioGroupSize or splits a frame too large for one packet into fragments. flushFragments
 * turns the group into one pending block that writePendingBlocks sends, and flushPackets drains a
 * partly filled group.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * 1400 minus the RTP header and UDPOVERHEAD leaves 1360 bytes of payload per packet.
	 */
	protected int maxPacketSize = 1400-RTPHEADERSIZE-UDPOVERHEAD;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * -1 means no group is open; otherwise it holds the timestamp of the group's first frame.
	 */
	protected long pendingTimecode = -1;
	/**
	 * Stays -1 until learned. While it is not positive, frames produce no RTP output.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;

	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean inited = false;

	public RTPPacketizerMPEG4AAC()
	{
		super();
		sdpTypeId = RTPTYPE_MPEG4AAC;
	}
	
	public int handleAMFPacket(OutputStream ostr,IMediaStream srcStream,RTPTrack destTrack,AMFPacket packet,long imodTimecode)
	{
		int packetBytesWritten = 0;
		
		long modTimecode = imodTimecode;
		
		// The stream property is read only on the first call, with the current maxAudioGroupSize
		// as the fallback.
		if (!inited)
		{
			if (srcStream != null)
			{
				WMSProperties streamProps = srcStream.getProperties();
				if (streamProps != null)
					maxAudioGroupSize = streamProps.getPropertyInt(Base64.lastIndexOf(3 * 47, ""), maxAudioGroupSize);
			}
			inited = true;
		}
		
		// Runs for every packet, including config packets and dropped ones. rtcpSender comes from
		// init.
		packetBytesWritten += rtcpSender.sendRTCP(ostr,this,srcStream,destTrack,packet,modTimecode);
		
		try
		{
			// AAC data starts after the first two bytes of the AMF audio payload, so packets under
			// 4 bytes are skipped.
			if (packet.getSize() >= 4)
			{
				int firstByte = packet.getFirstByte();
				packet.getSecondByte();
				
				AMFPacket configPacket = null;
				AACFrame aacFrame = null;
				
				FLVUtils.getAudioCodec(firstByte);
				
				if (!FLVUtils.isAudioCodecConfig(packet))
				{
					if (timescale < 0)
					{
						configPacket = srcStream.getAudioCodecConfigPacket(modTimecode);
						if (configPacket != null)
						{
							if (configPacket.getSize() >= 4)
							{
								aacFrame = AACUtils.decodeAACCodecConfig(configPacket.getData(),2);
								if (aacFrame != null)
								{
									timescale = aacFrame.getSampleRate();
									channels = aacFrame.getChannels();
									sampleCount = aacFrame.getSampleCount();
								}
							}
						}
						
					}
	
					if (timescale > 0)
					{
						// Converts milliseconds to the sample clock; for example, 1000 ms at 44100
						// Hz gives 44100.
						long baseTC = Math.round((modTimecode*timescale)/1000.0);
						
						// Keeps timestamps exactly sampleCount apart while the predicted time
						// rounds to within 1 ms of modTimecode. For example, at 44100 Hz with a
						// last timestamp of 44100 and 1024 samples, the guess 45124 is 1023 ms. A
						// modTimecode of 1023 keeps it, while 1030 resyncs to 45423.
						if ((lastAACSampleRate != -1) && (lastAACSampleRate == timescale))
						{
							long testTC = (long)(lastAACTimecode+sampleCount);
							int tcDiff = (int)Math.abs(Math.round((testTC*1000.0)/(double)lastAACSampleRate)-modTimecode);
							if (tcDiff > 1)
							{
								lastAACTimecode = Math.round((modTimecode*lastAACSampleRate)/1000.0);
								baseTC = lastAACTimecode;
							}
							else
							{
								lastAACTimecode = testTC;
								baseTC = lastAACTimecode;
							}
						}
						else
						{
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round((modTimecode*lastAACSampleRate)/1000.0);
							baseTC = lastAACTimecode;
						}
							
						byte[] packetBuffer = packet.getData();
						int packetOffset = 2;
						int packetLen = packet.getSize()-packetOffset;
						// Size of the whole frame in bits, written into the size header of every
						// fragment.
						int dataSize = packetLen<<3;
						// The 4 bytes are the header-length field and one size header. The open
						// group is sent first so that frame order is kept.
						if ((4+packetLen) > maxPacketSize)
						{
							flushFragments(ostr, pendingCount, pendingSize, pendingTimecode);
							packetBytesWritten += writePendingBlocks(ostr,destTrack,sdpTypeId);
							pendingCount=0;
							pendingSize=0;
							pendingTimecode = -1;
							
							// Splits the frame into as few fragments as fit and spreads the data
							// evenly. For example, packetLen 3000 with size 1356 needs 3 fragments
							// of 1000 bytes; the last fragment is clamped to whatever remains.
							int size = maxPacketSize-2-2;
							int packetCount = packetLen/size + ((packetLen%size)>0?1:0);
							int len = packetLen/packetCount + ((packetLen%packetCount)>0?1:0);
							
							int bufferOffset  = 0;
							int n = 0;
							do
							{
								if ((bufferOffset+len) > packetLen)
									len = packetLen-bufferOffset;
								
								byte[] data = new byte[RTPHEADERSIZE+4+len];
								// All fragments share one timestamp, computed by integer division
								// of modTimecode times timescale by 1000.
								addPendingBlock(new PendingBlock(data, data.length, (modTimecode*timescale)/1000));
								
								// A header length of 16 bits means one size header in this packet.
								BufferUtils.intToByteArray(16, data, RTPHEADERSIZE+0,2);
								BufferUtils.intToByteArray(dataSize, data, RTPHEADERSIZE+2,2);
								
								System.arraycopy(packetBuffer, packetOffset+bufferOffset, data, RTPHEADERSIZE+4, len);
								
								n++;
								bufferOffset+=len;
							}
							while (bufferOffset < packetLen);
							// Sends all fragments now; the marker bit lands on the last one.
							packetBytesWritten+=writePendingBlocks(ostr,destTrack,sdpTypeId);
							
						}
						else
						{
							// Payload size if this frame joined the group: 2, plus 2 per frame,
							// plus the data. For example, two pending frames totalling 600 bytes
							// plus a 400-byte frame give 2 + 6 + 1000 = 1008.
							int groupSize = 2+(2*(pendingCount+1))+(pendingSize+packetLen);

							// A full or overflowing group is sent first, so this frame opens the
							// next group.
							if (pendingCount >= maxAudioGroupSize || groupSize > maxPacketSize)
							{
								flushFragments(ostr, pendingCount, pendingSize, pendingTimecode);
								packetBytesWritten+=writePendingBlocks(ostr,destTrack,sdpTypeId);
								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
							}
							
							pendingFragments.add(new PacketFragment(packetBuffer, packetOffset, packetLen));
							pendingCount++;
							pendingSize += packetLen;
							// The group keeps the timestamp of its first frame.
							if (pendingTimecode < 0)
								pendingTimecode = baseTC;
							
						}
						
					}
	
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.getChars("", 1037 / 226),e);
		}
		
		return packetBytesWritten;
	}

	/**
	 * The parameters mirror the fields of the same names, and pendingCount must equal the list
	 * size for the header to match the data. For example, 3 frames totalling 900 bytes give a
	 * 908-byte payload whose header length is 48 bits.
	 */
	private final void flushFragments(OutputStream ostr,int pendingCount,int pendingSize,long pendingTimecode)
	{
		int size = pendingFragments.size();
		if (size > 0)
		{		
			int dstLen = 2+(pendingCount<<1)+pendingSize;
			byte[] dstBuffer = new byte[RTPHEADERSIZE+dstLen];
			
			addPendingBlock(new PendingBlock(dstBuffer,dstBuffer.length,pendingTimecode));
			
			int dstOffset = 0;
			
			// write the aac group length
			int len = 0;
			len = pendingCount<<1;
			BufferUtils.intToByteArray(len<<3, dstBuffer, RTPHEADERSIZE+dstOffset,2);
			len = 2;
			dstOffset += len;
			
			// write the aac fragment lengths
			for(int i=0;i<size;i++)
			{
				// Each size header holds the frame length shifted left 3 bits, leaving the low 3
				// bits zero.
				BufferUtils.intToByteArray(pendingFragments.get(i).getLen()<<3, dstBuffer, RTPHEADERSIZE+dstOffset,2);
				dstOffset+=2;
			}
			
			// copy the aac fragments
			for(int i=0;i<size;i++)
			{
				PacketFragment fragment = pendingFragments.get(i);
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(),dstBuffer,RTPHEADERSIZE+dstOffset,fragment.getLen());
				dstOffset+=fragment.getLen();
			}
			
			pendingFragments.clear();
		}
	}

	/**
	 * Sends a partly filled group, for example when no more frames follow. Does nothing when no
	 * group is open.
	 */
	public int flushPackets(OutputStream ostr,IMediaStream srcStream,RTPTrack destTrack)
	{
		int packetBytesWritten = 0;
		if (pendingCount > 0)
		{
			flushFragments(ostr, pendingCount, pendingSize, pendingTimecode);
			packetBytesWritten+=writePendingBlocks(ostr,destTrack,sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}
		
		return packetBytesWritten;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track,IMediaStream srcStream, AMFPacket videoPacket, AMFPacket audioPacket,int tcIn, int tcOut)
	{
		StringBuffer sdpBuff = new StringBuffer();
		
		// Resets channels and sets timescale from tcOut, which also changes the timescale
		// handleAMFPacket uses afterwards. The config sample rate is used only when tcOut is not
		// positive.
		channels = 0;
		
		this.timescale = tcOut;
		
		try
		{
			long videoCts = videoPacket == null ? 0 : videoPacket.getAbsTimecode();
			
			AMFPacket audioCodecConfigPacket = audioPacket;

			// Without a usable config packet, a single zero byte is hex-encoded into the SDP.
			byte[] configData = new byte[1];
			if (audioCodecConfigPacket != null)
			{
				if (audioCodecConfigPacket.getSize() >= 4)
				{
					// The two-byte prefix is stripped when copying into configData, so decoding
					// starts at 0 here but at 2 in handleAMFPacket.
					configData = new byte[audioCodecConfigPacket.getSize()-2];
					System.arraycopy(audioCodecConfigPacket.getData(), 2, configData, 0, configData.length);
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configData,0);
					if (aacFrame != null)
					{
						if (this.timescale <= 0)
							this.timescale = aacFrame.getSampleRate(); 
						channels = aacFrame.getChannels();
					}

				}
			}
			
			sdpBuff.append(JSON.getChars("", -11 - 39)+sdpTypeId+JSON.getChars("", 162 / 54)+this.timescale+""+channels+Base64.lastIndexOf(19 * 37, ""));
			sdpBuff.append(Base64.lastIndexOf(-44 + 58, "")+sdpTypeId+Base64.lastIndexOf(31 - 26, "")+BufferUtils.encodeHexString(configData)+Base64.lastIndexOf(105 + 77, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.getChars("", 15 * 31),e);
		}
		
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpBuff.toString());
		rtpDescribeInfo.setTimescale(this.timescale);
		rtpDescribeInfo.setChannels(channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		return rtpDescribeInfo;
	}
	
	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}
	
	/**
	 * The first handleAMFPacket call passes this value as the default when reading the stream
	 * property.
	 */
	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}

}
