/*
 * Deletes a stream store's storage from a Runnable and reports the outcome. run asks the file
 * system to delete itself and logs an error if that throws. It then logs info on success or a
 * warning on failure. In every case it tells the stream manager through
 * notifyDvrStreamStorageDeleted, passing the store, the file system and the result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;
	private IDvrStreamManager streamManager;
	protected IDvrStreamStore store;
	protected IDvrFileSystem fileSystem;
	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}

	@Override
	public void run()
	{
		boolean result = false;
		
		try
		{
			result = fileSystem.deleteFileSystem();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(45*47, ""), Base64.lastIndexOf(-15 - -28, ""), streamManager.getContextStr(), fileSystem.getBasePath(), ex.getMessage()), ex);
		}
		
		if(result)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(2 - -25, ""), JSON.getChars("", -50-60), streamManager.getContextStr(), fileSystem.getBasePath()));
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(55*17, ""), Base64.lastIndexOf(112+45, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, result);
	}
}
