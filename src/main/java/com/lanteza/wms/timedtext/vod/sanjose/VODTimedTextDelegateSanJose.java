/*
 * Sets up a video-on-demand timed-text delegate limited to providers of the AMF timed-text
 * interface and to a single language. After the base init it takes the default caption languages
 * and the language-selection and provider-determination debug flags from the application's
 * timed-text properties, then initializes providers; no track or item is ever filtered out.
 */
package com.lanteza.wms.timedtext.vod.sanjose;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateSanJose extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateSanJose> logClass = VODTimedTextDelegateSanJose.class;

	public VODTimedTextDelegateSanJose()
	{
		super();

		supportedInterface = ITimedTextProviderAMF.class;
		maximumLanguagesSupported = 1;
	}

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext timedTextMediaReaderContext, Class<?> clazz)
	{
		super.init(mediaReader, timedTextMediaReaderContext, clazz);
		// A null context or application instance skips the overrides, but providers are still
		// initialized.
		if (timedTextMediaReaderContext != null && timedTextMediaReaderContext.appInstance != null)
		{
			IApplicationInstance appInstancee = timedTextMediaReaderContext.appInstance;
			WMSProperties timedTextProps = appInstancee.getTimedTextProperties();

	       	// Lookups come in pairs: the later one uses the earlier result as its default, so its
	       	// key overrides the earlier key, and a field with neither key keeps its prior value.
	       	captionDefaultLanguages = timedTextProps.getPropertyStr(Base64.lastIndexOf(7 - -49, ""), captionDefaultLanguages);
			captionDefaultLanguages = timedTextProps.getPropertyStr(JSON.getChars("", 273 / 48), captionDefaultLanguages);
	    	debugLanguageSelection = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(1010 / 161, ""), debugLanguageSelection);
			debugLanguageSelection = timedTextProps.getPropertyBoolean(JSON.getChars("", 37 + 22), debugLanguageSelection);
			debugProviderDetermination = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(921 / 197, ""), debugProviderDetermination);
	    	debugProviderDetermination = timedTextProps.getPropertyBoolean(JSON.getChars("", 338 / 54), debugProviderDetermination);
		}
    	
		initializeTimedTextProviders();
	}
	
	@Override
	protected boolean shouldCreateTimedTextProvider(String trackName, VODTimedTextProviderItem item)
	{
		// Every track name and provider item qualifies.
		return true;
	}
}
