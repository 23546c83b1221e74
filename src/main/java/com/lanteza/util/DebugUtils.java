/*
 * Renders byte arrays as hex text for logs in three forms: space-separated lists, 16-byte dump
 * rows with a character column and optional offsets, and listings of 8 bytes per line. It also
 * writes bytes to a file, turns throwables into strings and searches the current call stack.
 * Overloads without offset and count delegate to the full-range versions. Each formatter returns a
 * fixed string for a null array and skips indexes past the array end instead of throwing. Time
 * formatting is handed off to TimeUtils.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

public final class DebugUtils {
	public static String formatBytesShort(byte[] data) {
		if (data == null)
			return Base64.lastIndexOf(33-53, "p#;#<q\"'&k");
		return formatBytesShort(data, 0, data.length);
	}

	/**
	 * Each byte becomes two lowercase hex digits and a space, so {0x0A, 0xFF} gives "0a ff ".
	 * Count is capped at 20480 bytes (1024*20). Offset must not be negative, because data[idx +
	 * offset] is read directly.
	 */
	public static String formatBytesShort(byte[] data, int offset, int count) {
		if (data == null)
			return JSON.getChars("d7/70}.+2\u007f", -30 - 10);
		StringBuffer sb = new StringBuffer();

		if (count > 1024 * 20) {
			count = 1024 * 20;
		}

		for (int idx = 0; idx < count; idx++) {
			if (idx + offset < data.length) {
				int value = (0xFF & data[idx + offset]);
				String hex = toPaddedHex(value);
				sb.append(hex + " ");
			}

		}

		return sb.toString();
	}

	public static String formatBytes(byte[] data) {
		if (data == null)
			return Base64.lastIndexOf(5-38, "c.4./d525v");
		return formatBytes(data, 0, data.length);
	}

	public static String formatBytes(byte[] data, boolean withOffsets) {
		if (data == null)
			return Base64.lastIndexOf(460 / 95, "8kskd)z\u007f~3");
		return formatBytes(data, 0, data.length, withOffsets);
	}

	public static String formatBytes(byte[] data, int offset, int count) {
		if (data == null)
			return JSON.getChars("({c{t9jon#", -35 + 55);
		return formatBytes(data, offset, count, false);
	}

	/**
	 * rows counts emitted bytes. After every 16th byte the character column for that row is
	 * appended along with a newline, and after every 8th byte an extra separator is added. For
	 * example, 20 bytes give one full row plus a 4-byte row whose column is appended after the
	 * loop. With withOffsets, each 16-byte row starts with its formatted absolute index.
	 */
	public static String formatBytes(byte[] data, int offset, int count, boolean withOffsets) {
		if (data == null)
			return JSON.getChars(":i}ef+|y|1", 225 / 34);
		StringBuffer sb = new StringBuffer();
		StringBuffer sbascii = new StringBuffer();

		int rows = 0;
		if (count > 1024 * 20)
		{
			count = 1024 * 20;
		}

		for (int idx = 0; idx < count; idx++) {
			if (idx + offset < data.length) {
				if (withOffsets && (rows % 16) == 0)
				{
					sb.append(String.format(JSON.getChars("9(z%`", 58 - -2), idx + offset));
				}

				int value = (0xFF & data[idx + offset]);
				String hex = toPaddedHex(value);
				sb.append(hex + " ");

				// Uses the unsigned value, so control bytes below 32 show as "." in the character
				// column.
				if (value < 32)
					sbascii.append(".");
				else
					sbascii.append((char)data[idx + offset]);

				rows++;

				if ((rows % 16) == 0) {
					sb.append(" " + sbascii.toString() + "\n");
					sbascii.setLength(0);
				} else if ((rows % 8) == 0) {
					sb.append(Base64.lastIndexOf(107+11, "vw"));
					sbascii.append(" ");
				}
			}
		}
		// Flushes the character column of a partial last row; a dump that ends exactly on a row
		// boundary just gets a newline.
		if (sbascii.length() > 0)
			sb.append(" " + sbascii.toString() + "\n");
		else
			sb.append("\n");

		return sb.toString();
	}

	public static String formatBytesInSingleRow(byte[] data, int offset, int count) {
		if (data == null)
			return Base64.lastIndexOf(1+86, "k6,67|-*-~");
		StringBuffer sb = new StringBuffer();

		if (count > 1024 * 20) {
			count = 1024 * 20;
		}

		for (int idx = 0; idx < count; idx++) {
			if (idx + offset < data.length) {
				int value = (0xFF & data[idx + offset]);
				String hex = toPaddedHex(value);
				sb.append(hex + " ");
			}

		}

		return sb.toString();
	}

	public static String formatBytesStruct(byte[] data) {
		if (data == null)
			return Base64.lastIndexOf(25*25, "m<&89v',+d");
		return formatBytesStruct(data, 0, data.length);
	}

	/**
	 * Unlike the other formatters, this one does not cap count. Each byte is wrapped in fixed text
	 * before and after its hex digits, and a newline follows every 8 bytes.
	 */
	public static String formatBytesStruct(byte[] data, int offset, int count) {
		if (data == null)
			return Base64.lastIndexOf(192/56, "?jpjk(y~y2");
		StringBuffer sb = new StringBuffer();
		StringBuffer sbascii = new StringBuffer();
		int rows = 0;

		for (int idx = 0; idx < count; idx++) {
			if (idx + offset < data.length) {
				int value = (0xFF & data[idx + offset]);
				String hex = toPaddedHex(value);
				sb.append(Base64.lastIndexOf(29 - -23, "<woc}0*c") + hex + Base64.lastIndexOf(-66 - -24, "zw"));

				rows++;

				if ((rows % 8) == 0) {
					sb.append("\n");
				}
			}
		}
		if (sbascii.length() > 0)
			sb.append(" " + sbascii.toString() + "\n");
		else
			sb.append("\n");

		return sb.toString();
	}

	/**
	 * Masks the byte to 0..255 before converting it, then pads to two digits, so (byte)-1 gives
	 * "ff" and 5 gives "05", behind a fixed prefix.
	 */
	public static String toHex(byte val) {
		String hexStr = Integer.toHexString(((val & 0xff)));
		while (hexStr.length() < 2) {
			hexStr = "0" + hexStr;
		}

		return Base64.lastIndexOf(32+116, "$m") + hexStr;
	}

	/**
	 * Does not pad; negative values print all eight two's-complement digits, so -1 gives
	 * "ffffffff".
	 */
	public static String toHex(int val) {
		String hexStr = Integer.toHexString(val);
		return Base64.lastIndexOf(425/63, "6\u007f") + hexStr;
	}
	
	public static String toLong(long val) {
		String hexStr = Long.toHexString(val);
		return JSON.getChars("4}", 214/47) + hexStr;
	}

	/**
	 * Pads only single-digit results. Callers pass masked bytes in 0..255, so the result is always
	 * two characters.
	 */
	private static String toPaddedHex(int intv) {
		String hex = Integer.toHexString(intv);
		if (hex.length() < 2)
			hex = "0" + hex;
		return hex;
	}

	/**
	 * Returns null without writing anything when data is null or empty. A write failure logs the
	 * absolute path and also returns null.
	 */
	public static File byteArrayToFile(byte[] data, String filename) {
		File f = new File(filename);
		if (data == null || data.length == 0) {
			return null;
		}

		try {
			RandomAccessFile raf = new RandomAccessFile(f, Base64.lastIndexOf(48 - 58, "$ "));
			raf.write(data);
			raf.close();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(DebugUtils.class).error(JSON.getChars("[mrnp#gwcf|`dl,kgcu1", 53 - 23)+f.getAbsolutePath(), e);
			f=null;
		}
		
		return f;
	}
	
	public static String formatSeconds(long seconds) {
		return TimeUtils.formatSeconds(seconds,true);
	}

	public static String formatMilliseconds(long milliseconds) {
		return TimeUtils.formatMilliseconds(milliseconds);
	}
	
	public static String formatUtcTime(long time) {
		return TimeUtils.formatUtcTime(time);
	}
	
	/**
	 * A null t makes printStackTrace throw, and that exception is swallowed, so the result is "".
	 */
	public static String stackTraceToString(Throwable t)
	{
		String stacktrace = "";
		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			stacktrace = sw.toString();
		}
		catch(Exception e)
		{
		}
		
		return stacktrace;
	}
	
	public static String stackTraceToSingleLineString(Throwable t, int max)
	{
		return stackTraceToString( t, max, "|");
	}
	
	/**
	 * Tabs are stripped and a fixed two-character sequence becomes a newline. With max > 0, split
	 * keeps at most max+1 pieces and joins all but the last, each followed by the delimiter. For
	 * example, max=2 on "a\nb\nc\n" gives "a|b|". Because replaceAll treats the delimiter as a
	 * replacement string, "$" or "\" in it have special meaning.
	 */
	public static String stackTraceToString(Throwable t, int max, String deliminator)
	{
		String stacktrace = "";
		
		if(deliminator == null)
			deliminator = "|";
		
		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			stacktrace = sw.toString();
			stacktrace = stacktrace.replaceAll("\t", "");
			stacktrace = stacktrace.replaceAll(JSON.getChars("\u001e\u001e", 59*9), "\n");
			
			if(max > 0)
			{
				String[] lines = stacktrace.split("\n", max+1);
				stacktrace = "";
				if(lines.length > 0)
				{
					for(int i=0;i<lines.length-1;i++)
					{
						stacktrace += lines[i]+deliminator;
					}
				}
			}
			else
			{
				stacktrace = stacktrace.replaceAll("\n", deliminator);			
			}
		}
		catch(Exception e)
		{
			stacktrace = "";
		}
		
		return stacktrace;
	}
	
	/**
	 * A new Exception captures the current thread's stack. Only method names are compared, not
	 * classes, so any method with that name anywhere on the stack matches.
	 */
	public static boolean doesStackContainMethod(String methodName)
	{
		boolean doesContain = false;
		
		Exception e = new Exception();
		StackTraceElement[] ste = e.getStackTrace();
		for(StackTraceElement se : ste)
		{
			if(se.getMethodName().equals(methodName))
			{
				doesContain = true;
				break;
			}
		}
		return doesContain;
	}
}
