/*
 * One scalar AMF value with its type id. The constructors set the type from the Java value, and a
 * null argument becomes a null item; numbers are always stored as Double. The xxxValue accessors
 * convert between kinds, and serialize writes the value in the context's current encoding,
 * switching to AMF3 for types AMF0 cannot express. deserialize copies the result of the shared
 * dispatcher into this item.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A single AMF value: number (held as Double), boolean, string, date, XML, byte array, null or
 * undefined.
 */
public class AMFDataItem extends AMFData
{
	protected Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		// A null string gives a null-typed item whose value also stays null.
		if (value == null)
			type = DATA_TYPE_NULL;
		else
		{
			type = DATA_TYPE_STRING;
			this.value = value;
		}
	}

	public AMFDataItem(double value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = Double.valueOf(value);
	}

	/**
	 * Both int and long are widened to double; longs above 2^53 lose precision, so
	 * 9007199254740993 is stored as 9007199254740992.
	 */
	public AMFDataItem(int value)
	{
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(boolean value)
	{
		type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		if (value == null)
			type = DATA_TYPE_NULL;
		else
		{
			type = DATA_TYPE_DATE;
			this.value = value;
		}
	}

	public AMFDataItem(byte[] value)
	{
		if (value == null)
			type = DATA_TYPE_NULL;
		else
		{
			type = DATA_TYPE_AMF3_BYTEARRAY;
			this.value = value;
		}
	}

	/**
	 * Reads with a fresh AMF0 context; if the value read is not an item, type stays at the base
	 * default of undefined.
	 */
	public AMFDataItem(ByteBuffer buffer)
	{
		deserialize(buffer);
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	public boolean isNull()
	{
		// Both null and undefined count as null.
		return type == DATA_TYPE_NULL || type == DATA_TYPE_UNDEFINED;
	}

	private double number()
	{
		// Booleans give 1 or 0, dates their milliseconds, and strings are parsed after trimming;
		// unparseable text such as "abc", null or a byte array gives 0.
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return 0;
	}

	public double doubleValue()
	{
		return number();
	}

	public float floatValue()
	{
		return (float)number();
	}

	/**
	 * The casts truncate toward zero. Out-of-range values saturate for long and int, but short and
	 * byte keep the low bits of the int: 70000.0 becomes 4464 as a short.
	 */
	public long longValue()
	{
		return (long)number();
	}

	public int intValue()
	{
		return (int)number();
	}

	public short shortValue()
	{
		return (short)number();
	}

	public byte byteValue()
	{
		return (byte)number();
	}

	public boolean booleanValue()
	{
		// Strings count as true only for "true" in any case, so "1" is false; nonzero numbers, NaN
		// included, are true; dates and byte arrays are false.
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		if (value instanceof String)
			return Boolean.parseBoolean(((String)value).trim());
		return false;
	}

	@Override
	public void deserialize(ByteBuffer input, AMFDataContextDeserialize context)
	{
		// Takes over the type and value of any item, byte arrays included; objects and arrays
		// leave this item unchanged.
		AMFData data = deserializeInnerObject(input, context);
		if (data instanceof AMFDataItem)
		{
			this.type = data.getType();
			this.value = data.getValue();
		}
	}

	private static void writeAMF0String(DataOutputStream output, int shortMarker, byte[] b) throws java.io.IOException
	{
		// Strings up to 65535 UTF-8 bytes use the short marker with a 2-byte length, longer ones
		// the long-string marker with 4 bytes; XML always uses its own marker with 4 bytes.
		if (shortMarker == DATA_TYPE_STRING && b.length <= 0xFFFF)
		{
			output.write(DATA_TYPE_STRING);
			output.writeShort(b.length);
		}
		else
		{
			output.write(shortMarker == DATA_TYPE_STRING ? DATA_TYPE_LONG_STRING : shortMarker);
			output.writeInt(b.length);
		}
		output.write(b);
	}

	@Override
	public void serialize(DataOutputStream output, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				switch (type)
				{
				case DATA_TYPE_NUMBER:
					output.write(DATA_TYPE_NUMBER);
					output.writeDouble(number());
					return;
				case DATA_TYPE_BOOLEAN:
					output.write(DATA_TYPE_BOOLEAN);
					output.write(booleanValue() ? 1 : 0);
					return;
				case DATA_TYPE_STRING:
				case DATA_TYPE_LONG_STRING:
					// The length counts UTF-8 bytes, not chars.
					writeAMF0String(output, DATA_TYPE_STRING, value.toString().getBytes(StandardCharsets.UTF_8));
					return;
				case DATA_TYPE_XML:
					writeAMF0String(output, DATA_TYPE_XML, value.toString().getBytes(StandardCharsets.UTF_8));
					return;
				case DATA_TYPE_DATE:
					output.write(DATA_TYPE_DATE);
					output.writeDouble(((Date)value).getTime());
					// The time zone is always written as 0.
					output.writeShort(0);
					return;
				case DATA_TYPE_UNDEFINED:
					output.write(DATA_TYPE_UNDEFINED);
					return;
				case DATA_TYPE_AMF3_BYTEARRAY:
				case DATA_TYPE_AMF3_XML:
					// AMF0 has no such type: switch to AMF3 for this value
					output.write(DATA_TYPE_AMF3);
					int enc = context.getObjectEncoding();
					context.setObjectEncoding(3);
					serialize(output, context);
					context.setObjectEncoding(enc);
					return;
				default:
					// Null and any other type id are written as null.
					output.write(DATA_TYPE_NULL);
					return;
				}
			}

			switch (type)
			{
			case DATA_TYPE_NUMBER:
			{
				double d = number();
				int i = (int)d;
				// Uses the integer form only for whole values in the 29-bit range -268435456 to
				// 268435455, excluding -0.0 (where 1 / d is -Infinity): 5.0 is written as 04 05,
				// while 1.5 and 268435456.0 are written as doubles.
				if (i == d && i >= -0x10000000 && i <= 0x0FFFFFFF && !(d == 0 && 1 / d < 0))
				{
					output.write(AMF3_INTEGER);
					AMF3Utils.serializeInt(output, i);
				}
				else
				{
					output.write(AMF3_DOUBLE);
					output.writeDouble(d);
				}
				return;
			}
			case DATA_TYPE_BOOLEAN:
				output.write(booleanValue() ? AMF3_TRUE : AMF3_FALSE);
				return;
			case DATA_TYPE_STRING:
			case DATA_TYPE_LONG_STRING:
				output.write(AMF3_STRING);
				// Repeated strings are written as references through the context's string table.
				context.writeString(output, value.toString());
				return;
			case DATA_TYPE_XML:
			case DATA_TYPE_AMF3_XML:
			case DATA_TYPE_DATE:
			case DATA_TYPE_AMF3_BYTEARRAY:
			{
				output.write(type == DATA_TYPE_XML ? AMF3_XMLDOC : type == DATA_TYPE_AMF3_XML ? AMF3_XML : type == DATA_TYPE_DATE ? AMF3_DATE : AMF3_BYTEARRAY);
				// The lookup is by identity, so writing the same item instance twice sends a
				// reference the second time.
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(output, ref << 1);
					return;
				}
				if (type == DATA_TYPE_DATE)
				{
					// A header of 1 means inline with no length; the millisecond double follows.
					AMF3Utils.serializeInt(output, 1);
					output.writeDouble(((Date)value).getTime());
					return;
				}
				byte[] b = (type == DATA_TYPE_AMF3_BYTEARRAY) ? (byte[])value : value.toString().getBytes(StandardCharsets.UTF_8);
				// For example, 3 bytes give the header (3 << 1) | 1 = 7.
				AMF3Utils.serializeInt(output, (b.length << 1) | 1);
				output.write(b);
				return;
			}
			case DATA_TYPE_UNDEFINED:
				output.write(AMF3_UNDEFINED);
				return;
			default:
				output.write(AMF3_NULL);
				return;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: ", e);
		}
	}

	@Override
	public String toString()
	{
		switch (type)
		{
		case DATA_TYPE_NULL:
			return "null";
		case DATA_TYPE_UNDEFINED:
			return "undefined";
		case DATA_TYPE_AMF3_BYTEARRAY:
			// Byte arrays are shown by length only, such as byte[16].
			return "byte[" + ((byte[])value).length + "]";
		}
		return String.valueOf(value);
	}
}
