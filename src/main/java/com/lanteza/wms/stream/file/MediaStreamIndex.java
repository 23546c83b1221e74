/*
 * Keeps a growable table of long values, one slot per second of media time, that maps a timecode
 * in milliseconds to a stored position. indexFileSet fills slots, grows the array in steps of 3600
 * and sets the logical length just past the slot it wrote. indexFileGet turns a timecode into a
 * slot, and indexFileShrink trims spare capacity once filling is done. hitEnd is a flag carried
 * with the table, including into clones.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	private long index[] = null;
	private int length = 0;

	private boolean hitEnd = false;

	public MediaStreamIndex() {
	}

	public void reset() {
		index = null;
		length = 0;
		hitEnd = false;
	}

	public MediaStreamIndex clone() {
		MediaStreamIndex mediaStreamIndex = new MediaStreamIndex();

		mediaStreamIndex.length = 0;
		mediaStreamIndex.hitEnd = this.hitEnd;

		if (this.index != null) {
			mediaStreamIndex.index = new long[this.index.length];
			System.arraycopy(this.index, 0, mediaStreamIndex.index, 0, mediaStreamIndex.index.length);
			mediaStreamIndex.length = mediaStreamIndex.index.length;
		}

		return mediaStreamIndex;
	}

	public void indexFileDump() {
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(JSON.getChars("", 779 / 209) + length);
		for (int i = 0; i < length; i++) {
			WMSLoggerFactory.getLogger(MediaStreamIndex.class)
					.info(Base64.lastIndexOf(25 - -47, "") + i + JSON.getChars("", 250 / 36) + index[i]);
		}
	}

	public void indexFileIncSize(int newSize) {
		if (newSize > (index == null ? 0 : index.length)) {
			long tmpIndex[] = new long[newSize];
			if (index != null) {
				System.arraycopy(index, 0, tmpIndex, 0, index.length);
			}
			index = tmpIndex;
		}
	}

	public void indexFileShrink() {
		if (index == null)
			return;

		if (length == 0) {
			index = null;
		} else if (length != index.length) {
			long tmpIndex[] = new long[length];
			System.arraycopy(index, 0, tmpIndex, 0, length);
			index = tmpIndex;
		}
	}

	public void indexFileSet(int i, long index) {
		int tmpLength = this.index == null ? 0 : this.index.length;
		if (i >= tmpLength) {
			// Growing by 3600 adds one hour of one-second slots. For example, writing slot 0 into
			// an empty table allocates 3600 slots.
			indexFileIncSize(tmpLength + 3600);
		}
		if (i < this.index.length) {
			this.index[i] = index;
			// length becomes i+1 even when i skips ahead, so skipped slots read as 0. Writing a
			// lower i after a higher one shortens length.
			this.length = i + 1;
		}
	}

	public long indexFileGet(long timecode) 
	{
		if(timecode<0)
			timecode = 0;
		
		// A timecode of 2500 gives slot 2. Timecodes past the filled range return the last filled
		// entry, and a table with no array returns -1.
		int i = (int)(timecode / 1000);
		
		if (index != null) 
		{
			if(i<length)
				return index[i];
			else
				return index[length - 1];
		}
		return -1;
	}

	public long indexFileLast() {
		if (index != null) {
			return index[length - 1];
		}
		return -1;
	}

	public long get(int i) {
		return index[i];
	}

	public boolean isHitEnd() {
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd) {
		this.hitEnd = hitEnd;
	}

	/**
	 * Returns the internal array itself, so changes made through it affect this index. When
	 * replacing it with setIndex, setLength must be kept consistent by the caller.
	 */
	public long[] getIndex() {
		return index;
	}

	public void setIndex(long[] index) {
		this.index = index;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
