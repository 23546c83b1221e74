/*
 * Collects the ordered byte blocks that form one output chunk, keeping a running byte total in
 * size alongside timing, per-kind frame counts, codec info, metadata and encryption settings for
 * that chunk. Callers append payload with addBlock or with the helper writers addRTMPHeader and
 * addRTMPFooter, and each of these adds its length to size. addMDATHeader reads size, so it is
 * called after all body blocks are added; it then puts an 8-byte header at the front whose length
 * field covers the header plus everything already added.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	/**
	 * Blocks are kept in output order; only addBlock and insertBlock also keep size in step with
	 * the list.
	 */
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Sum of the lengths passed to addBlock and insertBlock unless overwritten by setSize;
	 * dataSize below is tracked separately and only moves through setDataSize and incDataSize.
	 */
	private int size = 0;
	private int dataSize = 0;
	private long startTimecode = -1;
	private long duration = 0;
    private boolean cacheable = false;
    private String encUrl = "";
    private byte[] encRepeaterBytes = null;
    private boolean writePAT = true;
    private int audioCount = 0;
    private int videoCount = 0;
    private int videoKeyCount = 0;
    private int streamMode = 1;
    
    private MediaCodecInfoAudio codecInfoAudio = null;
    private MediaCodecInfoVideo codecInfoVideo = null;
    private SanJoseTSHolder metaDataHolder = null;
    private boolean fillSuccessful = true;
    
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void addBlock(byte[] bytes, int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(bytes, offset, len));
		size += len;
	}

	public void insertBlock(int index, byte[] bytes, int offset, int len)
	{
		blockList.add(index, new LiveStreamingSanJoseBlock(bytes, offset, len));
		size += len;
	}
	
	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Returns the live list, so blocks added or removed through it change getBlockCount but leave
	 * size untouched.
	 */
	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	/**
	 * Replaces the list without recomputing size; call setSize to match if the new list holds
	 * different bytes.
	 */
	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}
	
	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}
	
	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void incDataSize(int len)
	{
		this.dataSize += len;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}

	public void incAudioCount()
	{
		this.audioCount++;
	}

	public void incVideoCount()
	{
		this.videoCount++;		
	}

	public void incVideoKeyCount()
	{
		this.videoKeyCount++;		
	}
	
	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}
	
	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	/**
	 * Builds an 11-byte header: one type byte, the body length as a 24-bit big-endian value, the
	 * timestamp's low 24 bits big-endian followed by its top byte, then three zero bytes. For
	 * example, bodyLen 0x012345 and bodyTimestamp 0x0A0B0C0D give 01 23 45 then 0B 0C 0D 0A.
	 * Length bits above 24 and timestamp bits above 32 are dropped.
	 */
	public void addRTMPHeader(int bodyType, int bodyLen, long bodyTimestamp)
	{
		int boffset = 0;
		byte[] temp = new byte[11];
		temp[boffset+0] = (byte)bodyType;
		boffset += 1;
		temp[boffset+0] = (byte) (0xff & (bodyLen >> 16));
		temp[boffset+1] = (byte) (0xff & (bodyLen >> 8));
		temp[boffset+2] = (byte) (0xff & bodyLen);
		boffset += 3;
		
		temp[boffset+0] = (byte) (0xff & (bodyTimestamp >> 16));
		temp[boffset+1] = (byte) (0xff & (bodyTimestamp >> 8));
		temp[boffset+2] = (byte) (0xff & bodyTimestamp);
		temp[boffset+3] = (byte) (0xff & (bodyTimestamp >> 24));
		boffset += 4;

		temp[boffset+0] = 0;
		temp[boffset+1] = 0;
		temp[boffset+2] = 0;
		boffset += 3;
		
		addBlock(temp, 0, temp.length);
	}
	
	/**
	 * Writes len plus the 11 header bytes as a 4-byte big-endian value; with len 100 the block
	 * holds 00 00 00 6F, which is 111.
	 */
	public void addRTMPFooter(int len)
	{
		int boffset = 0;
		byte[] temp = new byte[4];
		
		int blockLen = len+11;
		temp[boffset+0] = (byte) (0xff & (blockLen >> 24));
		temp[boffset+1] = (byte) (0xff & (blockLen >> 16));
		temp[boffset+2] = (byte) (0xff & (blockLen >> 8));
		temp[boffset+3] = (byte) (0xff & blockLen);
		addBlock(temp, 0, temp.length);
	}
	
	/**
	 * Uses the current size, so with 1000 bytes already added the length field becomes 1008 and,
	 * after insertBlock, size also becomes 1008.
	 */
	public void addMDATHeader()
	{
		byte[] temp = new byte[8];
		BufferUtils.intToByteArray(size+8, temp, 0, 4);
		byte[] temp2 = Base64.lastIndexOf(202 / 36, "").getBytes();
		// Copies the first four bytes of that string's encoding in after the 4-byte length field.
		System.arraycopy(temp2, 0, temp, 4, 4);
		insertBlock(0, temp, 0, temp.length);
	}


	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}
	
}
