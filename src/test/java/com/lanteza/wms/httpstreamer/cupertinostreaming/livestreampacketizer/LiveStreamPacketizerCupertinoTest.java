/*
 * Drives the HLS packetizer end to end on a test host with no server: publish() creates it from
 * its registered class name, starts it on a proxy stream and feeds it FLV-style H.264 and AAC
 * packets at fixed timecodes. Some tests read the finished chunks' timing and key-frame counts.
 * One joins a chunk's blocks into one MPEG-TS byte stream and walks it 188 bytes at a time,
 * checking the first video and audio PES with pts() and indexOf(). The last test calls the chunk
 * encryption helper directly on a hand-built chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;

public class LiveStreamPacketizerCupertinoTest
{
	// avcC of a baseline stream: one SPS, one PPS
	static final byte[] AVCC = {1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 8, 0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4, 1, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80};

	/**
	 * Builds a packet of the given RTMP message type (8 audio, 9 video) whose payload is the given
	 * ints cut to bytes, stamped with an absolute timecode in milliseconds.
	 */
	static AMFPacket packet(int type, long timecode, int... data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		for (int i = 0; i < data.length; i++)
			packet.getData()[i] = (byte)data[i];
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// the HLS packetizer as the vhost makes it (by class name), fed a published H.264 + AAC-LC 44.1 kHz stream up to the time given
	static LiveStreamPacketizerCupertino publish(long keyFrameInterval, long until) throws Exception
	{
		StreamTestHost host = new StreamTestHost("/tmp");
		host.answers.put("getModuleList", new ModuleList());
		host.packetizers.getLiveStreamPacketizerDefs().put("cupertinostreamingpacketizer", new LiveStreamPacketizerItem("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class.getName()));
		// Only these four methods give real answers; 7 and 10 are the FLV codec ids for H.264 and
		// AAC.
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(LiveStreamPacketizerCupertinoTest.class.getClassLoader(), new Class<?>[]{IMediaStream.class}, (p, m, a) -> {
			switch (m.getName())
			{
				case "getName": return "cam1";
				case "getStreams": return host.streams;
				case "getPublishVideoCodecId": return 7;
				case "getPublishAudioCodecId": return 10;
			}
			// Every other call gets a default: boolean, int and long results need a non-null
			// value, because a proxy handler returning null for a primitive result throws
			// NullPointerException.
			Class<?> r = m.getReturnType();
			return r == boolean.class ? (Object)false : r == int.class ? (Object)0 : r == long.class ? (Object)0L : null;
		});
		LiveStreamPacketizerItem item = host.packetizers.getLiveStreamPacketizerDef("cupertinostreamingpacketizer");
		// Created by reflection from the registered class name, as the comment above says; the
		// test keeps the order init, internalStartStream, then packets.
		ILiveStreamPacketizer packetizer = (ILiveStreamPacketizer)Class.forName(item.getBaseClass()).newInstance();
		packetizer.init("cam1", item.getName(), host.appInstance, item);
		LiveStreamPacketizerCupertino cupertino = (LiveStreamPacketizerCupertino)packetizer;
		cupertino.internalStartStream(stream);

		// Video sequence header: five FLV bytes (0x17 key-frame AVC, then packet type 0 and a zero
		// composition time, left 0 by the array) followed by the avcC, sent before any frame.
		int[] config = new int[5 + AVCC.length];
		config[0] = 0x17;
		for (int i = 0; i < AVCC.length; i++)
			config[5 + i] = AVCC[i];
		cupertino.internalHandlePacket(stream, packet(9, 0, config));
		// Audio sequence header: 0xAF, packet type 0, then the AudioSpecificConfig 0x12 0x10.
		cupertino.internalHandlePacket(stream, packet(8, 0, 0xAF, 0, 0x12, 0x10));
		long audioTC = 0;
		// Video frames every 40 ms from 0 to until inclusive; a frame is a key frame when its
		// timecode is a multiple of keyFrameInterval, e.g. at 0, 2000, 4000 for 2000.
		for (long tc = 0; tc <= until; tc += 40)
		{
			boolean key = tc % keyFrameInterval == 0;
			// FLV AVC frame: header byte, packet type 1, three zero composition bytes, a 4-byte
			// NAL length of 2, then the two NAL bytes (0x65 on key frames, 0x41 otherwise).
			cupertino.internalHandlePacket(stream, packet(9, tc, key ? 0x17 : 0x27, 1, 0, 0, 0, 0, 0, 0, 2, key ? 0x65 : 0x41, 0x88));
			// audioTC persists across video frames and steps 23 ms, so each video frame is
			// followed by all audio up to its timecode: at tc 0 one packet at 0, at 40 one at 23,
			// at 80 two at 46 and 69.
			for (; audioTC <= tc; audioTC += 23)
				cupertino.internalHandlePacket(stream, packet(8, audioTC, 0xAF, 1, 0x21, 0x10, 0x04, 0x60));
		}
		return cupertino;
	}

	// Live: the packetizer cuts the stream into 10 s MPEG-TS segments: PAT, PMT, then PES packets with 90 kHz PTS
	@Test
	public void publishedStreamIsCutIntoTransportStreamSegments() throws Exception
	{
		// Key frames every 2 s up to 25 s: chunk 2 spans 10 s to 20 s with key frames at 10, 12,
		// 14, 16 and 18 s.
		LiveStreamPacketizerCupertino packetizer = publish(2000, 25000);

		assertEquals(1, packetizer.getFirstChunkId());
		assertEquals(2, packetizer.getLastChunkId());
		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkById(2);
		assertEquals(10000, chunk.getStartTimecode());
		assertEquals(10000, chunk.getDuration());
		assertEquals(5, chunk.getVideoKeyCount());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] ts = out.toByteArray();
		// The joined blocks must form whole 188-byte transport packets, each starting with sync
		// byte 0x47.
		assertEquals(0, ts.length % 188);
		byte[] firstVideoPES = null;
		byte[] firstAudioPES = null;
		for (int o = 0; o < ts.length; o += 188)
		{
			assertEquals(0x47, ts[o]);
			// 13-bit PID: low five bits of byte 1, then all of byte 2.
			int pid = ((ts[o + 1] & 0x1f) << 8) | (ts[o + 2] & 0xff);
			if (o == 0)
				assertEquals(0, pid);
			// the PAT points at the PMT, which lists H.264 (0x1b) on PID 256 and AAC (0x0f) on PID 257
			if (o == 188)
			{
				assertEquals(0x1000, pid);
				// Offset 17 is past the 4-byte header, the pointer field and 12 bytes of PMT
				// section header; each stream entry is type, PID with top 3 reserved bits set
				// (0xe1 0x00 is 256) and an empty ES info length carrying reserved bits 0xf0.
				assertArrayEquals(new byte[]{0x1b, (byte)0xe1, 0, (byte)0xf0, 0, 0x0f, (byte)0xe1, 1}, Arrays.copyOfRange(ts, o + 17, o + 25));
			}
			// With the adaptation-field flag 0x20 set, the payload starts after the 4-byte header,
			// the length byte and the field itself.
			int payload = o + ((ts[o + 3] & 0x20) != 0 ? 5 + (ts[o + 4] & 0xff) : 4);
			// The payload unit start flag marks where a PES begins; only the first such packet per
			// PID is kept.
			boolean unitStart = (ts[o + 1] & 0x40) != 0;
			if (unitStart && pid == 256 && firstVideoPES == null)
				firstVideoPES = Arrays.copyOfRange(ts, payload, o + 188);
			if (unitStart && pid == 257 && firstAudioPES == null)
				firstAudioPES = Arrays.copyOfRange(ts, payload, o + 188);
		}
		// video PES at 10 s: PTS 900000; the key frame carries the SPS and PPS in Annex B form
		assertEquals(0xe0, firstVideoPES[3] & 0xff);
		// 10 s on the 90 kHz clock is 10 × 90000 = 900000.
		assertEquals(900000L, pts(firstVideoPES));
		assertTrue(indexOf(firstVideoPES, new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte)0xC0, 0x1E}) > 0);
		assertTrue(indexOf(firstVideoPES, new byte[]{0, 0, 0, 1, 0x65, (byte)0x88}) > 0);
		// audio PES: ADTS frames (sync word, AAC-LC, 44.1 kHz, stereo) around the raw AAC bytes
		assertEquals(0xc0, firstAudioPES[3] & 0xff);
		// Audio must start within one 23 ms audio frame of the video: 23 × 90 = 2070 ticks.
		assertTrue(Math.abs(pts(firstAudioPES) - 900000L) < 23 * 90);
		// A 9-byte PES header plus the 5-byte PTS puts the first ADTS header at byte 14.
		assertArrayEquals(new byte[]{(byte)0xff, (byte)0xf1, 0x50, (byte)0x80}, Arrays.copyOfRange(firstAudioPES, 14, 18));
	}

	// a segment ends at the first key frame at or past the next multiple of the 10 s target, so segment ends don't drift
	@Test
	public void segmentsEndAtKeyFramesOnTheTargetGrid() throws Exception
	{
		// Key frames every 3 s: chunk 1 ends at 12 s, the first key frame at or past 10 s; chunk 2
		// ends at 21 s, the first at or past 20 s rather than 12 + 10 = 22 s, giving 9 s with key
		// frames at 12, 15 and 18 s.
		LiveStreamPacketizerCupertino packetizer = publish(3000, 30000);

		assertEquals(2, packetizer.getChunkCount());
		assertEquals(0, packetizer.getChunkById(1).getStartTimecode());
		assertEquals(12000, packetizer.getChunkById(1).getDuration());
		assertEquals(12000, packetizer.getChunkById(2).getStartTimecode());
		assertEquals(9000, packetizer.getChunkById(2).getDuration());
		assertEquals(3, packetizer.getChunkById(2).getVideoKeyCount());
	}

	// a segment that could not be encrypted with its AES-128 key keeps none of its clear bytes
	@Test
	public void segmentThatFailsToEncryptKeepsNoClearBytes()
	{
		// One 188-byte block of 0x47 bytes; any block still equal to it after the call fails the
		// test, while a chunk left with no blocks passes.
		byte[] clear = new byte[188];
		Arrays.fill(clear, (byte)0x47);
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.addBlock(clear, 0, clear.length);
		LiveStreamPacketizerCupertinoUtils.encryptChunk2(chunk, new CupertinoEncInfo("key", new byte[16], "http://127.0.0.1/key"));

		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			assertFalse(Arrays.equals(clear, Arrays.copyOfRange(block.getBuffer(), block.getOffset(), block.getOffset() + block.getLen())));
	}

	static long pts(byte[] pes)
	{
		// Rebuilds the 33-bit PTS from bytes 9 to 13 with the marker bits masked off: for 900000,
		// bytes 10 to 13 are 0x00, 0x37, 0x77, 0x41, and (0x36 << 14) + (0x77 << 7) + (0x40 >> 1)
		// = 884736 + 15232 + 32.
		return ((long)(pes[9] & 0x0e) << 29) | ((pes[10] & 0xff) << 22) | ((pes[11] & 0xfe) << 14) | ((pes[12] & 0xff) << 7) | ((pes[13] & 0xfe) >> 1);
	}

	/**
	 * Returns the first offset where part occurs, or -1; the callers require > 0, which also
	 * excludes a match at the PES start code.
	 */
	static int indexOf(byte[] data, byte[] part)
	{
		for (int i = 0; i + part.length <= data.length; i++)
		{
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part))
				return i;
		}
		return -1;
	}
}
