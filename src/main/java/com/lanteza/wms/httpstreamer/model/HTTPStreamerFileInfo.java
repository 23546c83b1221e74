/*
 * Describes a stream by name, size in bytes and length in seconds. The extension is worked out
 * from the name once, at construction.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0;

	/*
	 * fileName is the stream name ("mp4:sample.mp4" or "sample.mp4"), fileSize in bytes, fileLength in seconds.
	 */
	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
		this.fileExt = extractExt(fileName);
	}

	/**
	 * Text before a colon wins when the colon is not the first character ("mp4:sample.mp4" gives
	 * "mp4"). Otherwise the text after a last dot lying beyond the last slash is used
	 * ("dir.v/file" gives ""). The result is lowercased, and a null name gives null.
	 */
	private static String extractExt(String name)
	{
		if (name == null)
			return null;
		int colonIdx = name.indexOf(':');
		if (colonIdx > 0)
			return name.substring(0, colonIdx).toLowerCase();
		int dotIdx = name.lastIndexOf('.');
		if (dotIdx >= 0 && dotIdx > name.lastIndexOf('/'))
			return name.substring(dotIdx + 1).toLowerCase();
		return "";
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
