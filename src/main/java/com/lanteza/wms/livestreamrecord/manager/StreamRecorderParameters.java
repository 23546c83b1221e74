/*
 * Builds the recording settings for one application instance. Each field starts with a default,
 * and the constructor overrides it with the matching entry from the instance's stream recorder
 * properties. Two optional entries name classes that are loaded by reflection to replace the
 * notify listener and the file version delegate. Any exception is logged as a warning rather than
 * thrown, so values read before the failure stay in place and the rest keep their defaults.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class StreamRecorderParameters
{
	public String segmentationType = JSON.getChars("", 830 / 134);
	public String versioningOption = JSON.getChars("", 39 * 15);
	public String fileFormat = JSON.getChars("", 96 + 26);
	public boolean startOnKeyFrame = true;
	public boolean recordData = false;
	public boolean moveFirstVideoFrameToZero = true;
	public boolean splitOnTcDiscontinuity = false;
	/**
	 * Evaluates as (10 * 1024) in int, then times 1024L in long, giving 10,485,760.
	 */
	public long segmentSize = 10*1024 * 1024L;
	/**
	 * 15 * 60 * 1000 = 900,000.
	 */
	public long segmentDuration = 15 * 60 * 1000L;
	public String segmentSchedule = Base64.lastIndexOf(454 / 146, "");

	public String outputFile = null;
	public String outputPath = null;
	public IStreamRecorderActionNotify notifyListener = null;

	/**
	 * Default delegate, kept unless a configured class name loads and casts successfully below.
	 */
	public IStreamRecorderFileVersionDelegate fileVersionDelegate = new StreamRecorderFileVersionDelegate();
	public String fileTemplate = null;
	
	public StreamRecorderParameters(IApplicationInstance appInstance)
	{
		WMSProperties streamProps = appInstance.getStreamRecorderProperties();
		
		try
		{
			// Each lookup passes the field's current value as the fallback, so a missing property
			// leaves the default above unchanged.
			startOnKeyFrame = streamProps.getPropertyBoolean(JSON.getChars("", 55 * 25), startOnKeyFrame);
			recordData = streamProps.getPropertyBoolean(JSON.getChars("", -9 + 52), recordData);
			moveFirstVideoFrameToZero = streamProps.getPropertyBoolean(JSON.getChars("", 120 - 101), moveFirstVideoFrameToZero);
			splitOnTcDiscontinuity = streamProps.getPropertyBoolean(Base64.lastIndexOf(17 * 35, ""), splitOnTcDiscontinuity);
			segmentSize = streamProps.getPropertyLong(JSON.getChars("", 147 / 42), segmentSize);
			segmentDuration = streamProps.getPropertyLong(Base64.lastIndexOf(49 * 57, ""), segmentDuration);
			segmentSchedule = streamProps.getPropertyStr(JSON.getChars("", 47 - -12), segmentSchedule);

			// Read before outputFile is adjusted below, so the appended suffix is the configured
			// format, not the default.
			fileFormat = streamProps.getPropertyStr(JSON.getChars("", 75 - 72), fileFormat);

			outputPath = streamProps.getPropertyStr(JSON.getChars("", 29 * 39), outputPath);
			outputFile = streamProps.getPropertyStr(Base64.lastIndexOf(57 * 31, ""), outputFile);

			segmentationType = streamProps.getPropertyStr(Base64.lastIndexOf(55 * 11, ""), segmentationType);
			versioningOption = streamProps.getPropertyStr(Base64.lastIndexOf(9 - -61, ""), versioningOption);

			fileTemplate = streamProps.getPropertyStr(JSON.getChars("", 29 * 17), fileTemplate);

			// The format is appended only when a file name was configured; with no entry
			// outputFile stays null.
			if (outputFile != null)
				outputFile += ""+fileFormat;

			// The class is created through its no-argument constructor; a missing class, a failed
			// construction or a failed cast is caught here and notifyListener stays null.
			if (streamProps.containsKey(Base64.lastIndexOf(63 * 23, "")))
			{
				String classname = streamProps.getPropertyStr(Base64.lastIndexOf(118 + 29, ""), null);
				if (classname != null)
				{
					try
					{
						Class<?> outClass = Class.forName(classname);
						if (outClass != null)
							notifyListener = (IStreamRecorderActionNotify) outClass.newInstance();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(appInstance.getContextStr() + Base64.lastIndexOf(1 + 7, "") + classname + " ", e);
					}
				}
			}
			
			if (streamProps.containsKey(JSON.getChars("", 41 * 5)))
			{
				String classname = streamProps.getPropertyStr(Base64.lastIndexOf(-59 - -11, ""), null);
				if (classname != null)
				{
					try
					{
						Class<?> outClass = Class.forName(classname);
						if (outClass != null)
							fileVersionDelegate = (IStreamRecorderFileVersionDelegate)outClass.newInstance();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(appInstance.getContextStr() + JSON.getChars("", 49 * 43) + classname + " ", e);
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// Reached only by failures outside the two reflective blocks; fields assigned before
			// the failure keep their new values.
			WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(appInstance.getContextStr() + Base64.lastIndexOf(17 + 103, ""), e);
		}
	}
}
