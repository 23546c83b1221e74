/*
 * Collects sample descriptors per track type (type 8, type 9, anything else) into arrays indexed
 * by sample number minus the first sample added. run() then merges all three in file-offset order
 * and reads contiguous byte ranges into one buffer. It stamps each packet with its place in that
 * buffer and wakes a waiter. Expected order: setFileStream, addPacket calls and
 * setReadAheadTrigger first, then run() on some thread, then waitForComplete() and
 * getReadAheadPacket(). clear() resets counts and bases but keeps the packet arrays and the
 * buffer, so both are reused by the next request.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Initial capacity of each packet array, and the amount each array grows by when it is full.
	 */
	public final static int BLOCKSIZE = 100;
	
	H264ReadAheadPacket[] audioPackets = null;
	long audioBase = 0;
	int audioCount = 0;

	H264ReadAheadPacket[] videoPackets = null;
	long videoBase = 0;
	int videoCount = 0;

	H264ReadAheadPacket[] dataPackets = null;
	long dataBase = 0;
	int dataCount = 0;

	/**
	 * Survives clear(); run() only reallocates it when it is null or smaller than the total size
	 * of the packets.
	 */
	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;

	private boolean complete = false;
	/**
	 * A packet whose buffer offset is at or beyond this value is flagged isAfterTrigger.
	 */
	private long readAheadTrigger = 0;
	
	private H264CursorPosition cursorPosition = null;
	
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264ReadAheadRequest()
	{
	}
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}

	public void clear()
	{
		audioBase = 0;
		audioCount = 0;

		videoBase = 0;
		videoCount = 0;
		
		dataBase = 0;
		dataCount = 0;

		fileStream = null;

		complete = false;
		readAheadTrigger = 0;
		
		cursorPosition = null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}

	/**
	 * The slot is sample minus the base, where the base is the first sample added since the last
	 * clear(). For example, base 40 and sample 45 go to index 5. Lookups accept only indexes below
	 * the count, so slots line up only when samples are added consecutively from the base.
	 */
	public void addPacket(int type, long sample, long foffset, long size, long desc)
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(type, sample, foffset, size, desc);
		
		if (type == 8)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (audioCount == 0)
				audioBase = sample;
			
			int offset = (int)(sample - audioBase);
			if (offset >= audioPackets.length)
			{
				H264ReadAheadPacket[] tmp = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				System.arraycopy(audioPackets, 0, tmp,0, audioPackets.length);
				audioPackets = tmp;
			}
			
			audioPackets[offset] = packet;
			audioCount++;
		}
		else if (type == 9)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (videoCount == 0)
				videoBase = sample;
			
			int offset = (int)(sample - videoBase);
			// Grows by one BLOCKSIZE, keeping existing slots at the same indexes.
			if (offset >= videoPackets.length)
			{
				H264ReadAheadPacket[] tmp = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				System.arraycopy(videoPackets, 0, tmp,0, videoPackets.length);
				videoPackets = tmp;
			}
			
			videoPackets[offset] = packet;
			videoCount++;
		}
		else
		{
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (dataCount == 0)
				dataBase = sample;
			
			int offset = (int)(sample - dataBase);
			if (offset >= dataPackets.length)
			{
				H264ReadAheadPacket[] tmp = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
				System.arraycopy(dataPackets, 0, tmp,0, dataPackets.length);
				dataPackets = tmp;
			}
			
			dataPackets[offset] = packet;
			dataCount++;
		}
	}

	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}

	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Returns null when the sample falls outside the filled range. For data packets with a handler
	 * set, the converted bytes go into a clone, so the stored packet keeps the raw file bytes for
	 * later lookups.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type, long sample)
	{
		if (type == 8)
		{
			int offset = (int)(sample - audioBase);
			if (offset >= 0 && offset < audioCount)
				return audioPackets[offset];
		}
		else if (type == 9)
		{
			int offset = (int)(sample - videoBase);
			if (offset >= 0 && offset < videoCount)
				return videoPackets[offset];
		}
		else
		{
			int offset = (int)(sample - dataBase);
			if (offset >= 0 && offset < dataCount)
			{
				H264ReadAheadPacket p = dataPackets[offset];
				if (dataDataToAMFHandler != null)
				{
					byte[] buff = dataDataToAMFHandler.dataDataToAMF(sample, dataTrack,dataPackets[offset].getBuffer(), dataPackets[offset].getBufferOffet(), (int)dataPackets[offset].getSize());
					if (buff != null)
					{
						p = p.clone();
						p.buffer = buff;
						p.boffset=0;
						p.size=buff.length;
					}
				}
				return p;
			}
		}
		return null;
	}

	/**
	 * The check outside the lock skips synchronization once loading is done. The recheck inside is
	 * needed because run() holds this monitor until it has set complete and called notify(). A
	 * caller that takes the lock afterwards must not wait for a notify that has already happened.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;
		
		synchronized(this)
		{
			if (!complete)
			{
				try
				{
					// notify() in run() wakes only one waiting thread.
					wait();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(Base64.lastIndexOf(-44 - 1, ""), e);
				}
			}
		}
	}

	@SuppressWarnings("unused")
	@Override
	public void run()
	{
		synchronized(this)
		{
			class LastBlock
			{
				long foffset = -1;
				long size = 0;
				int boffset = 0;
				int type = 0;
				long sample = -1;
				
				public String toString()
				{
					return String.format(Base64.lastIndexOf(35 * 35, ""),sample,type,size,foffset,boffset);
				}
			}
	
			int audioIndex = 0;
			int videoIndex = 0;
			int dataIndex = 0;
			
			// merge the packets of all tracks in file offset order
			H264ReadAheadPacket[] packets = new H264ReadAheadPacket[audioCount + videoCount+ dataCount];
			int tcount = 0;
			long tsize = 0;
			do
			{
				long vfp = Long.MAX_VALUE;
				long afp = vfp;
				long dfp = vfp;
				if (videoIndex < videoCount)
					vfp = videoPackets[videoIndex].foffset;
				if (audioIndex < audioCount)
					afp = audioPackets[audioIndex].foffset;
				if (dataIndex < dataCount)
					dfp = dataPackets[dataIndex].foffset;
				if (afp <=vfp && afp <= dfp)
					packets[tcount] = audioPackets[audioIndex++];
				else if (vfp <= afp && vfp <= dfp)
					packets[tcount] = videoPackets[videoIndex++];
				else
					packets[tcount] = dataPackets[dataIndex++];
				
				// Total bytes of all packets, including those with a negative offset; this sizes
				// the buffer.
				tsize += packets[tcount].size;
			}
			while (++tcount < packets.length);

			
			WMSLogger log = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			if (buffer == null)
				buffer = new byte[(int)tsize];
			if (buffer.length < tsize)
				buffer = new byte[(int)tsize];
			int boffset = 0;
			// contiguous packets are combined into one block and read in a single call
			LastBlock last = null;
			// Packets whose ranges follow on directly are combined into one block. For example,
			// offsets 1000 (size 200), 1200 (size 50) and 5000 (size 100) give one read of 250
			// bytes into buffer[0..250] and a second read of 100 bytes into buffer[250..350].
			for(int i=0;i<packets.length;i++)
			{
				H264ReadAheadPacket p = packets[i];
				// A packet with a negative file offset gets no buffer position and stays out of
				// every block.
				if (p.foffset < 0)
					continue;
				if (last == null)
				{
					last = new LastBlock();
					last.foffset = p.foffset;
					last.size = p.size;
					last.boffset = 0;
					last.type = p.type;
					last.sample = p.sample;
				}
				else if (p.foffset == last.foffset + last.size)
				{
					last.size += p.size;
				}
				else
				{
					try
					{
						// The lock on the stream keeps seek and read together if another thread
						// uses the same reader.
						synchronized(fileStream)
						{
							fileStream.seek(last.foffset);
							fileStream.read(buffer, last.boffset, (int)last.size);
						}
					}
					catch (Exception e)
					{
						log.error(JSON.getChars("", -30 - -41), e);
					}
					last.foffset = p.foffset;
					// Blocks are stored one after another in the buffer, so the next block starts
					// where this one ended.
					last.boffset += last.size;
					last.size = p.size;
				}
				
				try
				{
					// Advances in the same merge order as the blocks, so each packet's offset
					// matches where its bytes land in the buffer.
					p.boffset = boffset;
					p.isAfterTrigger = p.boffset >= readAheadTrigger;
					p.buffer = buffer;
					boffset += p.size;
				}
				catch (Exception e)
				{
					log.error(JSON.getChars("", 45 * 43), e);
				}
			}
			
			// Reads the final block, which the loop only records and never reads.
			if (last != null)
			{
				try
				{
					fileStream.seek(last.foffset);
					fileStream.read(buffer, last.boffset,(int)last.size);
				}
				catch (Exception e)
				{
					log.error(Base64.lastIndexOf(33 * 7, ""), e);
				}
			}
			
			// Set before notify() while still holding the monitor, so a woken waiter or a later
			// caller sees loading as finished.
			complete = true;
			try
			{
				notify();
			}
			catch (Exception e)
			{
				log.error(Base64.lastIndexOf(33 * 51, ""), e);
			}
		}
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}
	
	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}
	
	public void setDataDataToAMFHandler(IQTDataDataToAMF dataToAMF)
	{
		this.dataDataToAMFHandler = dataToAMF;
	}
}
