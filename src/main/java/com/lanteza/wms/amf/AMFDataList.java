/*
 * Holds an ordered list of AMFData values and converts it to and from bytes. Deserializing reads
 * one inner value after another until the buffer is empty, appending each non-null one.
 * Serializing writes the elements in list order, optionally after a caller-supplied prefix, either
 * to a DataOutputStream or into a new byte array. The typed add and set overloads wrap primitives,
 * strings and dates in AMFDataItem, and the typed getters read them back with null, 0 or false
 * when the index is missing. In both directions the context's object encoding is reset to 0 after
 * every element, so each element starts again from encoding 0.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Untyped list of AMFData; getValue returns this same list, so changes made through it show up
	 * in later serialization.
	 */
	private List elements = new ArrayList();

	public AMFDataList()
	{
		super();
		// Every constructor sets type to 10 before any deserialize call runs.
		type = 10;
	}

	public AMFDataList(byte[] data)
	{
		super();
		type = 10;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataList(byte[] data, int offset, int length)
	{
		super();
		type = 10;
		deserialize(ByteBuffer.wrap(data, offset, length));
	}

	public AMFDataList(ByteBuffer buffer)
	{
		super();
		type = 10;
		deserialize(buffer);
	}

	public AMFDataList(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		super();
		type = 10;
		deserialize(buffer, context);
	}

	public AMFData remove(int index)
	{
		// Indexes at or past size return null instead of throwing, but a negative index still
		// reaches List.remove and throws IndexOutOfBoundsException.
		if (index<elements.size())
			return (AMFData)elements.remove(index);
		return null;
    }

	public int size()
	{
		return elements.size();
	}

	public void add(AMFData d)
	{
		elements.add(d);
	}

	public void add(String s)
	{
		elements.add(new AMFDataItem(s));
	}

	public void add(double d)
	{
		elements.add(new AMFDataItem(d));
	}

	public void add(int i)
	{
		elements.add(new AMFDataItem(i));
	} 

	public void add(long l)
	{
		elements.add(new AMFDataItem(l));
	}

	public void add(Date d)
	{
		elements.add(new AMFDataItem(d));
	}

	public void add(boolean b)
	{
		elements.add(new AMFDataItem(b));
	}

	/**
	 * Inserting shifts later elements right; index must lie in 0..size or ArrayList throws.
	 */
	public void add(int index, AMFData d)
	{
		elements.add(index, d);
	}

	public void add(int index, String s)
	{
		elements.add(index, new AMFDataItem(s));
	}

	public void add(int index, double d)
	{
		elements.add(index, new AMFDataItem(d));
	}

	public void add(int index, int i)
	{
		elements.add(index, new AMFDataItem(i));
	} 

	public void add(int index, long l)
	{
		elements.add(index, new AMFDataItem(l));
	}

	public void add(int index, Date d)
	{
		elements.add(index, new AMFDataItem(d));
	}

	public void add(int index, boolean b)
	{
		elements.add(index, new AMFDataItem(b));
	}

 
	/**
	 * Unlike get, set has no bounds guard, so an index outside 0..size-1 throws.
	 */
	public void set(int index, AMFData d)
	{
		elements.set(index, d);
	}

	public void set(int index, String s)
	{
		elements.set(index, new AMFDataItem(s));
	}

	public void set(int index, double d)
	{
		elements.set(index, new AMFDataItem(d));
	}

	public void set(int index, int i)
	{
		elements.set(index, new AMFDataItem(i));
	} 

	public void set(int index, long l)
	{
		elements.set(index, new AMFDataItem(l));
	}

	public void set(int index, Date d)
	{
		elements.set(index, new AMFDataItem(d));
	}

	public void set(int index, boolean b) 
	{
		elements.set(index, new AMFDataItem(b));
	}

 
	public int getType(int index) 
	{
		try 
		{
			// Only the upper bound is checked; a negative index throws inside the try and is
			// logged, and the method returns -1.
			if (index >= elements.size()) 
			{
				return -1;
			}

			AMFData element = (AMFData)elements.get(index);
			// A null element, which add(AMFData) accepts, also reports -1.
			return element==null ? -1 : element.getType();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.lastIndexOf(545 / 110, ""), e);
		}
		return -1;
	}
 

	public AMFData get(int index) 
	{
		try 
		{
			if (index >= elements.size()) 
			{
				return null;
			}
			return (AMFData)elements.get(index);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.lastIndexOf(125 + 54, ""), e);
			return null;
		}
	}

 

	public String getString(int index) 
	{
		// The typed getters cast to AMFDataItem, so an element of another class, such as an
		// AMFDataObj, throws ClassCastException here; a missing index yields null, 0 or false.
		AMFDataItem item = (AMFDataItem)get(index);
		return item!=null ? item.toString() : null;
	}
 
	public int getInt(int index) 
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item!=null ? item.intValue() : 0;
	}
 
	public long getLong(int index) 
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item!=null ? item.longValue() : 0;
	}
 
	public double getDouble(int index) 
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item!=null ? item.doubleValue() : 0;
	}
 
	public float getFloat(int index) 
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item!=null ? item.floatValue() : 0;
	}
 
	public short getShort(int index) 
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item!=null ? item.shortValue() : 0;
	}

 
	public byte getByte(int index) 
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item!=null ? item.byteValue() : 0;
	}

 
	public boolean getBoolean(int index) 
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item!=null ? item.booleanValue() : false;
	}

 
	public Date getDate(int index) 
	{
		AMFDataItem item = (AMFDataItem)get(index);
		// The value is returned only when the item's type is 11; any other item, such as a string,
		// gives null rather than being converted.
		return (Date)(item!=null ? item.getType()==11 ? item.getValue() : null : null);
	}
 
	public AMFDataObj getObject(int index) 
	{
		return (AMFDataObj)get(index);
	}

	// Serializable methods
	@Override
	public void deserialize(ByteBuffer input)
	{
		// Each call without a context gets a fresh one from createContextDeserialize.
		deserialize(input, createContextDeserialize());
	}
	@Override
	public void deserialize(ByteBuffer input, AMFDataContextDeserialize context)
	{
		try
		{
			// There is no element count, so every remaining byte in the buffer is parsed as
			// further elements.
			while (input.hasRemaining())
			{
				AMFData element = deserializeInnerObject(input, context);
				if (element != null) {
					elements.add(element);
				} else {
					// A null result is logged and skipped, so the list can end up shorter than the
					// number of values read.
					WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.lastIndexOf(59 * 27, ""));
				}
				
				context.setObjectEncoding(0);
			}
   		}
		catch(Exception e) {
			// Any exception stops parsing and keeps the elements read so far; input.array() at
			// debug level needs an array-backed buffer.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.lastIndexOf(15 * 57, "") + input.position() + "" + input.limit() + Base64.lastIndexOf(-25 - 35, ""), e);
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.getChars("", 51 + 104)+DebugUtils.formatBytes(input.array())+JSON.getChars("", 37 * 29));
		}
	}

	@Override
	public void serialize(DataOutputStream output)
	{
		serialize(output, createContextSerialize(0), null);

	}
	@Override
	public void serialize(DataOutputStream output, int objectEncoding)
	{
		serialize(output, createContextSerialize(objectEncoding), null);

	}
	@Override
	public void serialize(DataOutputStream output, AMFDataContextSerialize context)
	{
		serialize(output, context, null);
	}
	
	
 
	public void serialize(DataOutputStream output, AMFDataContextSerialize context, byte[] prefix)
	{
		try
		{
			// The prefix bytes go out before any element.
			if (prefix != null)
				output.write(prefix);
			int targetEncoding = context.getTargetEncoding();
			for (Iterator it = elements.iterator(); it.hasNext(); ) {
				AMFData element = (AMFData)it.next();
				
				// The switch happens only when the context is below the target and
				// triggerAMF3Switch accepts the element; byte 17 is written, then the element is
				// serialized at the target. Example: target 3, context 0, accepted element gives
				// byte 17 and then the element at encoding 3.
				if(context.getObjectEncoding() < targetEncoding && triggerAMF3Switch(element))
				{
					output.write(17);
					context.setObjectEncoding(targetEncoding);
				}
				element.serialize(output, context);
				
				// switch back to AMF0 after serializing each element
				context.setObjectEncoding(0);
			}

  		}
		catch(Exception e)
		{
			// A failure partway leaves partial output; the byte-array overloads then return
			// whatever was written.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.lastIndexOf(51 * 25, ""), e);
		}

	}
	@Override
	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}
	@Override
	public byte[] serialize(int objectEncoding)
	{
		return serialize(createContextSerialize(objectEncoding));
	}
	@Override
	public byte[] serialize(AMFDataContextSerialize context)
	{
		return serialize(context, null);
	}

	public byte[] serialize(AMFDataContextSerialize context, byte[] prefix)
	{
		// The whole list is built in memory and copied out by toByteArray.
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		serialize(new DataOutputStream(buff), context, prefix);
		return buff.toByteArray();
	}

	@Override
	public Object getValue()
	{
		return elements;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		int index = 0;

		sb.append(Base64.lastIndexOf(-58 - 61, ""));
		for (Iterator it = elements.iterator(); it.hasNext();) {
			AMFData element = (AMFData)it.next();
			// Each element goes on its own line, prefixed by its index; elements of type 3 use a
			// different separator from the rest.
			if (element.getType()==3) {
				sb.append("" + index + Base64.lastIndexOf(627 / 128, "") + element.toString() + "\n");
			} else {
				sb.append("" + index + JSON.getChars("", 31 * 29) + element.toString() + "\n");
			}
			index++;
		}
		return sb.toString();
	} 
}
