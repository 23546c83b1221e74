/*
 * Builds a default DvrPlaylistRequest for one DVR stream store or a list of them, setting the
 * playlist start and, for stores that are not live, the end from manifest entries in a chosen time
 * scale. The public getDvrPlaylistRequest methods pick the time scale: DVR time for a single
 * store, and packet or UTC time for a list. They then delegate to getDefaultPlaylistRequest, which
 * branches on whether the stores are live. Manifest lookups use -1 to mean no time was found, and
 * a setter is called only for a real time. Each result is logged when a boolean DVR property read
 * through getDvrProperties is enabled.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate
{
	private final static Class<DvrBasePlaylistRequestDelegate> CLASS = DvrBasePlaylistRequestDelegate.class;

	/**
	 * Single-store entry point that always uses DVR_TIME; it yields null when the store is null or
	 * has no manifest.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext applicationContext, IDvrStreamStore dvrStreamStore, Map<String, String> params)
	{
		DvrPlaylistRequest dvrPlaylistRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore);

		if (isLoggingEnabled(applicationContext))
		{
			WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.getChars("", 10 - -49),JSON.getChars("", 47 * 27),dvrStreamStore.getContextStr(), dvrPlaylistRequest));
		}

		return dvrPlaylistRequest;
	}

	private final boolean isLoggingEnabled(IHTTPStreamerApplicationContext applicationContext) 
	{
		// getDvrProperties never returns null, so this needs no null check; the flag defaults to
		// false when the property is absent.
		boolean isEnabled = getDvrProperties(applicationContext).getPropertyBoolean(Base64.lastIndexOf(5 + 21, ""), false);
		return isEnabled;
	}

	/**
	 * List entry point; chooseTimeScale decides packet or UTC time before the request is built.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext applicationContext, List<IDvrStreamStore> dvrStreamStores, Map<String, String> params)
	{
		DvrPlaylistRequest dvrPlaylistRequest = getDefaultPlaylistRequest(chooseTimeScale(dvrStreamStores), dvrStreamStores);
		
		if (isLoggingEnabled(applicationContext))
		{
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.lastIndexOf(75 + 103, ""),JSON.getChars("", 428 / 104),describeStores(dvrStreamStores), dvrPlaylistRequest));
		}

		return dvrPlaylistRequest;
	}

	private final Object describeStores(List<IDvrStreamStore> dvrStreamStores)
	{
		String descriptor = "";

		for (IDvrStreamStore dvrStreamStore : dvrStreamStores)
		{
			// Each context string is followed by a separator string, so a non-empty result ends
			// with one trailing separator and an empty list gives an empty string.
			descriptor += dvrStreamStore.getContextStr() + JSON.getChars("", 58 + 62);
		}

		return descriptor + "";
	}

	/**
	 * A null store gives null; otherwise a live store gets only a start, and a recorded store gets
	 * both a start and an end.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale dvrTimeScale, IDvrStreamStore dvrStreamStore)
	{
		DvrPlaylistRequest dvrPlaylistRequest = null;

		if (dvrStreamStore == null)
		{
			return dvrPlaylistRequest;
		}

		if (isStoreLive(dvrStreamStore))
		{
			dvrPlaylistRequest = getDefaultLivePlaylistRequest(dvrTimeScale, dvrStreamStore);
		}
		else
		{
			dvrPlaylistRequest = getDefaultRecordedPlaylistRequest(dvrTimeScale, dvrStreamStore);
		}

		return dvrPlaylistRequest;
	}

	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale dvrTimeScale, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
		{
			return null;
		}

		int manifestType = chooseManifestType(dvrStreamStore);
		final IDvrManifest manifest = dvrStreamStore.getManifest();
		if (manifest == null)
		{
			return null;
		}

		// Only the start is looked up for a live store; with no first entry of this manifest type,
		// the request keeps its default start.
		long firstTime_m = getFirstTime(dvrTimeScale, manifestType, manifest);

		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest(dvrTimeScale);
		if (firstTime_m != -1)
		{
			dvrPlaylistRequest.setPlaylistStart(firstTime_m);
		}

		return dvrPlaylistRequest;
	}

	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale dvrTimeScale, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
		{
			return null;
		}

		int manifestType = chooseManifestType(dvrStreamStore);
		IDvrManifest manifest = dvrStreamStore.getManifest();
		if (manifest == null)
		{
			return null;
		}

		// Start and end are looked up independently, so a manifest can yield a request with only
		// one of them set.
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest(dvrTimeScale);

		long firstTime_m = getFirstTime(dvrTimeScale, manifestType, manifest);
		long lastTime_m = getLastTime(dvrTimeScale, manifestType, manifest);

		if (firstTime_m != -1)
		{
			dvrPlaylistRequest.setPlaylistStart(firstTime_m);
		}

		if (lastTime_m != -1)
		{
			dvrPlaylistRequest.setPlaylistEnd(lastTime_m);
		}

		return dvrPlaylistRequest;
	}

	/**
	 * A null store, or any store that has video, keeps type 9.
	 */
	protected int chooseManifestType(IDvrStreamStore dvrStreamStore)
	{
		int manifestType = 9;

		if (dvrStreamStore != null)
		{
			// audio-only stores use the audio manifest type
			if (dvrStreamStore.hasVideo() == false && dvrStreamStore.hasAudio() == true)
			{
				manifestType = 8;
			}
		}

		return manifestType;
	}

	protected boolean isStoreLive(IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
		{
			// A null store counts as live, so areStoresLive reports false only when a non-null
			// store says it is not live.
			return true;
		}

		return dvrStreamStore.isLive();
	}

	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale dvrTimeScale, List<IDvrStreamStore> dvrStreamStores)
	{
		DvrPlaylistRequest dvrPlaylistRequest = null;

		// A null or empty list gives null; the list takes the live branch only if every store is
		// live.
		if (CollectionUtils.isEmpty(dvrStreamStores))
		{
			return dvrPlaylistRequest;
		}

		if (areStoresLive(dvrStreamStores))
		{
			dvrPlaylistRequest = getDefaultLivePlaylistRequest(dvrTimeScale, dvrStreamStores);
		}
		else
		{
			dvrPlaylistRequest = getDefaultRecordedPlaylistRequest(dvrTimeScale, dvrStreamStores);
		}

		return dvrPlaylistRequest;
	}

	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale dvrTimeScale, List<IDvrStreamStore> dvrStreamStores)
	{
		if (CollectionUtils.isEmpty(dvrStreamStores))
		{
			return null;
		}

		int manifestType = chooseManifestType(dvrStreamStores);

		long firstTime_m = getFirstTime(dvrTimeScale, dvrStreamStores, manifestType);

		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		dvrPlaylistRequest.setTimeScale(dvrTimeScale);

		if (firstTime_m != -1)
		{
			dvrPlaylistRequest.setPlaylistStart(firstTime_m);
		}

		return dvrPlaylistRequest;
	}

	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale dvrTimeScale, List<IDvrStreamStore> dvrStreamStores)
	{
		if (CollectionUtils.isEmpty(dvrStreamStores))
		{
			return null;
		}

		// A recorded list request is built only when every store's manifest has at least one live
		// entry of that store's own manifest type; one store without them makes the whole result
		// null.
		if (!allStoresHaveLiveEntries(dvrStreamStores))
		{
			return null;
		}

		int manifestType = chooseManifestType(dvrStreamStores);

		long firstTime_m = getFirstTime(dvrTimeScale, dvrStreamStores, manifestType);
		long lastTime_m = getLastTime(dvrTimeScale, dvrStreamStores, manifestType);

		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();

		if (firstTime_m != -1)
		{
			dvrPlaylistRequest.setPlaylistStart(firstTime_m);
		}

		if (lastTime_m != -1)
		{
			dvrPlaylistRequest.setPlaylistEnd(lastTime_m);
		}

		dvrPlaylistRequest.setTimeScale(dvrTimeScale);
		return dvrPlaylistRequest;
	}

	protected IDvrConstants.DvrTimeScale chooseTimeScale(List<IDvrStreamStore> dvrStreamStores)
	{
		// Starts at PACKET_TIME and switches to UTC_TIME when any non-null store fails the
		// increasing-packet-time check; it never switches back, so one such store decides it.
		IDvrConstants.DvrTimeScale dvrTimeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;

		for(IDvrStreamStore dvrStreamStore : dvrStreamStores)
		{
			if (dvrStreamStore == null)
			{
				continue;
			}

			if (!DvrMbrUtils.arePacketTimesIncreasing(dvrStreamStore))
			{
				dvrTimeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}

		return dvrTimeScale;
	}

	private final boolean allStoresHaveLiveEntries(List<IDvrStreamStore> dvrStreamStores)
	{
		if (CollectionUtils.isEmpty(dvrStreamStores))
		{
			return false;
		}

		for (IDvrStreamStore dvrStreamStore : dvrStreamStores)
		{
			if (!hasLiveEntries(dvrStreamStore))
			{
				return false;
			}
		}

		return true;
	}

	private final boolean hasLiveEntries(IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
		{
			return false;
		}

		IDvrManifest manifest = dvrStreamStore.getManifest();
		if (manifest == null)
		{
			return false;
		}

		int	manifestType = chooseManifestType(dvrStreamStore);

		int numberLiveEntries = manifest.getNumberLiveEntries(manifestType, 0L);
		// A store counts as having live entries only when the count is above zero.
		return numberLiveEntries > 0;
	}

	protected boolean areStoresLive(List<IDvrStreamStore> dvrStreamStores)
	{
		if (CollectionUtils.isEmpty(dvrStreamStores))
		{
			return false;
		}

		boolean areStoresLive = true;
		for (IDvrStreamStore dvrStreamStore : dvrStreamStores)
		{
			// Stops at the first store that is not live.
			if (!isStoreLive(dvrStreamStore))
			{
				areStoresLive = false;
				break;
			}
		}

		return areStoresLive;
	}

	protected int chooseManifestType(List<IDvrStreamStore> dvrStreamStores)
	{
		int manifestType = 9;

		if (CollectionUtils.isEmpty(dvrStreamStores))
		{
			return manifestType;
		}

		for (IDvrStreamStore dvrStreamStore : dvrStreamStores)
		{
			// The type is overwritten for each store, so the value returned is the one for the
			// last store: video then audio-only gives 8, while audio-only then video gives 9.
			manifestType = chooseManifestType(dvrStreamStore);

			if (!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio())
			{
					manifestType = 8;
			}
		}

		return manifestType;
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext applicationContext)
	{
		// Falls back to an empty property set at each missing link, so callers always get a usable
		// object.
		WMSProperties dvrProperties = new WMSProperties();

		if (applicationContext == null)
		{
			return dvrProperties;
		}

		IApplicationInstance applicationInstance = applicationContext.getAppInstance();
		if (applicationInstance == null)
		{
			return dvrProperties;
		}

		dvrProperties = applicationInstance.getDvrProperties();
		if (dvrProperties == null)
		{
			return new WMSProperties();
		}

		return dvrProperties;
	}

	/**
	 * Reads the manifest's first entry of the given type and takes the field matching the time
	 * scale: start timecode, packet start or UTC start; returns -1 when the manifest or entry is
	 * missing.
	 */
	private final long getFirstTime(IDvrConstants.DvrTimeScale dvrTimeScale, int manifestType, IDvrManifest manifest)
	{
		long firstTime = -1;

		if (manifest != null)
		{
			DvrManifestEntry firstEntry = manifest.getFirstEntry(manifestType);
			if (firstEntry != null)
			{
				switch (dvrTimeScale)
				{
				case DVR_TIME:
					firstTime = firstEntry.getStartTimecode();
					break;
				case PACKET_TIME:
					firstTime = firstEntry.getPacketStartTime();
					break;
				case UTC_TIME:
					firstTime = firstEntry.getUtcStartTime();
					break;
				}
			}
		}

		return firstTime;
	}

	/**
	 * Uses the last recorded entry; DVR time takes its stop timecode directly, while packet and
	 * UTC time add the duration to the start, so a packet start of 10000 with duration 2000 gives
	 * 12000.
	 */
	private final long getLastTime(IDvrConstants.DvrTimeScale dvrTimeScale, int manifestType, IDvrManifest manifest)
	{
		long lastTime = -1;

		if (manifest != null)
		{
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(manifestType);
			if (lastEntry != null)
			{
				switch(dvrTimeScale)
				{
					case DVR_TIME:
						lastTime = lastEntry.getStopTimecode();
						break;
					case PACKET_TIME:
						lastTime = lastEntry.getPacketStartTime() + lastEntry.getDuration();
						break;
					case UTC_TIME:
						lastTime = lastEntry.getUtcStartTime() + lastEntry.getDuration();
						break;
				}
			}
		}

		return lastTime;
	}

	/**
	 * Earliest first time across stores, skipping stores with no manifest or no entry; first times
	 * 5000, -1 and 3000 give 3000, and the result is -1 only when no store has one.
	 */
	private final long getFirstTime(IDvrConstants.DvrTimeScale dvrTimeScale, List<IDvrStreamStore> dvrStreamStores, int manifestType)
	{
		long firstTime_m = -1;

		for (IDvrStreamStore dvrStreamStore : dvrStreamStores)
		{
			IDvrManifest manifest = dvrStreamStore.getManifest();
			if (manifest == null)
			{
				continue;
			}

			final long firstTime = getFirstTime(dvrTimeScale, manifestType, manifest);
			if (firstTime == -1)
			{
				continue;
			}

			if (firstTime_m == -1)
			{
				firstTime_m = firstTime;
			}
			else
			{
				firstTime_m = Math.min(firstTime_m, firstTime);
			}
		}

		return firstTime_m;
	}

	/**
	 * Latest end time across stores with the same skipping rules; ends of 12000 and 15000 give
	 * 15000.
	 */
	private final long getLastTime(IDvrConstants.DvrTimeScale dvrTimeScale, List<IDvrStreamStore> dvrStreamStores, int manifestType)
	{
		long lastTime_m = -1;

		for (IDvrStreamStore dvrStreamStore : dvrStreamStores)
		{
			IDvrManifest manifest = dvrStreamStore.getManifest();
			if (manifest == null)
			{
				continue;
			}

			final long lastTime = getLastTime(dvrTimeScale, manifestType, manifest);
			if (lastTime == -1)
			{
				continue;
			}

			if (lastTime_m == -1)
			{
				lastTime_m = lastTime;
			}
			else
			{
				lastTime_m = Math.max(lastTime_m, lastTime);
			}
		}

		return lastTime_m;
	}}
