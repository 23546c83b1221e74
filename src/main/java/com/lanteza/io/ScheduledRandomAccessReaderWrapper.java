/*
 * Serves reads from an in-memory chunk of a wrapped reader while the next chunk is fetched on an
 * IOScheduler thread. read and write copy from buffer, which holds chunkLength bytes starting at
 * file offset chunkPos. When the position leaves that chunk, fillBuffer waits for the background
 * fetch and adopts readyChunk if it covers the position; otherwise it schedules a fetch around the
 * position and waits once more. prefetch starts fetching the neighbouring chunk in the current
 * direction once the position passes readAheadTrigger bytes into the chunk. executeIORequest is
 * the background read of pendingChunk; the handoff is guarded by the IORequest's monitor and
 * state, and open must run first so fetches take effect.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
	public static final int DEFAULT_BUFFERSIZE = 64 * 1024;
	public static final int DEFAULT_READAHEADTRIGGER = 32 * 1024;
	/**
	 * Offset applied to prefetch targets; with zero, adjacent chunks neither overlap nor leave
	 * gaps.
	 */
	public static final int BUFFERPADDING = 0;
	
	private long position = 0;
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	/**
	 * 1 means forward; any other value makes prefetch look backward.
	 */
	private int direction = 1;
	
	private IRandomAccessReader reader = null;
	private IMediaStream stream = null;
	/**
	 * Cached once here and used for every end-of-file check, unlike length(), which asks the
	 * reader again.
	 */
	private long length = 0;
    private IORequest ioRequest = null;
   	private FileChunk primaryChunk = null;
	private byte[] buffer = null;
	private int chunkLength = 0;
	/**
	 * -1 means no chunk has been adopted yet.
	 */
	private long chunkPos = -1;
	/**
	 * Set once a prefetch is issued for the current chunk and cleared when a chunk is adopted or
	 * the direction changes, so at most one prefetch is issued per chunk.
	 */
	private boolean prefetchPending = false;
	private FileChunk pendingChunk = null;
	private FileChunk readyChunk = null;
	private IOScheduler scheduler = null;
	private boolean open = false;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int bufferSize, int readAheadTrigger)
	{
		this.reader = reader;
		this.stream = stream;
		length = reader.length();
		ioRequest = new IORequest(this);
		// The scheduler comes from the stream's virtual host; without a stream it stays null.
		if (stream!=null)    	
			scheduler = stream.getStreams().getVHost().getIOScheduler();
		
		this.bufferSize = bufferSize;
		this.readAheadTrigger = readAheadTrigger;

		// This single chunk object is the target of every fetch: open, prefetch and fillBuffer all
		// reposition it.
		primaryChunk = new FileChunk(0, this.bufferSize);
		primaryChunk.allocate();
		
		// The second array; fillBuffer swaps it with the fetched chunk's array, so the two
		// alternate without copying.
		buffer = new byte[this.bufferSize];
    }

	public void open() throws IOException
	{
		open = true;
		// Waits for any request in progress before moving the chunk back to 0 and scheduling the
		// first fetch.
		awaitIO(-1);
		primaryChunk.setPos(0);
		pendingChunk = primaryChunk;
		scheduler.execute(ioRequest);		
	}
	
	public void close()
	{
		boolean doWait = false;
		synchronized (ioRequest)
		{
			// A request in state 2 is waited for before open is cleared; in any other state open
			// is cleared at once.
			if (ioRequest.getState() != 2)
				open = false;
			else
				doWait = true;
		}

		if (doWait)
		{
			awaitIO(-1);
			synchronized (ioRequest)
			{
				open = false;
			}
		}
	}

	public void executeIORequest()
	{
		// With open cleared, a request that is already scheduled reads nothing.
		if (!open)
			return;
		IRandomAccessReader reader = this.reader;
		if (reader == null)
			return;
		FileChunk req = pendingChunk;
		if (req != null)
		{
			int count = 0;
			byte[] buffer = req.getBuffer();
			if (buffer != null)
			{
				int length = buffer.length;
				
				try
				{
					reader.seek(req.getPos());
					// Fills the whole chunk array; near end of file count can be smaller than the
					// array, and setLength records the real count.
					count = reader.read(buffer, 0, length);
					req.setLength(count);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.getChars("",3-14), e);
				}
			}
			
			// readyChunk is published only when bytes arrived, so a failed or empty read makes
			// fillBuffer retry or give up.
			if (count > 0)
			{
				readyChunk = req;
			}
		}
	}

	/**
	 * Called with a position while a request is still queued (state 1), it retargets that request
	 * and returns true, so prefetch schedules nothing more. Otherwise it blocks once on the
	 * request's monitor while the state is not 0, counting the client as waiting, and returns
	 * false.
	 */
	private final boolean awaitIO(long seekPos)
	{
		if (seekPos >= 0)
		{
			synchronized (ioRequest)
			{
				if (ioRequest.getState() == 1 && pendingChunk != null)
				{
					pendingChunk.setPos(seekPos);
					return true;
				}
			}
		}

		try
		{
			synchronized (ioRequest)
			{
				if (ioRequest.getState() != 0)
				{
					Client client = null;
					if (stream != null)
						client = (Client)stream.getClient();

					if (client != null)
					{
						client.touch();
						client.incWaitingForIOCount();
					}

					try
					{
						ioRequest.wait();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.lastIndexOf(21*25,""), e);
					}

					if (client != null)
					{
						client.touch();
						client.decWaitingForIOCount();
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.getChars("",63*33), e);
		}
		return false;
	}

	/**
	 * Makes at most two passes: one to check a fetch already made, and one after scheduling a
	 * fetch at pos; if that also misses, it logs and returns false.
	 */
	private final boolean fillBuffer(long pos, int length)
	{
		boolean preBufferRetry = false;
		FileChunk fetchedChunk = null;
        do
        {
        	awaitIO(-1);
    		fetchedChunk = null;
        	/* 1st check for fetched chunk of readers prefetch */
        	FileChunk ready = readyChunk;
    		if (ready != null)
    		{
    			long readyPos = ready.getPos();
    			long readyLength = (long)ready.getLength();
    			if (pos >= readyPos && pos < (readyPos + readyLength))
   	    			fetchedChunk = ready;
    			readyChunk = null;
    		}
    		
        	// if we've returned from the io call and we have a chunk then just continue playback
    		if (fetchedChunk != null)
    			break;
    		
    		// if we've already retried then report error and return false
    		if (preBufferRetry)
    		{
    			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.lastIndexOf(110-96,"")+reader.getMediaName() + JSON.getChars("",646/177) + pos + ""+ length);
    			return false;
    		}
    		
    		// start a fetch of a buffer around the pos
    		long newChunkPos = pos;
    		// Example with bufferSize 64K and chunkPos 128K: pos 70K targets 64K, and pos 10K
    		// falls below that, so the target becomes 10K. Going forward, pos 200K targets 192K,
    		// but pos 300K lies past 256K, so the target becomes 300K.
    		if (pos < this.chunkPos)
    		{
    			newChunkPos = this.chunkPos - bufferSize;
    			
    			if (pos < newChunkPos)
    				newChunkPos = pos;
    		}
    		else
    		{
    			newChunkPos = this.chunkPos + bufferSize;
    			
    			if (pos >= (newChunkPos + bufferSize)) // if we've missed the next chunk as well change the chunk pos
    				newChunkPos = pos;
    		}
    		
    		if (newChunkPos < 0)
    			newChunkPos = 0;
    		// Pulls the chunk back so it ends at the cached file length.
    		if (newChunkPos + bufferSize > this.length)
    			newChunkPos = this.length - bufferSize;
    		primaryChunk.setPos(newChunkPos);
    		pendingChunk = primaryChunk;
    		scheduler.execute(ioRequest);		
    		preBufferRetry = true;
        }
        while (true);

		// have retrieved a chunk...
        chunkLength = fetchedChunk.getLength();
		chunkPos = (long)fetchedChunk.getPos();
		// Swaps arrays so the next fetch fills the one just released.
		byte[] nextPreBuffer = buffer;
		buffer = fetchedChunk.getBuffer();
		fetchedChunk.setBuffer(nextPreBuffer);

		prefetchPending = false;
		return true;
	}

	public long getFilePointer()
	{
		return position;
	}

	/**
	 * Example forward with chunkPos 0 and trigger 32K: pos 40K targets 64K. Backward, any pos
	 * below chunkPos+32K targets chunkPos-64K. The target is then clamped to the file.
	 */
	private final void prefetch(long pos)
	{
		long buffPos = -1;
		if (direction == 1)
		{
			if (pos > (chunkPos + readAheadTrigger))
				buffPos = chunkPos + bufferSize - BUFFERPADDING;								
		}
		else
		{
			if (pos < (chunkPos + readAheadTrigger))
				buffPos = chunkPos - bufferSize + BUFFERPADDING;								
		}

		if (buffPos != -1)
		{
			if (buffPos < 0)
				buffPos = 0;
			if (buffPos + bufferSize > length)
				buffPos = length - bufferSize;			
			if (buffPos < 0)
				buffPos = 0;
			// After clamping, the target can equal the current chunk; then nothing is fetched, yet
			// prefetchPending is still set.
			if (buffPos != chunkPos)
			{
				if (!awaitIO(buffPos))
				{
					primaryChunk.setPos(buffPos);
					pendingChunk = primaryChunk;
					scheduler.execute(ioRequest);						
				}		
			}
			
			prefetchPending = true;	
		}
	}
		
	public int getDirecton()
	{
		return direction;
	}
	
	/**
	 * A change of direction clears the pending flag, so a prefetch for the new direction is issued
	 * at once.
	 */
	public void setDirecton(int newDirection)
	{
		boolean changedDirection = direction != newDirection;
    	direction = newDirection;
    	if (changedDirection)
    		prefetchPending = false;
    	if (!prefetchPending)
    		prefetch(position);
	}
			
	public void seek(long pos)
	{
		position = pos;
	}

	public int write(IFasterByteArrayOutputStream outputStream, int offset, int size, int contentType, int dts)
	{
		int writeResult = -1;
		int maxSize = size;
		
		if (reader == null || length <= 0 || position >= length)
			return writeResult;

		/* End of file fixup */
		if ((position + maxSize) > length)
			maxSize = (int)(length - position);
		
		if (maxSize == 0)
			writeResult = 0;
		else
		{
			// Before any chunk is adopted, the first call waits for the fetch started by open.
			if (chunkPos < 0)
				awaitIO(-1);
			
			writeResult = 0;
			do
			{
				if (chunkPos >= 0 && position >= chunkPos && (position + maxSize) <= (chunkPos + chunkLength))
				{
					// The whole request lies inside the chunk; its result is added and the loop
					// ends.
					writeResult += outputStream.write(buffer, (int)(position - chunkPos), maxSize, offset, contentType, dts);
					position += maxSize;
					break;
				}
				else if (position >= chunkPos && (position + 1) <= (chunkPos + chunkLength)) 
				{
					int bucketSize = chunkLength - (int)(position - chunkPos);
					writeResult += outputStream.write(buffer, (int)(position - chunkPos), bucketSize, offset, contentType, dts);
					position += bucketSize;
					maxSize -= bucketSize;
					offset += bucketSize;
				}
				else 
				{
					if (!fillBuffer(position, maxSize))
					{
						// Returns -1 only if nothing was written before the fetch failed.
						if (writeResult == 0)
							writeResult = -1;
						break;
					}
				}
			}
			while (true);

			if (!prefetchPending)
				prefetch(position);
		}
		return writeResult;
	}	

	
	/**
	 * Same chunk walk as write but copies into buf; returns the bytes copied, or -1 when nothing
	 * could be copied.
	 */
	public int read(byte[] buf, int offset, int size)
	{
		int readResult = -1;
		int maxSize = size;
		int finalSize = size;
		
		if (reader == null || length <= 0 || position >= length)
			return readResult;

		/* End of file fixup */
		if ((position + maxSize) > length)
			maxSize = (int)(length - position);
		
		if (maxSize == 0)
			readResult = 0;
		else
		{
			if (chunkPos < 0)
				awaitIO(-1);
			
			do
			{
				if (chunkPos >= 0 && position >= chunkPos && (position + maxSize) <= (chunkPos + chunkLength))
				{
					System.arraycopy(buffer, (int)(position - chunkPos), buf, offset, maxSize);
					if (readResult == -1)
						readResult = maxSize;
					else 
						readResult += maxSize;
					position += maxSize;
					break;
				}
				else if (position >= chunkPos && (position + 1) <= (chunkPos + chunkLength)) 
				{
					int bucketSize = chunkLength - (int)(position - chunkPos);
					System.arraycopy(buffer, (int)(position - chunkPos), buf, offset, bucketSize);
					if (readResult == -1)
						readResult = bucketSize;
					else 
						readResult += bucketSize;
					position += bucketSize;
					maxSize -= bucketSize;
					offset += bucketSize;
				}
				else 
				{
					if (!fillBuffer(position, maxSize))
					{
						if (readResult == 0)
							readResult = -1;
						break;
					}
				}
			}
			while (true);

			if (!prefetchPending)
				prefetch(position);
		}
		
		return readResult;
	}	

	public boolean exists()
	{
		return reader.exists();
	}

	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getPath()
	{
		return reader.getPath();
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public long length()
	{
		return reader.length();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	/**
	 * Intentionally empty: the constructor receives the stream and the already initialized reader.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String protocol, String domain, String path)
	{
	}

}
