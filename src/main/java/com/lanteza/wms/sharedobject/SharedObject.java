/*
 * Holds a named set of slots that clients share, keeps a version counter that rises on every set
 * or delete, and builds the byte messages that bring each connected client up to date. Changes go
 * through setSlotValue, deleteSlot and clear, which stamp the slot with the new version and notify
 * listeners; getClientUpdates later sends a client only the slots stamped after the version it
 * last received. Slot data, version, name and the persistence flag are guarded by rwLock, while
 * the client map and reference count are guarded by activeLock, which is rwLock until a parent is
 * set. When the reference count reaches zero the object writes itself to a file if persistent and
 * leaves its parent; construction reads that file back through load.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
	/**
	 * Indexes into the two-element array returned by getAccess.
	 */
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;
	/**
	 * Maps slot name to slot. Deleted slots stay here with last operation 10, so other clients can
	 * still be told of the delete, until purge removes them.
	 */
	private Map slots = new HashMap();
	/**
	 * Rises by one for each slot set or delete and by one more at the end of clear; every slot
	 * records the value it was stamped with.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	private List slotListeners = new ArrayList();
	/**
	 * Versions at which clear finished. getClientUpdates reads only the last entry, to
	 * resynchronize clients whose version is older than it.
	 */
	private List versionLog = new ArrayList();

	private String storageDir = null;
	
	/**
	 * Guards slots, version, name, persistent and storageDir.
	 */
	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();
	private ISharedObjects parent = null;
	/**
	 * Client id to SharedObjectClient, guarded by activeLock rather than rwLock.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts both clients added through addClient and holders that called acquire; reaching zero
	 * ends the object's life in its parent.
	 */
	private int refCount = 0;
	/**
	 * Lock for clients and refCount. It is rwLock until setParent installs the parent's lock, so
	 * that client bookkeeping across a parent's objects can share one lock.
	 */
	private WMSReadWriteLock activeLock = null;
	
    public SharedObject(String name) 
    {
    	// activeLock is assigned after initialize, so nothing in load may rely on it.
    	initialize(name, false, null);
    	activeLock = rwLock;
    }
    
    public SharedObject(String name, boolean persistent, String storageDir) 
    {
    	initialize(name, persistent, storageDir);
    	activeLock = rwLock;
    }
    
	/**
	 * Runs load while holding the write lock so no reader sees a half-loaded object. A failure is
	 * only logged, and the object is still built with whatever slots were loaded.
	 */
	private final void initialize(String name, boolean persistent, String storageDir)
	{ 
		rwLock.writeLock().lock();
		try
		{
			this.name = name;
	    	this.persistent = persistent;
	    	this.storageDir = storageDir;
			
	    	if (this.persistent)
	    		load();
	    }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(530 / 124,""),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Counts only live slots, those whose last operation is 3 as set by setSlotValue; tombstones
	 * left by deleteSlot and clear (operation 10) are skipped.
	 */
	public int size()
	{
		int size = 0;
		rwLock.readLock().lock();
		try
		{
	    	Iterator<String> it = slots.keySet().iterator();
	    	while(it.hasNext())
	    	{
	    		String key = it.next();
	    		ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
	    		if (  slot.getLastOperation() == 3 )
	    			size++;
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(220/34,""),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return size;
	}
	
	/**
	 * Removes tombstones (last operation 10) stamped before the given version; live slots are
	 * never removed. Example: with version 10, a deleted slot stamped 6 is removed and one stamped
	 * 12 is kept. Keys are gathered first and removed afterwards because removing from the map
	 * while iterating its key set would break the iterator.
	 */
	public int purge(int version)
	{
		int purgeCount = 0;
		rwLock.writeLock().lock();
		try
		{
			List<String> purgedList = new ArrayList<String>();
	    	Iterator<String> it = slots.keySet().iterator();
	    	while(it.hasNext())
	    	{
	    		String key = it.next();
	    		ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
	    		if (  slot.getSoVersion() < version && slot.getLastOperation() == 10 )
	    		{
	    			purgedList.add(key);
	    		}
	    	}
	    	if ( purgedList.size() > 0)
	    	{
	    		for(String key:purgedList)
	    		{
	    			slots.remove(key);
	    			purgeCount++;
	    		}	    		
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(57-27,""),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
		return purgeCount;
	}

	/**
	 * Turns every live slot into a tombstone, each with its own version, then bumps the version
	 * once more and logs it. Example: version 5 with two live slots stamps them 6 and 7, then
	 * version becomes 8 and 8 is appended to versionLog. Listeners hear one delete per slot, and
	 * they are called while the write lock is held.
	 */
	public void clear()
	{
		rwLock.writeLock().lock();
		try
		{
	    	Iterator<String> it = slots.keySet().iterator();
	    	while(it.hasNext())
	    	{
	    		String key = it.next();
	    		ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
	    		if (  slot.getLastOperation() == 3 )
	    		{
	    			version++;
	    			slot.setLastOperation(10);
	    			slot.setLastClientId(0);
	    			slot.incSlotVersion();
	    			slot.setSoVersion(version);
	    			slot.setData((byte[])null);
	    			notifySlotDelete(slot);	    			
	    		}
	    	}
	    	version++;
	    	versionLog.add(new Integer(version));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(-44-42,""),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	
	/**
	 * Returns a new list of live slots only; the slot objects themselves are the stored ones, so
	 * changes to them affect this object.
	 */
	public List<ISharedObjectSlot> getSlots() 
	{
		List<ISharedObjectSlot> list = new ArrayList<ISharedObjectSlot>();
		rwLock.readLock().lock();
		try
		{
	    	Iterator<String> it = slots.keySet().iterator();
	    	while(it.hasNext()) 
	    	{
	    		String key = it.next();
	    		ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
	    		if (  slot.getLastOperation() == 3 )
	    			list.add(slot);
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(21+37,""),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return list;
	}

	public List<String> getSlotNames()
	{
		List<String> list = new ArrayList<String>();
		rwLock.readLock().lock();
		try
		{
	    	Iterator<String> it = slots.keySet().iterator();
	    	while(it.hasNext()) 
	    	{
	    		String key = it.next();
	    		ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
	    		if (  slot.getLastOperation() == 3 )
	    			list.add(key);
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(13*21,""),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Unlike the other lookups this returns tombstones too; callers such as setSlotValue reuse a
	 * deleted slot's object rather than creating a new one.
	 */
	public ISharedObjectSlot getSlot(String name) 
	{
		ISharedObjectSlot slot = null;
		rwLock.readLock().lock();
		try
		{
			slot = (ISharedObjectSlot)slots.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.getChars("",77-8),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return slot;
	}

	/**
	 * Stores the slot as given, replacing any slot of the same name, with no version change and no
	 * listener notification.
	 */
	public void putSlot(String slotName, ISharedObjectSlot slot) 
	{
		rwLock.writeLock().lock();
		try
		{
			slots.put(slotName, slot);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(61+36,""),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * The lock is copied into a local so lock and unlock use the same object even if setParent
	 * swaps activeLock meanwhile; the other client methods do the same.
	 */
	public List<SharedObjectClient> getClients()
	{
		List<SharedObjectClient> list = new ArrayList<SharedObjectClient>();
		WMSReadWriteLock activeLock = this.activeLock;
		activeLock.readLock().lock();
		try
		{
			list.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.getChars("",-4- -44),e);
		}
		finally
		{
			activeLock.readLock().unlock();
		}
		return list;
	}

	public boolean isClient(IClient client)
	{
		boolean result = false;
		WMSReadWriteLock activeLock = this.activeLock;
		activeLock.readLock().lock();
		try
		{
			// Clients are keyed by numeric client id, so two IClient objects with the same id
			// count as one.
			result = clients.containsKey(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(21- -15,""),e);
		}
		finally
		{
			activeLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * A client already present is ignored, so a duplicate add does not raise refCount. Registering
	 * with the client and notifying the parent happen after the lock is released, so those calls
	 * cannot block on or re-enter this lock.
	 */
	public void addClient(IClient client)
	{
		boolean add = false;
		WMSReadWriteLock activeLock = this.activeLock;
		activeLock.writeLock().lock();
		try
		{
			Integer key = new Integer(client.getClientId());
			if (!clients.containsKey(key))
			{
				clients.put(key, new SharedObjectClient(client));
				refCount++;
				add = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(1- -42,""),e);
		}
		finally
		{
			activeLock.writeLock().unlock();
		}
		if (add)
			((Client)client).registerSharedObject(this);
		if (add && parent != null)
		{
			((SharedObjects)parent).notifySharedObjectConnect(this, client);
		}			
	}
	
	/**
	 * Only a client that was present changes refCount. When it falls to zero the object is flushed
	 * if persistent and taken out of the parent while the lock is held; the client and parent are
	 * notified afterwards, with destroy last.
	 */
	public void removeClient(IClient client)
	{
		boolean remove = false;
		boolean destroy = false;
		WMSReadWriteLock activeLock = this.activeLock;
		activeLock.writeLock().lock();
		try
		{
			Integer key = new Integer(client.getClientId());
			if (clients.containsKey(key))
			{
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				remove = true;
				
				if (refCount == 0 && persistent)
					flush(); 
				
				if (refCount == 0)
				{
					destroy = true;
					if (parent != null)
						((SharedObjects)parent).removeInternal(getName());
				}	
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.getChars("",289/46),e);
		}
		finally
		{
			activeLock.writeLock().unlock();
		}
		if (remove)
			((Client)client).unregisterSharedObject(this);
		if (remove && parent != null)
			((SharedObjects)parent).notifySharedObjectDisconnect(this, client);
		if (destroy && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}

	/**
	 * Adds a reference without a client, for holders that must keep the object alive; each acquire
	 * must be matched by one release.
	 */
	public void acquire()
	{
		WMSReadWriteLock activeLock = this.activeLock;
		activeLock.writeLock().lock();
		try
		{
			refCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.getChars("",383/60),e);
		}
		finally
		{
			activeLock.writeLock().unlock();
		}		
	}
	
	/**
	 * Mirrors the zero-count handling of removeClient: flush if persistent, drop from the parent,
	 * then notify destroy outside the lock.
	 */
	public void release()
	{
		boolean destroy = false;
		WMSReadWriteLock activeLock = this.activeLock;
		activeLock.writeLock().lock();
		try
		{
			refCount--;
			if (refCount == 0 && persistent)
				flush();

			if (refCount == 0)
			{
				destroy = true;
				if (parent != null)
					((SharedObjects)parent).removeInternal(getName());
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.getChars("",-31-58),e);
		}
		finally
		{
			activeLock.writeLock().unlock();
		}
		if (destroy && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}
	
	public int getRefCount()
	{
		int refCountResult = 0;
		WMSReadWriteLock activeLock = this.activeLock;
		activeLock.readLock().lock();
		try
		{
			refCountResult = refCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(209/37,""),e);
		}
		finally
		{
			activeLock.readLock().unlock();
		}
		return refCountResult;
	}
	
	
	public boolean isPersistent() 
	{
		boolean _persistent = false;
		rwLock.readLock().lock();
		try
		{
			_persistent = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(-61- -12,""),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return _persistent;
	}

	public void setPersistent(boolean _persistent) 
	{
		rwLock.writeLock().lock();
		try
		{
			this.persistent = _persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.getChars("",28+30),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	public int getVersion() 
	{
		int _version = 0;
		rwLock.readLock().lock();
		try
		{
			_version = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.getChars("",83+21),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return _version;
	}

	public void setVersion(int _version) 
	{
		rwLock.writeLock().lock();
		try
		{
			this.version = _version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(87+19,""),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Passing no client records client id 0 as the last writer.
	 */
	public void deleteSlot(String slotName) 
	{
		deleteSlot(null, slotName);
	}

	/**
	 * Same result as containsSlot: a tombstoned slot counts as absent.
	 */
	public boolean containsProperty(String slotName) 
	{
		return containsSlot(slotName);
	}

	public boolean containsSlot(String slotName)
	{
		boolean foundSlot = false;
		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if ( slot != null && slot.getLastOperation() == 3 )
				foundSlot = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(1572/244,""),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return foundSlot;
	}
	
	/**
	 * Leaves the slot in the map as a tombstone so getClientUpdates can send the delete. getSlot
	 * takes the lock again while the write lock is held here, so this relies on the lock being
	 * reentrant. An unknown name changes nothing, not even the version.
	 */
	public void deleteSlot(IClient client, String slotName) 
	{
		rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot != null)
			{
				version++;
				slot.setLastOperation(10);
				slot.setLastClientId((client == null ? 0 : client.getClientId()));
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[])null);
				notifySlotDelete(slot); 
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.getChars("",1098/232),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns the data of any stored slot, including a tombstone, whose data deleteSlot has set to
	 * null.
	 */
	public AMFData getProperty(String slotName) 
	{
		AMFData _data = null;
		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot != null)
				_data = slot.getData();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(90+114,""),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return _data;
	}

	public void setProperty(String key, boolean value)
	{
		setProperty(key, new AMFDataItem(value));
	}
	
	public void setProperty(String key, Date value)
	{
		setProperty(key, new AMFDataItem(value));
	}
	
	public void setProperty(String key, double value)
	{
		setProperty(key, new AMFDataItem(value));
	}

	public void setProperty(String key, long value)
	{
		setProperty(key, new AMFDataItem(value));
	}

	public void setProperty(String key, int value)
	{
		setProperty(key, new AMFDataItem(value));
	}
	
	public void setProperty(String key, String value)
	{
		setProperty(key, new AMFDataItem(value));
	}
	
	/**
	 * Records no client, so every client, including the caller's, later receives the change with
	 * its data.
	 */
	public void setProperty(String slotKey, AMFData value) 
	{
		setSlotValue(null, slotKey, value);
	}

	public void setSlotValue(IClient client, String slotKey, AMFData value)
	{
		setSlotValue(client, slotKey, null, value, null);
	}

	public void setSlotValue(IClient client, String slotKey, byte[] data)
	{
		setSlotValue(client, slotKey, data, null, null);
	}
	
	public void setSlotValue(IClient client, String slotKey, byte[] data, AMFDataContextDeserialize context)
	{
		setSlotValue(client, slotKey, data, null, context);
	}
	
	public void setSlotValue(IClient client, String slotKey, byte[] data, AMFData value)
	{
		setSlotValue(client, slotKey, data, value, null);
	}

	/**
	 * Creates the slot on first use, then stamps it: version 7 becomes 8 and the slot's version
	 * becomes 8. When raw bytes are given they are stored with the deserialize context and value
	 * is ignored; otherwise value is stored. Listeners are called while the write lock is held.
	 */
	public void setSlotValue(IClient client, String slotKey, byte[] data, AMFData value, AMFDataContextDeserialize context)
	{
		rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotKey);
			if ( slot == null )
			{
				slot = new SharedObjectSlot(slotKey);
				putSlot(slotKey,slot);
			}
			// should always be not null here
			if ( slot != null )
			{
				version++;
				slot.setLastOperation(3);
				slot.setLastClientId((client != null ? client.getClientId() : 0));
				slot.incSlotVersion();
				slot.setSoVersion(version);
				if ( data != null )
					slot.setData(data, context);
				else
					slot.setData(value);
				notifySlotSetValue(slot);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(724/138,""),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Builds an error message not tied to any object's state and queues it on the client's
	 * response list rather than sending it directly. The header is the error text, a zero version,
	 * flags (20 added when useSOversion, 2 when persistent) and a zero length, followed by one
	 * event 7 carrying methodName and soName.
	 */
	public static void writeError(IClient client, String errorMsg, boolean persistent, String methodName, boolean useSOversion)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream outBytes = new DataOutputStream(baos);
		
		String soName = Base64.lastIndexOf(12+78,"");
		int objectEncoding = client.getObjectEncoding();

		int msgSize = 0;
		int flags = 0;
		
		try 
		{
			// A positive object encoding gets a leading zero byte, as in every message this class
			// builds.
			if (objectEncoding > 0)
				outBytes.write(0);
			
			outBytes.writeUTF(errorMsg);
			outBytes.writeInt(0); 
			
			if (useSOversion)
				flags += 20;
			if (persistent)
				flags += 2;

			outBytes.writeInt(flags);  
			outBytes.writeInt(msgSize); 
			
			// Each UTF string is counted as its length plus the two-byte length prefix that
			// writeUTF emits.
			msgSize = soName.length() + 2 + methodName.length() + 2;
			
			outBytes.writeByte(7); 
			outBytes.writeInt(msgSize); 
			outBytes.writeUTF(methodName);  
			outBytes.writeUTF(soName); 
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.lastIndexOf(37*21,"") + methodName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.getChars("",-56-28),e);
		}
		
		// send results message to client
		byte[] bytes = baos.toByteArray();
		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(bytes, objectEncoding);
		((Client)client).getRespFunctions().add(respFunction);
	}	
	
	/**
	 * Header uses this object's name, version and persistence flag under the read lock; the body
	 * is an event 9 entry carrying errorType, then an event 7 entry carrying methodName and
	 * soName. The message is queued on the client.
	 */
	public void writeSetValueError(IClient client, String errorMsg, boolean persistent, String errorType, String methodName)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream outBytes = new DataOutputStream(baos);
		
		String soName = JSON.getChars("",400/113);
		int objectEncoding = client.getObjectEncoding();

		int msgSize = 0;
		int flags = 0;
		
		rwLock.readLock().lock();
		try 
		{
			if (objectEncoding > 0)
				outBytes.write(0);
			
			outBytes.writeUTF(name);  
			outBytes.writeInt(version); 
			
			if (this.persistent)
				flags = 2;
			
			outBytes.writeInt(flags);
			outBytes.writeInt(msgSize);
			
			msgSize = errorMsg.length() + 2;
			
			outBytes.writeByte(9); 
			outBytes.writeInt(msgSize); 
			outBytes.writeUTF(errorType); 
		
			msgSize = soName.length() + 2 + methodName.length() + 2;
			
			outBytes.writeByte(7); 
			outBytes.writeInt(msgSize); 
			outBytes.writeUTF(methodName);  
			outBytes.writeUTF(soName); 
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.lastIndexOf(-65-2,"") + methodName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(70-26,""),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		// send results message to client
		byte[] bytes = baos.toByteArray();
		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(bytes, objectEncoding);
		((Client)client).getRespFunctions().add(respFunction);
	}

	/**
	 * Like writeSetValueError, but when the named slot exists an event 4 entry with its name and
	 * its current data, serialized for the client's encoding, is added first, before the closing
	 * event 7 entry.
	 */
	public void writeDeleteError(IClient client, String errorMsg, boolean persistent, String slotToDelete, String errorType)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream outBytes = new DataOutputStream(baos);
		
		String soName = JSON.getChars("",4- -8);
		int objectEncoding = client.getObjectEncoding();

		int msgSize = 0;
		int flags = 0;
		
		rwLock.readLock().lock();
		try 
		{
			if (objectEncoding > 0)
				outBytes.write(0);
			
			outBytes.writeUTF(name); 
			outBytes.writeInt(version); 
			
			if (this.persistent)
				flags = 2;  
			
			outBytes.writeInt(flags); 
			outBytes.writeInt(msgSize); 
			
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotToDelete);
			if ( slot != null )
			{
				byte[] slotBytes = null;
				int size = 0;
				AMFData data = slot.getData(); 
				
				if ( data != null )
				{
					slotBytes = serializeData(data, objectEncoding);
				}

				size = errorMsg.length() + 2 + (slotBytes == null ? 0 : slotBytes.length);
				outBytes.writeByte(4); 
				outBytes.writeInt(size); 
				outBytes.writeUTF(slotToDelete);
				
				if (slotBytes != null)
					outBytes.write(slotBytes);
			}

			msgSize = soName.length() + 2 + errorType.length() + 2;
			
			outBytes.writeByte(7); 
			outBytes.writeInt(msgSize); 
			outBytes.writeUTF(errorType); 
			outBytes.writeUTF(soName); 
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.lastIndexOf(23*35,"") + errorType); 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(88+35,""),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		// send results message to client
		byte[] bytes = baos.toByteArray();
		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(bytes, objectEncoding);
		((Client)client).getRespFunctions().add(respFunction);

	}

	/**
	 * Builds one message with the slots changed since the client's recorded version and queues it.
	 * Nothing is sent when the client lacks read access or is already at the current version. A
	 * client at -1 is treated as new: the header carries flag 32 (plus 2 if persistent) and extra
	 * events, and tombstones are left out. Afterwards the client's version is set to the current
	 * version.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean doSend = false;
		SharedObjectClient soClient = null;
		ByteArrayOutputStream baos = null;
		
		int objectEncoding = client.getObjectEncoding();
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(objectEncoding);
		
		WMSReadWriteLock activeLock = this.activeLock;
		activeLock.readLock().lock();
		try
		{
			// The client entry is read under activeLock, and the slots are read under rwLock,
			// because the two are guarded by different locks once a parent is set.
			soClient = (SharedObjectClient)clients.get(new Integer(client.getClientId()));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.getChars("",44-35),e);
		}
		finally
		{
			activeLock.readLock().unlock();
		}
		
		rwLock.readLock().lock();
		try
		{
			boolean[] access = getAccess(client, name);
			// if c_ver != so_ver the client needs updates
			if (access[READACCESS] && version != soClient.getVersion())
			{
				// Example: a client at version 4 when the last clear ended at 8 is moved to 8, so
				// the tombstones that clear stamped 6 and 7 are not sent one by one and an event 8
				// entry is written instead.
				int client_version = soClient.getVersion();
	
				int clientId = client.getClientId();
				int lastVersion = -1;
				
				int logTotal = versionLog.size();
				
				if (logTotal > 0)
					lastVersion = ((Integer)versionLog.get(logTotal-1)).intValue();

				boolean sendingNewClient = false;
				boolean submitSyncMsg = false;
				
				if ( client_version == -1)
				{
					sendingNewClient = true;
				}
				
				if (!sendingNewClient && lastVersion > client_version) // client missed the last clear: resynchronize from there
				{
					client_version = lastVersion;
					submitSyncMsg = true;
				}
					
				
				if ( doSend == false )
				{
					baos = new ByteArrayOutputStream();
					DataOutputStream outBytes = new DataOutputStream(baos);
					
					if (doSend == false)
					{
						if (objectEncoding > 0)
							outBytes.write(0);

						outBytes.writeUTF(name);
						outBytes.writeInt(version);
						
						if ( sendingNewClient )
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.lastIndexOf(346/98,""));
							int flags = 32;
							if (persistent)
								flags += 2;
							outBytes.writeInt(flags);
							outBytes.writeInt(0);
							outBytes.writeByte(11);
							outBytes.writeInt(0);
							
							if ( !persistent ) 
							{
								outBytes.writeByte(8);
								outBytes.writeInt(0);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.getChars("",125+59));
							if (persistent)
								outBytes.writeInt(2);
							else
								outBytes.writeInt(0);
							
							outBytes.writeInt(0);
						}
						
						doSend = true;
					}
					
					if (submitSyncMsg)
					{
						outBytes.writeByte(8);
						outBytes.writeInt(0);
					}
					
					// Each slot stamped after client_version becomes one entry. A tombstone gives
					// event 9, a slot last set by this same client gives event 5, and any other
					// slot gives event 4. Only event 4 carries data, so size is the name's UTF
					// size plus the data length for event 4 and just the name's UTF size
					// otherwise.
					Iterator<String> it = slots.keySet().iterator();
					while(it.hasNext())
					{
						String key = it.next();
						ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
						int sVersion = slot.getSoVersion();
						
						if (sVersion > client_version)
						{
							int soType = 4;
							
							switch(slot.getLastOperation()) 
							{
							case 10:
								soType = 9;
								break;
							case 3:
								if ( slot.getLastClientId() == clientId ) // quiet update
									soType = 5;
								break;
							}
							
							int size = key.length() + 2;
							byte[] slotBytes = null;
							
							if (soType == 4)
							{
								AMFData data = slot.getData(); 
								if ( data != null )
								{
									// One serialize context, set to the client's encoding, is
									// shared by all slot entries in this message.
									slotBytes = serializeData(data, objectEncoding, context);
								}
								if (slotBytes != null)
									size += slotBytes.length;
							}
							
							if (sendingNewClient && soType == 9)
							{
								continue;
							}

							outBytes.writeByte(soType);
							outBytes.writeInt(size);
							outBytes.writeUTF(key);

							if (slotBytes != null)
								outBytes.write(slotBytes);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(51+6,""),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		// The version is recorded only when a message was built, and under the write lock because
		// SharedObjectClient versions are read under rwLock above.
		if (baos != null && doSend)
		{
			if (soClient != null)
			{
				rwLock.writeLock().lock();
				try
				{
					soClient.setVersion(version);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.getChars("",24- -45),e);
				}
				finally
				{
					rwLock.writeLock().unlock();
				}
			}
			byte[] bytes = baos.toByteArray();
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createSOMessage(bytes, objectEncoding);
			((Client)client).getRespFunctions().add(respFunction);
		}
	}

	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	public String getName()
	{
		String _name = null;
		rwLock.readLock().lock();
		try
		{
			_name = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.getChars("",112+24),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return _name;
	}

	
	public void setName(String _name)
	{
		rwLock.writeLock().lock();
		try
		{
			this.name = _name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.getChars("",110+35),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Arguments are converted to AMF values and serialized once for the lowest encoding among
	 * connected clients.
	 */
	public void send(String handlerName, Object... args)
	{
		sendInternal(handlerName, AMFUtils.convertParams(args));
	}

	/**
	 * Sends the handler name with no arguments at encoding 0.
	 */
	public void send(String handlerName)
	{
		sendMessage(handlerName, null, 0);
	}
	
	// send data that is already serialized
	private final void sendMessage(String handlerName, byte[] data, int targetObjectEncoding)
	{
		sendMessage(handlerName, data, targetObjectEncoding, null);
	}

	/**
	 * Clients are copied under activeLock so the message can be built and queued without holding
	 * it. The message is built once: header of name, version, flags (2 if persistent) and zero,
	 * then an event 6 whose size counts the type byte 2, the handler name's UTF size and the data.
	 * The same byte array is queued for every client.
	 */
	private final void sendMessage(String handlerName, byte[] data, int targetObjectEncoding, AMFDataContextDeserialize targetContextDeserialize)
	{

		int estSize = 64 + handlerName.length();
		int templateSize = 0;

		if (data != null)
			templateSize += data.length;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(estSize + templateSize);
		DataOutputStream outBytes = new DataOutputStream(baos);

		List<SharedObjectClient> clientCopy = new ArrayList<SharedObjectClient>();
		WMSReadWriteLock activeLock = this.activeLock;
		activeLock.readLock().lock();
		try
		{
			clientCopy.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(71+27,""),e);
		}
		finally
		{
			activeLock.readLock().unlock();
		}

		try
		{
		    try
			{
				if (targetObjectEncoding > 0)
					outBytes.write(0);
	
				outBytes.writeUTF(name);
				outBytes.writeInt(version);
				if (persistent)
					outBytes.writeInt(2);
				else
					outBytes.writeInt(0);
				outBytes.writeInt(0);
				
				outBytes.writeByte(6);
				outBytes.writeInt(1 + 2 + handlerName.length() + (data == null ? 0 : data.length));
				outBytes.writeByte(2);
				outBytes.writeUTF(handlerName);
				
				if (data != null)
					outBytes.write(data);
	
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.getChars("",15*43),e);
			}
			
			if (clientCopy != null)
			{
				byte[] buf = baos.toByteArray();
				Iterator<SharedObjectClient> sendIt = clientCopy.iterator();
				while (sendIt.hasNext())
				{
					SharedObjectClient soClient = sendIt.next();
					ResponseFunction respFunction = new ResponseFunction(soClient.getClient());
					respFunction.createSOMessage(buf, targetObjectEncoding);
					soClient.getClient().getRespFunctions().add(respFunction);
				}
			}
		}
		finally
		{
		}
		
	}
	
	/**
	 * Lowest object encoding among current clients, or 0 when there are none. Example: clients at
	 * 3 and 0 give 0, so one serialized form can go to both.
	 */
	private final int minObjectEncoding()
	{
		int objectEncoding_v2 = -1;

		List<SharedObjectClient> clients = getClients();
		Iterator<SharedObjectClient> it = clients.iterator();
		while (it.hasNext())
		{
			SharedObjectClient client = it.next();
			int objectEncoding = client.getClient().getObjectEncoding();
			if (objectEncoding_v2 == -1)
				objectEncoding_v2 = objectEncoding;
			else
			{
				if (objectEncoding < objectEncoding_v2)
					objectEncoding_v2 = objectEncoding;
			}
		}

		if (objectEncoding_v2 == -1)
			objectEncoding_v2 = 0;

		return objectEncoding_v2;
	}
	
	
	private final byte[] serializeData(AMFData data, int targetObjectEncoding)
	{
		return serializeData(data, targetObjectEncoding, null);
	}
	
	/**
	 * A null context is replaced by a fresh one for the target encoding. When the target is above
	 * 0 and the data calls for it, a marker byte 17 is written and the context is switched to
	 * encoding 3 just for this value. Any exception is logged and null is returned, which callers
	 * treat as no data.
	 */
	private final byte[] serializeData(AMFData data, int targetObjectEncoding, AMFDataContextSerialize context)
	{
		byte[] serializedBytes = null;
	
		try
		{
			if (context == null)
			{
				context = AMFData.createContextSerialize(0);
				context.setTargetEncoding(targetObjectEncoding);
			}
		
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream outBytes = new DataOutputStream(baos);

			if (context.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(data))
			{
				outBytes.write(17);
				context.setObjectEncoding(3);
			}

			data.serialize(outBytes, context);

			// make sure we don't leave it on accidentally
			context.setObjectEncoding(0);

			serializedBytes = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(122+73,""),e);
		}

		return serializedBytes;
	}
	
	public void sendInternal(String handlerName, AMFData[] args)
	{
		AMFDataList list = new AMFDataList();
		
		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				list.add(args[i]);
			}
		}

		int objectEncoding_v2 = minObjectEncoding();
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(objectEncoding_v2);
		sendMessage(handlerName, serializeData(list, objectEncoding_v2, context), objectEncoding_v2);
	}

	public void sendInternal(IClient client, String handlerName, byte[] data)
	{
		sendInternal(client, handlerName, data, null);
	}
	
	/**
	 * Sends already-serialized data at the given client's encoding to all clients, not only to
	 * that client; the context parameter is passed through to sendMessage.
	 */
	public void sendInternal(IClient client, String handlerName, byte[] data, AMFDataContextDeserialize context)
	{
		sendMessage(handlerName, data, client.getObjectEncoding(), context);
	}
		
	
	public void addSlotListener(ISharedObjectSlotNotify slotListener) 
	{
		synchronized(slotListeners)
		{
			slotListeners.add(slotListener);
		}
	}

	public void removeSlotListener(ISharedObjectSlotNotify slotListener) 
	{
		synchronized(slotListeners)
		{
			slotListeners.remove(slotListener);
		}
	}
	
	/**
	 * Listeners are copied under the list's monitor and called outside it, so a listener may add
	 * or remove listeners without breaking the loop.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot) 
	{
		ArrayList<ISharedObjectSlotNotify> list = null;
		
		synchronized(slotListeners)
		{
			list = new ArrayList<ISharedObjectSlotNotify>(slotListeners);
		}
		
		Iterator<ISharedObjectSlotNotify> it = list.iterator();
		while(it.hasNext())
		{
			ISharedObjectSlotNotify listener = it.next();
			listener.onSlotSetValue(this, slot);
		}
	}
	
	public void notifySlotDelete(ISharedObjectSlot slot) 
	{
		ArrayList<ISharedObjectSlotNotify> list = null;
		
		synchronized(slotListeners)
		{
			list = new ArrayList<ISharedObjectSlotNotify>(slotListeners);
		}
		
		Iterator<ISharedObjectSlotNotify> it = list.iterator();
		while(it.hasNext())
		{
			ISharedObjectSlotNotify listener = it.next();
			listener.onSlotDelete(this, slot);
		}
	}

	public String getStorageDir()
	{
		String currentStorageDir = null;
		rwLock.readLock().lock();
		try
		{
			currentStorageDir = this.storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(43*55,""),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		} 
		return currentStorageDir;		
	}

	public void setStorageDir(String dir)
	{
		rwLock.writeLock().lock();
		try
		{
			this.storageDir = dir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.getChars("",-52-22),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		} 		
	}

	/**
	 * Builds the file path from the name, under storageDir when one is set, and refuses a name
	 * whose path leaves that folder by throwing IllegalArgumentException, which flush and load
	 * catch and log. For a name with several parts, each missing parent folder inside the base is
	 * created; mkdir failures are ignored and surface later when the file is opened.
	 */
	private final String resolveFilePath()
	{
		String parts[] = getName().replace("", "").split(Base64.lastIndexOf(16+98,""));
		String filePath = storageDir == null ? getName() + "" + JSON.getChars("",27- -24) : storageDir + File.separatorChar + getName() + "" + Base64.lastIndexOf(35*9,"");
		if (!isInsideFolder(new File(storageDir == null ? "" : storageDir), new File(filePath)))
			throw new IllegalArgumentException("Shared object path is outside of the storage directory: " + getName());
		String tpath = "";
		if (parts.length > 1)
		{
			tpath = storageDir == null ? "" : storageDir;
			File dirBase = new File(tpath + File.separatorChar);
			for (int i = 0; i < parts.length - 1; i++)
			{
				tpath += File.separatorChar + parts[i];
				File f = new File(tpath);
				if (f.exists() == false && isInsideFolder(dirBase, f))
				{
					try
					{
						f.mkdir();
					}
					catch (Exception e)
					{
					}
				}
			}
		}			

    	return filePath;
		
	}

	/**
	 * Compares canonical paths, so "..", links and relative parts are resolved first. The base
	 * gets a trailing separator so that "/data/so" does not match "/data/sobad/x". Any IOException
	 * counts as outside.
	 */
	private static boolean isInsideFolder(File base, File target)
	{
		try
		{
			String basePath = base.getAbsoluteFile().getCanonicalPath();
			String targetPath = target.getAbsoluteFile().getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	// writes the name, the version and every slot to the storage file
	public void flush()
	{
		// Only the read lock is taken, so readers may run alongside while slot writers wait. The
		// file format is what load parses back: a header with the name and version, then one block
		// per slot written by SharedObjectSlot.flush. Tombstones are written too.
		rwLock.readLock().lock();
		try
		{
	    	if ( persistent == true )
	    	{
	    		PrintWriter out = new PrintWriter(resolveFilePath());
	    		out.println(JSON.getChars("",61+29));
	    		out.println(Base64.lastIndexOf(611/123,""));
	    		out.println(JSON.getChars("",28+108));
				out.println(Base64.lastIndexOf(185/55,"") + this.getName() + JSON.getChars("",-11- -52));
				out.println(Base64.lastIndexOf(23*31,"") + this.version + JSON.getChars("",237/54));
				out.println(Base64.lastIndexOf(35*37,""));
				
				Iterator<String> it = slots.keySet().iterator();
				while(it.hasNext()) 
				{
					out.println(Base64.lastIndexOf(933/203,""));
					String key = it.next();
					SharedObjectSlot slotObj = (SharedObjectSlot)slots.get(key);
					slotObj.flush(out, Base64.lastIndexOf(53*11,""));
					out.println(Base64.lastIndexOf(689/129,""));
				}
				out.println(Base64.lastIndexOf(76+108,""));
				out.println(JSON.getChars("",15*13));
				out.println(JSON.getChars("",26+98));
				out.close();
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.getChars("",21*47),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		} 
			
	}

    /**
     * Does nothing if the file is missing. The parser is set not to expand entity references or
     * fetch external entities. Name, version and slot elements are read back, and each slot that
     * SharedObjectSlot.load returns non-null replaces any slot of the same name. A bad version
     * number is caught and logged, possibly after the name has changed.
     */
    public void load()
	{
    	rwLock.writeLock().lock();
		try
		{
			File file = new File(resolveFilePath());
			if (file.exists() == true)
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setExpandEntityReferences(false);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document doc = factory.newDocumentBuilder().parse(file);
		        XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
		        if (doc != null)
				{
					Element root = doc.getDocumentElement();
		
					Base64.lastIndexOf(73+46,"");
					Node soNode = XMLUtils.getNodeByTagName(root,JSON.getChars("",1168/186));
					Node nameNode = XMLUtils.getNodeByTagName(root,Base64.lastIndexOf(72+88,""));
					Node versionNode = XMLUtils.getNodeByTagName(root,Base64.lastIndexOf(457/103,""));
							
					if (soNode != null && nameNode != null && versionNode != null)
					{
						String name, vf;
						name = XMLUtils.getNodeValue(soNode);
						name = XMLUtils.getNodeValue(nameNode);
						vf = XMLUtils.getNodeValue(versionNode);
								
						// setName and setVersion take the write lock again while it is already
						// held here, which relies on the lock being reentrant.
						setName(name);
						setVersion(Integer.parseInt(vf));

				        NodeList sloNodeList = (NodeList)xpath.compile(JSON.getChars("",57*21)).evaluate(root, XPathConstants.NODESET);
				        if (sloNodeList != null)
				        {
					        for(int i=0;i<sloNodeList.getLength();i++)
							{
					        	SharedObjectSlot slotObj = SharedObjectSlot.load((Element)sloNodeList.item(i));
								if (slotObj != null)
									slots.put(slotObj.getName(), slotObj);
							}  
				        }
				        
					}
					else
					{	
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("",35-11)+file+JSON.getChars("",15*27));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.getChars("",1274/233),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		} 

	}

	public void close() {
	}

	/**
	 * Lets a caller hold the slot lock across several calls; each lock must be paired with unlock
	 * on the same thread.
	 */
	public void lock() {
		rwLock.writeLock().lock();		
	}

	public void unlock() {
		rwLock.writeLock().unlock();		
	}

	/**
	 * After this call, client and reference-count operations use the parent's lock. A null parent
	 * restores rwLock.
	 */
	public void setParent(ISharedObjects s) {
		parent = s;

		if (parent != null)
			activeLock = ((SharedObjects)parent).getLock();
		else
			activeLock = rwLock;
	}
	
	public ISharedObjects getParent() {
		return parent;
	}
	
	// returns read and write access of the client for the given shared object name
	public static boolean[] getAccess(IClient client, String name)
	{
		// Empty permission grants access. Otherwise the permission is split into entries, and
		// access is granted only when the name starts with one of the trimmed, non-blank entries.
		// Example: entries "chat" and "game" allow "chatRoom1" but not "lobby". Write access is
		// decided the same way from the write permission.
		boolean[] access = new boolean[2];
		
		String readPerm = client.getSharedObjectReadAccess();
		String writePerm = client.getSharedObjectWriteAccess();
		
		if (readPerm.equals(""))
		{
			access[READACCESS] = true;
		}
		else if (!readPerm.equals(""))
		{
			access[READACCESS] = false;
			String[] allow = readPerm.split(Base64.lastIndexOf(30+124,""));
			for (int i = 0; i < allow.length; i++)
			{
				String stringRead = allow[i];
				stringRead = stringRead.trim();
				
				if (stringRead.length() > 0 && name.startsWith(stringRead))
				{
					access[READACCESS] = true;
					break;
				}
			}
		}
		else
		{
			access[READACCESS] = false;
		}

		if (writePerm.equals(""))
		{
			access[WRITEACCESS] = true;
		}
		else if (!writePerm.equals(""))
		{
			access[WRITEACCESS] = false;
			String[] allow = writePerm.split(Base64.lastIndexOf(25*7,""));

			for (int i = 0; i < allow.length; i++)
			{
				String stringWrite = allow[i];
				stringWrite = stringWrite.trim();
				
				if (stringWrite.length() > 0 && name.startsWith(stringWrite))
				{
					access[WRITEACCESS] = true;
					break;
				}
			}
		}
		else
		{
			access[WRITEACCESS] = false;
		}
		
		return access;
	}
	

}
