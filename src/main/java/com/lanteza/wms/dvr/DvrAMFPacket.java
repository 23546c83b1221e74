/*
 * Pairs an AMFPacket with a separate UTC time value. The methods shown here, apart from the UTC
 * accessors, forward to the wrapped packet. Size, type, timecodes, sequence and data are therefore
 * read and written on that inner object rather than on state inherited from AMFPacket. Changes
 * made through the wrapper are seen by any other holder of the same inner packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket
{
    /**
     * This is the wrapped packet. Every forwarding method dereferences it, so it must be non-null
     * before any of them is called.
     */
    private AMFPacket packet = null;
    private long utcTime = 0;
    
    public DvrAMFPacket(AMFPacket packet, long utcTime)
    {
        this.packet = packet;
        this.utcTime = utcTime;
    }
    
    /**
     * Wraps a clone of the inner packet together with the current UTC time. Later setUtcTime calls
     * on either object do not affect the other.
     */
    public AMFPacket clone()
    {
    	AMFPacket newPacket = new DvrAMFPacket(packet.clone(), utcTime);
    	return newPacket;
    }
    
    public long getUtcTime()
    {
        return utcTime;
    }
    
    public void setUtcTime(long utcTime)
    {
        this.utcTime = utcTime;
    }
    
    public AMFPacket getPacket()
    {
        return this.packet;
    }
    
    public int getSize()
    {
        return packet.getSize();
    }
    
    public void setSize(int size)
    {
    	packet.setSize(size);
    }
    
    public void truncatePacket(int nBytes)
    {
    	packet.truncatePacket(nBytes);
    }

    public int getMissing()
    {
        return packet.getMissing();
    }
    
    public void setDataBuffer(ByteBuffer dataBuffer)
    {
    	packet.setDataBuffer(dataBuffer);
    }
    
    public void setDataBuffer(byte[] dataBuffer)
    {
    	packet.setDataBuffer(dataBuffer);; 
    }
    
    public int addData(byte[] data, int start, int chunkSize)
    {
        return packet.addData(data, start, chunkSize);
    }
    
    public int getType()
    {
        return packet.getType();
    }
    
    public void setType(int type)
    {
        packet.setType(type);
    }
    
    public int getSrc()
    {
        return packet.getSrc();
    }
    
    public void setSrc(int src)
    {
    	packet.setSrc(src);
    }
    
    public long getTimecode()
    {
        return packet.getTimecode();
    }
    
    public void setTimecodes(long absTimecode, long timecode)
    {
    	packet.setTimecodes(absTimecode, timecode);
    }
 
    public void setTimecode(long timecode)
    {
    	packet.setTimecode(timecode);
    }
    
    public long getAbsTimecode()
    {
        return packet.getAbsTimecode();
    }
    
    public void setAbsTimecode(long absTimecode)
    {
    	packet.setAbsTimecode(absTimecode);
    }
    
    public long getSeq()
    {
        return packet.getSeq();
    }
    
    public void setSeq(long seq)
    {
        packet.setSeq(seq);
    }
    
	public boolean isAudio()
	{
		return packet.isAudio();
	}


	public boolean isVideo()
	{
		return packet.isVideo();
	}
	
	public ByteBuffer getDataBuffer()
    {
        return packet.getDataBuffer(); 
    }
    
    public byte[] getData()
    {
        return packet.getData();
    }
    
    public int getFirstByte() 
    {
        return packet.getFirstByte();
    }

    public int getSecondByte() 
    {
        return packet.getSecondByte();
    }

    public int addDataEx(byte[] data, int start, int chunkSize, int flags)
    {
        return packet.addDataEx(data, start, chunkSize, flags);
    }
    
	/**
	 * Lists size, type, source, sequence, absolute timecode, timecode and UTC time; all but the
	 * last are read from the inner packet.
	 */
	public String toString()
	{
		return String.format(Base64.lastIndexOf(577/119, ""), packet.getSize(), packet.getType(), packet.getSrc(), packet.getSeq(), packet.getAbsTimecode(), packet.getTimecode(), utcTime);
	}
}
