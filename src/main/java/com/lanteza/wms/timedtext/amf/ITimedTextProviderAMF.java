/*
 * A timed text provider that can also give, per language id, an AMF rendition and an AMF data set
 * for the range startTime to endTime.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.ITimedTextProvider;

public interface ITimedTextProviderAMF extends ITimedTextProvider
{
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId);

	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime);
}
