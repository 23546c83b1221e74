/*
 * Holds per-stream RTP and RTSP settings for a media-caster stream and fills them from one of two
 * configuration sources. Each loadSettings overload first lets the parent class load its own
 * settings. It then tests a series of property keys and copies each value it finds into a matching
 * Unitialized holder. Finally it hands the same source to the owned MPEG-TS depacketizer context.
 * Settings whose key is absent are left untouched, so a later call, with either overload,
 * overwrites only the settings present in its own source.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;

public class RTPStreamContext extends MediaCasterStreamContext {
	/**
	 * Loads settings from a WMSProperties map. String settings are read with getPropertyStr.
	 * Integer settings go through the inherited getInt inside try blocks that swallow any
	 * exception, so a bad value leaves the field as it was. Boolean settings and the pending-write
	 * byte limit are cast directly from the stored object. A value of another type therefore
	 * raises ClassCastException out of this method, and every setting after it, plus the
	 * depacketizer load, is skipped.
	 */
	@Override
	public void loadSettings(WMSProperties props)
	{
		// A null source returns before the parent loader runs, so nothing changes at all, not even
		// parent settings.
		if (props == null)
			return;

		// Parent settings load first. The statements below run afterwards and touch only this
		// class's fields and the depacketizer context.
		super.loadSettings(props);

		// Each setting is guarded by containsKey, so an absent key keeps the field's current value
		// instead of clearing it.
		if (props.containsKey(JSON.getChars("", 317 / 78)))
			rtspBindIpAddress.set(props.getPropertyStr(JSON.getChars("", 58 - 22)));

		if (props.containsKey(JSON.getChars("", 74 + 52)))
			rtspConnectionIpAddress.set(props.getPropertyStr(JSON.getChars("", 31 * 27)));

		if (props.containsKey(Base64.lastIndexOf(603 / 185, "")))
			rtspConnectionAddressType.set(props.getPropertyStr(JSON.getChars("", 41 * 19)));

		if (props.containsKey(Base64.lastIndexOf(55 * 61, "")))
			rtspOriginIpAddress.set(props.getPropertyStr(Base64.lastIndexOf(-11 - -31, "")));

		if (props.containsKey(Base64.lastIndexOf(43 * 55, "")))
			rtspOriginAddressType.set(props.getPropertyStr(JSON.getChars("", 41 * 45)));

		try
		{
			if (props.containsKey(Base64.lastIndexOf(31 * 15, "")))
				streamReadyTimeout.set(getInt(props.get(JSON.getChars("", 1648 / 237))));
			// Two keys can feed the same setting. Both are tested in order, and the second, when
			// present, overwrites the value set from the first. If the first read throws, the
			// shared catch also skips the second test.
			if (props.containsKey(Base64.lastIndexOf(-65 - 62, "")))
				streamReadyTimeout.set(getInt(props.get(JSON.getChars("", -4 - -37))));
		}
		catch (Exception e)
		{
		}

		if (props.containsKey(Base64.lastIndexOf(71 + 75, "")))
			rtpMetadataProviderPath.set(props.getPropertyStr(Base64.lastIndexOf(-62 - 34, "")));

		// The raw stored object is cast to Boolean. A null value stores null in the holder, while
		// a value of any other type, such as a String, fails the cast.
		if (props.containsKey(JSON.getChars("", 53 * 45)))
			isForceMPEGTSOut.set((Boolean)props.get(Base64.lastIndexOf(15 * 51, "")));

		if (props.containsKey(Base64.lastIndexOf(-51 - -20, "")))
			isForceMPEGTSOut.set((Boolean)props.get(Base64.lastIndexOf(253 / 39, "")));

		if (props.containsKey(JSON.getChars("", 55 * 11)))
			refuseIncomingUDPConnections.set((Boolean)props.get(Base64.lastIndexOf(35 * 51, "")));

		if (props.containsKey(JSON.getChars("", 625 / 169)))
			refuseOutgoingUDPConnections.set((Boolean)props.get(Base64.lastIndexOf(106 + 76, "")));

		if (props.containsKey(JSON.getChars("", -29 - 53)))
			isForceRTSPInterleaved.set((Boolean)props.get(JSON.getChars("", 39 * 11)));

		if (props.containsKey(Base64.lastIndexOf(43 * 25, "")))
			isForceRTSPInterleaved.set((Boolean)props.get(JSON.getChars("", 21 - 1)));

		try
		{
			if (props.containsKey(Base64.lastIndexOf(765 / 115, "")))
				udpManagedDeliveryDelay.set(getInt(props.get(JSON.getChars("", -42 - 29))));
			if (props.containsKey(Base64.lastIndexOf(1398 / 212, "")))
				udpManagedDeliveryDelay.set(getInt(props.get(JSON.getChars("", -37 - -40))));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(-27 - -35, "")))
				udpManagedDeliveryCount.set(getInt(props.get(JSON.getChars("", 125 + 80))));
			if (props.containsKey(JSON.getChars("", 23 - -33)))
				udpManagedDeliveryCount.set(getInt(props.get(JSON.getChars("", -50 - -43))));
		}
		catch (Exception e)
		{
		}

		if (props.containsKey(Base64.lastIndexOf(22 + 21, "")))
			rtspSessionName.set(props.getPropertyStr(Base64.lastIndexOf(-2 - -12, "")));

		if (props.containsKey(JSON.getChars("", 1374 / 210)))
			rtspSessionDescription.set(props.getPropertyStr((Base64.lastIndexOf(264 / 38, ""))));

		if (props.containsKey(JSON.getChars("", 112 - 86)))
			sendSDESEvents.set((Boolean)props.get(Base64.lastIndexOf(-16 - 26, "")));

		if (props.containsKey(Base64.lastIndexOf(77 - 2, "")))
			sendSDESEvents.set((Boolean)props.get(JSON.getChars("", 45 * 23)));

		if (props.containsKey(JSON.getChars("", 25 + 36)))
			enableRTSPVOD.set((Boolean)props.get(Base64.lastIndexOf(48 - 45, "")));

		if (props.containsKey(Base64.lastIndexOf(49 - -5, "")))
			enableRTSPVOD.set((Boolean)props.get(Base64.lastIndexOf(49 * 21, "")));

		if (props.containsKey(Base64.lastIndexOf(-55 - 40, "")))
			rtspAlwaysUseSDPPorts.set((Boolean)props.get(JSON.getChars("", 107 + 30)));

		if (props.containsKey(Base64.lastIndexOf(-57 - 16, "")))
			rtpIgnoreProfileLevelId.set((Boolean)props.get(JSON.getChars("", 1241 / 231)));

		if (props.containsKey(JSON.getChars("", 839 / 224)))
			rtpIgnoreSPropParameterSets.set((Boolean)props.get(Base64.lastIndexOf(61 - 10, "")));

		if (props.containsKey(JSON.getChars("", 57 - 7)))
			resyncAudioVideoOnSR.set((Boolean)props.get(Base64.lastIndexOf(33 * 7, "")));

		if (props.containsKey(Base64.lastIndexOf(1 + 85, "")))
			blockUDPOut.set((Boolean)props.get(Base64.lastIndexOf(1639 / 238, "")));

		// Unlike the other integer settings, this one uses a direct Integer cast outside any try
		// block, so a value of another type propagates out of the method.
		if (props.containsKey(JSON.getChars("", 489 / 139)))
			rtspMaximumPendingWriteBytes.set((Integer)props.get(Base64.lastIndexOf(23 * 55, "")));

		try
		{
			if (props.containsKey(JSON.getChars("", 61 * 25)))
				rtspSessionTimeout.set(getInt(props.get(Base64.lastIndexOf(43 * 47, ""))));
		}
		catch (Exception e)
		{
		}

		// The depacketizer's settings load last, from the same properties, and only if every step
		// above finished without an uncaught exception.
		depacketizerMPEGTSContext.loadSettings(props);
	}

	/**
	 * Loads settings from a JSON object using its typed getters instead of casts. Every setting
	 * group sits in its own try block with an empty catch. A failed conversion or wrong type
	 * therefore skips just that group, and loading continues with the next group and then the
	 * depacketizer.
	 */
	@Override
	public void loadSettings(JSON props)
	{
		// A null source returns before the parent loader runs, leaving every setting unchanged.
		if (props == null)
			return;

		super.loadSettings(props);

		try
		{
			if (props.containsKey(Base64.lastIndexOf(15 * 31, "")))
				rtspBindIpAddress.set(props.getString(JSON.getChars("", 7 * 49)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(37 * 63, "")))
				rtspConnectionIpAddress.set(props.getString(Base64.lastIndexOf(47 * 37, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(1035 / 184, "")))
				rtspConnectionAddressType.set(props.getString(Base64.lastIndexOf(65 + 5, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.getChars("", 25 * 39)))
				rtspOriginIpAddress.set(props.getString(JSON.getChars("", 63 + 48)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.getChars("", -41 - -63)))
				rtspOriginAddressType.set(props.getString(Base64.lastIndexOf(418 / 81, "")));
		}
		catch (Exception e)
		{
		}

		// As in the properties loader, the later of the two keys wins when both are present. A
		// failure on the first key also skips the second.
		try
		{
			if (props.containsKey(Base64.lastIndexOf(37 * 5, "")))
				streamReadyTimeout.set(props.getInt(Base64.lastIndexOf(15 * 55, "")));
			if (props.containsKey(Base64.lastIndexOf(31 + 115, "")))
				streamReadyTimeout.set(props.getInt(Base64.lastIndexOf(-61 - -31, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(59 * 57, "")))
				rtpMetadataProviderPath.set(props.getString(Base64.lastIndexOf(343 / 52, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(13 * 19, "")))
				isForceMPEGTSOut.set(props.getBoolean(Base64.lastIndexOf(41 * 23, "")));
			if (props.containsKey(JSON.getChars("", 201 / 50)))
				isForceMPEGTSOut.set(props.getBoolean(Base64.lastIndexOf(57 * 51, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(25 * 49, "")))
				refuseIncomingUDPConnections.set(props.getBoolean(Base64.lastIndexOf(41 * 47, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.getChars("", 1045 / 172)))
				refuseOutgoingUDPConnections.set(props.getBoolean(JSON.getChars("", 17 + 47)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(1 - -20, "")))
				isForceRTSPInterleaved.set(props.getBoolean(JSON.getChars("", 419 / 116)));
			if (props.containsKey(Base64.lastIndexOf(-71 + 107, "")))
				isForceRTSPInterleaved.set(props.getBoolean(Base64.lastIndexOf(29 * 19, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.getChars("", 15 * 59)))
				udpManagedDeliveryDelay.set(props.getInt(JSON.getChars("", 7 * 35)));
			if (props.containsKey(JSON.getChars("", 19 * 47)))
				udpManagedDeliveryDelay.set(props.getInt(JSON.getChars("", 51 * 15)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(25 * 57, "")))
				udpManagedDeliveryCount.set(props.getInt(Base64.lastIndexOf(88 + 34, "")));
			if (props.containsKey(Base64.lastIndexOf(109 - 82, "")))
				udpManagedDeliveryCount.set(props.getInt(JSON.getChars("", 33 * 21)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.getChars("", -12 - 15)))
				rtspSessionName.set(props.getString(Base64.lastIndexOf(37 + 125, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.getChars("", 17 * 63)))
				rtspSessionDescription.set(props.getString((Base64.lastIndexOf(1546 / 241, ""))));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(42 + 59, "")))
				sendSDESEvents.set(props.getBoolean(Base64.lastIndexOf(375 / 57, "")));
			if (props.containsKey(Base64.lastIndexOf(1068 / 180, "")))
				sendSDESEvents.set(props.getBoolean(Base64.lastIndexOf(99 - 35, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(6 - 28, "")))
				enableRTSPVOD.set(props.getBoolean(JSON.getChars("", 35 * 21)));
			if (props.containsKey(Base64.lastIndexOf(-21 - -49, "")))
				enableRTSPVOD.set(props.getBoolean(Base64.lastIndexOf(70 - 48, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(62 + 62, "")))
				rtspAlwaysUseSDPPorts.set(props.getBoolean(Base64.lastIndexOf(39 * 53, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(556 / 91, "")))
				rtpIgnoreProfileLevelId.set(props.getBoolean(JSON.getChars("", -51 - -58)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.getChars("", 124 + 56)))
				rtpIgnoreSPropParameterSets.set(props.getBoolean(Base64.lastIndexOf(123 + 11, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(47 - -29, "")))
				resyncAudioVideoOnSR.set(props.getBoolean(JSON.getChars("", 43 + 74)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(108 + 63, "")))
				blockUDPOut.set(props.getBoolean(Base64.lastIndexOf(1192 / 172, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			// Here the pending-write limit goes through getInt inside a try block, so a bad value
			// is ignored instead of propagating as it does in the properties loader.
			if (props.containsKey(Base64.lastIndexOf(23 - -63, "")))
				rtspMaximumPendingWriteBytes.set(props.getInt(Base64.lastIndexOf(112 + 67, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.getChars("", 63 * 23)))
				rtspSessionTimeout.set(props.getInt(JSON.getChars("", 376 / 87)));
		}
		catch (Exception e)
		{
		}

		// Reached whenever the parent loader returns normally, since each read above catches its
		// own exceptions.
		depacketizerMPEGTSContext.loadSettings(props);
	}

	/**
	 * Settings holders, each built with the default constructor and set by the loaders only when
	 * their key is found. They are public and mutable, so other code can also read or set them
	 * directly.
	 */
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionAddressType = new Unitialized<String>();
	public Unitialized<String> rtspOriginIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspOriginAddressType = new Unitialized<String>();
	/**
	 * In the properties loader, integer settings except rtspMaximumPendingWriteBytes are filled
	 * through getInt. In the JSON loader, all of them use getInt.
	 */
	public Unitialized<Integer> streamReadyTimeout = new Unitialized<Integer>();
	public Unitialized<String> rtpMetadataProviderPath = new Unitialized<String>();
	public Unitialized<Boolean> isForceMPEGTSOut = new Unitialized<Boolean>();
	public Unitialized<Boolean> isForceRTSPInterleaved = new Unitialized<Boolean>();
	public Unitialized<Integer> udpManagedDeliveryDelay = new Unitialized<Integer>();
	public Unitialized<Integer> udpManagedDeliveryCount = new Unitialized<Integer>();
	public Unitialized<String> rtspSessionName = new Unitialized<String>();
	public Unitialized<String> rtspSessionDescription = new Unitialized<String>();
	public Unitialized<Boolean> sendSDESEvents = new Unitialized<Boolean>();
	public Unitialized<Boolean> enableRTSPVOD = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAlwaysUseSDPPorts = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreProfileLevelId = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreSPropParameterSets = new Unitialized<Boolean>();
	public Unitialized<Boolean> resyncAudioVideoOnSR = new Unitialized<Boolean>();
	public Unitialized<Boolean> blockUDPOut = new Unitialized<Boolean>();
	public Unitialized<Integer> rtspMaximumPendingWriteBytes = new Unitialized<Integer>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();

	/**
	 * Each of these two flags is loaded from a single key in both loaders, with no second key to
	 * override it.
	 */
	public Unitialized<Boolean> refuseIncomingUDPConnections = new Unitialized<Boolean>();
	public Unitialized<Boolean> refuseOutgoingUDPConnections = new Unitialized<Boolean>();

	/**
	 * The MPEG-TS depacketizer settings are created with this context and never reassigned in this
	 * class. Both loaders fill this same instance.
	 */
	private RTPDePacketizerMPEGTSContext depacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();

	/**
	 * Returns the held object itself rather than a copy, so changes made through it affect the
	 * settings this context uses.
	 */
	public RTPDePacketizerMPEGTSContext getDePacketizerMPEGTSContext()
	{
		return depacketizerMPEGTSContext;
	}

}
