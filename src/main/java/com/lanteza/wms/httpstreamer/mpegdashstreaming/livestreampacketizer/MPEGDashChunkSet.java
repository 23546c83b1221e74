/*
 * Stores the live chunks of one stream in three tracks: video, audio and combined media. Each
 * track has a TreeMap from chunk index to chunk and a reverse TreeMap from chunk timecode to
 * index. The put methods fill both maps, trim drops the lowest indexes while keeping both maps in
 * step, and lookups go either by index or by nearest timecode. Each track also holds one init
 * chunk and a mime type. No method here synchronizes, so callers must hold the lock themselves,
 * and that lock can be swapped through setLock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.SortedMap;
import java.util.TreeMap;

public class MPEGDashChunkSet
{
	protected static final Class<MPEGDashChunkSet> CLASS = MPEGDashChunkSet.class;
	protected static final String CLASSNAME = "";
	
	/**
	 * Sorted by chunk index, so firstKey is the oldest index that remains.
	 */
	private TreeMap<Long,MPEGDashDashChunk> videoChunks = new TreeMap<Long,MPEGDashDashChunk>();
	private TreeMap<Long,MPEGDashDashChunk> audioChunks = new TreeMap<Long,MPEGDashDashChunk>();
	private TreeMap<Long,MPEGDashDashChunk> mediaChunks = new TreeMap<Long,MPEGDashDashChunk>();
	
	/**
	 * Reverse maps from timecode to index. If two chunks share a timecode, only the later index
	 * remains here, while both stay in the chunk map.
	 */
	protected TreeMap<Long,Long> videoTimeToIndex = new TreeMap<Long,Long>();
	protected TreeMap<Long,Long> audioTimeToIndex = new TreeMap<Long,Long>();
	protected TreeMap<Long,Long> mediaTimeToIndex = new TreeMap<Long,Long>();
	
	protected MPEGDashDashChunk videoInit = null;
	protected MPEGDashDashChunk audioInit = null;
	protected MPEGDashDashChunk mediaInit = null;

	/**
	 * Replaceable through setLock so that this set can share a monitor with its owner.
	 */
	protected Object lock = new Object();
	protected String videoMimeType = Base64.lastIndexOf(5 - -8, "");
	protected String audioMimeType = Base64.lastIndexOf(29 * 41, "");
	protected String mediaMimeType = JSON.getChars("", -4 - -9);

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Writes both maps so that time lookups and trim can find the chunk through its timecode.
	 */
	public void putVideoChunk(Long idx, MPEGDashDashChunk chunk)
	{
		Long ts = new Long(chunk.getTimecode());
		videoChunks.put(idx, chunk);
		videoTimeToIndex.put(ts, idx);
	}

	public void putAudioChunk(Long idx, MPEGDashDashChunk chunk)
	{
		Long ts = new Long(chunk.getTimecode());
		audioChunks.put(idx, chunk);
		audioTimeToIndex.put(ts, idx);
	}

	public void putMediaChunk(Long idx, MPEGDashDashChunk chunk)
	{
		Long ts = new Long(chunk.getTimecode());
		mediaChunks.put(idx, chunk);
		mediaTimeToIndex.put(ts, idx);
	}
	
	public MPEGDashDashChunk getVideoInit()
	{
		return videoInit;
	}

	public void setVideoInit(MPEGDashDashChunk videoInit)
	{
		this.videoInit = videoInit;
	}

	public MPEGDashDashChunk getAudioInit()
	{
		return audioInit;
	}

	public void setAudioInit(MPEGDashDashChunk audioInit)
	{
		this.audioInit = audioInit;
	}
	
	public MPEGDashDashChunk getMediaInit()
	{
		return mediaInit;
	}

	public void setMediaInit(MPEGDashDashChunk mediaInit)
	{
		this.mediaInit = mediaInit;
	}

	/**
	 * Removes the lowest indexes until each track holds at most maxChunks, trimming each track on
	 * its own. Each chunk's timecode entry is removed along with it. Example: maxChunks 3 and
	 * indexes 5 to 9 removes 5 and 6, leaving 7, 8 and 9.
	 */
	protected void trim(int maxChunks)
	{
		while (videoChunks.size() > maxChunks)
		{
			Long firstIdx = videoChunks.firstKey();
			MPEGDashDashChunk chunk = videoChunks.get(firstIdx);
			if (chunk != null)
			{
				Long ts = new Long(chunk.getTimecode());
				videoTimeToIndex.remove(ts);
				videoChunks.remove(firstIdx);
			}
		}

		while (audioChunks.size() > maxChunks)
		{
			Long firstIdx = audioChunks.firstKey();
			MPEGDashDashChunk chunk = audioChunks.get(firstIdx);
			if (chunk != null)
			{
				Long ts = new Long(chunk.getTimecode());
				audioTimeToIndex.remove(ts);
				audioChunks.remove(firstIdx);
			}
		}

		while (mediaChunks.size() > maxChunks)
		{
			Long firstIdx = mediaChunks.firstKey();
			MPEGDashDashChunk chunk = mediaChunks.get(firstIdx);
			if (chunk != null)
			{
				Long ts = new Long(chunk.getTimecode());
				mediaTimeToIndex.remove(ts);
				mediaChunks.remove(firstIdx);
			}
		}
	}

	/**
	 * Returns null for an empty track, and the only chunk for a one-chunk track whatever ts is.
	 * Otherwise head holds the timecodes at or above ts and tail those below it.
	 */
	private final MPEGDashDashChunk findNearestChunk(String tag, TreeMap<Long, Long> timeToIndex, TreeMap<Long, MPEGDashDashChunk> chunks, long ts)
	{
		MPEGDashDashChunk chunk = null;

		if (chunks.size() > 0)
		{
			if (chunks.size() == 1)
			{
				Long chunkIndex = chunks.firstKey();
				chunk = chunks.get(chunkIndex);
			}
			else
			{
				Long key = new Long(ts);
				SortedMap<Long, Long> head = timeToIndex.tailMap(key);
				SortedMap<Long, Long> tail = timeToIndex.headMap(key);
				
				if (!head.isEmpty())
				{
					Long headKey = head.firstKey();
					// headKey is unboxed, so this compares numeric values. An exact match, or no
					// timecode below ts, picks the first timecode at or above ts.
					if (headKey == ts || tail.isEmpty())
					{
						Long headIndex = timeToIndex.get(headKey);
						chunk = chunks.get(headIndex);
					}
					else
					{
						Long tailKey = tail.lastKey();
						long tailDiff = Math.abs(ts-tailKey);
						long headDiff = Math.abs(ts-headKey);
						// A tie goes to the earlier timecode. Example with timecodes 0, 2000 and
						// 4000: ts 3000 gives 2000, ts 3100 gives 4000.
						if (tailDiff <= headDiff)
						{
							Long tailIndex = timeToIndex.get(tailKey);
							chunk = chunks.get(tailIndex);
						}
						else 
						{
							Long headIndex = timeToIndex.get(headKey);
							chunk = chunks.get(headIndex);
						}
					}
				}
				else if (!tail.isEmpty())
				{
					Long tailKey = tail.lastKey();
					Long tailIndex = timeToIndex.get(tailKey);
					chunk = chunks.get(tailIndex);
				}
			}
		}

		return chunk;
	}

	public MPEGDashDashChunk getAudioChunkByTime(long ts)
	{
		return findNearestChunk(JSON.getChars("", -14 - -32), audioTimeToIndex, audioChunks, ts);
	}

	public MPEGDashDashChunk getVideoChunkByTime(long ts)
	{
		return findNearestChunk(JSON.getChars("", 1072 / 236), videoTimeToIndex, videoChunks, ts);
	}

	public MPEGDashDashChunk getMediaChunkByTime(long ts)
	{
		return findNearestChunk(JSON.getChars("", 1251 / 244), mediaTimeToIndex, mediaChunks, ts);
	}

	/**
	 * Exact index lookup; returns null for an index not yet put or already trimmed.
	 */
	public MPEGDashDashChunk getAudioChunk(long idx)
	{
		return audioChunks.get(new Long(idx));
	}

	public MPEGDashDashChunk getVideoChunk(long idx)
	{
		return videoChunks.get(new Long(idx));
	}

	public MPEGDashDashChunk getMediaChunk(long idx)
	{
		return mediaChunks.get(new Long(idx));
	}

	/**
	 * Largest of the three track sizes. Example: video 4, audio 5, media 0 gives 5.
	 */
	public int getChunkCount()
	{
		int videoChunkCount = videoChunks.size();
		int audioChunkCount = audioChunks.size();
		int mediaChunkCount = mediaChunks.size();
		int maxChunkCount = Math.max(Math.max(videoChunkCount, audioChunkCount), mediaChunkCount);
		return maxChunkCount;
	}

	public int getChunkCountMedia()
	{
		return mediaChunks.size();
	}
	
	public int getChunkCountVideo()
	{
		return videoChunks.size();
	}

	public int getChunkCountAudio()
	{
		return audioChunks.size();
	}

	/**
	 * The first and last id queries return -1 for an empty track.
	 */
	public long getVideoChunkIDFirst()
	{
		long ret = -1;	

    	if (videoChunks.size() > 0)
    	{
    		ret = videoChunks.firstKey();
    	}

    	return ret;
	}
	
	public long getVideoChunkIDLast()
	{
		long ret = -1;	

    	if (videoChunks.size() > 0)
    	{
    		ret = videoChunks.lastKey();
    	}

    	return ret;
	}
	public long getMediaChunkIDFirst()
	{
		long ret = -1;	

    	if (mediaChunks.size() > 0)
    	{
    		ret = mediaChunks.firstKey();
    	}

    	return ret;
	}
	
	public long getMediaChunkIDLast()
	{
		long ret = -1;	

    	if (mediaChunks.size() > 0)
    	{
    		ret = mediaChunks.lastKey();
    	}

    	return ret;
	}
	
	public long getAudioChunkIDFirst()
	{
		long ret = -1;	

    	if (audioChunks.size() > 0)
    	{
    		ret = audioChunks.firstKey();
    	}

    	return ret;
	}

	public long getAudioChunkIDLast()
	{
		long ret = -1;	

    	if (audioChunks.size() > 0)
    	{
    		ret = audioChunks.lastKey();
    	}

    	return ret;
	}

	public String getVideoMimeType()
	{
		return videoMimeType;
	}

	public void setVideoMimeType(String videoMimeType)
	{
		this.videoMimeType = videoMimeType;
	}

	public String getAudioMimeType()
	{
		return audioMimeType;
	}

	public void setAudioMimeType(String audioMimeType)
	{
		this.audioMimeType = audioMimeType;
	}
	
	public String getMediaMimeType()
	{
		return mediaMimeType;
	}

	public void setMediaMimeType(String mediaMimeType)
	{
		this.mediaMimeType = mediaMimeType;
	}
}
