/*
 * Holds one rendition's stream description (name, numeric type, bitrates, codec ids, frame size,
 * play window, language, title and an optional property map) and renders it as a debug string via
 * toString or as a markup fragment via toSMILString. Every accessor synchronizes on the lock
 * field, which MediaListSegment.addRendition replaces with the segment's own lock, so a segment
 * and all its renditions share one monitor. Derived values, such as the effective bitrate and the
 * combined codec id, are computed on each call from the stored fields rather than kept in sync.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

public class MediaListRendition
{
	/**
	 * Monitor for every synchronized block in this class; MediaListSegment.addRendition swaps it
	 * for the segment's lock, so a lock obtained through getLock before that point is no longer
	 * the one in use afterwards.
	 */
	protected Object lock = new Object();

	/**
	 * Back-link set by MediaListSegment.addRendition when the rendition joins a segment.
	 */
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;

	protected String name = Base64.lastIndexOf(43 * 23, "");
	/**
	 * Defaults to 9, which getTypeAsString maps to its own label; toSMILString gives 8 and 18
	 * their own encType and every other value the default.
	 */
	protected int type = 9;
	/**
	 * -1 marks an unset bitrate; getBitrateTotal and toSMILString treat any value of zero or below
	 * as absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected boolean wowzaVideoOnly = false;
	protected boolean wowzaKeyFrameOnly = false;
	protected int width = 0;
	protected int height = 0;
	protected long playStart = 0;
	/**
	 * -1 means no duration; toSMILString writes start and duration only when they are positive,
	 * converting from milliseconds.
	 */
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	/**
	 * Written by toSMILString only when non-empty; title is not written by either string method.
	 */
	private String language = null; 
	private String title = null;

	/**
	 * Concatenates every field in a fixed order, with separator text from the helper lookups
	 * between them; null fields print as null through string concatenation. The property section
	 * is added only when the map exists and is non-empty.
	 */
	public String toString()
	{
		StringBuffer outBuf = new StringBuffer();

		outBuf.append(Base64.lastIndexOf(38 - 2, ""));
		outBuf.append(JSON.getChars("", 30 + 116) + name + JSON.getChars("", -12 - 2));
		outBuf.append(JSON.getChars("", 11 * 33) + getTypeAsString() + Base64.lastIndexOf(753 / 160, ""));

		outBuf.append(JSON.getChars("", 42 + 45) + bitrateTotal + "");
		outBuf.append(Base64.lastIndexOf(333 / 67, "") + bitrateAudio + "");
		outBuf.append(Base64.lastIndexOf(51 * 15, "") + bitrateVideo + "");
		outBuf.append(JSON.getChars("", 90 - 72) + videoCodecId + "");
		outBuf.append(Base64.lastIndexOf(25 * 27, "") + audioCodecId + "");
		outBuf.append(Base64.lastIndexOf(53 * 11, "") + wowzaAudioOnly + "");

		outBuf.append(JSON.getChars("", 517 / 113) + width + "");
		outBuf.append(Base64.lastIndexOf(-23 - -35, "") + height + "");
		outBuf.append(Base64.lastIndexOf(33 * 3, "") + playStart + "");
		outBuf.append(JSON.getChars("", 127 - 112) + playDuration + "");
		outBuf.append(JSON.getChars("", 123 + 21) + playSeek + "");
		outBuf.append(Base64.lastIndexOf(61 * 59, "") + vodTranscodeNGRP + Base64.lastIndexOf(55 * 27, ""));

		if (properties != null && !properties.isEmpty())
		{
			outBuf.append(JSON.getChars("", -60 - 24));
			Iterator<String> it = properties.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				Object val = properties.get(key);
				outBuf.append(key + Base64.lastIndexOf(918 / 141, "") + (val == null ? Base64.lastIndexOf(31 * 63, "") : ("" + val.toString() + "")) + "");
			}

			outBuf.append(JSON.getChars("", 22 - 15));
		}

		outBuf.append("");

		return outBuf.toString();
	}

	/**
	 * Builds this rendition's fragment: an opening piece with encType and whichever attributes are
	 * set, then optional pieces for audio and video bitrate, codec ids, the audio-only flag and
	 * vodTranscodeNGRP, then a closing piece that repeats encType.
	 */
	public String toSMILString()
	{
		StringBuffer outBuf = new StringBuffer();

		// encType follows type: 8 and 18 each get their own text, and any other value keeps the
		// default.
		String encType = Base64.lastIndexOf(13 * 37, "");
		if (type == 8)
			encType = Base64.lastIndexOf(91 - 44, "");
		else if (type == 18)
			encType = JSON.getChars("", 45 - 44);

    	String nameStr = "";
    	if (name != null)
    		nameStr = JSON.getChars("", 39 * 57) + name + "";
    	
    	String startStr = "";
    	// Milliseconds become seconds as a double, so playStart 1500 writes 1.5; zero or a
    	// negative value omits the attribute.
    	if (playStart > 0)
    		startStr = Base64.lastIndexOf(42 + 72, "") + ((double)playStart) / 1000 + "";

    	String durationStr = "";
    	if (playDuration > 0)
    		durationStr = JSON.getChars("", 25 * 13) + ((double)playDuration) / 1000 + "";
    		
    	String bitrateStr = "";
    	// Uses the derived total rather than the raw field, so a rendition with only audio 64000
    	// and video 800000 set still writes 864000.
    	if (getBitrateTotal() > 0)
    		bitrateStr = Base64.lastIndexOf(34 + 43, "") + getBitrateTotal() + "";

    	String langStr = "";
    	if (!StringUtils.isEmpty(getLanguage())) {
    		langStr = JSON.getChars("", 45 * 17) + getLanguage() + "";
    	}
    	
		String wxhStr = "";
		// Both dimensions must be positive; a width with height 0 writes neither.
		if (width > 0 && height > 0)
		{
			wxhStr = JSON.getChars("", 44 + 6) + width + JSON.getChars("", 23 * 19) + height + "";
		}

		outBuf.append(JSON.getChars("", 619 / 143) + encType + nameStr + startStr + durationStr + bitrateStr + wxhStr + langStr + Base64.lastIndexOf(7 * 31, ""));
		if (getBitrateAudio() > 0)
			outBuf.append(JSON.getChars("", 57 - -7) + getBitrateAudio() + Base64.lastIndexOf(39 * 29, ""));
		if (getBitrateVideo() > 0)
			outBuf.append(Base64.lastIndexOf(212 / 41, "") + getBitrateVideo() + Base64.lastIndexOf(1337 / 246, ""));
		if (videoCodecId != null)
			outBuf.append(Base64.lastIndexOf(-17 - -32, "") + videoCodecId + JSON.getChars("", 704 / 113));
		if (audioCodecId != null)
			outBuf.append(JSON.getChars("", -23 - -20) + audioCodecId + Base64.lastIndexOf(97 + 3, ""));
		if (wowzaAudioOnly)
			outBuf.append(JSON.getChars("", 293 / 84));
		if (vodTranscodeNGRP != null)
			outBuf.append(JSON.getChars("", 17 * 35) + vodTranscodeNGRP + Base64.lastIndexOf(39 * 21, ""));
		outBuf.append(JSON.getChars("", 769 / 119) + encType + Base64.lastIndexOf(-7 - -28, ""));

		return outBuf.toString();
	}

	/**
	 * Maps type 8, 9 and 18 to three labels; any other code keeps the default label.
	 */
	public String getTypeAsString()
	{
		String typeStr = Base64.lastIndexOf(584 / 114, "");
		switch (type)
		{
			case 8:
				typeStr = JSON.getChars("", 17 * 45);
				break;
			case 9:
				typeStr = JSON.getChars("", 1021 / 156);
				break;
			case 18:
				typeStr = JSON.getChars("", -56 - 46);
				break;
		}

		return typeStr;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
		MediaListSegment ret = null;
		synchronized (lock)
		{
			ret = this.mediaListSegment;
		}
		return ret;
	}

	public void setMediaListSegment(MediaListSegment mls)
	{
		synchronized (lock)
		{
			this.mediaListSegment = mls;
		}
	}

	public WMSProperties getProperties()
	{
		WMSProperties ret = null;
		synchronized (lock)
		{
			ret = properties;
		}
		return ret;
	}

	/**
	 * With allocate true, creates the map under the lock on the first call so concurrent callers
	 * get the same instance; with false, the result may be null.
	 */
	public WMSProperties getProperties(boolean allocate)
	{
		WMSProperties ret = null;
		synchronized (lock)
		{
			if (allocate && properties == null)
				properties = new WMSProperties();
			ret = properties;
		}
		return ret;
	}

	/**
	 * Picks the effective bitrate. Audio-only renditions prefer bitrateAudio, then bitrateTotal.
	 * Otherwise bitrateTotal wins, then audio plus video when both are positive, then whichever
	 * single one is positive. For example, total -1, audio 64000 and video 800000 give 864000;
	 * with wowzaAudioOnly set, audio 64000 and total 500000 give 64000. The result is 0 when no
	 * applicable value is positive.
	 */
	public int getBitrateTotal()
	{
		int bitrate = 0;
		synchronized (lock)
		{
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					bitrate = bitrateAudio;
				else if (bitrateTotal > 0)
					bitrate = bitrateTotal;
			}
			else
			{
				if (bitrateTotal > 0)
					bitrate = bitrateTotal;
				else if (bitrateAudio > 0 && bitrateVideo > 0)
					bitrate = bitrateAudio + bitrateVideo;
				else if (bitrateAudio > 0)
					bitrate = bitrateAudio;
				else if (bitrateVideo > 0)
					bitrate = bitrateVideo;
			}
		}

		return bitrate;
	}

	public void setBitrateTotal(int bitrate)
	{
		synchronized (lock)
		{
			bitrateTotal = bitrate;
		}
	}

	public int getBitrateAudio()
	{
		synchronized (lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrate)
	{
		synchronized (lock)
		{
			this.bitrateAudio = bitrate;
		}
	}

	public int getBitrateVideo()
	{
		synchronized (lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrate)
	{
		synchronized (lock)
		{
			bitrateVideo = bitrate;
		}
	}

	public String getVideoCodecId()
	{
		synchronized (lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized (lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * Returns the video id followed directly by the audio id when both are set, the one that is
	 * set otherwise, and null when neither is.
	 */
	public String getCodecId()
	{
		String ret = null;
		synchronized (lock)
		{
			if (audioCodecId != null && videoCodecId != null)
			{
				ret = videoCodecId + "" + audioCodecId;
			}
			else if (audioCodecId != null)
			{
				ret = audioCodecId;
			}
			else if (videoCodecId != null)
			{
				ret = videoCodecId;
			}
		}

		return ret;
	}

	public String getAudioCodecId()
	{
		synchronized (lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized (lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized (lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized (lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized (lock)
		{
			return type;
		}
	}

	public void setType(int type)
	{
		synchronized (lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized (lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized (lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized (lock)
		{
			return height;
		}
	}

	public void setHeight(int height)
	{
		synchronized (lock)
		{
			this.height = height;
		}
	}

	/**
	 * Sets both dimensions inside one lock, so a concurrent getSize never sees a new width paired
	 * with an old height.
	 */
	public void setSize(int width, int height)
	{
		synchronized (lock)
		{
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Returns a fresh two-element array [width, height], read together under the lock; changing
	 * the array does not affect the rendition.
	 */
	public int[] getSize()
	{
		int[] ret = new int[2];

		synchronized (lock)
		{
			ret[0] = width;
			ret[1] = height;
		}

		return ret;
	}

	public long getPlayStart()
	{
		synchronized (lock)
		{
			return playStart;
		}
	}

	public void setPlayStart(long playStart)
	{
		synchronized (lock)
		{
			this.playStart = playStart;
		}
	}

	public long getPlayDuration()
	{
		synchronized (lock)
		{
			return playDuration;
		}
	}

	public void setPlayDuration(long playDuration)
	{
		synchronized (lock)
		{
			this.playDuration = playDuration;
		}
	}

	public long getPlaySeek()
	{
		synchronized (lock)
		{
			return playSeek;
		}
	}

	public void setPlaySeek(long playSeek)
	{
		synchronized (lock)
		{
			this.playSeek = playSeek;
		}
	}

	public String getVODTranscodeNGRP()
	{
		synchronized (lock)
		{
			return vodTranscodeNGRP;
		}
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		synchronized (lock)
		{
			this.vodTranscodeNGRP = vodTranscodeNGRP;
		}
	}
	
	public void setLanguage(String language)
	{
		synchronized (lock)
		{
			this.language = language;
		}
	}

	public String getLanguage()
	{
		synchronized (lock)
		{
			return language;
		}
	}	

	/**
	 * Static helper that splits on commas, trims each piece and drops empty ones, so " en, ,fr "
	 * yields [en, fr]. A null or empty input yields an empty list, not null.
	 */
	public static ArrayList<String> parseCommaSeparatedLanguages(String str)
	{
		ArrayList<String> langs = new ArrayList<String>();
		if (com.lanteza.util.StringUtils.isEmpty(str))
		{
			return langs;
		}
		String[] langStrs = str.split(",");

		for (int i=0; i<langStrs.length; i++) {
			String lang = langStrs[i].trim();
			if (!StringUtils.isEmpty(lang))
				langs.add(lang);
		}
		return langs;
	}
	
	public boolean isWowzaVideoOnly()
	{
		synchronized (lock)
		{
			return wowzaVideoOnly;
		}
	}

	public void setWowzaVideoOnly(boolean wowzaVideoOnly)
	{
		synchronized (lock)
		{
			this.wowzaVideoOnly = wowzaVideoOnly;
		}
	}

	public boolean isWowzaKeyFrameOnly()
	{
		synchronized (lock)
		{
			return wowzaKeyFrameOnly;
		}
	}

	public void setWowzaKeyFrameOnly(boolean wowzaKeyFrameOnly)
	{
		synchronized (lock)
		{
			this.wowzaKeyFrameOnly = wowzaKeyFrameOnly;
		}
	}
	
	public String getTitle()
	{
		synchronized (lock)
		{
			return title;
		}
	}

	public void setTitle(String title)
	{
		synchronized (lock)
		{
			this.title = title;
		}
	}

}
