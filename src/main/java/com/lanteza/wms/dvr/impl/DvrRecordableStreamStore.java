/*
 * A DVR stream store that both records and plays, keeping chunks in a container named from the
 * application context and the normalized stream name. init may install a chunk interceptor, named
 * by a property, that can veto each storeChunks call. initializeStorageSystem creates the file
 * system and manifest writer on first use. Purging deletes each chunk artifact's file and then
 * purges the per-container manifests of the containers touched. Recording stops once recorded
 * duration passes the configured maximum by more than 10%.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {
	private static final Class<DvrRecordableStreamStore> logClass = DvrRecordableStreamStore.class;

	protected boolean storageSystemInitialized;

	protected String streamContainer;
	
	/**
	 * Stays null unless init finds a class name; while null every chunk goes to the base store.
	 */
	private IDvrChunkInterceptorDelegate chunkInterceptor = null;

	public DvrRecordableStreamStore(IDvrStreamManager dvrStreamManager, String streamName) {
		super(dvrStreamManager, streamName);
		
		super.canRecord = true;
		super.canPlay = true;
		
		streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
		
	}

	@Override
	public DvrChunkStorageInfo storeChunks(int audioSizeBytes, DvrPacketHolder audioHolder, int videoSizeBytes,
			DvrPacketHolder videoHolder, int dataSizeBytes, DvrPacketHolder dataHolder) {
		
		// A veto returns DvrChunkStorageInfo(-1) without calling the base store.
		if(chunkInterceptor != null) {
			if(!chunkInterceptor.shouldStoreChunk(audioSizeBytes, audioHolder, videoSizeBytes, videoHolder, dataSizeBytes, dataHolder)) {
				return new DvrChunkStorageInfo(-1);
			}
		}
		
		return super.storeChunks(audioSizeBytes, audioHolder, videoSizeBytes, videoHolder, dataSizeBytes, dataHolder);
	}
	
	@Override
	public void init()
	{
		super.init();
		
		// The default is empty, so no interceptor is made when the property is absent.
		String chunkInterceptorCls = properties.getPropertyStr(Base64.lastIndexOf(3,  ""), "");
		if(!StringUtils.isEmpty(chunkInterceptorCls)) {
			chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, chunkInterceptorCls);
		}
	}

	protected void initializeStorageSystem()
	{

		// Runs the setup only once; the flag is set even when the file system could not be
		// created, so that failure is logged once and not retried.
		if (!storageSystemInitialized)
		{
			IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();

			super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, super.dvrManager.getDvrFileSystemClass(),
					super.dvrManager.getDvrStorageDir(), streamContainer);
			
			// The manifest writer is created after the file system because it is given that
			// instance.
			super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, super.manifestPersisterClass, super.fileSystem, this);

			
			// make sure the file system exists under which all the assets will be stored
			boolean fsExists = super.fileSystem.doesFileSystemExist();

			if (!fsExists)
			{
				fsExists = super.fileSystem.createFileSystem();
			}

			if (!fsExists)
			{
				String msg = String.format(Base64.lastIndexOf(120,  ""), Base64.lastIndexOf(-45,  ""),
						getContextStr(), super.fileSystem);
				WMSLoggerFactory.getLogger(logClass).error(msg);
			}

			storageSystemInitialized = true;

		}
	}

	@Override
	protected void stopIfMaximumRecordingReached()
	{

		// check if we have recorded the maximum amount of content

		int trackType = 8;

		// Measures the video track when the stream has video and the audio track otherwise, using
		// FLV types 9 and 8.
		boolean hasVideo = hasVideo();

		if (hasVideo)
		{
			trackType = 9;
		}

		if (super.manifest == null)
		{
			return;

		}

		long recordedDuration = super.manifest.getRecordedDuration(trackType);

		// Example: a 3600-second maximum stops recording once the recorded duration passes
		// 3,960,000 ms; a maximum of zero or less disables the check.
		if ((super.maxRecordingLengthSeconds > 0) && (recordedDuration > (super.maxRecordingLengthSeconds * 1000 * 1.10)))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(-47,  ""),
					getContextStr(), super.maxRecordingLengthSeconds));
			stopRecording();
		}
	}

	@Override
	protected void initPurgeController() {
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}

	protected String initStreamContainer(IApplicationInstance appInstance, String streamName)
	{
		String streamContainer;
		
		String streamId = normalizeStreamName(streamName);

		// a dvr stream consists of a file system directory to store the individual blocks. 
		// The file system is unique per application context and stream.

		streamContainer = appInstance.getContextStr() + IDvrFileSystem.separator + streamId;

		
		return streamContainer;
	}

	@Override
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry) {

		DvrChunk chunk = null;

		DvrChunkArtifact dvrArtifact = chunkEntry.getDvrArtifact();

		// The chunk is read back from the path stored in its manifest artifact.
		chunk = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), dvrArtifact.getPath());

		return chunk;

	}

	@Override
	public void createManifest() {
		
		// Replaces any current manifest with a persisted one backed by the manifest writer, and
		// marks it loaded.
		super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
		super.manifest.initialize();
		super.isManifestLoaded = true;	

	}
	
	
	protected void getUniqueContainerSet(SortedSet<String> containerSet, Collection<DvrManifestEntry> removeList) {
		
		if (removeList == null) return;
		
		for (DvrManifestEntry manifestEntry : removeList) {
			addUniqueContainer(containerSet,  manifestEntry);
		}
		
	}
	
	/**
	 * Only chunk entries with an artifact add a container; the sorted set keeps each container
	 * name once.
	 */
	protected void addUniqueContainer(SortedSet<String> containerSet, DvrManifestEntry manifestEntry) {
		
		if ((manifestEntry != null) && (manifestEntry instanceof DvrManifestChunkEntry)) {
			DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) manifestEntry;
			
			DvrChunkArtifact chunkArtifact = chunkEntry.getDvrArtifact();
			if (chunkArtifact != null) containerSet.add(chunkArtifact.container);
		}
		
	}


	@Override
	protected void removeArtifacts(Collection<DvrManifestEntry> removeList) {
		//
		// The removeList is a list of manifest entries that need
		// to be removed along with the corresponding artifacts for the store
		//

		if ((removeList == null) || (removeList.isEmpty()) || (fileSystem == null))
		{
			// Nothing is removed when the list is empty or the file system has not been created
			// yet.
			return;
		}

		// Containers are gathered before the files are deleted so their per-container manifests
		// can be purged afterwards.
		SortedSet<String> containerSet = new TreeSet<String>();
		getUniqueContainerSet(containerSet, removeList);
		
		// go through each manifest chunk and remove it
		for (DvrManifestEntry obj : removeList)
		{
			if ((obj == null) || !(obj instanceof DvrManifestChunkEntry))
			{
				continue;
			}

			DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) obj;

			// look up the dvr artifact key
			DvrChunkArtifact dvrArtifact = chunkEntry.getDvrArtifact();
			String path = dvrArtifact.getPath();
			
			fileSystem.delete(path);
			

		}

		//
		// the per container manifests may still hold entries for the
		// artifacts that were removed, so purge them for every container
		// in the set.
		//

		manifestWriter.purgeIndividualManifests(containerSet);

	}

}
