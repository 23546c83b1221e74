/*
 * Builds a media list reader from a type name. The name is lowercased, its definition is looked
 * up, and the configured class is created by reflection. The new reader receives the definition
 * and one property set merged from the definition and the application. An unknown type or any
 * exception is logged and yields null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	static public IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList readerListDef, String sMediaReaderType)
	{
		IMediaListReader mediaReader = null;
		
		try
		{
			// Lookup is case-insensitive only because the name is lowercased here; definitions
			// must be registered under lowercase names.
			MediaReaderItem mediaReaderItem = readerListDef.getMediaReaderDef(sMediaReaderType.toLowerCase());
			if (mediaReaderItem != null)
				mediaReader = (IMediaListReader)Class.forName(mediaReaderItem.getBaseClass()).newInstance();
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderFactory.class);
				logger.error(JSON.getChars("", 15 * 25)+sMediaReaderType);
			}

			if (mediaReader != null)
			{
				WMSProperties configProperties = new WMSProperties();
				// Definition properties are copied first and the application's reader properties
				// second, both into a fresh object handed to the reader.
				WMSProperties.cloneProperties(mediaReaderItem.getProperties(), configProperties);
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), configProperties);
				mediaReader.setMediaReaderItem(mediaReaderItem);
				mediaReader.setProperties(configProperties);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderFactory.class);
			logger.error(JSON.getChars("", 6 - 23), e);
		}
		
		return mediaReader;
	}
}
