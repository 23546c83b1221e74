/*
 * Feeds hand-built SCTE-35 byte sequences to the splice command parsers and to the section-level
 * table reader, then checks the decoded fields. Command tests wrap the bytes in a ByteBuffer
 * positioned at the command body. Section tests first write the bytes into an MPEG2Section, whose
 * header carries the lengths the table reader uses to find the command, the descriptors and the
 * CRCs.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.nio.ByteBuffer;

import org.junit.Test;

public class SpliceInsertCommandTest
{
	@Test
	public void readsProgramSpliceWithTimeAndBreakDuration()
	{
		// The flag byte 0xEF sets out-of-network, program splice and duration, and leaves
		// splice_immediate clear, so a splice_time follows; with program splice set, no component
		// loop is read.
		byte[] cmd = {
			0x12, 0x34, 0x56, 0x78,		// splice_event_id
			0x7F,						// not cancelled
			(byte)0xEF,					// out of network, program splice, duration, not immediate
			(byte)0xFF, 0x00, 0x00, 0x00, 0x01,	// splice_time: pts 0x100000001
			(byte)0xFE, 0x00, 0x29, 0x32, (byte)0xE0,	// break_duration: auto return, 2700000
			0x00, 0x01, 0x02, 0x03		// unique_program_id 1, avail 2 of 3
		};
		SpliceInsertCommand command = new SpliceInsertCommand(ByteBuffer.wrap(cmd));

		SpliceEvent event = command.event;
		assertEquals(SpliceCommand.SPLICE_COMMAND_INSERT, command.type);
		assertEquals(0x12345678L, event.spliceEventId);
		assertTrue(event.outOfNetwork);
		assertTrue(event.spliceTime.timeSpecified);
		// The low bit of 0xFF is the top bit of the 33-bit PTS and the next four bytes are its low
		// 32 bits, giving 0x100000001.
		assertEquals(0x100000001L, event.spliceTime.ptsTime);
		assertTrue(event.autoReturn);
		// 2700000 ticks of the 90 kHz clock is 30 seconds.
		assertEquals(2700000L, event.breakDuration);
		assertEquals(1, event.uniqueProgramId);
		assertEquals(2, event.availNum);
		assertEquals(3, event.availsExpected);
	}

	@Test
	public void cancelledEventStopsAfterTheCancelFlag()
	{
		// Event id 7 is followed by 0xFF, which sets the cancel bit, so parsing ends after this
		// byte.
		byte[] cmd = {0x00, 0x00, 0x00, 0x07, (byte)0xFF};
		ByteBuffer bb = ByteBuffer.wrap(cmd);
		SpliceEvent event = new SpliceInsertCommand(bb).event;

		assertTrue(event.spliceEventCancel);
		assertFalse(event.outOfNetwork);
		// A remaining() of zero shows the parser read exactly the five bytes and no further.
		assertEquals(0, bb.remaining());
	}

	@Test
	public void scheduleEventsUseUTCTimesPerComponent()
	{
		// 0x9F has program splice clear, so a component loop follows: a count byte, then a tag and
		// a 32-bit UTC time for each component. With duration clear, no break_duration is read
		// before unique_program_id.
		byte[] cmd = {
			0x01,						// splice_count
			0x00, 0x00, 0x00, 0x09, 0x7F,
			(byte)0x9F,					// out of network, component splice, no duration
			0x01, 0x05, 0x5E, 0x00, 0x00, 0x10,	// one component: tag 5, utc 0x5E000010
			0x00, 0x02, 0x00, 0x00
		};
		SpliceScheduleCommand command = new SpliceScheduleCommand(ByteBuffer.wrap(cmd));

		SpliceEvent event = command.spliceEvents.get(0);
		assertFalse(event.programSplice);
		assertEquals(1, event.components.size());
		assertEquals(5, event.components.get(0).componentTag);
		assertEquals(0x5E000010L, event.components.get(0).utcSpliceTime);
		assertEquals(2, event.uniqueProgramId);
	}

	/**
	 * Writes the whole byte array into a fresh section so the table constructor reads it as a
	 * received section.
	 */
	private static MPEG2Section section(byte[] data) throws Exception
	{
		MPEG2Section section = new MPEG2Section();
		section.write(data);
		return section;
	}

	@Test
	public void sectionReadsItsCommandBehindTierAndCommandLength() throws Exception
	{
		// Section length 0x16 counts the 22 bytes after the three-byte header. Tier and
		// splice_command_length share three bytes as 12 bits each, so 0xFF 0xF0 0x05 gives tier
		// 0xFFF and length 5, which counts the splice_time after the type byte.
		byte[] sit = {
			(byte)0xFC, 0x30, 0x16,		// table id, section length 22
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00,	// protocol version, not encrypted, pts_adjustment 0
			(byte)0xFF,					// cw_index
			(byte)0xFF, (byte)0xF0, 0x05,	// tier 0xFFF, splice_command_length 5
			0x06,						// time_signal
			(byte)0xFE, 0x72, (byte)0xBD, 0x00, 0x50,	// splice_time: pts 0x72BD0050
			0x00, 0x00,					// no descriptors
			0x01, 0x02, 0x03, 0x04		// CRC_32
		};
		SpliceInformationTable table = new SpliceInformationTable(section(sit));

		assertNotNull(table.command);
		assertEquals(SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL, table.command.type);
		assertEquals(0x72BD0050L, ((SpliceTimeSignalCommand)table.command).time.ptsTime);
	}

	@Test
	public void encryptedCRCIsReadBehindTheAlignmentStuffing() throws Exception
	{
		// Section length 0x1C is 28: the 22 of the plain case plus two stuffing bytes and the
		// four-byte E_CRC_32. E_CRC_32 therefore sits eight bytes before the section end, behind
		// stuffing that no length field counts.
		byte[] sit = {
			(byte)0xFC, 0x30, 0x1C,		// table id, section length 28
			0x00, (byte)0x82, 0x00, 0x00, 0x00, 0x00,	// encrypted (algorithm 1), pts_adjustment 0
			0x00,						// cw_index
			(byte)0xFF, (byte)0xF0, 0x05,	// tier 0xFFF, splice_command_length 5
			0x06,						// time_signal
			(byte)0xFE, 0x72, (byte)0xBD, 0x00, 0x50,
			0x00, 0x00,					// no descriptors
			(byte)0xFF, (byte)0xFF,		// alignment stuffing
			0x11, 0x22, 0x33, 0x44,		// E_CRC_32
			0x01, 0x02, 0x03, 0x04		// CRC_32
		};
		SpliceInformationTable table = new SpliceInformationTable(section(sit));

		assertTrue(table.encryptedPacket);
		assertEquals(0x11223344, table.encryptedCRC);
	}
}

