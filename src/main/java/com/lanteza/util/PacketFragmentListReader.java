/*
 * Reads a list of packet fragments as one byte stream, where each fragment is a buffer with an
 * offset and a length. The fields fragmentIndex, fragmentPos, buffer, offset and length cache the
 * current fragment, and position counts the bytes consumed against the totalLength given to the
 * constructor. getByte moves to the next non-empty fragment when the current one is used up, and
 * skip and get are built on it. The static trim method shortens a fragment list to a given total
 * length.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
    private List<IPacketFragment> fragments = null;
    /**
     * A value of -1 means no fragment is loaded yet, so the first getByte call loads fragment 0.
     */
    private int fragmentIndex = -1;
    private int fragmentPos = 0;
    private int position = 0;
    private byte[] buffer = null;
    private int offset = 0;
    private int length = 0;
	private int totalLength = 0;
	
    public PacketFragmentListReader(List<IPacketFragment> fragments, int len)
    {
    	this.fragments = fragments;
    	this.totalLength = len;
    }

	/**
	 * Sums the fragment lengths in order, cuts the fragment that crosses newLen with setLen and
	 * removes every later fragment. For example, lengths 100,100,100 with newLen 150 leave 100 and
	 * 50. Removals are collected first because removing inside the for-each loop would break the
	 * iteration.
	 */
	public static void trim(List<IPacketFragment> list, int newLen) {
    	int tlen = 0;
    	List<IPacketFragment> removeTs = null;
        for(IPacketFragment p : list) {
        	if (tlen >= newLen) {
        		if (removeTs == null)
        			removeTs = new ArrayList<IPacketFragment>();
        		removeTs.add(p);
        	}
        	else {
        		int len1 = p.getLen();
        		if(tlen + len1 <= newLen)
        			tlen += len1;
        		else {
        			int len2 = newLen - tlen;
        			p.setLen(len2);
        			tlen += len2;
        		}
        	}
        }
        if (removeTs != null)
        	list.removeAll(removeTs);
    }

    public int remaining()
    {
    	return totalLength - position;
    }

    public int count()
    {
    	return position;
    }

    /**
     * Returns the next byte as a value from 0 to 255. Zero-length fragments are skipped. Once the
     * fragments run out, or a fragment has a null buffer, it returns 0 and position stops
     * advancing.
     */
    public int getByte()
    {
    	int ret = 0;

	    // next buffer
	    if(fragmentIndex == -1 || fragmentPos >= length)
	    {
	    	while(true)
	    	{
	    		fragmentIndex++;
	    		buffer = null;
	    		if(fragmentIndex < fragments.size())
	    		{
	    			IPacketFragment fragment = fragments.get(fragmentIndex);
	    			buffer = fragment.getBuffer();
	        		offset = fragment.getOffset();
					length = fragment.getLen();
	    			if(buffer == null || length > 0)
	    				break;
	    		}
	    		else {
	    			break;
	    		}
	    	}
	    	fragmentPos = 0;
	    }
	    
	    if (buffer != null) {
	    	ret = buffer[offset + fragmentPos] & 0xff;
	    	position++;
	    	fragmentPos++;
	    }
	    
	    return ret;
	}

    public void skip()
    {
    	getByte();
    }

    /**
     * A negative count logs a warning and zero does nothing. Otherwise the first byte is consumed
     * through getByte, then fragmentPos and position advance directly, with getByte crossing each
     * fragment boundary. For example, with count 10 and a fresh 5-byte fragment: getByte takes 1
     * byte, the jump takes 4, the next getByte takes 1 from the next fragment, and the remaining 4
     * are skipped in place.
     */
    public void skip(int count)
    {
    	if (count <= 0) {
    		if (count < 0)
    			WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(JSON.getChars("", -8 - -38) + count);
    		return;
    	}

    	int skipCount = 0;
    	// before while loop to force new packet
    	getByte();
    	skipCount++;
    	
    	while (true) {
    		int leftToSkip = count - skipCount;
    		if (leftToSkip == 0)
    			break;
    		if (leftToSkip > (length - fragmentPos)) {
    			int toDoNow = length - fragmentPos;
    			skipCount+=toDoNow;
    			fragmentPos+=toDoNow;
    			position+=toDoNow;
				getByte();
				skipCount++;
    		}
    		else {
    			skipCount+=leftToSkip;
    			fragmentPos+=leftToSkip;
    			position+=leftToSkip;
    		}
    		if (skipCount == count)
    			break;
    	}
    }
    
    public void get(byte[] ba) {
    	get(ba, 0, ba.length);
    }

    /**
     * Fills ba[off] to ba[off+len-1] one getByte call at a time, so slots past the end of the data
     * get 0.
     */
    public void get(byte[] ba, int off, int len) {
    	for(int i = 0; i < len; i++) {
    		int b = getByte();
   			ba[off + i] = (byte)b;
    	}
    }
}
