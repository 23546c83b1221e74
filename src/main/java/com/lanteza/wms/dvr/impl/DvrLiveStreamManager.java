/*
 * Sets up a live DVR stream. Once base initialization is done, it loads archived recordings when
 * the stream has storage. It builds a recordable store when storage exists and a repeater store
 * otherwise. toString reports the manager's state fields.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private static final Class<DvrLiveStreamManager> loggerClass = DvrLiveStreamManager.class;
		
	@Override
	public void init(String streamName, String dvrFlag, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem) {
		super.init(streamName, dvrFlag, appInstance, liveStreamPacketizerItem);
		// hasStorage is read only after super.init has run, so recordings are loaded according to
		// whatever the base initialization left in it.
		if (hasStorage)
			loadRecordings();
	}
	
	public void loadRecordings()
	{
		// The method is public and can be called apart from init, so it checks storage again;
		// without storage it only logs a warning with the context string.
		if( !hasStorage ) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.getChars("",21*9),JSON.getChars("",920/148),getContextStr()));
			return;	
		}	
		// The loader class comes from dvrRecordingsLoaderClass; if the factory returns null,
		// nothing is loaded and nothing is logged.
		IDvrRecordingsLoader recordingsLoader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		if(recordingsLoader != null)
			((IDvrRecordingsLoader)recordingsLoader).loadArchivedRecordings();
	}

	/**
	 * The choice follows hasStorage: storage gives a store that can record, and no storage gives a
	 * repeater store.
	 */
	protected IDvrStreamStore constructStreamStore(String streamName) {
		if( hasStorage )
			return new DvrRecordableStreamStore( this, streamName );
		else
			return new DvrRepeaterStreamStore( this, streamName );
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// The pattern is fetched through JSON.getChars and takes a prefix string followed by eight
		// state fields in the order listed.
		sb.append(String.format( JSON.getChars("",1234/217),
				Base64.lastIndexOf(57-23,""), 
				streamName,
				streamingStore,
				recordingStore,
				hasStorage,
				isRepeater,
				isRecorder,
				streams,
				nextVersion
			));
		return sb.toString();
	}
}
