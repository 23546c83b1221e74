package com.lanteza.wms.mediawriter.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;

import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The writer's own file opens (WowzaRandomAccessFile with a hidden mode) fail here, so these tests start at the
// recording context's tracks, fed the way MediaWriterH264.writePacketsInternal feeds them.
public class MediaWriterH264Test
{
	static final byte[] AVCC = {1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 8, 0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4, 1, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Reads rows as big-endian 32-bit ints. The & 0xff stops bytes of 0x80 and up from
	 * sign-extending. Bytes past the last multiple of 4 are dropped.
	 */
	static int[] ints(byte[] row)
	{
		int[] r = new int[row.length / 4];
		for (int i = 0; i < r.length; i++)
			r[i] = ((row[4 * i] & 0xff) << 24) | ((row[4 * i + 1] & 0xff) << 16) | ((row[4 * i + 2] & 0xff) << 8) | (row[4 * i + 3] & 0xff);
		return r;
	}

	// Recorded H.264 frames go into mdat and the video track's sample tables (90 kHz, key frames in stss, composition offsets in ctts)
	@Test
	public void recordedH264FramesFillTheSampleTables() throws Exception
	{
		QTWriterContext context = new QTWriterContext();
		RandomAccessFile mp4 = new RandomAccessFile(folder.newFile("rec.mp4"), "rw");
		context.setTmpOut(new RandomAccessFile(folder.newFile("rec.mp4.tmp"), "rw"));
		QTWriterContextTrack video = context.getVideoTrack();

		// FLV video header: 0x17 is key frame and AVC, and the zero byte 1 marks a sequence
		// header. The record follows after 5 bytes.
		AMFPacket config = new AMFPacket(9, 0, 5 + AVCC.length);
		config.getData()[0] = 0x17;
		System.arraycopy(AVCC, 0, config.getData(), 5, AVCC.length);
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(null, video, 0, config);
		assertEquals(1, video.getCodecConfigCount());
		assertEquals(320, video.getWidth());
		assertEquals(240, video.getHeight());

		// 60 frames at 25 fps, a key frame every 25; the others shown 40 ms after decoding
		for (int i = 0; i < 60; i++)
		{
			boolean key = i % 25 == 0;
			int cts = key ? 0 : 40;
			// FLV header with packet type 1 (NAL units) and the composition time in the low byte
			// of its 3. Then a 4-byte length 3 and a 3-byte NAL of type 5 (IDR) or 1.
			byte[] frame = {(byte)(key ? 0x17 : 0x27), 1, 0, 0, (byte)cts, 0, 0, 0, 3, (byte)(key ? 0x65 : 0x41), (byte)0x88, (byte)i};
			// In 90 kHz units, 40 ms is 3600.
			long compositionOffset = video.millisToTimecode(i * 40 + cts) - video.millisToTimecode(i * 40);
			// Offset 5 skips the FLV header, so only the 7 length-prefixed bytes reach the file.
			video.addPacket(mp4, frame, 5, frame.length - 5, key, video.millisToTimecode(i * 40), compositionOffset);
		}
		video.flush();

		// Only sample data reaches this file: 60 × 7 = 420 bytes.
		assertEquals(60 * 7, mp4.length());
		mp4.seek(7 * 59);
		byte[] last = new byte[7];
		mp4.readFully(last);
		assertArrayEquals(new byte[]{0, 0, 0, 3, 0x41, (byte)0x88, 59}, last);
		// 60 × 3600 = 216000 units, which is 2.4 s.
		assertEquals(60 * 3600, video.getDuration());
		assertArrayEquals(new int[]{60, 3600}, ints(video.getSTTS().getBlock(0)));
		// stss is 1-based: frames 0, 25 and 50 become 1, 26 and 51.
		assertArrayEquals(new int[]{1, 26, 51}, ints(video.getSTSS().getBlock(0)));
		// Run-length (count, offset) rows: each key frame 0, then runs of 3600. The last run is 9,
		// for frames 51 to 59.
		assertArrayEquals(new int[]{1, 0, 24, 3600, 1, 0, 24, 3600, 1, 0, 9, 3600}, ints(video.getCTTS().getBlock(0)));
		// the samples lie one after another: one chunk at offset 0 with all 60
		assertArrayEquals(new int[]{1, 60, 1}, ints(video.getSTSC().getBlock(0)));
		assertEquals(60, video.getSTSZ().getItemCount());
		// Each size is 4 length bytes plus 3 NAL bytes.
		assertEquals(7, ints(video.getSTSZ().getBlock(0))[59]);
	}

	// an AAC track counts time in its sample rate; its esds carries MPEG-4 audio (0x40, audio stream 0x15) and the AudioSpecificConfig
	@Test
	public void aacTrackTakesItsTimescaleAndDecoderConfigFromTheStream()
	{
		QTWriterContextTrack audio = new QTWriterContext().getAudioTrack();
		AMFPacket config = new AMFPacket(8, 0, 4);
		byte[] data = config.getData();
		// 0xAF is AAC, 44 kHz, 16 bit, stereo. Byte 1 stays 0, an AAC sequence header. 0x12 0x10
		// is an AudioSpecificConfig of object type 2, rate index 4 (44100) and channel config 2.
		data[0] = (byte)0xAF;
		data[2] = 0x12;
		data[3] = 0x10;
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(null, audio, 0, config);

		QTWriterCodecConfigAAC aac = (QTWriterCodecConfigAAC)audio.getCodecConfigs().get(0);
		assertEquals(2, aac.getAudioChannelCount());
		assertEquals(44100, audio.getTimescale());
		assertEquals(44100, audio.millisToTimecode(1000));
		byte[] esds = aac.getESDSData(1);
		// After the 4 version and flag bytes comes tag 3 with length 25 = 3 + (2 + 17) + (2 + 1)
		// and ES id 1. Then tag 4 with length 17 = 13 fixed bytes + 2 + 2 for the config.
		assertArrayEquals(new byte[]{3, 25, 0, 1, 0, 4, 17, 0x40, 0x15}, Arrays.copyOfRange(esds, 4, 13));
		// Tag 5 carries the 2-byte AudioSpecificConfig. SLConfig tag 6 has length 1 and value 2.
		assertArrayEquals(new byte[]{5, 2, 0x12, 0x10, 6, 1, 2}, Arrays.copyOfRange(esds, esds.length - 7, esds.length));
	}
}
