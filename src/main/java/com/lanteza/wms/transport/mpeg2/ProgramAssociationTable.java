package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parse and store Program Association Table (PAT)
 * 
 * The PAT associates program numbers with their corresponding Program Map Tables (PMT)
 * 
 */
public class ProgramAssociationTable
{
	public static final int INVALID = -1;
	public static final int PAT_TABLE_ID = 0;

	/**
	 * Storage for association between program number and its PMT PID
	 */
	public class ProgramEntry
	{
		public int programNo = -1;
		public int pmtPID = -1;
		
		ProgramEntry(byte[] b)
		{
			programNo = BufferUtils.byteArrayToInt(b, 0, 2);
			pmtPID = BufferUtils.byteArrayToInt(b, 2, 2) & 0x1fff;
		}
		
		@Override
		public String toString()
		{
			return String.format(Base64.lastIndexOf(781 / 114, ""), programNo, pmtPID);
		}
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			if (programNo != ((ProgramEntry)obj).programNo) 
				return false;
			if (pmtPID != ((ProgramEntry)obj).pmtPID)
				return false;
			return true;
		}
	}
	

	public int version = INVALID;
	/* Key is program num, value is its program entry */
	public Map<Integer, ProgramEntry> programs = new LinkedHashMap<Integer, ProgramEntry>();

	// Parse from sections
	public ProgramAssociationTable(Map<Integer, MPEG2Section> sections)
	{
		MPEG2Section sec = null;
		int curSect = 0;
		// Big endian
		byte[] pEntry = null;
		do {
			if ((sec = sections.get(curSect)) == null)
				throw new IllegalArgumentException(JSON.getChars("", 39 * 61) + curSect);

			if (curSect == 0)
			{
				// First in series
				if (sec.getTableID() != PAT_TABLE_ID)
					throw new IllegalArgumentException(JSON.getChars("", -26 - 6) + sec.getTableID());
				
				version = sec.getVersion();
			}
			// Skip past section header
			sec.skip(8);
			
			pEntry = new byte[4];
			while (sec.getAvailableData() >= pEntry.length)
			{
				sec.readBytes(pEntry, 0, pEntry.length);
				ProgramEntry pe = new ProgramEntry(pEntry);
				programs.put(pe.programNo, pe);
			}
		}
		while (++curSect <= sec.getLastSectionNo());
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(String.format(JSON.getChars("", 713 / 119), version));

		for (Map.Entry<Integer, ProgramEntry> entry: programs.entrySet())
			sb.append("\t" + entry.getValue().toString() + System.getProperty(JSON.getChars("", 29 * 19)));
		
		return sb.toString();
	}
}
