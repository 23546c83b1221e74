/*
 * Keeps a list of DvrManifestEntryRange objects, answers whether a (type, index) pair falls inside
 * any of them, and converts the list to and from a versioned binary form. serialize writes a
 * version byte, a range count, then each range as a length-prefixed blob; deserialize reads that
 * layout back and appends to the current list rather than replacing it. The methods synchronize on
 * the instance, but the list itself is a public field, so code that uses it directly is not
 * covered by that lock.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;

	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();

	public synchronized void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}

	/**
	 * Ranges of another type are skipped; the loop returns on the first match, and an empty list
	 * gives false.
	 */
	public synchronized boolean isInRange(int type, int index)
	{
		for (DvrManifestEntryRange range : ranges)
		{
			if (range.getType() != type)
				continue;
			if (range.isInRange(index))
				return true;
		}
		return false;
	}

	/**
	 * A group counts as empty when it holds no ranges or when every range reports itself empty.
	 */
	public synchronized boolean isEmpty()
	{
		if (ranges.isEmpty())
			return true;

		for (DvrManifestEntryRange range : ranges)
		{
			if (!range.isEmpty())
				return false;
		}
		return true;

	}

	private final synchronized void serializeRanges(DataOutputStream out)
	{
		try
		{
			// version
			out.writeByte(1);
			// Each range is written with its byte length first, so the reader can size a buffer
			// for each blob.
			out.writeInt(ranges.size());
			for (DvrManifestEntryRange range : ranges)
			{
				byte[] data = range.serialize();
				out.writeInt(data.length);
				out.write(data);
			}

		}
		catch (Exception e)
		{
			// A failure is logged and not rethrown, so serialize can return the bytes written
			// before it.
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 56 - -4), e);
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);

		serializeRanges(out);

		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		ByteBuffer data2 = ByteBuffer.wrap(data);
		deserializeRanges(data2);
	}

	private final synchronized void deserializeRanges(ByteBuffer data)
	{
		try
		{
			// version
			data.get();
			// The version byte was consumed just above without being checked.
			int count = data.getInt();
			if (count > 0)
			{
				for (int i = 0; i < count; i++)
				{
					int asize = data.getInt();
					// A zero or negative size skips the slot without adding a range, so the list
					// can end up shorter than count.
					if (asize > 0)
					{
						byte[] adata = new byte[asize];
						data.get(adata, 0, asize);
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(adata);
						// Ranges are appended, so deserializing into a non-empty group keeps the
						// earlier ranges.
						ranges.add(range);
					}
				}
			}
		}
		catch (Exception e)
		{
			// On a short or malformed buffer, the ranges read so far stay in the list, and buffer
			// capacity and position are logged.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(4 - -18, "") + data.capacity() + "" + data.position() + JSON.getChars("", 9 - -1), e);
		}
	}

	@Override
	public String toString()
	{
		String ret = "";
		for (DvrManifestEntryRange range : ranges)
			ret += String.format(JSON.getChars("", 107 + 17), range.getType(), range.getStartIndex(), range.getEndIndex());
		ret += "";
		return String.format(JSON.getChars("", 1416 / 226), ret);
	}

}
