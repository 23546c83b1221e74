/*
 * A live timed text provider. It is set up with its config item and live context, told which
 * languages to expect, and fed captions either directly (addGenericCaption) or from ingested A/V
 * and data packets. purgeCaptions drops captions from before a kept start time.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.timedtext.model.ITimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.List;

public interface ILiveTimedTextProvider extends ITimedTextProvider
{
	public void init(String appContextStr, LiveTimedTextProviderItem providerItem, TimedTextLiveContext ctx);

	public List<String> getExpectedLanguages();

	public void setExpectedLanguages(List<String> expectedLanguages);

	public void addGenericCaption(String language, TimedTextEntry inputTextEntry);

	public void purgeCaptions(long keepStart);

	public void onIngestAVPacket(AMFPacket packet);

	public void onIngestDataPacket(AMFPacket packet);
}
