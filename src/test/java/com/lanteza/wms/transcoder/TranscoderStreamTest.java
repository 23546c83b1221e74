package com.lanteza.wms.transcoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderDecodedFrame;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderPacketSorterHolder;
import com.lanteza.wms.transcoder.model.TranscoderPacketSorterSession;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionDestination;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoEncoder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

import sun.misc.Unsafe;

/**
 * A transcoder template's renditions: each destination's audio and video is encoded, passed
 * through or disabled, and the stream counts its true encodes and pass-throughs from that. An
 * encoded rendition publishes the encoder's output; a VOD session makes the renditions of a name group.
 */
public class TranscoderStreamTest
{
	private static TranscoderStreamDestination destination(TranscoderStream stream, String name, int videoCodec, int audioCodec)
	{
		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setName(name);
		destination.addVideo().setCodec(videoCodec);
		destination.addAudio().setCodec(audioCodec);
		stream.putDestination(name, destination);
		return destination;
	}

	@Test
	public void renditionsCountEncodesAndPassThroughs()
	{
		TranscoderStream stream = new TranscoderStream();
		assertTrue(stream.isEmpty());

		TranscoderStreamDestination source = destination(stream, "source", TranscoderStream.TRANSCODING_PASSTHROUGH, TranscoderStream.TRANSCODING_PASSTHROUGH);
		destination(stream, "720p", 7, 10);
		destination(stream, "360p", 7, TranscoderStream.TRANSCODING_DISABLE);

		assertFalse(stream.isEmpty());
		assertEquals(2, stream.getCountOfTrueVideoEncodes());
		assertEquals(1, stream.getCountOfPassThroughVideoEncodes());
		assertEquals(1, stream.getCountOfTrueAudioEncodes());
		assertEquals(1, stream.getCountOfPassThroughAudioEncodes());
		assertTrue(source.isVideoPassThru());
		assertTrue(stream.getDestination("360p").isAudioDisable());
		assertFalse(stream.getDestination("360p").isAudioPassThru());
	}

	@Test
	public void destinationWithoutCodecIsNotEncoded()
	{
		TranscoderStream stream = new TranscoderStream();
		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setName("audioonly");
		destination.addVideo();
		stream.putDestination("audioonly", destination);

		assertTrue(destination.getVideo().isDisable());
		assertEquals(0, stream.getCountOfTrueVideoEncodes());
		assertEquals(0, stream.getCountOfTrueAudioEncodes());
	}

	// avcC of a baseline stream: one SPS, one PPS
	static final byte[] AVCC = {1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 8, 0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4, 1, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80};

	private static Object field(Object target, Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		if (value != null)
			field.set(target, value);
		return field.get(target);
	}

	// J29: an encoded H.264 rendition takes its codec config from the stand-in's first encoded frame (SPS and PPS in front
	// as 4-byte length NAL units) and hands on the sequence header, then the key frame. Just behind the licence gates: the
	// transcoder made without running its constructor's check, the stand-in initialized without the session's handshake.
	@SuppressWarnings("unchecked")
	@Test
	public void encodedH264RenditionGetsCodecConfigAndFrames() throws Exception
	{
		TranscoderStream template = new TranscoderStream();
		TranscoderStreamDestination destination = destination(template, "360p", 7, TranscoderStream.TRANSCODING_DISABLE);
		LiveStreamTranscoder transcoder = (LiveStreamTranscoder)((Unsafe)field(null, Unsafe.class, "theUnsafe", null)).allocateInstance(LiveStreamTranscoder.class);
		TranscoderSession session = new TranscoderSession();
		field(transcoder, LiveStreamTranscoder.class, "transcodingSession", session);
		field(transcoder, LiveStreamTranscoder.class, "transcodingStream", template);
		field(transcoder, LiveStreamTranscoder.class, "actionListeners", new HashSet<Object>());
		field(transcoder, LiveStreamTranscoderBase.class, "properties", new WMSProperties());
		field(transcoder, LiveStreamTranscoderBase.class, "appInstance", new StreamTestHost("/tmp").appInstance);
		session.init(transcoder, template);
		TranscoderSessionNative nativeSession = TranscoderSessionNative.newSession();
		long obj = nativeSession.createInstance();
		nativeSession.initInstance(obj);
		field(session, TranscoderSession.class, "nativeSession", nativeSession);
		field(session, TranscoderSession.class, "nativeObj", obj);
		((Map<String, TranscoderSessionDestination>)field(session, TranscoderSession.class, "sessionDestinations", null)).put("360p", new TranscoderSessionDestination(session, destination));
		final List<byte[]> sorted = new Vector<byte[]>();
		field(session, TranscoderSession.class, "packetSorter", new TranscoderPacketSorterSession(session)
		{
			@Override
			public void addVideoPacket(String streamName, TranscoderPacketSorterHolder packet)
			{
				sorted.add(packet.fragmentList.toByteArray());
			}
		});
		session.getSessionVideo().addEncodeSession("360p");
		session.getSessionVideo().setEncoderTotalFrames(2);

		TranscoderWorkerVideoEncoder encoder = new TranscoderWorkerVideoEncoder();
		encoder.init(transcoder, destination.getVideo());
		encoder.setupEncoder();
		// a source key frame, decoded into the encoder's buffer 0 and handed to the encoder as the decoder and scaler do
		byte[] slice = {0, 0, 0, 2, 0x65, (byte)0x88};
		nativeSession.videoDecoderCreate(obj, 7, 0);
		nativeSession.videoDecoderDecodeCodecConfig(obj, AVCC, 0, AVCC.length);
		nativeSession.videoDecoderAddFrame(obj, slice, 0, slice.length, 40, 1);
		nativeSession.videoDecoderDecode(obj, 0, new TranscoderLongByReference(), new TranscoderLongByReference());
		nativeSession.videoDecoderTransferFrame(obj, 0, 0);
		TranscoderDecodedFrame frame = new TranscoderDecodedFrame();
		frame.encoderNextFrame = 0;
		frame.frameType = 1;
		encoder.addEncoderFrame(frame);
		for (int i = 0; i < 300 && sorted.size() < 2; i++)
			Thread.sleep(10);
		encoder.destroy();

		MediaCodecInfoVideo codecInfo = session.getSessionVideo().getEncode("360p").getCodecInfo();
		assertEquals(320, codecInfo.getVideoWidth());
		assertEquals(2, sorted.size());
		assertArrayEquals(new byte[]{0x17, 0}, Arrays.copyOf(sorted.get(0), 2));
		assertArrayEquals(new byte[]{0x17, 1}, Arrays.copyOf(sorted.get(1), 2));
	}

	// a VOD session indexed for a name group of the template makes one rendition per member of the group, once per key
	@Test
	public void vodSessionMakesOneRenditionPerNameGroupMember()
	{
		final TranscoderStream template = new TranscoderStream();
		destination(template, "source", TranscoderStream.TRANSCODING_PASSTHROUGH, TranscoderStream.TRANSCODING_PASSTHROUGH);
		destination(template, "360p", 7, 10);
		destination(template, "160p", 7, 10);
		TranscoderStreamNameGroup group = new TranscoderStreamNameGroup();
		group.setName("all");
		for (String name : new String[]{"source", "360p"})
		{
			TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
			member.setName(name);
			group.addMember(member);
		}
		template.getNameGroups().addNameGroup(group);

		TranscoderVODSession session = new TranscoderVODSession(null, null)
		{
			@Override
			protected TranscoderStream loadTemplate()
			{
				return template;
			}
		};
		assertTrue(session.index(null, "all"));
		assertFalse(session.index(null, "all"));
		List<TranscoderVODDestination> renditions = session.getVODDestinations();
		assertEquals(2, renditions.size());
		assertSame(template.getDestination("source"), renditions.get(0).getStreamDestination());
		assertSame(template.getDestination("360p"), renditions.get(1).getStreamDestination());
	}
}
