/*
 * A VOD timed text provider. It is set up with its name, config item, media reader and context,
 * reports whether it can provide timed text, indexes it, and states which languages and file
 * extensions it supports.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

public interface IVODTimedTextProvider extends ITimedTextProvider
{
	public void init(String providerName, VODTimedTextProviderItem providerItem, IMediaReader mediaReader, TimedTextMediaReaderContext context);

	public boolean canProvideTimedText();

	public void indexTimedText();

	public List<String> getSupportedLanguageIDs();

	public boolean supportsLanguage(String languageId);

	public boolean supportsFileExtension(String fileExtension);
}
