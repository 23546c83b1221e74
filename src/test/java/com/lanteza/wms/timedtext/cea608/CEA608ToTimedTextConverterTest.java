package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Live CEA-608 captions (as carried in SEI messages, with odd parity) decoded into timed text entries.
 */
public class CEA608ToTimedTextConverterTest
{
	private static CEA608Command pair(int b1, int b2)
	{
		int hi = ClosedCaptionCEA608Utils.calcParity((byte)b1) & 0xFF;
		int lo = ClosedCaptionCEA608Utils.calcParity((byte)b2) & 0xFF;
		return new CEA608Command((short)0, (short)((hi << 8) | lo));
	}

	/** pop-on caption on row 15: erase non-displayed memory, resume caption loading, preamble address code */
	private static List<CEA608Command> popOnStart()
	{
		List<CEA608Command> commands = new ArrayList<CEA608Command>();
		commands.add(pair(0x14, 0x2E));
		commands.add(pair(0x14, 0x20));
		commands.add(pair(0x14, 0x60));
		return commands;
	}

	private static List<TimedTextEntry> decode(long timecode, List<CEA608Command> commands)
	{
		commands.add(pair(0x14, 0x2F));	// end of caption
		CEA608ToTimedTextConverter converter = new CEA608ToTimedTextConverter();
		converter.processNext(new TimedTextCEA608(timecode, timecode, commands.toArray(new CEA608Command[commands.size()])));
		converter.flush();
		return converter.getPendingCaptions();
	}

	@Test
	public void popOnCaptionBecomesEntry()
	{
		List<CEA608Command> commands = popOnStart();
		commands.add(pair('H', 'i'));
		commands.add(pair(' ', 0x7E));	// 0x7E is n with tilde
		commands.add(pair(0x11, 0x37));	// special character: music note

		List<TimedTextEntry> entries = decode(2000, commands);

		assertEquals(1, entries.size());
		assertEquals(2000, entries.get(0).getStartTime());
		assertEquals("Hi \u00F1\u266A", entries.get(0).getText());
	}

	@Test
	public void extendedCharacterReplacesItsStandIn()
	{
		List<CEA608Command> commands = popOnStart();
		commands.add(pair('E', 0x80));
		commands.add(pair(0x12, 0x21));	// extended character: E acute

		assertEquals("\u00C9", decode(0, commands).get(0).getText());
	}

	@Test
	public void commandWithBadParityIsDropped()
	{
		List<CEA608Command> commands = popOnStart();
		CEA608Command broken = pair('N', 'o');
		broken.command ^= 0x0100;	// one bit flipped in the first byte
		commands.add(broken);
		commands.add(pair('O', 'K'));

		assertEquals("OK", decode(0, commands).get(0).getText());
	}

	// a caption that wraps into more than fifteen rows is cut to fifteen rows, and its commands still end with end of caption
	@Test
	public void captionOfSixteenRowsEndsWithEndOfCaption()
	{
		TimedTextToCEA608Converter encoder = new TimedTextToCEA608Converter();
		encoder.setCharsPerLine(1);
		CEA608Command[] commands = encoder.convertTextCaptionsToCEA608(null, null,
				List.of(new TimedTextEntry(0, 1000, "ABCDEFGHIJKLMNOP"))).get(0).getCEA608Commands();

		assertEquals(ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0], commands[commands.length - 1].command);
	}
}
