package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one serialization: the encoding being written now, the encoding the receiver
 * accepts (target) and the AMF3 reference tables.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Keyed by equals, so equal text from any instance is sent as a reference.
	 */
	private Map<String, Integer> strings = new HashMap<String, Integer>();
	/**
	 * Keyed by identity: only the same instance becomes a reference, while equal but distinct
	 * values are each written in full.
	 */
	private Map<AMFData, Integer> objects = new IdentityHashMap<AMFData, Integer>();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		// The target starts equal to the current encoding.
		this.targetEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	/**
	 * Index of an object written before, or -1 after adding it to the table.
	 */
	public int getObjectReference(AMFData obj)
	{
		Integer ref = objects.get(obj);
		if (ref != null)
			return ref.intValue();
		// The index is the table size at insert (0, 1, 2 in first-write order). This matches the
		// reader's addObject order.
		objects.put(obj, Integer.valueOf(objects.size()));
		return -1;
	}

	/**
	 * Writes an AMF3 string (no marker), as a reference when it was written before.
	 */
	public void writeString(DataOutputStream output, String str) throws IOException
	{
		// The empty string is never entered in the table, matching AMF3Utils.deserializeString.
		if (str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(output);
			return;
		}
		Integer ref = strings.get(str);
		if (ref != null)
		{
			AMF3Utils.serializeInt(output, ref.intValue() << 1);
			return;
		}
		strings.put(str, Integer.valueOf(strings.size()));
		AMF3Utils.serializeString(output, str);
	}
}
