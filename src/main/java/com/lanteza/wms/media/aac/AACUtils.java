/*
 * Reads and writes AAC stream headers: the 7-byte ADTS frame header and the 2-byte codec config.
 * decodeFrame parses an ADTS header into an AACFrame, and decodeFirstChunkAACP uses it to find the
 * first position where two back-to-back headers parse. frameToDTSBuffer writes an AACFrame back
 * out as an ADTS header. decodeAACCodecConfig and encodeAACCodecConfig move object type, rate
 * index and channel index between an AACFrame and two config bytes, using the same lookup tables
 * as the ADTS code. All methods are static and share no mutable state.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class AACUtils
{
	/**
	 * A position in this table is the 4-bit sampling frequency index carried in headers, e.g.
	 * index 4 is 44100.
	 */
	public static final int[] AAC_SAMPLERATES = { 96000,88200,64000,48000,44100,32000,24000,22050,16000,12000,11025,8000,7350 };

	/**
	 * Maps the channel configuration index to a channel count; index 7 gives 8 channels.
	 */
	public static final int[] AAC_CHANNELS = { 0,1,2,3,4,5,6,8 };

	/**
	 * decodeFrame reads exactly these 7 bytes, so callers need that many bytes available at the
	 * offset.
	 */
	public static final int AAC_HEADER_SIZE = 7;

	/**
	 * The ADTS profile field holds objectType-1 in 2 bits, so frameToDTSBuffer writes any type
	 * above 4 (such as 5 or 29) as AAC_LC.
	 */
	public static final int OBJECTTYPE_AAC_LC = 2;
	public static final int OBJECTTYPE_HE_AAC_V1 = 5;
	public static final int OBJECTTYPE_HE_AAC_V2 = 29;

	/**
	 * Linear search; a rate not in the table returns 0, the same as 96000. Example: 48000 gives 3.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int index = 0;
		
		for (int i=0;i<AAC_SAMPLERATES.length;i++)
		{
			if (sampleRate == AAC_SAMPLERATES[i])
			{
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	/**
	 * Returns 0 on a miss, the same as a real count of 0. Example: 8 gives 7, 7 gives 0.
	 */
	public static int channelCountToIndex(int channels)
	{
		int index = 0;
		
		for (int i=0;i<AAC_CHANNELS.length;i++)
		{
			if (channels == AAC_CHANNELS[i])
			{
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	
	/**
	 * length counts from buffOffset. The return value is absolute: buffOffset+n for the first n
	 * where a header parses at n and another at n plus its size. If no such pair exists,
	 * buffOffset comes back unchanged. Example: a 300-byte frame at n=10 is accepted if a header
	 * also parses at 310.
	 */
	public static int decodeFirstChunkAACP(byte[] buffer, int buffOffset, long length)
	{
		int bytesRead = buffOffset;
        
        // the first chunk starts where two consecutive ADTS frames decode
        for(int n=0;n<(length - AAC_HEADER_SIZE);n++)
        {
            AACFrame frame = decodeFrame(buffer, n+buffOffset);    	
            
            if (frame != null)
            {
                // Ensures the second 7-byte header lies inside length before decodeFrame reads it.
                if (n+frame.getSize()+AAC_HEADER_SIZE < length)
                {
                    AACFrame frame2 = AACUtils.decodeFrame(buffer, n+buffOffset+frame.getSize());
                    
                    if (frame2 != null)
                    {
                        bytesRead = n+buffOffset;
                        break;
                    }
                }
            }
        }
        
        return bytesRead;
	}

	/**
	 * Checks the sync bits, then compares only the rate index and channel index fields with the
	 * expected ones; profile, size and CRC flag are ignored.
	 */
	public static boolean compareFrameParams(byte[] buffer,long offset,int rateIndex, int channelIndex)
	{
		boolean result = false;
	
		int syncword = 0;
		
		syncword = (buffer[((int)offset)+ 0]&0xff);
		if(syncword!=255)
			return false;
	
		syncword = (buffer[((int)offset)+ 1]&0xf0);
		if(syncword!=0xf0)
			return false;
	
		int sampleRateIndex = (buffer[((int)offset)+ 2]&0x3C)>>2;
	
		// The 3-bit channel index spans bytes: bit 0 of byte 2 is its high bit, and the top two
		// bits of byte 3 are its low bits. Example: byte2=0x50, byte3=0x80 gives rate index 4 and
		// channel index 2.
		int channelIndexBuffer = ((buffer[((int)offset)+ 2]&0x01)<<2) + ((byte)(buffer[((int)offset)+ 3]>>6)&0x03);
	
		if(rateIndex==sampleRateIndex && channelIndex == channelIndexBuffer)
			result = true;
	
		return result;
	}

	// writes a 7-byte ADTS header for the frame at offset
	public static void frameToDTSBuffer(AACFrame frame,byte[] buffer, int offset)
	{		
		int rateIndex = frame.getRateIndex();
		int objectType = frame.getProfileObjectType();

		// Types above 4 cannot fit the 2-bit field.
		if (objectType > 4)
		{
			objectType = OBJECTTYPE_AAC_LC;
		}
		
		int channelIndex = frame.getChannelIndex();
		int totalFrameSize = frame.getSize();
		
		boolean noCRC = frame.isErrorBitsAbsent();
	
		buffer[offset + 0] = (byte) 0xff;
		// The low bit is protection_absent, so the byte is 0xF1 when there is no CRC.
		buffer[offset + 1] = (byte) (0xf0 + (noCRC ? 1 : 0));
		// Byte 2 is built by assignment then additions. The profile goes in bits 7-6, the rate
		// index in 5-2 and the channel high bit in bit 0. Example: LC, 44100, stereo gives
		// 0x40+0x10+0=0x50.
		buffer[offset + 2] = (byte) ((0x03 & (objectType - 1)) << 6);
		buffer[offset + 2] += (byte) ((rateIndex << 2) & 0x3C);
		buffer[offset + 2] += (byte) ((channelIndex >> 2) & 0x01);
		buffer[offset + 3] = (byte) ((channelIndex  & 3) << 6);
		// The 13-bit frame length is split: the top 2 bits go in byte 3, the middle 8 in byte 4
		// and the low 3 in the top of byte 5. Example: 371 writes 0x2E to byte 4 and 0x60 to byte
		// 5, and adds 0 to byte 3.
		buffer[offset + 5] = (byte) ((0x07 & totalFrameSize) << 5);
		buffer[offset + 4] = (byte) (0xff & (totalFrameSize >> 3));
		buffer[offset + 3] += (byte) (0x03 & (totalFrameSize >> 3) >> 8);
		// Bytes 5 and 6 get buffer fullness 0x7FF: byte 5 receives 0x1F and byte 6 0xFC, leaving 2
		// low bits for the block count.
		buffer[offset + 5] += (byte) (0x7ff >> 6);
		buffer[offset + 6] = (byte) (0xff & ((0x7ff << 2) ));
		int rdb = frame.getRdb();
		buffer[offset + 6] += (byte) (0x03 & rdb);
	}

	/**
	 * Returns null when the sync bits fail, the rate index has no table entry or the length is not
	 * positive; otherwise fills every field the ADTS writer reads.
	 */
	public static AACFrame decodeFrame(byte[] buffer, long offset)
	{
		int syncword;
		
		syncword = (buffer[((int)offset)+ 0]&0xff);
		if(syncword!=0xff)
			return null;
	
		syncword = (buffer[((int)offset)+ 1]&0xf0);
		if(syncword!=0xf0)
			return null;
	
		boolean noCRC = (((buffer[((int)offset)+ 1]&0x01)) == 0x01);
	
		// Adding one turns the 2-bit profile into an object type from 1 to 4.
		int objectType = ((buffer[((int)offset)+ 2]>>6)&0x03)+1;
	
		int rateIndex = (buffer[((int)offset)+ 2]&0x3C)>>2;
		// The 4-bit field can hold 13 to 15, which have no sample rate.
		if(rateIndex<0 ||rateIndex>=AACUtils.AAC_SAMPLERATES.length)
			return null;
	
		int sampleRate = AACUtils.AAC_SAMPLERATES[rateIndex];
	
		// The byte cast then &0x03 keeps only the two bits taken from byte 3, discarding sign
		// extension.
		int channelIndex = ((buffer[((int)offset)+ 2]&0x01)<<2) + ((byte)(buffer[((int)offset)+ 3]>>6)&0x03);
		if(channelIndex<0 || channelIndex>=AACUtils.AAC_CHANNELS.length)
			return null;
	
		int channels = AACUtils.AAC_CHANNELS[channelIndex];
	
		// The length includes the header. For bytes 3..5 = ..00, 0x2E, 0x7F it is (0<<8)+46=46,
		// then 46<<3 plus 3 = 371.
		int size = ((buffer[((int)offset)+ 3]&0x03)<<8) + (buffer[((int)offset)+ 4]&0xff);
		byte b = buffer[((int)offset)+ 5];
		byte b6 = (byte)((b>>5)&0x07);
		size = (size<<3) + b6;
	
		if(size<=0)
			return null;
	
		byte b7 = buffer[((int)offset)+ 6];
		// Low 2 bits of byte 6: the raw data block count minus one.
		int rr = b7&0x03;
	
		AACFrame frame = new AACFrame();
		frame.setChannelIndex(channelIndex);
		frame.setChannels(channels);
		frame.setRdb(rr);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(sampleRate);
		frame.setSize(size);
		frame.setErrorBitsAbsent(noCRC);
		frame.setProfileObjectType(objectType);
	
		return frame;
	}
	
	/**
	 * Writes 5 bits of object type, 4 of rate index and 4 of channel index. Example: type 2, index
	 * 4, channels 2 gives 0x12 0x10. The cast on rateIndex<<7 keeps only the index's low bit.
	 */
	public static void encodeAACCodecConfig(AACFrame frame,byte[] bytes, int offset)
	{
		int profile = frame.getProfileObjectType();
		int rateIndex = frame.getRateIndex();
		int channelIndex = frame.getChannelIndex();

		bytes[offset+0] = (byte)( profile << 3);
		bytes[offset+0] += (byte)(rateIndex >> 1);
		
		bytes[offset+1] =(byte)(rateIndex << 7);
		bytes[offset+1] += (byte)(channelIndex << 3);
	}	
	
	/**
	 * Each case builds its text through helper calls with computed arguments; unknown types get
	 * the default text with the number appended.
	 */
	public static String profileObjectTypeToString(int objectType)
	{
	    String strObjectType;
	    
	    switch(objectType)
	    {
	        case 0:
	            strObjectType = JSON.getChars("", 846 / 194);
	            break;
	        case 1:
	            strObjectType = Base64.lastIndexOf(184 / 34, "");
	            break;
	        case 2:
	            strObjectType = JSON.getChars("", 39 * 31);
	            break;
	        case 3:
	            strObjectType = Base64.lastIndexOf(-48 - 17, "");
	            break;
	        case 4:
	        	strObjectType = Base64.lastIndexOf(1033 / 199, "");
	            break;
	        case 5:
	            strObjectType = JSON.getChars("", 122 + 3);
	            break;
	        case 6:
	            strObjectType = JSON.getChars("", 3 * 41);
	            break;
	        case 7:
	        	strObjectType = Base64.lastIndexOf(60 + 33, "");
	            break;
	        case 8:
	            strObjectType = JSON.getChars("", 414 / 104);
	            break;
	        case 9:
	            strObjectType = JSON.getChars("", 286 / 53);
	            break;
	        case 10:
	            strObjectType = Base64.lastIndexOf(-11 - -24, "");
	            break;
	        case 11:
	        	strObjectType = Base64.lastIndexOf(1444 / 219, "");
	            break;
	        case 12:
	        	strObjectType = Base64.lastIndexOf(33 * 19, "");
	            break;
	        case 13:
	        	strObjectType = Base64.lastIndexOf(545 / 81, "");
	            break;
	        case 14:
	        	strObjectType = Base64.lastIndexOf(21 * 3, "");
	            break;
	        case 15:
	        	strObjectType = Base64.lastIndexOf(968 / 167, "");
	            break;
	        case 16:
	            strObjectType = JSON.getChars("", 115 - 4);
	            break;
	        case 17:
	            strObjectType = JSON.getChars("", -26 + 47);
	            break;
	        case 18:
	        	strObjectType = Base64.lastIndexOf(1131 / 197, "");
	            break;
	        case 19:
	        	strObjectType = Base64.lastIndexOf(45 * 7, "");
	            break;
	        case 20:
	            strObjectType = JSON.getChars("", 43 * 45);
	            break;
	        case 21:
	            strObjectType = JSON.getChars("", 35 * 63);
	            break;
	        case 22:
	        	strObjectType = Base64.lastIndexOf(37 * 29, "");
	            break;
	        case 23:
	        	strObjectType = Base64.lastIndexOf(31 * 15, "");
	            break;
	        case 24:
	        	strObjectType = Base64.lastIndexOf(3 - 31, "");
	            break;
	        case 25:
	        	strObjectType = Base64.lastIndexOf(904 / 178, "");
	            break;
	        case 26:
	            strObjectType = JSON.getChars("", 62 - 14);
	            break;
	        case 27:
	            strObjectType = JSON.getChars("", -21 - 60);
	            break;
	        case 28:
	            strObjectType = JSON.getChars("", 891 / 239);
	            break;
	        case 29:
	            strObjectType = JSON.getChars("", -12 - 63);
	            break;
	        case 30:
	            strObjectType = JSON.getChars("", 16 - -4);
	            break;
	        case 31:
	        	strObjectType = Base64.lastIndexOf(-54 - 60, "");
	            break;
	        case 32:
	            strObjectType = JSON.getChars("", 49 * 51);
	            break;
	        case 33:
	        	strObjectType = Base64.lastIndexOf(55 - 20, "");
	            break;
	        case 34:
	        	strObjectType = Base64.lastIndexOf(59 * 37, "");
	            break;
	        default:
	            strObjectType = (JSON.getChars("", 61 * 61) + objectType);
	            break;
	    }
		
        return strObjectType;
	}
	
	/**
	 * Reverses encodeAACCodecConfig over bytes offset and offset+1, so 0x12 0x10 gives type 2,
	 * rate index 4 and channel index 2. A rate index of 13 to 15, or a channel index above 7,
	 * leaves the sample rate or channel count 0. Size, CRC flag and block count are not set.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] buffer, int offset)
	{
		int objectType = (buffer[offset] & 0xf8) >> 3;
		int rateIndex = ((buffer[offset] & 7) << 1) + ((buffer[offset + 1] & 0x80) >> 7 & 1);
		int channelIndex = (buffer[offset + 1] & 0x7f) >> 3;
		
		int sampleRate = 0;
		int channels = 0;
		AACFrame frame = null;
		
		if (rateIndex >= 0 && rateIndex < AAC_SAMPLERATES.length)
			sampleRate = AAC_SAMPLERATES[rateIndex];
		if (channelIndex >= 0 && channelIndex < AAC_CHANNELS.length)
			channels = AAC_CHANNELS[channelIndex];
		
		frame = new AACFrame();
		frame.setProfileObjectType(objectType);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(channels);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(sampleRate);
		
		return frame;
	}	
	
	public static byte[] codecConfigToWaveFormatEX(byte[] buffer, int offset, int length)
	{
		AACUtils.decodeAACCodecConfig(buffer, offset);
		// The result is a plain copy of length bytes from offset, so the buffer must hold
		// offset+length bytes.
		byte[] waveFormatEX = new byte[length];
		System.arraycopy(buffer, offset, waveFormatEX, 0, length);
		return waveFormatEX;
	}
	
}
