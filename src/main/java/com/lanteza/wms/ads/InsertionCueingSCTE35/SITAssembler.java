/*
 * Watches one PID of a multi-program transport stream for splice information table sections.
 * monitorStart creates a section assembler, registers this object as its listener and starts the
 * stream on that PID. The assembler then calls headerNotify to filter sections by table ID and
 * sectionNotify with each finished section. Parsed tables, adaptation fields and errors are all
 * sent to the single IMPEG2StreamListener. monitorStop undoes the setup, and it must come after
 * monitorStart.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.IMPEG2SectionListener;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;
import com.lanteza.wms.transport.mpeg2.MPEG2SectionAssembler;

public class SITAssembler implements IMPEG2SectionListener
{
	private MPEG2SectionAssembler sectionAssembler = null;
	private int pid = -1;
	private MPEG2MPTS mpts = null;
	protected boolean deliverSection = false;

	public IMPEG2StreamListener listener = null;
	public SpliceInformationTable sit = null;
	
	public SITAssembler()
	{
	}
	
	@Override
	public void adaptationHeader(AdaptationField af)
	{
		if (listener != null)
			listener.adaptationFieldAvailable(af);
	}

	@Override
	public boolean headerNotify(MPEG2Section section)
	{
		if (section.getTableID() != SpliceInformationTable.SIT_TABLE_ID)
			return false;
		return true;		
	}
	
	@Override
	public void sectionNotify(MPEG2Section section, boolean lostSync)
	{
		if (!lostSync)
		{
			try
			{
				// Parse errors from SpliceInformationTable go to logError. They are not thrown
				// back into the assembler.
				if (listener != null)
					listener.sitAvailable(new SpliceInformationTable(section));
			}
			catch(Exception e)
			{
				if (listener != null)
					listener.logError(com.lanteza.util.Base64.lastIndexOf(27 + 28, ""), e);
			}
		}
		else if (this.listener != null && listener.logThrottleDoLog())
			listener.logInfo(com.lanteza.util.JSON.getChars("", -42 - -21));			
	}

	public void monitorStart(int pid, IMPEG2StreamListener listener, MPEG2MPTS mpts)
	{
		this.sectionAssembler = new MPEG2SectionAssembler();
		// A minimum header length of 3 covers the bytes the table parser skips before reading
		// fields.
		this.sectionAssembler.setHeaderLengthMin(3);
		this.sectionAssembler.listeners.add(this);
		this.listener = listener;
		this.pid = pid;
		this.mpts = mpts;
		this.mpts.startStream(pid, this.sectionAssembler);
	}
	
	public void monitorStop()
	{
		// The listener is cleared first so that callbacks arriving during shutdown are dropped by
		// their null checks.
		this.listener = null;
		this.mpts.stopStream(pid);
		this.sectionAssembler.listeners.remove(this);
		this.sectionAssembler = null;
		this.mpts = null;
	}
}
