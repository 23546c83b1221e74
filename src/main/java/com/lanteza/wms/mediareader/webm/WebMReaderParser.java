/*
 * Walks the EBML elements of a WebM buffer, descending into Segment and Tracks and handing each
 * TrackEntry to parseTrackEntry, which reads the entry's children into local values; Video and
 * Audio children are read by their own loops. Once an entry is read, the context's listener gets
 * onTrack, then onTrackVideo and onTrackAudio when those children were present. Every loop ends a
 * child by seeking to its end, so unknown or partly read elements are skipped.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

import java.nio.charset.StandardCharsets;

/**
 * Reads the track entries (Tracks element, or TrackEntry elements alone) of a WebM buffer and tells the
 * context's listener about each track, its video and its audio settings.
 */
public class WebMReaderParser
{
	public static void parseTracks(WebMRandomAccessReaderBuffer in, WebMReaderContext context, long len)
	{
		// Positions are relative to the buffer range, and the end is kept within it even when len
		// runs past.
		long end = Math.min(in.getFilePointer() + len, in.length());
		while (in.getFilePointer() < end)
		{
			long segOffset = in.getFilePointer();
			long id = in.readId();
			long size = in.readSize();
			if (id < 0)
				break;
			// An unknown size (-1) lets the element run to the end of the parsed range.
			long dataEnd = size < 0 ? end : Math.min(in.getFilePointer() + size, end);
			// Without a seek the next read starts at the first child, so these containers are
			// entered rather than skipped.
			if (id == WebMConstants.MATROSKA_ID_TRACKS || id == WebMConstants.MATROSKA_ID_SEGMENT)
				continue; // go into the children
			if (id == WebMConstants.MATROSKA_ID_TRACKENTRY)
				parseTrackEntry(in, context, segOffset, dataEnd);
			// Any other element, and a TrackEntry once read, is passed over by jumping to its end.
			in.seek(dataEnd);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer in, WebMReaderContext context, long segOffset, long end)
	{
		long uid = 0;
		byte[] flags = new byte[3];
		// Enabled, default and lacing stay 1 when the entry lacks those elements.
		flags[0] = 1; // enabled
		flags[1] = 1; // default
		flags[2] = 1; // lacing
		long duration = 0;
		String codecID = null;
		String codecName = null;
		byte[] codecData = null;
		long[] video = null;
		double[] audio = null;

		while (in.getFilePointer() < end)
		{
			long id = in.readId();
			long size = in.readSize();
			if (id < 0 || size < 0)
				break;
			// Each child's end is found before the child is read, so the seek below lands on the
			// next child whatever was consumed.
			long next = in.getFilePointer() + size;
			int len = (int)size;
			if (id == WebMConstants.MATROSKA_ID_TRACKUID)
				uid = in.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_TRACKFLAGENABLED)
				flags[0] = (byte)in.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_TRACKFLAGDEFAULT)
				flags[1] = (byte)in.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_TRACKFLAGLACING)
				flags[2] = (byte)in.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION)
				duration = in.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_CODECID)
				codecID = new String(in.readBytes(len), StandardCharsets.UTF_8);
			else if (id == WebMConstants.MATROSKA_ID_CODECNAME)
				codecName = new String(in.readBytes(len), StandardCharsets.UTF_8);
			else if (id == WebMConstants.MATROSKA_ID_CODECPRIVATE)
				codecData = in.readBytes(len);
			else if (id == WebMConstants.MATROSKA_ID_TRACKVIDEO)
				video = parseVideo(in, next);
			else if (id == WebMConstants.MATROSKA_ID_TRACKAUDIO)
				audio = parseAudio(in, next);
			in.seek(next);
		}

		WebMReaderParserNotifyBase listener = context.getParserListener();
		// Without a listener the entry is read but reported to no one.
		if (listener == null)
			return;
		listener.onTrack(segOffset, uid, flags, duration, codecID, codecName, codecData);
		if (video != null)
		{
			// A display size wins when set: pixel 1280x720 with display 1920x0 gives width 1920
			// and height 720.
			long width = video[2] > 0 ? video[2] : video[0];
			long height = video[3] > 0 ? video[3] : video[1];
			long[] boundingBox = {video[4], video[5], video[6], video[7]};
			// Bits of 0, left when no FrameRate element was read, give 0.0.
			double frameRate = Double.longBitsToDouble(video[8]);
			listener.onTrackVideo(segOffset, uid, width, height, boundingBox, frameRate, true);
		}
		if (audio != null)
			listener.onTrackAudio(audio[0], audio[1], (long)audio[2], (long)audio[3]);
	}

	// pixel width, height, display width, height, crop bottom, top, left, right, frame rate (double bits)
	private static long[] parseVideo(WebMRandomAccessReaderBuffer in, long end)
	{
		// The frame rate is kept as double bits so that all nine values fit in one long array.
		long[] video = new long[9];
		while (in.getFilePointer() < end)
		{
			long id = in.readId();
			long size = in.readSize();
			if (id < 0 || size < 0)
				break;
			long next = in.getFilePointer() + size;
			int len = (int)size;
			if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH)
				video[0] = in.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT)
				video[1] = in.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH)
				video[2] = in.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT)
				video[3] = in.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPB)
				video[4 + WebMConstants.PIXELCROP_BOTTOM] = in.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPT)
				video[4 + WebMConstants.PIXELCROP_TOP] = in.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPL)
				video[4 + WebMConstants.PIXELCROP_LEFT] = in.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPR)
				video[4 + WebMConstants.PIXELCROP_RIGHT] = in.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOFRAMERATE)
				video[8] = Double.doubleToLongBits(in.readFloat(len));
			in.seek(next);
		}
		return video;
	}

	// sampling frequency, output sampling frequency, channels, bit depth
	private static double[] parseAudio(WebMRandomAccessReaderBuffer in, long end)
	{
		// Defaults when absent: 8000 Hz, output frequency 0, one channel, bit depth 0.
		double[] audio = {8000.0, 0.0, 1, 0};
		while (in.getFilePointer() < end)
		{
			long id = in.readId();
			long size = in.readSize();
			if (id < 0 || size < 0)
				break;
			long next = in.getFilePointer() + size;
			int len = (int)size;
			if (id == WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ)
				audio[0] = in.readFloat(len);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOOUTSAMPLINGFREQ)
				audio[1] = in.readFloat(len);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOCHANNELS)
				audio[2] = in.readUnsigned(len);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOBITDEPTH)
				audio[3] = in.readUnsigned(len);
			in.seek(next);
		}
		return audio;
	}
}
