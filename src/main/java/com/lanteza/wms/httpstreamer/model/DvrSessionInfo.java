/*
 * Per-session DVR state: the application instance, a DVR manager id, an optional playlist request
 * with its alignment id, a first chunk index and a map from base stream names to versioned stream
 * names. The map starts from the constructor's entries and can be filled on demand by
 * getStreamVersionName, which asks the DVR stream manager for the default streaming store of a
 * base name and caches the store's stream name. Apart from that lookup, the class only holds
 * values that its callers set and read.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	protected IApplicationInstance appInstance = null;
	private String dvrManagerId;
	/**
	 * Keys are base stream names and values are version names; hasStreamVersion searches the
	 * values and getStreamVersionName looks up by key.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
	protected DvrPlaylistRequest playlistRequest;
	protected String playlistAlignmentId;
	/**
	 * Stays 0 until setFirstChunkIndex is called; nothing in this class derives it.
	 */
	private long firstChunkIndex = 0;
		
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrMgrId)
	{
		this(appInstance, dvrMgrId, null);
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrMgrId, Map<String, String> baseNameList)
	{
		this(appInstance, dvrMgrId, baseNameList, null, null);
	}
	
	/**
	 * Entries of baseNameList are put into this object's own map, so later changes to the caller's
	 * map do not reach it; a null list leaves the mapping empty.
	 */
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrMgrId, Map<String, String> baseNameList, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrMgrId;
		
		if (baseNameList != null)
			this.baseToVersionMapping.putAll(baseNameList);
		
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}
	
	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}
	
	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public void setPlaylistRequest(DvrPlaylistRequest playlistRequest)
	{
		this.playlistRequest = playlistRequest;
	}

	public boolean hasStreamVersion(String streamName)
	{
		// Matches against mapped version names, not base names, and scans every value on each
		// call.
		return baseToVersionMapping.containsValue(streamName);
	}
	
	public String getDvrManagerId()
	{
		return dvrManagerId;
	}
	
	public void putStreamVersionMapping(String baseName, String versionName)
	{
		baseToVersionMapping.put(baseName, versionName);
	}
	
	/**
	 * Returns only the cached name when create is false. When create is true and nothing is
	 * cached, the name comes from the default streaming store and is stored for later calls. If no
	 * manager or store is found, it returns null and caches nothing, so the next call with create
	 * set tries again.
	 */
	public String getStreamVersionName(String baseName, boolean create)
	{
		String versionName = baseToVersionMapping.get(baseName);
		if (create && versionName == null)
		{
			IDvrStreamStore streamStore = getStreamStore(baseName);
			if (streamStore != null)
			{
				versionName = streamStore.getStreamName();
				putStreamVersionMapping(baseName, versionName);
			}
		}
		return versionName;
	}
	
	private final IDvrStreamStore getStreamStore(String baseName)
	{
		// The trailing false is passed through unchanged, and a null manager is turned into a null
		// store.
		IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, baseName, false);
		if (streamMgr == null)
			return null;
		
		return streamMgr.getDefaultStreamingStore();
	}
	
	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}
	
	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}
	
	@Override
	public String toString()
	{
		// The format string has five slots, filled in order by the manager id, playlist request,
		// alignment id, version map and first chunk index.
		return String.format(Base64.lastIndexOf(92-85, ""),dvrManagerId,playlistRequest,playlistAlignmentId,baseToVersionMapping,firstChunkIndex);
	}
}
