/*
 * Pairs an entry type with an IndexRange and converts it to and from a fixed 13-byte form: one
 * version byte, then type, start index and end index as ints. The public three-argument
 * constructor raises a stop index below the start index up to the start index. deserialize keeps
 * the indexes exactly as stored. Exceptions during serialization are logged, not thrown.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * Index range of entries of one type in a manifest list, with serialization to and from bytes.
 *
 */
public class DvrManifestEntryRange 
{
	private static final Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;

	/**
	 * Stays -1 when the no-argument constructor is used, until deserialize overwrites it.
	 */
	private int 			type 		= -1; 
	private IndexRange	range 	= new IndexRange();
	
	DvrManifestEntryRange()
	{
		// Do nothing
	}
	
	DvrManifestEntryRange(int type)
	{
		// Both indexes are -1 when only a type is given.
		this(type, -1, -1);
	}
	
	public DvrManifestEntryRange(int type, int startIndex, int stopIndex)
	{
		this.type = type;
		// Example: (7, 10, 4) becomes the range 10..10.
		if (stopIndex < startIndex)
			stopIndex = startIndex;
		range = new IndexRange(startIndex, stopIndex);
	}

	public int getType()
	{
		return this.type;
	}

	public IndexRange getRange()
	{
		return this.range;
	}

	public void setRange(IndexRange newRange)
	{
		// The new range is stored as given, with no clamping.
		this.range = newRange;
	}
	
	public int getStartIndex()
	{
		return this.range.getStartIndex();
	}

	public int getEndIndex()
	{
		return this.range.getEndIndex();
	}

	/**
	 * 
	 * @param index
	 * @return
	 */
	public boolean isInRange(int index)
	{
		return this.range.isInRange(index);
	}

	//
	// Object serialize and serial to memory
	//
	/**
	 * 
	 * @param out
	 */
	private final void serializeTo(DataOutputStream out)
	{
		try 
		{
			// version
			out.writeByte(1);

			out.writeInt(this.type);
			out.writeInt(this.range.getStartIndex());
			out.writeInt(this.range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(106 - 90, ""), e);
		}
	}

	/**
	 * 
	 * @return
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// serializeTo logs failures, so the array can be shorter than 13 bytes.
		serializeTo(new DataOutputStream(baos));
		
		return baos.toByteArray();
	}

	/**
	 * 
	 * @param serial
	 */
	public void deserialize(byte[] serial)
	{
		deserializeFrom(ByteBuffer.wrap(serial));
	}

	private final void deserializeFrom(ByteBuffer in)
	{	
		try
		{
			// version
			in.get();

			// The version byte is skipped without being checked. type is assigned before the
			// indexes are read, so a failure on the indexes updates the type but keeps the old
			// range.
			this.type = in.getInt();
			
			int startIndex = in.getInt();
			int endIndex = in.getInt();
			
			// The indexes are restored exactly as stored, without the clamp the constructor
			// applies.
			this.range = new IndexRange(startIndex, endIndex);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 43 + 82) + in.capacity() + "" + in.position() + Base64.lastIndexOf(113 / 31, ""), e);
		}
	}

	/**
	 * 
	 * @return
	 */
	public boolean isEmpty()
	{
		return this.range.isEmpty();
	}

	/**
	 * String representation
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(55 * 21, ""), JSON.getChars("", 39 * 25), 
				this.type,
				this.range.getStartIndex(), this.range.getEndIndex());
	}
}
