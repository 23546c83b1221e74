package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrPacketHandlerTest
{
	// what the handler hands to its chunk writer (the recorder, whose licence gate stands before the handler)
	static List<String> calls = new ArrayList<String>();

	static IDvrPacketWriter writer()
	{
		return (IDvrPacketWriter)Proxy.newProxyInstance(DvrPacketHandlerTest.class.getClassLoader(), new Class<?>[]{IDvrPacketWriter.class}, (p, m, a) -> {
			switch (m.getName())
			{
				case "canRecordVideo": return true;
				case "canRecordAudio": case "canRecordData": return false;
				case "startChunk": calls.add("start@" + a[3]); return null;
				case "endChunk": calls.add("end@" + a[0]); return null;
				case "addToChunk": calls.add("add@" + ((DvrPacketHolder)a[0]).getPacketTimecode()); return null;
				default: calls.add(m.getName()); return null;
			}
		});
	}

	static IMediaStream stream()
	{
		return (IMediaStream)Proxy.newProxyInstance(DvrPacketHandlerTest.class.getClassLoader(), new Class<?>[]{IMediaStream.class}, (p, m, a) -> {
			switch (m.getName())
			{
				case "getPublishVideoCodecId": return 7;
				case "getPublishAudioCodecId": return -1;
				case "getContextStr": case "getName": return "live/stream";
				default: return m.getReturnType() == int.class ? -1 : m.getReturnType() == boolean.class ? false : m.getReturnType() == long.class ? 0L : null;
			}
		});
	}

	// FLV video tag of an H.264 frame: key or inter frame, NALU packet, composition offset 0
	static DvrAMFPacket video(long timecode, boolean key)
	{
		byte[] data = new byte[] {(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 0x11};
		AMFPacket packet = new AMFPacket(9, 1, data.length);
		packet.setDataBuffer(data);
		packet.setAbsTimecode(timecode);
		return new DvrAMFPacket(packet, 1500000000000L + timecode);
	}

	// Recording, from just behind the recorder's licence gate: the recorder hands each live packet to its
	// handler, which cuts chunks at the first key frame past the target duration and writes them to the recorder
	@Test
	public void liveVideoIsCutIntoChunksAtKeyFrames()
	{
		calls.clear();
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(writer());
		handler.setChunkTargetDuration(2000);
		handler.setChunkDurationMinimum(1500);
		handler.initCapabilities(false, true, false);
		IMediaStream stream = stream();
		handler.startStream(stream);

		// 10 fps, a key frame every second, from 1000 ms
		handler.handlePacket(stream, video(500, false));
		for (int i = 0; i <= 70; i++)
			handler.handlePacket(stream, video(1000 + i * 100, i % 10 == 0));

		List<String> expected = new ArrayList<String>();
		for (int chunk = 0; chunk < 3; chunk++)
		{
			long start = 1000 + chunk * 2000;
			expected.add("start@" + start);
			for (int i = 0; i < 20; i++)
				expected.add("add@" + (start + i * 100));
			expected.add("end@" + (start + 2000));
		}
		// the inter frame before the first key frame is never recorded; the fourth chunk is still open
		assertEquals(expected, calls.subList(0, expected.size()));
		assertEquals("start@7000", calls.get(expected.size()));
		assertTrue(!calls.contains("add@500"));
	}

	// after a stream reset (a republish starts its clock again) data packets are recorded again from the new, lower timecodes
	@Test
	public void dataPacketsAfterResetAreKept()
	{
		final List<Long> held = new ArrayList<Long>();
		DvrPacketHandler handler = new DvrPacketHandler() { public void handleHolder(DvrPacketHolder holder) { held.add(holder.getPacketTimecode()); } };
		handler.initCapabilities(false, false, true);
		IMediaStream stream = stream();
		for (long timecode : new long[] {5000, 6000, -1, 100, 200})
		{
			if (timecode < 0)
			{
				handler.resetStream(stream);
				continue;
			}
			byte[] data = new byte[] {2, 0, 1, 'x'};
			AMFPacket packet = new AMFPacket(18, 1, data.length);
			packet.setDataBuffer(data);
			packet.setAbsTimecode(timecode);
			handler.handlePacket(stream, new DvrAMFPacket(packet, 1500000000000L + timecode));
		}
		assertEquals(List.of(5000L, 6000L, 100L, 200L), held);
	}
}
