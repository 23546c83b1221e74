/*
 * Declares a registry of shared objects keyed by name, with a read-write lock that callers use to
 * guard access. It also covers a persistence flag, a storage directory with load, per-client
 * removal, updates and disconnect, and listener registration. The four notify methods take the
 * same arguments as the four ISharedObjectNotify callbacks.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared objects of an application instance (persistent or not).
 */
public interface ISharedObjects
{
	public WMSReadWriteLock getLock();
	public int size();
	public ISharedObject get(String name);
	public ISharedObject getOrCreate(String name);
	public List<String> getObjectNames();
	public void put(String name, ISharedObject so);
	/**
	 * Unlike remove, which returns nothing, this hands back the ISharedObject that was taken out,
	 * so the caller can still act on it.
	 */
	public ISharedObject removeInternal(String name);
	public void remove(String name);
	public boolean exists(String name);
	/**
	 * Overload of exists that takes the object itself instead of its name.
	 */
	public boolean exists(ISharedObject so);
	public boolean isPersistent();
	public void setPersistent(boolean persistent);
	public void removeClient(IClient client);
	public void flush();
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public void notifySharedObjectCreate(ISharedObject so);
	public void notifySharedObjectDestroy(ISharedObject so);
	public void notifySharedObjectConnect(ISharedObject so,IClient client);
	public void notifySharedObjectDisconnect(ISharedObject so,IClient client);
	public String getStorageDir();
	public void setStorageDir(String dir);
	public void load();
}
