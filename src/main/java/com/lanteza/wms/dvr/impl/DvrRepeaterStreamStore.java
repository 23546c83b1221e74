/*
 * A stream store that can play but never records. Its storage, purge and artifact-removal hooks do
 * nothing, and chunk retrieval always returns null. Playback data comes through a
 * DvrRepeaterManifest that createManifest builds around this store. Each recording-control method
 * logs a warning with the store's context and returns false without changing any flag.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private final static Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;

	/**
	 * Fixes the base-class capability flags at construction: playable, not recordable, not
	 * recording, not paused, and not live until setIsLive says otherwise.
	 */
	public DvrRepeaterStreamStore(IDvrStreamManager streamManager, String dvrIdentifier)
	{
		super(streamManager, dvrIdentifier);

		super.canRecord = false;
		super.canPlay = true;
		super.isRecording = false;
		super.isLive = false;
		super.isRecordingPaused = false;
	}

	@Override
	public void init()
	{
		super.init();
	}

	protected void initializeStorageSystem()
	{
		// nothing to do
	}

	protected void initPurgeController()
	{
		// nothing to do
	}

	/**
	 * Returns null for every entry, because this store holds no chunk storage of its own to read
	 * from.
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
	{
		return null;
	}

	/**
	 * Replaces any existing manifest with a new one bound to this store, then initializes it
	 * before it is used.
	 */
	public void createManifest()
	{
		this.manifest = new DvrRepeaterManifest(this);
		this.manifest.initialize();
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> entries)
	{
		// nothing to do
	}

	/**
	 * The only place in this class that changes isLive after construction.
	 */
	public void setIsLive(boolean isLive)
	{
		super.isLive = isLive;
	}

	/**
	 * Recording is refused: a warning is logged and false is returned, leaving the recording flags
	 * untouched.
	 */
	public boolean startRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 43 - 37), JSON.getChars("", 641 / 183), getContextStr()));
		return false;
	}

	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 15 + 9), JSON.getChars("", -20 - 21), getContextStr()));
		return false;
	}

	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 40 - -62), Base64.lastIndexOf(539 / 102, ""), getContextStr()));
		return false;
	}

	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(723 / 190, ""), Base64.lastIndexOf(-48 - 47, ""), getContextStr()));
		return false;
	}
}
