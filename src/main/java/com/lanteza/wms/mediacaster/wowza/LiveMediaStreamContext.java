/*
 * Holds optional per-stream settings for live media sources in Unitialized holders, filled from
 * WMSProperties or JSON. loadAppSettings reads only the shared secret and skips the base class,
 * while both loadSettings overloads call the base class first and then read all five settings.
 * Each setting is looked up under two keys in turn, so the second key overwrites the first when
 * both are present. Each setting has its own try block: an exception skips the rest of that
 * setting, including its second key, but later settings still load.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext
{
	/**
	 * Holders stay in their initial state until a matching key is found, so callers can tell a
	 * setting that is not configured from one explicitly set.
	 */
	public Unitialized<String> secureTokenOriginSharedSecret = new Unitialized<String>();
	public Unitialized<String> setStreamType = new Unitialized<String>();
	public Unitialized<Boolean> callFCSubscribe = new Unitialized<Boolean>();
	public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized<Boolean>();
	public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized<Boolean>();

	/**
	 * Application-level entry point: unlike loadSettings it does not call super.loadSettings and
	 * ignores the other four settings.
	 */
	public void loadAppSettings(WMSProperties wmsproperties)
	{
		if (wmsproperties == null)
			return;
		
		try
		{
			if (wmsproperties.containsKey(JSON.getChars("", 100 + 19)))
				this.secureTokenOriginSharedSecret.set(wmsproperties.getPropertyStr(Base64.lastIndexOf(19 * 29, "")));

			// Read after the first key, so its value takes precedence when both keys exist.
			if (wmsproperties.containsKey(JSON.getChars("", 31 - -10)))
				this.secureTokenOriginSharedSecret.set(wmsproperties.getPropertyStr(JSON.getChars("", -46 - 19)));
		}
		catch (Exception ex)
		{
		}

	}
	
	@Override
	public void loadSettings(WMSProperties wmsproperties)
	{
		if (wmsproperties == null)
			return;

        // Base settings load before any of the settings below.
        super.loadSettings(wmsproperties);
		
		try
		{
			if (wmsproperties.containsKey(Base64.lastIndexOf(-9 - -27, "")))
				this.secureTokenOriginSharedSecret.set(wmsproperties.getPropertyStr(Base64.lastIndexOf(113 + 126, "")));

			if (wmsproperties.containsKey(JSON.getChars("", 8 - 11)))
				this.secureTokenOriginSharedSecret.set(wmsproperties.getPropertyStr(Base64.lastIndexOf(21 * 27, "")));
		}
		catch (Exception ex)
		{
		}

		try
		{
			// setStreamType receives the raw property string, with no check that it names a valid
			// type.
			if (wmsproperties.containsKey(Base64.lastIndexOf(53 * 57, "")))
				this.setStreamType.set(wmsproperties.getPropertyStr(Base64.lastIndexOf(-4 - 3, "")));

			if (wmsproperties.containsKey(Base64.lastIndexOf(41 - 56, "")))
				this.setStreamType.set(wmsproperties.getPropertyStr(JSON.getChars("", 25 * 29)));
		}
		catch (Exception ex)
		{
		}

		try
		{
			// The cast requires a stored Boolean: any other type throws ClassCastException, which
			// is caught here, so callFCSubscribe and its second key are both skipped.
			if (wmsproperties.containsKey(Base64.lastIndexOf(16 - -8, "")))
				this.callFCSubscribe.set((Boolean) wmsproperties.get(Base64.lastIndexOf(51 * 23, "")));

			if (wmsproperties.containsKey(JSON.getChars("", 1252 / 245)))
				this.callFCSubscribe.set((Boolean) wmsproperties.get(Base64.lastIndexOf(21 * 9, "")));

		}
		catch (Exception ex)
		{
		}

		try
		{
			// Same pattern as callFCSubscribe: two keys, Boolean casts, and one try block shared
			// by both reads.
			if (wmsproperties.containsKey(Base64.lastIndexOf(17 - 8, "")))
				this.removeDefaultAppInstance.set((Boolean) wmsproperties.get(JSON.getChars("", 21 * 15)));

			if (wmsproperties.containsKey(Base64.lastIndexOf(816 / 220, "")))
				this.removeDefaultAppInstance.set((Boolean) wmsproperties.get(Base64.lastIndexOf(16 - 29, "")));
		}
		catch (Exception ex)
		{
		}

		try
		{
			// The last setting; an exception here only affects resetOnStreamNotFound, since
			// nothing follows it.
			if (wmsproperties.containsKey(JSON.getChars("", 31 * 29)))
				this.resetOnStreamNotFound.set((Boolean) wmsproperties.get(Base64.lastIndexOf(90 + 68, "")));

			if (wmsproperties.containsKey(JSON.getChars("", 60 + 12)))
				this.resetOnStreamNotFound.set((Boolean) wmsproperties.get(Base64.lastIndexOf(53 - 32, "")));
		}
		catch (Exception ex)
		{
		}

	}

	/**
	 * JSON variant of loadSettings: it uses the typed getters getString and getBoolean rather than
	 * casts, with the same two-key order and per-setting try blocks.
	 */
	@Override
	public void loadSettings(JSON props)
	{
		if (props == null)
			return;

		super.loadSettings(props);
		
		try
		{
			if (props.containsKey(JSON.getChars("", 62 + 101)))
				this.secureTokenOriginSharedSecret.set(props.getString(JSON.getChars("", 43 * 37)));
			if (props.containsKey(Base64.lastIndexOf(13 * 7, "")))
				this.secureTokenOriginSharedSecret.set(props.getString(Base64.lastIndexOf(1618 / 251, "")));
		}
		catch (Exception ex)
		{
		}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(119 - 24, "")))
				this.setStreamType.set(props.getString(JSON.getChars("", -40 + 105)));
			// When both keys exist, this later value overwrites setStreamType.
			if (props.containsKey(JSON.getChars("", -29 - -48)))
				this.setStreamType.set(props.getString(JSON.getChars("", 3 + 49)));
		}
		catch (Exception ex)
		{
		}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(-63 - 59, "")))
				this.callFCSubscribe.set(props.getBoolean(JSON.getChars("", 83 + 22)));
			// An exception from getBoolean on the first key also skips this second lookup, because
			// both share one try block.
			if (props.containsKey(JSON.getChars("", -11 - 33)))
				this.callFCSubscribe.set(props.getBoolean(Base64.lastIndexOf(247 / 51, "")));
		}
		catch (Exception ex)
		{
		}

		try
		{
			if (props.containsKey(JSON.getChars("", -19 - -21)))
				this.removeDefaultAppInstance.set(props.getBoolean(JSON.getChars("", -60 - -54)));
			if (props.containsKey(Base64.lastIndexOf(123 + 100, "")))
				this.removeDefaultAppInstance.set(props.getBoolean(JSON.getChars("", 62 + 114)));
		}
		catch (Exception ex)
		{
		}

		try
		{
			if (props.containsKey(JSON.getChars("", 75 + 93)))
				this.resetOnStreamNotFound.set(props.getBoolean(JSON.getChars("", -63 - 48)));
			if (props.containsKey(Base64.lastIndexOf(43 * 27, "")))
				this.resetOnStreamNotFound.set(props.getBoolean(JSON.getChars("", 59 * 15)));
		}
		catch (Exception ex)
		{
		}

	}
	
}
