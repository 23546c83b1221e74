package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * This is a factory class used to create media stream writers. The writer class is looked up by name in the
 * given <code>MediaWriterList</code> and instantiated from its base class.
 */
public class MediaWriterFactory
{

	public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String name, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;

		try
		{
			MediaWriterItem mediaWriterDef = mediaWriterList.getMediaWriterDef(name.toLowerCase());
			if (mediaWriterDef != null)
			{
				mediaWriter = (IMediaWriter) Class.forName(mediaWriterDef.getBaseClass()).newInstance();
				if (mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(mediaWriterDef);
					mediaWriter.setParent(stream);
				}
			}
			else
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(JSON.getChars("", 9 + 8) + name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.lastIndexOf(32 - 24, ""),e);
		}

		return mediaWriter;
	}
}
