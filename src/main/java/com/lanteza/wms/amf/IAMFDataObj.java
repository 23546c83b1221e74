package com.lanteza.wms.amf;

import java.util.List;

/**
 * An AMF object seen by its members (AMFDataObj, AMFDataMixedArray).
 */
public interface IAMFDataObj
{
	public AMFData get(String key);
	public void put(String key, AMFData value);
	public void put(String key, String value);
	public AMFData remove(String key);
	public boolean containsKey(String key);
	/**
	 * In AMFDataObj, this returns a copy of the keys in the order they were put.
	 */
	public List<String> getKeys();
	public int size();
}
