/*
 * Tests the DASH packetizer from two sides. The first builds the vhost, application, instance and
 * stream as proxies answering from maps keyed by method name, creates the packetizer by class name
 * and feeds it one key frame a second. It then reads back the repeater items, which are chunk
 * start and end markers and frames, and round-trips one frame through serialize and deserialize.
 * The second test writes a single stsd atom into a buffer and checks what lies around it.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LiveStreamPacketizerMPEGDashTest
{
	/**
	 * Answers each call by method name from the map; unanswered boolean, int and long methods get
	 * false, 0 and 0L, because a null for a primitive result would throw.
	 */
	static Object proxy(Class<?> type, Map<String, Object> answers)
	{
		return Proxy.newProxyInstance(LiveStreamPacketizerMPEGDashTest.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
			Object ret = answers.get(m.getName());
			if (ret == null && m.getReturnType() == boolean.class)
				return false;
			if (ret == null && m.getReturnType() == int.class)
				return 0;
			if (ret == null && m.getReturnType() == long.class)
				return 0L;
			return ret;
		});
	}

	// an H.264 key frame as published: FLV video header, then one NAL unit
	static AMFPacket keyFrame(long timecode)
	{
		// 0x17 key-frame AVC byte, packet type 1, three zero composition bytes, a 4-byte NAL
		// length of 2, then the two NAL bytes.
		byte[] frame = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)0x88};
		AMFPacket packet = new AMFPacket(AMFPacket.RTMP_PACKET_TYPE_VIDEO, 1, frame.length);
		System.arraycopy(frame, 0, packet.getData(), 0, frame.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// Live: the packetizer made by class name cuts a published H.264 stream into chunks and keeps them for repeaters
	@Test
	public void publishedStreamIsCutIntoSegments() throws Exception
	{
		LiveStreamPacketizerList packetizers = new LiveStreamPacketizerList();
		packetizers.getLiveStreamPacketizerDefs().put("mpegdashstreamingpacketizer", new LiveStreamPacketizerItem("mpegdashstreamingpacketizer", LiveStreamPacketizerMPEGDash.class.getName()));
		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		vhostAnswers.put("getIdleWorkers", new IdleWorkersUtil());
		vhostAnswers.put("getLiveStreamPacketizerList", packetizers);
		IVHost vhost = (IVHost)proxy(IVHost.class, vhostAnswers);
		Map<String, Object> appAnswers = new HashMap<String, Object>();
		appAnswers.put("getName", "live");
		Map<String, Object> instAnswers = new HashMap<String, Object>();
		instAnswers.put("getVHost", vhost);
		instAnswers.put("getName", "_definst_");
		instAnswers.put("getApplication", proxy(IApplication.class, appAnswers));
		instAnswers.put("getProperties", new WMSProperties());
		instAnswers.put("getLiveStreamPacketizerProperties", new WMSProperties());
		instAnswers.put("getDvrProperties", new WMSProperties());
		instAnswers.put("getModFunctions", new ModuleFunctions());
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, instAnswers);
		Map<String, Object> streamAnswers = new HashMap<String, Object>();
		streamAnswers.put("getName", "cam1");
		streamAnswers.put("getStreams", new MediaStreamMap(appInstance));
		streamAnswers.put("getPublishVideoCodecId", 7);
		// The stream reports H.264 (7) with -1 as its audio codec id, and only video packets are
		// fed.
		streamAnswers.put("getPublishAudioCodecId", -1);
		IMediaStream stream = (IMediaStream)proxy(IMediaStream.class, streamAnswers);

		LiveStreamPacketizerItem item = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef("mpegdashstreamingpacketizer");
		ILiveStreamPacketizer created = (ILiveStreamPacketizer)Class.forName(item.getBaseClass()).newInstance();
		created.init("cam1", item.getName(), appInstance, item);
		LiveStreamPacketizerMPEGDash packetizer = (LiveStreamPacketizerMPEGDash)created;

		packetizer.internalStartStream(stream);
		// Key frames every 1000 ms from 0 to 24000 inclusive, 25 packets.
		for (long tc = 0; tc <= 24000; tc += 1000)
			packetizer.internalHandlePacket(stream, keyFrame(tc));
		// packets wait 600 ms in the packet sorter; the next one lets them through
		Thread.sleep(700);
		packetizer.internalHandlePacket(stream, keyFrame(25000));

		List<MPEGDashRepeaterHolder> items = new ArrayList<MPEGDashRepeaterHolder>();
		packetizer.getRepeaterItemsMPEGDash(items, -1);
		List<Long> chunkStarts = new ArrayList<Long>();
		int ends = 0;
		MPEGDashRepeaterHolder firstFrame = null;
		// Start markers record their chunk timecode and must carry codec 7, end markers are
		// counted, and the first frame item is kept for the wire check.
		for (MPEGDashRepeaterHolder holder : items)
		{
			if (holder.getRepeaterType() == MPEGDashRepeaterHolder.REPEATER_START)
			{
				chunkStarts.add(holder.getTimecode());
				assertEquals(7, holder.getVideoCodec());
			}
			else if (holder.getRepeaterType() == MPEGDashRepeaterHolder.REPEATER_END)
				ends++;
			else if (holder.getRepeaterType() == MPEGDashRepeaterHolder.REPEATER_TS && firstFrame == null)
				firstFrame = holder;
		}
		// a chunk ends at a key frame once the 10 s target is reached, and the next one starts there
		assertEquals(3, chunkStarts.size());
		// Three starts against two ends: the third chunk has begun but has no end marker yet.
		assertEquals(2, ends);
		assertEquals(0L, (long)chunkStarts.get(0));
		// With a key frame every second, the test allows the second chunk to start anywhere from
		// 10000 up to 11999.
		assertTrue(chunkStarts.get(1) >= 10000 && chunkStarts.get(1) < 12000);
		assertTrue(chunkStarts.get(2) - chunkStarts.get(1) >= 10000);

		// the repeater player sends a frame as header and data blocks, the receiver reads it back whole
		MPEGDashRepeaterHolderSerialized wire = firstFrame.serialize();
		// The serialized form is a header slice and a data slice; they are copied back to back
		// into one array, which deserialize reads as a whole.
		byte[] buf = new byte[wire.getHlen() + wire.getDlen()];
		System.arraycopy(wire.getHeader(), wire.getHoffset(), buf, 0, wire.getHlen());
		System.arraycopy(wire.getData(), wire.getDoffset(), buf, wire.getHlen(), wire.getDlen());
		MPEGDashRepeaterHolder received = MPEGDashRepeaterHolder.deserialize(buf, 0, buf.length);
		assertEquals(MPEGDashRepeaterHolder.REPEATER_TS, received.getRepeaterType());
		assertEquals(firstFrame.getHolder().getTimecode(), received.getHolder().getTimecode());
		assertArrayEquals(firstFrame.getHolder().getPacket().getData(), received.getHolder().getPacket().getData());
	}

	// Init segment: the stsd of a track with no sample entry of its own (a Speex audio track) holds no entry,
	// its size goes into its own header (its type is a hidden string here) and the atom written before it is left as it was
	@Test
	public void stsdWithoutSampleEntryLeavesThePreviousAtom()
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.trackType = 8;
		media.trackCodec = 11;
		byte[] buffer = new byte[40];
		// Bytes 0 to 7 are set to 0x55 and stand for the atom written before; the stsd goes at
		// offset 8.
		Arrays.fill(buffer, 0, 8, (byte)0x55);
		// The returned value is the end offset: the start 8 plus the size getSTSDSize reports.
		assertEquals(8 + MP4FragmentWriter.getSTSDSize(media), MP4FragmentWriter.writeAtomSTSD(buffer, 8, new MP4FragmentWriterContext(), media));
		// Bytes 8 to 11 hold the atom size big-endian, 16, while bytes 0 to 7 are still 0x55.
		assertArrayEquals(new byte[]{0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0, 0, 0, 16}, Arrays.copyOf(buffer, 12));
	}
}
