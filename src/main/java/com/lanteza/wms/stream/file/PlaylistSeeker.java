/*
 * Runs one seek of a media reader as a Runnable and hands the outcome to a playlist cursor. seek
 * records the target and marks the cursor as seeking. run then reads that target under this
 * object's lock, asks the reader to seek, and rewinds the reader when no result comes back.
 * Finally, holding the stream's lock inside its own, run writes the requested and resulting
 * positions to the cursor, along with flags that make playback restart and refill its buffer.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean running = false;
	private boolean finished = false;
	private long seekLocation;
	private boolean seekAgain = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;
	
	public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}
	
	@Override
	public void run()
	{
		long seekLocation;
		
		synchronized (this)
		{
			running = true;
			seekLocation = this.seekLocation;
			seekAgain = false;
		}
		
		do
		{
			// seek type 2 maps to reader mode 1, everything else to mode 3
			int target = 0;
			if(seekType==2)
				target = 1;
			else
				target = 3;
			
			long resultWrap = 0;
			// A null result means the seek failed. The reader is rewound to its start and 0 is
			// reported to the cursor as the resulting position.
			PlaylistSeekResult result = reader.seek(seekLocation, target);
			if (result == null)
			{
				resultWrap = 0;
				reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.lastIndexOf(-33 - -13, ""));
			}
			else 
			{
				resultWrap = result.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.lastIndexOf(47 * 29, "") + result.getResultTimecode());
			}
			
			synchronized (this)
			{
				// When seekAgain is set, the finished seek is discarded and the loop repeats with
				// the latest seekLocation. This way the cursor only receives the result for the
				// newest target.
				if (seekAgain)
				{
					seekLocation = this.seekLocation;
					seekAgain = false;
					continue;
				}
				
				running = false;
				finished = false;
				
				// Locks are taken in the order this, then stream. Code that takes them in the
				// opposite order while this seek runs risks deadlock.
				synchronized (stream)
				{
					cursor.setSeeking(false);
					cursor.setInterruptPlay();
					cursor.setSeekType(seekType);
					cursor.addSeekType(seekType);
					cursor.setSeekReqLocation(seekLocation);
					cursor.setSeekResLocation(resultWrap);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setStartPlaying(true);
					cursor.setFillBuffer(true);
				}
				
				return;
			}
			
		} 
		while (true);
	}
	
	/**
	 * Only stores the target and flags the cursor; the seek itself happens when run executes, so
	 * this must be called before run.
	 */
	public synchronized void seek(long seekLocation, int seekType)
	{
		cursor.setSeeking(true);
		this.seekLocation = seekLocation;
		this.seekType = seekType;
	}
}
