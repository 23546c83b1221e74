/*
 * Builds timed-text readers from media reader definitions. createReader loads the class named by a
 * MediaReaderItem through reflection and gives the new reader the item and a merged property set.
 * getInstance then binds the reader to a new MediaStreamDisconnected stream and calls init. The
 * name-based overload finds the definition through the application's virtual host. A null input or
 * a failed load yields null rather than an exception.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory
{
	private static final Class<TimedTextReaderFactory> logClass = TimedTextReaderFactory.class;
	
	public TimedTextReaderFactory()
	{
	}
	
	/**
	 * Returns null without logging when either argument is null. init is called only after
	 * createReader has set the item and properties, so both are in place when init runs.
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem, String path, String mediaName, String readerName)
	{
		ITimedTextReader ttReader = null;
		
		if(appInstance == null || mediaReaderItem == null)
			return ttReader;
		   
	    ttReader = createReader(appInstance, mediaReaderItem);
	        
	    if(ttReader != null)
	    {
	    	
	    	MediaStreamMap mediaStreams = appInstance.getStreams();
	    	// A fresh stream object is made for each reader. It is initialized against the
	    	// application's stream map with empty properties before it takes the media and reader
	    	// names.
	    	IMediaStream mediaStreamDisconnected = new MediaStreamDisconnected();
	    	mediaStreamDisconnected.init(mediaStreams, 0, new WMSProperties());
	    	mediaStreamDisconnected.setName(mediaName, null, readerName, null, 0.0, -1.0, 1);
	    	ttReader.init(appInstance, mediaStreamDisconnected, readerName, path, mediaName);
	    }
	    
		return ttReader;
	}
	
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String path, String mediaName, String readerName)
	{
		if (appInstance == null)
			return null;
		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;
		// If the definition lookup by readerName gives null, the delegate's null check makes the
		// result null.
		return getInstance(appInstance, vhost.getMediaReaders().getMediaReaderDef(readerName), path, mediaName, readerName);
	}

	private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem item)
	{
		ITimedTextReader reader = null;
		try
		{
			if (item == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(23 + 29, "") + item);
				return reader;
			}
			// The base class name must load and have a public no-argument constructor. A load or
			// instantiation failure, or a ClassCastException from the cast, is caught below and
			// logged. Because the assignment never completes, reader stays null.
			Class<?> c = Class.forName(item.getBaseClass());
			reader = (ITimedTextReader) c.newInstance();				
			if (reader != null)
			{
				if (!(reader instanceof ITimedTextReader))
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(21 * 27, "") + c + Base64.lastIndexOf(37 - 32, ""));
					return null;
				}
				// The item's properties go in first and the application's media reader properties
				// second, into one new WMSProperties set on the reader.
				WMSProperties connectedTTPros = new WMSProperties();
				WMSProperties.cloneProperties(item.getProperties(), connectedTTPros);
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), connectedTTPros);
				reader.setMediaReaderItem(item);
				reader.setProperties(connectedTTPros);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 27 * 41) + c + JSON.getChars("", -9 - -42));
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 49 + 35), e);
		}
		return reader;
	}
}
