/*
 * A timed text provider that returns WebVTT data for one language and time range.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.ITimedTextProvider;

public interface ITimedTextProviderWebVTT extends ITimedTextProvider
{
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime);
}
