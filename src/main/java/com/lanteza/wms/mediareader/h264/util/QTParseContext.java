package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Settings and state of one parse of an MP4 file: which tracks to read, the reader that large sample tables
 * are later read from (and how many tables still use it), a reused atom buffer.
 */
public class QTParseContext
{
	private int clientId = -1;
	/**
	 * Sample tables larger than this many bytes are read on demand through indexFilePtr instead of
	 * being loaded whole.
	 */
	private int indexBufferSize = 64 * 1024;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private IRandomAccessReader indexFilePtr = null;
	/**
	 * Counts each table or fragment index registered against the index reader. It only ever
	 * increases.
	 */
	private int indexRefCount = 0;
	/**
	 * Numbers every track header across the whole parse.
	 */
	private int trackIndex = 0;
	private byte[] atomBuffer = new byte[1024];

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}

	// a buffer of at least size bytes, reused from one atom to the next
	public byte[] getAtomBuffer(int size)
	{
		// Only grows. The array may be longer than size and still hold the previous atom's bytes.
		if (atomBuffer.length < size)
			atomBuffer = new byte[size];
		return atomBuffer;
	}
}
