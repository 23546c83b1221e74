/*
 * Parses MPEG-2 Packetized Elementary Stream (PES) data collected from RTP fragments. The outer
 * packet accumulates fragments through addFragment, tracking how many bytes have arrived; clear
 * resets that state together with the inherited fragment list. findPESHeaders flattens the
 * fragments with toArray and splits the bytes at 00 00 01 start codes, returning one buffer slice
 * per stream ID. The inner PESHeader decodes one PES packet from a ByteBuffer in a single
 * constructor pass: prefix, stream ID and length, then the optional header with timestamps and
 * extensions, then the payload.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class MPEG2PESPacket extends RTPPacket
{
	/**
	 * Sentinel meaning "not present or not parsed"; it is the starting value for length, PTS and
	 * DTS.
	 */
	public static final int INVALID = -1;

	/**
	 * Set to -1 by clear, so a fresh or reset packet has not seen any counter value yet.
	 */
	public int continuityCounter;
	public boolean continuityCouterError;	
	
	/**
	 * Running total of fragment lengths added since the last clear.
	 */
	public int bufferPos=0;
	public boolean packetStarted=false;
	
	/**
	 * Inner (non-static) class, so each header is created through an enclosing MPEG2PESPacket
	 * instance.
	 */
	public class PESHeader
	{
		private boolean debugLogging=false;
		
		public static final int PES_PICTURE_START = 0x00; // Picture Start Code
		public static final int PES_USER_DATA = 0xb2; // User Data Start Code
		public static final int PES_SEQUENCE_HEADER = 0xb3; // Sequence Header Code
		public static final int PES_SEQUENCE_ERROR = 0xb4; // Sequence Error Code
		public static final int PES_EXTENSION = 0xb5; // Extension Start Code
		public static final int PES_SEQUENCE_END = 0xb7; // Sequence End Code
		public static final int PES_GROUP = 0xb8; // Group of Picture Header
		public static final int PES_PROGRAM_MAP = 0xbc; // Program Stream Map
		public static final int PES_PRIVATE_STREAM_1 = 0xbd; // Private Data Stream 1
		public static final int PES_PADDING_STREAM = 0xbe; // Padding Data Stream
		public static final int PES_PRIVATE_STREAM_2 = 0xbf; // Private Data Stream 2
		public static final int PES_ECM_STREAM = 0xf0; // ECM Stream
		public static final int PES_EMM_STREAM = 0xf1; // EMM Stream
		public static final int PES_DSMCC_STREAM = 0xf2; // DSMCC Stream
		public static final int PES_H222_TYPE_A = 0xf4; // ITU-T Rec. H.222.1 type A
		public static final int PES_H222_TYPE_B = 0xf5; // ITU-T Rec. H.222.1 type B
		public static final int PES_H222_TYPE_C = 0xf6; // ITU-T Rec. H.222.1 type C
		public static final int PES_H222_TYPE_D = 0xf7; // ITU-T Rec. H.222.1 type D
		public static final int PES_H222_TYPE_E = 0xf8; // ITU-T Rec. H.222.1 type E
		public static final int PES_PROGRAM_STREAM_DIRECTORY = 0xff; // Program Stream
		
		public int startCodePrefix;
		public int streamId;
		/**
		 * For streams with an optional header, this is reduced to the payload size after parsing;
		 * otherwise it is the raw length field.
		 */
		public int length=INVALID;
		
		public int scramblingControl,PTSDTSFlags;
		public boolean ESCRFlag,ESRateFlag,priority,DSMTrickMode,additionalCopyInfoFlag;
		public boolean CRCFlag,extFlag,dataAlignment,copyright,originalOrCopy;
		public long PTS = INVALID,DTS = INVALID;
				
		public int ESCRBase=0;
		public int ESCRExt=0;
		/**
		 * Scratch buffer for the six ESCR bytes handed to BitReader.
		 */
		public byte[] escrBuf=new byte[6];

		public int ESRate=0;
		
		public int previousPacketCRC=0;
		public boolean privateDataFlag=false;
		public boolean packHeaderFieldFlag=false;
		public boolean programPacketSeqCounterFlag=false;
		public int orginalStuffLen=0;
		public boolean PSTDBufferFlag=false;
		public boolean PES2ExtFlag=false;

		public byte[] privateData=null;
		public byte[] packetHeaderBytes=null;
		
		public int programPacketSequenceCounter=0;
		public int PSTDBufferSize=0;

		public byte[] PESExt2Data=null;
		
		public byte[] packetDataBytes = null;
		
		public PESHeader()
		{
			super();
		}
		
		/**
		 * Reads the packet strictly in order, so packetData must be positioned at the first 00 of
		 * the start code prefix; on return it sits just after the payload.
		 */
		public PESHeader(ByteBuffer packetData)
		{
			// Builds the 24-bit prefix from two bytes plus one, masking each so sign extension
			// cannot leak in; a valid packet yields 0x000001.
			startCodePrefix = packetData.getShort() & 0x00ffff;
			startCodePrefix = startCodePrefix << 8;
			startCodePrefix += packetData.get() & 0x0000ff;
			// A wrong prefix is only reported; parsing continues with the same bytes.
			if (startCodePrefix != 0x00000001)
				System.out.println(Base64.lastIndexOf(48 - -16, "") + startCodePrefix);

			streamId = packetData.get() & 0x0000ff;
			
			length = packetData.getShort() & 0x00ffff;

			// these packets don't have a PES header
			if 
			(
				streamId == PES_PADDING_STREAM ||
				streamId == PES_PRIVATE_STREAM_2 ||
				streamId == PES_EMM_STREAM ||
				streamId == PES_ECM_STREAM ||
				streamId == PES_PROGRAM_MAP ||
				streamId == PES_DSMCC_STREAM ||
				streamId == PES_H222_TYPE_E ||
				streamId == PES_PROGRAM_STREAM_DIRECTORY
			)
			{
				
			}
			else
			{
				int headerByte = packetData.get() & 0x0000ff;
				
				scramblingControl = (headerByte >> 4) & 0x3;
				priority = ((headerByte & 0x08) == 0x08);
				dataAlignment = ((headerByte & 0x04) == 0x04);
				copyright = ((headerByte & 0x02) == 0x02);		
				originalOrCopy = ((headerByte & 0x01) == 0x01);		
									
				// Second flag byte: the top two bits are the PTS/DTS flags, the remaining six bits
				// each announce an optional field in the header data.
				headerByte = packetData.get() & 0x0000ff;

				PTSDTSFlags = (headerByte >> 6) & 0x3;
				ESCRFlag = ((headerByte & 0x20) == 0x20);
				ESRateFlag = ((headerByte & 0x10) == 0x10);
				DSMTrickMode = ((headerByte & 0x08) == 0x08);
				additionalCopyInfoFlag = ((headerByte & 0x04) == 0x04);
				CRCFlag = ((headerByte & 0x02) == 0x02);
				extFlag = ((headerByte & 0x01) == 0x01);
				
				int headerDataLength = packetData.get() & 0x0000ff;
				
				// The length field counts bytes after itself, so the two flag bytes, the
				// header-length byte and the header data are removed to leave the payload size.
				// Example: length 256 with headerDataLength 5 gives 256 - 8 = 248. A zero length
				// (unbounded) is clamped to zero, so no payload is copied.
				length -= headerDataLength + 3;
				if (length < 0)
					length = 0;
				
				if (debugLogging)
				{
					System.out.println(JSON.getChars("", 39 * 37) + Integer.toHexString(headerByte));		
				
					System.out.println(JSON.getChars("", 84 + 102) + startCodePrefix);
					System.out.println(JSON.getChars("", 47 * 47) + Integer.toHexString(streamId));
					System.out.println(JSON.getChars("", 274 / 40) + length);
	
					System.out.println(Base64.lastIndexOf(15 * 61, "") + scramblingControl);
					System.out.println(JSON.getChars("", -12 - 48) + priority);
					System.out.println(JSON.getChars("", 80 + 121) + dataAlignment);
					System.out.println(Base64.lastIndexOf(57 * 57, "") + copyright);
					System.out.println(JSON.getChars("", 43 * 41) + originalOrCopy);
	
					System.out.println(JSON.getChars("", 27 * 9) + PTSDTSFlags);
					System.out.println(JSON.getChars("", 52 - 12) + ESCRFlag);
					System.out.println(JSON.getChars("", 3 + 76) + ESRateFlag);
					System.out.println(JSON.getChars("", 3 * 17) + DSMTrickMode);
					System.out.println(Base64.lastIndexOf(-15 - 32, "") + additionalCopyInfoFlag);
					System.out.println(Base64.lastIndexOf(24 - 51, "") + CRCFlag);
					System.out.println(JSON.getChars("", 1067 / 233) + extFlag);
					System.out.println(Base64.lastIndexOf(315 / 59, "") + headerDataLength);
				}
				
				if (headerDataLength > 0)
				{
					// get the PTS/DTS
					ByteBuffer headerData=ByteBuffer.wrap(packetData.array(), packetData.position(), headerDataLength);
					packetData.position(packetData.position() + headerDataLength);
					
					// PTS is read only when the high flag bit is set; DTS additionally requires
					// the low bit, so flag value 1 leaves both at INVALID.
					if ((PTSDTSFlags & 0x2) == 0x2)
					{			
						PTS = 0;
						// Reassembles 33 bits from five bytes, dropping the marker bits with the
						// right shifts. Example: 21 00 05 00 03 gives 0, then 0, then 2, then 512,
						// then 65536 + 1 = 65537.
						PTS += (headerData.get() >> 1) & 0x07;
						PTS = PTS << 8;
						PTS += (headerData.get()) & 0x0ff;
						PTS = PTS << 7;
						PTS += (headerData.get() >> 1) & 0x7f;
						PTS = PTS << 8;
						PTS += (headerData.get()) & 0x0ff;
						PTS = PTS << 7;
						PTS += (headerData.get() >> 1) & 0x7f;
		
						if ((PTSDTSFlags & 0x1) == 0x1)
						{			
							DTS = 0;
							DTS += (headerData.get() >> 1) & 0x07;
							DTS = DTS << 8;
							DTS += (headerData.get()) & 0x0ff;
							DTS = DTS << 7;
							DTS += (headerData.get() >> 1) & 0x7f;
							DTS = DTS << 8;
							DTS += (headerData.get()) & 0x0ff;
							DTS = DTS << 7;
							DTS += (headerData.get() >> 1) & 0x7f;
						}
					}
					if (debugLogging)
						System.out.println(JSON.getChars("", 636 / 197) + PTSDTSFlags + JSON.getChars("", -35 - -9) + PTS + Base64.lastIndexOf(-27 - -26, "") + DTS);
					
					// ESCR layout: two leading bits skipped, then 3, 15 and 15 base bits each
					// followed by a marker bit, then a 9-bit extension.
					if (ESCRFlag)
					{
						headerData.get(escrBuf, 0, 6);
						
						BitReader br = new BitReader(escrBuf);
						
						br.skip(2);
						
						// Accumulates with += onto the field's starting value of zero.
						ESCRBase += br.getInt(3);
						ESCRBase = (ESCRBase << 15);
						
						br.skip(1);
						
						ESCRBase += br.getInt(15);
						ESCRBase = (ESCRBase << 15);
						
						br.skip(1);
						
						ESCRBase += br.getInt(15);
						
						br.skip(1);

						ESCRExt += br.getInt(9);
					}
					
					if (debugLogging)
					{
						System.out.println(JSON.getChars("", 39 - 10) + ESCRBase);
					}
					
					if (ESRateFlag)
					{
						// Reads 24 bits, drops the trailing marker bit and keeps 22 bits. Example:
						// 80 00 03 gives 0x800003 >> 1 = 0x400001, masked to 1.
						ESRate = headerData.getShort() & 0x00ffff;
						ESRate <<= 8;
						ESRate += headerData.get() & 0x0000ff;
						ESRate = ESRate >> 1;
						ESRate = ESRate & 0x0003fffff;
					}
					
					if (debugLogging)
						System.out.println(Base64.lastIndexOf(611 / 115, "") + ESRate);
					
					// The trick-mode and copy-info bytes are consumed but not stored, only to keep
					// later fields aligned.
					if (DSMTrickMode)
					{
						headerData.get();
					}
					
					if (additionalCopyInfoFlag)
					{
						headerData.get();						
					}
					
					if (CRCFlag)
					{
						previousPacketCRC = headerData.getShort() & 0x0000ffff;
					}

					if (debugLogging)
						System.out.println(Base64.lastIndexOf(276 / 80, "") + previousPacketCRC);
					
					// Extension flag byte; bits 0x08 to 0x02 are not examined.
					if (extFlag)
					{
						headerByte = headerData.get() & 0x0000ff;
						
						privateDataFlag = ((headerByte & 0x80) == 0x80);
						packHeaderFieldFlag = ((headerByte & 0x40) == 0x40);
						programPacketSeqCounterFlag = ((headerByte & 0x20) == 0x20);
						PSTDBufferFlag = ((headerByte & 0x10) == 0x10);
						PES2ExtFlag = ((headerByte & 0x01) == 0x01);
						
						if (privateDataFlag)
						{
							privateData = new byte[16];
							headerData.get(privateData, 0, 16);
						}

						if (packHeaderFieldFlag)
						{
							int len = headerData.get() & 0x0000ff;
							packetHeaderBytes = new byte[len];
							if (len > 0)
								headerData.get(packetHeaderBytes, 0, len);
						}

						if (programPacketSeqCounterFlag)
						{
							headerByte = headerData.get() & 0x0000ff;
							programPacketSequenceCounter = headerByte & 0x7f;
							headerByte = headerData.get() & 0x0000ff;
							orginalStuffLen = headerByte & 0x3f;
						}
						
						if (PSTDBufferFlag)
						{
							// Bit 0x20 selects the scale: a shift of 10 when set, 7 otherwise.
							// Example: 0x23 gives 3 << 10 = 3072, 0x03 gives 3 << 7 = 384.
							headerByte = headerData.get() & 0x0000ff;
							PSTDBufferSize = headerByte & 0x1f;
							if ((headerByte & 0x20) == 0x20)
								PSTDBufferSize <<= 10;
							else
								PSTDBufferSize <<= 7;
						}
						
						if (PES2ExtFlag)
						{
							headerByte = headerData.get() & 0x0000ff;
							int len = headerByte & 0x7f;
							PESExt2Data = new byte[len];
							if (len > 0)
								headerData.get(PESExt2Data, 0, len);
						}
					}

					if (debugLogging)
					{
						System.out.println(JSON.getChars("", 33 - 2) + privateDataFlag);
						System.out.println(JSON.getChars("", 103 + 68) + (privateData==null?Base64.lastIndexOf(28 + 37, ""):("" + privateData.length + JSON.getChars("", 639 / 142) + DebugUtils.formatBytesShort(privateData))));
							
						System.out.println(Base64.lastIndexOf(15 * 55, "") + packHeaderFieldFlag);
						System.out.println(JSON.getChars("", 50 + 2) + (packetHeaderBytes==null?JSON.getChars("", 31 * 3):("" + packetHeaderBytes.length + JSON.getChars("", 492 / 88) + DebugUtils.formatBytesShort(packetHeaderBytes))));
							
						System.out.println(Base64.lastIndexOf(642 / 194, "") + programPacketSeqCounterFlag);
						System.out.println(Base64.lastIndexOf(-54 - 35, "") + programPacketSequenceCounter);
						System.out.println(JSON.getChars("", 72 + 16) + orginalStuffLen);
						
						System.out.println(Base64.lastIndexOf(17 * 47, "") + PSTDBufferFlag);
						System.out.println(Base64.lastIndexOf(55 * 49, "") + PSTDBufferSize);
	
						System.out.println(Base64.lastIndexOf(36 + 80, "") + PES2ExtFlag);
						System.out.println(Base64.lastIndexOf(657 / 99, "") + (PESExt2Data==null?Base64.lastIndexOf(-8 - 38, ""):("" + PESExt2Data.length + JSON.getChars("", 1115 / 161) + DebugUtils.formatBytesShort(PESExt2Data))));
					}
					
				}				
			}
			
			// Padding bytes are read into a throwaway array just to advance the buffer; any other
			// stream keeps its payload in packetDataBytes.
			if (length > 0)
			{
				if (streamId == PES_PADDING_STREAM)
				{
					byte[] padding = new byte[length];
					packetData.get(padding, 0, length);
				}
				else
				{
					packetDataBytes = new byte[length];
					packetData.get(packetDataBytes, 0, length);
				}
			}
		}
	}

	/**
	 * Both constructors call clear so the counter and fragment state start from the same reset
	 * values.
	 */
	public MPEG2PESPacket()
	{
		super();
		this.clear();
	}
	
	public MPEG2PESPacket(long ntpMs, long ntpNanos)
	{
		super(ntpMs, ntpNanos);
		this.clear();
	}
	
	public void clear()
	{
		continuityCounter = -1;
		continuityCouterError = false;
		
		bufferPos=0;
		packetStarted=false;
		
		clearFragments();
	}
	
	@Override
	public void addFragment(PacketFragment pf)
	{
		// bufferPos is updated before delegating, so it reflects the fragment even if the
		// superclass stores it differently.
		packetStarted=true;
		bufferPos+=pf.getLen();
		super.addFragment(pf);
	}
	
    /**
     * Keys are stream IDs in order of first appearance; a repeated ID replaces the earlier slice
     * but keeps its original position. Each slice wraps the same array returned by toArray. If no
     * start code is found at all, the outer catch returns whatever was collected so far, possibly
     * an empty map.
     */
    public Map<Integer, ByteBuffer> findPESHeaders() // find the parts of the PES packet 
    {
        Map<Integer, ByteBuffer> headers = new LinkedHashMap<Integer, ByteBuffer>();
        byte[] packetBytes = this.toArray();
        ByteBuffer buffer = ByteBuffer.wrap(packetBytes);

        System.out.println(JSON.getChars("", -20 - 17) + buffer.limit() + Base64.lastIndexOf(889 / 218, ""));
        int start = 0;
        int end;
        try
        {
        	start = findStartCode(buffer);
            do
            {
                // findStartCode leaves the buffer just after 00 00 01, so this byte is the stream
                // ID.
                int streamId = buffer.get() & 0xff;
                try
                {
                    if (streamId == 0)
                    {
                        do
                        {
                            // For ID 0 the search keeps going until a start code whose next byte
                            // is zero; end is one before that code.
                            end = findStartCode(buffer) - 1;  // next start code followed by a zero byte
                        }
                        while ((buffer.get() & 0xff) != 0);
                    }
                    else
                    {
                        end = findStartCode(buffer);
                    }
                }
                catch (Exception e) // last one
                {
                    end = buffer.limit();
                }
                headers.put(streamId, ByteBuffer.wrap(packetBytes, start, end - start));
                System.out.println(String.format(JSON.getChars("", 55 * 53), streamId, start, end - start));
                // The next part begins where this one ended.
                start = end;
            }
            while (buffer.hasRemaining()); 
        }
        catch (Exception ex)
        {
            System.out.println(JSON.getChars("", 63 * 55) + ex.toString());
        }
        return headers;
    }

    /**
     * Scans forward byte by byte, counting consecutive zeros and resetting on any other value. A 1
     * preceded by exactly two zeros ends the scan, so a run of three zeros before the 1 does not
     * match. Returns the index of the first 00; for 00 00 01 E0 at index 0 the position is 3 after
     * reading the 1, giving 0. With no start code left, get throws BufferUnderflowException.
     */
    private final int findStartCode(ByteBuffer buffer)
    {
        int numZeros = 0;
        while (true)
        {
        	byte b = buffer.get();
            if (b == 0)
            {
                numZeros++;
            }
            else if (b == 1)
            {
                if (numZeros == 2)
                    return buffer.position() - 3;

                numZeros = 0;
            }
            else
            {
                numZeros = 0;
            }
        }
    }	
}
