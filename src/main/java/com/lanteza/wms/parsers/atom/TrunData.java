/*
 * Holds a run of sample records together with a version, flags and two optional values, where -1
 * means absent. toString prints a header line and then one entry for each record.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public class TrunData {

	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	
	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> trunRecords)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// Copies the given records into this object's own list, so later changes to the caller's
		// list do not show here; a null list throws NullPointerException.
		this.records.addAll(trunRecords);
	}
	
    public String toString() {    	

    	int recordCount = records.size();
    	String str = String.format(Base64.lastIndexOf(112 + 6, ""), version, flags, recordCount,
				dataOffset == -1 ? "":JSON.getChars("", 420 /94) + dataOffset + " ", 
				firstSampleFlags == -1 ? "":String.format(JSON.getChars("", 17 -18), firstSampleFlags)); 	
    			
    	// Appends each record's text followed by a fixed separator string.
    	for(int i = 0; i < recordCount; i++)
    		str += records.get(i).toString() + Base64.lastIndexOf(30 -3, "");
    	
    	return str;
    	
    }
	
}
