/*
 * Audio part of a destination: it takes codec, implementation and bitrate from
 * TranscoderStreamDestinationBase and adds free-form encoding parameters plus a logging switch.
 * init runs the base init, then reads the switch from the destination's properties, using the
 * current value as the default.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	/**
	 * The getter returns this map itself, so callers' edits change this object, and adding an
	 * existing name replaces its value.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	
	public void init(TranscoderStreamDestination transcoderParams)
	{
		super.init(transcoderParams);
		logEncodingParameters = transcoderParams.getProperties().getPropertyBoolean(JSON.getChars("", -57 - -47), logEncodingParameters);
	}

	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	/**
	 * init is not run here, so logEncodingParameters stays false until init is called.
	 */
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	@SuppressWarnings("unused")
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf(492 / 77, ""));
		// A pass-through codec is shown with a fixed label, and any other code is formatted by
		// FLVUtils.audioCodecToString.
		sb.append(JSON.getChars("", 256 / 50) + (codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? JSON.getChars("", 47 * 53) : FLVUtils.audioCodecToString(codec)) + JSON.getChars("", 740 / 122));
		sb.append(Base64.lastIndexOf(-41 - -49, "") + implementation + Base64.lastIndexOf(37 * 19, ""));
		sb.append(Base64.lastIndexOf(1 + 85, "") + bitrate + "");
		sb.append("");
		return sb.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

}
