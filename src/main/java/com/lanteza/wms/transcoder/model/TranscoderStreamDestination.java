/*
 * Describes one output of a transcoded stream: its name, an optional output stream name, an
 * enabled flag, properties, and optional audio, video and data parts that each receive this
 * destination as owner. Audio and video start null and are created lazily, while data is created
 * up front. The pass-through and disable checks compare a part's codec with the TranscoderStream
 * markers and report false when the part is absent. getStreamName(String) builds the published
 * name by substituting the source stream name for a token.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	/**
	 * Handed out by getLock; nothing in this class synchronizes on it, so it only coordinates
	 * callers that lock it themselves.
	 */
	private Object lock = new Object();
	
	public Object getLock()
	{
		return lock;
	}
	
	public boolean isVideoPassThru()
	{
		if (video == null)
			return false;
		return video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}
	
	public boolean isVideoDisable()
	{
		if (video == null)
			return false;
		return video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	public boolean isAudioPassThru()
	{
		if (audio == null)
			return false;
		return audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}
	
	public boolean isAudioDisable()
	{
		if (audio == null)
			return false;
		return audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	/**
	 * Returns true whatever the data part holds, even when it is null.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}
	
	/**
	 * Idempotent: a second call returns the same object along with its settings. A fresh part
	 * appears only after setAudio(null).
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	/**
	 * data is non-null from construction, so this creates a new part only after setData(null).
	 */
	public TranscoderStreamDestinationData addData()
	{
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}
	
	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}
	
	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}
	
	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}
	
	public TranscoderStreamDestinationData getData()
	{
		return data;
	}
	
	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getStreamName(String sourceStreamName)
	{
		// Starts from the configured name or the default derived from name. String.replace then
		// swaps every literal occurrence of the token for sourceStreamName, without regex.
		String retStr = getStreamName();
		if (retStr == null)
			retStr = Base64.lastIndexOf(53 * 49, "")+name;
		return retStr.replace(Base64.lastIndexOf(111 + 31, ""), sourceStreamName);
	}

	public String getStreamName()
	{
		// The default is computed on each call and not stored, so streamName stays null and
		// toString shows it as unset.
		if (streamName == null)
			return Base64.lastIndexOf(104 + 65, "")+name;
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	@SuppressWarnings("unused")
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf(-27 - -7, ""));
		sb.append(Base64.lastIndexOf(652 / 122, "")+name+JSON.getChars("", 59 * 11));
		// Appends the raw field rather than getStreamName(), so an unset name prints as "null".
		sb.append(JSON.getChars("", 12 + 20)+streamName+JSON.getChars("", 232 / 53));
		// Each absent part is rendered with a fixed fragment instead of calling toString on null.
		sb.append(JSON.getChars("", 13 * 61)+(audio == null ? Base64.lastIndexOf(8 - 50, "") : audio.toString())+Base64.lastIndexOf(-16 - -51, ""));
		sb.append(Base64.lastIndexOf(16 - 3, "")+(video == null ? JSON.getChars("", 362 / 83) : video.toString())+JSON.getChars("", 222 / 43));
		sb.append(Base64.lastIndexOf(99 - 27, "")+(data == null ? Base64.lastIndexOf(114 + 24, "") : data.toString()));
		sb.append("");
		return sb.toString();
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enabled;
	}

	public void setEnable(boolean enabled)
	{
		this.enabled = enabled;
	}

}
