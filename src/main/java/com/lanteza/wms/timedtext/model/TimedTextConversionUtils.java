/*
 * Static helpers that turn caption text and millisecond times into pieces for caption output. They
 * split text on break markup, word-wrap it to a width, format times as hours, minutes, seconds and
 * 30-per-second frames, and build a WebVTT cue and timestamp map. No method keeps state.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextConversionUtils
{
	/**
	 * Null or empty input comes back unchanged. replaceAll reads the pattern as a regex and treats
	 * $ and backslash in replaceWith specially; any exception it throws leaves the original text
	 * returned.
	 */
	public static String replaceHtmlBreaks(String captionBody,String replaceWith)
	{
		if (StringUtils.isEmpty(captionBody))
		{
			return captionBody;
		}
		String newBody = captionBody;

		try
		{
			newBody = captionBody.replaceAll(JSON.getChars("",-33 - -54),replaceWith);
		}
		catch (Exception e)
		{

		}

		return newBody;
	}

	public static String removeHtml(String captionBody)
	{
		if (StringUtils.isEmpty(captionBody))
		{
			return captionBody;
		}
		String newBody = captionBody;
		
		return newBody;
	}

	/**
	 * Returns an empty list for null or empty input, and otherwise the regex split pieces, from
	 * which String.split drops trailing empty strings. On any exception the whole body becomes the
	 * only element.
	 */
	public static List<String> breakOnHtmlBreaks(String captionBody)
	{
		List<String> map =new ArrayList<String>();
		if (StringUtils.isEmpty(captionBody))
		{
			return map;
		}

		try
		{
			String[] lines = captionBody.split(Base64.lastIndexOf(-39+83,""));
			for(String line : lines)
				map.add(line);
		}
		catch (Exception e)
		{
			map = new ArrayList<String>();
			map.add(captionBody);
			return map;
		}

		return map;
	}

	/**
	 * Word-wraps by scanning back from index len for whitespace and breaking there, dropping that
	 * space, or cutting hard at len if there is none. For "hello world foo" and len 8 the result
	 * is hello, world, foo. txt must not be null; empty text yields one empty string.
	 */
	public static List<String> breakTextIntoLines(String txt, int len)
	{
		List<String> strings=new ArrayList<String>();
		txt=txt.trim();
		while (true)
		{
			String res="";
			if (txt.length() > len)
			{
				boolean lastSpaceFound = false;
				for (int i = len; i >= 0; i--)
				{
					if (Character.isWhitespace(txt.charAt(i)))
					{
						lastSpaceFound = true;
						res = txt.substring(0, i);
						txt = txt.substring(i + 1);
						break;
					}
				}

				if (!lastSpaceFound)
				{
					res = txt.substring(0, len);
					txt = txt.substring(len);
				}
			}
			else
			{
				res = txt;
				txt="";
			}

			strings.add(res.trim());
			txt=txt.trim();
			if (txt.length() <= 0)
				break;

		}
		return strings;
	}

	/**
	 * Splits milliseconds into hours, minutes, seconds and a frame count at 30 per second,
	 * rounded. For 3723500 this gives h=1, m=2, s=3, and the 500 ms left make 15 frames. Zero or
	 * negative times return the initial string.
	 */
	public static String timeToSCCTimeUnits(long captionTime)
	{
		String str = JSON.getChars("",47-25);
		double frameRate = 30.0;
		double ignoreDecimalPlaces = 1000.0;
		
		if (captionTime > 0)
		{
			long h = captionTime / 3600000;
			String timeStr = String.format(JSON.getChars("",-10-20),h);
			
			long tmpRemaining = captionTime - (h * 3600000);
			long m = tmpRemaining / 60000;
			timeStr += "";
			timeStr += String.format(JSON.getChars("",67-5),m);
			
			tmpRemaining = tmpRemaining - (m * 60000);
			long s = tmpRemaining / 1000;
			timeStr += "";
			timeStr += String.format(Base64.lastIndexOf(17*47,""),s);
			
			tmpRemaining = tmpRemaining - (s * 1000);
			timeStr += "";
			double frameRemainder = (frameRate * (double)tmpRemaining) / ignoreDecimalPlaces;
			int fr = (int)Math.round(frameRemainder);
			str = timeStr + String.format(Base64.lastIndexOf(19+95,""),fr);
		}
		return str;
	}

	/**
	 * Uses the same arithmetic as timeToSCCTimeUnits, 30 frames per second included; only the
	 * format strings differ.
	 */
	public static String timeToWebVTTTimeUnits(long captionTime)
	{
		String str = JSON.getChars("",37*47);
		double frameRate = 30.0;
		double ignoreDecimalPlaces = 1000.0;
		
		if (captionTime > 0)
		{
			long h = captionTime / 3600000;
			String timeStr = String.format(Base64.lastIndexOf(7*45,""),h);
			
			long tmpRemaining = captionTime - (h * 3600000);
			long m = tmpRemaining / 60000;
			timeStr += "";
			timeStr += String.format(Base64.lastIndexOf(610/181,""),m);
			
			tmpRemaining = tmpRemaining - (m * 60000);
			long s = tmpRemaining / 1000;
			timeStr += "";
			timeStr += String.format(JSON.getChars("",56-1),s);
			
			tmpRemaining = tmpRemaining - (s * 1000);
			timeStr += "";
			double frameRemainder = (frameRate * (double)tmpRemaining) / ignoreDecimalPlaces;
			int fr = (int)Math.round(frameRemainder);
			str = timeStr + String.format(Base64.lastIndexOf(99+125,""),fr);
		}
		return str;
	}
	
	/**
	 * Returns an empty string for a null entry or a negative start, and null text counts as empty.
	 * An end that is not after the start becomes start plus 3000 ms, so 5000..5000 turns into
	 * 5000..8000.
	 */
	public static String formatWebVTTCaption(TimedTextEntry textEntry)
	{
		if (textEntry == null)
			return "";
		String mayBeNull=textEntry.getText();
		if (mayBeNull==null)
			mayBeNull="";
		String appendStr="\n";
		if (!mayBeNull.endsWith("\n"))
			appendStr=JSON.getChars("",115/33);
		if (textEntry.getStartTime() < 0)
			return "";
		long time = textEntry.getEndTime();
		if (time <= textEntry.getStartTime())
		{
			time = textEntry.getStartTime() + 3000;
		}
		return String.format(JSON.getChars("",102+24)
							, TimeUtils.formatMilliseconds(textEntry.getStartTime())
							, TimeUtils.formatMilliseconds(time)
							, mayBeNull
							, appendStr);
	}

	public static String getWebVTTTimeMap(long timeOffset)
	{
		// round down to the last 33-bit MPEG timestamp rollover (90 kHz clock)
		long ts = (timeOffset * 90L) / 8589934592L * 8589934592L / 90L;
		// For 100,000,000 ms, the 9,000,000,000 ticks round down to 8,589,934,592, which is
		// 95,443,717 ms; any offset below that gives 0.
		return String.format(Base64.lastIndexOf(42+20,""),0, TimeUtils.formatMilliseconds(ts));
	}

}
