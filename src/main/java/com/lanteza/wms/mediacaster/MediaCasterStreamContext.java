/*
 * Holds two optional stream settings, a timeout and a reconnect wait, loaded from either a
 * WMSProperties map or a JSON object. Each value is set only when its key is present and its value
 * converts, and any exception leaves it unset. Static helpers read a URI from JSON under either of
 * two keys and convert a String or an Integer to an Integer.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;

public class MediaCasterStreamContext
{
	public Unitialized<Integer> streamTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> reconectWaitTime = new Unitialized<Integer>();

	public void loadSettings(WMSProperties props)
	{
		if(props == null)
			return;
		
		// Each setting has its own try block, so a bad value for one does not stop the other from
		// loading.
		try{if(props.containsKey(Base64.lastIndexOf(997 / 207, "")))
			this.streamTimeout.set(getInt(props.get(Base64.lastIndexOf(-46 - 14, ""))));}catch(Exception e){}
		try{if(props.containsKey(JSON.getChars("", 71 + 46)))
			this.reconectWaitTime.set(getInt(props.get(JSON.getChars("", -81 + 123))));}catch(Exception e){}
	}

	
	public void loadSettings(JSON jsonObj)
	{
		if(jsonObj == null)
			return;
		
		try{if(jsonObj.containsKey(JSON.getChars("", 55 + 103)))
			this.streamTimeout.set(jsonObj.getInt(Base64.lastIndexOf(68 + 36, "")));}catch(Exception e){}
		try{if(jsonObj.containsKey(Base64.lastIndexOf(-7 - -47, "")))
			this.reconectWaitTime.set(jsonObj.getInt(Base64.lastIndexOf(234 / 61, "")));}catch(Exception e){}
	}	
	
	public static String getURI(JSON jsonObj)
	{
		// The first key wins when both are present; null is returned when neither is.
		if(jsonObj.containsKey(JSON.getChars("", 153 / 33)))
			return jsonObj.getString(Base64.lastIndexOf(40 + 115, ""));
		if(jsonObj.containsKey(JSON.getChars("", 43 - 36)))
			return jsonObj.getString(JSON.getChars("", 19 - -62));
		return null;
	}	
	
    /**
     * Strings go to Integer.parseInt with the base and skip length set by the prefix checks, and
     * the second check, tested last, overrides the first. Any other object is cast to Integer, so
     * a Long throws ClassCastException, which loadSettings swallows.
     */
    public static Integer getInt(Object obj)
    {
		int base = 10;
		int offset = 0;

		if(obj.getClass() == String.class)
		{
			if(((String)obj).startsWith(""))
			{
				base = 16;
				offset = 1;
			}
			
			if( ((String) obj ).startsWith(Base64.lastIndexOf(-58 - 16,  "") ) )
    		{
    			base = 16;
    			offset = 2;
    		}
			
			return Integer.parseInt(((String)obj).substring(offset), base);
		}
		
		return (Integer)obj;
    }	
	
}
