/*
 * Extracts CEA-608 caption pairs from H.264 SEI messages on a live stream, registering itself as
 * the stream's SEI listener. For each H.264 video packet, caption messages are queued under an
 * adjusted time. All queued messages at or before the packet's time are then decoded in ascending
 * time order and sent to the parser. The parser is flushed when no caption has arrived for
 * idleTimeToFlushDecoder. Finished captions and XDS data are forwarded to listeners after every
 * packet.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;

import java.util.ArrayList;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CEA608LiveSEIMessageDecoder extends CEA608DecoderBase implements IMediaStreamH264SEINotify
{
	private static final Class loggerClass = CEA608LiveSEIMessageDecoder.class;

	/**
	 * The TreeMap keeps keys ascending, so flushUpTo can stop at the first key past its limit.
	 * Messages that share a time are grouped under one key.
	 */
	private SortedMap<Long, H264SEIMessages> pendingMessages = new TreeMap<Long, H264SEIMessages>();

	public CEA608LiveSEIMessageDecoder(IMediaStream stream) {
		super(stream);
		stream.addVideoH264SEIListener(this);
	}

	public void onVideoH264Packet(IMediaStream stream, AMFPacket amfPacket, H264SEIMessages seiMessages)
	{
		// 7 is the FLV video codec id for H.264
		if (FLVUtils.getVideoCodec(amfPacket) != 7)
			return;

		try
		{
			long timecode=amfPacket.getAbsTimecode();
			long decodeTimecode=timecode;

			byte[] tagData = amfPacket.getData();
			if (tagData.length >= 5)
			{
				// Adds the FLV composition time offset (three bytes at tag offset 2); e.g.
				// timecode 1000 with offset 66 queues at 1066. That message is decoded only once a
				// packet at 1066 or later arrives.
				decodeTimecode += BufferUtils.byteArrayToLong(tagData, 2, 3);
			}

			if (seiMessages.getMessageCount()>0)
			{
				for(int i=0; i < seiMessages.getMessageCount(); i++)
				{
					H264SEIMessage seiMessage = seiMessages.getMessage(i);
					if (CEA608SEIMessageUtils.isCEA608Caption(seiMessage))
					{
						// The idle clock uses the raw packet time, not the adjusted one.
						lastCaptionDTS=timecode;
						queueMessage(decodeTimecode, seiMessage);
					}
				}
			}

			// Decode queued messages with decode timecode <= timecode
			flushUpTo(timecode);

			long now=amfPacket.getAbsTimecode();
			// lastCaptionDTS is not updated here, so while no captions arrive the parser is
			// flushed on each packet past the idle limit.
			if (lastCaptionDTS+idleTimeToFlushDecoder<=now)
				parser.flush();

			// notify any that we may have
			if (parser.hasPendingCaption())
				notifyCaptionsAdded(parser.getPendingCaptions());

			if (parser.hasPendingXDSData())
				notifyXDSAdded(parser.getPendingXDSData());
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(63 * 33, "")+e.toString(),e);
			e.printStackTrace();
		}
	}

	private final void queueMessage(long timecode, H264SEIMessage seiMessage)
	{
		H264SEIMessages pendingSEIMessages = pendingMessages.get(timecode);
		if (pendingSEIMessages == null)
		{
			pendingSEIMessages = new H264SEIMessages();
			pendingMessages.put(timecode, pendingSEIMessages);
		}
		pendingSEIMessages.addMessage(seiMessage);
	}

	private final void flushUpTo(long uptoTimecode)
	{
		if (pendingMessages.isEmpty())
			return;

		// Keys are copied first because removing entries while iterating the live key set would
		// throw ConcurrentModificationException.
		Set<Long> keys = pendingMessages.keySet();
		ArrayList<Long> keysSort = new ArrayList<Long>();
		for(Long k : keys)
		{
			long msgTimecode = k;
			if (msgTimecode > uptoTimecode)
				break;

			keysSort.add(k);
		}

		for(Long k : keysSort)
		{
			long msgTimecode = k;
			if (msgTimecode > uptoTimecode)
				break;

			H264SEIMessages seiMessages = pendingMessages.remove(k);
			if (seiMessages.isEmpty())
				continue;
						
			int nTotal = seiMessages.getMessageCount();
			for(int i=0; i <nTotal; i++)
			{
				H264SEIMessage seiMessage = seiMessages.getMessage(i);
				decodeMessage(msgTimecode, seiMessage);
			}
		}
	}

	private final void decodeMessage(long timecode, H264SEIMessage seiMessage)
	{
		boolean parse = true;

		try
		{
			byte[] data = seiMessage.getPayloadBuffer();
			int len = data.length;
			int index = seiMessage.getPayloadOffset();

			if (log608AsRaw)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 381 / 63),stream.getContextStr(),DebugUtils.formatBytesInSingleRow(data, index, len)));

			// At least ten bytes are needed from the payload offset: seven skipped bytes, a type
			// byte, the flags byte and one more skipped byte, before the three-byte pairs.
			if (index+10>len)
				return;

			index+=7;
			
			int userDataType0 = data[index++];
			int flags = data[index++];
			boolean processFlag = (flags & 0x40)>0;
			boolean emFlag = (flags & 0x20)>0;

			int nCommands = (flags & 0x1f);

			if (processFlag == false)
				return;

			index++;
			// For example, flags 0x42 at payload offset 0 needs 10 + 6 = 16 bytes.
			if (index + ((nCommands * 3))>len)
				return;

			ArrayList<CEA608Command> cea608Commands = new ArrayList<CEA608Command>();
			for(int i=0;i<nCommands;i++) {
				int ccHeader = data[index++];
				boolean validInd = (ccHeader & 0x4)>0;

				short ccField = (short)(ccHeader & 0x3);
				if (validInd == false) {
					// skip the two data bytes of the invalid entry
					index+=2;
					continue;
				}

				// line up command into highByte and lowByte
				short tempCC = (short)(data[index++]<<8 & 0xff00);
				tempCC |= (short)(data[index++]&0xff);
				cea608Commands.add(new CEA608Command(ccField, tempCC));				
			}

			if (parse)
			{
				if (cea608Commands.isEmpty())
					return;

				// The timed text starts and ends at the queued time.
				TimedTextCEA608 cea608 = new TimedTextCEA608(timecode,timecode,cea608Commands.toArray(new CEA608Command[cea608Commands.size()]));

				if (log608AsSCC && cea608.hasParseableCommands()) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(1 - 18, ""),stream.getContextStr(),cea608.getSCCRepresentation()));
				}

				parser.processNext(cea608);
			}
			else
			{
				if (maximumWarnMessages > 0 && numLogMessages >= maximumWarnMessages)
					return;
				
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(81 + 125, ""),Base64.lastIndexOf(46 + 41, ""),stream.getContextStr(),DebugUtils.formatBytes(data, seiMessage.getPayloadOffset(), seiMessage.getPayloadLen(),false)));
				numLogMessages++;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(-47 - -7, "")+e.toString(),e);
			e.printStackTrace();
		}
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

}
