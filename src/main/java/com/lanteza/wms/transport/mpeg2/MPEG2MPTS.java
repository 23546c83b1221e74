/*
 * Splits a byte range of an MPEG-2 transport stream into 188-byte packets and hands each packet to
 * the processor registered for its PID. processNewBuffer wraps the bytes in an MPEG2MPTSBuffer.
 * Its readPacket reuses one MPEG2Packet: it clears it, parses the 4-byte header and exposes the
 * remaining 184 bytes as a payload view over the same array. Processors live in a map keyed by
 * PID, filled through startStream, and packets on PIDs with no entry are skipped. Any exception
 * ends the current buffer and is logged as a warning when the listener's throttle allows.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SITAssembler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class MPEG2MPTS
{
	public class MPEG2MPTSBuffer
	{
		public class MPEG2Packet
		{
			public final static byte TS_SYNCBYTE = 0x47;
			
			/**
			 * Window over the shared array holding this packet's 184 payload bytes; its position
			 * and limit are absolute array indexes.
			 */
			private ByteBuffer payloadBuffer = null;
			
			public final static byte ADAPTATION_CONTROL_PAYLOAD_ONLY = 0x01;
	    	public final static byte ADAPTATION_CONTROL_ADAPATION_ONLY = 0x02;
	    	public final static byte ADAPTATION_CONTROL_BOTH = 0x03;
	    	public final static byte ADAPTATION_FIELD_PRESENT_MASK = 0x02;
	    	public final static byte PAYLOAD_PRESENT_MASK = 0x01;
			
			public boolean transportError;  //1 bit
	    	public boolean PUSI; //1 bit
	    	public boolean transportPriorty; //1 bit
	    	public int PID;  //13 bits
	    	public byte transportScrambling; //2 bits
	    	public byte adaptationFieldControl;  //2 bits
	    	public byte continuityCounter; //4 bits
	    	private final static int headerLength = 4; //32 bits
	    	
	    	byte header[] = new byte[headerLength];
	    	
	    	public MPEG2Packet()
	    	{
	    		
	    	}

	    	/**
	    	 * Resets every field to an unset marker (-1 or false), so a packet that fails to load
	    	 * carries no values from the previous one.
	    	 */
	    	public void clear()
	    	{
	    		payloadBuffer = null;
	    		transportError = false;
	    		PUSI = false;
	    		transportPriorty = false;
	    		PID = MPEG2MPTS.INVALID;
	    		transportScrambling = -1;
	    		adaptationFieldControl = -1;
	    		continuityCounter = -1;
	    	}
	    	
	    	/**
	    	 * Returns false when fewer than 188 bytes remain, so a trailing partial packet is left
	    	 * unread; processNewBuffer does not keep it for the next call.
	    	 */
	    	public boolean LoadPacketData() throws IllegalArgumentException
	    	{
				if (buffer.position() + TS_PACKETLEN > buffer.limit())
				{
					return false;
				}

	    		// Marks the packet start so dumpPacket can rewind to it.
	    		buffer.mark();	    		
	    		
	    		buffer.get(header, 0, headerLength);
	    		
	    		if (header[0] != TS_SYNCBYTE)
	    		{
	    			clear();
	    			// The packet is cleared and the exception propagates through readPacket;
	    			// processNewBuffer catches it and drops the rest of that buffer.
	    			throw new IllegalArgumentException(JSON.getChars("", 369 / 84)+Integer.toHexString(0x00FF&header[0]));
	    		}

	    		//Start reading the header
		    	transportError = (header[1] & 0x80) == 0x80;
		    	PUSI = (header[1] & 0x40) == 0x40;
		    	transportPriorty = (header[1] & 0x20) == 0x20;
		    	// The PID is the low 5 bits of byte 1 followed by all of byte 2; for bytes 0x41
		    	// 0x00, PID = (0x01 << 8) + 0 = 256, and PUSI is set because 0x41 has bit 0x40.
		    	PID = (header[1] & 0x1F);
		    	PID = PID << 8;
		    	PID += (header[2] & 0xFF);
		    	
		    	// For byte 3 = 0x35: scrambling = 0, adaptationFieldControl = 3 (adaptation field
		    	// and payload), continuityCounter = 5.
		    	transportScrambling = (byte)((header[3] & 0xC0) >> 6);
		    	adaptationFieldControl = (byte)((header[3] & 0x30) >> 4);
		    	continuityCounter = (byte)(header[3] & 0x0F); 
		    	
		    	// The outer buffer was made by wrap with an offset, so its position is already an
		    	// array index and the view starts exactly at the first payload byte.
		    	payloadBuffer = ByteBuffer.wrap(buffer.array(), buffer.position(), TS_PACKETLEN - headerLength);
		    	
		    	buffer.position(buffer.position()+TS_PACKETLEN - headerLength);
		    	
		    	// Counts parsed packets on the outer MPTS object, across all buffers.
		    	packetCount++;
		    	return true;
	    	}
	    	
	    	/**
	    	 * Reads the adaptation field from the current payload position and leaves the payload
	    	 * just after it. The first byte is the field length; a length of 0 returns null.
	    	 */
	    	public AdaptationField adaptationFieldRead()
	    	{
	    		AdaptationField af = new AdaptationField();
	    		int len = payloadRead();	    		
	    		if (len <= 0)	    			    			
	    			return null;
	    		    
	    		byte buf[] = new byte[len];
	    		payloadRead(buf, 0, len);
	    		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
	    		
	    		int nextByte = bais.read();
    			af.discontinuity = (nextByte & 0x80) == 0x80;
	    		af.randomAccess = (nextByte & 0x40) == 0x40;
	    		af.streamPriority = (nextByte & 0x20) == 0x20;
	    		af.pcrFlag = (nextByte & 0x10) == 0x10;
	    		af.opcrFlag = (nextByte & 0x08) == 0x08;
	    		af.splicingPoint = (nextByte & 0x04) == 0x04;
	    		af.privateDataFlag = (nextByte & 0x02) == 0x02;
	    		af.extension = (nextByte & 0x01) == 0x01;
	    		
	    		// A PCR is 48 bits: 33 bits of 90 kHz base, 6 reserved bits and a 9-bit 27 MHz
	    		// extension. Shifting the first 5 bytes right by 7 keeps the base, and 0x01FF on
	    		// the last 2 bytes keeps the extension.
	    		byte pcrbuf[] = new byte[6];
	    		if (af.pcrFlag)
	    		{
	    			
	    			bais.read(pcrbuf, 0, 6);
	    			af.pcrClock90 = BufferUtils.byteArrayToLong(pcrbuf, 0, 5);
	    			af.pcrClock90 = af.pcrClock90 >> 7;
	    			af.pcrClock27 = BufferUtils.byteArrayToLong(pcrbuf, 4, 2);
	    			af.pcrClock27 = af.pcrClock27 & 0x01FF;
	    		}

	    		if (af.opcrFlag)
	    		{
	    			bais.read(pcrbuf, 0, 6);
	    			af.opcrClock90 = BufferUtils.byteArrayToLong(pcrbuf, 0, 5);
	    			af.opcrClock90 = af.opcrClock90 >> 7;
	    			af.opcrClock27 = BufferUtils.byteArrayToLong(pcrbuf, 4, 2);
	    			af.opcrClock27 = af.opcrClock27 & 0x01FF;
	    		}
	    		
	    		if (af.splicingPoint)
	    			af.splicCountdown = (byte)bais.read();

	    		if (af.privateDataFlag)
	    		{
	    			af.privateDataLength = bais.read();
	    			af.privateData = new byte[af.privateDataLength];
	    			bais.read(af.privateData, 0, af.privateDataLength);
	    		}
	    		
	    		if (af.extension)
	    		{
	    			// The extension length is skipped; the extension fields are parsed from their
	    			// flags alone.
	    			bais.read(); // extension length
	    				    		
	    			nextByte = bais.read();
	    			af.ltwFlag = (nextByte & 0x80) == 0x80;
	    			af.piecewiseRateFlag = (nextByte & 0x40) == 0x40;
	    			af.seemlessSpliceFlag = (nextByte & 0x20) == 0x20;
	    			
	    			if (af.ltwFlag)
	    			{
	    				nextByte = bais.read();
	    				af.ltwValidFlag = (nextByte & 0x80) == 0x80;
	    				// The LTW offset is 15 bits: the low 7 bits of this byte, then all of the
	    				// next byte.
	    				af.ltwOffset = (nextByte & 0x7F) << 8;
	    				af.ltwOffset |= bais.read();
	    			}
	    			
	    			if (af.piecewiseRateFlag)
	    			{
	    				// Piecewise rate is 22 bits: the low 6 bits of the first byte, then two
	    				// full bytes.
	    				af.piecewiseRate = (bais.read() & 0x3F) << 16;
	    				af.piecewiseRate |= bais.read() << 8;
	    				af.piecewiseRate |= bais.read();
	    			}

	    			if (af.seemlessSpliceFlag)
	    			{
	    				nextByte = bais.read();
	    				// DTS_next_AU is 33 bits split 3 + 15 + 15, each part followed by a marker
	    				// bit. The masks drop the marker bits, and the shifts 29, 22/14 and 7/1
	    				// place the three parts.
	    				af.spliceType = (nextByte & 0xF0) >> 4;
	    				af.dtsNextAU= (long)(nextByte & 0x0E) << 29;
	    				af.dtsNextAU |= (long)(bais.read() << 22);
	    				af.dtsNextAU |= (long)((bais.read() & 0xFE) << 14);
	    				af.dtsNextAU |= (long)(bais.read() << 7);
	    				af.dtsNextAU |= (long)((bais.read() & 0xFE) >> 1);
	    			}
	    			
	    		}    		

	    		return af;
	    	}
	    	
	    	public int payloadRead()
	    	{
	    		// Returns one payload byte as 0..255 and throws BufferUnderflowException when the
	    		// payload is exhausted.
	    		return payloadBuffer.get() & 0xFF;
	    	}

	    	public void payloadRead(byte[] dst, int offset, int len)
	    	{
	    		try
	    		{
	    			// A bulk get that fails transfers nothing; the failure is only logged, so dst
	    			// keeps its old contents and the caller gets no signal.
	    			payloadBuffer.get(dst, offset, len);
	    		}
	    		catch(Exception e)
	    		{
	    			listener.logError(JSON.getChars("", -39 - -8)+len+JSON.getChars("", 31 * 19)+payloadAvailable());
	    		}
	    	}
	    	
	    	public PacketFragment payloadReadFragment(int len)
	    	{
	    		// The fragment takes the shared backing array and the absolute position, so it
	    		// refers to this packet's bytes rather than its own copy.
	    		PacketFragment pf = new PacketFragment(payloadBuffer.array(), payloadBuffer.position(), len);
	    		payloadBuffer.position(payloadBuffer.position() + len);
	    		return pf;
	    	}
	    	
	    	@SuppressWarnings("unused")
			public int payloadReadInt(int len, int mask)
	    	{
	    		int val = 0;
	    		for(int i = 0; i < len; i++)
	    		{
	    			if (i > 0)
	    				val = val << 8;

	    			int nb = payloadRead();
	    			
	    			val = val | nb;
	    		}

	    		return val & mask;

	    	}
	    	
	    	public void payloadSkip(int len)
	    	{
	    		try
	    		{
	    			// Moving past the limit throws IllegalArgumentException; this is caught and
	    			// logged with the PID, and the position is left unchanged.
	    			payloadBuffer.position(payloadBuffer.position() + len);
	    		}
	    		catch(Exception e)
	    		{
	    			listener.logError(Base64.lastIndexOf(-42 - 55, "")+PID+JSON.getChars("", -35 - -9)+len+Base64.lastIndexOf(-1 - 49, "")+payloadAvailable());
	    		}
	    	}
	    	
	    	public int payloadAvailable()
	    	{
	    		return payloadBuffer.remaining();
	    	}
	    	
	    	public void payloadMark()
	    	{
	    		payloadBuffer.mark();	    		
	    	}
	    	
	    	public void payloadReset()
	    	{
	    		payloadBuffer.reset();
	    	}
	    	
	    	@Override
	    	public String toString()
	    	{
	    		return toString("");
	    	}

	    	/**
	    	 * Lists the PID, a marker when PUSI is set, a marker when the adaptation field bit is
	    	 * set, the continuity counter and the four raw header bytes.
	    	 */
	    	public String toString(String prefix)
	    	{
	    		StringBuilder sb = new StringBuilder();
	    		sb.append(String.format(Base64.lastIndexOf(1750 / 254, ""), prefix, PID));

	    		if (PUSI)
	    			sb.append(JSON.getChars("", 1076 / 240));
	    		
	    		if ((adaptationFieldControl & ADAPTATION_FIELD_PRESENT_MASK) == ADAPTATION_FIELD_PRESENT_MASK)
	    			sb.append(Base64.lastIndexOf(665 / 100, ""));
	    		sb.append(String.format(Base64.lastIndexOf(58 + 50, ""), continuityCounter));
	    		for(int i = 0; i < header.length; i++)
	    		{
	    			sb.append(String.format(Base64.lastIndexOf(98 + 111, ""), header[i]));
	    		}
	    		return sb.toString();
	    	}

	    	public String toString(int len)
	    	{
	    		return toString(len, "");
	    	}
	    	
	    	/**
	    	 * Consumes len payload bytes and then calls reset, so payloadMark must have been
	    	 * called first or InvalidMarkException is thrown.
	    	 */
	    	public String toString(int len, String prefix)
	    	{
	    		StringBuilder sb = new StringBuilder();
	    		sb.append(toString(prefix));

	    		for(int i = 0; i < len; i++)
	    		{
	    			sb.append(String.format(JSON.getChars("", 57 * 39), payloadBuffer.get()));
	    		}
				payloadBuffer.reset();
	    		
	    		return sb.toString();
	    	}
	    	
	    	/**
	    	 * Rewinds to the mark set in LoadPacketData and prints all 188 bytes, 16 per line (11
	    	 * full lines plus 12 bytes), each line starting with the prefix and the offset. It
	    	 * then restores the position so reading is unaffected.
	    	 */
	    	public String dumpPacket(String prefix)
	    	{
				int pos = buffer.position();
				buffer.reset();
				int packetpos = 0;
	    		StringBuilder sb = new StringBuilder();
	    		while(packetpos < TS_PACKETLEN)
	    		{
	    			sb.append(String.format(JSON.getChars("", 102 - 47), prefix, buffer.position()));
		    		for(int i = 0; i < 16; i++)
		    		{
		    			sb.append(String.format(JSON.getChars("", 27 * 43), buffer.get()));
		    			packetpos++;
		    			if (packetpos >= TS_PACKETLEN)
		    				break;
		    		}
		    		sb.append("\n");
	    		}
	    		sb.append("\n");
	    		buffer.position(pos);
	    		return sb.toString();
	    	}
			
		}
		/**
		 * Shared with the nested packet, which advances it 188 bytes per loaded packet.
		 */
		private ByteBuffer buffer = null;

		private MPEG2Packet packet = null;
		
		public MPEG2MPTSBuffer(byte[] bb, int offset, int len)
		{
			buffer = ByteBuffer.wrap(bb, offset, len);
		}
		
		/**
		 * Returns null at the end of the data. Otherwise it returns the same packet object on
		 * every call, refilled each time, so a processor must not keep it past its callback.
		 */
		public MPEG2Packet readPacket() throws IllegalArgumentException
		{
			if (packet == null)
				packet = new MPEG2Packet();
			
			packet.clear();
			
			if (packet.LoadPacketData())
			{
				return packet;
			}
			
			return null;
		}
		
	}
	
	public final static int INVALID = -1;// Invalid PID
	
	/**
	 * Fixed transport packet size: 4 header bytes plus 184 payload bytes.
	 */
	public final static int TS_PACKETLEN = 188;

	public long packetCount = 0L;
	
	/**
	 * Must be set through listen before any start or process call, since those methods log through
	 * it without a null check.
	 */
	private IMPEG2StreamListener listener = null;
	
	/**
	 * One processor per PID; registering a PID again replaces its processor.
	 */
	private Map<Integer, IMPEG2PacketProcessor> packetProcessors = new HashMap<Integer, IMPEG2PacketProcessor>();
	
	//PSI tables
	private MPEG2PATAssembler patAssembler = new MPEG2PATAssembler();
	private Map<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler> pmtAssemblers = new HashMap<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler>();

	private Map<Integer, SITAssembler> sitAssemblers = new HashMap<Integer, SITAssembler>();

	private int pcrPid = INVALID;
	
	
	public void listen(IMPEG2StreamListener listener)
	{
		this.listener = listener;
	}
	
	public void startStreamPAT()
	{
		patAssembler.monitorStart(listener, this);
	}
	
	/**
	 * Creates and starts an assembler only when none is held for this program entry, so repeated
	 * calls do not register twice.
	 */
	public void startStreamPMT(ProgramAssociationTable.ProgramEntry pe)
	{	
		if (pmtAssemblers.get(pe) == null)
		{
			MPEG2PMTAssembler pmt = new MPEG2PMTAssembler();
			pmtAssemblers.put(pe, pmt);
			pmt.monitorStart(pe, listener, this);
		}
	}
	
	public void stopStreamPMT(ProgramAssociationTable.ProgramEntry pe)
	{
		MPEG2PMTAssembler pmt = pmtAssemblers.remove(pe);
		if (pmt != null)
			pmt.monitorStop();
	}	
	
	/**
	 * Registering on a PID that is already in use replaces the earlier processor.
	 */
	public void startStreamVideo(int pid, int codec)
	{
		MPEG2VideoPacketProcessor vp = new MPEG2VideoPacketProcessor(pid, listener);
		vp.setCodec(codec);
		startStream(pid, vp);
	}

	public void startStreamAudio(int pid, int codec)
	{
		MPEG2AudioPacketProcessor ap = new MPEG2AudioPacketProcessor(pid, listener);
		ap.setCodec(codec);
		startStream(pid, ap);
	}

	public void setPCRPid(int pid)
	{
		if (pid != MPEG2MPTS.INVALID && pid != 8191)
		{
			if (pcrPid != MPEG2MPTS.INVALID)
			{
			}
			return;
		}
	}

	public int getPCRPid()
	{
		return pcrPid;
	}
	
	/**
	 * Starts at most one SIT assembler per PID; stopStreamSCTE removes it and stops its
	 * monitoring.
	 */
	public void startStreamSCTE(int pid)
	{
		if (!sitAssemblers.containsKey(pid))
		{
			SITAssembler sit = new SITAssembler();
			sitAssemblers.put(pid, sit);
			sit.monitorStart(pid, listener, this);
		}
	}
	
	public void stopStreamSCTE(int pid)
	{
		if (sitAssemblers.containsKey(pid))
		{
			SITAssembler sit = sitAssemblers.remove(pid);
			sit.monitorStop();
		}
	}
	
    /**
     * An existing processor on the PID is first removed through stopStream, so a replacement logs
     * both a stop and a start.
     */
    public void startStream(int pid, IMPEG2PacketProcessor packetProcessor)
    {
    	if (packetProcessors.containsKey(pid))
    		stopStream(pid);
		
    	packetProcessors.put(pid, packetProcessor);
    	
		listener.logInfo(String.format(JSON.getChars("", 50 - 10), getShortClassName(), pid));    	    	
    }
    
    /**
     * Logs the stop even when the PID had no processor.
     */
    public void stopStream(int pid)
    {
    	if (packetProcessors.containsKey(pid))
    		packetProcessors.remove(pid);

		listener.logInfo(String.format(JSON.getChars("", 152 / 39), getShortClassName(), pid));    	    	
    }
    
	public void processNewBuffer(byte[] bb, int offset, int len) throws IOException
	{
		MPEG2MPTSBuffer mb = new MPEG2MPTSBuffer(bb, offset, len);
		
		try
		{
			MPEG2MPTSBuffer.MPEG2Packet packet = null;
			// Packets are dispatched in stream order until readPacket returns null or throws.
			while((packet = mb.readPacket()) != null)
			{
				if (packetProcessors.containsKey(packet.PID))
				{
					IMPEG2PacketProcessor packetProcessor = packetProcessors.get(packet.PID);
					
					if (packetProcessor != null)
						packetProcessor.processMpeg2Packet(packet);
				}
					
			}
		}
		catch(Exception e)
		{
			if (listener.logThrottleDoLog())
				listener.logWarn(String.format(Base64.lastIndexOf(497 / 163, ""), getShortClassName(), e.toString()));
		}
	}

	/**
	 * Returns the last piece of the runtime class name after splitting, so a subclass reports its
	 * own name.
	 */
	public String getShortClassName()
	{
		String fqn = getClass().getName();
		String[] parts = fqn.split(JSON.getChars("", 43 - 26));
		return parts[parts.length-1];
	}
}
