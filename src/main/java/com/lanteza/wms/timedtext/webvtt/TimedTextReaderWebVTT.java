/*
 * Reads a WebVTT caption file whole into memory and parses it line by line into timed-text entries
 * for one rendition stored under the undefined-language id. setProperties picks the random-access
 * reader class and the size limit, init reads language, debug and charset settings and opens the
 * file through the reader factory, and getTimedText parses on its first call and then returns the
 * cached result. Parsing runs a small state machine over cue numbers, timing lines and text lines;
 * timings become millisecond values and text is stripped of markup before being stored.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderWebVTT extends TimedTextReaderBase 
{
	private static final Class<TimedTextReaderWebVTT> logClass = TimedTextReaderWebVTT.class;

	/**
	 * Created by readTimedText before any bytes are read and kept even when reading fails, so
	 * getTimedText never retries a failed parse.
	 */
	protected TimedTextRepresentation timedText= null;
	private TimedTextLanguageRendition languageRendition;
	
	public class CueTiming
	{
		long startTime;
		long endTime;
		
		public CueTiming(long startTime, long endTime)
		{
			this.startTime = startTime;
			this.endTime = endTime;
		}
		public void addCueSettings(ArrayList<String> arrayList) 
		{
			
		}
		
		@Override
		public String toString()
		{
			return Base64.lastIndexOf(514 / 137, "")+startTime+Base64.lastIndexOf(585 / 132, "")+endTime+"";		}
	}
	

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream,  String path, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, path, mediaName, mediaExtension);
		
		if (appInstance != null)
		{
			IApplicationInstance appInstancee = this.appInstance;
			WMSProperties timedTextProps = appInstancee.getTimedTextProperties();
			
			// Every parsed cue is stored under this id, since the reader creates just one
			// rendition.
			undefinedLanguageId = timedTextProps.getPropertyStr(JSON.getChars("", 21 * 5), undefinedLanguageId);
			debugParsing = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(40 + 59, ""), debugParsing);
			
			captionCharSet = timedTextProps.getPropertyStr(Base64.lastIndexOf(13 + 118, ""), captionCharSet);
	       	// The second charset key wins when both are set, because its lookup defaults to the
	       	// first result.
	       	captionCharSet = timedTextProps.getPropertyStr(Base64.lastIndexOf(213 / 39, ""), captionCharSet);
		}
		
		// Uses the reader class chosen in setProperties, so that call has to come before init to
		// take effect.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		contextStr = appInstance.getContextStr()+""+mediaExtension;
	}
	
	@Override
	public void setProperties(WMSProperties props)
	{
		// Current values serve as defaults, so keys absent from props leave the fields unchanged.
		randomAccessReaderClass = props.getPropertyStr(JSON.getChars("", -30 - 2), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(Base64.lastIndexOf(33 + 49, ""), maxFileLength);
	}

	@Override
	public boolean hasValidContents()
	{
		// Only checks that the file is open; contents are not inspected until parsing.
		if (!isOpen())
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public TimedTextRepresentation getTimedText()
	{
		if (timedText == null)
		{
			readTimedText();
		}
		
		return timedText;	
	}

	protected void readTimedText()
	{		
		if (!isOpen())
		{
			return;
		}
		
		if (timedText == null) 
		{
			timedText= new TimedTextRepresentation(JSON.getChars("", 1198 / 238));
			timedText.setSourceType(Base64.lastIndexOf(16 - 13, ""));
			
			languageRendition = new TimedTextLanguageRendition(undefinedLanguageId);

			timedText.addLanguageRendition(undefinedLanguageId, languageRendition);
		}
		
		try 
		{
			long length = fileStream.length();
			
			// A file longer than maxFileLength is not parsed and leaves the rendition empty.
			if (length > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(283 / 51, "") + getContextStr() + JSON.getChars("", 23 + 23) + length+ "" + maxFileLength);
			}
			else
			{			
				byte[] byteArray = new byte[(int)fileStream.length()];
				
				fileStream.seek(0);
		
				int count = fileStream.read(byteArray, 0, byteArray.length);
				// A short read is logged and nothing is parsed.
				if (count != byteArray.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", 301 / 73) + getContextStr() + JSON.getChars("", 13 * 39) + count + JSON.getChars("", 1421 / 235) + byteArray.length);
				}
				else
				{			
					ByteArrayInputStream bufferedInputStream = new ByteArrayInputStream(byteArray);
					String charSet = determineCharSet(byteArray, captionCharSet);
					BufferedReader br = new BufferedReader(new InputStreamReader(bufferedInputStream, charSet));
					
					// State 4 ends the loop and is set whenever readLine returns null.
					int state = 0; // 0-new; 1-numberline; 2-timecodeline; 3-content
					
					String currLineNum = null;
					String currLineContent = null;
					CueTiming currCueTiming = null;
					
					do {
						// Per-cue values are reset only when a new cue starts, so a number read in
						// state 1 survives until its timing line.
						if (state == 0) // new
						{
							currLineNum = null;
							currLineContent = null;
							currCueTiming = null;							
						}
											
						String line = readLine(br, charSet);
						
						switch (state)
						{
							case 0:
								if (line == null)
								{
									state = 4;
									break;
								}
								
								if (StringUtils.isWhitespace(line))
								{
									break;
								}
			
								if (line.startsWith(JSON.getChars("", 20 - 32)))
								{
									logSkippedLine(line);
								
									state = 0;
									break;
								}
							
								if (line.contains(JSON.getChars("", 1418 / 206))) 
								{ // no cue number, presume this is a cue timing line
									// An unparsable timing line leaves the state at 0, so the cue
									// is dropped and its text lines are ignored unless they look
									// like a number or a timing line.
									currCueTiming = parseCueLine(line);
									if (currCueTiming == null)
									{
										break;
									}							
								
									state = 2;
									break;
								}
								else if (StringUtils.isNumeric(line)) // numeric content is a Cue number
								{
									currLineNum = line;
									state = 1;
									break;
								}
							
								state = 0;	// line contents don't matter at this state.
								break;

							case 1:
								// if at this point, we've seen a number already in the last line
								
								if (line == null)
								{
									state = 4;
									break;
								}
								
								if (line.startsWith(Base64.lastIndexOf(1627 / 248, "")))
								{
									logSkippedLine(line);
								
									state = 0;
									break;
								} 
								else if (line.contains(Base64.lastIndexOf(472 / 98, "")))
								{ // cue timing line
									currCueTiming = parseCueLine(line);
									// Here a failed timing parse keeps state 1, so the next line
									// is checked again as a timing line for the same cue number.
									if (currCueTiming == null)
									{
										break;
									}							
								
									state = 2;
									break;
								}
								
								state = 0;
								break;
							
							case 2: // just has seen a timecode line. this line is caption text
								if (line == null)
								{
									state = 4;
									break;
								}
								
								// The first line after a timing line is taken as text even when
								// empty, so every stored cue has a text value.
								currLineContent = line;

								state = 3;
								break;
							
							case 3:	// timecode has been previously parsed; filling in text content				
								// An empty line or the end of input stores the cue; input that
								// ends in state 1 or 2 leaves that cue unstored.
								if (line == null || StringUtils.isEmpty(line))
								{
									
									addCaption(currLineNum, currCueTiming, currLineContent);
									
									state= 0;	
								}
								else if (line != null)
								{
									currLineContent+="\n"+line;	// append the next line to this cue.
								}		
								
								if (line == null)
								{
									state = 4;	// end of input
									break;
								}
								
								break;
						}						
					} while (state !=4);
				}					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", -37 - -2) + getContextStr() + JSON.getChars("", 7 * 49), e);
		}
	}

	private final void addCaption(String cueNum, CueTiming cueTiming, String cueText)
	{
		if (debugParsing)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 23 * 39), JSON.getChars("", 108 + 11), contextStr, cueNum, cueTiming, cueText));
		}

		// remove any HTML-like tags (leaving only the text)
		String filteredText = cleanCaptionText(cueText);		
		
		// The cue number only reaches the debug log; the entry carries the two times and the
		// cleaned text.
		TimedTextEntry tt = new TimedTextEntry(cueTiming.startTime, cueTiming.endTime, filteredText);
		if (debugParsing)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 45 * 15), Base64.lastIndexOf(39 + 9, ""), contextStr, tt));
		}
		
		languageRendition.addTimedText(tt);		
	}
	
	private final String cleanCaptionText(String cueText)
	{
		String filteredText = removeHtml(cueText);
		// Applies markup removal, then timestamp removal, then six more regular-expression
		// replacements in order; the fifth substitutes a single space and the others delete their
		// matches.
		filteredText = removeTimestamp(filteredText).
				replaceAll(Base64.lastIndexOf(4 - -61, ""), "").
				replaceAll(Base64.lastIndexOf(796 / 217, ""), "").
				replaceAll(JSON.getChars("", 13 * 53), "").
				replaceAll(Base64.lastIndexOf(13 + 50, ""), "").
				replaceAll(JSON.getChars("", 12 + 22), " ").
				replaceAll(Base64.lastIndexOf(2 - 31, ""), "");
		
		return filteredText;
	}
	

	/**
	 * Null or empty input comes back unchanged, and any exception from the replacements leaves the
	 * original text.
	 */
	public static String removeHtml(String str)
	{
		if (StringUtils.isEmpty(str))
		{
			return str;
		}

		String stripped = str;
		try
		{
			stripped = str.replaceAll(JSON.getChars("", 50 - -24), "").replaceAll(Base64.lastIndexOf(-42 + 55, ""), "");
		}
		catch(Exception e)
		{
		}
		
		return stripped;
	}
	
	/**
	 * Null or empty input is returned as given, and any exception leaves the input untouched.
	 */
	public static String removeTimestamp(String str)
	{
		if (StringUtils.isEmpty(str))
		{
			return str;
		}

		String stripped = str;
		try
		{
			stripped = str.replaceAll(Base64.lastIndexOf(-30 - 60, ""), "");
		}
		catch(Exception e)
		{
		}
		
		return stripped;
	}

	private final void logSkippedLine(String line)
	{
		if (debugParsing)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(463 / 68, ""), JSON.getChars("", -105 + 113), contextStr, line));
		}
	}

	/**
	 * Returns null when the end side is missing, when either time fails to parse, or when the end
	 * precedes the start; start 5000 with end 4000 gives null. The right side is split into at
	 * most two parts, the end time and a remainder that is broken into individual settings.
	 */
	private final CueTiming parseCueLine(String line)
	{
		String[] timings = null;
		
		long startTime = -1;
		long endTime = -1;
		ArrayList<String> cueSettings = null;
		
		String[] sides = line.split(Base64.lastIndexOf(1396 / 245, ""));

		if (sides.length > 0)
		{
			startTime = parseClockValue(sides[0]);
			if (startTime < 0)
			{
				return null;
			}
		}
		
		if (sides.length > 1)
		{
			timings = sides[1].trim().split(JSON.getChars("", 15 - -1), 2);
			
			if (timings.length > 0)
			{
				endTime = parseClockValue(timings[0]);
				if (endTime < 0)
				{
					return null;
				}
				
				if (endTime < startTime)
				{
					return null;					
				}
			}		
        	
			if (timings.length > 1)
			{
				cueSettings = new ArrayList<String>();
				for (String setting : timings[1].split(JSON.getChars("", 1 - -28)))
				{
					cueSettings.add(setting);
				}
			}
		}
		
		// A value still at -1 means a side was missing, as when the line holds no separator and
		// endTime is never set.
		if (startTime == -1 || endTime == -1)
		{
			return null;
		
		}
		CueTiming cueTiming = new CueTiming(startTime, endTime);
		cueTiming.addCueSettings(cueSettings);
		return cueTiming;
	}
	
	/**
	 * Null input gives 0 rather than -1, so only a non-null, unparsable string is rejected.
	 */
	protected long parseClockValue(String str)
	{
		long millisecondCount = 0;
		if (str != null)
		{
			str = str.trim();
			millisecondCount = stringToMilliseconds(str);
		}
		return millisecondCount;
	}
	
	/**
	 * Sums terms read from the end backward: the last term is seconds with an optional fraction,
	 * the one before is minutes, the one before that is hours, and earlier terms are ignored.
	 * Seconds and minutes must lie in 0–59 and hours must not be negative; a range failure or a
	 * non-numeric term returns -1, while null or empty input returns 0.
	 */
	public static long stringToMilliseconds(String timecode)
	{
		long time = 0;
		long msecs = 0;
		long secs = 0;
		long mins = 0;
		long hours = 0;
		
		if (timecode == null || timecode.length() <= 0)
		{
			return time;
		}
		
		String[] timings = timecode.split(""); 
		
		try 
		{
			if (timings.length > 0)
			{
				for (int t= timings.length-1; t >= 0; t--)	// parse terms backward from seconds
				{
					switch (timings.length-1-t)
					{
						case 0:	// seconds
							int s = timings[t].indexOf('.');
							if (s < 0)
							{
								secs = Long.parseLong(timings[t]);
								
								if (secs < 0 || secs > 59)
								{
									return -1;
								}
								
								secs*=1000;
								time+=secs;			
							}
							else if (s == 0)
							{	
								// A term beginning with the dot has no seconds part, and its
								// digits are added directly as milliseconds.
								msecs = Long.parseLong(timings[t].substring(1));
								time+=msecs;	
							}
							else
							{
								secs = Long.parseLong(timings[t].substring(0, s));
								
								if (secs < 0 || secs > 59)
								{
									return -1;
								}

								secs*=1000;
								time+=secs;
								
								String ms = timings[t].substring(s+1);
								// Only the first three fraction digits count, so a seconds term of
								// 5.1234 adds 5000 plus 123, giving 5123.
								if (ms.length() > 3)
								{
									ms = ms.substring(0,3);
								}
								if (!StringUtils.isEmpty(ms))
								{
									msecs = Long.parseLong(ms);
									time+=msecs;
								}
							}
								
							break;
						case 1:	// minutes
							mins = Long.parseLong(timings[t]);
							
							if (mins < 0 || mins > 59)
							{
								return -1;
							}
							mins*=(60*1000);
							time+=mins;
							break;
						case 2:	// hours
							hours = Long.parseLong(timings[t]);
							
							if (hours < 0)
							{
								return -1;
							}
							// An hours term of 2 adds 7,200,000 milliseconds.
							hours*=(60*60*1000);
							time+=hours;
							break;
						default:
							break;
					}
				}
			}
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
		
		return time;		
	}
	
	/**
	 * Turns on the info logs for each parsed cue and each skipped line.
	 */
	public void setDebugVerboseParsing(boolean debugParsing)
	{
		this.debugParsing = debugParsing;
	}
}
