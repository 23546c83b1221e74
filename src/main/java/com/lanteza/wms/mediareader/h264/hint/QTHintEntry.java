/*
 * Represents one RTP packet described by a hint sample: the header fields read by
 * QTHintEntries.parseEntry plus a list of QTHintDataEntry records that supply the payload.
 * getPacketSize gives the buffer length a caller needs. fillPacket then writes a 12-byte RTP
 * header followed by each data record's bytes in table order. The dataEntries array and its
 * objects are reused between parses, with dataCount marking how many are current.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;
	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;

	/**
	 * Mode codes stored in QTHintDataEntry.dataSource, matching the mode byte read from the hint
	 * data table.
	 */
	public static final byte DATAMODE_NOOP = (byte) 0x00; /* no data */
	public static final byte DATAMODE_IMMEDIATE = (byte) 0x01; /* fill the packet with this data */
	public static final byte DATAMODE_SAMPLE = (byte) 0x02; /* pull data from a sample. */
	/**
	 * Records of this mode are parsed and printed, but QTHintDataEntry.fillPacket throws on them.
	 */
	public static final byte DATAMODE_SAMPLEDESCRIPTION = (byte) 0x03;

	/**
	 * The first two RTP header bytes copied from the record, with the version bits forced on
	 * during parsing.
	 */
	public byte[] headerInfo = new byte[2];
	public int seqNum = 0;
	public byte[] flags = new byte[2];

	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;

	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for (int i = 0; i < dataEntries.length; i++)
		{
			dataEntries[i] = new QTHintDataEntry();
		}
	}

	/**
	 * Same grow-only rule as in QTHintEntries: expands to exactly dataCount and keeps the existing
	 * records.
	 */
	private final void ensureCapacity()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry[] newB = new QTHintDataEntry[dataCount];
			for (int i = 0; i < newB.length; i++)
			{
				if (i < dataEntries.length)
					newB[i] = dataEntries[i];
				else
					newB[i] = new QTHintDataEntry();
			}
			dataEntries = newB;
		}
	}

	public void setDataCount(int count)
	{
		this.dataCount = count;
		ensureCapacity();
	}

	/**
	 * Starts from the 12-byte RTP header written by fillPacket and adds each record's share; for
	 * example, an immediate record of 4 bytes and a sample record of 1000 give 1016.
	 */
	public int getPacketSize()
	{
		int size = 12;
		for (int i = 0; i < dataCount; i++)
		{
			size += dataEntries[i].getPacketSize();
		}
		return size;
	}

	/**
	 * Returns the first positive sample offset among the current records, or 0 when none has one.
	 */
	public int getPacketOffset()
	{
		int offset = 0;
		for (int i = 0; i < dataCount; i++)
		{
			int dataSize = dataEntries[i].getPacketOffset();
			if (dataSize > 0)
			{
				offset = dataSize;
				break;
			}
		}
		return offset;
	}

	/**
	 * packetData must hold pos plus getPacketSize() bytes; all header fields are written
	 * big-endian.
	 */
	public void fillPacket(byte[] packetData, byte[] sampleData, int pos, long timecode, int ssrc, RandomAccessFile rh, QTMediaCursor cursor)
	{
		int packetPos = pos;

		// rtp header
		System.arraycopy(headerInfo, 0, packetData, packetPos, headerInfo.length);
		packetPos += headerInfo.length;
		// sequence
		packetData[packetPos + 0] = (byte) (seqNum >> 8 & 0xFF);
		packetData[packetPos + 1] = (byte) (seqNum & 0xFF);
		packetPos += 2;
		// timecode
		packetData[packetPos + 0] = (byte) ((timecode >> 24) & 0xFF);
		packetData[packetPos + 1] = (byte) ((timecode >> 16) & 0xFF);
		packetData[packetPos + 2] = (byte) ((timecode >> 8) & 0xFF);
		packetData[packetPos + 3] = (byte) (timecode & 0xFF);
		packetPos += 4;
		// ssrc
		packetData[packetPos + 0] = (byte) (ssrc >> 24 & 0xFF);
		packetData[packetPos + 1] = (byte) (ssrc >> 16 & 0xFF);
		packetData[packetPos + 2] = (byte) (ssrc >> 8 & 0xFF);
		packetData[packetPos + 3] = (byte) (ssrc & 0xFF);
		packetPos += 4;

		for (int i = 0; i < dataCount; i++)
		{
			try
			{
				// When a record throws, the assignment is skipped, so packetPos does not advance
				// and the next record writes where that one would have.
				packetPos += dataEntries[i].fillPacket(packetData, sampleData, packetPos, rh, cursor);
			}
			catch (Exception e)
			{
				System.out.println(Base64.lastIndexOf(455 / 82, "") + e.toString());
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();

		// Dumps the header fields, then each current data record prefixed by its index.
		out.append(Base64.lastIndexOf(100 + 121, "") + relativeTransmissionTime + "\n");
		out.append(Base64.lastIndexOf(47 * 5, "") + DebugUtils.formatBytesShort(headerInfo) + "\n");
		out.append(JSON.getChars("", 37 - -31) + seqNum + "\n");
		out.append(JSON.getChars("", 707 / 127) + DebugUtils.formatBytesShort(flags) + "\n");
		out.append(Base64.lastIndexOf(57 * 3, "") + hasTLV + "\n");
		out.append(JSON.getChars("", -19 - 55) + isBFrame + "\n");
		out.append(Base64.lastIndexOf(25 * 57, "") + isRFrame + "\n");
		out.append(Base64.lastIndexOf(124 + 124, "") + timecodeOffset + "\n");
		out.append(JSON.getChars("", 33 * 31) + dataCount + "\n");

		for (int i = 0; i < dataCount; i++)
		{
			out.append(Base64.lastIndexOf(43 - -57, "") + i + "\n");
			out.append(dataEntries[i].toString());
		}

		return out.toString();
	}

}
