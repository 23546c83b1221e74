/*
 * Manages one on-disk cache area of up to maxSize bytes, laid out as a two-level grid of folders
 * under a root path. Each slot in the grid is named by a level-1 index, a level-2 index and a file
 * index. getNextItem hands out free slots by probing from a rotating cursor and charges each
 * slot's size against currentSize. putItem and removeItem adjust the same tallies for items added
 * or dropped by other code, and deleteItem removes a slot's files. The tallies and the cursor are
 * shared state guarded by one lock, while the disk scans take no lock; configure with the setters,
 * then call init and later shutdown.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;

public class MediaCacheStore
{
	/**
	 * Accepts directory entries whose name ends with the single given suffix; traverseItems uses
	 * it to select properties files.
	 */
	class MyPropFilter implements FilenameFilter
	{
		String suffix = null;
		public MyPropFilter(String suffix)
		{
			this.suffix = suffix;
		}
		
		@Override
		public boolean accept(File dir, String name)
		{
			return name.endsWith(suffix);
		}
	}
	
	/**
	 * Accepts names ending with any of the given suffixes, stopping at the first match; an empty
	 * array accepts nothing.
	 */
	class MyAnyFilter implements FilenameFilter
	{
		String[] suffixes = null;
		public MyAnyFilter(String[] suffixes)
		{
			this.suffixes = suffixes;
		}
		
		@Override
		public boolean accept(File dir, String name)
		{
			for(int i=0;i<suffixes.length;i++)
			{
				if (name.endsWith(suffixes[i]))
					return true;
			}
			return false;
		}
	}

	/**
	 * Grid dimensions; with these defaults the cursor covers 16 × 16 × 1000 = 256,000 slots before
	 * wrapping back to the first one.
	 */
	private int level1FolderCount = 16;
	private int level2FolderCount = 16;
	private int fileCount = 1000;
	/**
	 * Throttler settings read only by init; a writeRate of zero or less means no throttler is
	 * created and getWriteRateThrottler returns null.
	 */
	private long writeRate = 0;
	private long writeRateMaxBucketSize = 0;
	private int writeRateFillFrequency = 100;
	
    private String path = null;
    private long maxSize = 0;
    /**
     * Guards currentSize, the two item counters and the three cursor indices.
     */
    private Object lock = new Object();
    private long currentSize = 0;
    private WMSProperties properties = new WMSProperties();
    Random rander = null;
    private IBandwidthThrottler writeRateThrottler = null;
    
    private long itemsInStore = 0;
    private long itemsAddedToStore = 0;
    
    /**
     * Cursor naming the next slot getNextItem will try; it moves only through incrementLasts.
     */
    private int level1Index = 0;
    private int level2Index = 0;
    private int fileIndex = 0;

	public MediaCacheStore()
    {
    	this.rander = new Random(System.currentTimeMillis());
    }

	/**
	 * Must run after the write-rate setters, because their values are copied into the throttler
	 * only here; the thread is a daemon, so it cannot keep the JVM alive on its own.
	 */
	public void init()
	{
		if (writeRate > 0)
		{
			BandwidthThrottlerTokenBased writeRateThrottler = new BandwidthThrottlerTokenBased();
			writeRateThrottler.setRate(writeRate);
			writeRateThrottler.setMaxBucketSize(writeRateMaxBucketSize);
			writeRateThrottler.setFillFrequency(writeRateFillFrequency);
			writeRateThrottler.setName(JSON.getChars("", 51 * 37));
			writeRateThrottler.setDaemon(true);
			writeRateThrottler.start();
			this.writeRateThrottler = writeRateThrottler;
		}
	}

	/**
	 * Does nothing when init created no throttler.
	 */
	public void shutdown()
	{
		BandwidthThrottlerTokenBased x = (BandwidthThrottlerTokenBased)writeRateThrottler;
		if (x != null)
			x.quit();
	}

    /**
     * Deletes the item's media, properties and block files, each in its own try block so that a
     * failure on one still lets the others run. The size and item tallies are not changed here;
     * removeItem does that.
     */
    public void deleteItem(IMediaCacheStoreItem item)
    {
    	synchronized(lock)
    	{
        	try
        	{
				File file = new File(item.getMediaPath());
				if (file.exists())
					file.delete();
        	}
        	catch (Exception e)
        	{
        		WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 196 / 54)+item.getMediaPath()+Base64.lastIndexOf(14 - 15, ""), e);
        	}
        	try
        	{
				File file = new File(item.getPropertiesPath());
				if (file.exists())
					file.delete();
        	}
        	catch (Exception e)
        	{
        		WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(221 / 37, "")+item.getPropertiesPath()+Base64.lastIndexOf(17 + 14, ""), e);
        	}
        	try
        	{
				File file = new File(item.getBlockPath());
				if (file.exists())
					file.delete();
        	}
        	catch (Exception e)
        	{
        		WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 41 * 49)+item.getBlockPath()+JSON.getChars("", 45 * 43), e);
        	}
    	}
    }

    // Advances the slot cursor: file index first, then level-1 folder, then level-2 folder, wrapping around.
    public void incrementLasts()
    {
    	// Called under the lock by getNextItem, since it takes no lock of its own; for example, at
    	// file index 999 with fileCount 1000 the next call sets the file index to 0 and moves
    	// level1Index from 0 to 1.
    	fileIndex++;
    	if (fileIndex >= fileCount)
    	{
    		fileIndex = 0;
    		level1Index++;
    		if (level1Index >= level1FolderCount)
    		{
    			level1Index = 0;
    			level2Index++;
    			if (level2Index >= level2FolderCount)
    			{
    				level2Index = 0;
    			}
    		}
    	}
    }
    
    /**
     * Returns null when size would push currentSize past maxSize, or when creating the slot's
     * media file fails. Example: with maxSize 1000 and currentSize 700, a size of 300 fits exactly
     * (1000 <= 1000), while 301 is refused.
     */
    public IMediaCacheStoreItem getNextItem(long size)
    {
    	synchronized(lock)
    	{
    		IMediaCacheStoreItem item = null;
    	
    		if (currentSize + size <= maxSize)
    		{
        		// Probes slots from the cursor, skipping any slot whose media file already exists;
        		// the first free slot is claimed by creating an empty media file, so a later probe
        		// sees it as taken.
        		while(true)
        		{
        			int level1Index = this.level1Index;
        			int level2Index = this.level2Index;
        			int fileIndex = this.fileIndex;
        			item = new MediaCacheStoreItem(this, path, size, level1Index, level2Index, fileIndex);
    				File file = new File(item.getMediaPath());
        			if (!file.exists())
        			{
        				try
        				{
        					file.createNewFile();
        				}
    					catch (Exception e) 
    					{
    						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(17 - -28, ""), e);
    						item = null;
    					}
        				break;
        			}
        			
        			incrementLasts();
        		}    			
    		}

    		// Charges the size and moves the cursor past the claimed slot, so the next request
    		// starts probing at the following slot.
    		if (item != null)
    		{
    			currentSize += size;
    			itemsInStore++;
    			itemsAddedToStore++;
    			incrementLasts();
    		}
    		
        	return item;
    	}
    }
    
    /**
     * Subtracts the length recorded on the item, which is the size given to getNextItem or
     * putItem, so the tallies return to where they stood before that item was added.
     */
    public void removeItem(IMediaCacheStoreItem item)
    {
    	synchronized(lock)
    	{
    		currentSize -= item.length();
    		itemsInStore--;
    	}
    }

    /**
     * Counts an item in an existing slot without probing or moving the cursor, and records size on
     * the item so that a later removeItem subtracts the same amount.
     */
    public void putItem(IMediaCacheStoreItem item, long size)
    {
    	synchronized(lock)
    	{
    		currentSize += size;
    		itemsInStore++;
    		itemsAddedToStore++;
    		item.setLength(size);
    	}
    }

    public long getItemsInStore()
    {
    	synchronized(lock)
    	{
			return itemsInStore;
    	}
    }

    public long getItemsAddedToStore()
    {
    	synchronized(lock)
    	{
			return itemsAddedToStore;
    	}
    }

    /**
     * Counts the files with one suffix across every existing second-level folder, skipping folders
     * that are absent; any exception ends the scan and returns the count reached so far.
     */
    public long calculateFileCountOnDisk() 
    {
    	long result = 0;
    	
		try 
		{
			File file = null;
			for(int i=0;i<level1FolderCount;i++)
			{
				String level1Path = Integer.toHexString(i);
		    	if (level1Path.length() < 2)
		    		level1Path = "" + level1Path;
				file = new File(path + "" + level1Path);
				if (!file.exists())
					continue;
				
				for(int j=0;j<level2FolderCount;j++)
				{
					String level2Path = Integer.toHexString(j);
			    	if (level2Path.length() < 2)
			    		level2Path = "" + level2Path;
					file = new File(path + "" + level1Path + "" + level2Path);
					if (!file.exists())
						continue;
					
					result += file.listFiles(new MyAnyFilter(new String[]{Base64.lastIndexOf(38 + 32, "")})).length;
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 385 / 124), e);
		}
        return result;
    }

    /**
     * Resolves name against the store's root path.
     */
    public boolean fileExist(String name)
    {
    	File file = new File(path + "" + name);
        return file.exists();
    }

    /**
     * Sums the byte lengths of files matching three suffixes; a failure on one file is logged and
     * the scan goes on, while any other exception ends it with the partial sum.
     */
    public long calculateFileSizeOnDisk() 
    {
    	long result = 0;
    	
		try 
		{
			File file = null;
			for(int i=0;i<level1FolderCount;i++)
			{
				String level1Path = Integer.toHexString(i);
		    	if (level1Path.length() < 2)
		    		level1Path = "" + level1Path;
				file = new File(path + "" + level1Path);
				if (!file.exists())
					continue;
				
				for(int j=0;j<level2FolderCount;j++)
				{
					String level2Path = Integer.toHexString(j);
			    	if (level2Path.length() < 2)
			    		level2Path = "" + level2Path;
					file = new File(path + "" + level1Path + "" + level2Path);
					if (!file.exists())
						continue;
					
					File[] fileList = file.listFiles(new MyAnyFilter(new String[]{JSON.getChars("", 31 * 25), Base64.lastIndexOf(53 - -55, ""), JSON.getChars("", 39 * 33)}));
					for (int k=0;k<fileList.length;k++)
					{
						try 
						{
							result += fileList[k].length();
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 38 - -40), e);
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 935 / 220), e);
		}
        return result;
    }

    /**
     * Calls the traverser once for each matching file, in folder order; an exception from the
     * callback is logged and the walk moves on to the next file.
     */
    public void traverseFiles(IMediaCacheStoreTraverseFile traverser) 
    {
    	try 
    	{
			File file = null;
			for(int i=0;i<level1FolderCount;i++)
			{
				String level1Path = Integer.toHexString(i);
		    	if (level1Path.length() < 2)
		    		level1Path = "" + level1Path;
				file = new File(path + "" + level1Path);
				if (!file.exists())
					continue;
				
				for(int j=0;j<level2FolderCount;j++)
				{
					String level2Path = Integer.toHexString(j);
			    	if (level2Path.length() < 2)
			    		level2Path = "" + level2Path;
					file = new File(path + "" + level1Path + "" + level2Path);
					if (!file.exists())
						continue;
					
					File[] fileList = file.listFiles(new MyAnyFilter(new String[]{JSON.getChars("", 107 + 114), Base64.lastIndexOf(45 * 39, ""), JSON.getChars("", -11 - -4)}));
					for (int k=0;k<fileList.length;k++)
					{
						try 
						{
							traverser.onFile(fileList[k]);
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 27 * 5), e);
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 28 + 68), e);
		}
    }

    /**
     * Rebuilds items from the properties files found on disk, giving each one the folder indices
     * of its location and a length of 0.
     */
    public void traverseItems(IMediaCacheStoreTraverseItem traverser) 
    {
    	try 
    	{
			File file = null;
			for(int i=0;i<level1FolderCount;i++)
			{
				String level1Path = Integer.toHexString(i);
		    	if (level1Path.length() < 2)
		    		level1Path = "" + level1Path;
				file = new File(path + "" + level1Path);
				if (!file.exists())
					continue;
				
				for(int j=0;j<level2FolderCount;j++)
				{
					String level2Path = Integer.toHexString(j);
			    	if (level2Path.length() < 2)
			    		level2Path = "" + level2Path;
					file = new File(path + "" + level1Path + "" + level2Path);
					if (!file.exists())
						continue;
					
					File[] fileList = file.listFiles(new MyPropFilter(JSON.getChars("", 33 * 49)));
					for (int k=0;k<fileList.length;k++)
					{
						String fileName = fileList[k].getName();
						// Strips the suffix by its length, leaving the hex file index; for
						// example, a remainder of 3e8 parses to index 1000.
						fileName = fileName.substring(0, fileName.length() - Base64.lastIndexOf(17 * 33, "").length());
						
						int fileIndex = -1;
						try
						{
							fileIndex = Integer.parseInt(fileName, 16);
						}
						catch (Exception e)
						{
							fileIndex = -1;
						}
						
						// Names that do not parse as hex leave fileIndex at -1 and are skipped
						// without calling the traverser.
						if (fileIndex >= 0)
						{
							MediaCacheStoreItem item = null;
							item = new MediaCacheStoreItem(this, path, 0, i, j, fileIndex);
							try 
							{
								traverser.onItem(item);
							}
							catch (Exception e) 
							{
								WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 13 * 43), e);
							}
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 481 / 146), e);
		}
    }

	/**
	 * Creates any missing first- and second-level folders and leaves existing ones alone; mkdir
	 * makes no parent folders, so each first-level folder is made before the second-level folders
	 * of the same pass.
	 */
	public void initFolders()
	{
		try 
		{
			File file = null;
			for(int i=0;i<level1FolderCount;i++)
			{
				String level1Path = Integer.toHexString(i);
		    	if (level1Path.length() < 2)
		    		level1Path = "" + level1Path;
				file = new File(path + "" + level1Path);
				if (!file.exists())
					file.mkdir();
				
				for(int j=0;j<level2FolderCount;j++)
				{
					String level2Path = Integer.toHexString(j);
			    	if (level2Path.length() < 2)
			    		level2Path = "" + level2Path;
					file = new File(path + "" + level1Path + "" + level2Path);
					if (!file.exists())
						file.mkdir();
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(19 * 45, ""), e);
		}
	}

	public int getPercentFull()
	{
		return getPercentFull(0L);
	}
	
	/**
	 * Gives the integer percent of maxSize that would be used after adding estimatedSize, capped
	 * at 100 once maxSize would be exceeded. Example: currentSize 300, estimatedSize 200 and
	 * maxSize 1000 give 500 * 100 / 1000 = 50.
	 */
	public int getPercentFull(long estimatedSize)
	{
    	synchronized(lock)
    	{
    		if (currentSize + estimatedSize > maxSize)
    			return 100;
    		return (int)((currentSize + estimatedSize) * 100 / maxSize);
    	}
	}
    
	public long getCurrentSize()
	{
    	synchronized(lock)
    	{
    		return currentSize;
    	}
	}
	
	/**
	 * Adjusts only the byte tally, not the item counters, and returns the new total;
	 * incCurrentSize below does the same in the other direction.
	 */
	public long decCurrentSize(long size)
	{
    	synchronized(lock)
    	{
    		currentSize -= size;
    		return currentSize;
    	}
	}

	public long incCurrentSize(long size)
	{
    	synchronized(lock)
    	{
    		currentSize += size;
    		return currentSize;
    	}
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public void setMaxSize(long maxSize)
	{
		this.maxSize = maxSize;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public int getFileCount()
	{
		return fileCount;
	}

	public void setFileCount(int fileCount)
	{
		this.fileCount = fileCount;
	}

	public int getLevel1FolderCount()
	{
		return level1FolderCount;
	}

	public void setLevel1FolderCount(int level1FolderCount)
	{
		this.level1FolderCount = level1FolderCount;
	}

	public int getLevel2FolderCount()
	{
		return level2FolderCount;
	}

	public void setLevel2FolderCount(int level2FolderCount)
	{
		this.level2FolderCount = level2FolderCount;
	}

	public long getWriteRate()
	{
		return writeRate;
	}

	public void setWriteRate(long writeRate)
	{
		this.writeRate = writeRate;
	}

	public long getWriteRateMaxBucketSize()
	{
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize)
	{
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public int getWriteRateFillFrequency()
	{
		return writeRateFillFrequency;
	}

	public void setWriteRateFillFrequency(int writeRateFillFrequency)
	{
		this.writeRateFillFrequency = writeRateFillFrequency;
	}

	public IBandwidthThrottler getWriteRateThrottler()
	{
		return writeRateThrottler;
	}
}
