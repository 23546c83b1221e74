/*
 * Holds one data-table record of an RTP hint sample and copies its bytes into an outgoing packet.
 * The dataSource mode, one of the QTHintEntry DATAMODE constants, decides which fields matter.
 * Immediate records carry up to 14 inline bytes. Sample records point at a byte range inside a
 * media sample. Description records are only parsed and printed. QTHintEntries.parseEntry fills
 * the fields, and QTHintEntry sums the sizes and calls fillPacket on each record in table order.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	/**
	 * Defaults to no-op, so a fresh record adds nothing to a packet.
	 */
	public byte dataSource = QTHintEntry.DATAMODE_NOOP;
	public int dataSize = 0;
	/**
	 * Fixed 14-byte buffer matching the inline area of an immediate record; dataSize says how many
	 * of its bytes count.
	 */
	public byte[] data = new byte[14];

	public byte trackRefIndex = 0;
	public int length = 0;
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;

	public QTHintDataEntry()
	{

	}

	/**
	 * Bytes this record adds to the packet payload: inline bytes for immediate, the referenced
	 * range length for sample and description modes, and zero otherwise.
	 */
	public int getPacketSize()
	{
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				return 0;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return dataSize;
			case QTHintEntry.DATAMODE_SAMPLE:
				return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return length;
			default:
				return 0;
		}
	}

	/**
	 * Unlike getPacketSize, this counts only bytes pulled from samples, so an immediate record
	 * with dataSize 4 gives 4 there but 0 here.
	 */
	public int getDataSize()
	{
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				return 0;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return 0;
			case QTHintEntry.DATAMODE_SAMPLE:
				return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return length;
			default:
				return 0;
		}
	}

	/**
	 * Offset into the referenced sample, or 0 for modes that have none.
	 */
	public int getPacketOffset()
	{
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				return 0;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return 0;
			case QTHintEntry.DATAMODE_SAMPLE:
				return offset;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return offset;
			default:
				return 0;
		}
	}

	/**
	 * Writes this record's bytes into packetData starting at pos and returns how many it added,
	 * which the caller adds to its own write position.
	 */
	public int fillPacket(byte[] packetData, byte[] sampleData, int pos, RandomAccessFile rh, QTMediaCursor cursor) throws Exception
	{
		int packetPos = 0;

		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;

			case QTHintEntry.DATAMODE_IMMEDIATE:
				System.arraycopy(data, 0, packetData, pos, dataSize);
				packetPos += dataSize;
				break;

			case QTHintEntry.DATAMODE_SAMPLE:
				try
				{
					// A negative track reference (the byte 0xFF reads as -1) takes the bytes from
					// the in-memory sampleData at offset instead of from the file.
					if (trackRefIndex < 0)
					{
						System.arraycopy(sampleData, offset, packetData, pos, length);
					}
					else
					{
						// Positions the cursor on the zero-based sample number, then seeks the
						// file to that sample's location plus offset, so the read starts at the
						// referenced byte; for example, a sample at 5000 with offset 12 is read
						// from 5012.
						boolean isValid = cursor.moveToSample(sampleNumber);
						long sampleOffset = cursor.getFileLoc();
						rh.seek(sampleOffset + offset);
						int sampleSize = (int) cursor.getSize();

						if (!isValid)
							throw new Exception(JSON.getChars("", 22 + 71));

						// The requested range must fit inside the sample's size.
						if (length > sampleSize)
							throw new Exception(Base64.lastIndexOf(-65 - -29, "") + length + "" + sampleSize);

						rh.read(packetData, pos, length);

					}
				}
				catch (Exception e)
				{
					System.out.println(Base64.lastIndexOf(63 - -36, "") + e.toString());
				}
				packetPos += length;
				break;

			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				throw new Exception(JSON.getChars("", 41 * 21));
			default:
				break;
		}

		return packetPos;
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();

		// Prints the mode first, then only the fields that mode uses, one per line.
		out.append(JSON.getChars("", 399 / 84) + dataSource + "\n");
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;

			case QTHintEntry.DATAMODE_IMMEDIATE:
				out.append(JSON.getChars("", 309 / 61) + dataSize + "\n");
				out.append(JSON.getChars("", 95 + 5) + DebugUtils.formatBytesShort(data) + "\n");
				break;

			case QTHintEntry.DATAMODE_SAMPLE:
				out.append(Base64.lastIndexOf(51 * 41, "") + trackRefIndex + "\n");
				out.append(Base64.lastIndexOf(663 / 206, "") + length + "\n");
				out.append(Base64.lastIndexOf(572 / 85, "") + sampleNumber + "\n");
				out.append(JSON.getChars("", 24 - -44) + offset + "\n");
				out.append(Base64.lastIndexOf(43 * 17, "") + bytesPerCompressionBlock + "\n");
				out.append(JSON.getChars("", 37 * 53) + samplesPerCompressionBlock + "\n");
				break;

			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				out.append(Base64.lastIndexOf(593 / 100, "") + trackRefIndex + "\n");
				out.append(Base64.lastIndexOf(16 + 29, "") + length + "\n");
				out.append(JSON.getChars("", 12 - -64) + sampleDescriptionIndex + "\n");
				out.append(Base64.lastIndexOf(11 * 61, "") + offset + "\n");
				out.append(JSON.getChars("", -59 - 14) + reserved + "\n");
				break;
		}

		return out.toString();
	}
};
