/*
 * Keeps a name-to-shared-object registry guarded by a read-write lock, plus a listener list
 * guarded by its own monitor. Lookups take the read lock and inserts or removals take the write
 * lock. Bulk operations copy the values under the read lock, then call each object with no lock
 * held. Notifications run over a copy of the listener list, so listeners may register or
 * unregister during a callback. When persistent, load walks storageDir and registers a
 * SharedObject for each matching file whose name is not yet present. storageDir must be set before
 * load, because FileProcessor builds a File from it and new File(null) throws
 * NullPointerException.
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

public class SharedObjects implements ISharedObjects
{
	/**
	 * Derives an object name from each file path. It strips the storage directory path plus one
	 * separator character, then the last four characters. For example, with a directory path "/so"
	 * (length 3) and a file "/so/lobby1234", substring(4) gives "lobby1234", and dropping four
	 * characters leaves "lobby".
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects parent = null;
		String ignorePath = "";
		int ignorePathLen = 0;
		
		public FileProcessor(SharedObjects parent)
		{
			this.parent = parent;
			File dir = new File(this.parent.getStorageDir());
			ignorePath = dir.getPath();
			ignorePathLen = ignorePath.length();
		}
		
		public void onFile(File file) 
		{
			if (file.isFile() == false)
				return;
			
			String name = file.getPath();
			if (name.endsWith(Base64.lastIndexOf(3, ""))) 
			{
				try 
				{
					name = name.substring(ignorePathLen + 1);
					name = name.replace("", "");
					name = name.substring(0,name.length() - 4);
					// Names already registered are skipped, so objects created before the load are
					// not replaced by file-backed copies.
					if (!parent.exists(name)) 
					{
						try 
						{
							// parent.put already sets the parent and fires the create notification
							// for the new object.
							SharedObject sharedObject = new SharedObject(name,parent.persistent,parent.getStorageDir());
							parent.put(name,sharedObject);
							sharedObject.setParent(parent);
						} 
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(-10, ""), e);
						}
					}
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.getChars("", 10), e);
				}
				
			}
		}	
	}
	
	/**
	 * Raw map from name to ISharedObject. Every access in this class happens while holding the
	 * matching side of lock.
	 */
	private Map objects = new HashMap();
	private boolean persistent=false;
	private List listeners = new ArrayList();
	private String storageDir=null;
	
	/**
	 * Exposed through getLock, so a caller can hold it across several registry calls. It is
	 * reentrant, so the same thread can take it again.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public SharedObjects()
	{
	}
	
	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public int size()
	{
		int ret = 0;
		lock.readLock().lock();
		try {
			ret = objects.size();
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.getChars("", 6), e);
		}
		finally {
			lock.readLock().unlock();
		}
		return ret;
	}

	public ISharedObject get(String name)
	{
		ISharedObject sharedObject = null;
		lock.readLock().lock();
		try
		{
			sharedObject = (ISharedObject)objects.get(name);
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.getChars("", 115), e);
		}
		finally
		{
			lock.readLock().unlock();
		}		
		return sharedObject;
	}
	
    /**
     * The lookup and the insert happen under a single write lock, so concurrent callers asking for
     * the same name get the same instance. A new object inherits this registry's persistent flag
     * and storage directory. No create notification is sent here.
     */
    public ISharedObject getOrCreate(String name)
    {       
		ISharedObject sharedObject = null;
 
        lock.writeLock().lock();
       	try
		{
       		sharedObject = (ISharedObject)objects.get(name);
	        if (sharedObject == null) 
	        {
		        sharedObject=new SharedObject(name,this.persistent,this.storageDir);
		        objects.put(name, sharedObject);
		        ((SharedObject)sharedObject).setParent(this);
	        }
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.getChars("", 17), e);
		}
		finally
		{
            lock.writeLock().unlock();
        }
        return sharedObject;
    }
	
	public List<String> getObjectNames()
	{
		List<String> names = new ArrayList<String>();
		lock.readLock().lock();
        try
		{
			names.addAll(objects.keySet());
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.getChars("", 305), e);
		}
		finally
		{
            lock.readLock().unlock();
        }
		return names;
		
	}
	
	/**
	 * An existing entry with the same name is replaced without a destroy notification. setParent
	 * and the create notification run after the lock is released, so listeners are called with no
	 * registry lock held. The cast assumes a SharedObject; any other implementation is inserted
	 * and then throws ClassCastException.
	 */
	public void put(String name, ISharedObject so)
	{
        lock.writeLock().lock();
       	try
		{
        	objects.put(name, so);
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.getChars("", 5), e);
		}
       	finally
		{
            lock.writeLock().unlock();
        }
		((SharedObject)so).setParent(this);
		notifySharedObjectCreate(so);
	}
	
	/**
	 * Returns the removed object, or null if the name was absent, and sends no notification.
	 * remove builds on this and notifies listeners only when something was actually removed.
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject sharedObject = null;
        lock.writeLock().lock();
		try
		{
			sharedObject = (ISharedObject)this.objects.get(name);
			this.objects.remove(name);	
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(141, ""), e);
		}
		finally
		{
            lock.writeLock().unlock();
        }        
		return sharedObject;
	}

	public void remove(String name)
	{
		ISharedObject sharedObject = removeInternal(name);
		if (sharedObject != null)
			notifySharedObjectDestroy(sharedObject);
	}
	
	/**
	 * The finally block still releases the read lock after the return inside try. false comes back
	 * only when the name is absent or the lookup throws.
	 */
	public boolean exists(String name)
	{
		lock.readLock().lock();
		try
		{
			return this.objects.containsKey(name);
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.getChars("", 5), e);
		}
		finally
		{
            lock.readLock().unlock();
        }		
		return false;
	}

	/**
	 * containsValue scans every entry and compares with equals, so its cost grows with the
	 * registry size.
	 */
	public boolean exists(ISharedObject so)
	{
		lock.readLock().lock();
		try
		{
			return this.objects.containsValue(so);
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(141, ""), e);
		}
		finally
		{
            lock.readLock().unlock();
        }		
		return false;
	}

	
	public boolean isPersistent()
	{
		return persistent;
	}

	public void setPersistent(boolean persistent)
	{
		this.persistent=persistent;
	}
	
	/**
	 * Copies the values under the read lock so that callers can iterate without holding it.
	 * Objects added or removed afterwards are not reflected in the returned list.
	 */
	private final List<ISharedObject> snapshotObjects()
	{
		List<ISharedObject> objects = new ArrayList<ISharedObject>();
		lock.readLock().lock();
		try
		{
			objects.addAll(this.objects.values());
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(5, ""), e);
		}
		finally
		{
            lock.readLock().unlock();
        }
		return objects;		
	}
	
	
	public void removeClient(IClient client)
	{
		List<ISharedObject> objects = snapshotObjects();
		
		for (ISharedObject sharedObject : objects)
			sharedObject.removeClient(client);
	}
	
	public void flush()
	{
		List<ISharedObject> objects = snapshotObjects();
		
		for (ISharedObject sharedObject : objects)
			sharedObject.flush();
	}

	
	/**
	 * Each entry is cast to SharedObject, so every registered object must be that class.
	 */
	public void getClientUpdates(IClient client)
	{
		List<ISharedObject> objects = snapshotObjects();
		
		for (ISharedObject sharedObject : objects)
		{
			((SharedObject)sharedObject).getClientUpdates(client);
		}
	}

	public void disconnect(IClient client)
	{
		List<ISharedObject> objects = snapshotObjects();
		
		for (ISharedObject sharedObject : objects)
			sharedObject.disconnect(client);
	}
    
    public void addSharedObjectListener(ISharedObjectNotify listener)
    {
		synchronized(listeners)
		{
			listeners.add(listener);
		}
    }
    public void removeSharedObjectListener(ISharedObjectNotify listener)
    {
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
    }

	/**
	 * The list is copied under the monitor and then iterated outside it. A listener that adds or
	 * removes listeners during the callback therefore does not disturb this loop.
	 */
	public void notifySharedObjectCreate(ISharedObject so)
    {
    	ArrayList<ISharedObjectNotify> _listeners = null;
    	synchronized(listeners)
		{
    		_listeners = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify listener : _listeners)
    		listener.onSharedObjectCreate(so);
	
    }

	public void notifySharedObjectDestroy(ISharedObject so) 
	{
    	ArrayList<ISharedObjectNotify> _listeners = null;
    	synchronized(listeners)
		{
    		_listeners = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify listener : _listeners)
    		listener.onSharedObjectDestroy(so);
	}
	
	public void notifySharedObjectConnect(ISharedObject so,IClient client)
    {
    	ArrayList<ISharedObjectNotify> _listeners = null;
    	synchronized(listeners)
		{
    		_listeners = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify listener : _listeners)
    		listener.onSharedObjectConnect(so,client);
    }    	

    public void notifySharedObjectDisconnect(ISharedObject so,IClient client)
    {
    	ArrayList<ISharedObjectNotify> _listeners = null;		
    	synchronized(listeners)
		{
    		_listeners = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify listener : _listeners)
    		listener.onSharedObjectDisconnect(so,client);
    }
		

	public String getStorageDir()
    {
    	return storageDir;
    }
	
	public void setStorageDir(String dir)
	{
		this.storageDir = dir;
	}

    /**
     * Does nothing unless persistent. Otherwise every file under storageDir is passed to
     * FileProcessor.onFile, and directories are ignored there.
     */
    public void load()
    {
    	if (persistent == false)
    		return;
		
    	FileProcessor fileProcess = new FileProcessor(this);
    	File startDir = new File(storageDir);
    	FileUtils.traverseDirectory(startDir, fileProcess);
    }
}
