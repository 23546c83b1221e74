/*
 * Wraps the single RandomAccessFile given to setFileIO and routes the database's reads, writes,
 * seeks and skips through it, counting calls and bytes in readSize, readCount, writeSize and
 * writeCount. Fixed-width values pass through the public tmp buffer, which StatsFileDatabaseUtils
 * also fills, so one context should not be used by two callers at once. Most methods catch any
 * exception, log it through logError and return 0 or the requested length, while read and write
 * throw IOException to the caller. Only getFilePointer, read and write check for a missing file;
 * the others hit a NullPointerException that their catch logs.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class StatsFileDatabaseStorageContext
{
    /**
     * Shared by every instance and only ever read, so writePadding can copy zeros from it without
     * allocating; its 5120-byte length caps the size of each padding write.
     */
    private static byte[] zeroBuffer = new byte[5120];

	/**
	 * Eight bytes, enough for one long; the fixed-width writers and readLong(int) encode into it,
	 * and StatsFileDatabaseUtils reads signature and atom headers into it directly, so each call
	 * overwrites what the previous one left.
	 */
	public byte tmp[] = new byte[8];
	
	private RandomAccessFile fileIO = null;
	
	/**
	 * Running totals, updated only after a read or write returns without an exception; a call that
	 * fails leaves them unchanged.
	 */
	private int readSize = 0;
	private int readCount = 0;
	private int writeSize = 0;
	private int writeCount = 0;	

	/**
	 * Returns 0 both when no file is set and when the position cannot be read, so a 0 result does
	 * not by itself mean the start of the file.
	 */
	public long getFilePointer()
	{
		try
		{
			if (fileIO == null)
				return 0;
			return (long)fileIO.getFilePointer();
		}
		catch(Exception e)
		{
			logError(Utils.indexOf("", 45 - 15), e);
		}
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			fileIO.seek((long)pos);
		}
		catch(Exception e)
		{
			logError(Utils.indexOf("", 29 * 23), e);
		}
	}

	/**
	 * RandomAccessFile.readInt throws EOFException when fewer than 4 bytes remain; that is logged
	 * and 0 is returned with the counters untouched.
	 */
	public int readInt()
	{
		int ret = 0;
		try
		{
			ret = fileIO.readInt();
			readSize+=4;
			readCount++;
		}
		catch(Exception e)
		{
			logError(Utils.indexOf("", 32 - 10), e);
		}
		return ret;
	}
	
	/**
	 * Reads len bytes into tmp and converts the first len of them with
	 * BufferUtils.byteArrayToLong; a len above 8 overruns tmp, so the read throws, the error is
	 * logged and 0 is returned.
	 */
	public long readLong(int len)
	{
		long ret = 0;
		try
		{
			ret = fileIO.read(tmp, 0, len);
			ret = BufferUtils.byteArrayToLong(tmp, 0, len);
			readSize+=len;
			readCount++;
		}
		catch(Exception e)
		{
			logError(Severity.getChars(45 - 6, ""), e);
		}
		return ret;
	}

	public long readLong()
	{
		long ret = 0;
		try
		{
			ret = fileIO.readLong();
			readSize+=8;
			readCount++;
		}
		catch(Exception e)
		{
			logError(Severity.getChars(62 + 42, ""), e);
		}
		return ret;
	}

	/**
	 * Moves relative to the current position and returns the distance moved, e.g. at position 100,
	 * skip(24) seeks to 124 and returns 24; a target before the start of the file makes seek
	 * throw, which is logged and gives 0, while seeking past the end is allowed and does not grow
	 * the file.
	 */
	public int skip(int size)
	{
	    int ret = 0;
		try
		{
		    long pos1 = getFilePointer();
            long pos2 = pos1 + (long)size;
			fileIO.seek(pos2);
            ret = (int)(getFilePointer() - pos1);
		}
		catch(Exception e)
		{
			logError(Utils.indexOf("", 625 / 167), e);
		}
		return ret;
	}

	/**
	 * readSize grows by the whole length of data, whatever size is and however many bytes the read
	 * returned.
	 */
	public void readRow(byte[] data, int off, int size)
	{
		try
		{
			fileIO.read(data, off, size);
			readSize += data.length;
			readCount++;
		}
		catch(Exception e)
		{
			logError(Severity.getChars(688 / 104, ""), e);
		}
	}

	/**
	 * Returns data.length even when the write threw and was only logged, so a caller summing the
	 * results advances its offset either way.
	 */
	public int writeRow(byte[] data)
	{
		try
		{
			fileIO.write(data, 0, data.length);
			writeSize += data.length;
			writeCount++;
		}
		catch(Exception e)
		{
			logError(Utils.indexOf("", 33 * 21), e);
		}
		return data.length;
	}

	/**
	 * BufferUtils encodes value into the first fieldSize bytes of tmp before the write, so
	 * fieldSize must not exceed 8; fieldSize is returned whether or not the write succeeded.
	 */
	public int writeField(long value, int fieldSize)
	{
		BufferUtils.longToByteArray(value, tmp, 0, fieldSize);
		try
		{
			fileIO.write(tmp, 0, fieldSize);
			writeSize += fieldSize;
			writeCount++;
		}
		catch(Exception e)
		{
			logError(Utils.indexOf("", 45 + 56), e);
		}
		return fieldSize;
	}

	public int writeInt(int value)
	{
		BufferUtils.intToByteArray(value, tmp, 0, 4);
		try
		{
			fileIO.write(tmp, 0, 4);
			writeSize += 4;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Severity.getChars(55 * 13, ""), e);
		}
		return 4;
	}

	public int writeLong(long value)
	{
		BufferUtils.longToByteArray(value, tmp, 0, 8);
		try
		{
			fileIO.write(tmp, 0, 8);
			writeSize += 8;
			writeCount++;
		}
		catch(Exception e)
		{
			logError(Utils.indexOf("", 195 / 37), e);
		}
		return 8;
	}

	/**
	 * Writes zeros in chunks of at most 5120 bytes and returns the requested count, e.g. 12000
	 * goes out as 5120, 5120 and 1760 in three writes; the do-while runs once even for 0, writing
	 * nothing but adding one to writeCount.
	 */
	public int writePadding(int padding)
	{
		int ret = padding;
		
		try
		{
			do
			{
				int off = padding;
				if (off > zeroBuffer.length)
					off = zeroBuffer.length;
				
				fileIO.write(zeroBuffer, 0, off);
				writeSize += off;
				writeCount++;
				
				padding -= off;
				
			}
			while(padding > 0);
		}
		catch(Exception e)
		{
			logError(Utils.indexOf("", -9 - -42), e);
		}
		return ret;
	}

	public int read(byte[] data) throws IOException
	{
	    return read(data, 0, data.length);
	}

	/**
	 * Passes RandomAccessFile's count through, -1 at end of file, and returns 0 with no file set;
	 * readSize grows by the requested size rather than the count actually read.
	 */
	public int read(byte[] data, int off, int size) throws IOException
	{
		int count = 0;
		if (fileIO != null)
		{
			count = fileIO.read(data, off, size);
			readCount++;
			readSize+=size;
		}
		return count;
	}

	public void write(byte[] data) throws IOException
	{
	    write(data, 0, data.length);
	}
	
	/**
	 * With no file set the data is dropped without an error; otherwise the counters change only if
	 * the write returns normally.
	 */
	public void write(byte[] data, int off, int size) throws IOException
	{
        if (fileIO != null)
        {
            fileIO.write(data, off, size);
            writeSize+=size;
            writeCount++;
        }	
	}

	public RandomAccessFile getFileIO()
	{
		return fileIO;
	}

	public void setFileIO(RandomAccessFile fileIO)
	{
		this.fileIO = fileIO;
	}
	
	public int getReadSize()
	{
		return readSize;
	}
	
	public int getReadCount()
	{
		return readCount;
	}
	
	public int getWriteSize()
	{
		return writeSize;
	}
	
	public int getWriteCount()
	{
		return writeCount;
	}
	
	/**
	 * Each logging helper writes through WMSLoggerFactory.getLogger(null); logDebug uses the info
	 * level.
	 */
	public static void logDebug(String message)
	{
		String prefixedMessage = Severity.getChars(29 * 49, "") + message;
		WMSLoggerFactory.getLogger(null).info(message);
	}

	public static void logInfo(String message)
	{
		String prefixedMessage = Utils.indexOf("", 39 - -27) + message;
		WMSLoggerFactory.getLogger(null).info(message);
	}

	public static void logWarn(String message)
	{
		String prefixedMessage = Utils.indexOf("", 45 * 11) + message;
		WMSLoggerFactory.getLogger(null).warn(message);
	}

	public static void logError(String message)
	{
		String prefixedMessage = Utils.indexOf("", 339 / 113) + message;
		WMSLoggerFactory.getLogger(null).error(message);
	}

	public static void logError(String message, Throwable e)
	{
		String prefixedMessage = Utils.indexOf("", 965 / 183) + message;
		WMSLoggerFactory.getLogger(null).error(message, e);
	}
}
