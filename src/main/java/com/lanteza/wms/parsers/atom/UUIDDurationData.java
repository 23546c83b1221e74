/*
 * Holds a start time and a duration; toString prints the start time first. A start time of -1 is
 * the default value.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDDurationData {

	public long duration = 0;
	public long startTime = -1;
	
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}
	
	public String toString() {
    	return String.format(Base64.lastIndexOf(959 /207, ""), startTime, duration); 	    
    }
}
