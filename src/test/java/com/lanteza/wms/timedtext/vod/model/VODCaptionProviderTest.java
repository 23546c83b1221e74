/*
 * Tests two paths of the VOD caption providers: asking for AMF timed text in a language that has
 * no converted captions, and looking for a companion caption file when the registered reader
 * fails. The first test gives each of five provider types AMF for "eng" only and asks for "fra"
 * between 0 and 1000. The second registers FailingReader in a test host's media reader definitions
 * and initialises an SRT provider for movie.mp4. It then expects getCompanionCaptionFile to return
 * null.
 */
package com.lanteza.wms.timedtext.vod.model;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import org.junit.Test;

public class VODCaptionProviderTest
{
	/** A caption file reader whose exists() fails. */
	public static class FailingReader extends TimedTextReaderBase
	{
		/**
		 * Throws instead of answering, so any caller of exists() meets an exception rather than a
		 * false result.
		 */
		public boolean exists() { throw new IllegalStateException("unreadable"); }
		public void setProperties(WMSProperties properties) { }
		public boolean hasValidContents() { return false; }
		public TimedTextRepresentation getTimedText() { return null; }
	}

	@Test
	public void amfForLanguageWithoutConvertedCaptionsIsEmpty()
	{
		VODCaptionProviderSCC scc = new VODCaptionProviderSCC();
		scc.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		assertTrue(scc.getTimedTextAMF("fra", 0, 1000).isEmpty());
		VODCaptionProviderSRT srt = new VODCaptionProviderSRT();
		srt.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		assertTrue(srt.getTimedTextAMF("fra", 0, 1000).isEmpty());
		VODCaptionProviderTTML ttml = new VODCaptionProviderTTML();
		ttml.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		assertTrue(ttml.getTimedTextAMF("fra", 0, 1000).isEmpty());
		VODCaptionProviderWebVTT vtt = new VODCaptionProviderWebVTT();
		vtt.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		assertTrue(vtt.getTimedTextAMF("fra", 0, 1000).isEmpty());
		VODCaptionProviderMP4_3GPP mp4 = new VODCaptionProviderMP4_3GPP();
		mp4.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		assertTrue(mp4.getTimedTextAMF("fra", 0, 1000).isEmpty());
	}

	@Test
	public void readerFailingOnLastExtensionIsNotKept()
	{
		StreamTestHost host = new StreamTestHost(".");
		host.mediaReaders.getMediaReaderDefs().put("", new MediaReaderItem("", FailingReader.class.getName()));
		VODCaptionProviderSRT provider = new VODCaptionProviderSRT();
		provider.init("srt", new VODTimedTextProviderItem("srt", "file", null), null,
				new TimedTextMediaReaderContext(null, "file", host.appInstance, ".", "movie.mp4", "mp4", null, null));
		assertNull(provider.getCompanionCaptionFile());
	}
}
