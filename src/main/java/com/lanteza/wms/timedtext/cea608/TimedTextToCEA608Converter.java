package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
	private final static Class<TimedTextToCEA608Converter> loggerClass = TimedTextToCEA608Converter.class;

	// initial color
	public final static int DEFAULT_COLOR = 0;
	protected int channel = 0;
	protected int charsPerLine = 31;
	protected int color = DEFAULT_COLOR;

	protected String characterSet = JSON.getChars("", 38 - 18);		// may be overridden by the timed text properties

	protected ITimedTextContext timedTextReaderContext;

	public TimedTextToCEA608Converter()
	{
	}

	@Override
	public void init(ITimedTextContext timedTextReaderContext)
	{
		this.timedTextReaderContext = timedTextReaderContext;
		try
		{
			if (timedTextReaderContext != null)
			{
				if (timedTextReaderContext.getAppInstance() != null)
				{
					WMSProperties props = timedTextReaderContext.getAppInstance().getTimedTextProperties();
					color = props.getPropertyInt(JSON.getChars("", 1 - 46), color);
					charsPerLine = props.getPropertyInt(Base64.lastIndexOf(37 - 2, ""), charsPerLine);
					characterSet = props.getPropertyStr(JSON.getChars("", 584 / 160), characterSet);
				}
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.getChars("", 592 / 180), Base64.lastIndexOf(32 - -39, ""), e.getMessage()), e);
		}
	}

	public int getChannel()
	{
		return channel;
	}

	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	public int getCharsPerLine()
	{
		return charsPerLine;
	}

	public void setCharsPerLine(int charsPerLine)
	{
		this.charsPerLine = charsPerLine;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public String getCharacterSet()
	{
		return characterSet;
	}

	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}

	@Override
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation representation, String trackId, List<TimedTextEntry> captions)
	{
		List<TimedTextCEA608> cea608List = new ArrayList<TimedTextCEA608>();

		if (captions == null || captions.isEmpty())
			return cea608List;

		CEACaptionConversionContext conversionContext = getConversionContext(timedTextReaderContext);

		long lastEndTime = -1;
		for (TimedTextEntry se : captions)
		{
			// fill gaps between captions with an empty caption
			if (lastEndTime != -1 && lastEndTime < se.getStartTime())
				cea608List.add(createEmptyCaption(lastEndTime));

			TimedTextCEA608 streamCaption = createCaption(conversionContext, se);
			cea608List.add(streamCaption);
			lastEndTime = se.getEndTime();
		}

		cea608List.add(createEmptyCaption(lastEndTime));

		return cea608List;
	}

	private final CEACaptionConversionContext getConversionContext(ITimedTextContext context)
	{
		if(context == null) {
			return null;
		}
		IApplicationInstance appInstance = context.getAppInstance();
		if(appInstance == null) {
			return null;
		}
		IVHost vhost = appInstance.getVHost();
		if(vhost == null) {
			return null;
		}
		return vhost.getCEACaptionConversionContext();
	}
	
	private final TimedTextCEA608 createCaption(CEACaptionConversionContext conversionContext, TimedTextEntry te)
	{
		List<String> lines = breakIntoLines(te.getText());

		CEA608Command[] commands = buildCommands(conversionContext, lines, characterSet, channel, (short) 0);
		
		if (ArrayUtils.isEmpty(commands))
			return null;
		
		return new TimedTextCEA608(te.getStartTime(), te.getEndTime(), commands);
	}

	private final List<String> breakIntoLines(String input)
	{
		List<String> lines = new ArrayList<String>();

		for (String section : TimedTextConversionUtils.breakOnHtmlBreaks(input))
		{
			lines.addAll(TimedTextConversionUtils.breakTextIntoLines(TimedTextConversionUtils.removeHtml(section), charsPerLine));
		}

		return lines;
	}

	private final TimedTextCEA608 createEmptyCaption(long timecode)
	{
		CEA608Command[] commands = new CEA608Command[] {
				// erase non-displayed memory
				new CEA608Command((short) 0, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]),
				// erase displayed memory
				new CEA608Command((short) 0, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel])
		};

		return new TimedTextCEA608(timecode, timecode, commands);
	}

	/*
	 * At most 15 rows are written; the lines are placed on the bottom rows.
	 */
	private final CEA608Command[] buildCommands(CEACaptionConversionContext conversionContext, List<String> lines, String characterSet, int channel, short commandType)
	{
		final int SETUP_COMMANDS_CNT = 3;
		final int COMPLETION_COMMANDS_CNT = 2;
		int cmdsPerLineCount = 2;
		if (lines.size() > 15)
			lines = lines.subList(0, 15);

		int commands2Write = this.countCommandBytes(conversionContext, lines, characterSet, channel);
		int cmdSize = SETUP_COMMANDS_CNT + lines.size() * cmdsPerLineCount + commands2Write / 2 + COMPLETION_COMMANDS_CNT;

		CEA608Command[] cmds = new CEA608Command[cmdSize];
		int cmdIdx = 0;

		// indicate start of new 'caption'
		cmds[cmdIdx++] = new CEA608Command(commandType, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		// start loading caption
		cmds[cmdIdx++] = new CEA608Command(commandType, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]);

		// set color
		cmds[cmdIdx++] = new CEA608Command(commandType, (short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]));

		int offset = 15 - lines.size();
		if (offset < 0)
			offset = 0;

		// write same color for every row
		for (int i = 0; i < Math.min(lines.size(), 15); i++)
		{
			// set color
			cmds[cmdIdx++] = new CEA608Command(commandType, (short) (0xFFFF & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][offset + i] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][offset + i])));

			// set background
			cmds[cmdIdx++] = new CEA608Command(commandType, ClosedCaptionCEA608Utils.CONTROLCODES_BAS[channel]);

			// write line content
			String line = lines.get(i);
			int oddCharCounter = 0;

			for (int j = 0; j < line.length(); j++)
			{
				// need 1 or 2 bytes to write the char
				byte[] charBytes = charToCea608Bytes(conversionContext, line, j, characterSet, channel);
				// write all needed bytes to the output
				for (int k = 0; k < charBytes.length; k++)
				{
					// every command holds two bytes. A control byte must start a new command,
					// so a half-filled command is padded and closed first
					boolean dualCtrlCodes = (charBytes[k] & 0xFF) < 0x20;
					if (dualCtrlCodes && oddCharCounter % 2 > 0)
					{
						cmds[cmdIdx].command = (short) (cmds[cmdIdx].command | 0x80);
						oddCharCounter++;
						cmdIdx++;
					}

					if (oddCharCounter % 2 > 0)
					{
						// two char command
						cmds[cmdIdx].command = (short) (((int) cmds[cmdIdx].command | (int) charBytes[k]));
						oddCharCounter++;
						cmdIdx++;
					}
					else
					{
						// a char alone
						cmds[cmdIdx] = new CEA608Command((short) 0, (short) charBytes[k]);
						oddCharCounter++;
						cmds[cmdIdx].command = (short) (cmds[cmdIdx].command << 8);
					}
				}
			}
			if (oddCharCounter % 2 > 0)
			{
				cmds[cmdIdx].command = (short) ((int) cmds[cmdIdx].command | 0x80);
				cmdIdx++;
			}
		}

		cmds[cmdIdx++] = new CEA608Command(commandType, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		// end of caption
		cmds[cmdIdx++] = new CEA608Command(commandType, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel]);
		return cmds;
	}

	private final byte[] charToCea608Bytes(CEACaptionConversionContext conversionContext, String line, int j, String characterSet, int channel)
	{
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(conversionContext,line,j,characterSet, channel);
	}

	/*
	 * a single-byte command may be packed in a 2-byte-block with another command. This method returns the number
	 * of bytes written to the command buffer
	 */
	private final int countCommandBytes(CEACaptionConversionContext conversionContext, List<String> lines, String characterSet, int channel)
	{
		// counts the number of needed bytes (1 byte or 2 byte per char)
		int charCounter = 0;
		for (String line : lines)
		{
			int oddCharCounter = 0;
			for (int j = 0; j < line.length(); j++)
			{
				// need 1 or 2 bytes to write the char
				byte[] charBytes = charToCea608Bytes(conversionContext, line, j, characterSet, channel);
				for (int k = 0; k < charBytes.length; k++)
				{
					// a control byte must start a new command, so a half-filled command is padded
					boolean dualCtrlCodes = (charBytes[k] & 0xFF) < 0x20;
					if (dualCtrlCodes && oddCharCounter % 2 > 0)
					{
						oddCharCounter++;
					}
					oddCharCounter++;
				}
			}
			// string ends on a one-char command. Spend a whole command block
			if (oddCharCounter % 2 > 0)
				oddCharCounter++;

			charCounter = charCounter + oddCharCounter;
		}
		return charCounter;
	}
}
