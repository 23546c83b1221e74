package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheReaderCached extends MediaCacheReaderBase implements IMediaCacheReader
{
	protected long					 length			    = 0L;
	protected RandomAccessFile       filePtr            = null;
	protected long                   lastReadAheadBlockId = -1L;
	protected boolean			     isClose			= false;
	protected Object				 lock				= new Object();
	
	public MediaCacheReaderCached()
	{
	}
	
	public void open()
	{
		length = mediaCacheItem.length(); // get their maximum streamable length
		openFile(mediaCacheItem.getMediaFile());
	}
	
	private final void openFile(File mediaFile)
	{
		synchronized (lock) {
			if (filePtr != null) {
				try {
					filePtr.close();
					MediaCache.openFileCount.decrementAndGet();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(33 * 53, "")+mediaCacheItem.getMediaName()+Base64.lastIndexOf(37 * 63, ""), e);
				}
				filePtr = null;
			}
			
			try
			{
				if (mediaFile != null)
				{
					filePtr = new WowzaRandomAccessFile(mediaFile, ""); 
					MediaCache.openFileCount.incrementAndGet();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 127 - 107)+mediaCacheItem.getMediaName()+Base64.lastIndexOf(88 + 39, ""), e);
			}
		}	
	}

	private final boolean ensureFileOpen(File mediaFile)
	{
		synchronized (lock) {
			if (filePtr == null)
				openFile(mediaFile);
			return filePtr != null;
		}
	}

	private final void closeFile()
	{
		synchronized (lock) {
			if (filePtr != null) {
				try {
					filePtr.close();
					MediaCache.openFileCount.decrementAndGet();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(90 + 93, ""), e);
				}
			}
			filePtr = null;
		}	
	}
	
	public void close()
	{	
		synchronized (lock) {
			closeFile();
			isClose = true;
		}
	}

	public long length()
	{
		return mediaCacheItem.length();
	}
    
	public long lastModified()
	{
		return mediaCacheItem.lastModified();
	}

	public int read(byte[] buf, int off, int len)
	{
		// clip the read to what is available
		int bytesRead = 0;
		int requestedLen = len;

		if (pos+len > length) {
			len = (int)(length - pos);
		}
		if(len <= 0) {
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", -43 - -9));
			return 0;
		}
		
		// get the source where this media originated from
		IMediaCacheSource mediaCacheSource = mediaCacheItem.getMediaCacheSource();
		MediaCache mediaCache = mediaCacheSource.getMediaCache();
		MediaCachePerformanceCounter mediaCachePerformanceCount = mediaCache.getPerformanceCount();
		MediaCachePerformanceCounter mediaCacheSourcePerformanceCount = mediaCacheItem.getMediaCacheSource().getPerformanceCount();
		
		// is there a file allocated for this item?
		File mediaFile = mediaCacheItem.getMediaFile();
		if (mediaFile != null)
		{
			// if so, get the blocks to process
			MediaCacheBlockPtr blockPtr = mediaCacheItem.getBlockPtr(pos, len);
			
			// process the blocks requested
			long blockId = blockPtr.getBlockId();
			long blockCount = blockPtr.getBlockCount();
			for (int i=0; i<blockCount; i++)
			{
				long blockIdPos = blockId + i;
				long blockSize = blockPtr.getBlockSize();
				long blockSizePos = blockIdPos * blockSize;
				long backBlockReadSizePos = blockSizePos;
				if (backBlockReadSizePos < pos)
					backBlockReadSizePos = pos;
				long bytesToCopy = len - (backBlockReadSizePos-pos);
				if ((bytesToCopy) > (blockSize-(backBlockReadSizePos-blockSizePos)))
					bytesToCopy = blockSize-(backBlockReadSizePos-blockSizePos);

 				long backBlockReadLen = blockSize;
				if (blockSizePos+backBlockReadLen > length)
				{
					long truncateBucketLen = blockSizePos+backBlockReadLen - length;
					backBlockReadLen -= truncateBucketLen;
				}

				// see if this block is writing to disk 
				boolean readResult = false;
				MediaCacheBlockPtr pendingBlockPtr = null;
				boolean inCache = false;
				MediaCacheBlockPtr blockWritePtr = null;
				
				// prevent multiple threads from writing to same block in seperate streams while we check flume
				WMSReadWriteLock syncLock = mediaCacheItem.getSyncLock();
				syncLock.writeLock().lock();
				try {
					pendingBlockPtr = mediaCacheItem.getPendingWrites(blockIdPos);
					if (pendingBlockPtr == null)
					{
						// check to see if this block in the database
						inCache = mediaCacheItem.isBlockInCache(blockIdPos);
						
						// add a pending write to show we are to add this block to the database
						if (!inCache)
						{
							MediaCachePendingRequestTracker pendingWriteRequestTracker = mediaCache.getPendingWriteRequestTracker();
							if (pendingWriteRequestTracker.incPendingRequestSizeIfOK(backBlockReadLen))
							{
								blockWritePtr = new MediaCacheBlockPtr();
								blockWritePtr.blockId = blockIdPos;
								blockWritePtr.blockSize = blockSize;
								blockWritePtr.blockCount = 1L;
								blockWritePtr.bufferOffset = 0L;
								blockWritePtr.bufferLen = backBlockReadLen;
								blockWritePtr.readResult = 0;
								blockWritePtr.setPendingRequestTracker(pendingWriteRequestTracker);
								
								mediaCacheItem.addPendingWrites(blockWritePtr); // only add if not already in the cache
								mediaCacheItem.incPendingWriteCount();
							}
						}
					}
				}catch (Exception e) {
					String tag = Base64.lastIndexOf(64 + 113, "");
					Throwable throwable = e;
					if (throwable != null)
					{
						StackTraceElement[] stackTraceElements = throwable.getStackTrace();
						if (stackTraceElements != null && stackTraceElements.length > 0)
							tag = stackTraceElements[0].getClassName()+""+stackTraceElements[0].getMethodName()+""+stackTraceElements[0].getFileName()+""+stackTraceElements[0].getLineNumber()+"";
						tag = throwable.toString() + Base64.lastIndexOf(51 * 27, "") + tag + "";
					}
					WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 55 + 77)+tag+JSON.getChars("", 39 * 55),e);
				}finally {
					syncLock.writeLock().unlock();
				}

				// if so, wait for the block to clear the write before reading so we avoid reading corrupt data
				byte[] buffer = null;
				long bufferOffset = 0L;
				if (pendingBlockPtr != null)
				{
					mediaCachePerformanceCount.incHitPendingWrites(bytesToCopy);
					mediaCacheSourcePerformanceCount.incHitPendingWrites(bytesToCopy);

					mediaCachePerformanceCount.incReadCache(bytesToCopy);
					mediaCacheSourcePerformanceCount.incReadCache(bytesToCopy);

					// block is now ready to be read
					while (true)
					{
						// it we are flagged readResult=0, then block must not have been in the database, wait for local write to finish
						synchronized (pendingBlockPtr)
						{
							// wait until writeResult is set
							if (pendingBlockPtr.getReadResult() == 0)
							{
								try {
									pendingBlockPtr.wait(1);
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-51 - -61, ""), e);
								}
							}
						}
						
						// we need to test for non-zero in a separate block so we only sync once on the pending block ptr
						// otherwise we might get delayed wake up messages
						synchronized (pendingBlockPtr)
						{
							// if the read failed, then just end now for this block
							int tmpReadResult = pendingBlockPtr.getReadResult();
							if (tmpReadResult == 0)
								continue;
							else if (tmpReadResult == 1)
							{
								buffer = pendingBlockPtr.getBuffer();
								bufferOffset = pendingBlockPtr.getBufferOffset();
								
								break;
							}
						}
						
						break;
					}
					
					if (buffer != null)
					{
						// if read was sucessful, then return the buffer
						System.arraycopy(buffer, (int)(bufferOffset+backBlockReadSizePos-blockSizePos), buf, (int)(off+backBlockReadSizePos-pos), (int) bytesToCopy);
						bytesRead += bytesToCopy;
						readResult = true;
					}
				}
				else if (inCache)
				{
					mediaCachePerformanceCount.incHitStore(bytesToCopy);
					mediaCacheSourcePerformanceCount.incHitStore(bytesToCopy);

					mediaCachePerformanceCount.incReadCache(bytesToCopy);
					mediaCacheSourcePerformanceCount.incReadCache(bytesToCopy);
					
					int totalBytesRead = 0;
					int requestBytes = (int)bytesToCopy;
					int bytesRead1 = 0;
					synchronized (lock) {
						boolean ok = ensureFileOpen(mediaFile);
						if (ok) {
							try {
								filePtr.seek(backBlockReadSizePos);
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(15 - -24, "")+mediaCacheItem.getMediaName()+""+filePtr+""+buf+JSON.getChars("", 123 - 51), e);
							}
							do
							{
								bytesRead1 = 0;
								try {
									bytesRead1 = filePtr.read(buf, (int)(off+(backBlockReadSizePos-pos)+totalBytesRead), requestBytes);
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 122 - 13)+mediaCacheItem.getMediaName()+""+filePtr+""+buf+JSON.getChars("", 54 + 9), e);
								}
								if (bytesRead1 > 0)
								{					
									totalBytesRead += bytesRead1;
									requestBytes -= bytesRead1;
									if (requestBytes <= 0)
										break;
								}
								else
									break;
							} while (true);
							if (isClose)
								closeFile();
						}
					}
					bytesRead += totalBytesRead;

					if (totalBytesRead == bytesToCopy)
						readResult = true;
				}
				else if (blockWritePtr != null)
				{
					try {
						mediaCachePerformanceCount.incMissNotInCache(bytesToCopy);
						mediaCacheSourcePerformanceCount.incMissNotInCache(bytesToCopy);
						
						mediaCachePerformanceCount.incReadSource(backBlockReadLen);
						mediaCacheSourcePerformanceCount.incReadSource(backBlockReadLen);
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-12 - -63, ""), e);
					}

					// if not in the database, then only read the one block
					MediaCacheReadResult mediaCacheReadResult = null;
					boolean readSuccessful = false;
					try
					{
						mediaCacheReadResult = mediaCacheItem.read(new MediaCacheReadContext(this), blockSizePos, (int)backBlockReadLen);
						readSuccessful = mediaCacheReadResult.len == backBlockReadLen;
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(3 * 7, ""), e);
					}
					
					if (readSuccessful)
					{
						try
						{
							// send bytes back from actual read request
							System.arraycopy(mediaCacheReadResult.buffer, (int)(mediaCacheReadResult.offset+backBlockReadSizePos-blockSizePos), buf, (int)(off+(backBlockReadSizePos-pos)), (int) bytesToCopy);

							bytesRead += bytesToCopy;
							
							readResult = true;
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 33 * 35), e);
						}
					}
					
					// in either case, wake up any readers waiting for this buffer
					try
					{
						synchronized (blockWritePtr)
						{
							if (readSuccessful)
							{
								blockWritePtr.buffer = mediaCacheReadResult.buffer;
								blockWritePtr.bufferOffset = mediaCacheReadResult.offset;
								blockWritePtr.readResult = 1;
							}
							else
								blockWritePtr.readResult = 2;
							blockWritePtr.notifyAll();
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(78 + 65, ""), e);
					}
					
					// only if this completes without reading in a block we have to save it to disk
					boolean writingInReadThread = false;
					if (readSuccessful)
					{
						try
						{
							// let the media cache handle processing flume writes to disk in seperate threads
							mediaCache.submitWrite(mediaCacheItem, blockWritePtr);
							writingInReadThread = true;
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(750 / 227, ""), e);
						}
					}

					// if there is any exception writing, then hand off the removing the blockWritePtr
					if (writingInReadThread == false)
					{
						try
						{
							MediaCachePendingRequestTracker pendingRequestTracker = blockWritePtr.getPendingRequestTracker();
							if (pendingRequestTracker != null)
								pendingRequestTracker.decPendingRequestSize(blockWritePtr.getBufferLen());
							
							WMSReadWriteLock syncLock1 = mediaCacheItem.getSyncLock();
							syncLock1.writeLock().lock();
							try {
								mediaCacheItem.decPendingWriteCount();
								mediaCacheItem.removePendingWrites(blockIdPos);
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(45 * 61, ""), e);
							}finally {
								syncLock1.writeLock().unlock();
							}
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(null).error(JSON.getChars("", -34 - 22), e);
						}
					}
				}
				else
				{
					// if we did not add a pendingWrite entry, the read directly from source
					mediaCachePerformanceCount.incMissWriteFull(bytesToCopy);
					mediaCacheSourcePerformanceCount.incMissWriteFull(bytesToCopy);

					mediaCachePerformanceCount.incReadSource(bytesToCopy);
					mediaCacheSourcePerformanceCount.incReadSource(bytesToCopy);

					long bytesRead1 = mediaCacheItem.read(new MediaCacheReadContext(this), backBlockReadSizePos, buf, off+(int)(backBlockReadSizePos-pos), (int)bytesToCopy);
					// send bytes back from actual read request
					bytesRead += bytesRead1;

					if (bytesRead1 == bytesToCopy)
						readResult = true;
				}
				
				if (readResult == false)
					break;
			}
			
			// trigger read ahead if it is enabled for this source
			if (mediaCacheSource.isReadAhead())
			{
				long currentPos = pos + bytesRead;
				
				// only trigger read ahead once per block
				long bufferReadAheadPos = mediaCacheItem.posToBlock(currentPos);
				if (bufferReadAheadPos != lastReadAheadBlockId)
				{
					int readAheadThreshold = mediaCacheSource.getReadAheadThreshold();
					
					if (mediaCacheItem.isReadAheadTrigger(currentPos, readAheadThreshold))
					{
						lastReadAheadBlockId = bufferReadAheadPos;
						mediaCacheItem.tiggerReadAhead(currentPos);
					}
				}
			}
		}
		else
		{
			mediaCachePerformanceCount.incMissStoreFull(len);
			mediaCacheSourcePerformanceCount.incMissStoreFull(len);

			mediaCachePerformanceCount.incReadSource(len);
			mediaCacheSourcePerformanceCount.incReadSource(len);

			bytesRead += mediaCacheItem.read(new MediaCacheReadContext(this), pos, buf, off, len);
		}
		
		pos += bytesRead;

		if (bytesRead != requestedLen)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-2 - -24, "")+bytesRead+""+requestedLen);

		return bytesRead;
	}
		
}
