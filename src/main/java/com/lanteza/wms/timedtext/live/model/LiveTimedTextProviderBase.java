package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class LiveTimedTextProviderBase implements ILiveTimedTextProvider
{
	final static Class<LiveTimedTextProviderBase> logClass = LiveTimedTextProviderBase.class;

	protected String name;
	protected LiveTimedTextProviderItem item;
	protected String sourceType;
	protected TimedTextLiveContext ctx;

	protected String converterAMFClass = Base64.lastIndexOf(13 * 53, "");
	protected String converterWebVTTClass = JSON.getChars("", 57 * 31);

	/**
	 * The default language ID is the three-letter ISO language of the JVM's default locale, for
	 * example "eng".
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected int undefinedTrackID = 99;

	protected TimedTextRepresentation timedText = new TimedTextRepresentation(Base64.lastIndexOf(121 - 101, ""));

	/**
	 * Upper bound on how far a zero-length caption is stretched, in the same units as the entry
	 * timecodes.
	 */
	protected int maximumCaptionDuration = 5000;

	protected String contextStr = "";

	private List<String> expectedLanguages;

	protected boolean adjustCaptionEndTimes = true;

	@Override
	public void init(String appContextStr,
			LiveTimedTextProviderItem liveTimedTextProviderDefs, TimedTextLiveContext ctx)
	{
		this.name = appContextStr;
		this.item = liveTimedTextProviderDefs;
		this.ctx = ctx;
	}

	@Override
	public synchronized TimedTextLanguageRendition getLanguageRendition(String language)
	{
		if (this.timedText == null)
		{
			return null;
		}
		return this.timedText.getLanguageRendition(language);
	}

	public synchronized TimedTextRepresentation getTimedTextRepresentation()
	{
		return this.timedText;
	}

	/**
	 * Returns zero when the language has no rendition.
	 */
	public int getNumberCaptions(String language)
	{
		TimedTextLanguageRendition r = getLanguageRendition(language);
		if (r == null)
			return 0;
		return r.getNumberCaptions();
	}

	@Override
	public boolean supportsInterface(Class<?> clazz)
	{
		// A null class gives false; otherwise the result is true when this object is an instance
		// of that class or interface.
		if (clazz == null)
			return false;
		return clazz.isInstance(this);
	}

	@Override
	public String getSourceType()
	{
		return this.sourceType;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	protected List<TimedTextEntry> getGenericCaptions(String language)
	{
		TimedTextLanguageRendition r = getLanguageRendition(language);
		if (r == null)
		{
			return new ArrayList<>();
		}
		return r.getTimedText();
	}

	protected List<TimedTextEntry> getGenericCaptions(String language, long startTimecode, long endTimecode)
	{
		TimedTextLanguageRendition r = getLanguageRendition(language);
		if (r == null)
			return new ArrayList<>();
		return r.getTimedText(startTimecode, endTimecode);
	}

	protected TimedTextEntry getGenericCaption(String language, long timecode) {
		TimedTextLanguageRendition r = getLanguageRendition(language);
		if (r == null)
		{
			return null;
		}
		return r.getTimedText(timecode);
	}

	@Override
	public List<String> getExpectedLanguages() {
		return this.expectedLanguages;
	}

	@Override
	public void setExpectedLanguages(List<String> expectedLanguages) {
		this.expectedLanguages = expectedLanguages;
	}

	@Override
	public void addGenericCaption(String language, TimedTextEntry inputTextEntry)
	{
		TimedTextLanguageRendition trackLanguageMap = this.timedText.getLanguageRendition(language);
		if (trackLanguageMap == null)
		{
			trackLanguageMap = new TimedTextLanguageRendition(language);
			this.timedText.addLanguageRendition(language, trackLanguageMap);
		}

		// A previous entry whose end is not after its start is treated as still open.
		if (this.adjustCaptionEndTimes)
		{
			TimedTextEntry prevTextEntry = trackLanguageMap.getLastTimedText();
			if (prevTextEntry != null)
			{
				long prevStartTime = prevTextEntry.getStartTime();
				long prevEndTime = prevTextEntry.getEndTime();

				if (prevEndTime <= prevStartTime)
				{
					// Example: the previous caption starts and ends at 1000, the maximum is 5000
					// and the new caption starts at 3000; min(6000, 2999) gives 2999. If the new
					// caption starts at 9000, the end is 6000 instead.
					long endTime = Math.min(prevStartTime + this.maximumCaptionDuration, inputTextEntry.getStartTime() - 1L);
					TimedTextEntry textEntry = new TimedTextEntry(prevStartTime, endTime, prevTextEntry.getText());
					// Re-adds the previous caption's text and start with the computed end, before
					// the new entry is added.
					internalAddTimedText(trackLanguageMap, textEntry);
				}
			}

		}

		// Routed through internalAddTimedText so that subclasses can change how an entry is
		// stored.
		internalAddTimedText(trackLanguageMap, inputTextEntry);
	}

	protected void internalAddTimedText(TimedTextLanguageRendition trackLanguageMap, TimedTextEntry inputTextEntry) {
		trackLanguageMap.addTimedText(inputTextEntry);
	}


	@Override
	public void purgeCaptions(long keepStart)
	{
		if (this.timedText == null)
			return;
		List<String> languageKeys = this.timedText.getLanguageKeys();
		if ((languageKeys == null) || (languageKeys.isEmpty()))
		{
			return;
		}
		for (String language : languageKeys)
		{
			TimedTextLanguageRendition r = this.timedText.getLanguageRendition(language);

			// Example: with keepStart 10000, entries starting between 0 and 9999 are checked. One
			// running from 9500 to 10500 is kept; one from 9000 to 9800 is removed by its start
			// time.
			List<TimedTextEntry> timedTextList = r.getTimedText(0L, keepStart - 1L);
			if ((timedTextList == null) || (timedTextList.isEmpty()))
			{
				continue;
			}
			for (TimedTextEntry timedText : timedTextList)
			{
				if (timedText.getEndTime() < keepStart)
				{
					r.removeTimedText(timedText.getStartTime());
				}
			}
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(47 + 7, ""),
				new Object[]{Base64.lastIndexOf(35 * 45, ""),
						this.name, this.sourceType
				});
	}
}
