/*
 * Rebuilds an in-memory DVR manifest from storage: the primary manifest is parsed first, then each
 * container's entry list is read and each raw holder is turned into a typed manifest entry by its
 * numeric type. Chunk and metadata entries can be checked against the file system and dropped when
 * their artifact is missing. After all containers are added, old entries may be purged based on
 * two properties of the primary manifest. Results are read back through getManifest and
 * getMainManifestInfo after loadManifestFromFileSystem.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifestInfo = null;
	private IApplicationInstance appInstance = null;
	/**
	 * When true, chunk and metadata entries are kept only if their artifact file exists.
	 */
	private boolean verifyArtifactExistenceOnLoad = true;
	
	private IDvrFileSystem fileSystem = null;

	public DvrManifestReader(IDvrFileSystem fs, IApplicationInstance appInstance)
	{
		super();
		this.fileSystem = fs;
		this.appInstance = appInstance;
	}
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifestInfo;
	}
	public void setVerifyArtifactExistenceOnLoad(boolean verifyOnLoad)
	{
		this.verifyArtifactExistenceOnLoad = verifyOnLoad;
	}
	/**
	 * Both results are reset at the start, so a failed load leaves an empty manifest, and if the
	 * primary manifest cannot be read no container is opened and false is returned.
	 */
	public boolean loadManifestFromFileSystem()
	{
		boolean loaded = false;
		manifest = new DvrInternalManifest();
		mainManifestInfo = null;
		try 
		{
			DvrPrimaryManifestParser manifestParser = new DvrPrimaryManifestParser(appInstance, fileSystem);
			mainManifestInfo = manifestParser.retrieveManifest();
			if (mainManifestInfo != null)
			{
				DvrManifestContainerParser containerParser = new DvrManifestContainerParser(appInstance, fileSystem);
				String containers[] = fileSystem.listContainers();
				if (containers != null && containers.length > 0)
				{
					for (int i = 0; i < containers.length; i++)
					{
						String container = containers[i];
						DvrManifestEntry currentEntry = null;
						List<DvrManifestEntry> entryList = null;
						// A null list means the container could not be read; that container adds
						// nothing, while an empty list still adds an empty batch.
						List<DvrEntryHolder> containerEntries = containerParser.retrieveContainerManifest(container);
						if(containerEntries != null)
						{
							entryList = new ArrayList<DvrManifestEntry>();
							for (DvrEntryHolder entryHolder : containerEntries)
							{
								currentEntry = null;
								switch (entryHolder.type)
								{
									// Time-map entry built from the holder's time fields and name;
									// it takes its chunk index from the holder.
									case 998:
									{
										TimeMapRecord tmr = new TimeMapRecord(entryHolder.dvrTime, entryHolder.packetTime, entryHolder.utcTime, entryHolder.name);
										currentEntry = new DvrManifestTimeMapEntry(entryHolder.index, entryHolder.chunkIndex, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, tmr);
										break;
									}
									// Types 8, 9 and 18 share one path and pass the type through
									// to the chunk entry.
									case 8:
									case 9:
									case 18:
									{
										if (!verifyArtifactExistenceOnLoad || doesArtifactExist(container, entryHolder.path))
										{
											DvrChunkArtifact artifact = new DvrChunkArtifact(container, entryHolder.path, entryHolder.size);
											currentEntry = new DvrManifestChunkEntry(entryHolder.type, entryHolder.index, entryHolder.start, entryHolder.stop, entryHolder.packetTime, entryHolder.utcTime, artifact);
											// Encryption details are attached only when the holder
											// carried an encoded value.
											if (entryHolder.encBase64 != null)
											{
												DvrEncryptionInfoHolder info = new DvrEncryptionInfoHolder();
												info.deserializeBase64(entryHolder.encBase64);
												((DvrManifestChunkEntry)currentEntry).setEncryptions(info);
											}
											
										}
										break;
									}
									// Type 0 decodes the holder's metadata string into bytes
									// stored with the entry.
									case 0:
									{
										if (!verifyArtifactExistenceOnLoad || doesArtifactExist(container, entryHolder.path))
										{
											DvrChunkArtifact artifact = new DvrChunkArtifact(container, entryHolder.path, entryHolder.size);
											byte dataBytes[] = Base64.decode(entryHolder.metadata);
											currentEntry = new DvrManifestOnMetadataEntry(entryHolder.index, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, artifact, dataBytes);
										}
										break;
									}
									// Codec entries need no artifact check; each codec is
									// deserialized only when its decoded bytes are non-empty,
									// otherwise it stays null.
									case 999:
									{
										MediaCodecInfoAudio audioInfo = null;
										byte tmp[] = Base64.decode(entryHolder.audioCodec);
										if (tmp != null && tmp.length > 0)
										{
											audioInfo = new MediaCodecInfoAudio();
											audioInfo.deserialize(tmp, 0, tmp.length);
										}
										MediaCodecInfoVideo videoInfo = null;
										tmp = Base64.decode(entryHolder.videoCodec);
										if (tmp != null && tmp.length > 0)
										{
											videoInfo = new MediaCodecInfoVideo();
											videoInfo.deserialize(tmp, 0, tmp.length);
										}
										currentEntry = new DvrManifestCodecEntry(entryHolder.index, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, audioInfo, videoInfo);
										break;
									}
									// Any other type is logged with the holder's text form and
									// skipped.
									default :
									{
										WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", 63 * 35)+ entryHolder);
										break;
									}
								}
								if (currentEntry != null)
								{
									entryList.add(currentEntry);
								}
							}
							// Each container's entries go to the manifest as one batch, in
							// container listing order.
							manifest.addToManifest(entryList);
						}
					}
				}
				// Purging runs only when the purge target is positive, the second property is
				// positive and the two differ by more than 10000; for example 5000 and 20000
				// differ by 15000 and purge, while 5000 and 12000 do not.
				long purgeTarget = mainManifestInfo.getPropertyLong(JSON.getChars("", 55 * 59), 0l);
				if (purgeTarget > 0)
				{
					long maxInd = mainManifestInfo.getPropertyLong(JSON.getChars("", 124 + 25), 0l);
					if (maxInd > 0 && Math.abs(maxInd - purgeTarget) > 10000)
					{
						DvrManifestEntryRangeGroup rgr = manifest.getEntriesToPurge(purgeTarget);
						manifest.purgeEntries(rgr);
					}
				}
				// loaded becomes true only after all containers and the purge step finish; an
				// exception leaves false with whatever entries were already added.
				loaded = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(27 * 37, ""), Base64.lastIndexOf(17 * 57, "")), e);
		}
		return loaded;
	}
	/**
	 * Reports false when there is no file system, which drops every checked entry.
	 */
	protected boolean doesArtifactExist(String container, String artifactName)
	{
		boolean exists = false;
		if (fileSystem != null)
		{
			exists = fileSystem.exists(container, artifactName);
		}
		return exists;
	}
}
