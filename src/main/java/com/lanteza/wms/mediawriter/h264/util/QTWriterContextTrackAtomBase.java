/*
 * Buffers fixed-width table rows in memory and spills each full block to a temporary file shared
 * through the track's context, recording where every spilled block lives so it can be read back
 * later. Subclasses write a row at currRow*bytesPerRow, increment currRow and count, and call
 * flushBlock once currRow reaches rowsPerBlock, then reset currRow to 0. getBlock and
 * getBlockCount list spilled blocks first, in list order, and then the partly filled in-memory
 * block. Every access to the shared file is synchronized on its RandomAccessFile.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{


	/**
	 * Where each spilled block sits in the temporary file; list index i is the block index that
	 * getBlock uses.
	 */
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();

	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	/**
	 * Staging buffer that is reused after every spill; only the first currRow rows hold live data.
	 */
	protected byte[] block = null;
	protected int currRow = 0;
	/**
	 * Total rows produced, across spilled blocks and the current block.
	 */
	protected int count = 0;

	// append variables
	protected int appendCount = 0;
	/**
	 * The append counters are only stored and returned here.
	 */
	protected int appendBlockCount = 0;

	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		// For example, 4096 rows of 8 bytes give a 32768-byte buffer.
		this.block = new byte[rowsPerBlock*bytesPerRow];
	}
    
	/**
	 * Only records a location and writes nothing; later entries shift up, so the indexes getBlock
	 * sees change.
	 */
	public void insertBlock(int index, String typeStr, long offset, int size)
	{
		QTWriterTmpItem tmp = new QTWriterTmpItem(typeStr, offset, size);
		this.savedBlocks.add(index,tmp);
	}

	/**
	 * Appends an 8-byte header (the first four bytes of typeStr, then size as a 4-byte value) and
	 * then size bytes of block, and records the payload offset that follows the header. typeStr
	 * needs at least four bytes or arraycopy throws; any exception is logged and no item is
	 * recorded.
	 */
	protected void flushBlock(byte[] block, String typeStr, int size)
	{
		try
		{
			byte[] buffer = new byte[8];
			System.arraycopy(typeStr.getBytes(), 0, buffer, 0, 4);
			BufferUtils.intToByteArray(size, buffer, 4, 4);

			long offset = 0;
			RandomAccessFile tmpOut = this.track.getContext().getTmpOut();
			synchronized(tmpOut)
			{
				// Seeks to the end first because other users of the shared file may have moved its
				// pointer.
				tmpOut.seek(tmpOut.length());
				tmpOut.write(buffer);
				offset = tmpOut.getFilePointer();
				tmpOut.write(block,0,size);
				// Forces the data to the device before the item is recorded.
				tmpOut.getFD().sync();
			}
		
			QTWriterTmpItem tmp = new QTWriterTmpItem(typeStr, offset, size);
			this.savedBlocks.add(tmp);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(JSON.getChars("", 76 + 39), e);
		}
	}
	
	/**
	 * Returns null if index is not below the list size or if the read fails; index must be
	 * non-negative.
	 */
	protected byte[] getSavedBlock(int index)
	{
		byte[] result = null;
		if (index < this.savedBlocks.size())
		{
			QTWriterTmpItem tmp = this.savedBlocks.get(index);
			try
			{
				result = new byte[tmp.getSize()];
				RandomAccessFile tmpOut = this.track.getContext().getTmpOut();
				synchronized(tmpOut)
				{
					tmpOut.seek(tmp.getOffset());
					tmpOut.readFully(result);
				}
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(JSON.getChars("", 58 + 74), e);
			}
		}
		return result;
	}

	/**
	 * Indexes below the spilled count are read from the file. Any other index returns a copy of
	 * the pending rows, or null if there are none. For example, with 2 spilled blocks and 10
	 * pending 8-byte rows, getBlock(2) returns 80 bytes.
	 */
	public byte[] getBlock(int index)
	{
		byte[] result = null;
		if (index < this.savedBlocks.size())
			return getSavedBlock(index);

		if (this.currRow>0)
		{
			result = new byte[this.currRow * this.bytesPerRow];
			System.arraycopy(this.block, 0, result, 0, this.currRow * this.bytesPerRow);
		}
		return result;
	}

	/**
	 * Spilled blocks, plus one when the in-memory block holds rows.
	 */
	public int getBlockCount()
	{
		int result = 0;
		if (this.currRow>0)
			result++;
		result += this.savedBlocks.size();
		return result;
	}

	public int getItemCount()
	{
		return this.count;
	}

	/**
	 * Does nothing here; subclasses that keep a pending run override it to write their last row.
	 */
	public void flush()
	{
	}

	public int getAppendCount()
	{
		return this.appendCount;
	}

	public void setAppendCount(int value)
	{
		this.appendCount = value;
	}

	public int getAppendBlockCount()
	{
		return this.appendBlockCount;
	}

	public void setAppendBlockCount(int value)
	{
		this.appendBlockCount = value;
	}

}
