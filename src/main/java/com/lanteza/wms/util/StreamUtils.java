/*
 * Measures stored media files and writes packets to clients in a chunked wire format. The length
 * and bitrate methods get a reader for the stream's extension from the vhost's reader list, open
 * it under the application's storage path, read its duration in milliseconds and its byte length,
 * and close it. The two output methods encode one packet either through a session object, when the
 * output stream reports protocol 4, or as a packed header followed by payload pieces of at most
 * chunkSize bytes. Both output methods update the per-channel AMFObj so that the next call on that
 * channel can send a shorter header. The config loader parses an XML file and adds one StreamItem
 * per complete stream element to a StreamList.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless static helpers: all state they read or change lives in the caller's AMFObj, header
 * buffer, streams and StreamList.
 */
public class StreamUtils
{
	/**
	 * Uses the stream's own name and extension. Example: a reader duration of 90500 ms gives 90.5.
	 * Returns 0 when no reader matches the extension.
	 */
	public static double getStreamLength(IMediaStream ms)
	{
		double totalSeconds = 0;
		IApplicationInstance appInstance = ms.getStreams().getAppInstance();
		String streamName = ms.getName();
		try
		{
			IVHost vhost = appInstance.getVHost();
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), ms.getExt());
			
			if (reader != null)
			{
				String rootDirectory = appInstance.getStreamStoragePath();
				reader.init(appInstance, ms, ms.getExt(), rootDirectory, ms.getName());
				long duration = reader.getDuration();
				// Dividing by 1000.0 keeps the fraction; integer division would turn 90500 ms into
				// 90 seconds.
				totalSeconds = duration / 1000.0;
				reader.close();
			}
		}
		catch (Exception e)
		{
			// Any exception from the reader is logged with the application and stream name and
			// then swallowed, so the caller gets 0.
			WMSLogger logger = WMSLoggerFactory.getLogger(StreamUtils.class);
			logger.error(JSON.getChars("", 24 - 58) + appInstance + "" + streamName + Base64.lastIndexOf(104 + 28, ""), e);
		}
		return totalSeconds;
	}
	
	/**
	 * Bitrate in bits per second, worked out as bytes * 8 / seconds. Example: 1,250,000 bytes over
	 * 10 s gives 1,000,000.
	 */
	public static double getStreamBitrate(IMediaStream ms)
	{
		double bitrate = 0;
		IApplicationInstance appInstance = ms.getStreams().getAppInstance();
		String streamName = ms.getName();
		try
		{
			IVHost vhost = appInstance.getVHost();
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), ms.getExt());
			
			if (reader != null)
			{
				String rootDirectory = appInstance.getStreamStoragePath();
				reader.init(appInstance, ms, ms.getExt(), rootDirectory, ms.getName());
				double totalSeconds = reader.getDuration() / 1000.0;
				long bytes = reader.getLength();
				// A zero duration would make the division infinite or NaN, so such files keep a
				// bitrate of 0.
				if (totalSeconds != 0.0)
					bitrate = ((double)bytes * 8) / totalSeconds;
				reader.close();
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(StreamUtils.class);
			logger.error(Base64.lastIndexOf(21 - 48, "") + appInstance + "" + streamName + JSON.getChars("", -28 - -27), e);
		}
		return bitrate;
	}

	/**
	 * Same measurement as the stream-based overload, but built from a bare name. It has to make
	 * its own stream object, because reader.init takes a stream and not a name.
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String streamName)
	{
		double totalSeconds = 0;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";
		// Index 0 holds the name and index 1 the extension; streamExt is the extension used when
		// the name carries none.
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = parts[0];
		streamExt = parts[1];
		boolean hasSuffix = streamName.indexOf(Base64.lastIndexOf(108 - 55, "")) >= 0;
		int qsPos = streamName.indexOf("");
		if (!hasSuffix && qsPos >= 0)
		{
			streamQueryStr = streamName.substring(qsPos + 1);
			streamName = streamName.substring(0, qsPos);
		}
		String mediaCacheId = null;

		try
		{
			IVHost vhost = appInstance.getVHost();
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), streamExt);

			if (reader != null)
			{
				WMSProperties props = new WMSProperties();
				MediaStreamMap streams = appInstance.getStreams();
				// A disconnected stream is created only to carry the name, extension and query
				// string into reader.init. It is never published to the application's stream map.
				IMediaStream ms = new MediaStreamDisconnected();
				ms.init(streams, 0, props);
				ms.setName(streamName, mediaCacheId, streamExt, streamQueryStr, 0.0, -1.0, 1);

				String rootDirectory = appInstance.getStreamStoragePath();
				reader.init(appInstance, ms, streamExt, rootDirectory, streamName);
				long duration = reader.getDuration();
				totalSeconds = duration / 1000.0;
				reader.close();
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(StreamUtils.class);
			logger.error(JSON.getChars("", 23 * 49) + appInstance + "" + streamName + JSON.getChars("", 112 + 2), e);
		}
		return totalSeconds;
	}

	/**
	 * Bitrate counterpart of the name-based getStreamLength. The name parsing, stream setup and
	 * error handling are the same; the result is computed as in the stream-based getStreamBitrate.
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String streamName)
	{
		double bitrate = 0;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = parts[0];
		streamExt = parts[1];

		boolean hasSuffix = streamName.indexOf(JSON.getChars("", 941 / 164)) >= 0;
		int qsPos = streamName.indexOf("");
		if (!hasSuffix && qsPos >= 0)
		{
			streamQueryStr = streamName.substring(qsPos + 1);
			streamName = streamName.substring(0, qsPos);
		}
		String mediaCacheId = null;

		try
		{
			IVHost vhost = appInstance.getVHost();
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), streamExt);

			if (reader != null)
			{
				WMSProperties props = new WMSProperties();
				MediaStreamMap streams = appInstance.getStreams();
				IMediaStream ms = new MediaStreamDisconnected();
				ms.init(streams, 0, props);
				ms.setName(streamName, mediaCacheId, streamExt, streamQueryStr, 0.0, -1.0, 1);

				String rootDirectory = appInstance.getStreamStoragePath();
				reader.init(appInstance, ms, streamExt, rootDirectory, streamName);
				double totalSeconds = reader.getDuration() / 1000.0;
				long bytes = reader.getLength();
				// Zero duration leaves bitrate at 0 instead of dividing by zero.
				if (totalSeconds != 0.0)
					bitrate = ((double)bytes * 8) / totalSeconds;
				reader.close();
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(StreamUtils.class);
			logger.error(JSON.getChars("", 13 * 11) + appInstance + "" + streamName + Base64.lastIndexOf(-60 - 32, ""), e);
		}
		return bitrate;
	}

	/**
	 * Writes one packet whose type, length and timecode come from dataInfo[0], [1] and [2].
	 * Returns the number of bytes written. If an exception occurs, it is logged and the count
	 * reached so far is returned.
	 */
	public static int directOutput(byte[] data, int[] dataInfo, boolean isAbsTimecode, int src, OutputStream out, AMFObj amfObj, byte[] headerBuf, int chunkSize)
	{
		int len = 0;

		try
		{
			// The timecode is read as unsigned 32-bit, so an int of -1 becomes 4294967295 rather
			// than a negative value.
			long timecode = dataInfo[2] & 0xFFFFFFFFL;
			int dataLen = dataInfo[1];
			int packetType = dataInfo[0];

			int outProtocol = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = amfObj.getId();

			boolean isfirst = amfObj.isNew();
			// The first packet on a channel always carries an absolute timecode, whatever the
			// caller asked for.
			isAbsTimecode = isAbsTimecode | isfirst;

			boolean exttime = false;

			// Cleared before writing, so every later call on this channel sees an existing channel
			// even if this write fails.
			amfObj.setNew(false);

			if (outProtocol == 4)
			{
				WOWZSession wowzaSession = IFasterByteArrayOutputStream.getWOWZSession(out);

				WOWZHeader header = new WOWZHeader();
				header.cid = cid;
				header.timecode = timecode;
				header.isTimecodeAbs = isAbsTimecode;
				header.size = dataLen;
				header.type = packetType;
				header.src = src;
				header.updateFlags();

				amfObj.setSize(dataLen);
				amfObj.setType(packetType);
				amfObj.setTimecode(timecode);
				amfObj.setLastSentAbsTimecode(isfirst);
				amfObj.setSrc(src);

				// Start marker, header, payload and stop marker must go out in this order; len
				// adds up the byte counts each step reports.
				len += wowzaSession.sendStart(out);
				len += wowzaSession.writeHeader(out, header);
				if (dataLen > 0)
				{
					out.write(data, 0, dataLen);
					len += dataLen;
				}
				len += wowzaSession.sendStop(out);
			}
			else
			{
				int headerLen = 0;
				// headerBuf must hold at least 12 bytes. Byte 0 is the channel id, bytes 1-3 the
				// timecode, 4-6 the payload length, 7 the type and 8-11 the optional source.
				headerBuf[0] = (byte)(cid & 0xFF);

				// Timecodes from 0xFFFFFF (16777215) up do not fit in three bytes. The field is
				// filled with FF FF FF and the full value follows the header as four bytes.
				// Example: 20,000,000 is sent as 01 31 2D 00.
				if (timecode >= 0xFFFFFF)
				{
					headerBuf[1] = (byte)0xFF;
					headerBuf[2] = (byte)0xFF;
					headerBuf[3] = (byte)0xFF;
					exttime = true;
				}
				else
				{
					headerBuf[1] = (byte)((timecode >> 16) & 0xFF);
					headerBuf[2] = (byte)((timecode >> 8) & 0xFF);
					headerBuf[3] = (byte)(timecode & 0xFF);
				}
				// Big-endian, so only the low 24 bits of the length are sent.
				headerBuf[4] = (byte)((dataLen >> 16) & 0xFF);
				headerBuf[5] = (byte)((dataLen >> 8) & 0xFF);
				headerBuf[6] = (byte)(dataLen & 0xFF);
				headerBuf[7] = (byte)packetType;
				headerLen += 8;

				amfObj.setSize(dataLen);
				amfObj.setType(packetType);
				amfObj.setTimecode(timecode);

				// The source is sent little-endian, and only for absolute timecodes or when the
				// source changed. This gives a 12-byte header instead of 8.
				if (isAbsTimecode || amfObj.getSrc() != src)
				{
					headerBuf[8] = (byte)(src & 0xFF);
					headerBuf[9] = (byte)((src >> 8) & 0xFF);
					headerBuf[10] = (byte)((src >> 16) & 0xFF);
					headerBuf[11] = (byte)((src >> 24) & 0xFF);
					headerLen += 4;
					amfObj.setSrc(src);
				}

				// Channel ids of 64 and above use a two-byte prefix in place of headerBuf[0], with
				// the second byte holding cid - 64 (cid 70 gives 6). The extra byte is why len is
				// bumped once more.
				if (cid >= 64)
				{
					byte[] cid64 = new byte[2];
					// An 8-byte header is flagged with 0x40. With the 12-byte form the first byte
					// stays 0, because new byte arrays start zeroed.
					if (headerLen < 12)
						cid64[0] = (byte)0x40;
					cid64[1] = (byte)((cid - 64) & 0xFF);
					out.write(cid64, 0, 2);
					out.write(headerBuf, 1, headerLen - 1);
					len += headerLen;
					len++;
				}
				else
				{
					// For small ids the 0x40 flag shares byte 0 with the id. Example: cid 5 with
					// an 8-byte header gives 0x45.
					if (headerLen < 12)
						headerBuf[0] |= 0x40;
					out.write(headerBuf, 0, headerLen);
					len += headerLen;
				}

				// The extended timecode follows the header, big-endian. headerBuf is reused for
				// it, since the header has already been written.
				if (exttime)
				{
					headerBuf[0] = (byte)((timecode >> 24) & 0xFF);
					headerBuf[1] = (byte)((timecode >> 16) & 0xFF);
					headerBuf[2] = (byte)((timecode >> 8) & 0xFF);
					headerBuf[3] = (byte)(timecode & 0xFF);
					out.write(headerBuf, 0, 4);
					len += 4;
				}

				// Payload goes out in pieces. Every piece after the first gets a one-byte (cid <
				// 64) or two-byte continuation header flagged 0xC0, and repeats the extended
				// timecode when one is in use.
				if (dataLen > 0)
				{
					int outPos = 0;
					do
					{
						if (outPos > 0)
						{
							if (cid >= 64)
							{
								headerBuf[0] = (byte)0xC0;
								headerBuf[1] = (byte)((cid - 64) & 0xFF);
								out.write(headerBuf, 0, 2);
								len += 2;
							}
							else
							{
								headerBuf[0] = (byte)((cid & 0xFF) | 0xC0);
								out.write(headerBuf, 0, 1);
								len++;
							}
							if (exttime)
							{
								headerBuf[0] = (byte)((timecode >> 24) & 0xFF);
								headerBuf[1] = (byte)((timecode >> 16) & 0xFF);
								headerBuf[2] = (byte)((timecode >> 8) & 0xFF);
								headerBuf[3] = (byte)(timecode & 0xFF);
								out.write(headerBuf, 0, 4);
								len += 4;
							}
						}
						// Each piece is min(chunkSize, remaining). Example: 300 bytes with
						// chunkSize 128 gives pieces of 128, 128 and 44, with two continuation
						// headers. chunkSize must be positive, or outPos never advances.
						int len2 = chunkSize;
						if (len2 > dataLen - outPos)
							len2 = dataLen - outPos;
						out.write(data, outPos, len2);
						len += len2;
						outPos += len2;
					} while (outPos != dataLen);
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(StreamUtils.class);
			logger.error(Base64.lastIndexOf(-39 - -57, ""), e);
		}
		return len;
	}

	/**
	 * Same as the full overload with useBuffer set to true.
	 */
	public static int packetOutput(OutputStream out, IMediaStream ms, AMFPacket amfPacket, long absTimecode, AMFObj amfObj, byte[] headerBuf, int chunkSize)
	{
		return packetOutput(out, ms, amfPacket, absTimecode, amfObj, headerBuf, chunkSize, true);
	}
	
	/**
	 * Like directOutput, but the timecode is derived from absTimecode and the channel's last
	 * absolute timecode. The source comes from the stream, and channel ids of 320 and above get a
	 * three-byte prefix.
	 */
	public static int packetOutput(OutputStream out, IMediaStream ms, AMFPacket amfPacket, long absTimecode, AMFObj amfObj, byte[] headerBuf, int chunkSize, boolean useBuffer)
	{
		int outLen = 0;

		try
		{
			byte[] data = amfPacket.getData();

			int outProtocol = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = amfObj.getId();
			int src = ms.getSrc();
			int dataLen = (data != null ? data.length : 0);
			int packetType = amfPacket.getType();

			//
			// Pass through an array of bytes if the output stream supports this
			//
			IFasterByteArrayWriteReference outBuffer = null;
			// When enabled, writes go through the stream's reference-write method instead of plain
			// OutputStream.write.
			if (useBuffer && out instanceof IFasterByteArrayWriteReference)
				outBuffer = (IFasterByteArrayWriteReference)out;

			//
			// Determine if the timecode (delta or abs) needs to be sent
			//
			boolean isAbsTimecode = amfObj.isNew();
			// A timecode that went backwards also forces an absolute value. Example: with a last
			// value of 5000, an input of 4000 is sent absolute as 4000, while 5040 is sent as a
			// delta of 40.
			if (!isAbsTimecode)
				isAbsTimecode = absTimecode < amfObj.getAbsTimecode();
			// set the outgoing timecode (relative or absolute)
			long timecode = isAbsTimecode ? absTimecode : absTimecode - amfObj.getAbsTimecode();
			
			// Stored before writing, so the next call's delta is measured from this packet.
			amfObj.setAbsTimecodeLong(absTimecode);
			boolean exttime = false;
			// Only the low 24 bits go into the header. Example: 0x1000010 becomes 0x000010, and a
			// result of exactly 0xFFFFFF is replaced by 0.
			long timecode24bit = timecode & 0xFFFFFF;
			if (timecode24bit == 0xFFFFFF)
				timecode24bit = 0;
			
			amfObj.setNew(false);

			if (outProtocol == 4)
			{
				WOWZSession wowzaSession = IFasterByteArrayOutputStream.getWOWZSession(out);

				WOWZHeader header = new WOWZHeader();
				header.cid = cid;
				header.timecode = timecode;
				header.isTimecodeAbs = isAbsTimecode;
				header.size = dataLen;
				header.type = packetType;
				header.src = src;
				header.updateFlags();

				amfObj.setSize(dataLen);
				amfObj.setType(packetType);
				// The channel keeps 0 for absolute packets and the delta otherwise.
				amfObj.setTimecode(isAbsTimecode ? 0 : timecode);
				amfObj.setLastSentAbsTimecode(isAbsTimecode);
				amfObj.setSrc(src);

				outLen += wowzaSession.sendStart(out);
				outLen += wowzaSession.writeHeader(out, header);
				if (dataLen > 0)
				{
					if (outBuffer != null)
						outBuffer.write(data, 0, dataLen, true);
					else
						out.write(data, 0, dataLen);
					outLen += dataLen;
				}
				outLen += wowzaSession.sendStop(out);
			}
			else
			{
				int headerLen = 0;
				headerBuf[0] = (byte)(cid & 0xFF);

				if (timecode24bit >= 0xFFFFFF)
				{
					headerBuf[1] = (byte)0xFF;
					headerBuf[2] = (byte)0xFF;
					headerBuf[3] = (byte)0xFF;
					exttime = true;
				}
				else
				{
					headerBuf[1] = (byte)((timecode24bit >> 16) & 0xFF);
					headerBuf[2] = (byte)((timecode24bit >> 8) & 0xFF);
					headerBuf[3] = (byte)(timecode24bit & 0xFF);
				}
				headerBuf[4] = (byte)((dataLen >> 16) & 0xFF);
				headerBuf[5] = (byte)((dataLen >> 8) & 0xFF);
				headerBuf[6] = (byte)(dataLen & 0xFF);
				headerBuf[7] = (byte)packetType;
				headerLen += 8;

				amfObj.setSize(dataLen);
				amfObj.setType(packetType);
				amfObj.setTimecode(isAbsTimecode ? 0 : timecode);

				if (isAbsTimecode || amfObj.getSrc() != src)
				{
					headerBuf[8] = (byte)(src & 0xFF);
					headerBuf[9] = (byte)((src >> 8) & 0xFF);
					headerBuf[10] = (byte)((src >> 16) & 0xFF);
					headerBuf[11] = (byte)((src >> 24) & 0xFF);
					headerLen += 4;
					amfObj.setSrc(src);
				}
				amfObj.setLastSentAbsTimecode(isAbsTimecode);

				if (cid >= 64)
				{
					// A one-byte id offset covers cid 64 to 319; above that a third byte carries
					// the high byte. Example: cid 400 gives 336, sent as 0x50 then 0x01, after a
					// first byte of 0x41 for an 8-byte header.
					int cid64Len = 2;
					if (cid - 64 > 0xFF)
						cid64Len = 3;
					byte[] cid64 = new byte[cid64Len];
					if (headerLen < 12)
						cid64[0] = (byte)(0x40 + (cid64Len - 2));
					cid64[1] = (byte)(0xFF & (cid - 64));
					if (cid64Len == 3)
						cid64[2] = (byte)(0xFF & ((cid - 64) >> 8));

					// headerBuf is overwritten later in this same call (extended timecode,
					// continuation headers). Pieces for outBuffer are therefore first copied into
					// fresh arrays.
					if (outBuffer != null)
					{
						outBuffer.write(cid64, 0, cid64Len, true);
						byte[] headerCopy = new byte[headerLen - 1];
						System.arraycopy(headerBuf, 1, headerCopy, 0, headerLen - 1);
						outBuffer.write(headerCopy, 0, headerCopy.length, true);
					}
					else
					{
						out.write(cid64, 0, cid64Len);
						out.write(headerBuf, 1, headerLen - 1);
					}
					// cid 64
					outLen += headerLen + cid64Len - 1;
				}
				else
				{
					if (headerLen < 12)
						headerBuf[0] |= 0x40;

					if (outBuffer != null)
					{
						byte[] headerCopy = new byte[headerLen];
						System.arraycopy(headerBuf, 0, headerCopy, 0, headerLen);
						outBuffer.write(headerCopy, 0, headerCopy.length, true);
					}
					else
					{
						out.write(headerBuf, 0, headerLen);
					}
					outLen += headerLen;
				}

				if (exttime)
				{
					headerBuf[0] = (byte)((timecode >> 24) & 0xFF);
					headerBuf[1] = (byte)((timecode >> 16) & 0xFF);
					headerBuf[2] = (byte)((timecode >> 8) & 0xFF);
					headerBuf[3] = (byte)(timecode & 0xFF);
					
					if (outBuffer != null)
					{
						byte[] headerCopy = new byte[4];
						System.arraycopy(headerBuf, 0, headerCopy, 0, 4);
						outBuffer.write(headerCopy, 0, headerCopy.length, true);
					}
					else
					{
						out.write(headerBuf, 0, 4);
					}
					outLen = 4;
				}

				if (dataLen > 0)
				{
					// A payload that fits in one chunk needs no continuation headers.
					if (dataLen <= chunkSize)
					{
						if (outBuffer != null)
							outBuffer.write(data, 0, dataLen, true);
						else
							out.write(data, 0, dataLen);
						outLen += dataLen;
					}
					else
					{
						int outPos = 0;
						// data is non-null whenever dataLen > 0, so this equals dataLen.
						int len2 = data.length;
						do
						{
							if (outPos > 0)
							{
								if (cid >= 64)
								{
									int cid64Len = 2;
									if (cid - 64 > 0xFF)
										cid64Len = 3;
									// The continuation flag 0xC0 is combined with the same length
									// selector as the first header: 0xC0 for two bytes, 0xC1 for
									// three.
									headerBuf[0] = (byte)(0xC0 + (cid64Len - 2));
									headerBuf[1] = (byte)(0xFF & (cid - 64));
									if (cid64Len == 3)
										headerBuf[2] = (byte)(0xFF & ((cid - 64) >> 8));
									
									if (outBuffer != null)
									{
										byte[] headerCopy = new byte[cid64Len];
										System.arraycopy(headerBuf, 0, headerCopy, 0, cid64Len);
										outBuffer.write(headerCopy, 0, headerCopy.length, true);
									}
									else
									{
										out.write(headerBuf, 0, cid64Len);
									}
									outLen += cid64Len;
								}
								else
								{
									headerBuf[0] = (byte)((cid & 0xFF) | 0xC0);
									
									if (outBuffer != null)
									{
										byte[] headerCopy = new byte[1];
										System.arraycopy(headerBuf, 0, headerCopy, 0, 1);
										outBuffer.write(headerCopy, 0, headerCopy.length, true);
									}
									else
									{
										out.write(headerBuf, 0, 1);
									}
									outLen++;
								}
								if (exttime)
								{
									headerBuf[0] = (byte)((timecode >> 24) & 0xFF);
									headerBuf[1] = (byte)((timecode >> 16) & 0xFF);
									headerBuf[2] = (byte)((timecode >> 8) & 0xFF);
									headerBuf[3] = (byte)(timecode & 0xFF);
									
									if (outBuffer != null)
									{
										byte[] headerCopy = new byte[4];
										System.arraycopy(headerBuf, 0, headerCopy, 0, 4);
										outBuffer.write(headerCopy, 0, headerCopy.length, true);
									}
									else
									{
										out.write(headerBuf, 0, 4);
									}
									outLen = 4;
								}
							}
							// Each piece is min(chunkSize, remaining), as in directOutput;
							// chunkSize must be positive for the loop to end.
							int len3 = chunkSize;
							if (len3 > len2 - outPos)
								len3 = len2 - outPos;
							
							if (outBuffer != null)
								outBuffer.write(data, outPos, len3, true);
							else
								out.write(data, outPos, len3);
							
							outLen += len3;
							outPos += len3;
						} while (outPos != len2);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(StreamUtils.class);
			logger.error(JSON.getChars("", -59 - 27), e);
		}
		return outLen;
	}

	
	/**
	 * Returns true once the document has been parsed and walked, even if no stream matched. A
	 * missing file returns false silently; any other exception is logged and returns false.
	 */
	public static boolean loadConfigFile(StreamList streamList, String filePath)
	{
		boolean loaded = false;

		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		logger.debug(JSON.getChars("", 15 * 31) + filePath);
		try
		{
		    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		    // external entities and DTDs are not resolved
		    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		    Document configDocument = null;
		    // A path with the marker prefix is read as a classpath resource relative to VHost. The
		    // resource path is what follows the length of a second marker string.
		    if (filePath.startsWith(Base64.lastIndexOf(60-58, "")))
		    {
	    		String resourceFilePath = filePath.substring(Base64.lastIndexOf(69-20,"").length());
	    		InputStream in = VHost.class.getResourceAsStream(resourceFilePath);
		    	// A resource that isn't found yields a null stream. DocumentBuilder.parse rejects
		    	// null with IllegalArgumentException, which the general catch logs.
		    	configDocument = docBuilder.parse(in);
		    }
		    else
		    	configDocument = docBuilder.parse(filePath);
		    
		    XPathFactory xFactory = XMLUtils.newXPathFactory();
		    XPath xPath = xFactory.newXPath();
		    // The first expression selects the stream elements. The second is evaluated against
		    // each stream node to find its property nodes.
		    String xpathStream = JSON.getChars("", 77 - 45);
		    String xpathStreamProperties = JSON.getChars("", 7 * 37);
			
			if (configDocument != null)
			{
				Element configDocumentElement = configDocument.getDocumentElement();
				XMLUtils.getVersion(configDocumentElement);
				
			    XPathExpression xPathStreams = xPath.compile(xpathStream);
			    XPathExpression xPathStreamProps = xPath.compile(xpathStreamProperties);
				NodeList nodeList = (NodeList) xPathStreams.evaluate(configDocumentElement, XPathConstants.NODESET);
				if (nodeList == null)
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf(-24 - -5,"") + filePath + JSON.getChars("", -15 - 38) + xpathStream + Base64.lastIndexOf(103 + 117, ""));
				}
				else
				{
					// Each node is cast to Element, so the stream expression must select only
					// elements.
					for (int s = 0; s < nodeList.getLength(); s++)
					{
						Node streamNode = nodeList.item(s);

						Element streamElement = (Element) streamNode;

						Node streamNameNode = XMLUtils.getNodeByTagName(streamElement, Base64.lastIndexOf(-62 - -64,""));
						Node streamUrlNode = XMLUtils.getNodeByTagName(streamElement, JSON.getChars("", 57 + 3));
						Node streamTypeNode = XMLUtils.getNodeByTagName(streamElement, JSON.getChars("", 51 * 29));
						// A stream lacking any of the three child values is skipped without a log
						// line.
						if (streamNameNode != null && streamUrlNode != null && streamTypeNode != null)
						{
							String streamName = XMLUtils.getNodeValue(streamNameNode);
							String streamUrl = XMLUtils.getNodeValue(streamUrlNode);
							String streamType = XMLUtils.getNodeValue(streamTypeNode);
							// A type equal to the marker string, ignoring case, is stored as null.
							if (streamType.compareToIgnoreCase(Base64.lastIndexOf(55*39,"")) == 0)
								streamType = null;
							StreamItem si = new StreamItem(streamName, streamUrl, streamType);
							// Keyed by name, so a later stream with the same name replaces the
							// earlier entry.
							streamList.getStreamDefs().put(streamName, si);

							Element streamDescriptionNode = (Element) XMLUtils.getNodeByTagName(streamElement, JSON.getChars("", -20 - 28));
							if (streamDescriptionNode != null)
							{
								si.setDescription(XMLUtils.getNodeValue(streamDescriptionNode));
							}
							
							// Properties are loaded straight into the item's own property set,
							// which is already in the list.
							WMSProperties streamProps = si.getProperties();
							
							NodeList streamPropertys = (NodeList) xPathStreamProps.evaluate(streamNode, XPathConstants.NODESET);
							if (streamPropertys != null)
							{
								XMLUtils.loadConfigProperies(streamPropertys, streamProps);
							}
							WMSLoggerFactory.getLogger(StreamUtils.class).debug(si.toString());
						}
					}
				}
				// Set even when the stream expression returned null; that case only logs an error.
				loaded = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.getChars("", 93 + 60) + filePath + Base64.lastIndexOf(980 / 228, ""), e);
		}
		return loaded;
	}

}
