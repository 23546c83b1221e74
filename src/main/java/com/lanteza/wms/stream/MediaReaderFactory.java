/*
 * Creates a media reader from a type name. The name is lowercased, its definition is looked up,
 * and the configured class is created through its no-argument constructor. The reader gets the
 * definition and a property set built from the definition's properties and then the application's
 * reader properties. The application instance is then told about the new reader. An unknown type
 * or any failure is logged and yields null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	static public IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList readerListDef, String sMediaReaderType)
	{
		IMediaReader mediaReader = null;
		
		try
		{
			MediaReaderItem mediaReaderItem = readerListDef.getMediaReaderDef(sMediaReaderType.toLowerCase());
			if (mediaReaderItem != null)
			{
				mediaReader = (IMediaReader)Class.forName(mediaReaderItem.getBaseClass()).newInstance();
				if (mediaReader != null)
				{
					WMSProperties configProperties = new WMSProperties();
					WMSProperties.cloneProperties(mediaReaderItem.getProperties(), configProperties);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), configProperties);
					mediaReader.setMediaReaderItem(mediaReaderItem);
					mediaReader.setProperties(configProperties);
					
					// Notification comes after the item and properties are set, so listeners see a
					// fully configured reader.
					appInstance.notifyMediaReaderCreate(mediaReader);
				}
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderFactory.class);
				logger.error(JSON.getChars("", 103 + 77)+sMediaReaderType);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderFactory.class);
			// A failure after instantiation still returns the partly configured reader, because
			// mediaReader was already assigned.
			logger.error(Base64.lastIndexOf(-17 - 20, ""), e);
		}
		
		return mediaReader;
	}
}
