/*
 * Checks the AAC helpers that decode and write 7-byte ADTS headers, read an AudioSpecificConfig
 * and find the first ADTS frame in part of a buffer.
 */
package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AACUtilsTest
{
	// ADTS header: AAC LC, 44100 Hz (index 4), 2 channels, no CRC, frame length 371 bytes
	private static final byte[] ADTS_HEADER = {(byte)0xFF, (byte)0xF1, (byte)0x50, (byte)0x80, (byte)0x2E, (byte)0x7F, (byte)0xFC};

	@Test
	public void decodesAnADTSHeader()
	{
		AACFrame frame = AACUtils.decodeFrame(ADTS_HEADER, 0);
		assertEquals(AACUtils.OBJECTTYPE_AAC_LC, frame.getProfileObjectType());
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(371, frame.getSize());
		assertTrue(frame.isErrorBitsAbsent());
		// An AAC frame holds 1024 samples.
		assertEquals(1024, frame.getSampleCount());
	}

	@Test
	public void writtenHeaderDecodesToTheSameFrame()
	{
		AACFrame frame = AACUtils.decodeFrame(ADTS_HEADER, 0);
		byte[] buffer = new byte[7];
		AACUtils.frameToDTSBuffer(frame, buffer, 0);
		AACFrame again = AACUtils.decodeFrame(buffer, 0);
		assertEquals(frame.getSampleRate(), again.getSampleRate());
		assertEquals(frame.getChannels(), again.getChannels());
		assertEquals(frame.getSize(), again.getSize());
	}

	@Test
	public void rejectsBytesWithoutSyncWord()
	{
		byte[] bytes = ADTS_HEADER.clone();
		// 0x71 changes the high nibble of byte 1 from F to 7, breaking the 12-bit 0xFFF sync word.
		bytes[1] = (byte)0x71;
		assertNull(AACUtils.decodeFrame(bytes, 0));
	}

	@Test
	public void readsAudioSpecificConfig()
	{
		// AudioSpecificConfig 0x12 0x10: AAC LC, 44100 Hz, 2 channels
		AACFrame frame = AACUtils.decodeAACCodecConfig(new byte[]{0x12, 0x10}, 0);
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
	}

	// the scan counts length from the start offset: two back-to-back 20-byte frames after 5 stray bytes, in a buffer read from offset 100
	@Test
	public void firstChunkIsFoundFromAStartOffset()
	{
		// Same header with frame length 0x02 << 3 | 0x9F >> 5 = 16 + 4 = 20 bytes.
		byte[] header = {(byte)0xFF, (byte)0xF1, (byte)0x50, (byte)0x80, (byte)0x02, (byte)0x9F, (byte)0xFC};
		byte[] buffer = new byte[145];
		System.arraycopy(header, 0, buffer, 105, 7);
		System.arraycopy(header, 0, buffer, 125, 7);
		// 100 + 45 reaches the end of the 145-byte buffer, and the result is an absolute index,
		// not one counted from 100.
		assertEquals(105, AACUtils.decodeFirstChunkAACP(buffer, 100, 45));
	}
}
