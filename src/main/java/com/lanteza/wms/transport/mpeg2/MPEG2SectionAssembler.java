/*
 * Each packet first has its adaptation field either parsed and passed to every listener or
 * skipped, and then has its payload cut into sections after a continuity check. A section's
 * listeners are chosen once, when headerLengthMin bytes are written, by asking headerNotify. Only
 * the listeners chosen for a section get sectionNotify, when it completes or when it is dropped.
 * The state carried from packet to packet is the section in progress, its chosen listeners and the
 * last continuity counter.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.transport.mpeg2.MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Puts the PSI sections of one PID together from its transport stream packets (pointer_field, sections
 * spanning packets, several sections in one packet) and hands them to its listeners.
 */
public class MPEG2SectionAssembler implements IMPEG2PacketProcessor
{
	public List<IMPEG2SectionListener> listeners = new ArrayList<IMPEG2SectionListener>();

	/**
	 * The byte count a section needs before headerNotify is asked; 3 covers table_id and the
	 * 12-bit section_length.
	 */
	private int headerLengthMin = 3;
	private boolean adaptationHeadersEnabled = false;
	/**
	 * -1 until the first payload packet, so that first packet never counts as lost sync.
	 */
	private int continuityCounter = -1;

	private MPEG2Section section = null;
	private List<IMPEG2SectionListener> sectionListeners = null;

	public MPEG2SectionAssembler()
	{
	}

	public void setHeaderLengthMin(int headerLengthMin)
	{
		this.headerLengthMin = headerLengthMin;
	}

	@Override
	public void notifyAdaptationHeaders(boolean state)
	{
		adaptationHeadersEnabled = state;
	}

	@Override
	public void processMpeg2Packet(MPEG2Packet packet) throws IOException
	{
		if ((packet.adaptationFieldControl & MPEG2Packet.ADAPTATION_FIELD_PRESENT_MASK) != 0)
		{
			if (adaptationHeadersEnabled)
			{
				AdaptationField af = packet.adaptationFieldRead();
				if (af != null)
				{
					for (IMPEG2SectionListener listener : new ArrayList<IMPEG2SectionListener>(listeners))
						listener.adaptationHeader(af);
				}
			}
			else
			{
				int len = packet.payloadRead();
				if (len > 0)
					packet.payloadSkip(len);
			}
		}
		if ((packet.adaptationFieldControl & MPEG2Packet.PAYLOAD_PRESENT_MASK) == 0)
			return;

		// The counter is 4 bits, so after 15 the expected value is (16 & 0x0f) = 0; any other
		// value, a repeated one included, drops the open section with lostSync true.
		boolean lostSync = continuityCounter != -1 && packet.continuityCounter != ((continuityCounter + 1) & 0x0f);
		continuityCounter = packet.continuityCounter;
		if (lostSync && section != null)
			dropSection(true);

		int available = packet.payloadAvailable();
		if (available <= 0)
			return;
		byte[] data = new byte[available];
		packet.payloadRead(data, 0, available);

		int pos = 0;
		// With PUSI the first payload byte is pointer_field, the count of bytes that finish the
		// previous section; e.g. pointer 5 writes data[1..5] to the open section, and new sections
		// start at 6.
		if (packet.PUSI)
		{
			int pointer = data[pos++] & 0xff;
			// the bytes before the pointer end the section begun in an earlier packet
			if (section != null)
				pos = writeSection(data, pos, Math.min(data.length, pos + pointer));
			// Parsing resumes after the pointer bytes however many of them the open section took;
			// a section still open at this point lacked bytes and goes to its listeners with
			// lostSync true.
			pos = 1 + pointer;
			if (section != null)
				dropSection(true);
		}
		else if (section == null)
			return;

		// One packet may start several sections, and each new one gets its own choice of
		// listeners.
		while (pos < data.length)
		{
			if (section == null)
			{
				// 0xFF: stuffing up to the end of the packet
				if ((data[pos] & 0xff) == 0xff)
					break;
				section = new MPEG2Section();
				sectionListeners = null;
			}
			int next = writeSection(data, pos, data.length);
			// The section took no bytes, so the loop stops instead of spinning.
			if (next == pos)
				break;
			pos = next;
		}
	}

	/**
	 * Writes data[pos, end) to the open section and returns pos moved past the bytes section.write
	 * reports as taken, so the caller knows where the next section begins.
	 */
	private int writeSection(byte[] data, int pos, int end) throws IOException
	{
		if (end <= pos)
			return pos;
		pos += section.write(Arrays.copyOfRange(data, pos, end));

		int written = section.bytesWritten();
		if (sectionListeners == null && written >= headerLengthMin)
		{
			sectionListeners = new ArrayList<IMPEG2SectionListener>();
			for (IMPEG2SectionListener listener : new ArrayList<IMPEG2SectionListener>(listeners))
			{
				if (listener.headerNotify(section))
					sectionListeners.add(listener);
			}
		}

		int sectionLength = section.getSectionLength();
		// A section is complete once written covers the 3 header bytes plus section_length; e.g.
		// section_length 13 needs 16 bytes. The fields are cleared before the listeners are
		// called.
		if (sectionLength >= 0 && written >= sectionLength + 3)
		{
			MPEG2Section done = section;
			List<IMPEG2SectionListener> doneListeners = sectionListeners;
			section = null;
			sectionListeners = null;
			if (doneListeners != null)
			{
				for (IMPEG2SectionListener listener : doneListeners)
					listener.sectionNotify(done, false);
			}
		}
		return pos;
	}

	/**
	 * Gives the unfinished section to the listeners chosen for it; if headerNotify was never
	 * reached, nobody is told.
	 */
	private void dropSection(boolean lostSync)
	{
		MPEG2Section dropped = section;
		List<IMPEG2SectionListener> droppedListeners = sectionListeners;
		section = null;
		sectionListeners = null;
		if (droppedListeners != null)
		{
			for (IMPEG2SectionListener listener : droppedListeners)
				listener.sectionNotify(dropped, lostSync);
		}
	}
}
