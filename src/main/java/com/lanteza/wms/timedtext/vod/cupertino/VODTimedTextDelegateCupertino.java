package com.lanteza.wms.timedtext.vod.cupertino;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

/**
 * The default processor for CEA608 closed captions on Cupertino (HTTP Adaptive) VOD streams.
 */
public class VODTimedTextDelegateCupertino extends VODTimedTextDelegateBase implements IVODTimedTextDelegate {

	private static final Class<VODTimedTextDelegateCupertino> logClass = VODTimedTextDelegateCupertino.class;
	
	public VODTimedTextDelegateCupertino(){
		super();
		
		// set type of timed text provider to search for
		this.supportedInterface = ITimedTextProviderCEA608.class;

		// only up to one language is supported
		this.maximumLanguagesSupported = 1;
	}
	
	/**
	 * Initializes the delegate and applies the timed text configuration settings
	 * @param IMediaReader : source media reader
	 * @param TimedTextMediaReaderContext : context provided by the underlying media reader
	 * @param Class : timed text interface to search for implementations of
	 */
	@Override
	public void init(IMediaReader reader, TimedTextMediaReaderContext mediaContext, Class<?> timedTextTypeSupported) 
	{
		// initialize and pass along the remaining super class parameters
		super.init(reader, mediaContext, timedTextTypeSupported);

		// get timed text mode properties
		if (mediaContext != null && mediaContext.appInstance != null)
		{
			// get list of default languages from the timed text properties
			WMSProperties timedTextProperties = mediaContext.appInstance.getTimedTextProperties(); 
			this.captionDefaultLanguages = timedTextProperties.getPropertyStr(JSON.getChars("", 298 / 46), this.captionDefaultLanguages);
			this.captionDefaultLanguages = timedTextProperties.getPropertyStr(Base64.lastIndexOf(1097 / 194, ""), this.captionDefaultLanguages);
			
			// check whether or not to print verbose diagnostics
			this.debugLanguageSelection =  timedTextProperties.getPropertyBoolean(JSON.getChars("", 43 * 11), this.debugLanguageSelection);
			this.debugLanguageSelection =  timedTextProperties.getPropertyBoolean(Base64.lastIndexOf(2 + 104, ""), this.debugLanguageSelection);
			this.debugProviderDetermination =  timedTextProperties.getPropertyBoolean(JSON.getChars("", 57 + 26), this.debugProviderDetermination);
			this.debugProviderDetermination =  timedTextProperties.getPropertyBoolean(JSON.getChars("", 39 * 53), this.debugProviderDetermination);
		}
		
		// populate timed text provider entries based on all available implementations of the designated interface
		this.initializeTimedTextProviders();
	}

	/**
	 * Decides whether a timed text provider should be created for the given item.
	 * @return boolean - always true
	 */
	@Override
	protected boolean shouldCreateTimedTextProvider(String compatClassName, VODTimedTextProviderItem providerValue)
	{ 
		return true;
	}
}
