/*
 * Turns caption data arriving on a live stream into stored per-language captions and serves them
 * back as AMF or WebVTT data sets. Each data packet is parsed as an AMF list. When its first value
 * equals the configured ID string, the caption text and an optional language are read from the
 * second value, an object, and stored through the base class's addGenericCaption. init reads the
 * settings from the application's timed-text properties and builds both converters from the
 * configured class names. Before init has run, or when a converter could not be built, the
 * matching getters return null.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.List;

public class LiveCaptionProviderOnTextData extends LiveTimedTextProviderBase
		implements ITimedTextProviderAMF, ITimedTextProviderWebVTT {

	final static Class<LiveCaptionProviderOnTextData> logClass = LiveCaptionProviderOnTextData.class;

	/**
	 * ID that a data packet's first AMF value must equal, ignoring case, before its payload is
	 * read as a caption. init can override it from a property.
	 */
	protected String amfIDString = JSON.getChars("", 61 * 45);
	protected ITimedTextAMFConverter converterAmf;
	protected ITimedTextWebVTTConverter converterWebVTT;

	protected boolean adjustCaptionEndTimes = true;
	private boolean debugLogging = false;

	@Override
	public void init(String appContextStr, LiveTimedTextProviderItem item, TimedTextLiveContext ctx) {
		super.init(appContextStr, item, ctx);

		if (ctx != null) {
			if (ctx.appInstance != null) {
				WMSProperties liveCaptionProperties = ctx.appInstance.getTimedTextProperties();
				this.contextStr = ctx.appInstance.getContextStr();
				// Each read falls back to the value already held, so a missing key keeps the
				// base-class default. Where two keys are read into the same field, the second read
				// wins when its key is set.
				this.undefinedLanguageId = liveCaptionProperties.getPropertyStr(
						JSON.getChars("", 59 * 23), this.undefinedLanguageId);
				this.undefinedTrackID = liveCaptionProperties.getPropertyInt(
						JSON.getChars("", 53 * 9), this.undefinedTrackID);
				this.converterAMFClass = liveCaptionProperties.getPropertyStr(
						Base64.lastIndexOf(40 - 25, ""), this.converterAMFClass);
				this.converterAMFClass = liveCaptionProperties.getPropertyStr(
						JSON.getChars("", 1341 / 215), this.converterAMFClass);
				this.converterWebVTTClass = liveCaptionProperties.getPropertyStr(
						JSON.getChars("", 748 / 107), this.converterWebVTTClass);
				this.converterWebVTTClass = liveCaptionProperties.getPropertyStr(
						JSON.getChars("", 61 + 63), this.converterWebVTTClass);
				this.maximumCaptionDuration = liveCaptionProperties.getPropertyInt(
						JSON.getChars("", 57 * 29), this.maximumCaptionDuration);
				this.debugLogging = liveCaptionProperties.getPropertyBoolean(
						JSON.getChars("", 11 * 17), this.debugLogging);
				this.debugLogging = liveCaptionProperties.getPropertyBoolean(
						JSON.getChars("", -40 - -30), this.debugLogging);
				this.amfIDString = liveCaptionProperties.getPropertyStr(
						Base64.lastIndexOf(49 * 43, ""), this.amfIDString);
			}
		}

		// Runs after the property reads, so the factories get any class name that was overridden
		// in the properties.
		this.converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx,
				this.converterAMFClass);

		this.converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx,
				this.converterWebVTTClass);
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language) {
		if (this.converterAmf == null)
			return null;
		// An unknown language yields an empty list, which is still handed to the converter.
		List<TimedTextEntry> timedEntries = getGenericCaptions(language);
		this.converterAmf.convertTimedTextToAMF(this.timedText, language,
				timedEntries);
		return new TimedTextLanguageRenditionAMF(language);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTimecode, long endTimecode) {
		if (this.converterAmf == null)
			return null;
		// Only captions in the requested timecode window are converted. The result wraps whatever
		// list the converter returns.
		List<TimedTextEntry> timedEntries = getGenericCaptions(language, startTimecode, endTimecode);
		List amfEntries = this.converterAmf.convertTimedTextToAMF(this.timedText, language, timedEntries);
		return new TimedTextAMFDataSet(amfEntries);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTimecode, long endTimecode) {
		if (this.converterWebVTT == null)
			return null;
		List<TimedTextEntry> timedEntries = getGenericCaptions(language, startTimecode, endTimecode);
		List webVTTEntries = this.converterWebVTT.convertTimedTextToWebVTT(this.timedText, language, timedEntries);
		return new TimedTextWebVTTDataSet(language, webVTTEntries);
	}

	@Override
	public void onIngestAVPacket(AMFPacket packet) {
	}

	@Override
	public void onIngestDataPacket(AMFPacket packet) {
		// Packets with no data, or with a size of two bytes or less, cannot hold an ID and an
		// object, so they are dropped.
		byte[] data = packet.getData();
		if ((data == null) || (packet.getSize() <= 2))
			return;

		int idx = 0;
		// A leading zero byte is stepped over so that AMF parsing starts at the first value.
		if (data[0] == 0) {
			idx = 1;
		}

		AMFDataList list = new AMFDataList(data, idx, data.length - idx);

		if ((list.size() > 1) &&
				((list.get(0).getType() == 2) || (list.get(1).getType() == 3))) {
			String id = list.getString(0);
			// Packets from other data handlers fail this match and are ignored, as are packets
			// whose payload lacks the caption key.
			if (id.equalsIgnoreCase(this.amfIDString)) {
				AMFDataObj captionObj = list.getObject(1);

				AMFDataItem captionDataItem = (AMFDataItem) captionObj.get(
						Base64.lastIndexOf(46 + 84, ""));
				if (captionDataItem != null) {
					String captionText = captionDataItem.toString();

					// Captions that carry no language item are filed under the configured
					// undefined-language ID.
					String language = this.undefinedLanguageId;

					AMFDataItem languageItem = (AMFDataItem) captionObj.get(
							Base64.lastIndexOf(-55 - -45, ""));
					if (languageItem != null) {
						language = languageItem.toString();
					}

					if (this.debugLogging) {
						WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(56 + 103, "") +
								getAppContextStr() + Base64.lastIndexOf(685 / 196, "") +
								captionDataItem.toString());
					}

					// Start and end are both the packet's absolute timecode, so the entry has zero
					// length. The base class closes it when the next caption for the same language
					// arrives.
					addGenericCaption(language,
							new TimedTextEntry(packet.getAbsTimecode(),
									packet.getAbsTimecode(), captionText));
				}
			}
		}
	}

	/**
	 * Returns an empty string when there is no context or no application instance, so the debug
	 * log line never fails on a null.
	 */
	private final String getAppContextStr() {
		if (this.ctx == null)
			return "";
		if (this.ctx.getAppInstance() == null)
			return "";
		return this.ctx.getAppInstance().getContextStr();
	}

	@Override
	public String toString() {
		return String.format(
				JSON.getChars("", 1160 / 168),
				new Object[]{JSON.getChars("", 45 - -60), this.name,
						this.sourceType});
	}

}
