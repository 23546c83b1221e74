package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

/**
 * Always records to the base file name; a file already there is first moved aside to a versioned name.
 */
public class StreamRecorderSimpleFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	private static final Class<StreamRecorderSimpleFileVersionDelegate> loggerClass = StreamRecorderSimpleFileVersionDelegate.class;

	@Override
	public String getFilename(IStreamRecorder recorder)
	{
		return createFileName(recorder.getBaseFilePath());
	}

	/**
	 * Returns the absolute base path after FileUtils.versionFile has run on it. If that throws,
	 * the result is null.
	 */
	protected String createFileName(String inFileName)
	{
		String fileName = null;
		try
		{
			File outFile = new File(inFileName);
			FileUtils.versionFile(outFile);
			fileName = outFile.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("StreamRecorderSimpleFileVersionDelegate.createFileName: "+e.toString(), e);
		}
		return fileName;
	}
}
