package com.lanteza.wms.protocol.wowz;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One side of a WOWZ framed connection: reads and writes message headers. The header carries
 * the whole message size, so messages are not cut into chunks and need no start or stop
 * marker. Protocol messages (FLAG_PROTOCOL) carry session control: PROTOCOL_VERSION tells the
 * peer's version.
 */
public class WOWZSession
{
	public static final int PROTOCOL_VERSION = 1;

	private int version = 1;
	private int mode = 0;
	private int peerVersion = 0;
	private long messageCount = 0;

	public WOWZSession(int version, int mode)
	{
		this.version = version;
		this.mode = mode;
		// Counts as the peer's version until a PROTOCOL_VERSION message says otherwise.
		this.peerVersion = version;
	}

	public int getVersion()
	{
		return version;
	}

	public int getMode()
	{
		return mode;
	}

	public int getPeerVersion()
	{
		return peerVersion;
	}

	public long getMessageCount()
	{
		return messageCount;
	}

	public int getHeaderSize(byte flags)
	{
		// 1 + 2 + 1 + 4 + 4 bytes, then a 4 or 8 byte timecode.
		return (flags & WOWZHeader.FLAG_LONGTIMECODE) != 0 ? 20 : 16;
	}

	/**
	 * Reads a header at data[offset]; null when fewer than a header's bytes are there.
	 */
	public WOWZHeader parseHeader(byte[] data, int offset, int len)
	{
		// The flags byte is read first because it decides how many bytes the header needs.
		if (len < 1)
			return null;
		byte flags = data[offset];
		int headerSize = getHeaderSize(flags);
		if (len < headerSize)
			return null;
		WOWZHeader header = new WOWZHeader();
		header.flags = flags;
		header.isProtocol = (flags & WOWZHeader.FLAG_PROTOCOL) != 0;
		header.isTimecodeAbs = (flags & WOWZHeader.FLAG_TIMECODEABS) != 0;
		int pos = offset + 1;
		header.cid = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
		pos += 2;
		header.type = data[pos++] & 0xFF;
		header.size = readInt(data, pos);
		pos += 4;
		header.src = readInt(data, pos);
		pos += 4;
		// High word then low; the low word is masked so its sign bit does not spread.
		if (headerSize == 20)
			header.timecode = ((long)readInt(data, pos) << 32) | (readInt(data, pos + 4) & 0xFFFFFFFFL);
		else
			header.timecode = readInt(data, pos) & 0xFFFFFFFFL;
		return header;
	}

	private static int readInt(byte[] data, int pos)
	{
		return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
	}

	private static void writeInt(byte[] data, int pos, int value)
	{
		data[pos] = (byte)((value >> 24) & 0xFF);
		data[pos + 1] = (byte)((value >> 16) & 0xFF);
		data[pos + 2] = (byte)((value >> 8) & 0xFF);
		data[pos + 3] = (byte)(value & 0xFF);
	}

	public int writeHeader(OutputStream out, WOWZHeader header) throws IOException
	{
		// Only the flags choose the size: a timecode above 32 bits is cut unless updateFlags set
		// FLAG_LONGTIMECODE.
		int headerSize = getHeaderSize(header.flags);
		byte[] b = new byte[headerSize];
		b[0] = header.flags;
		b[1] = (byte)((header.cid >> 8) & 0xFF);
		b[2] = (byte)(header.cid & 0xFF);
		b[3] = (byte)header.type;
		writeInt(b, 4, header.size);
		writeInt(b, 8, header.src);
		if (headerSize == 20)
		{
			writeInt(b, 12, (int)(header.timecode >> 32));
			writeInt(b, 16, (int)header.timecode);
		}
		else
			writeInt(b, 12, (int)header.timecode);
		out.write(b);
		return headerSize;
	}

	public int sendStart(OutputStream out)
	{
		// There is no start marker, so this writes 0 bytes.
		return 0;
	}

	public int sendStop(OutputStream out)
	{
		// There is no stop marker either; this only counts the message.
		messageCount++;
		return 0;
	}

	/**
	 * Checks a message header (before its body is read).
	 */
	public WOWZProtocolMsgResponse handleMessage(WOWZHeader header, byte[] data, int offset, int len)
	{
		if (header.size < 0)
			return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "negative message size: " + header.size);
		// RTMP chunk stream ids go up to 65599 (64 + 65535).
		if (header.cid < 0 || header.cid > 65599)
			return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "bad chunk stream id: " + header.cid);
		return new WOWZProtocolMsgResponse();
	}

	/**
	 * Handles a protocol (session control) message.
	 */
	public WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader header, byte[] data, int offset, int len)
	{
		if (header.type == PROTOCOL_VERSION)
		{
			if (len < 4)
				return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "short version message");
			// The peer's version is the first 4 body bytes, big endian.
			peerVersion = readInt(data, offset);
			return new WOWZProtocolMsgResponse();
		}
		return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "unknown protocol message: " + header.type);
	}

	/**
	 * Writes bytes that are a whole RTMP message (full 12 byte header, one chunk) as a WOWZ
	 * message; returns the bytes written. Other bytes go out as they are.
	 */
	public int wrapWrite(OutputStream out, byte[] data, int offset, int len) throws IOException
	{
		// Format bits 0 mean a full type 0 header. Chunk stream ids 0 and 1 announce a longer id,
		// so only the one byte form is taken.
		if (len >= 12 && (data[offset] & 0xC0) == 0 && (data[offset] & 0x3F) > 1)
		{
			int size = ((data[offset + 4] & 0xFF) << 16) | ((data[offset + 5] & 0xFF) << 8) | (data[offset + 6] & 0xFF);
			// Only when the whole body is in this write, e.g. len 112 with size 100; anything else
			// is passed through.
			if (size == len - 12)
			{
				WOWZHeader header = new WOWZHeader();
				header.cid = data[offset] & 0x3F;
				header.timecode = ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
				// A type 0 header carries an absolute 3 byte timestamp.
				header.isTimecodeAbs = true;
				header.size = size;
				header.type = data[offset + 7] & 0xFF;
				// RTMP stores the message stream id little endian.
				header.src = (data[offset + 8] & 0xFF) | ((data[offset + 9] & 0xFF) << 8) | ((data[offset + 10] & 0xFF) << 16) | ((data[offset + 11] & 0xFF) << 24);
				header.updateFlags();
				int written = sendStart(out);
				written += writeHeader(out, header);
				out.write(data, offset + 12, size);
				written += size;
				written += sendStop(out);
				return written;
			}
		}
		out.write(data, offset, len);
		return len;
	}
}
