/*
 * Holds an AMF object as a map of members plus a list of keys that fixes their order, and converts
 * it to and from AMF0 or AMF3 bytes. deserialize fills the object through put, so a key read twice
 * keeps its first place. serialize walks the key list and writes each member through that member's
 * own serialize with the same context. The context's isAMF0 picks the format. In AMF3 the context
 * also keeps the object and traits reference tables that both directions add to.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An AMF object: named members kept in the order they were put.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * Members by key. put and remove change this map and the order list together, which keeps size
	 * and the index getters in step with the map.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();
	protected String className = null;

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(byte[] data)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataObj(byte[] data, int offset, int length)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(ByteBuffer.wrap(data, offset, length));
	}

	public AMFDataObj(ByteBuffer buffer)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(buffer);
	}

	public AMFDataObj(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(buffer, context);
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	/**
	 * A new key goes to the end of order, while a key already present keeps its place and only its
	 * value changes. For example, put a, put b, put a leaves keys [a, b] with the new a.
	 */
	public void put(String key, AMFData value)
	{
		if (!members.containsKey(key))
			order.add(key);
		members.put(key, value);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public AMFData remove(String key)
	{
		order.remove(key);
		return members.remove(key);
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public int size()
	{
		return order.size();
	}

	public List<String> getKeys()
	{
		return new ArrayList<String>(order);
	}

	/**
	 * An index at or past size gives null instead of throwing, and get(int) passes that null on.
	 */
	public String getKey(int index)
	{
		return index < order.size() ? order.get(index) : null;
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : members.get(key);
	}

	/**
	 * Yields the member only when it is a non-null item, so the typed getters below return null or
	 * 0 for a missing key, a null item, or a nested object.
	 */
	private AMFDataItem getItem(String key)
	{
		AMFData data = members.get(key);
		if (data instanceof AMFDataItem && !((AMFDataItem)data).isNull())
			return (AMFDataItem)data;
		return null;
	}

	public String getString(String key)
	{
		AMFDataItem item = getItem(key);
		return item != null ? item.toString() : null;
	}

	public int getInt(String key)
	{
		AMFDataItem item = getItem(key);
		return item != null ? item.intValue() : 0;
	}

	public double getDouble(String key)
	{
		AMFDataItem item = getItem(key);
		return item != null ? item.doubleValue() : 0;
	}

	public AMFDataObj getObject(String key)
	{
		AMFData data = members.get(key);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	@Override
	public Object getValue()
	{
		// Returns the live member map, which has no order; iterate getKeys for the put order.
		return members;
	}

	// Serializable methods
	@Override
	public void deserialize(ByteBuffer input, AMFDataContextDeserialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				// The header is taken from the context when it already holds an int, or read here.
				// Bit 1 clear means the traits are a reference, at index ref >> 2. Bit 1 set means
				// inline traits: bit 2 externalizable, bit 3 dynamic, ref >> 4 sealed names. For
				// example, 0x0B, as serialize writes it, is inline, dynamic, not externalizable,
				// with no sealed names.
				int ref = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(input);
				AMFDataContextDeserialize.Traits traits = null;
				if ((ref & 2) == 0)
					traits = context.getTraits(ref >> 2);
				else
				{
					traits = new AMFDataContextDeserialize.Traits();
					traits.externalizable = (ref & 4) != 0;
					traits.dynamic = (ref & 8) != 0;
					int count = ref >> 4;
					traits.className = AMF3Utils.deserializeString(input, context);
					for (int i = 0; i < count; i++)
						traits.names.add(AMF3Utils.deserializeString(input, context));
					context.addTraits(traits);
				}
				// The object is registered before its members are read, so its reference index
				// comes before those of its members, in the same order the writer counted them.
				context.addObject(this);
				// A traits reference the context does not know leaves the object empty.
				if (traits == null)
					return;
				if (traits.className != null && traits.className.length() > 0)
				{
					className = traits.className;
					type = DATA_TYPE_TYPED_OBJECT;
				}
				if (traits.externalizable)
				{
					// the flex collection classes wrap one value, others can't be read
					AMFData inner = deserializeInnerObject(input, context);
					if (inner != null)
						put("source", inner);
					return;
				}
				// Sealed values come in the same order as the names in the traits, with no keys in
				// the stream.
				for (String name : traits.names)
				{
					AMFData value = deserializeInnerObject(input, context);
					if (value != null)
						put(name, value);
				}
				if (traits.dynamic)
				{
					// Dynamic members are key/value pairs ended by an empty key string.
					while (input.hasRemaining())
					{
						String key = AMF3Utils.deserializeString(input, context);
						if (key.length() == 0)
							break;
						AMFData value = deserializeInnerObject(input, context);
						if (value != null)
							put(key, value);
					}
				}
				return;
			}

			context.addObject(this);
			// An AMF0 member starts with a 2 byte key length. A zero length followed by what
			// isObjEnd accepts ends the object.
			while (input.remaining() >= 3)
			{
				int len = input.getShort() & 0xFFFF;
				if (len == 0 && isObjEnd(input, context))
					break;
				String key = readUTF8(input, len);
				AMFData value = deserializeInnerObject(input, context);
				if (value != null)
					put(key, value);
				else
					WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: no value for: " + key);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged with the buffer position and stops reading; members read so
			// far stay in the object.
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: position: " + input.position() + " limit: " + input.limit(), e);
		}
	}

	@Override
	public void serialize(DataOutputStream output, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				output.write(AMF3_OBJECT);
				// An object already written in this context goes out as its index shifted left by
				// one, the clear low bit marking a reference; index 3 becomes 6.
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(output, ref << 1);
					return;
				}
				AMF3Utils.serializeInt(output, 0x0B); // inline traits, dynamic, no sealed members
				// A null class name is written as an empty string, which deserialize reads back as
				// an untyped object.
				context.writeString(output, className == null ? "" : className);
				for (Iterator<String> it = order.iterator(); it.hasNext();)
				{
					String key = it.next();
					context.writeString(output, key);
					members.get(key).serialize(output, context);
				}
				// The empty key string ends the dynamic members.
				AMF3Utils.serializeZeroLengthString(output);
				return;
			}

			// With a class name, the object goes out as a typed object, its name written as a 2
			// byte length plus UTF-8 bytes ahead of the members.
			if (className != null && className.length() > 0)
			{
				output.write(DATA_TYPE_TYPED_OBJECT);
				byte[] b = className.getBytes(StandardCharsets.UTF_8);
				output.writeShort(b.length);
				output.write(b);
			}
			else
				output.write(DATA_TYPE_OBJECT);
			for (Iterator<String> it = order.iterator(); it.hasNext();)
			{
				String key = it.next();
				byte[] b = key.getBytes(StandardCharsets.UTF_8);
				output.writeShort(b.length);
				output.write(b);
				members.get(key).serialize(output, context);
			}
			// A zero key length plus the end marker closes the object, the pair the AMF0 reading
			// loop checks for.
			output.writeShort(0);
			output.write(DATA_TYPE_OBJECT_END);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: ", e);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{Obj[]: ");
		int n = 0;
		for (Iterator<String> it = order.iterator(); it.hasNext();)
		{
			String key = it.next();
			AMFData value = members.get(key);
			if (n > 0)
				sb.append(", ");
			// String, date and XML values are quoted; others, including null, use their own
			// toString.
			if (value != null && (value.getType() == DATA_TYPE_STRING || value.getType() == DATA_TYPE_DATE || value.getType() == DATA_TYPE_XML))
				sb.append(key + ": \"" + value.toString() + "\"");
			else
				sb.append(key + ": " + value);
			n++;
		}
		sb.append("}");
		return sb.toString();
	}
}
