/*
 * Parses the body of an RTP hint sample into a reusable table of QTHintEntry packet records, each
 * holding its own QTHintDataEntry records. parseEntry walks the buffer with a single cursor: a
 * packet count, then for each packet a fixed header, an optional TLV extra-information block and a
 * run of data records. The arrays and their objects are kept between calls and only grow, so one
 * instance can be refilled for each hint sample. Fields of a reused object change only where a
 * record of that mode sets them.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTHintEntries
{

	/**
	 * Bits tested in the second flag byte of each packet record.
	 */
	public static final int FLAG_ISRFRAME = (0x01);
	public static final int FLAG_ISBFRAME = (0x02);
	public static final int FLAG_HASTLV = (0x04);

	public int entryCount = 0;
	public QTHintEntry[] hintEntries = null;

	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];
		for (int i = 0; i < hintEntries.length; i++)
		{
			hintEntries[i] = new QTHintEntry();
		}
	}

	/**
	 * Grows the array to exactly entryCount, keeping existing objects and filling the new slots,
	 * and never shrinks it, so indexes below entryCount always hold an object.
	 */
	private final void ensureCapacity()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry[] newB = new QTHintEntry[entryCount];
			for (int i = 0; i < newB.length; i++)
			{
				if (i < hintEntries.length)
					newB[i] = hintEntries[i];
				else
					newB[i] = new QTHintEntry();
			}
			hintEntries = newB;
		}
	}

	public void setEntryCount(int count)
	{
		this.entryCount = count;
		ensureCapacity();
	}

	public void parseEntry(byte[] b, int pos, int size)
	{
		int cntPos = pos;

		// The packet count takes two bytes; the two bytes after it are not read, hence the advance
		// by four.
		int entryCount = BufferUtils.byteArrayToInt(b, cntPos, 2);

		cntPos += 4;

		setEntryCount(entryCount);

		for (int i = 0; i < entryCount; i++)
		{
			QTHintEntry hintEntry = hintEntries[i];

			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(b, cntPos, 4);
			cntPos += 4;

			System.arraycopy(b, cntPos, hintEntry.headerInfo, 0, 2);
			cntPos += 2;

			// set RTP version 2 bit
			hintEntry.headerInfo[0] |= 0x80;

			hintEntry.seqNum = BufferUtils.byteArrayToInt(b, cntPos, 2);
			cntPos += 2;

			System.arraycopy(b, cntPos, hintEntry.flags, 0, 2);
			cntPos += 2;

			int dataCount = BufferUtils.byteArrayToInt(b, cntPos, 2);
			cntPos += 2;

			// Sizes the data table before the TLV block is read; the data records themselves come
			// after that block.
			hintEntry.setDataCount(dataCount);

			hintEntry.hasTLV = (hintEntry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
			hintEntry.isBFrame = (hintEntry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
			hintEntry.isRFrame = (hintEntry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
			// Reset so that a reused entry without the timecode TLV does not keep an earlier
			// value.
			hintEntry.timecodeOffset = 0;

			// The TLV size includes its own four-byte field, so bytesRead starts at 4. Each record
			// is a 4-byte size (header included), a 4-byte ID and size-8 body bytes. For example,
			// tlvSize 16 holding one 12-byte record reads 4+8=12, the 4-byte body fits the
			// remaining 4, bytesRead reaches 16, and the loop ends.
			if (hintEntry.hasTLV)
			{
				int tlvSize = BufferUtils.byteArrayToInt(b, cntPos, 4);
				cntPos += 4;
				int bytesRead = 4;
				do
				{
					int payloadSize = BufferUtils.byteArrayToInt(b, cntPos, 4);
					cntPos += 4;
					bytesRead += 4;

					byte[] payloadID = new byte[4];
					System.arraycopy(b, cntPos, payloadID, 0, 4);
					cntPos += 4;
					bytesRead += 4;

					// A record with this ID supplies the timecode offset from its first four body
					// bytes.
					if ((new String(payloadID)).equals(JSON.getChars("", -44 - -1)))
					{
						hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(b, cntPos, 4);
					}

					// Stops on a size too small to cover its own header, or on a body that would
					// run past the TLV block.
					if (payloadSize < 8 || payloadSize - 8 > tlvSize - bytesRead)
						break;

					bytesRead += payloadSize - 8;
					cntPos += payloadSize - 8;
				}
				while (bytesRead < tlvSize);
			}

			for (int j = 0; j < dataCount; j++)
			{
				QTHintDataEntry hdEntry = hintEntry.dataEntries[j];
				hdEntry.dataSource = b[cntPos];
				cntPos++;
				switch (hdEntry.dataSource)
				{
					case QTHintEntry.DATAMODE_NOOP:
						break;

					case QTHintEntry.DATAMODE_IMMEDIATE:
						// The size byte is clamped to 0..14, so 20 becomes 14, but the cursor
						// always skips all 14 inline bytes.
						hdEntry.dataSize = Math.max(0, Math.min(BufferUtils.byteArrayToShort(b, cntPos, 1), hdEntry.data.length));
						cntPos++;
						System.arraycopy(b, cntPos, hdEntry.data, 0, 14);
						cntPos += 14;
						break;

					case QTHintEntry.DATAMODE_SAMPLE:
						hdEntry.trackRefIndex = b[cntPos];
						cntPos++;
						hdEntry.length = BufferUtils.byteArrayToInt(b, cntPos, 2);
						cntPos += 2;
						hdEntry.sampleNumber = BufferUtils.byteArrayToInt(b, cntPos, 4);
						cntPos += 4;

						// Stored one-based in the record and converted to zero-based for the later
						// sample lookup, with 0 left as 0; for example, 5 becomes 4.
						if (hdEntry.sampleNumber > 0)
							hdEntry.sampleNumber--;

						hdEntry.offset = BufferUtils.byteArrayToInt(b, cntPos, 4);
						cntPos += 4;
						hdEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(b, cntPos, 2);
						cntPos += 2;
						hdEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(b, cntPos, 2);
						cntPos += 2;

						break;
					// Like the sample record, this one is sixteen bytes including the mode byte,
					// and it ends with four reserved bytes.
					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
						hdEntry.trackRefIndex = b[cntPos];
						cntPos++;
						hdEntry.length = BufferUtils.byteArrayToInt(b, cntPos, 2);
						cntPos += 2;
						hdEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(b, cntPos, 4);
						cntPos += 4;
						hdEntry.offset = BufferUtils.byteArrayToInt(b, cntPos, 4);
						cntPos += 4;
						hdEntry.reserved = BufferUtils.byteArrayToInt(b, cntPos, 4);

						cntPos += 4;

						break;
				}
			}

		}
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();

		// Prints the count, then each entry's own dump prefixed by its index.
		out.append(JSON.getChars("", 41 * 17) + entryCount + "\n");
		for (int i = 0; i < entryCount; i++)
		{
			out.append(Base64.lastIndexOf(-31 - -20, "") + i + "\n");
			out.append(hintEntries[i].toString());
		}

		return out.toString();
	}

}
