/*
 * Manages the VOD timed text providers of one media reader. It initializes and indexes them, lists
 * them overall, by supported interface, or by interface and language. It also maps each requested
 * caption language to the provider that will serve it.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;
import java.util.Map;

public interface IVODTimedTextDelegate
{
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface);

	public void initializeTimedTextProviders();

	public void indexTimedText();

	public void setTimedTextProviders(List<IVODTimedTextProvider> providers);

	public List<IVODTimedTextProvider> getTimedTextProviders();

	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> forInterface);

	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> forInterface, String langID);

	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest requestedTimedText, Class<?> forInterface);
}
