/*
 * Resolves the output name for a recording by passing its base path to FileUtils.versionFile and
 * returning an absolute path, without any template handling. Errors are logged and yield null.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

@Deprecated
public class LiveStreamRecordSimpleFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private static final Class<LiveStreamRecordSimpleFileVersionDelegate> loggerClass = LiveStreamRecordSimpleFileVersionDelegate.class;

	@Override
	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		return createFileName(liveStreamRecord.getBaseFilePath());
	}

	protected String createFileName(String inFileName)
	{
		String fileName = null;
		File outFile = null;
		
		try
		{
			outFile = new File(inFileName);
			FileUtils.versionFile(outFile);
			// File is immutable, so this is the base path resolved against the working directory,
			// whatever versionFile does on disk.
			fileName = outFile.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(45 * 7, ""), e);
		}

		return fileName;
	}
}
