/*
 * Converts an array of plain Java values into AMF values, one output slot per input element at the
 * same index. Each element goes through a fixed chain of type tests. Numbers, dates, booleans,
 * strings and byte data are wrapped in a new AMFDataItem, AMF values are passed through as they
 * are, and any other object becomes an item holding its toString text. A conversion failure fills
 * that slot with a fixed replacement item and logs the error, so the remaining elements are still
 * converted.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	/**
	 * Returns null, not an empty array, when params is null or has zero length.
	 */
	public static AMFData[] convertParams(Object[] params)
	{
		AMFData[] amfParams = null;
		
		if(params != null && params.length > 0)
		{
			amfParams = new AMFData[params.length];
			for(int i=0;i<params.length;i++)
			{
				Object obj = params[i];
				try
				{
					// A null element still gets an item, built with the no-argument constructor,
					// so slots for null inputs are not left null.
					if(obj == null)
					{
						AMFDataItem amfItem = new AMFDataItem();
						amfParams[i] = amfItem;
					}
					else if(obj instanceof Double)
					{
						AMFDataItem amfItem = new AMFDataItem(((Double)obj).doubleValue());
						amfParams[i] = amfItem;
					}
					else if(obj instanceof Float)
					{
						AMFDataItem amfItem = new AMFDataItem(((Float)obj).doubleValue());
						amfParams[i] = amfItem;
					}
					else if(obj instanceof Long)
					{
						AMFDataItem amfItem = new AMFDataItem(((Long)obj).longValue());
						amfParams[i] = amfItem;
					}
					else if(obj instanceof Integer)
					{
						AMFDataItem amfItem = new AMFDataItem(((Integer)obj).intValue());
						amfParams[i] = amfItem;
					}
					else if(obj instanceof Short)
					{
						AMFDataItem amfItem = new AMFDataItem(((Short)obj).intValue());
						amfParams[i] = amfItem;
					}
					else if(obj instanceof Byte)
					{
						AMFDataItem amfItem = new AMFDataItem(((Byte)obj).intValue());
						amfParams[i] = amfItem;
					}
					else if(obj instanceof Number)
					{
						AMFDataItem amfItem = new AMFDataItem(((Number)obj).doubleValue());
						amfParams[i] = amfItem;
					}
					else if(obj instanceof Date)
					{
						AMFDataItem amfItem = new AMFDataItem((Date)obj);
						amfParams[i] = amfItem;
					}
					else if(obj instanceof Boolean)
					{
						AMFDataItem amfItem = new AMFDataItem(((Boolean)obj).booleanValue());
						amfParams[i] = amfItem;
					}
					else if(obj instanceof String)
					{
						AMFDataItem amfItem = new AMFDataItem((String)obj);
						amfParams[i] = amfItem;
					}
					else if(obj instanceof StringBuffer)
					{
						AMFDataItem amfItem = new AMFDataItem(((StringBuffer)obj).toString());
						amfParams[i] = amfItem;
					}
					else if(obj instanceof byte[])
					{
						AMFDataItem amfItem = new AMFDataItem((byte[])obj);
						amfParams[i] = amfItem;
					}
					else if(obj instanceof ByteBuffer)
					{
						// array() returns the whole backing array and ignores position and limit.
						// It throws for read-only buffers or buffers with no accessible array, and
						// that lands in the catch below.
						AMFDataItem amfItem = new AMFDataItem(((ByteBuffer)obj).array());
						amfParams[i] = amfItem;
					}
					else if(
						obj instanceof AMFData 	||
						obj instanceof AMFDataMixedArray ||
						obj instanceof AMFDataArray ||
						obj instanceof AMFDataItem ||
						obj instanceof AMFDataList ||
						obj instanceof AMFDataObj	
						)
					{
						// The value is stored by a cast, so the caller's object itself ends up in
						// the result.
						amfParams[i] = (AMFData)obj;
					}
					else
					{
						// Fallback for all remaining types: the element is sent as its string
						// form.
						AMFDataItem amfItem = new AMFDataItem(obj.toString());
						amfParams[i] = amfItem;
					}
				}
				catch(Exception e)
				{
					AMFDataItem amfItem = new AMFDataItem(JSON.getChars("}khtn", 33 - 9));
					amfParams[i] = amfItem;
					WMSLoggerFactory.getLogger(AMFUtils.class).error(JSON.getChars("gjhqm{~[m\u007fobc+2", 871 / 190)+obj.getClass().getName()+Base64.lastIndexOf(51 * 3, "9:"), e);
				}
			}
		}
		
		return amfParams;
	}	
}
