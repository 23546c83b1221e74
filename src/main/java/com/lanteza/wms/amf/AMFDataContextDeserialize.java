package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one deserialization: the current encoding (AMF0 or AMF3) and the AMF3 reference
 * tables (strings, objects, traits). AMF0 references use the object table too.
 */
public class AMFDataContextDeserialize
{
	public static class Traits
	{
		public String className = "";
		public boolean dynamic = false;
		public boolean externalizable = false;
		public List<String> names = new ArrayList<String>();
	}

	/**
	 * Starts in AMF0.
	 */
	private int objectEncoding = 0;
	private List<String> strings = new ArrayList<String>();
	private List<AMFData> objects = new ArrayList<AMFData>();
	private List<Traits> traits = new ArrayList<Traits>();
	private boolean intDataSet = false;
	private int intData = 0;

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

	public void addObject(AMFData obj)
	{
		objects.add(obj);
	}

	public AMFData getObject(int index)
	{
		// An index past the table gives null; the same holds for strings and traits.
		return index < objects.size() ? objects.get(index) : null;
	}

	public void addString(String str)
	{
		strings.add(str);
	}

	public String getString(int index)
	{
		return index < strings.size() ? strings.get(index) : null;
	}

	public void addTraits(Traits t)
	{
		traits.add(t);
	}

	public Traits getTraits(int index)
	{
		return index < traits.size() ? traits.get(index) : null;
	}

	/**
	 * The U29 header of an AMF3 array or object, read ahead by the caller; the value's own
	 * deserialize takes it with clearIntData.
	 */
	public void setIntData(int intData)
	{
		this.intData = intData;
		this.intDataSet = true;
	}

	public boolean isIntData()
	{
		return intDataSet;
	}

	/**
	 * Clears the flag so that a nested array or object reads its own header.
	 */
	public int clearIntData()
	{
		intDataSet = false;
		return intData;
	}
}
