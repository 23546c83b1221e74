package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One outgoing RTMP message: a command or data message built from AMF values, a shared object
 * message, or bytes written as they are. write() puts it out in chunks of the send chunk size.
 */
public class ResponseFunction
{
	public boolean doBreak = false;

	private int objectEncoding = 0;
	private boolean forceAMF0 = false;
	private int type = 20;
	private int src = 0;
	private long timecode = 0;
	/**
	 * The chunk stream id defaults to 3 unless an AMFObj or setRetAMFNumber supplies one.
	 */
	private int retAMFNumber = 3;
	private AMFObj amfObj = null;

	private AMFDataList body = null;
	private byte[] bodyBytes = null;
	private byte[] rawBytes = null;

	public ResponseFunction(IClient client)
	{
		if (client != null)
			this.objectEncoding = client.getObjectEncoding();
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this(client);
		setAMFObj(amfObj);
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this(stream == null ? null : stream.getClient());
		setAMFObj(amfObj);
	}

	public ResponseFunction(INetConnection netConnection)
	{
		if (netConnection != null)
			this.objectEncoding = netConnection.getObjectEncoding();
	}

	private void setAMFObj(AMFObj amfObj)
	{
		this.amfObj = amfObj;
		if (amfObj != null)
			this.retAMFNumber = amfObj.getId();
	}

	/**
	 * A command message: handler name, call id and a null command object; addBody adds the
	 * arguments.
	 */
	public void createDefaultMessage(String name, double callId)
	{
		type = 20;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(callId));
		body.add(new AMFDataItem());
	}

	/**
	 * A data message that starts with the handler name; addBody adds the values.
	 */
	public void createPlayStatusMessage(String name)
	{
		type = 18;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	public void createSeekMessage(String name)
	{
		createPlayStatusMessage(name);
	}

	/**
	 * A shared object message whose body is already encoded (for AMF3 with its leading
	 * format byte).
	 */
	public void createSOMessage(byte[] bytes, int objectEncoding)
	{
		// A positive encoding gives type 16 (AMF3 shared object); 0 gives 19.
		type = (objectEncoding > 0) ? 16 : 19;
		bodyBytes = bytes;
	}

	/**
	 * A data message whose body is already encoded (from the buffer's position to its limit).
	 */
	public void createBroadcastMessage(ByteBuffer buffer)
	{
		type = 18;
		bodyBytes = new byte[buffer.remaining()];
		// duplicate() leaves the caller's buffer position unchanged.
		buffer.duplicate().get(bodyBytes);
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	public void setBody(int index, AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		// Missing slots up to index are filled with empty items.
		while (body.size() <= index)
			body.add(new AMFDataItem());
		body.set(index, data);
	}

	public AMFDataList getBody()
	{
		return body;
	}

	/**
	 * Bytes that go out as they are (a message already in RTMP form).
	 */
	public void addBytes(byte[] bytes)
	{
		// The first array is kept as given. Later calls build a new combined array.
		if (rawBytes == null)
			rawBytes = bytes;
		else
		{
			byte[] all = new byte[rawBytes.length + bytes.length];
			System.arraycopy(rawBytes, 0, all, 0, rawBytes.length);
			System.arraycopy(bytes, 0, all, rawBytes.length, bytes.length);
			rawBytes = all;
		}
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public int getRetAMFNumber()
	{
		return retAMFNumber;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	/**
	 * The message body: the AMF values in AMF0, with AMF3 values behind switch markers when
	 * the client speaks AMF3 (unless forced to AMF0).
	 */
	public byte[] getBodyBytes()
	{
		if (bodyBytes != null)
			return bodyBytes;
		if (body == null)
			return new byte[0];
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		// forceAMF0 overrides the client's object encoding.
		context.setTargetEncoding(forceAMF0 ? 0 : objectEncoding);
		return body.serialize(context);
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	/**
	 * Writes the message; a full header (absolute timecode, stream id) goes out when asked
	 * for, for the first message on the chunk stream or when the stream id changed, else the
	 * header without stream id and with the timecode delta.
	 */
	public int write(OutputStream out, boolean isAbsTimecode, int chunkSize)
	{
		int len = 0;
		try
		{
			if (rawBytes != null)
			{
				// Raw bytes skip the header, the chunking and the AMFObj state.
				out.write(rawBytes);
				return rawBytes.length;
			}

			byte[] data = getBodyBytes();
			int dataLen = data.length;
			int cid = retAMFNumber;
			// 128 is the RTMP default chunk size.
			if (chunkSize <= 0)
				chunkSize = 128;

			// A full header (fmt 0) is used when asked for, without an AMFObj, on first use, on a
			// stream id change, or when the timecode went back, since a negative delta cannot be
			// sent. Otherwise fmt 1 carries the delta: previous 1000 and now 1040 gives 40.
			boolean fullHeader = isAbsTimecode || amfObj == null || amfObj.isNew() || amfObj.getSrc() != src || timecode < amfObj.getAbsTimecode();
			long outTimecode = fullHeader ? timecode : timecode - amfObj.getAbsTimecode();
			// The AMFObj state is updated before writing, so the next delta is computed from this
			// message even if the write fails.
			if (amfObj != null)
			{
				amfObj.setNew(false);
				amfObj.setAbsTimecodeLong(timecode);
				amfObj.setSize(dataLen);
				amfObj.setType(type);
				amfObj.setSrc(src);
				amfObj.setTimecode(outTimecode);
			}

			// Protocol 4 uses WOWZ session framing and sends the body in one piece, without
			// chunks.
			if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader header = new WOWZHeader();
				header.cid = cid;
				header.timecode = outTimecode;
				header.isTimecodeAbs = fullHeader;
				header.size = dataLen;
				header.type = type;
				header.src = src;
				header.updateFlags();
				len += wowzSession.sendStart(out);
				len += wowzSession.writeHeader(out, header);
				out.write(data, 0, dataLen);
				len += dataLen;
				len += wowzSession.sendStop(out);
				return len;
			}

			// At 0xFFFFFF or more, the 24-bit field holds 0xFFFFFF and the full value follows as 4
			// bytes, after every chunk header. For example, 0x1000000 becomes FFFFFF plus 01 00 00
			// 00.
			boolean extTime = outTimecode >= 0xFFFFFF;
			// 18 bytes covers the largest header: 3 basic + 11 message + 4 extended timestamp.
			byte[] header = new byte[18];
			int hlen = writeBasicHeader(header, fullHeader ? 0x00 : 0x40, cid);
			long tc24 = extTime ? 0xFFFFFF : outTimecode;
			header[hlen++] = (byte)((tc24 >> 16) & 0xFF);
			header[hlen++] = (byte)((tc24 >> 8) & 0xFF);
			header[hlen++] = (byte)(tc24 & 0xFF);
			header[hlen++] = (byte)((dataLen >> 16) & 0xFF);
			header[hlen++] = (byte)((dataLen >> 8) & 0xFF);
			header[hlen++] = (byte)(dataLen & 0xFF);
			header[hlen++] = (byte)type;
			if (fullHeader)
			{
				// message stream id is little endian
				header[hlen++] = (byte)(src & 0xFF);
				header[hlen++] = (byte)((src >> 8) & 0xFF);
				header[hlen++] = (byte)((src >> 16) & 0xFF);
				header[hlen++] = (byte)((src >> 24) & 0xFF);
			}
			if (extTime)
				hlen = writeExtTime(header, hlen, outTimecode);
			out.write(header, 0, hlen);
			len += hlen;

			int pos = 0;
			while (pos < dataLen)
			{
				// Continuation chunks carry only a fmt 3 (0xC0) basic header.
				if (pos > 0)
				{
					int clen = writeBasicHeader(header, 0xC0, cid);
					if (extTime)
						clen = writeExtTime(header, clen, outTimecode);
					out.write(header, 0, clen);
					len += clen;
				}
				// For example, 300 bytes with chunk size 128 go out as 128, 128 and 44, with a
				// continuation header before the second and third chunks.
				int n = Math.min(chunkSize, dataLen - pos);
				out.write(data, pos, n);
				len += n;
				pos += n;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: ", e);
		}
		return len;
	}

	private static int writeBasicHeader(byte[] header, int fmt, int cid)
	{
		// Ids 2..63 take one byte, ids 64..319 two bytes (id-64), and larger ids three bytes
		// holding id-64 low byte first. For example, cid 100 gives 0x00, 36.
		if (cid < 64)
		{
			header[0] = (byte)(fmt | cid);
			return 1;
		}
		if (cid < 320)
		{
			header[0] = (byte)fmt;
			header[1] = (byte)(cid - 64);
			return 2;
		}
		header[0] = (byte)(fmt | 1);
		header[1] = (byte)((cid - 64) & 0xFF);
		header[2] = (byte)(((cid - 64) >> 8) & 0xFF);
		return 3;
	}

	private static int writeExtTime(byte[] header, int pos, long timecode)
	{
		header[pos++] = (byte)((timecode >> 24) & 0xFF);
		header[pos++] = (byte)((timecode >> 16) & 0xFF);
		header[pos++] = (byte)((timecode >> 8) & 0xFF);
		header[pos++] = (byte)(timecode & 0xFF);
		return pos;
	}
}
