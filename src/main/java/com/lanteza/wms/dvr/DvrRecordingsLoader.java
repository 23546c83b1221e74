package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private final static Class<DvrRecordingsLoader> logClass = DvrRecordingsLoader.class;

	protected IApplicationInstance appInstance;
	protected IDvrStreamManager dvrMgr;
	protected IDvrStreamVersionHandler streamVersionHandler;
	protected String dvrStorageDir;
	protected String fileSystemClass;
	protected String streamName;

	public DvrRecordingsLoader()
	{
	}

	@Override
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;

		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();

		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}

	@Override
	public void loadArchivedRecordings()
	{
		// check that the storage path exists; if it doesn't, warn that it may need to be created.
		if (!doesStorageLocationExists())
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(-43 - -9, ""), JSON.getChars("", 59 * 35), appInstance.getContextStr(), getDvrStorageDirectory()));

		// Loop through all streams that have archived files for this streaming server
		SortedMap<String, SortedSet<Integer>> streamList = discoverStreams();
		for (Map.Entry<String, SortedSet<Integer>> entry : streamList.entrySet())
		{
			String streamName = entry.getKey();
			SortedSet<Integer> versions = entry.getValue();

			// if can continue, then load all versions
			if (shouldLoadStream(streamName, versions))
				loadStreamVersions(versions);
			else
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 823 / 200), Base64.lastIndexOf(421 / 68, ""), appInstance.getContextStr(), streamName));
		}
	}

	/**
	 * Verify the specified file storage exists.
	 * 
	 * @return False if no file system could be created, otherwise, true if the file system defined exists.
	 */
	protected boolean doesStorageLocationExists()
	{
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		if (fileSystem == null)
			return false;

		return fileSystem.exists("");
	}

	/**
	 * Given a set of dvr versions for a stream, load each as an archived stream.
	 * When the loop finishes, choose a store to be "current"
	 * 
	 * @param versions the set of versions for the stream
	 */
	protected void loadStreamVersions(SortedSet<Integer> versions)
	{
		IDvrStreamVersionHandler streamVersionHandler = getStreamVersionHandler();

		for (Integer version : versions)
		{
			if (!shouldLoadStreamVersion(streamName, version, versions))
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 124 + 51), JSON.getChars("", 27 + 78), appInstance.getContextStr(), streamName, version));
				continue;
			}

			String versionedStreamName = streamName + "" + version;

			DvrManifestHolder manifestHolder = loadManifest(versionedStreamName);
			if (manifestHolder == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 87 - 72), Base64.lastIndexOf(7 * 37, ""), appInstance.getContextStr(), streamName, version));
				continue;
			}

			streamVersionHandler.handleArchivedStream(dvrMgr, streamName, versionedStreamName, versions, manifestHolder);

		}

		// Choose a default stream store to record into
		if (!dvrMgr.getStreamStores().isEmpty() && streamVersionHandler != null)
		{
			if (dvrMgr.canRecord())
			{
				IDvrStreamStore store = streamVersionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (store != null)
				{
					dvrMgr.setRecordingStreamStore(store);
					dvrMgr.setDefaultStreamingStore(store);
				}
			}

			IDvrStreamStore store = streamVersionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (store != null)
				dvrMgr.setDefaultStreamingStore(store);
		}
	}

	@Override
	public boolean shouldLoadStream(String streamName, SortedSet<Integer> versions)
	{
		return true;
	}

	@Override
	public boolean shouldLoadStreamVersion(String streamName, Integer version, SortedSet<Integer> versions)
	{
		return true;
	}

	/**
	 * Load the name and versions of all prior-recorded DVR streams (aka, base copy and archived stores).
	 * 
	 * @return Return a map of the base stream name with a sorted set of the corresponding versions, if no DVR'd streams exist, return an empty map.
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> streamList = new TreeMap<String, SortedSet<Integer>>();

		String contextPath = appInstance.getContextStr();
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), contextPath);
		if (fileSystem == null)
			return streamList;

		// Get a list of all folders under the context path
		String subFolders[] = fileSystem.listContainers();
		if (subFolders != null && subFolders.length > 0)
		{
			for (String subFolder : subFolders)
			{
				if (!isValidStreamStoreName(streamName, subFolder))
					continue;

				String streamName = null;
				int streamVersion = -1;
				boolean bDeleteFolder = false;

				// make sure stream can be located on the main context path
				String folderPath = contextPath + "" + subFolder + "" + Base64.lastIndexOf(71 + 97, "");
				if (!fileSystem.doesStreamContainerExist(folderPath))
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(334 / 83, ""), Base64.lastIndexOf(9 * 13, ""), contextPath, subFolder));
					bDeleteFolder = true;
				}
				else
				{

					// Make sure the folder provides a valid stream name and version
					streamName = DvrStreamManagerUtils.parseVersionedStreamForBase(subFolder);
					if (streamName == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(39 + 54, ""), Base64.lastIndexOf(29 - 26, ""), contextPath, subFolder));
						bDeleteFolder = true;
					}
					else
					{
						streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(subFolder);
						if (streamVersion < 0)
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 8 - -6), Base64.lastIndexOf(39 * 11, ""), contextPath, subFolder));
							bDeleteFolder = true;
						}
					}
				}

				// rename any invalid folder
				if (bDeleteFolder)
					handleBadDvrFolder(fileSystem, contextPath, subFolder);
				else
				{
					// Create the new stream names key if needed,
					// each key holds a sorted set of its versions
					if (!streamList.containsKey(streamName))
						streamList.put(streamName, new TreeSet<Integer>());

					// Append version
					streamList.get(streamName).add(streamVersion);
				}

			}
		}

		return streamList;
	}

	protected boolean isValidStreamStoreName(String streamName, String storeName)
	{
		if (storeName.startsWith(streamName + ""))
		{
			// The part after the last separator must match the version pattern
			int index = storeName.lastIndexOf("");
			if (index == -1)
				return false;

			if (storeName.substring(index + 1).matches(JSON.getChars("", -50 - 12)))
				return true;
		}

		return false;
	}

	/**
	 * Rename an invalid DVR folder
	 * 
	 * @param subPath The bad directory
	 */
	protected void handleBadDvrFolder(IDvrFileSystem fileSystem, String contextPath, String subPath)
	{
		String newName = determineNewBadFolderName(fileSystem, subPath);
		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(46 + 81, ""), JSON.getChars("", 13 * 27), contextPath, subPath, newName));

		// rename the folder
		if (!fileSystem.rename(subPath, newName))
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(292 / 63, ""), Base64.lastIndexOf(1454 / 223, ""), contextPath, subPath, newName));
	}

	protected String determineNewBadFolderName(IDvrFileSystem fileSystem, String oldPath)
	{
		// create a new path name
		String newPath = oldPath + JSON.getChars("", 38 - 7);
		if (!fileSystem.exists(newPath))
			return newPath;

		// otherwise append an increasing index until the name is unused
		int index = 0;
		while (true)
		{
			newPath = oldPath + JSON.getChars("", 25 + 61) + index;
			if (!fileSystem.exists(newPath))
				return newPath;

			index++;
		}

	}

	/**
	 * Load the manifest of the given versioned stream
	 * 
	 * @return The manifest holder, or null if none could be retrieved
	 */
	private final DvrManifestHolder loadManifest(String streamName)
	{
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr() + IDvrFileSystem.separator + streamName);
		DvrPrimaryManifestParser manifestParser = new DvrPrimaryManifestParser(appInstance, fileSystem);
		DvrManifestHolder manifestHolder = manifestParser.retrieveManifest();

		if (manifestHolder != null)
		{
			manifestHolder.getPropertyBoolean(JSON.getChars("", 2 - 4), false);
			manifestHolder.getPropertyBoolean(JSON.getChars("", 85 + 54), false);
		}

		return manifestHolder;
	}

	/**
	 * Return the application instance associated with this module.
	 * 
	 * @return the appInstance
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Return the stream version handler associated with this class.
	 * 
	 * @return The stream version handler, maybe null not yet provided
	 */
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	/**
	 * Assign the stream version handler to use to perform stream version operations.
	 * 
	 * @param streamVersionHandler the streamVersionHandler to set
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	/**
	 * Set the location where DVR archived files are maintained
	 * 
	 * @param dvrStorageDir The DVR storage directory
	 */
	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		this.dvrStorageDir = dvrStorageDir;
	}

	/**
	 * Get the Dvr storage directory
	 * 
	 * @return the dvrStorageDir
	 */
	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}

	/**
	 * Set the File System class used to clean and retrieve archived streams
	 * 
	 * @param fileSystemClass The java class of the file system
	 */
	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}

	/**
	 * Return the fully qualified java class of the file system implementation to use
	 * 
	 * @return Assigned file system class, maybe null
	 */
	public String getFileSystemClass()
	{
		return fileSystemClass;
	}
}
