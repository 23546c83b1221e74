/*
 * Configures a video-on-demand timed-text delegate that accepts providers of the AMF timed-text
 * interface and selects at most one language. init runs the base setup, then overrides the default
 * caption languages and two debug flags from the application instance's timed-text properties, and
 * finally initializes the providers; every track and item is accepted for provider creation.
 */
package com.lanteza.wms.timedtext.vod.rtmp;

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

public class VODTimedTextDelegateRtmp extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateRtmp> logClass = VODTimedTextDelegateRtmp.class;

	public VODTimedTextDelegateRtmp()
	{
		super();

		supportedInterface = ITimedTextProviderAMF.class;
		maximumLanguagesSupported = 1;
	}

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext timedTextMediaReaderContext, Class<?> clazz)
	{
		super.init(mediaReader, timedTextMediaReaderContext, clazz);
		// Without a context or an application instance the base defaults stay, and only provider
		// setup runs.
		if (timedTextMediaReaderContext != null && timedTextMediaReaderContext.appInstance != null)
		{
			IApplicationInstance appInstancee = timedTextMediaReaderContext.appInstance;
			WMSProperties timedTextProps = appInstancee.getTimedTextProperties();

	       	// Each setting is read under two keys; the second lookup defaults to the first result,
	       	// so the second key wins when both are set.
	       	captionDefaultLanguages = timedTextProps.getPropertyStr(Base64.lastIndexOf(1007 / 168, ""), captionDefaultLanguages);
			captionDefaultLanguages = timedTextProps.getPropertyStr(JSON.getChars("", 63 - -40), captionDefaultLanguages);
	    	debugLanguageSelection = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(22 - -3, ""), debugLanguageSelection);
			debugLanguageSelection = timedTextProps.getPropertyBoolean(JSON.getChars("", 990 / 222), debugLanguageSelection);
			debugProviderDetermination = timedTextProps.getPropertyBoolean(JSON.getChars("", 104 - 20), debugProviderDetermination);
	    	debugProviderDetermination = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(18 + 20, ""), debugProviderDetermination);
		}
    	
		// Runs after the overrides so they are in place for provider setup.
		initializeTimedTextProviders();
	}
	
	@Override
	public void initializeTimedTextProviders()
	{
		super.initializeTimedTextProviders();
	}
	
	@Override
	protected boolean shouldCreateTimedTextProvider(String trackName, VODTimedTextProviderItem item)
	{
		return true;
	}

	
}
