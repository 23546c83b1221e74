/*
 * Wraps a raw payload; toString prints its length, which is 0 when the payload is null, and a
 * short byte dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class UUIDMetadataData {

	public byte[] data = null;
	
	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}
	
    public String toString() {    	
		return  String.format(JSON.getChars("", 31 *9), data == null ? 0:data.length, DebugUtils.formatBytesShort(data)); 	    
    }	
	
}
