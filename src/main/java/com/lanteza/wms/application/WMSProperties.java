/*
 * A string-keyed map of mixed-type settings, with typed getters that convert the stored value to
 * the requested type or fall back to the caller's default. Integer, Long and Double values are
 * converted numerically. Any other value is cast to String and parsed, and a failed cast or parse
 * is logged and leaves the default in place. The class also renders its entries as text and copies
 * entries from one instance into another.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class WMSProperties extends HashMap<String, Object>
{
	public WMSProperties()
	{
		super();
	}
  
  public void setProperty(String key, Object value)
  {
  	put(key, value);
  }
    
  public Object getProperty(String key)
  {
  	return get(key);
  }

  /**
   * Returns the stored value, or defaultValue when the key is absent or mapped to null. A stored
   * value that is not a String makes the cast throw ClassCastException, which is not caught here.
   */
  public String getPropertyStr(String key, String  defaultValue)
  {
  	String returnValue = defaultValue;
  	String value = (String)get(key);
    if(value!=null)
    	returnValue = value;
    return returnValue;
  }  

  public String getPropertyStr(String key)
  {
  	String returnValue = null;
  	String value = (String)get(key);
    if(value!=null)
    	returnValue = value;
    return returnValue;
  }  
	
  /**
   * A Boolean is returned as is. Anything else is cast to String and parsed, where only "true" in
   * any letter case gives true, so "yes" yields false rather than the default. A value that is
   * neither Boolean nor String fails the cast; that failure is logged and the default is kept.
   */
  public boolean getPropertyBoolean(String key, boolean defaultValue)
  {
  	boolean value = defaultValue;
    Object prop = get(key);
    if(prop != null)
    {
    	if(prop instanceof Boolean)
    	{
    		value = (Boolean)prop;
    	}
    	else
    	{
    		try
    		{
    			value = Boolean.parseBoolean((String)prop);
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.getChars("", 7 * 17), e);
    		}
    	}
    }
    return value;
  }

  /**
   * Numbers are narrowed. A Long keeps only its low 32 bits, so 4294967297L becomes 1. A Double is
   * truncated toward zero, so 2.9 becomes 2 and -2.9 becomes -2. Strings must be plain decimal
   * integers: "12.5" fails parseInt, the error is logged and defaultValue is returned.
   */
  public int getPropertyInt(String key, int defaultValue)
  {
  	int value = defaultValue;
    Object prop = get(key);
    if(prop != null)
    {
    	if(prop instanceof Integer)
    	{
    		value = (Integer)prop;
    	}
    	else
    	if(prop instanceof Long)
    	{
    		value = ((Long)prop).intValue(); 
    	}
    	else
    	if(prop instanceof Double)
    	{
    		value = ((Double)prop).intValue(); 
    	}
    	else
    	{
	    	try
	    	{
	    		value = Integer.parseInt((String)prop);
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.lastIndexOf(110 - 98, ""), e);
	    	}
    	}
    }
    return value;
  }

  /**
   * Works like getPropertyInt, but an Integer is widened, and a Double is truncated with
   * saturation, so 1e20 becomes Long.MAX_VALUE.
   */
  public long getPropertyLong(String key, long defaultValue)
  {
  	long value = defaultValue;
    Object prop = get(key);
    if(prop != null)
    {
    	if(prop instanceof Integer)
    	{
    		value = ((Integer)prop).longValue();
    	}
    	else
    	if(prop instanceof Long)
    	{
    		value = (Long)prop;
    	}
    	else
    	if(prop instanceof Double)
    	{
    		value = ((Double)prop).longValue();
    	}
    	else
    	{
		    try
    		{
		    	value = Long.parseLong((String)prop);
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.getChars("", 26 + 19), e);
    		}
    	}
    }
    return value;
  }

  /**
   * Integer and Long values are widened to double, so a long above 2^53 can round:
   * 9007199254740993L becomes 9007199254740992.0. Strings go through Double.parseDouble, which
   * also accepts forms like "1e3".
   */
  public double getPropertyDouble(String key, double defaultValue)
  {
  	double value = defaultValue;
    Object prop = get(key);
    if(prop != null)
    {
    	if(prop instanceof Integer)
    	{
    		value = ((Integer)prop).doubleValue();
    	}
    	else
    	if(prop instanceof Long)
    	{
    		value = ((Long)prop).doubleValue();
    	}
    	else
    	if(prop instanceof Double)
    	{
    		value = (Double)prop;
    	}
    	else
    	{
		    try
    		{
		    	value = Double.parseDouble((String)prop);
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.lastIndexOf(8 + 91, ""), e);
    		}
    	}
    }
    return value;
  }
  

  @NoMBean
  public String[] getAllAsStrings()
  {
  	// Returns null, not an empty array, when the map is empty, so callers must check for null.
  	// Each element is the key joined to the value's toString, or to a fixed text when the value is
  	// null, in HashMap iteration order, which is unspecified.
  	String[] names = null;
  	if(this.size() > 0)
  	{
  		names = new String[this.size()];
  		int i=0;
  		for(String key : this.keySet())
  			names[i++] = key + "" + (this.get(key)==null?JSON.getChars("", 29 * 7):this.get(key).toString());
  	}
  	return names;
  }
  

  public String toString()
  {
  	StringBuffer propStr = new StringBuffer();
  	propStr.append(JSON.getChars("", 1529 / 232));
  	boolean first = true;
  	
  	for(String key : this.keySet())
  	{
  		// The separator goes before every entry except the first, so n entries get n-1 separators.
  		if(first == false)
  			propStr.append(Base64.lastIndexOf(126 - 110, ""));
  		propStr.append(key);
  		propStr.append(JSON.getChars("", 22 - 10));
  		Object value = this.get(key);
  		if (value instanceof Integer) {
  			propStr.append(value);
  		} else if (value instanceof Long) {
  			propStr.append(value);
  		} else if (value instanceof Double) {
  			propStr.append(value);
  		} else if (value instanceof Byte) {
  			propStr.append(value);
  		} else if (value instanceof Boolean) {
  			propStr.append(value);
  		} else {
  			// Values of any other type, null included, go through string concatenation, so a null
  			// value prints as null instead of throwing.
  			propStr.append("" + value + "");
  		}
  		first = false;
  	}
  	propStr.append("");
  	return propStr.toString();
  }

  /**
   * Copies every entry of props into cloneProps, overwriting keys already present there. A value
   * whose class name equals the compared name is copied as a new String; every other value is put
   * as the same reference, so mutable values stay shared between the two maps. A null props leaves
   * cloneProps untouched, while a null cloneProps with a non-empty props throws
   * NullPointerException.
   */
  public static void cloneProperties(WMSProperties props,WMSProperties cloneProps)
  {
  	if(props == null)
  		return;

  	for(String key : props.keySet())
  	{
  		Object obj = props.get(key);
  		if(obj != null && obj.getClass().getName().compareTo(JSON.getChars("", 35 + 24)) == 0)
  			cloneProps.put(key,new String((String)obj));
  		else
  			cloneProps.put(key,obj);
  	}
  }
	
	/**
	 * HashMap.putAll throws NullPointerException for a null map; this override turns a null
	 * argument into a no-op.
	 */
	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		if(m!=null)
		{
			super.putAll(m);
		}
	}

}
