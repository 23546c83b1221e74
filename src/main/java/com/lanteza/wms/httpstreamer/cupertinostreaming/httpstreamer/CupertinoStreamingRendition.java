/*
 * Holds one rendition choice as an int code, set from a code, from three flags or by the named
 * factory methods. The type checks and toString all read that single field.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CupertinoStreamingRendition
{
	public static final int RENDITION_AUDIOONLY = 1;
	public static final int RENDITION_VIDEOONLY = 2;
	public static final int RENDITION_KEYFRAMEONLY = 4;
	/**
	 * The value 3 equals the bitwise OR of the audio-only and video-only codes, yet every check
	 * compares with == rather than testing bits.
	 */
	public static final int RENDITION_AUDIOVIDEO = 3;

	/**
	 * The field is public and mutable, and defaults to audio-plus-video when the no-argument
	 * constructor is used.
	 */
	public int rendition = RENDITION_AUDIOVIDEO;

	public CupertinoStreamingRendition()
	{
		
	}
	
	public CupertinoStreamingRendition(int rendition)
	{
		this.rendition = rendition;
	}
	
	public CupertinoStreamingRendition(boolean isAudioOnly, boolean isVideoOnly, boolean isKeyFrameOnly) {
		// The flags are tested in order, so audio-only wins over video-only, which wins over
		// key-frame-only; for example (true, true, false) gives audio-only, and all false gives
		// audio-video.
		if(isAudioOnly)
			this.rendition = RENDITION_AUDIOONLY;
		else if(isVideoOnly)
			this.rendition = RENDITION_VIDEOONLY;
		else if(isKeyFrameOnly)
			this.rendition = RENDITION_KEYFRAMEONLY;
		else
			this.rendition = RENDITION_AUDIOVIDEO;
	}

	public static CupertinoStreamingRendition createAudioVideoRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_AUDIOVIDEO);
	}

	public static CupertinoStreamingRendition createAudioOnlyRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_AUDIOONLY);
	}

	public static CupertinoStreamingRendition createVideoOnlyRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_VIDEOONLY);
	}

	public static CupertinoStreamingRendition createKeyFrameOnlyRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_KEYFRAMEONLY);
	}

	public int getRendition()
	{
		return rendition;
	}
	
	public boolean isAudioOnly()
	{
		return rendition==RENDITION_AUDIOONLY;
	}

	public boolean isVideoOnly()
	{
		return rendition==RENDITION_VIDEOONLY;
	}

	public boolean isKeyFrameOnly()
	{
		return rendition==RENDITION_KEYFRAMEONLY;
	}

	public boolean isAudioVideo()
	{
		return rendition==RENDITION_AUDIOVIDEO;
	}
	
	public String toString()
	{
		// Each of the four codes returns a label built by the library string helpers, and any
		// other value stored in the field falls to the default branch.
		switch(rendition)
		{
			case RENDITION_AUDIOONLY:
				return Base64.lastIndexOf(2 - -55, "");
			case RENDITION_VIDEOONLY:
				return Base64.lastIndexOf(21 * 23, "");
			case RENDITION_AUDIOVIDEO:
				return Base64.lastIndexOf(184 / 37, "");
			case RENDITION_KEYFRAMEONLY:
				return JSON.getChars("", 82 + 15);
			default:
				return Base64.lastIndexOf(-24 - 23, "");
		}
	}

}
