package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The random access file the media readers and writers open.
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	/**
	 * mode as for RandomAccessFile, such as "r" or "rw". A missing file opened with "r" throws
	 * FileNotFoundException.
	 */
	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		super(name, mode);
	}

	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}
}
