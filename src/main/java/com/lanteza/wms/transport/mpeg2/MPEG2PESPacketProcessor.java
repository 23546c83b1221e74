/*
 * Parses MPEG-2 transport packets carrying a PES stream on one PID and hands payload bytes to
 * subclasses through handlePESData. processMpeg2Packet is the entry point: it stores the packet in
 * currentPacket, consumes or forwards the adaptation field, and on a payload unit start scans for
 * the 00 00 01 start code. Bytes before that code are handed over as the tail of the previous PES
 * packet, and the new header is then parsed by processPESHeader. The helper methods read through
 * currentPacket, so they only work during that call, because the field is cleared afterwards.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket.PESHeader;

import java.io.IOException;

public abstract class MPEG2PESPacketProcessor implements IMPEG2PacketProcessor
{
	/**
	 * Sentinel for PID and continuityCounter before any packet has been seen.
	 */
	public static final int INVALID = -1;
	public int PID = INVALID;
	public int continuityCounter = INVALID;
	public boolean continuityError = false;

	protected IMPEG2StreamListener listener = null;
	/**
	 * Shared PES packet object; every header parsed here is created as its inner PESHeader, and
	 * the codec set on it is read back by getCodec.
	 */
	protected MPEG2PESPacket pesPacket = new MPEG2PESPacket();
	
	private boolean debugLogging = false;
	private boolean adaptationHeadersEnabled = false;
	
	/**
	 * Set only for the duration of processMpeg2Packet; checkContinuity, findPESHeader and
	 * processPESHeader dereference it and need it non-null.
	 */
	protected MPEG2Packet currentPacket = null;

	@Override
	public void notifyAdaptationHeaders(boolean state)
	{
		adaptationHeadersEnabled = state;
	}

	
	public void setCodec(int codec)
	{
		this.pesPacket.setCodec(codec);
	}

	public int getCodec()
	{
		return this.pesPacket.getCodec();
	}

	/**
	 * Called with header null for bytes that continue the previous PES packet, and with the newly
	 * parsed header for payload following a header.
	 */
	public abstract void handlePESData(int bytesAvailable, PESHeader pesHeader);
	
	/**
	 * Only records the latest packet's counter; continuityError is not changed here.
	 */
	public void checkContinuity()
	{
		int newContinuityCounter = currentPacket.continuityCounter;
		
		continuityCounter = newContinuityCounter;
	}
	
	/**
	 * Scans forward from the current payload position for the byte sequence 00 00 01 and returns
	 * its offset from where the scan started; the caller resets to its mark afterwards.
	 */
	public int findPESHeader()
	{
		int zeroCount = 0;
		int value = 0;
		int lookAheadDataPos = 0;
		try
		{
			while (true)
			{
				value = currentPacket.payloadRead();
				lookAheadDataPos++;
				if (value == 0)
				{
					zeroCount++;
				}
				else if (value == 1)
				{
					if (zeroCount == 2)
					{
						// The counter already includes the two zeros and the 01, so subtracting 3
						// gives the offset of the first zero; for payload AA 00 00 01 the position
						// is 4 and the result is 1.
						lookAheadDataPos-=3;
						if (listener.logThrottleDoLog())
							listener.logDebug(String.format(JSON.getChars("", 211 / 40), currentPacket.PID, lookAheadDataPos));
						break;
					}
					zeroCount = 0;
				}
				else
				{
					zeroCount = 0;
				}
			}
		}
		catch (Exception exc) {
			// payload exhausted without finding a start code
		}
		
		// When no start code is found, a read eventually throws and this is the count of bytes
		// read, so the whole remaining payload counts as data of the previous PES packet.
		return lookAheadDataPos;
	}

	@Override
	public final void processMpeg2Packet(MPEG2Packet currentPacket) throws IOException
	{
		this.currentPacket = currentPacket;
		boolean PUSI = currentPacket.PUSI;

		PESHeader pesPacketHeader = null;
		checkContinuity();

		// Bit value 2 of adaptation_field_control means an adaptation field precedes the payload
		// and must be consumed before any PES data.
		if ((currentPacket.adaptationFieldControl & 2) == 2)
		{
			if (adaptationHeadersEnabled)
			{
				AdaptationField adaptationField = currentPacket.adaptationFieldRead();
				listener.adaptationFieldAvailable(adaptationField);
			}
			else
			{
				// The first byte is the adaptation field length, so skipping that many bytes lands
				// on the payload.
				int len = currentPacket.payloadRead();
				if (len > 0)
				{
					currentPacket.payloadSkip(len);
				}
			}
		}
	
		// The mark lets the start-code scan look ahead and then rewind, so no bytes are lost
		// before they are delivered.
		currentPacket.payloadMark();
		
		if (PUSI)
		{
			// make sure we start on the payloadheader
			int newOffset = findPESHeader();

			currentPacket.payloadReset();

			// handleData of previous PES packet
			if (newOffset > 0)
				handlePESData(newOffset, null);

			// get header of new PES packet
			if (currentPacket.payloadAvailable() > 0)
				pesPacketHeader = processPESHeader();
		}
		
		// Whatever is left after the header, or the whole payload when PUSI is not set, is
		// delivered with the header, which is null for continuation packets.
		if (currentPacket.payloadAvailable() > 0)
			handlePESData(currentPacket.payloadAvailable(), pesPacketHeader);
		
		this.currentPacket = null;
	}
	
	public PESHeader processPESHeader()
	{
		PESHeader pesPacketHeader = pesPacket.new PESHeader();

		// A mismatched prefix is only logged; parsing continues from the same position.
		pesPacketHeader.startCodePrefix = currentPacket.payloadReadInt(3, 0x00ffffff);
		if (pesPacketHeader.startCodePrefix != 0x01)
		{
			if (listener.logThrottleDoLog())
				listener.logWarn(JSON.getChars("", 61 + 64)+currentPacket.PID+Base64.lastIndexOf(375 / 88, "")+pesPacketHeader.startCodePrefix);
		}

		pesPacketHeader.streamId = currentPacket.payloadRead();
		pesPacketHeader.length = currentPacket.payloadReadInt(2, 0xffff);

		// These stream IDs (program stream map, padding, private stream 2, ECM, EMM, directory,
		// DSM-CC, type E) carry no optional PES header under MPEG-2 systems, so they take the else
		// branch.
		if (
			pesPacketHeader.streamId != 188 &&
			pesPacketHeader.streamId != 190 &&
			pesPacketHeader.streamId != 191 &&
			pesPacketHeader.streamId != 240 &&
			pesPacketHeader.streamId != 241 &&
			pesPacketHeader.streamId != 255 &&
			pesPacketHeader.streamId != 242 &&
			pesPacketHeader.streamId != 248
		)
		{
			int b1 = currentPacket.payloadRead();
	
			pesPacketHeader.scramblingControl = (b1 >> 4) & 3;
			pesPacketHeader.priority = (b1 & 8)==8;
			pesPacketHeader.dataAlignment = (b1 & 4)==4;
			pesPacketHeader.copyright = (b1 & 2)==2;
			pesPacketHeader.originalOrCopy = (b1 & 1)==1;
	
			int b2 = currentPacket.payloadRead();
			pesPacketHeader.PTSDTSFlags = (b2 >> 6)&3;
			pesPacketHeader.ESCRFlag = (b2 & 0x20)==0x20;
			pesPacketHeader.ESRateFlag = (b2 & 0x10)==0x10;
			pesPacketHeader.DSMTrickMode = (b2 & 8)==8;
			pesPacketHeader.additionalCopyInfoFlag = (b2 & 4)==4;
			pesPacketHeader.CRCFlag = (b2 & 2)==2;
			pesPacketHeader.extFlag = (b2 & 1)==1;
			
			int PESHeaderDataLength = currentPacket.payloadRead();
	
			// Length now counts only the bytes after the optional header: the two flag bytes and
			// the header-data-length byte are 3, so length 1000 with header data length 5 gives
			// 992; a length of 0 or a short one is held at 0.
			pesPacketHeader.length-=(PESHeaderDataLength+3);
			if (pesPacketHeader.length < 0)
			{
				pesPacketHeader.length = 0;
			}
				
			if (debugLogging)
			{
				listener.logInfo(Base64.lastIndexOf(73 + 50, "")+Integer.toHexString(b2));
				listener.logInfo(JSON.getChars("", -13 - -52)+pesPacketHeader.startCodePrefix);
				listener.logInfo(JSON.getChars("", 9 - 22)+Integer.toHexString(pesPacketHeader.streamId));
				listener.logInfo(JSON.getChars("", 4 + 81)+pesPacketHeader.length);
				listener.logInfo(JSON.getChars("", 57 - -40)+pesPacketHeader.scramblingControl);
				listener.logInfo(Base64.lastIndexOf(42 + 35, "")+pesPacketHeader.priority);
				listener.logInfo(Base64.lastIndexOf(5 + 57, "")+pesPacketHeader.dataAlignment);
				listener.logInfo(JSON.getChars("", 39 * 53)+pesPacketHeader.copyright);
				listener.logInfo(Base64.lastIndexOf(580 / 186, "")+pesPacketHeader.originalOrCopy);
				listener.logInfo(Base64.lastIndexOf(38 - 55, "")+pesPacketHeader.PTSDTSFlags);
				listener.logInfo(JSON.getChars("", 169 / 37)+pesPacketHeader.ESCRFlag);
				listener.logInfo(JSON.getChars("", -17 - -58)+pesPacketHeader.ESRateFlag);
				listener.logInfo(Base64.lastIndexOf(39 - 16, "")+pesPacketHeader.DSMTrickMode);
				listener.logInfo(Base64.lastIndexOf(39 * 23, "")+pesPacketHeader.additionalCopyInfoFlag);
				listener.logInfo(JSON.getChars("", 485 / 131)+pesPacketHeader.CRCFlag);
				listener.logInfo(Base64.lastIndexOf(43 * 7, "")+pesPacketHeader.extFlag);
				listener.logInfo(Base64.lastIndexOf(52 - -15, "")+PESHeaderDataLength);
			}
	
			// Each timestamp is 33 bits spread over 5 bytes as 3, 15 and 15 bits, with marker bits
			// dropped; bytes 21 00 03 00 03 give 0, then 1, then 256, then 32769.
			if ((pesPacketHeader.PTSDTSFlags & 2) == 2)
			{
				// xxxx  P  TS[32..30]  M  TS[29..15]  M  TS[14..0]  M
				// xxxx  P  DTS[32..30]  M  DTS[29..15]  M  DTS[14..0]  M
				pesPacketHeader.PTS = 0;
				pesPacketHeader.PTS+=((currentPacket.payloadRead() >> 1) & 7); PESHeaderDataLength--;
		
				pesPacketHeader.PTS<<=8;
				pesPacketHeader.PTS+=(currentPacket.payloadRead() & 0xff); PESHeaderDataLength--;
				
				pesPacketHeader.PTS<<=7;
				pesPacketHeader.PTS+=((currentPacket.payloadRead() >> 1 & 0x7f)); PESHeaderDataLength--;
							
				pesPacketHeader.PTS<<=8;
				pesPacketHeader.PTS+=(currentPacket.payloadRead() & 0xff); PESHeaderDataLength--;
				
				pesPacketHeader.PTS<<=7;
				pesPacketHeader.PTS+=((currentPacket.payloadRead() >> 1 & 0x7f)); PESHeaderDataLength--;

				// DTS is read only when both flag bits are set, with the same 5-byte layout as
				// PTS.
				if ((pesPacketHeader.PTSDTSFlags & 1) == 1)
				{
					pesPacketHeader.DTS = 0;
					
					pesPacketHeader.DTS+=((currentPacket.payloadRead() >> 1) & 7); PESHeaderDataLength--;
			
					pesPacketHeader.DTS<<=8;
					pesPacketHeader.DTS+=(currentPacket.payloadRead() & 0xff); PESHeaderDataLength--;
					
					pesPacketHeader.DTS<<=7;
					pesPacketHeader.DTS+=((currentPacket.payloadRead() >> 1 & 0x7f)); PESHeaderDataLength--;
				
					pesPacketHeader.DTS<<=8;
					pesPacketHeader.DTS+=(currentPacket.payloadRead() & 0xff); PESHeaderDataLength--;
					
					pesPacketHeader.DTS<<=7;
					pesPacketHeader.DTS+=((currentPacket.payloadRead() >> 1 & 0x7f)); PESHeaderDataLength--;
				}
			}
					
			if (debugLogging)
			{
				listener.logInfo(Base64.lastIndexOf(565 / 164, "")+Integer.toHexString(currentPacket.PID)+Base64.lastIndexOf(37 * 63, "")+pesPacketHeader.PTSDTSFlags+Base64.lastIndexOf(478 / 99, "")+pesPacketHeader.PTS+Base64.lastIndexOf(55 * 11, "")+pesPacketHeader.DTS);
			}
	
			if (pesPacketHeader.ESCRFlag==true)
			{
				currentPacket.payloadRead(pesPacketHeader.escrBuf, 0, 6);
				PESHeaderDataLength-=6;
		
				// The 6 bytes hold 2 reserved bits, then the 33-bit base as 3, 15 and 15 bits
				// separated by marker bits, then a 9-bit extension after one more marker.
				BitReader br = new BitReader(pesPacketHeader.escrBuf);
				br.skip(2);
				pesPacketHeader.ESCRBase+=br.getInt(3);
				pesPacketHeader.ESCRBase<<=15;
				br.skip(1);
				pesPacketHeader.ESCRBase+=br.getInt(15);
				pesPacketHeader.ESCRBase<<=15;
				br.skip(1);
				pesPacketHeader.ESCRBase+=br.getInt(15);
				br.skip(1);
				pesPacketHeader.ESCRExt+=br.getInt(9);
			}
			
			if (debugLogging)
				listener.logInfo(JSON.getChars("", 60 + 91)+pesPacketHeader.ESCRBase);
	
			if (pesPacketHeader.ESRateFlag)
			{
				pesPacketHeader.ESRate = currentPacket.payloadReadInt(3, 0xffffff);
				PESHeaderDataLength-=3;
				// The 24 bits are a marker, a 22-bit rate and a marker, so shifting right by one
				// and masking to 22 bits leaves only the rate.
				pesPacketHeader.ESRate>>=1;
				pesPacketHeader.ESRate&=0x3fffff;
			}
			
			if (debugLogging)
				listener.logInfo(JSON.getChars("", 1389 / 209)+pesPacketHeader.ESRate);
	
			if (pesPacketHeader.DSMTrickMode)
			{
				currentPacket.payloadSkip(1);
				PESHeaderDataLength--;
			}
				
			if (pesPacketHeader.additionalCopyInfoFlag)
			{
				currentPacket.payloadSkip(1);
				PESHeaderDataLength--;
			}
				
			if (pesPacketHeader.CRCFlag)
			{
				pesPacketHeader.previousPacketCRC = currentPacket.payloadReadInt(2, 0xffff);
				PESHeaderDataLength-=2;
			}
				
			if (debugLogging)
				listener.logInfo(JSON.getChars("", 891 / 217)+pesPacketHeader.previousPacketCRC);
	
	
			if (pesPacketHeader.extFlag==true)
			{
				int piel = currentPacket.payloadRead();
				PESHeaderDataLength--;
				
				pesPacketHeader.privateDataFlag = (piel & 0x80)==0x80;
				pesPacketHeader.packHeaderFieldFlag = (piel & 0x40)==0x40;
				pesPacketHeader.programPacketSeqCounterFlag = (piel & 0x20)==0x20;
				pesPacketHeader.PSTDBufferFlag = (piel & 0x10)==0x10;
				pesPacketHeader.PES2ExtFlag = (piel & 1)==1;
				
				if (pesPacketHeader.privateDataFlag)
				{
					pesPacketHeader.privateData = new byte[16];
					currentPacket.payloadRead(pesPacketHeader.privateData, 0, 16);
					PESHeaderDataLength-=16;
				}
				
				if (pesPacketHeader.packHeaderFieldFlag)
				{
					int PackFieldLength = currentPacket.payloadRead();
					PESHeaderDataLength--;
					
					pesPacketHeader.packetHeaderBytes = new byte[PackFieldLength];
					if (PackFieldLength > 0)
					{
						currentPacket.payloadRead(pesPacketHeader.packetHeaderBytes, 0, PackFieldLength);
						PESHeaderDataLength-=PackFieldLength;
					}
				}
				
				if (pesPacketHeader.programPacketSeqCounterFlag)
				{
					pesPacketHeader.programPacketSequenceCounter = currentPacket.payloadRead() & 0x7f;
					PESHeaderDataLength--;
					pesPacketHeader.orginalStuffLen = currentPacket.payloadRead() & 0x3f;
					PESHeaderDataLength--;
				}
				
				if (pesPacketHeader.PSTDBufferFlag)
				{
					int psthbyte = currentPacket.payloadRead();
					PESHeaderDataLength--;
					// Only the low 5 bits of this byte are kept as the size; bit 0x20 picks the
					// scale, so a byte of 0x25 gives 5 << 10 = 5120.
					pesPacketHeader.PSTDBufferSize = psthbyte & 0x1f;
					if ((psthbyte & 0x20) == 0x20)
						pesPacketHeader.PSTDBufferSize <<= 10;
					else
						pesPacketHeader.PSTDBufferSize <<= 7;
				}
				
				if (pesPacketHeader.PES2ExtFlag)
				{
					int PES2ExtLength = currentPacket.payloadRead()&0x7f;
					PESHeaderDataLength--;
					pesPacketHeader.PESExt2Data = new byte[PES2ExtLength];
					if (PES2ExtLength > 0)
					{
						currentPacket.payloadRead(pesPacketHeader.PESExt2Data, 0, PES2ExtLength);
						PESHeaderDataLength-=PES2ExtLength;
					}
				}
			}
			
	
			// Any header bytes not consumed by the fields above, such as stuffing, are skipped so
			// the payload position lands on PES data.
			if (PESHeaderDataLength > 0)
				currentPacket.payloadSkip(PESHeaderDataLength);
			
			
			if (debugLogging)
			{
				listener.logInfo(Base64.lastIndexOf(918 / 195, "")+pesPacketHeader.privateDataFlag);
				listener.logInfo(JSON.getChars("", 107 - 96)+(pesPacketHeader.privateData==null?JSON.getChars("", 1262 / 208):""+pesPacketHeader.privateData.length+JSON.getChars("", 739 / 156)+DebugUtils.formatBytesShort(pesPacketHeader.privateData)));
				listener.logInfo(JSON.getChars("", 51 * 13)+pesPacketHeader.packHeaderFieldFlag);
				listener.logInfo(Base64.lastIndexOf(45 * 39, "")+(pesPacketHeader.packetHeaderBytes==null?JSON.getChars("", 846 / 178):""+pesPacketHeader.packetHeaderBytes.length+Base64.lastIndexOf(31 - -61, "")+DebugUtils.formatBytesShort(pesPacketHeader.packetHeaderBytes)));
				listener.logInfo(Base64.lastIndexOf(-42 - 3, "")+pesPacketHeader.programPacketSeqCounterFlag);
				listener.logInfo(Base64.lastIndexOf(1400 / 241, "")+pesPacketHeader.programPacketSequenceCounter);
				listener.logInfo(JSON.getChars("", 21 - 6)+pesPacketHeader.orginalStuffLen);
				listener.logInfo(JSON.getChars("", 55 - -16)+pesPacketHeader.PSTDBufferFlag);
				listener.logInfo(JSON.getChars("", 23 * 9)+pesPacketHeader.PSTDBufferSize);
				listener.logInfo(Base64.lastIndexOf(252 / 64, "")+pesPacketHeader.PES2ExtFlag);
				listener.logInfo(Base64.lastIndexOf(27 * 9, "")+(pesPacketHeader.PESExt2Data==null?JSON.getChars("", 33 * 7):""+pesPacketHeader.PESExt2Data.length+Base64.lastIndexOf(1012 / 188, "")+DebugUtils.formatBytesShort(pesPacketHeader.PESExt2Data)));
			}
		}
		else
		{
			// Padding is consumed by its declared length; for the other header-less stream IDs the
			// bytes are copied whole into packetDataBytes.
			if (pesPacketHeader.streamId == 190)
			{
				// padding stream carries no data
				currentPacket.payloadSkip(pesPacketHeader.length);
			}
			else
			{
				// Unparsed packet types, that cannot be handled fully with MPEG2PESPacketProcessor, has to be passed skipping parsing stage
				pesPacketHeader.packetDataBytes = new byte[pesPacketHeader.length];
				currentPacket.payloadRead(pesPacketHeader.packetDataBytes, 0, pesPacketHeader.length);
			}
		}
		return pesPacketHeader;
	}
	
}
