/*
 * Root of the AMF value model. Each subclass reads and writes itself through a context that
 * carries the current encoding (0 for AMF0, 3 for AMF3) and the reference tables. The convenience
 * overloads create a fresh AMF0 context. deserializeInnerObject is the central dispatcher: it
 * reads one type marker and builds an AMFDataItem, AMFDataByteArray, AMFDataObj, AMFDataMixedArray
 * or AMFDataArray. Container types call it back for each member with the same context, so
 * references and encoding switches stay consistent across one stream.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Base of every AMF value. Values read and write themselves in AMF0 or AMF3 (the context says
 * which); deserializeInnerObject reads one value with its type marker and returns the matching
 * AMFData subclass.
 */
public abstract class AMFData
{
	// AMF0 markers (also the type ids of the values)
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_MOVIECLIP = 4;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_REFERENCE = 7;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_UNSUPPORTED = 13;
	public static final int DATA_TYPE_RECORDSET = 14;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_TYPED_OBJECT = 16;
	/**
	 * The AMF0 marker that makes the single value after it be read or written in AMF3.
	 */
	public static final int DATA_TYPE_AMF3 = 17;

	// types only AMF3 has
	public static final int DATA_TYPE_AMF3_BYTEARRAY = 33;
	/**
	 * Ids 33 and 34 are type ids only; the AMF0 reader has no case for them and would reject them
	 * as unknown markers.
	 */
	public static final int DATA_TYPE_AMF3_XML = 34;

	// AMF3 markers
	public static final int AMF3_UNDEFINED = 0;
	public static final int AMF3_NULL = 1;
	public static final int AMF3_FALSE = 2;
	public static final int AMF3_TRUE = 3;
	public static final int AMF3_INTEGER = 4;
	public static final int AMF3_DOUBLE = 5;
	public static final int AMF3_STRING = 6;
	public static final int AMF3_XMLDOC = 7;
	public static final int AMF3_DATE = 8;
	public static final int AMF3_ARRAY = 9;
	public static final int AMF3_OBJECT = 10;
	public static final int AMF3_XML = 11;
	public static final int AMF3_BYTEARRAY = 12;

	/**
	 * Each subclass constructor overwrites this field, and deserializeInnerObject resets it on
	 * items for XML and undefined values.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	// Serializable methods
	public void deserialize(ByteBuffer input)
	{
		// A fresh context starts in AMF0 with empty tables, so references to values read through
		// some other context cannot resolve here.
		deserialize(input, createContextDeserialize());
	}

	public abstract void deserialize(ByteBuffer input, AMFDataContextDeserialize context);

	public void serialize(DataOutputStream output)
	{
		// Encoding 0 means AMF0.
		serialize(output, createContextSerialize(0));
	}

	public void serialize(DataOutputStream output, int objectEncoding)
	{
		serialize(output, createContextSerialize(objectEncoding));
	}

	public abstract void serialize(DataOutputStream output, AMFDataContextSerialize context);

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int objectEncoding)
	{
		return serialize(createContextSerialize(objectEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		serialize(new DataOutputStream(buff), context);
		return buff.toByteArray();
	}

	/**
	 * True when the value has to be written in AMF3 (after an AMF3 switch marker) once the
	 * target encoding is AMF3: objects, arrays, byte arrays and AMF3 XML.
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		// Numbers, strings, booleans, dates, null and AMF0 XML return false.
		switch (data.getType())
		{
		case DATA_TYPE_OBJECT:
		case DATA_TYPE_TYPED_OBJECT:
		case DATA_TYPE_MIXED_ARRAY:
		case DATA_TYPE_ARRAY:
		case DATA_TYPE_AMF3_BYTEARRAY:
		case DATA_TYPE_AMF3_XML:
			return true;
		}
		return false;
	}

	/**
	 * In AMF0: after a zero-length key, the object end marker closes the object. Consumes it.
	 */
	protected static boolean isObjEnd(ByteBuffer input, AMFDataContextDeserialize context)
	{
		// Peeks with an absolute get so the position moves only when the end marker is really
		// there.
		if (input.hasRemaining() && input.get(input.position()) == DATA_TYPE_OBJECT_END)
		{
			input.get();
			return true;
		}
		return false;
	}

	/**
	 * Needs len bytes to remain or ByteBuffer throws BufferUnderflowException; a negative len
	 * throws NegativeArraySizeException.
	 */
	protected static String readUTF8(ByteBuffer input, int len)
	{
		byte[] b = new byte[len];
		input.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * Reads one value, type marker first, in the encoding the context is in. An AMF3 switch
	 * marker in AMF0 reads the one value after it in AMF3.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer input, AMFDataContextDeserialize context)
	{
		// An empty buffer yields null rather than an exception.
		if (!input.hasRemaining())
			return null;
		int marker = input.get() & 0xFF;
		if (context.isAMF0())
		{
			switch (marker)
			{
			case DATA_TYPE_AMF3:
			{
				// Only the one value after the switch marker, including all of its children, is
				// read in AMF3; after it the encoding is set back to 0.
				context.setObjectEncoding(3);
				AMFData data = deserializeInnerObject(input, context);
				context.setObjectEncoding(0);
				return data;
			}
			case DATA_TYPE_NUMBER:
				return new AMFDataItem(input.getDouble());
			case DATA_TYPE_BOOLEAN:
				// Any nonzero byte reads as true.
				return new AMFDataItem(input.get() != 0);
			case DATA_TYPE_STRING:
				// Short strings have a 16-bit unsigned byte length (at most 65535); long strings
				// and XML use a 32-bit length.
				return new AMFDataItem(readUTF8(input, input.getShort() & 0xFFFF));
			case DATA_TYPE_LONG_STRING:
				return new AMFDataItem(readUTF8(input, input.getInt()));
			case DATA_TYPE_XML:
			{
				AMFDataItem item = new AMFDataItem(readUTF8(input, input.getInt()));
				item.type = DATA_TYPE_XML;
				return item;
			}
			case DATA_TYPE_NULL:
				return new AMFDataItem();
			case DATA_TYPE_UNDEFINED:
			// Unsupported values are folded into undefined.
			case DATA_TYPE_UNSUPPORTED:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			case DATA_TYPE_DATE:
			{
				double ms = input.getDouble();
				// The value is milliseconds since the epoch as a double; the cast drops any
				// fraction.
				input.getShort(); // time zone, not used
				return new AMFDataItem(new Date((long)ms));
			}
			case DATA_TYPE_REFERENCE:
				// AMF0 references index the same object table that containers fill; an index past
				// the end gives null.
				return context.getObject(input.getShort() & 0xFFFF);
			case DATA_TYPE_OBJECT:
				return new AMFDataObj(input, context);
			case DATA_TYPE_TYPED_OBJECT:
			{
				// The class name comes before the body, which is then read like a plain object.
				String className = readUTF8(input, input.getShort() & 0xFFFF);
				AMFDataObj obj = new AMFDataObj(input, context);
				obj.setClassName(className);
				return obj;
			}
			case DATA_TYPE_MIXED_ARRAY:
				return new AMFDataMixedArray(input, context);
			case DATA_TYPE_ARRAY:
				return new AMFDataArray(input, context);
			// Logs and returns null after consuming only the marker byte.
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unknown AMF0 type: " + marker);
				return null;
			}
		}

		switch (marker)
		{
		case AMF3_UNDEFINED:
		{
			AMFDataItem item = new AMFDataItem();
			item.type = DATA_TYPE_UNDEFINED;
			return item;
		}
		case AMF3_NULL:
			return new AMFDataItem();
		case AMF3_FALSE:
			return new AMFDataItem(false);
		case AMF3_TRUE:
			return new AMFDataItem(true);
		case AMF3_INTEGER:
		{
			int val = AMF3Utils.deserializeInt(input);
			// The U29 holds a 29-bit two's-complement value, so bit 28 is the sign and the top
			// three bits are filled: 0x1FFFFFFF becomes -1, and 0x10000000 becomes -268435456.
			if ((val & 0x10000000) != 0)
				val |= 0xE0000000; // sign of the 29 bit integer
			return new AMFDataItem(val);
		}
		case AMF3_DOUBLE:
			return new AMFDataItem(input.getDouble());
		case AMF3_STRING:
			return new AMFDataItem(AMF3Utils.deserializeString(input, context));
		case AMF3_XMLDOC:
		case AMF3_XML:
		{
			// A low bit of 0 is a reference to object index ref >> 1; a low bit of 1 means inline
			// data of ref >> 1 bytes. For example, 4 refers to object 2 and 0x0B is 5 inline
			// bytes.
			int ref = AMF3Utils.deserializeInt(input);
			if ((ref & 1) == 0)
				return context.getObject(ref >> 1);
			AMFDataItem item = new AMFDataItem(readUTF8(input, ref >> 1));
			// XMLDOC keeps the AMF0 XML type and XML gets the AMF3 XML type, so serializing writes
			// the same marker back.
			item.type = (marker == AMF3_XML ? DATA_TYPE_AMF3_XML : DATA_TYPE_XML);
			// Registered after reading, so later references in the stream can find it.
			context.addObject(item);
			return item;
		}
		case AMF3_DATE:
		{
			int ref = AMF3Utils.deserializeInt(input);
			if ((ref & 1) == 0)
				return context.getObject(ref >> 1);
			// Inline dates have no length in the header; an 8-byte millisecond double follows.
			AMFDataItem item = new AMFDataItem(new Date((long)input.getDouble()));
			context.addObject(item);
			return item;
		}
		case AMF3_BYTEARRAY:
		{
			int ref = AMF3Utils.deserializeInt(input);
			if ((ref & 1) == 0)
				return context.getObject(ref >> 1);
			byte[] b = new byte[ref >> 1];
			input.get(b);
			AMFDataByteArray item = new AMFDataByteArray(b);
			context.addObject(item);
			return item;
		}
		case AMF3_ARRAY:
		{
			int ref = AMF3Utils.deserializeInt(input);
			if ((ref & 1) == 0)
				return context.getObject(ref >> 1);
			// dense only when the associative part starts with the empty string
			boolean dense = input.hasRemaining() && (input.get(input.position()) & 0xFF) == 0x01;
			// The header is left in the context for the array constructor to take. The next byte
			// decides the class: marker 09, header 05 (inline, 2 dense elements) and then 01
			// (empty key) build an AMFDataArray; any other key builds a mixed array.
			context.setIntData(ref);
			if (dense)
				return new AMFDataArray(input, context);
			return new AMFDataMixedArray(input, context);
		}
		case AMF3_OBJECT:
		{
			int ref = AMF3Utils.deserializeInt(input);
			if ((ref & 1) == 0)
				return context.getObject(ref >> 1);
			// The object header is left in the context the same way, for the AMFDataObj
			// constructor to take.
			context.setIntData(ref);
			return new AMFDataObj(input, context);
		}
		default:
			WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unknown AMF3 type: " + marker);
			return null;
		}
	}
}
