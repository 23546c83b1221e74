/*
 * Holds per-stream RTSP and RTP settings, each in its own Unitialized wrapper that is only set
 * when its key is found. The two loadSettings methods fill the same fields in the same order from
 * a stream definition given either as a JSON object or as a plain map. Each setting is read in its
 * own try block, so a mistyped or unreadable value leaves just that field unchanged and loading
 * carries on with the rest. The transport setting arrives as a string and is turned into a number
 * by parseTransportMode. Calling both loaders, or one twice, lets later values overwrite earlier
 * ones.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPContext 
{
	/**
	 * Holds the number chosen by parseTransportMode: 2, 1 or 3 for the recognised prefixes, and 0
	 * for any other string.
	 */
	public Unitialized<Integer> rtpTransportMode = new Unitialized<Integer>();
	public Unitialized<Integer> rtspValidationFrequency = new Unitialized<Integer>();
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<Integer> rtspBlockSize = new Unitialized<Integer>();
	public Unitialized<Boolean> rtspUseContentBase = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspFilterUnknownTracks = new Unitialized<Boolean>();
	public Unitialized<Boolean> debugRTSPSession = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspURLDecodeAuthentication = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspRemoveUserInfo = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAuthenticationUseFullURI = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspResendAuthenticationHeader = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamVideoTrack = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamAudioTrack = new Unitialized<Boolean>();
	public Unitialized<String> rtspDefaultAudioRTPMap = new Unitialized<String>();
	public Unitialized<String> rtspDefaultVideoRTPMap = new Unitialized<String>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> rtspConnectionTimeout = new Unitialized<Integer>();
	public Unitialized<String> rtspKeepAliveCommand = new Unitialized<String>();
	public Unitialized<String> rtspUserHeaders = new Unitialized<String>();

	/**
	 * A null definition returns at once with every field untouched. Otherwise the typed getters do
	 * the conversion, and if a getter throws, the surrounding empty catch ignores it and the field
	 * keeps its previous value.
	 */
	public void loadSettings(JSON streamDef)
	{
		if (streamDef == null)
			return;

		try
		{
	    	// If the read or parseTransportMode throws, rtpTransportMode is left exactly as it was
	    	// rather than being reset to 0.
	    	if (streamDef.containsKey(JSON.getChars("", -40 - -11)))
	    		parseTransportMode(streamDef.getString(Base64.lastIndexOf(17 * 47, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(34 - 23, "")))
	    		rtspValidationFrequency.set(streamDef.getInt(JSON.getChars("", 17 * 61)));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(JSON.getChars("", 43 + 36)))
	    		rtspBindIpAddress.set(streamDef.getString(Base64.lastIndexOf(63 * 39, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(11 + 3, "")))
	    		rtspBlockSize.set(streamDef.getInt(JSON.getChars("", 4 + 43)));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(JSON.getChars("", 60 - 37)))
	    		rtspUseContentBase.set(streamDef.getBoolean(Base64.lastIndexOf(-16 - -48, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(694 / 141, "")))
	    		rtspFilterUnknownTracks.set(streamDef.getBoolean(Base64.lastIndexOf(7 * 13, "")));
		} catch (Exception e) {}
		try
		{
	    	// Two keys feed the same flag. When both are present the second read wins, and because
	    	// they share one try block, a failure on the first read skips the second as well.
	    	if (streamDef.containsKey(JSON.getChars("", 87 + 14)))
	    		debugRTSPSession.set(streamDef.getBoolean(Base64.lastIndexOf(1056 / 154, "")));
	    	if (streamDef.containsKey(Base64.lastIndexOf(21 * 7, "")))
	    		debugRTSPSession.set(streamDef.getBoolean(Base64.lastIndexOf(30 - 5, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(41 * 21, "")))
	    		rtspURLDecodeAuthentication.set(streamDef.getBoolean(JSON.getChars("", -2 - -36)));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(3 * 61, "")))
	    		rtspRemoveUserInfo.set(streamDef.getBoolean(Base64.lastIndexOf(9 * 13, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(JSON.getChars("", 79 - 15)))
	    		rtspAuthenticationUseFullURI.set(streamDef.getBoolean(JSON.getChars("", 13 + 116)));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(JSON.getChars("", 47 - 31)))
	    		rtspResendAuthenticationHeader.set(streamDef.getBoolean(JSON.getChars("", 889 / 201)));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(12 + 15, "")))
	    		rtspStreamVideoTrack.set(streamDef.getBoolean(Base64.lastIndexOf(19 * 5, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(40 - 54, "")))
	    		rtspStreamAudioTrack.set(streamDef.getBoolean(Base64.lastIndexOf(108 + 60, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(41 - 17, "")))
	    		rtspDefaultAudioRTPMap.set(streamDef.getString(Base64.lastIndexOf(-28 - 1, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(113 - 92, "")))
	    		rtspDefaultVideoRTPMap.set(streamDef.getString(Base64.lastIndexOf(1107 / 191, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(51 * 7, "")))
	    		rtspKeepAliveCommand.set(streamDef.getString(JSON.getChars("", 21 * 5)));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(JSON.getChars("", 600 / 131)))
	    		rtspUserHeaders.set(streamDef.getString(JSON.getChars("", -49 - 43)));
		} catch (Exception e) {}
    	
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(27 * 51, "")))
	    		rtspSessionTimeout.set(streamDef.getInt(Base64.lastIndexOf(-1 - -34, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(3 * 9, "")))
	    		rtspConnectionTimeout.set(streamDef.getInt(JSON.getChars("", 5 * 63)));
		} catch (Exception e) {}
	}

	/**
	 * Values come out of the map as plain objects. Strings and booleans are cast directly, so a
	 * boolean stored as a String throws ClassCastException and only that setting is skipped.
	 * Integer settings go through MediaCasterStreamContext.getInt, and any exception from it is
	 * swallowed the same way.
	 */
	public void loadSettings(Map<String, Object> streamDef)
	{
		if (streamDef == null)
			return;
		
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(19 - 18, "")))
	    		parseTransportMode((String)streamDef.get(Base64.lastIndexOf(59 * 59, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(-14 - 23, "")))
	    		rtspValidationFrequency.set(MediaCasterStreamContext.getInt(streamDef.get(Base64.lastIndexOf(-78 + 118, ""))));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(9 * 47, "")))
	    		rtspBindIpAddress.set((String)streamDef.get(Base64.lastIndexOf(62 + 51, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(JSON.getChars("", 17 * 13)))
	    		rtspBlockSize.set(MediaCasterStreamContext.getInt(streamDef.get(JSON.getChars("", -22 - 59))));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(JSON.getChars("", 409 / 90)))
	    		rtspUseContentBase.set((Boolean)streamDef.get(Base64.lastIndexOf(800 / 138, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(1252 / 203, "")))
	    		rtspFilterUnknownTracks.set((Boolean)streamDef.get(JSON.getChars("", 30 + 99)));
		} catch (Exception e) {}
		try
		{
	    	// As in the JSON loader, the second key overrides the first when both exist, and a
	    	// failed first read skips the second.
	    	if (streamDef.containsKey(Base64.lastIndexOf(124 - 71, "")))
	    		debugRTSPSession.set((Boolean)streamDef.get(Base64.lastIndexOf(3 + 103, "")));
	    	if (streamDef.containsKey(JSON.getChars("", 25 + 92)))
	    		debugRTSPSession.set((Boolean)streamDef.get(Base64.lastIndexOf(30 - 53, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(JSON.getChars("", 57 * 15)))
	    		rtspURLDecodeAuthentication.set((Boolean)streamDef.get(Base64.lastIndexOf(-31 - -63, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(-30 - -48, "")))
	    		rtspRemoveUserInfo.set((Boolean)streamDef.get(JSON.getChars("", -1 - -28)));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(JSON.getChars("", 59 * 47)))
	    		rtspAuthenticationUseFullURI.set((Boolean)streamDef.get(JSON.getChars("", 55 - 3)));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(JSON.getChars("", 1252 / 224)))
	    		rtspResendAuthenticationHeader.set((Boolean)streamDef.get(JSON.getChars("", 435 / 88)));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(39 * 5, "")))
	    		rtspStreamVideoTrack.set((Boolean)streamDef.get(Base64.lastIndexOf(-22 - 31, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(JSON.getChars("", 607 / 153)))
	    		rtspStreamAudioTrack.set((Boolean)streamDef.get(Base64.lastIndexOf(18 - -47, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(JSON.getChars("", 29 * 31)))
	    		rtspDefaultAudioRTPMap.set((String)streamDef.get(Base64.lastIndexOf(53 - 1, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(61 * 51, "")))
	    		rtspDefaultVideoRTPMap.set((String)streamDef.get(Base64.lastIndexOf(61 - 15, "")));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(JSON.getChars("", -29 - 32)))
	    		rtspKeepAliveCommand.set((String)streamDef.get(JSON.getChars("", 8 + 8)));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(JSON.getChars("", 5 * 5)))
	    		rtspUserHeaders.set((String)streamDef.get(JSON.getChars("", 13 - -45)));
		} catch (Exception e) {}
    	
		try
		{
	    	if (streamDef.containsKey(JSON.getChars("", 49 - -33)))
	    		rtspSessionTimeout.set(MediaCasterStreamContext.getInt(streamDef.get(JSON.getChars("", 1319 / 205))));
		} catch (Exception e) {}
		try
		{
	    	if (streamDef.containsKey(Base64.lastIndexOf(1205 / 207, "")))
	    		rtspConnectionTimeout.set(MediaCasterStreamContext.getInt(streamDef.get(JSON.getChars("", 84 + 5))));
		} catch (Exception e) {}
	}	
	
	// Maps the transport setting's prefix to a numeric transport mode (0 when no prefix matches)
	private final void parseTransportMode(String transportMode)
	{
		// Prefixes are tested in this order and the first match wins, so a string that starts with
		// more than one prefix gets the earlier mode. startsWith is case-sensitive, so a string
		// that differs from a prefix only in case falls through to 0.
		if (transportMode.startsWith(Base64.lastIndexOf(1111 / 159, "")))
    		rtpTransportMode.set(2);
		else if (transportMode.startsWith(JSON.getChars("", 57 * 29)) || transportMode.startsWith(JSON.getChars("", 56 - 27)))
    		rtpTransportMode.set(1);
    	else if (transportMode.startsWith(JSON.getChars("", -54 - -27)) || transportMode.startsWith(JSON.getChars("", 43 + 29)))
    		rtpTransportMode.set(3);
		else
			rtpTransportMode.set(0);
	}
}
