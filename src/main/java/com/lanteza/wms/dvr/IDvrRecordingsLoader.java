/*
 * Declares the loader of archived recordings for a stream manager. It is set up with init, given a
 * storage directory, a file system class and a stream version handler, and decides per stream and
 * per version whether to load.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import java.util.SortedSet;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrMgr);
	public void loadArchivedRecordings();
	public boolean shouldLoadStream(String streamName, SortedSet<Integer> versions);
	public boolean shouldLoadStreamVersion(String streamName, Integer version, SortedSet<Integer> versions);
	public IApplicationInstance getAppInstance();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler);
	public void setDvrStorageDirectory(String dvrStorageDir);
	public String getDvrStorageDirectory();
	public void setFileSystemClass(String fileSystemClass);
	public String getFileSystemClass();
}
