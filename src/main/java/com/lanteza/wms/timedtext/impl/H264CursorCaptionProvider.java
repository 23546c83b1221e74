/*
 * Exposes one language of an AMF caption provider as the data track of an H264 cursor. The
 * constructor looks up that language's rendition. Only if one exists does it swap in
 * CaptionCursor, whose positions, times and sizes all come from the rendition. When a caption
 * sample is read, dataDataToAMF builds the message from the rendition and ignores the packet bytes
 * it is handed.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

/**
 * An H264Cursor whose data track is the captions of one language from a caption provider: caption n is data
 * sample n, at its start time (milliseconds). The caption samples have no bytes in the file; dataDataToAMF
 * makes their onTextData message.
 */
public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF
{
	/**
	 * Null when the provider has no rendition for the language; CaptionCursor reads it on every
	 * call and exists only when it is set.
	 */
	private TimedTextLanguageRenditionAMF rendition = null;
	/**
	 * Used as the language of every message when non-null; when null, each caption's own language
	 * id is used instead.
	 */
	private String language = null;

	public H264CursorCaptionProvider(ITimedTextProviderAMF captionProvider, String language, QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom)
	{
		this(captionProvider, language, videoTrackAtom, audioTrackAtom, 2);
	}

	public H264CursorCaptionProvider(ITimedTextProviderAMF captionProvider, String language, QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom, int cursorType)
	{
		super(videoTrackAtom, audioTrackAtom, null, cursorType);
		this.language = language;
		this.rendition = captionProvider.getLanguageRenditionAMF(language);
		// With no rendition, dCursor stays whatever the superclass set, and dataDataToAMF returns
		// null for every sample.
		if (rendition != null)
			dCursor = new CaptionCursor();
		// Called last, once dCursor already holds the caption cursor when there is one.
		select();
	}

	private class CaptionCursor extends QTMediaCursor
	{
		/**
		 * Current caption index. It can reach getSampleCount() (one past the last caption) or drop
		 * below 0 through movePrevSample; isAtEnd reports both as the end.
		 */
		private long sample = 0;

		public long getSampleCount()
		{
			// Read from the rendition on each call, so the count follows the rendition rather than
			// being fixed here.
			return rendition.getNumberCaptions();
		}

		public long getSample()
		{
			return sample;
		}

		public boolean isAtEnd()
		{
			// For a rendition with 3 captions, samples 0..2 are valid, while 3 and -1 both count
			// as at end.
			return !isValidSample(sample);
		}

		public boolean isValidSample(long s)
		{
			return s >= 0 && s < getSampleCount();
		}

		public long getTimecode()
		{
			return rendition.sampleToTimecode(sample);
		}

		/**
		 * Timecodes are already milliseconds, so the timecode is returned unchanged; the two
		 * conversions below are identities for the same reason.
		 */
		public long getTimeMillis()
		{
			return getTimecode();
		}

		public long getFileLoc()
		{
			// -1: a caption sample has no location in the file.
			return -1;
		}

		public long getSize()
		{
			return rendition.sampleToSize(sample);
		}

		public long getCTTS()
		{
			return 0;
		}

		public long getCTTSMillis()
		{
			return 0;
		}

		public long getSampleDesc()
		{
			return 0;
		}

		/**
		 * Every caption sample counts as a key frame, so any of them can be a starting point.
		 */
		public boolean isKeyFrame()
		{
			return true;
		}

		public void moveNextSample()
		{
			// Stops at getSampleCount(), so repeated calls past the last caption leave the cursor
			// at the end instead of running further.
			if (sample < getSampleCount())
				sample++;
		}

		public void movePrevSample()
		{
			// No lower bound: moving back from sample 0 gives -1, which isValidSample rejects.
			sample--;
		}

		public boolean moveToSample(long s)
		{
			// The position is stored even when invalid; the result tells the caller whether it
			// names a caption.
			sample = s;
			return isValidSample(s);
		}

		public long timecodeToSample(long tc)
		{
			return rendition.timecodeToSample(tc);
		}

		public long sampleToTimecode(long s)
		{
			return rendition.sampleToTimecode(s);
		}

		public long timecodeToTimeMillis(long tc)
		{
			return tc;
		}

		public long timeMillisToTimecode(long millis)
		{
			return millis;
		}

		/**
		 * Adds the rendition's size for each caption in turn, so the cost grows with the caption
		 * count.
		 */
		public long getTotalTrackSize()
		{
			long total = 0;
			for (long i = 0; i < getSampleCount(); i++)
				total += rendition.sampleToSize(i);
			return total;
		}
	}

	// sample: the caption's sample number (the read ahead hands the sample number here)
	public byte[] dataDataToAMF(long sample, QTAtomtrak dataTrack, byte[] dataPacket, int pos, int dLen)
	{
		// No rendition means no caption messages for any sample.
		if (rendition == null)
			return null;
		// The caption is found by the start timecode of its sample number; for sample 3 that is
		// rendition.sampleToTimecode(3).
		TimedTextAMF caption = rendition.getTimedText(rendition.sampleToTimecode(sample));
		if (caption == null)
			return null;

		// Message layout: first the caption's text type as a string, then an object holding text,
		// trackid and language.
		AMFDataList dataList = new AMFDataList();
		AMFDataObj dataObj = new AMFDataObj();
		dataList.add(new AMFDataItem(caption.getTextType()));
		dataList.add(dataObj);
		dataObj.put("text", new AMFDataItem(caption.getText()));
		dataObj.put("trackid", new AMFDataItem(rendition.getTrackIndex()));
		// The constructor's language takes precedence over the caption's own language id.
		dataObj.put("language", new AMFDataItem(language == null ? caption.getLanguageId() : language));
		// These serialized bytes are what the data sample delivers, in place of any bytes from the
		// file.
		return dataList.serialize(0);
	}
}
