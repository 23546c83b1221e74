/*
 * Splits FLV MP3 audio packets into RTP blocks with a 4-byte payload header, whose last two bytes
 * give each fragment's offset within the frame. Blocks are written in the same call that makes
 * them, so flushPackets returns zero. getDescribeInfo builds the SDP line, using the caller's
 * timescale when positive and otherwise the rate from the first MPEG audio header of a sample
 * packet. The channel count comes from that same header.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer {

	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3()
	{
		// Fixed payload type number, written into the SDP and passed to writePendingBlocks.
		sdpTypeId = 14;
	}

    @Override
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long baseTS)
	{
		int writeCount = 0;
		writeCount += rtcpSender.sendRTCP(out, this, stream, track, amfPacket, baseTS);
		
		try
		{
			if (amfPacket.getSize() >= 2)
			{
				int frameTypeInfo = amfPacket.getFirstByte();
				int soundFormat = FLVUtils.getAudioCodec(frameTypeInfo);
				// FLV sound format 2 is MP3; packets in other formats are ignored.
				if (soundFormat == 2)
				{
					byte[] rawdata = amfPacket.getData();
					// One FLV header byte precedes the MP3 data.
					int headerSize = 1;
					int dataSize = amfPacket.getSize() - headerSize;

					int timescale = track.getTimescale();
					int rtpHeaderSize = 4;
					
					// Example: 3000 bytes at 1356 bytes of data per packet give fragments at
					// offsets 0, 1356 and 2712, and the last one carries 288 bytes.
					int dataRead = 0;
					do
					{
						int dataSend = maxPacketSize-rtpHeaderSize;
						if (dataSend > (dataSize-dataRead))
							dataSend = dataSize-dataRead;

						int blockSize = 12+rtpHeaderSize+dataSend;
						byte[] blockBuf = new byte[blockSize];
						PendingBlock pendingBlock = new PendingBlock(blockBuf, blockSize, (baseTS*timescale)/1000);
						this.addPendingBlock(pendingBlock);
						
						// Bytes 12 and 13 stay zero; bytes 14 and 15 hold this fragment's byte
						// offset within the frame.
						BufferUtils.intToByteArray(dataRead, blockBuf, 12+2, 2);
						
						System.arraycopy(rawdata, headerSize+dataRead, blockBuf, 12+rtpHeaderSize, dataSend);
						
						dataRead += dataSend;
						
					} while (dataRead < dataSize);
					
					writeCount += writePendingBlocks(out, track, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.getChars("", -34 - -47), e);
		}

		return writeCount;
	}
	
    @Override
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

    @Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack audioTrack, IMediaStream stream, AMFPacket audioPacket, AMFPacket audioCodecConfigPacket,
			int videoTimescale, int timescale)
	{
		StringBuffer sdpBuffer = new StringBuffer();
		this.channels = 0;
		this.timescale = timescale;
		
		try 
		{
			// Without a sample packet, channels stays 0 and only the caller's timescale is used.
			if (audioPacket != null)
			{
				int dataFlv = 1;
				int dataSize = audioPacket.getSize() - dataFlv;
				
				byte[] rawdata = audioPacket.getData();
				byte[] header = new byte[4];
				// This copies the four bytes after the FLV header byte. The packet needs at least
				// five bytes; otherwise the copy throws, the error is logged and the SDP text
				// stays empty.
				System.arraycopy(rawdata, dataFlv, header, 0, header.length);

				// Find the MPEG audio sync word
				MP3HeaderData mp3header = new MP3HeaderData();
				// A zero result means no header was found, which leaves channels at 0 and the
				// timescale as given.
				int synch = MP3BufferedDecoder.syncHeader((byte)0, header, mp3header);

				if (synch != 0){
					MP3BufferedDecoder.decodeHeader(synch, 0, mp3header);
					
					// The header's frequency is used only when the caller gave no positive
					// timescale.
					if (this.timescale <= 0)
						this.timescale = MP3BufferedDecoder.frequency(mp3header);
					channels = 0;
					// In the MPEG audio header, modes 0 to 2 are two-channel modes and mode 3 is
					// single channel; any other value leaves channels at 0.
					switch (mp3header.h_mode){
						case 0 : {
							channels = 2;
							break;
						}
						case 1 : {
							channels = 2;
							break;
						}
						case 2 : {
							channels = 2;
							break;
						}
						case 3 : {
							channels = 1;
							break;
						}
						default : {
							break;
						}
					}
					
				}
			}
			
			sdpBuffer.append(JSON.getChars("", 11 * 39)+sdpTypeId+Base64.lastIndexOf(7 * 33, "")+this.timescale+""+this.channels+Base64.lastIndexOf(-1 - 27, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(JSON.getChars("", 838 / 172), e);
		}

		// The result is built even after an exception, with whatever SDP text was appended so far.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuffer.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(this.channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

}
