/*
 * Relays MPEG-DASH repeater items from the local live stream packetizer to an output stream as
 * framed packets. init captures the stream, the packetizer and repeater names, and the application
 * instance. Each play call first takes the repeater stream lock once, if the application holds a
 * packetizer under the repeater name. It then finds the MPEG-DASH packetizer, fetches every item
 * after lastSequence, and writes them through sendRepeaterItems and packetOutput. close releases
 * the stream lock taken by play.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<MPEGDashStreamerLiveRepeaterPlayer> logClass = MPEGDashStreamerLiveRepeaterPlayer.class;

	private IMediaStream mediaStream = null;
	private String liveStreamPacketizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence number of the next item to request; -1 asks the packetizer to start from its
	 * beginning.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch space for chunk headers, reused across calls and grown by checkWorkBuffer to at
	 * least the send chunk size.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer served last; when it changes, the packetizer was replaced and delivery
	 * must start over.
	 */
	private int lastPacketizerId = -1;
	private boolean packetizerFound = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasPacketizer = false;
	private IApplicationInstance appInstance = null;
	/**
	 * Cleared after the first play call, so the repeater stream lock is attempted only once per
	 * player.
	 */
	private boolean needsLock = true;
	private String contextStr = "";

	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);

		mediaStream = stream;

		liveStreamPacketizerName = mediaStream.getLiveStreamPacketizer();	
		repeaterName = mediaStream.getLiveStreamRepeater();
		appInstance = streamMap.getAppInstance();
		
		// Decided once here; if false, play skips the lock but still clears needsLock.
		hasPacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
		
		contextStr = buildContextStr();
	}
	
	public void close()
	{
		// Releases any lock taken in play before the base class tears down.
		streamLock.unlockRepeaterStreams(appInstance);

		super.close();
	}

	/**
	 * Only grows the buffer, never shrinks it: with a 4096-byte buffer, a request for 128 keeps
	 * it, while a request for 8192 allocates a new array.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean isAllocate = false;
		if (workBuffer == null)
			isAllocate = true;
		else if (workBuffer.length < size)
			isAllocate = true;
		
		if (isAllocate)
			workBuffer = new byte[size];
	}
	
	/**
	 * Returns 0 with no output; the overload without a stream argument reads from mediaStream and
	 * does the work.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj amfInfo, AMFObj packetState, AMFObj amfData, long timecodes[])
	{
		return 0;
	}
	
	
	public int play(OutputStream outputStream, AMFObj amfInfo, AMFObj packetState, AMFObj amfData, long timecodes[])
	{
		int ret = 0;
		
		if (needsLock)
		{
			if (hasPacketizer)
			{
				String streamName = mediaStream.getName();
				// The lock is keyed by the media caster name mapped from the stream name, not by
				// the raw name.
				streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String validationTokenStr = Base64.lastIndexOf(817/128, "");
				streamLock.lockRepeaterStreams(streamName, appInstance, liveStreamPacketizerName, repeaterName, validationTokenStr);
			}
			needsLock = false;
		}
		
		Client client = (Client) mediaStream.getClient();
		// Read on every call, so a chunk size change on the client applies to the next batch.
		sendChunkSize = client.getSendChunkSize();

		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = mediaStream.getName();
			MediaStreamMap streamMap = mediaStream.getStreams();
			ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamName, liveStreamPacketizerName, false);
			// A missing packetizer only clears packetizerFound and sends nothing; a packetizer of
			// another type is ignored the same way.
			if (streamPacketizer == null)
			{
				if (packetizerFound)
					packetizerFound = false;
			}
			else if (streamPacketizer instanceof LiveStreamPacketizerMPEGDash)
			{
				packetizerFound = true;
				List<MPEGDashRepeaterHolder> holderList = new ArrayList<MPEGDashRepeaterHolder>();
				
				int id = streamPacketizer.getLiveStreamPacketizerId();
				// A new packetizer id resets lastSequence to -1 and puts a repeater message first
				// in the batch. The message is one of two constants, chosen by whether an earlier
				// id above zero was seen.
				if (lastPacketizerId != id)
				{
					lastSequence = -1;
					
					String msg;
					if (lastPacketizerId > 0)
						msg = Base64.lastIndexOf(-35-42, "");
					else
						msg = Base64.lastIndexOf(21-39, "");
					
					MPEGDashRepeaterHolder holder = MPEGDashRepeaterHolder.createRepeaterMessage(msg);
					holderList.add(holder);
				}
				lastPacketizerId = id;
				
				LiveStreamPacketizerMPEGDash lspMPEGDash = (LiveStreamPacketizerMPEGDash)streamPacketizer;
				// Appends the items that come after lastSequence to holderList, after any repeater
				// message already added.
				lspMPEGDash.getRepeaterItemsMPEGDash(holderList, this.lastSequence);
				
				int len = holderList.size();
				if (len > 0)
				{
					ret += sendRepeaterItems(holderList, outputStream, amfInfo, packetState,amfData,timecodes);
					
					// Moves past the last item sent: if the last holder has sequence 41, the next
					// call asks for items from 42 on.
					this.lastSequence = holderList.get(len-1).getSequence()+1;
					
					// Tells the packetizer the batch has been delivered, and only when at least
					// one item was sent.
					lspMPEGDash.repeaterItemsMPEGDashflushed();
				}
			}
		}
		catch (Exception e)
		{
			String s = Base64.lastIndexOf(63*31, "");
			s += getContextStr();
			s += Base64.lastIndexOf(1068/183, "");
			WMSLoggerFactory.getLogger(logClass).error(s,e);
		}

		return ret;
	}
	
	public boolean play(IMediaStream stream)
	{
		return true;
	}
	

	public boolean play()
	{
		return true;
	}


	/**
	 * Serializes each holder and writes it through packetOutput, summing the bytes each call
	 * reports. A holder that serializes to null is skipped, and an exception stops the rest of the
	 * batch and is logged.
	 */
	final private int sendRepeaterItems(List<MPEGDashRepeaterHolder> holderList,OutputStream outputStream, AMFObj amfInfo, AMFObj packetState, AMFObj amfData, long[] timecodes)
	{
		int ret = 0;
		
		try
		{
			int len = 0;
			for(MPEGDashRepeaterHolder holder : holderList)
			{
				MPEGDashRepeaterHolderSerialized bytesHolder = holder.serialize();
				if (bytesHolder == null)
					continue;
				
				int plen = packetOutput(outputStream, 
						bytesHolder.getHeader(), 
						bytesHolder.getHoffset(), 
						bytesHolder.getHlen(), 
						bytesHolder.getData(), 
						bytesHolder.getDoffset(), 
						bytesHolder.getDlen(), 
						bytesHolder.getTimecode(), 
						bytesHolder.getType(),
						packetState,
						workBuffer,
						sendChunkSize
						);
				ret += plen;
			}
		}
		catch (Exception e)
		{
			String s = JSON.getChars("", 29+42);
			s += getContextStr();
			s += JSON.getChars("", -49+29);
			WMSLoggerFactory.getLogger(logClass).error(s,e);
		}
		
		return ret;
	}
	
	// Writes one packet either as a WOWZ frame (protocol 4) or as a chunked stream with per-chunk headers
	public int packetOutput(OutputStream os, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type, AMFObj state, byte[] workBuffer, int sendChunkSize)
	{
		int ret = 0;
		
		try
		{
			// Protocol 4 takes the WOWZ session path; any other value gets the chunked header
			// format built below.
			int protocol = IFasterByteArrayOutputStream.getProtocol(os);
			boolean isLargeHeader = false;	
			boolean hasExtendedTimestamp = false;
			int cid = state.getId();
			int ctid_base = 1;
			int len = hlen+dlen;
			// A new packet state, or a timecode that moved backwards, forces a full header with an
			// absolute timecode; otherwise the timecode is sent as a delta.
			if (state.isNew())
				isLargeHeader = true;
			if (timecode < state.getAbsTimecode())
				isLargeHeader = true;
			IFasterByteArrayWriteReference writeReference = null;
			if (os instanceof IFasterByteArrayWriteReference)
				writeReference = (IFasterByteArrayWriteReference)os;
			
			// Example: the previous absolute time is 4000 and this timecode is 5000, so rtc is
			// 1000. The state stores 5000 as the new base either way.
			long rtc = timecode;				
			if (!isLargeHeader)
				rtc = rtc-state.getAbsTimecode();
			state.setAbsTimecodeLong(timecode);
			state.setNew(false);
			
			// The delta is cut to 24 bits, and the all-ones value is replaced by 0.
			long ts = rtc & 0xffffff;
			if (ts == 0xffffff)
				ts = 0;
			
			// In the WOWZ path the packet state gets the same size, type, timecode and source
			// updates as in the chunked path. Header and data go out whole between sendStart and
			// sendStop, with no splitting by sendChunkSize.
			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(os);
				WOWZHeader header2 = new WOWZHeader();
				header2.cid = cid;
				header2.timecode = rtc;
				header2.isTimecodeAbs = isLargeHeader;
				header2.size = len;
				header2.type = type;
				header2.src = ctid_base;
				header2.updateFlags();

				state.setSize(len);
				state.setType(type);
				state.setTimecode(isLargeHeader ? (long) 0 : rtc);
				state.setLastSentAbsTimecode(isLargeHeader);
				state.setSrc(ctid_base);
				
				ret += wowzSession.sendStart(os);
				ret += wowzSession.writeHeader(os, header2);
				
				if (len > 0)
				{
					if (writeReference != null)
					{
						if (hlen > 0)
							writeReference.write(header,hoffset,hlen, true);
						if (dlen > 0)
							writeReference.write(data,doffset,dlen, true);
					}
					else
					{
						if (hlen > 0)
							os.write(header,hoffset,hlen);
						if (dlen > 0)
							os.write(data,doffset,dlen);
					}
					ret += len;
				}
				
				ret += wowzSession.sendStop(os);
				
				return ret;
			}

			// Header layout: byte 0 is the chunk id, bytes 1-3 the 24-bit timestamp big-endian,
			// bytes 4-6 the length, byte 7 the type. Example: ts 1000 gives 0x00 0x03 0xE8, and
			// len 300 gives 0x00 0x01 0x2C.
			workBuffer[0] = (byte) (cid & 0xFF);
			
			if (ts >= 0xffffff)
			{
				workBuffer[1] = (byte) 0xff;
				workBuffer[2] = (byte) 0xff;
				workBuffer[3] = (byte) 0xff;
				hasExtendedTimestamp = true;
			}
			else
			{
				workBuffer[1] = (byte) (0xffL & (ts >> 16));
				workBuffer[2] = (byte) (0xffL & (ts >> 8));
				workBuffer[3] = (byte) (0xffL & ts);
			}
			workBuffer[4] = (byte) (0xff & (len >> 16));
			workBuffer[5] = (byte) (0xff & (len >> 8));
			workBuffer[6] = (byte) (0xff & len);
			workBuffer[7] = (byte) type;
			
			int slen = 8;

			state.setSize(len);
			state.setType(type);
			state.setTimecode(isLargeHeader ? (long) 0 : rtc);
			
			// A 4-byte source id, least significant byte first, is added for a full header or when
			// the source changed, making the header 12 bytes. The size of that header then picks
			// the type bits set below.
			if (isLargeHeader || (state.getSrc() != ctid_base))
			{
				workBuffer[8] = (byte) (0xff & ctid_base);
				workBuffer[9] = (byte) (0xff & (ctid_base >> 8));
				workBuffer[10] = (byte) (0xff & (ctid_base >> 16));
				workBuffer[11] = (byte) (0xff & (ctid_base >> 24));
				slen += 4;
				state.setSrc(ctid_base);
			}
			state.setLastSentAbsTimecode(isLargeHeader);
			
			// Ids of 64 and above are written as an escape byte followed by cid-64 in one byte, or
			// in two when it exceeds 255. Example: cid 70 gives id 6 and two bytes in all; cid 400
			// gives id 336 and three bytes.
			if (cid >= 64)
			{
				int id = cid - 64;
				int numBytes = 2;
				if (id > 255)
					numBytes = 3;
				byte[] msgHdrB = new byte[numBytes];
				if (slen < 12)
					msgHdrB[0] = (byte) (64 + (numBytes - 2));
				msgHdrB[1] = (byte) (0xff & id);
				if (numBytes == 3)
					msgHdrB[2] = (byte) (0xff & (id >> 8));
				if (writeReference != null)
				{
					writeReference.write(msgHdrB,0,numBytes, true);
					byte[] buffb = new byte[slen-1];
					System.arraycopy(workBuffer, 1, buffb, 0, slen-1);
					writeReference.write(buffb,0,buffb.length, true);
				}
				else
				{
					os.write(msgHdrB, 0, numBytes);
					os.write(workBuffer, 1, slen-1);
				}
				ret += slen + numBytes - 1;
			}
			else
			{
				// An 8-byte header, with no source field, sets bit 64 in the first byte; a 12-byte
				// header leaves those bits clear.
				if (slen < 12)
					workBuffer[0] |= (byte) 64;
				if (writeReference != null)
				{
					byte[] buffb = new byte[slen];
					System.arraycopy(workBuffer, 0, buffb, 0, slen);
					writeReference.write(buffb,0,buffb.length, true);
				}
				else
					os.write(workBuffer, 0, slen);
				ret += slen;
			}

			if (hasExtendedTimestamp)
			{
				workBuffer[0] = (byte) (0xffL & (rtc >> 24));
				workBuffer[1] = (byte) (0xffL & (rtc >> 16));
				workBuffer[2] = (byte) (0xffL & (rtc >> 8));
				workBuffer[3] = (byte) (0xffL & rtc);
				if (writeReference != null)
				{
					byte[] buffb = new byte[4];
					System.arraycopy(workBuffer, 0, buffb, 0, 4);
					writeReference.write(buffb,0,buffb.length, true);
				}
				else
					os.write(workBuffer, 0, 4);
				ret = 4;
			}


			// The payload is header bytes followed by data bytes, cut into pieces of at most
			// sendChunkSize. Example: hlen 10, dlen 300 and chunk size 128 give pieces of 128 (10
			// header + 118 data), 128 and 54. sendChunkSize must be positive for the loop to
			// advance.
			if (len >  0)
			{
				int totallen = hlen + dlen;
				int dstoffset = 0;
				int hdroffset = 0;
				int datoffset = 0;
				do
				{
					// Every piece after the first is preceded by a one-byte continuation header
					// with the top two bits set (192), or by the escaped form for ids of 64 and
					// above.
					if ((hdroffset+datoffset) > 0)
					{
						if (cid >= 64)
						{
							int id = cid - 64;
							int numBytes = 2;
							if (id > 255)
								numBytes = 3;
							workBuffer[0] = (byte) (192 + (numBytes - 2));
							workBuffer[1] = (byte) (0xff & id);
							if (numBytes == 3)
								workBuffer[2] = (byte) (0xff & (id >> 8));
							if (writeReference != null)
							{
								byte[] buffb = new byte[numBytes];
								System.arraycopy(workBuffer, 0, buffb, 0, numBytes);
								writeReference.write(buffb,0,buffb.length, true);
							}
							else
								os.write(workBuffer, 0, numBytes);
							ret += numBytes;
						}
						else
						{
							workBuffer[0] = (byte) (cid & 0xFF);
							workBuffer[0] |= (byte) 192;
							if (writeReference != null)
							{
								byte[] buffb = new byte[1];
								System.arraycopy(workBuffer, 0, buffb, 0, 1);
								writeReference.write(buffb,0,buffb.length, true);
							}
							else
								os.write(workBuffer, 0, 1);
							ret += 1;
						}
						
						if (hasExtendedTimestamp)
						{
						  	workBuffer[0] = (byte) (0xffL & (rtc >> 24));
							workBuffer[1] = (byte) (0xffL & (rtc >> 16));
							workBuffer[2] = (byte) (0xffL & (rtc >> 8));
							workBuffer[3] = (byte) (0xffL & rtc);
							if (writeReference != null)
							{
								byte[] buffb = new byte[4];
								System.arraycopy(workBuffer, 0, buffb, 0, 4);
								writeReference.write(buffb,0,buffb.length, true);
							}
							else
								os.write(workBuffer, 0, 4);
							ret = 4;
						}
					}
					
					int copyLen = sendChunkSize;
					if (copyLen > (totallen - (hdroffset + datoffset)))
						copyLen = (totallen - (hdroffset + datoffset));
					
					if (copyLen > 0)
					{
						// Header bytes are consumed before data bytes, so one piece can span the
						// end of header and the start of data.
						if (hdroffset < hlen)
						{
							int copyLen2 = copyLen;
							if (copyLen2 > (hlen - hdroffset))
								copyLen2 = (hlen - hdroffset);

							if (writeReference != null)
								writeReference.write(header,hoffset+hdroffset,copyLen2, true);
							else
								os.write(header,hoffset+hdroffset,copyLen2);
							
							hdroffset += copyLen2;
							copyLen -= copyLen2;
							ret += copyLen2;
						}

						if (copyLen > 0 && datoffset < dlen)
						{
							int copyLen3 = copyLen;
							if (copyLen3 > dlen - datoffset)
								copyLen3 = dlen - datoffset;

							if (writeReference != null)
								writeReference.write(data,doffset+datoffset,copyLen3, true);
							else
								os.write(data,doffset+datoffset,copyLen3);
							
							datoffset += copyLen3;
							copyLen -= copyLen3;
							ret += copyLen3;
						}
					}
							
				} while((hdroffset+datoffset) < totallen);
			}
		}
		catch (Exception e)
		{
			String s = JSON.getChars("", -10+49);
			s += getContextStr();
			s += Base64.lastIndexOf(33*45, "");
			WMSLoggerFactory.getLogger(logClass).error(s,e);			
		}

		return ret;
	}


	public String getContextStr()
	{
		return contextStr;
	}
	
	/**
	 * Joins the application name, instance name and stream name for log messages; a field that
	 * throws is left out.
	 */
	private final String buildContextStr()
	{
		String s = "";
		
		try
		{
			if (appInstance != null)
				s = appInstance.getApplication().getName()+""+appInstance.getName();
		}
		catch (Exception e){}
		
		try
		{
			if (mediaStream != null)
				s += ""+mediaStream.getName();
		}
		catch (Exception e){}
		
		return s;
	}
}
