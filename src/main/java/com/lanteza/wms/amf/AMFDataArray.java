/*
 * Ordered list of AMF values, built with add or read from bytes, and written as a strict array in
 * either encoding. In AMF3 it shares the context's object table, so a repeated array is written
 * and read as a reference. Null slots are written as the null marker of the current encoding.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An AMF strict (dense) array.
 */
public class AMFDataArray extends AMFData
{
	/**
	 * May hold nulls, since deserializeInnerObject returns null for an unknown marker or an empty
	 * buffer.
	 */
	protected List<AMFData> elements = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	/**
	 * These constructors use a fresh AMF0 context that reads a 4-byte count straight away, so the
	 * bytes must start after the array marker.
	 */
	public AMFDataArray(byte[] data)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataArray(ByteBuffer buffer)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(buffer);
	}

	public AMFDataArray(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(buffer, context);
	}

	public int size()
	{
		return elements.size();
	}

	public void add(AMFData d)
	{
		elements.add(d);
	}

	public AMFData get(int index)
	{
		// An index out of range returns null instead of throwing.
		return index >= 0 && index < elements.size() ? elements.get(index) : null;
	}

	public AMFData remove(int index)
	{
		return index >= 0 && index < elements.size() ? elements.remove(index) : null;
	}

	@Override
	public Object getValue()
	{
		// Returns the internal list itself, so changes made through it change this array.
		return elements;
	}

	// Serializable methods
	@Override
	public void deserialize(ByteBuffer input, AMFDataContextDeserialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				// Uses the header that deserializeInnerObject already read, or reads it here when
				// called directly; for example, header 7 gives length 3.
				int ref = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(input);
				int length = ref >> 1;
				// Registered before its children, so a child that refers back to this array finds
				// it at its index.
				context.addObject(this);
				// an associative part has no place in a dense array: read past it
				while (input.hasRemaining())
				{
					// Key/value pairs up to the empty key are read and thrown away, though the
					// keys still go into the string table.
					String key = AMF3Utils.deserializeString(input, context);
					if (key.length() == 0)
						break;
					deserializeInnerObject(input, context);
				}
				// Stops early when the buffer runs out, leaving fewer elements than length.
				for (int i = 0; i < length && input.hasRemaining(); i++)
					elements.add(deserializeInnerObject(input, context));
				return;
			}

			context.addObject(this);
			int length = input.getInt();
			for (int i = 0; i < length && input.hasRemaining(); i++)
				elements.add(deserializeInnerObject(input, context));
		}
		catch (Exception e)
		{
			// Errors are logged and whatever elements were read so far stay in place.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: position: " + input.position() + " limit: " + input.limit(), e);
		}
	}

	private static void serializeElement(DataOutputStream output, AMFData element, AMFDataContextSerialize context) throws java.io.IOException
	{
		if (element == null)
		{
			output.write(context.isAMF0() ? DATA_TYPE_NULL : AMF3_NULL);
			return;
		}
		element.serialize(output, context);
	}

	@Override
	public void serialize(DataOutputStream output, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				output.write(AMF3_ARRAY);
				// The first write registers the array; later writes send only ref << 1, so the
				// object at index 2 is written as 4.
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(output, ref << 1);
					return;
				}
				AMF3Utils.serializeInt(output, (elements.size() << 1) | 1);
				// An empty associative part, written as the empty string, marks the array as
				// dense.
				AMF3Utils.serializeZeroLengthString(output);
				for (AMFData element : elements)
					serializeElement(output, element, context);
				return;
			}

			// AMF0 layout: marker, then a 4-byte element count, then the elements themselves.
			output.write(DATA_TYPE_ARRAY);
			output.writeInt(elements.size());
			for (AMFData element : elements)
				serializeElement(output, element, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: ", e);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{Array[]: ");
		for (int i = 0; i < elements.size(); i++)
		{
			if (i > 0)
				sb.append(", ");
			sb.append(String.valueOf(elements.get(i)));
		}
		sb.append("}");
		return sb.toString();
	}
}
