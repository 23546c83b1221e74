package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Names the segment files of a stream recorder from a template. The template's tags are replaced by
 * the source stream name, the base file name (without extension), the recording start time, the
 * current time and the segment number; the base file's extension is kept. With versioning on, a
 * counter is added until the name is free.
 */
public class StreamRecorderFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	private static final Class<StreamRecorderFileVersionDelegate> loggerClass = StreamRecorderFileVersionDelegate.class;

	public static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd-HH.mm.ss.SSS");

	public static final String STREAM_NAME_TAG = "${StreamName}";
	public static final String BASE_NAME_TAG = "${BaseFileName}";
	public static final String SEGMENT_NUMBER_TAG = "${SegmentNumber}";
	public static final String START_TIME_TAG = "${StartTime}";
	public static final String SEGMENT_TIME_TAG = "${SegmentTime}";

	public static final String DEFAULT_FILE_TEMPLATE = BASE_NAME_TAG+"_"+START_TIME_TAG+"_"+SEGMENT_NUMBER_TAG;

	private String fileTemplate = DEFAULT_FILE_TEMPLATE;
	private DateTimeFormatter timeFormatter = DATETIME_FORMAT;

	public StreamRecorderFileVersionDelegate()
	{
	}

	@Override
	public String getFilename(IStreamRecorder recorder)
	{
		return createFileName(recorder.getBaseFilePath(), recorder.getStreamName(), recorder.getStartTime(), recorder.getSegmentNumber(), recorder.isVersionFile());
	}

	public void setFileTemplate(String fileTemplate)
	{
		// null restores the default template.
		if (fileTemplate == null)
			this.fileTemplate = DEFAULT_FILE_TEMPLATE;
		else
			this.fileTemplate = fileTemplate;
	}

	public String getFileTemplate()
	{
		return this.fileTemplate;
	}

	/**
	 * Example: base /rec/myStream.mp4 with the default template and segment 2 gives
	 * /rec/myStream_<start time>_2.mp4.
	 */
	protected String createFileName(String inFileName, String streamName, DateTime startTime, int segmentNumber, boolean isVersionFile)
	{
		String fileName = null;
		try
		{
			File baseFile = new File(inFileName);
			// getParent is null for a bare file name, and the result then stays relative.
			String filePath = baseFile.getParent();
			String baseFileName = baseFile.getName();
			String ext = "";
			// Only the last dot splits off the extension, so a.b.mp4 keeps the base a.b. A name
			// with no dot has no extension.
			int dotidx = baseFileName.lastIndexOf('.');
			if (dotidx >= 0)
			{
				ext = baseFileName.substring(dotidx);
				baseFileName = baseFileName.substring(0, dotidx);
			}

			String name = this.fileTemplate;
			// the extension comes from the base file: drop a media extension written in the template
			dotidx = name.lastIndexOf('.');
			if (dotidx >= 0)
			{
				String templateExt = name.substring(dotidx);
				// Only .flv or .mp4, in any case, is dropped. Any other template ending stays, and
				// the base extension is added after it.
				if (templateExt.equalsIgnoreCase(".flv") || templateExt.equalsIgnoreCase(".mp4"))
					name = name.substring(0, dotidx);
			}

			DateTime now = DateTime.now();
			name = name.replace(STREAM_NAME_TAG, streamName == null ? "" : streamName);
			name = name.replace(BASE_NAME_TAG, baseFileName);
			// With a null start time, ${StartTime} and ${SegmentTime} both use the same instant,
			// now.
			name = name.replace(START_TIME_TAG, (startTime == null ? now : startTime).toString(this.timeFormatter));
			name = name.replace(SEGMENT_TIME_TAG, now.toString(this.timeFormatter));
			name = name.replace(SEGMENT_NUMBER_TAG, Integer.toString(segmentNumber));

			fileName = (filePath == null ? name : filePath + File.separator + name);

			if (isVersionFile)
			{
				// add a counter until the name is not taken
				int counter = 0;
				String versionedName = fileName + ext;
				// The plain name is tried first, then _0, _1 and so on, e.g. x.mp4, x_0.mp4,
				// x_1.mp4.
				while (new File(versionedName).exists())
				{
					versionedName = fileName + "_" + counter + ext;
					counter++;
				}
				fileName = versionedName;
			}
			else
				fileName += ext;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("StreamRecorderFileVersionDelegate.createFileName: "+e.toString(), e);
		}
		// null if any step above threw, for example when inFileName is null.
		return fileName;
	}
}
