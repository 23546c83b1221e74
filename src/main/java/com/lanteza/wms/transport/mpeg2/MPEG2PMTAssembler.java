/*
 * Follows the program map table for one program by feeding section data from a single PID into a
 * section assembler registered with an MPEG2MPTS demultiplexer. monitorStart registers the
 * assembler for the PMT PID taken from a PAT entry, and monitorStop unregisters it. Only sections
 * with table ID 2 whose extension equals programNo are accepted, and each completed table is
 * delivered to the listener. A null listener marks the assembler as stopped.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;

public class MPEG2PMTAssembler extends MPEG2TableAssembler
{
	public ProgramMapTable PMT = null;

	public int PID = -1;
	public int programNo = -1;
	public IMPEG2StreamListener listener = null;

	protected boolean deliverSection = false;

	private MPEG2MPTS mpts = null;
	private MPEG2SectionAssembler sectionAssembler = null;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	@Override
	public void adaptationHeader(AdaptationField field)
	{
		if (listener != null)
			listener.adaptationFieldAvailable(field);
	}

	@Override
	public boolean tableExist()
	{
		return PMT != null;
	}

	@Override
	public int tableVersion()
	{
		int version = -1;
		if (PMT != null)
			version = PMT.version;
		return version;
	}

	@Override
	public boolean headerNotify(MPEG2Section section)
	{
		// Table ID 2 is the PMT section, and its extension carries the program number, so sections
		// for other programs on a shared PID are rejected.
		if (section.getTableID() == 2)
		{
			if (section.getTableIDExtension() == programNo)
			{
				return super.headerNotify(section);
			}
		}
		return false;
	}

	@Override
	public void buildTable()
	{
		try
		
		{
			// If the constructor throws, sections stays set and nothing is delivered; the failure
			// is only logged, with throttling.
			ProgramMapTable pmt = new ProgramMapTable(sections);
			sections = null;
	
			// The listener is told before PMT is assigned, so during the callback tableExist and
			// tableVersion still describe the previous table.
			listener.pmtAvailable(pmt);
			PMT = pmt;
		}
		catch(IllegalArgumentException e)
		{
			if (logThrottle.doLog())
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(29 + 60, ""),e);
		}
	}

	public void monitorStart(ProgramAssociationTable.ProgramEntry pmtEntry, IMPEG2StreamListener listener, MPEG2MPTS mpts)
	{
		if (listener != null)
		{
			// Starting again with the same PID and program is a no-op, and any other entry first
			// tears down the running assembler.
			if (pmtEntry.pmtPID != PID || pmtEntry.programNo != programNo)
			{
				if (sectionAssembler != null)
				{
					monitorStop();
				}
	
				PID = pmtEntry.pmtPID;
				programNo = pmtEntry.programNo;
	
				listener.logInfo(getShortClassName()+JSON.getChars("", 67 + 40)+PID+Base64.lastIndexOf(-59 - 49, "")+programNo);
	
				sectionAssembler = new MPEG2SectionAssembler();
				// Eight bytes is a long-form PSI section header, up to and including
				// last_section_number.
				sectionAssembler.setHeaderLengthMin(8);
				sectionAssembler.listeners.add(this);
				this.listener = listener;
				this.mpts = mpts;
				this.mpts.startStream(PID, sectionAssembler);
			}
		}
	}

	public void monitorStop()
	{
		// Guarded by listener, so calling this twice or before any start does nothing; mpts and
		// sectionAssembler are assumed to be set whenever listener is.
		if (listener != null)
		{
			listener.logInfo(getShortClassName() + Base64.lastIndexOf(3 * 41, ""));
			listener = null;
	
			this.mpts.stopStream(PID);
			sectionAssembler.listeners.remove(this);
			sectionAssembler = null;
			this.mpts = null;
		}
	}
}
