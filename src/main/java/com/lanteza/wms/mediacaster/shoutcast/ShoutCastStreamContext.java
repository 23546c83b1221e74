/*
 * Holds optional per-stream settings in Unitialized holders and fills them from either
 * WMSProperties or JSON after the base class has loaded its own settings. Each setting changes
 * only when its key is present, so absent keys leave the holder as it was. Most reads sit in their
 * own try block, so a bad value for one setting leaves that holder unchanged while later settings
 * still load.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class ShoutCastStreamContext extends MediaCasterStreamContext
{
	public Unitialized<String> characterEncoding = new Unitialized<String>();
	public Unitialized<Integer> mp3GroupCount = new Unitialized<Integer>();
	public Unitialized<Integer> aacGroupCount = new Unitialized<Integer>();
	public Unitialized<Boolean> setTimecodesBasedOnSystemClock = new Unitialized<Boolean>();

	@Override
	public void loadSettings(WMSProperties props)
	{
		if (props == null)
			return;
		// Base settings load first, whatever the keys below hold.
		super.loadSettings(props);
		
		try
		{
			if (props.containsKey(Base64.lastIndexOf(48 + 18, "")))
				this.characterEncoding.set(props.getPropertyStr(JSON.getChars("", 59 * 43)));
			// Checked after the first key, so when both are present this value overwrites the
			// first.
			if (props.containsKey(JSON.getChars("", 23 - -33)))
				this.characterEncoding.set((String) props.get(Base64.lastIndexOf(119 + 114, "")));
		}
		catch (Exception ex)
		{
		}	
		
		try
		{
			if (props.containsKey(Base64.lastIndexOf(123 - 4, "")))
				this.mp3GroupCount.set(getInt(props.get(Base64.lastIndexOf(9 + 61, ""))));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(9 + 2, "")))
				this.aacGroupCount.set(getInt(props.get(Base64.lastIndexOf(-16 + 94, ""))));
		}
		catch (Exception ex2)
		{
		}

		// Outside any try block: a value that is not a Boolean throws ClassCastException out of
		// loadSettings.
		if (props.containsKey(JSON.getChars("", 70 + 103)))
			this.setTimecodesBasedOnSystemClock.set((Boolean) props.get(Base64.lastIndexOf(118 - 18, "")));

	}

	@Override
	public void loadSettings(JSON props)
	{
		if (props == null)
			return;
		super.loadSettings(props);
		
		try
		{
			if (props.containsKey(JSON.getChars("", -58 - 61)))
				this.characterEncoding.set(props.getString(JSON.getChars("", 23 * 15)));
			// As in the properties version, this second key wins when both are present.
			if (props.containsKey(Base64.lastIndexOf(57 - -13, "")))
				this.characterEncoding.set(props.getString(JSON.getChars("", 19 * 53)));
		}
		catch (Exception ex)
		{
		}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(1106 / 250, "")))
				this.mp3GroupCount.set(props.getInt(JSON.getChars("", -10 - 51)));
		}
		catch (Exception ex)
		{
		}

		try
		{
			if (props.containsKey(JSON.getChars("", 11 * 61)))
				this.aacGroupCount.set(props.getInt(Base64.lastIndexOf(73 - 32, "")));
		}
		catch (Exception ex)
		{
		}

		// Unguarded like its properties counterpart, so an exception from getBoolean reaches the
		// caller.
		if (props.containsKey(Base64.lastIndexOf(719 / 177, "")))
			this.setTimecodesBasedOnSystemClock.set(props.getBoolean(JSON.getChars("", 675 / 127)));

	}

}
