/*
 * Parses a splice information table from one MPEG-2 section, reading its fields in wire order. The
 * fields are the protocol version, an encryption flags byte, a 33-bit PTS adjustment, the command
 * and a descriptor loop. The command and descriptor bytes are copied into their own buffers before
 * decoding. This keeps the section position correct even when a command class reads less than its
 * declared length. Leftover stuffing is then skipped, and an encrypted CRC is read when the packet
 * is encrypted.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SpliceInformationTable
{
	public static final int INVALID = -1;
	public static final int SIT_TABLE_ID = 0xFC;
	public int protocolVersion = INVALID;
	public boolean encryptedPacket = false;
	public int encryptionAlgorithm = INVALID;
	public long ptsAdjustment = INVALID;
	public int cwIndex = INVALID;
	public SpliceCommand command = null;

	public Map<Integer, Descriptor> spliceDescriptors = new HashMap<Integer, Descriptor>();

	public int encryptedCRC = INVALID;

	public SpliceInformationTable(MPEG2Section section)
	{
		if (section.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(com.lanteza.util.JSON.getChars("", 173/35) + section.getTableID() + com.lanteza.util.JSON.getChars("", -66 - 12) + SIT_TABLE_ID);

		if (section.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(com.lanteza.util.JSON.getChars("", 1539/228) + section.getTableID());

		// Skips the first three bytes of the section before the protocol version.
		section.skip(3);
		protocolVersion = section.read();
		
		// Bit 7 of the flags byte marks encryption and bits 6 to 1 hold the algorithm. Bit 0
		// becomes bit 32 of the PTS adjustment. For example, flags 0x83 gives encrypted true,
		// algorithm 1 and a PTS adjustment of 0x100000000 plus the next four bytes.
		int flags = section.read();
		encryptedPacket = ((flags & 0x80) == 0x80);
		encryptionAlgorithm = ((flags & 0x7E) >> 1);
		ptsAdjustment = (long)(flags & 0x01) << 32;
		// The 0xFFFFFFFFL mask stops the 32-bit read from sign-extending into bit 32.
		ptsAdjustment |= section.readInt(4, -1) & 0xFFFFFFFFL;

		cwIndex = section.read();

		int spliceCommandLength = section.readInt(3, 0xFFF);
		
		// The type byte is always consumed. When the length is zero, command stays null.
		int command_type = section.read();

		// Whatever its class, every command gets exactly spliceCommandLength bytes. The null and
		// bandwidth commands read none of them, but those bytes are still taken from the section.
		if (spliceCommandLength > 0)
		{
			byte[] commandData = new byte[spliceCommandLength];
			section.readBytes(commandData, 0, spliceCommandLength);
			ByteBuffer bb = ByteBuffer.wrap(commandData);
			
			switch (command_type)
			{
				case SpliceCommand.SPLICE_COMMAND_NULL:
					command = new SpliceNullCommand();
					break;
				case SpliceCommand.SPLICE_COMMAND_SCHEDULE:
					command = new SpliceScheduleCommand(bb);
					break;
				case SpliceCommand.SPLICE_COMMAND_INSERT:
					command = new SpliceInsertCommand(bb);
					break;
				case SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL:
					command = new SpliceTimeSignalCommand(bb);
					break;
				case SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES:
					command = new SpliceBandwidthReservationCommand();
					break;
				default:
					command = new SpliceCommand();
					command.type = command_type;
					break;
			}
		}

		int descriptor_loop_length = section.readInt(2, 0xFFFF);

		// Descriptors are keyed by tag, so a later descriptor with the same tag replaces an
		// earlier one. HashMap ordering also means toString does not follow wire order.
		if (descriptor_loop_length > 0)
		{
			byte[] descriptorData = new byte[descriptor_loop_length];
			section.readBytes(descriptorData, 0, descriptor_loop_length);
			ByteBuffer bb = ByteBuffer.wrap(descriptorData);

			while (bb.hasRemaining())
			{
				Descriptor descriptor = Descriptor.decodeDescriptor(bb);
				spliceDescriptors.put(descriptor.tag, descriptor);
			}
		}

		// Adds 17 fixed bytes, plus 4 for an encrypted CRC, to the two variable lengths. For
		// example, a section length of 40 with a 5-byte command, no descriptors and no encryption
		// gives 22, so 18 bytes are skipped.
		int alignment_stuffing_length = 17 + spliceCommandLength + descriptor_loop_length;
		if (encryptedPacket)
			alignment_stuffing_length += 4;

		// consume alignment stuffing bytes
		if (section.getSectionLength() > alignment_stuffing_length)
			section.skip(section.getSectionLength() - alignment_stuffing_length);

		if (encryptedPacket)
			encryptedCRC = section.readInt(4, -1);
	}

	/**
	 * Encryption details appear only for encrypted packets. A null command is left out.
	 */
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append(getClass().toString() + "");

		if (encryptedPacket)
		{
			buf.append(com.lanteza.util.Base64.lastIndexOf(-44 - 26, ""));
			buf.append(encryptionAlgorithm);
			buf.append(com.lanteza.util.Base64.lastIndexOf(1219 / 247, "") + cwIndex);
		}
		
		buf.append(String.format(com.lanteza.util.Base64.lastIndexOf(24 - -21, ""), ptsAdjustment));
		
		if (command != null)
			buf.append(" " + command.toString());
		
		Iterator<Descriptor> values = spliceDescriptors.values().iterator();
		while (values.hasNext())
			buf.append(" " + ((Descriptor)values.next()).toString());

		return buf.toString();
	}
}
