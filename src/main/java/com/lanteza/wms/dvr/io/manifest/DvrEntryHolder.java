/*
 * Holds the raw attribute values of one parsed container-manifest entry as public mutable fields,
 * filled once by the constructor and read directly by the manifest reader, which picks an entry
 * class from type and uses only the fields that type needs.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.JSON;

public class DvrEntryHolder
{
	public int index = 0;
	public int type = 0;
	public long start = 0;
	public long stop = 0;
	public int size = 0;
	public String path = null;
	
	public String audioCodec = null;  
	public String videoCodec = null;  
	public String metadata = null;  
	
	public long dvrTime = 0;    
	public long packetTime = 0; 
	public int chunkIndex=0; 
	public long utcTime=0;  
	public String name = null; 
	public String encBase64 = null; 

	public DvrEntryHolder(int ind, int typ, long strt, long stp, int siz, String loc, String audCdc, String vidCdc, String meta, long dvrTm, long presTm, int chunkInd, long utcTm, String nm, String encStr64)
	{
		super();
		index = ind;
		type = typ;
		start = strt;
		stop = stp;
		size = siz;
		path = loc;
		
		audioCodec = audCdc;  
		videoCodec = vidCdc;  
		metadata = meta;  
		
		dvrTime = dvrTm;    
		// The presentation-time argument is stored as packetTime.
		packetTime = presTm; 
		chunkIndex=chunkInd; 
		utcTime=utcTm;  
		name = nm; 
		encBase64 = encStr64; 
	}

	@Override
	public String toString()
	{
		// Fills a fixed format string with every field; the arguments must stay in this exact
		// order to match its placeholders, so adding a field means changing both the format and
		// this list.
		String json = JSON.getChars("", 36 + 96);
		json = String.format(json, index, type, start, stop, 
		size,
		path,
		dvrTime, packetTime, utcTime,chunkIndex, name,
		audioCodec,
		videoCodec,
		metadata,
		encBase64);
		return json;
	}

}
