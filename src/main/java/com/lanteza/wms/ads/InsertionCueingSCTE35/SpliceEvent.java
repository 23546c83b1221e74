/*
 * Decodes one SCTE-35 splice event from a ByteBuffer entirely in its constructor, reading fields
 * in wire order and advancing the buffer past them. The isInsert flag selects the layout: insert
 * events carry an optional SpliceTime (PTS), schedule events a 32-bit UTC time instead. A
 * cancelled event stops right after the cancel flag, so every later field keeps its default
 * SpliceCommand.INVALID, false or null. toString prints only the fields that were actually read.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/*
 * One SCTE-35 splice event: the body of a splice_insert() (isInsert) or one event of a splice_schedule().
 * Insert events carry splice_time() values (PTS), schedule events UTC seconds.
 */
public class SpliceEvent
{
	/**
	 * One component's splice point, used when programSplice is false; depending on isInsert only
	 * spliceTime or only utcSpliceTime gets set.
	 */
	public class Component
	{
		public int componentTag = SpliceCommand.INVALID;
		public SpliceTime spliceTime = null;
		public long utcSpliceTime = SpliceCommand.INVALID;
	}

	public long spliceEventId = SpliceCommand.INVALID;
	public boolean spliceEventCancel = false;
	public boolean outOfNetwork = false;
	public boolean programSplice = false;
	public boolean durationFlag = false;
	public boolean spliceImmediate = false;
	public SpliceTime spliceTime = null;
	public long utcSpliceTime = SpliceCommand.INVALID;
	public List<Component> components = new ArrayList<Component>();
	public boolean autoReturn = false;
	public long breakDuration = SpliceCommand.INVALID;
	public int uniqueProgramId = SpliceCommand.INVALID;
	public int availNum = SpliceCommand.INVALID;
	public int availsExpected = SpliceCommand.INVALID;

	/**
	 * Reads from the buffer's current position; if the buffer ends early, ByteBuffer throws
	 * BufferUnderflowException partway through the fields.
	 */
	public SpliceEvent(ByteBuffer bb, boolean isInsert)
	{
		// Masking keeps the 32-bit id unsigned in a long: bytes FF FF FF FF give 4294967295, not
		// -1.
		spliceEventId = bb.getInt() & 0xFFFFFFFFL;
		spliceEventCancel = ((bb.get() & 0x80) == 0x80);
		// A cancel event is five bytes long: the id plus the cancel byte. Nothing else is read.
		if (spliceEventCancel)
			return;

		int flags = bb.get() & 0xFF;
		outOfNetwork = ((flags & 0x80) == 0x80);
		programSplice = ((flags & 0x40) == 0x40);
		durationFlag = ((flags & 0x20) == 0x20);
		// The immediate bit is read only for inserts; in schedule events that bit is ignored.
		if (isInsert)
			spliceImmediate = ((flags & 0x10) == 0x10);

		if (programSplice)
		{
			if (isInsert)
			{
				// An immediate insert carries no time, so spliceTime stays null.
				if (!spliceImmediate)
					spliceTime = new SpliceTime(bb);
			}
			else
				utcSpliceTime = bb.getInt() & 0xFFFFFFFFL;
		}
		else
		{
			// The count is one unsigned byte, so 0 to 255 components follow.
			int componentCount = bb.get() & 0xFF;
			for (int i = 0; i < componentCount; i++)
			{
				Component component = new Component();
				component.componentTag = bb.get() & 0xFF;
				if (isInsert)
				{
					if (!spliceImmediate)
						component.spliceTime = new SpliceTime(bb);
				}
				else
					component.utcSpliceTime = bb.getInt() & 0xFFFFFFFFL;
				components.add(component);
			}
		}

		if (durationFlag)
		{
			int b = bb.get() & 0xFF;
			autoReturn = ((b & 0x80) == 0x80);
			// The duration is 33 bits, with bit 32 taken from the low bit of the flag byte. For
			// example, b = 0x81 followed by the int 0x00000010 gives autoReturn true and
			// breakDuration 4294967296 + 16 = 4294967312.
			breakDuration = (long)(b & 0x01) << 32;
			breakDuration |= bb.getInt() & 0xFFFFFFFFL;
		}

		// Unsigned 16 bits, from 0 to 65535.
		uniqueProgramId = bb.getShort() & 0xFFFF;
		availNum = bb.get() & 0xFF;
		availsExpected = bb.get() & 0xFF;
	}

	/**
	 * Cancelled events print only their id; components are shown as a count only.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("splice_event_id=").append(spliceEventId);
		if (spliceEventCancel)
			return sb.append(" cancel").toString();
		sb.append(" out_of_network=").append(outOfNetwork);
		sb.append(" program_splice=").append(programSplice);
		if (spliceImmediate)
			sb.append(" immediate");
		if (spliceTime != null)
			sb.append(" ").append(spliceTime);
		if (utcSpliceTime != SpliceCommand.INVALID)
			sb.append(" utc_splice_time=").append(utcSpliceTime);
		if (!programSplice)
			sb.append(" components=").append(components.size());
		if (durationFlag)
			sb.append(" break_duration=").append(breakDuration).append(" auto_return=").append(autoReturn);
		sb.append(" unique_program_id=").append(uniqueProgramId);
		sb.append(" avail_num=").append(availNum).append("/").append(availsExpected);
		return sb.toString();
	}
}
