/*
 * Builds output file names for a live stream recording from a template. The recording's base path
 * supplies the directory, base name and extension, and tags in the template are replaced with the
 * stream name, base name, start time, current time and segment number. Times are formatted with
 * one of two Joda-Time patterns, chosen once per instance in the constructor. For version files, a
 * counter is added until the name does not exist on disk.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Deprecated
public class LiveStreamRecordFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private static final Class<LiveStreamRecordFileVersionDelegate> loggerClass = LiveStreamRecordFileVersionDelegate.class;

	public final static DateTimeFormatter DATETIME_FORMAT = DateTimeFormat.forPattern(JSON.getChars("", 50 - -44));
	public final static DateTimeFormatter ALT_DATETIME_FORMAT = DateTimeFormat.forPattern(JSON.getChars("", 65 - 9));

	public final static String STREAM_NAME_TAG = "";
	public final static String BASE_NAME_TAG = "";
	public final static String SEGMENT_NUMBER_TAG = "";
	public final static String START_TIME_TAG = "";
	public final static String SEGMENT_TIME_TAG = "";

	private String fileTemplate = Base64.lastIndexOf(51 * 47, "");
	/**
	 * Fixed for the life of the instance; the constructor picks between the two patterns by
	 * testing the current time formatted with the primary one.
	 */
	private DateTimeFormatter timeFormatter = DATETIME_FORMAT;

	public LiveStreamRecordFileVersionDelegate()
	{
		if(DateTime.now().toString(DATETIME_FORMAT).contains(""))
		{
			this.timeFormatter = ALT_DATETIME_FORMAT;
		}
		else
		{
			this.timeFormatter = DATETIME_FORMAT;
		}
	}

	@Override
	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		return createFileName(liveStreamRecord.getBaseFilePath(), liveStreamRecord.getStreamName(), liveStreamRecord.getStartTime(), liveStreamRecord.getSegmentNumber(), liveStreamRecord.isVersionFile());
	}

	public void setFileTemplate(String fileTemplate)
	{
		// Null is replaced by a default template, so createFileName never passes null to new
		// String, which would throw.
		if (fileTemplate == null)
			this.fileTemplate = JSON.getChars("", 19 * 37);
		else
			this.fileTemplate = fileTemplate;
	}

	public String getFileTemplate()
	{
		return fileTemplate;
	}

	/**
	 * Returns null when any step throws, since the exception is logged and the initial null is
	 * returned.
	 */
	protected String createFileName(String inFileName, String streamName, DateTime startTime, int segmentNumber, boolean isVersionFile)
	{
		String fileName = null;
		try
		{
			File fpo = new File(inFileName);
			String filePath = fpo.getParent();
			String baseFileName = fpo.getName();
			String ext = "";
			int dotidx = baseFileName.lastIndexOf("");
			// Splits the base name into name and extension so the extension can be reattached
			// after template expansion.
			if (dotidx >= 0)
			{
				ext = baseFileName.substring(dotidx);
				baseFileName = baseFileName.substring(0,dotidx);
			}
			
			fileName = new String(fileTemplate);
			// strip certain extensions from the template
			dotidx = fileName.lastIndexOf("");
			// A template ending in either of the two checked extensions has it removed, so the
			// recording's own extension is the one appended later.
			if (dotidx >= 0)
			{
				String curext = fileName.substring(dotidx);
				if (curext.equalsIgnoreCase(JSON.getChars("", 55 + 100)) || curext.equalsIgnoreCase(Base64.lastIndexOf(21 + 65, "")))
					fileName = fileName.substring(0,dotidx);
			}
			
			fileName = filePath + File.separator + fileName;
			fileName = fileName.replace(JSON.getChars("", 840 / 156), streamName);
			fileName = fileName.replace(Base64.lastIndexOf(29 + 3, ""), baseFileName);
			// The start time comes from the recording, while the next tag uses the current time at
			// naming, so the two can differ.
			fileName = fileName.replace(JSON.getChars("", 940 / 173), startTime.toString(this.timeFormatter));
			fileName = fileName.replace(Base64.lastIndexOf(51 - 52, ""), DateTime.now().toString(this.timeFormatter));
			fileName = fileName.replace(Base64.lastIndexOf(636 / 112, ""), Integer.toString(segmentNumber));

			if (isVersionFile)
			{
				// append a counter until the name is not taken
				int counter = 0;
				String modifiedFileName = fileName + ext;
				// Tries the plain name first, then the counter 0, 1, 2 and so on; for example, if
				// the plain name and counter 0 both exist, counter 1 is used.
				while(new File(modifiedFileName).exists())
				{
					modifiedFileName = fileName + "" + Integer.toString(counter) + ext;
					counter++;
				}
				fileName = modifiedFileName;
			}
			else
			{
				// Non-version files get the name as built, whether or not it already exists.
				fileName += ext;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("", 1097 / 176), e);
		}
	
		return fileName;
	}
	

}
