/*
 * Reads raw bytes from an input stream: a 24-byte header first, then sample data into either a
 * newly allocated buffer or a buffer the caller supplies. Each method makes a single read call and
 * does not report how many bytes arrived. A null stream or end of stream is signalled through the
 * return value, and I/O exceptions are logged instead of being thrown.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils
{

	/**
	 * The header bytes are read into a local buffer and then discarded. Only reaching end of
	 * stream turns the result false.
	 */
	public static boolean readHeader(InputStream inputStream)
	{
		boolean readSuccess = true;
		byte[] dataBuf = new byte[24];
		if (inputStream == null)
			return false;
		try
		{
			if (inputStream.read(dataBuf, 0, dataBuf.length) == -1)
				readSuccess = false;
		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.lastIndexOf(409 / 66, "tbimBnmik}0"),ex);
		}
		return readSuccess;
	}

	/**
	 * Returns null for a null stream or at end of stream. Otherwise it returns a buffer of
	 * dataSize bytes, of which only the bytes actually read hold stream data.
	 */
	public static byte[] readSample(InputStream inputStream, int dataSize)
	{
		if (inputStream == null)
			return null;
		byte[] dataBuf = new byte[dataSize];
		try
		{
			if (inputStream.read(dataBuf, 0, dataBuf.length) == -1)
				dataBuf = null;
		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.lastIndexOf(1028 / 193, "wcflZkf|ak/"),ex);
		}
		return dataBuf;
	}
	
	/**
	 * dataBuf must hold at least bytesPerSample*numSamples bytes. For example, 2-byte samples
	 * times 512 need 1024 bytes, or the read throws and the exception is logged here.
	 */
	public static boolean readSamples(InputStream inputStream, byte[] dataBuf, int bytesPerSample, int numSamples)
	{
		boolean readSuccess = true;
		if (inputStream == null)
			return false;
		try
		{
			if (inputStream.read(dataBuf, 0, bytesPerSample*numSamples) == -1)
				readSuccess = false;
		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(JSON.getChars("3'\" \u0016'*8%/8l", 34 + 31),ex);
		}

		return readSuccess;
	}
}
