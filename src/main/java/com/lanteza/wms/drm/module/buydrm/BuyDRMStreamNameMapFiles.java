/*
 * Process-wide registry of map file objects keyed by absolute path. getInstance creates the single
 * registry lazily. getMapFile builds a BuyDRMStreamNameMapFile on the first request for a path and
 * returns that same object afterwards.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// the stream name map files in use, one loaded object per file, shared by the applications
public class BuyDRMStreamNameMapFiles
{
	private static BuyDRMStreamNameMapFiles instance = null;
	/**
	 * Static, so one delimiter is shared by every user of this class; it starts as an empty
	 * string.
	 */
	private static String nameDelimeter = "";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static synchronized BuyDRMStreamNameMapFiles getInstance()
	{
		if (instance == null)
			instance = new BuyDRMStreamNameMapFiles();
		return instance;
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String delimeter)
	{
		nameDelimeter = delimeter;
	}

	public synchronized BuyDRMStreamNameMapFile getMapFile(File file)
	{
		// Keying by absolute path makes a relative and an absolute name for the same file share
		// one entry.
		String path = file.getAbsolutePath();
		BuyDRMStreamNameMapFile mapFile = mapFiles.get(path);
		if (mapFile == null)
		{
			mapFile = new BuyDRMStreamNameMapFile(file);
			mapFiles.put(path, mapFile);
		}
		return mapFile;
	}
}
