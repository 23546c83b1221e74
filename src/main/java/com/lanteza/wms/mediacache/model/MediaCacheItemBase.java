/*
 * Maps one source media file onto fixed-size blocks kept in a cache store item, with a byte mask
 * whose first 16 bytes hold the block size and block count and whose remaining bits mark which
 * blocks are present. init either restores this state from an existing store item, checked against
 * the current length and last-modified time, or builds a fresh mask and properties and allocates a
 * store item. Read-ahead runs as a loop: tiggerReadAhead, addReadAhead and preload queue work,
 * startReadAhead submits the item once, readAhead reads one block through a reader and hands it to
 * submitWrite, and saveBlock writes it to the store file and sets its mask bits. One read-write
 * lock guards the counters, queues and mask, while readerLock guards only the reader list.
 * Subclasses supply exists and read.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class MediaCacheItemBase implements IMediaCacheItem
{
	/**
	 * Size of the mask header: bytes 0-7 hold blockSize and bytes 8-15 hold blockCount, written by
	 * init and read back by initFromStoreItem; block bits start right after it.
	 */
	public static final int MASK_HEADERSIZE = 16;
	/**
	 * One bit per block, so block n lives in byte MASK_HEADERSIZE + n/8 at bit n%8.
	 */
	public static final int MASK_BLOCKSPERBYTE = 8;
	/**
	 * Extra bytes added to the requested store size in computeStoreSize, on top of the media
	 * length and mask.
	 */
	public static final int STORESIZE_PROPSEXTRA = 3072;
	
	protected IMediaCacheSource mediaCacheSource = null;
	
	/**
	 * Guards lockCount, pendingWriteCount, pendingWrites, pendingReadAheads, blockMask,
	 * preloadBlock, isReadAheadRunning and isOpen; readAhead and init call methods that take it
	 * again while already holding the write lock, so it must allow reentry.
	 */
	protected WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	/**
	 * Usage count from lock()/unlock(), separate from the read-write lock; a positive value makes
	 * getInfo report the item active.
	 */
	protected int lockCount = 0;
	/**
	 * Time in ms of the last unlock or releaseReader; stays -1 until then, and getInfo treats any
	 * value <= 0 as active.
	 */
	protected long lastRelease = -1;
	protected List<IMediaCacheReader> readers = new ArrayList<IMediaCacheReader>();
	/**
	 * Separate monitor for the readers list so acquiring or releasing a reader does not need the
	 * item lock.
	 */
	protected Object readerLock = new Object();
	
	protected String mediaName = null;
	protected IMediaCacheStoreItem mediaCacheStoreItem = null;
	protected Properties props = new Properties();
	/**
	 * Header plus block bits; null until init or initFromStoreItem fills it.
	 */
	protected byte[] blockMask = null;
	protected long blockSize = 0;
	protected long blockCount = 0;
	/**
	 * Blocks already read and waiting to be written by saveBlock, keyed by block id; an entry here
	 * stops readAhead and tiggerReadAhead from reading that block again.
	 */
	protected Map<Long, MediaCacheBlockPtr> pendingWrites = new HashMap<>();
	protected String localPath = null;
	protected boolean isLocal = false;
	/**
	 * FIFO of queued block ids: readAhead takes from index 0 and puts an id back at index 0 when
	 * the request tracker refuses it.
	 */
	protected List<Long> pendingReadAheads = new ArrayList<>();
	/**
	 * Next block of a sequential preload, or -1 when none; preload sets it to 0 and readAhead
	 * advances it until getBlockCount.
	 */
	protected long preloadBlock = -1;
	/**
	 * True while the item is submitted for read-ahead, so startReadAhead submits it only once at a
	 * time.
	 */
	protected boolean isReadAheadRunning = false;
	/**
	 * Cleared by close; once false readAhead picks no new block.
	 */
	protected boolean isOpen = true;
	/**
	 * Raised when readAhead registers a block pointer and lowered when saveBlock completes it or
	 * readAhead fails to submit it.
	 */
	protected long pendingWriteCount = 0;
	/**
	 * 20 minutes in ms; here only stored and reported through getInfo.
	 */
	protected long maxTimeToLive = 20*60*1000;
	/**
	 * 1 minute in ms; here only stored and reported through getInfo.
	 */
	protected long minTimeToLive = 1*60*1000;
	/**
	 * Lets init warn about a missing or empty source only once per item.
	 */
	protected boolean reportMissing = true;
	/**
	 * -1 until setLength; init, computeStoreSize, validate and readAhead all read it.
	 */
	protected long length = -1;
	protected long lastModified = -1;
	protected boolean debugLog = false;
	/**
	 * Limits the debug throughput log in saveBlock to one line per 5000 ms.
	 */
	protected long lastDebugLog = -1;
	
	@Override
	public String getMediaName()
	{
		return mediaName;
	}

	@Override
	public WMSReadWriteLock getSyncLock()
	{
		return lock;
	}

	@Override
	public IMediaCacheSource getMediaCacheSource()
	{
		return mediaCacheSource;
	}
	
	@Override
	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource)
	{
		this.mediaCacheSource = mediaCacheSource;
	}
	
	/**
	 * Counter changes take the write lock so they do not interleave with readAhead's bookkeeping.
	 */
	@Override
	public void incPendingWriteCount()
	{
		lock.writeLock().lock();
		try
		{
			pendingWriteCount++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1 + 123, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public void decPendingWriteCount()
	{
		lock.writeLock().lock();
		try
		{
			pendingWriteCount--;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(73 - 59, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public long getPendingWriteCount()
	{
		long retval = 0;
		lock.readLock().lock();
		try
		{
			retval = pendingWriteCount;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 749 / 184), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return retval;
	}

	/**
	 * Keyed by the pointer's block id; a second pointer for the same id replaces the first.
	 */
	@Override
	public void addPendingWrites(MediaCacheBlockPtr mediaCacheBlockPtr)
	{
		lock.writeLock().lock();
		try
		{
			pendingWrites.put(new Long(mediaCacheBlockPtr.getBlockId()), mediaCacheBlockPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(359 / 53, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public MediaCacheBlockPtr removePendingWrites(long blockId)
	{
		MediaCacheBlockPtr retval = null;
		lock.writeLock().lock();
		try
		{
			retval = pendingWrites.remove(new Long(blockId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 105 - 74), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return retval;
	}
	
	/**
	 * Read-locked check used by readAhead to skip blocks already read and waiting to be written.
	 */
	public boolean isPendingWrites(long blockId)
	{
		boolean retval = false;
		lock.readLock().lock();
		try
		{
			retval = pendingWrites.containsKey(new Long(blockId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 31 * 57), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return retval;
	}
	
	@Override
	public MediaCacheBlockPtr getPendingWrites(long blockId)
	{
		MediaCacheBlockPtr retval = null;
		lock.readLock().lock();
		try
		{
			retval = pendingWrites.get(new Long(blockId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 13 + 39), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return retval;
	}

	/**
	 * Bumps the usage count, not the read-write lock; readAhead brackets its unlocked reading with
	 * lock()/unlock() so the item stays active meanwhile.
	 */
	@Override
	public int lock()
	{
		int retval = 0;
		lock.writeLock().lock();
		try
		{
			lockCount++;
			retval = lockCount;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(27 + 121, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return retval;
	}

	/**
	 * Also stamps lastRelease, which getInfo reports and uses to decide activity.
	 */
	@Override
	public int unlock()
	{
		int retval = 0;
		lock.writeLock().lock();
		try
		{
			lockCount--;
			retval = lockCount;
			lastRelease = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 25 - -28), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return retval;
	}

	/**
	 * Returns the count read under the read lock; the trailing return is reached only after a
	 * logged exception.
	 */
	@Override
	public int getLockCount()
	{
		lock.readLock().lock();
		try
		{
			return lockCount;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-60 + 115, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return lockCount;
	}
	
	/**
	 * Each call builds a new reader: the class named by the source's getReaderClass via reflection
	 * and its no-arg constructor, otherwise a local or cached reader chosen by isLocal. A
	 * reflection failure is logged and yields null. A created reader is bound to this item and
	 * kept in readers, counted by getInfo, until releaseReader removes it.
	 */
	protected IMediaCacheReader acquireReader()
	{
		IMediaCacheReader reader = null;
		
		synchronized(readerLock)
		{
			String className = mediaCacheSource.getReaderClass();
	        if (className != null)
	        {
				try
				{
		            Class<?> clazz = Class.forName(className);
		            if (clazz == null)
		            {
		                WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(14 + 65, "") + className);
		                return reader;
		            }
		            reader = (IMediaCacheReader)clazz.newInstance();
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(12 - 5, ""), e);
				}
	        }
			else if (isLocal)
	            reader = (IMediaCacheReader)(new MediaCacheReaderLocal());
	        else
	            reader = (IMediaCacheReader)(new MediaCacheReaderCached());
	            
	        // Reached with null only when the reflected class could not be loaded or instantiated.
	        if (reader == null)
	        {
	            WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(3 - 34, "") + className);
	        }
	        else
	        {
	        	reader.setMediaCacheItem(this);
	        	readers.add(reader);
	        }
		}
		return reader;
	}
	
	/**
	 * Closes the reader under the item's write lock so closing does not overlap other locked item
	 * work.
	 */
	protected void closeReader(IMediaCacheReader reader)
	{
		lock.writeLock().lock();
		try
		{
			reader.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 47 * 43), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns whether the reader was still registered, and records the release time either way.
	 */
	protected boolean releaseReader(IMediaCacheReader reader)
	{
		boolean retval = false;
		synchronized (readerLock)
		{
			lastRelease = System.currentTimeMillis();
			retval = readers.remove(reader);
		}
		return retval;
	}

	/**
	 * The reader count is taken under readerLock before the read lock is acquired, so the two
	 * locks are never held together here.
	 */
	@Override
	public MediaCacheItemInfo getInfo()
	{
		MediaCacheItemInfo info = new MediaCacheItemInfo();

		int readerSize = 0;
		synchronized (readerLock)
		{
			readerSize = readers.size();
		}
		
		lock.readLock().lock();
		try
		{
			// The item counts as active while anything uses it or while it has never been
			// released.
			boolean active = (lockCount > 0) || (readerSize > 0) || (pendingWriteCount > 0) || (pendingReadAheads.size() > 0) || (lastRelease <= 0);
			
			long lastRelease = this.lastRelease;
			boolean isInStore = mediaCacheStoreItem != null;
			long length = length();
			
			info.setPendingReadAheadCount(pendingReadAheads.size());
			info.setReaderSize(readerSize);
			info.setPendingWriteCount(pendingWriteCount);
			info.setActive(active);
			info.setLastRelease(lastRelease);
			info.setInStore(isInStore);
			info.setLength(length);
			info.setMinTimeToLive(minTimeToLive);
			info.setMaxTimeToLive(maxTimeToLive);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(28 - 23, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return info;
	}
	
	/**
	 * Restores state from an existing store item: its properties must hold four required keys and
	 * its mask must be longer than the header; blockSize and blockCount come from the header, and
	 * validate() then compares the stored size and modification time with the current ones. Any
	 * missing part returns false, but mediaCacheStoreItem and props have already been replaced by
	 * then.
	 */
	private final boolean initFromStoreItem(IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean retval = false;
		lock.writeLock().lock();
		try
		{
			this.mediaCacheStoreItem = mediaCacheStoreItem;
			
			props = mediaCacheStoreItem.getProperties();
			if (props == null)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(695 / 144, "") + mediaCacheStoreItem + Base64.lastIndexOf(52 + 22, ""));
				return false;
			}
			
			if (!props.containsKey(Base64.lastIndexOf(78 + 66, "")))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(272 / 88, "") + mediaCacheStoreItem + Base64.lastIndexOf(27 - 52, ""));
				return false;
			}
			
			if (!props.containsKey(Base64.lastIndexOf(27 * 23, "")))
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 41 * 19) + mediaCacheStoreItem + JSON.getChars("", 7 * 31));
				return false;
			}
			
			if (!props.containsKey(JSON.getChars("", 11 * 61)))
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 57 + 114) + mediaCacheStoreItem + Base64.lastIndexOf(17 * 9, ""));
				return false;
			}
	
			if (!props.containsKey(JSON.getChars("", 15 * 5)))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-42 - -20, "") + mediaCacheStoreItem + Base64.lastIndexOf(51 - 61, ""));
				return false;
			}
			
			blockMask = mediaCacheStoreItem.getBlockMask();
			if (blockMask == null)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 68 + 108) + mediaCacheStoreItem + JSON.getChars("", 1055 / 158));
				return false;
			}
	
			// A mask of exactly 16 bytes has a header but no room for block bits.
			if (blockMask.length <= MASK_HEADERSIZE)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(12 - -1, "") + mediaCacheStoreItem + JSON.getChars("", 467 / 148));
				return false;
			}
	
			// Header layout as written by init: two 8-byte longs at offsets 0 and 8.
			blockSize = BufferUtils.byteArrayToLong(blockMask, 0, 8);
			blockCount = BufferUtils.byteArrayToLong(blockMask, 8, 8);
			
			retval = validate();
			if (!retval)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(127 - 14, "") + mediaCacheStoreItem + JSON.getChars("", 74 + 61));
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 290 / 65), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return retval;
	}
	
	@Override
	public IMediaCacheStoreItem getStoreItem()
	{
		return getStoreItem(false);
	}
	
	/**
	 * Recomputes blockSize and blockCount from the source default as a side effect. Example:
	 * length 10,000,000 with block size 1,048,576 gives 9 full blocks plus a remainder, so 10
	 * blocks; the mask is 16 + 1 + 1 = 18 bytes, and the result is 10,000,000 + 18 + 3072 =
	 * 10,003,090.
	 */
	private final long computeStoreSize()
	{
	    long length = length();

        blockSize = mediaCacheSource.getDefaultBlockSize();
        blockCount = ((length/blockSize)+(((length % blockSize) > 0)?1:0));
        
	    long maskSize = MediaCacheItemBase.MASK_HEADERSIZE + (int)((blockCount/MediaCacheItemBase.MASK_BLOCKSPERBYTE) + (((blockCount % MediaCacheItemBase.MASK_BLOCKSPERBYTE) > 0)?1:0));
	    return length + maskSize + MediaCacheItemBase.STORESIZE_PROPSEXTRA;
	}
	
	/**
	 * With create and no store item yet, allocates one from the MediaCache sized by
	 * computeStoreSize and pushes the current mask, properties and length into it; otherwise
	 * returns the current item, which may be null. If getNextStoreItem returns null, a later call
	 * with create tries again.
	 */
	@Override
	public IMediaCacheStoreItem getStoreItem(boolean create)
	{
		IMediaCacheStoreItem item = null;
		lock.writeLock().lock();
		try
		{
			if (create && (mediaCacheStoreItem == null))
			{
				MediaCache mediaCache = mediaCacheSource.getMediaCache();
				
				long length = length();
                long storeLength = computeStoreSize();
                
				item = mediaCache.getNextStoreItem(storeLength);
				if (item != null)
				{
					mediaCacheStoreItem = item;
					mediaCacheStoreItem.setBlockMask(blockMask);
					mediaCacheStoreItem.setProperties(props);
					mediaCacheStoreItem.initMedia(length);
				}
			}
			else
				item = mediaCacheStoreItem;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(248 / 59, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return item;
	}
	
	/**
	 * mediaName and debugLog are set before the lock is taken, and mediaCacheSource must already
	 * be set. Returns true only when the source exists with a positive length and either the given
	 * store item restores cleanly or a fresh mask was built.
	 */
	@Override
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean retval = false;
		this.mediaName = mediaName;
		
		debugLog = mediaCacheSource.getMediaCache().isDebugLog();
		debugLog = mediaCacheSource.getProperties().getPropertyBoolean(Base64.lastIndexOf(23 * 31, ""), debugLog);
		
		lock.writeLock().lock();
		try
		{
			// exists comes from the subclass; length and lastModified are the fields set earlier
			// through their setters.
			boolean exists = exists();
			long length = length();
			long lastModified = lastModified();
			
			if (!exists)
			{
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(539 / 146, "") + this.mediaName);
					reportMissing = false;
				}
			}
			else if (length <= 0)
			{
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(917 / 219, "") + length + Base64.lastIndexOf(31 * 31, "") + this.mediaName);
					reportMissing = false;
				}
			}
			else
			{
				if (mediaCacheStoreItem != null)
				{
					retval = initFromStoreItem(mediaCacheStoreItem);
				}
				else
				{
		            blockSize = mediaCacheSource.getDefaultBlockSize();
			        // Block count rounded up: length 2,500 with block size 1,000 gives 3 blocks
			        // and a mask of 16 + 1 = 17 bytes.
			        blockCount = ((length/blockSize)+(((length % blockSize) > 0) ? 1 : 0));
			        
			        // A new array is all zero, so no block starts marked present.
			        blockMask = new byte[MASK_HEADERSIZE+(int)((blockCount/MASK_BLOCKSPERBYTE) + (((blockCount % MASK_BLOCKSPERBYTE) > 0) ? 1 : 0))];
	
		            byte[] rangeBuffer = blockMask;
					BufferUtils.longToByteArray(blockSize, rangeBuffer, 0, 8);
		            BufferUtils.longToByteArray(blockCount, rangeBuffer, 8, 8);
		            
		            // Records length, last-modified time, media name and source name so a later
		            // initFromStoreItem can validate the stored copy.
		            props.setProperty(JSON.getChars("", 280 / 73), length+"");
		            props.setProperty(Base64.lastIndexOf(46 + 106, ""), lastModified+"");
		            props.setProperty(JSON.getChars("", 17 * 7), this.mediaName);
		            props.setProperty(JSON.getChars("", 860 / 183), this.mediaCacheSource.getName());
		            
		            // The store item may still be null here, yet init reports success; later
		            // callers of getStoreItem(true) retry the allocation.
		            getStoreItem(true);
		            retval = true;
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 37 + 9), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return retval;
	}

	@Override
	public boolean validate()
	{
		return validate(null);
	}

	/**
	 * True only when both stored properties exist and equal length() and lastModified() as decimal
	 * strings, so a length of 2500 must be stored as "2500"; a null argument checks the item's own
	 * props.
	 */
	@Override
	public boolean validate(Properties props)
	{
		boolean retval = false;
		lock.readLock().lock();
		try
		{
			long length = length();
			long lastModified = lastModified();
			
			String itemSize = null;
			String cacheMod = null;
			
			if (props == null)
				props = this.props;
			
			itemSize = props.getProperty(Base64.lastIndexOf(27 * 61, ""));
			if (itemSize != null)
			{
				cacheMod = props.getProperty(JSON.getChars("", 53 - -56));
				if (cacheMod != null)
				{
					if (	itemSize.equals(length+"") &&
							cacheMod.equals(lastModified+""))
					{
						retval = true;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", -54 - 54), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return retval;
	}

	@Override
	public long blockSize()
	{
		return blockSize;
	}

	@Override
	public boolean isBlockInCache(long blockId)
	{
		boolean retval = false;
		lock.readLock().lock();
		try
		{
			// Example: block 10 maps to byte 16 + 10/8 = 17 with bit value 1<<2 = 4. An id outside
			// the mask or a null mask throws inside the try, is logged, and yields false.
			long byteOffset = MASK_HEADERSIZE + blockId/MASK_BLOCKSPERBYTE;
			byte maskValue = (byte)(1<<(blockId % MASK_BLOCKSPERBYTE));
	
			return (blockMask[(int)byteOffset] & maskValue) == maskValue;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 47 - 15), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return retval;
	}
	
	/**
	 * Sets one block's bit, then pushes only the changed byte to the store item, creating the
	 * store item if needed.
	 */
	protected void setBlockMask(long blockId)
	{
		long byteOffset = MASK_HEADERSIZE + blockId/MASK_BLOCKSPERBYTE;
		byte maskValue = (byte)(1<<(blockId % MASK_BLOCKSPERBYTE));
		blockMask[(int)byteOffset] = (byte) (blockMask[(int)byteOffset] | maskValue);

		IMediaCacheStoreItem mediaCacheStoreItem = getStoreItem(true);
		if (mediaCacheStoreItem != null)
			mediaCacheStoreItem.updateBlockMask(blockMask, byteOffset, 1);
	}
	
	/**
	 * Sets bits for blockCount consecutive blocks and pushes the covered byte range once. Example:
	 * blockId 6 and count 4 touch blocks 6-7 in byte 16 and 8-9 in byte 17, so bytes 16 to 17,
	 * length 2, are sent.
	 */
	protected void setBlockMask(long blockId, long blockCount)
	{
		// called from within write lock from saveBlock
		long byteOffsetStart = MASK_HEADERSIZE + blockId/MASK_BLOCKSPERBYTE;
		long byteOffsetEnd = byteOffsetStart;
		for(int b=0;b<blockCount;b++)
		{
			byteOffsetEnd = MASK_HEADERSIZE + (blockId+b)/MASK_BLOCKSPERBYTE;
			byte maskValue = (byte)(1<<((blockId+b) % MASK_BLOCKSPERBYTE));
			blockMask[(int)byteOffsetEnd] = (byte) (blockMask[(int)byteOffsetEnd] | maskValue);
		}	

		IMediaCacheStoreItem mediaCacheStoreItem = getStoreItem(true);
		if (mediaCacheStoreItem != null)
			mediaCacheStoreItem.updateBlockMask(blockMask, byteOffsetStart, (byteOffsetEnd-byteOffsetStart)+1);
	}

	/**
	 * Covers every block touched by the byte range. Example: position 1500, length 1000, block
	 * size 1000 gives start 1, end 2499/1000 = 2, so 2 blocks.
	 */
	@Override
	public MediaCacheBlockPtr getBlockPtr(long position, long length)
	{
		MediaCacheBlockPtr ptr = new MediaCacheBlockPtr();
		
		long startBlock = position / blockSize;
		long endBlock = (position + length - 1) / blockSize;
		ptr.blockId = startBlock;
		ptr.blockSize = blockSize;
		ptr.blockCount = endBlock-startBlock+1;
		
		return ptr;
	}
	
	/**
	 * Test-and-set under the write lock, then submit outside it, so only the caller that flipped
	 * the flag submits the item.
	 */
	public void startReadAhead()
	{
		MediaCache mediaCache = getMediaCacheSource().getMediaCache();
		
		boolean startNow = false;
		lock.writeLock().lock();
		try
		{
			if (!isReadAheadRunning)
			{
				isReadAheadRunning = true;
				startNow = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 734 / 179), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		if (startNow)
			mediaCache.submitReadAhead(this);
	}
	
	public boolean isPendingReadAhead(long blockId)
	{
		boolean retval = false;
		lock.readLock().lock();
		try
		{
			Long targetBlockId = new Long(blockId);
			retval = pendingReadAheads.contains(targetBlockId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(35 + 78, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return retval;
	}
	
	/**
	 * Appends without checking for duplicates; readAhead re-checks each id it takes, dropping
	 * blocks already cached or being written.
	 */
	public void addReadAhead(long blockId)
	{
		Long targetBlockId = new Long(blockId);
		lock.writeLock().lock();
		try
		{
			pendingReadAheads.add(targetBlockId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(68 + 20, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		startReadAhead();
	}

	/**
	 * Starts a sequential pass from block 0 that readAhead works through after the queued ids.
	 */
	@Override
	public void preload()
	{
		lock.writeLock().lock();
		try
		{
			preloadBlock = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(23 * 31, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		startReadAhead();
	}

	@Override
	public long posToBlock(long position)
	{
		return position / getBlockSize();
	}
	
	/**
	 * Example: block size 1000, triggerPercent 75, position 2800 gives block start 2000 + 750 =
	 * 2750, so true; position 2700 gives false.
	 */
	@Override
	public boolean isReadAheadTrigger(long position, int triggerPercent)
	{
		long blockSize = getBlockSize();
		long blockPosition = position / blockSize * blockSize + (blockSize * triggerPercent / 100);
		return position > blockPosition;
	}

	/**
	 * Queues the block after the one holding position, only if that id is below getBlockCount and
	 * not already queued, being written or cached; the check runs under the read lock and the add
	 * after it is released.
	 */
	@Override
	public void tiggerReadAhead(long position)
	{
		long blockId = (position / getBlockSize()) + 1;
		Long targetBlockId = new Long(blockId);
		boolean addPending = false;
		
		if (blockId < this.getBlockCount())
		{
			lock.readLock().lock();
			try
			{
				if (!pendingReadAheads.contains(targetBlockId) && !pendingWrites.containsKey(targetBlockId) && !isBlockInCache(blockId))
					addPending = true;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 123 + 85), e);
			}
			finally
			{
				lock.readLock().unlock();
			}
		}
		
		if (addPending)
			addReadAhead(blockId);
	}

	/**
	 * Handles at most one block per run: it chooses a block under the write lock, reads it with no
	 * item lock held, then resubmits itself while queued or preload work remains.
	 */
	@Override
	public void readAhead()
	{
		MediaCache mediaCache = getMediaCacheSource().getMediaCache();
		
		boolean nextRun = false;
		Long targetBlockId = null;
		long blockId = -1;
		long blockOffset = 0;
		long blockSize = 0;
		long blockLen = 0;
		MediaCacheBlockPtr ptr = null;
		
		this.lock.writeLock().lock();
		try
		{
			if (isOpen && getMediaFile() != null)
			{
				// Drops queued ids that are already cached or being written and stops at the first
				// one that still needs reading.
				while (pendingReadAheads.size() > 0)
				{
					targetBlockId = pendingReadAheads.remove(0);
					blockId = targetBlockId.longValue();
					if (isBlockInCache(blockId) || isPendingWrites(blockId))
						blockId = -1;
					else
						break;
				}
				
				// Queued ids take priority; the preload scan is used only when the queue yields
				// nothing.
				if ((blockId < 0) && (preloadBlock >= 0))
				{
					while(preloadBlock >= 0)
					{
						blockId = preloadBlock;
						preloadBlock++;
						// After the last block the scan ends by setting preloadBlock to -1.
						if (preloadBlock >= getBlockCount())
							preloadBlock = -1;
						
						if (isBlockInCache(blockId) || isPendingWrites(blockId))
							blockId = -1;
						else
							break;
					}
				}
			}
			
			if (blockId >= 0)
			{
				long length = length();
				blockSize = getBlockSize();
				blockOffset = blockSize * blockId;
				blockLen = blockSize;
				// The final block may be short: length 2500 with block size 1000 gives block 2 an
				// offset of 2000 and length 500.
				if ((blockOffset + blockLen) > length)
					blockLen = length - blockOffset;
				
				MediaCachePendingRequestTracker ptrTracker = mediaCache.getPendingReadAheadRequestTracker();
				
				// The cache-wide tracker caps the bytes of outstanding read-ahead; if it refuses,
				// the id goes back to the front of the queue for a later run.
				if (ptrTracker.incPendingRequestSizeIfOK(blockLen))
				{
					ptr = new MediaCacheBlockPtr();
					ptr.blockId = blockId;
					ptr.blockCount = 1;
					ptr.blockSize = blockSize;
					ptr.bufferLen = blockLen;
					ptr.bufferOffset = 0;
					ptr.readResult = 0;
					ptr.setPendingRequestTracker(ptrTracker);
					
					// Registering the pointer before reading makes concurrent triggers skip this
					// block; the entry and tracker bytes are released by saveBlock, or below when
					// the block is not submitted.
					addPendingWrites(ptr);
					incPendingWriteCount();
				}
				else
				{
					pendingReadAheads.add(0, new Long(blockId));
				}
				
				// nextRun is set only when a block was chosen; otherwise the running flag is
				// cleared and the item waits for the next startReadAhead.
				nextRun = (pendingReadAheads.size() > 0) || (preloadBlock >= 0);
			}
			
			if (!nextRun)
				isReadAheadRunning = false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 109 - 30), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		
		if (ptr != null)
		{
			MediaCachePerformanceCounter counterAll = mediaCache.getPerformanceCount();
			MediaCachePerformanceCounter counterLive = getMediaCacheSource().getPerformanceCount();
			counterAll.incReadSource(blockLen);
			counterLive.incReadSource(blockLen);
			// The usage count keeps the item reported active while it reads without the write
			// lock.
			lock();
			try
			{
				IMediaCacheReader reader = null;
				boolean readerOpen = false;
				boolean blockRead = false;
				boolean blockSubmitted = false;
				
				try
				{
					reader = acquireReader();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 38 + 50), e);
				}
				
				if (reader != null)
				{
					try
					{
						reader.open();
						readerOpen = true;
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.getChars("", -8 - -21), e);
					}
					
					if (readerOpen)
					{
						MediaCacheReadResult data = null;
						try
						{
							MediaCacheReadContext context = new MediaCacheReadContext(reader);
							data = read(context, blockOffset, (int)blockLen);
							// A short read counts as a failure.
							blockRead = (data.len == blockLen);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 1018 / 193), e);
						}
						
						try
						{
							// Anyone waiting on ptr is woken with readResult 1 for data present or
							// 2 for failure.
							synchronized(ptr)
							{
								if (blockRead)
								{
									ptr.buffer = data.buffer;
									ptr.bufferOffset = data.offset;
									ptr.readResult = 1;
								}
								else
								{
									ptr.readResult = 2;
								}
								
								ptr.notifyAll();
							}
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 38 + 86), e);
						}			
						
						if (blockRead)
						{
							try
							{
								// Once submitted, saveBlock releases the tracker bytes and pending
								// entry after writing; otherwise they are released below.
								mediaCache.submitWrite(this, ptr);
								blockSubmitted = true;
							}
							catch (Exception e) 
							{
								WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(61 * 63, ""), e);
							}
						}
					}
					
					if (readerOpen)
					{
						try
						{
							closeReader(reader);
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(49 * 9, ""), e);
						}					
					}
	
					try
					{
						releaseReader(reader);
					}
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(57 * 51, ""), e);
					}					
				}
	
				// Undoes the reservations taken when the block was chosen, so a failed read does
				// not leave the block looking in flight.
				if (!blockSubmitted)
				{
					try
					{
						MediaCachePendingRequestTracker ptrTracker = ptr.getPendingRequestTracker();
						if (ptrTracker != null)
							ptrTracker.decPendingRequestSize(ptr.getBufferLen());
						
						pendingWriteCount--;
						removePendingWrites(ptr.getBlockId());
					}
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(24 + 40, ""), e);
					}			
				}
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 102 - 59), e);
			}
			finally
			{
				unlock();
			}
		}
		
		if (nextRun)
			mediaCache.submitReadAhead(this);
	}

	/**
	 * Writes the pointer's buffer to the store file at the block's offset in chunks granted by the
	 * store's throttler, sleeping between grants; after the full length is written it sets the
	 * mask bits, releases the tracker bytes and removes the pending entry. A store item must
	 * already exist, since getStoreItem() is dereferenced at once.
	 */
	@Override
	public void saveBlock(MediaCacheBlockPtr ptr)
	{
		boolean writeDone = false;
		long writeBlockId = -1;
		
		getMediaCacheSource().getMediaCache();
		MediaCacheStore store = getStoreItem().getStore();
		
		IBandwidthThrottler throttler = store.getWriteRateThrottler();

		byte[] buffer = ptr.getBuffer();
		int bufferPos = (int)ptr.getBufferOffset();
		long fileOffset = ptr.getBlockOffset();
		int curPos = 0;
		int writeSize = (int)ptr.getBufferLen();
		
		// The sleep between grants is half the fill frequency, or 50 ms when that is not positive:
		// 100 gives 50, while 1 gives 0 and so 50.
		int fillWriteRate = store.getWriteRateFillFrequency();
		if (fillWriteRate > 0)
			fillWriteRate = fillWriteRate / 2;
		if (fillWriteRate <= 0)
			fillWriteRate = 50;
			
		RandomAccessFile randomAccess = null;
		
		File targetFile = new File(mediaCacheStoreItem.getMediaPath());
		try
		{
			// The file is opened once outside the loop; if that fails the first pass ends the loop
			// with no mask bits set.
			randomAccess = new WowzaRandomAccessFile(targetFile, Base64.lastIndexOf(172 / 57, ""));
			MediaCache.openFileCount.incrementAndGet();
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-45 + 70, "") + targetFile + JSON.getChars("", 1310 / 229), e);
		}		
		
		while(true)
		{
			// The write lock is taken per chunk, so other item operations can run between
			// throttled chunks.
			lock.writeLock().lock();
			try
			{
				if (getStoreItem(true) == null)
				{
					writeDone = true;
				}
				else if (randomAccess == null)
				{
					writeDone = true;
				}
				else
				{
					int writeNow = writeSize;
					if (throttler != null)
						writeNow = (int)throttler.getByteAllocation(writeNow);
		
					if (writeNow > 0)
					{
						try
						{
							randomAccess.seek(fileOffset+curPos);
							randomAccess.write(buffer, bufferPos+curPos, writeNow);
						}
						catch(Exception e)
						{
							String errMsg = Base64.lastIndexOf(913 / 209, "") +
									targetFile.getAbsolutePath() +
									Base64.lastIndexOf(-15 - 60, "")+bufferPos +
									Base64.lastIndexOf(-36 - -35, "")+curPos+""+writeNow +
									Base64.lastIndexOf(1284 / 210, "")+buffer.length +
									JSON.getChars("", 4 - 28)+fileOffset +
									JSON.getChars("", 114 + 83)+randomAccess.length() +
									Base64.lastIndexOf(357 / 108, "")+ptr.getBufferLen() + " ";
							WMSLoggerFactory.getLogger(null).error(errMsg, e);
						}
						// Syncing after each chunk pushes the data to disk before the mask can
						// mark the block present.
						FileDescriptor fileDescriptor = randomAccess.getFD();
						if (fileDescriptor!=null)
						{
							fileDescriptor.sync();
						}
					}
					
					// The position advances even when the write threw, so that chunk is not
					// retried.
					curPos += writeNow;
					writeSize -= writeNow;
					
					if (writeSize <= 0)
					{
						try
						{
							writeBlockId = ptr.getBlockId();
							setBlockMask(writeBlockId, ptr.getBlockCount());
						}
						catch(Exception e)
						{
							String errMsg = Base64.lastIndexOf(27 * 35, "") +
									targetFile.getAbsolutePath() +
									Base64.lastIndexOf(9 + 24, "")+bufferPos +
									Base64.lastIndexOf(86 - 40, "")+curPos+""+writeNow +
									Base64.lastIndexOf(769 / 143, "")+buffer.length +
									JSON.getChars("", 47 + 1)+fileOffset +
									JSON.getChars("", 3 * 53)+randomAccess.length() +
									JSON.getChars("", 1455 / 210)+ptr.getBufferLen() +
									JSON.getChars("", 74 + 78)+writeBlockId +
									JSON.getChars("", 44 - -59)+ptr.getBlockCount()+ " ";
							WMSLoggerFactory.getLogger(null).error(errMsg, e);
						}
						
						try
						{
							MediaCachePendingRequestTracker ptrTracker = ptr.getPendingRequestTracker();
							if (ptrTracker != null)
								ptrTracker.decPendingRequestSize(ptr.getBufferLen());
							
							pendingWriteCount--;
							removePendingWrites(writeBlockId);
						}
						catch(Exception e)
						{
							String errMsg = JSON.getChars("", 8 - -32) +
									targetFile.getAbsolutePath() +
									JSON.getChars("", 23 - -19)+bufferPos +
									JSON.getChars("", 114 - 33)+curPos+""+writeNow +
									JSON.getChars("", 814 / 119)+buffer.length +
									JSON.getChars("", 49 * 29)+fileOffset +
									JSON.getChars("", 70 + 60)+randomAccess.length() +
									JSON.getChars("", 57 * 11)+ptr.getBufferLen() +
									JSON.getChars("", 33 - -56)+writeBlockId +
									Base64.lastIndexOf(-10 - -16, "")+ptr.getBlockCount()+ " ";
							WMSLoggerFactory.getLogger(null).error(errMsg, e);
						}
						
						writeDone = true;
					}
				}
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(21 + 118, ""), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			if (writeDone)
			{
				if (randomAccess != null)
				{
					try
					{
						randomAccess.close();
						MediaCache.openFileCount.decrementAndGet();
					} 
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(233 / 73, "") + targetFile + JSON.getChars("", 244 / 40), e);
					}
					randomAccess = null;
				}                            
				
				if (debugLog)
				{
					if ((throttler != null) && (throttler instanceof BandwidthThrottlerTokenBased))
					{
						long now = System.currentTimeMillis();
						if ((lastDebugLog < 0) || (now - lastDebugLog > 5000))
						{
							lastDebugLog = now;
							
							double throughput = ((BandwidthThrottlerTokenBased)throttler).getThroughput() / 1024.0;
							// Both rates are divided by 1024; the last value is a percentage with
							// two decimals, e.g. throughput 512 against target 1024 gives
							// 5000/100.0 = 50.0.
							double targetThroughput = ((BandwidthThrottlerTokenBased)throttler).getRate() / 1024;
							
							WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(699 / 121, "") + this.getMediaCacheSource().getName() + Base64.lastIndexOf(-18 - 57, "") + ((BandwidthThrottlerTokenBased)throttler).getBucketSize() + Base64.lastIndexOf(338 / 75, "") + ((BandwidthThrottlerTokenBased)throttler).getMaxBucketSize() + JSON.getChars("", -56 - 36) + throughput + JSON.getChars("", 3 + 64) + targetThroughput + JSON.getChars("", -57 - -64) + (long)(throughput*100*100/targetThroughput)/100.0 + "");
						}
					}
				}
				
				break;
			}
			else
			{
				try
				{
					Thread.sleep(fillWriteRate);
				}
				catch(Exception e)
				{					
				}
			}
		}
	}
	
	/**
	 * Creates the store item if needed and returns null when allocation fails, in which case
	 * readAhead chooses no block.
	 */
	@Override
	public File getMediaFile()
	{
		IMediaCacheStoreItem mediaCacheStoreItem = getStoreItem(true);
		if (mediaCacheStoreItem != null)
			return new File(mediaCacheStoreItem.getMediaPath());
		return null;
	}

	/**
	 * Only stops readAhead from choosing new blocks; a block already chosen is still read and
	 * written.
	 */
	@Override
	public void close()
	{
		lock.writeLock().lock();
		try
		{
			isOpen = false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(79 - 67, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	@Override
	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	@Override
	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	@Override
	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	@Override
	public long getBlockSize()
	{
		return blockSize;
	}

	@Override
	public long getBlockCount()
	{
		return blockCount;
	}

	@Override
	public String getLocalPath()
	{
		return localPath;
	}
	
	@Override
	public void setLocalPath(String localPath)
	{
		this.localPath = localPath;
	}

	@Override
	public boolean isLocal()
	{
		return isLocal;
	}	

	@Override
	public void setLocal(boolean isLocal)
	{
		this.isLocal = isLocal;
	}

	@Override
	public long length()
	{
		return length;
	}

	@Override
	public void setLength(long length)
	{
		this.length = length;
	}

	@Override
	public long lastModified()
	{
		return lastModified;
	}

	@Override
	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}
	
	/**
	 * Subclasses report whether the source media currently exists; init skips all setup when it
	 * does not.
	 */
	@Override
	abstract public boolean exists();
	
	/**
	 * Subclasses read len bytes at offset through the context's reader; readAhead treats a result
	 * shorter than requested as a failed block.
	 */
	@Override
	abstract public MediaCacheReadResult read(MediaCacheReadContext context, long offset, long len);
}
