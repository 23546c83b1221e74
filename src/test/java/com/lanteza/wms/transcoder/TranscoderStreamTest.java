package com.lanteza.wms.transcoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.Test;

/**
 * A transcoder template's renditions: each destination's audio and video is encoded, passed
 * through or disabled, and the stream counts its true encodes and pass-throughs from that. An
 * encoded rendition reads its codec config from the encoder's output; a VOD session makes the renditions of a name group.
 */
public class TranscoderStreamTest
{
	/**
	 * Adds one destination with one video and one audio rendition of the given codecs and files it
	 * under its name. It is returned so a test can still change bitrates and frame sizes.
	 */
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
		// A stream without destinations counts as empty.
		TranscoderStream stream = new TranscoderStream();
		assertTrue(stream.isEmpty());

		TranscoderStreamDestination source = destination(stream, "source", TranscoderStream.TRANSCODING_PASSTHROUGH, TranscoderStream.TRANSCODING_PASSTHROUGH);
		destination(stream, "720p", 7, 10);
		destination(stream, "360p", 7, TranscoderStream.TRANSCODING_DISABLE);

		assertFalse(stream.isEmpty());
		// Video is 7 in both 720p and 360p, so 2 true encodes; the source is the single
		// pass-through.
		assertEquals(2, stream.getCountOfTrueVideoEncodes());
		assertEquals(1, stream.getCountOfPassThroughVideoEncodes());
		// Audio has one encode (720p) and one pass-through (source). The disabled 360p audio
		// counts as neither.
		assertEquals(1, stream.getCountOfTrueAudioEncodes());
		assertEquals(1, stream.getCountOfPassThroughAudioEncodes());
		assertTrue(source.isVideoPassThru());
		assertTrue(stream.getDestination("360p").isAudioDisable());
		// Disabled and pass-through are separate states, so a disabled rendition is not a
		// pass-through.
		assertFalse(stream.getDestination("360p").isAudioPassThru());
	}

	@Test
	public void destinationWithoutCodecIsNotEncoded()
	{
		TranscoderStream stream = new TranscoderStream();
		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setName("audioonly");
		// The video gets no codec and the destination gets no audio at all.
		destination.addVideo();
		stream.putDestination("audioonly", destination);

		// Video with no codec set counts as disabled, so both true-encode counts stay 0.
		assertTrue(destination.getVideo().isDisable());
		assertEquals(0, stream.getCountOfTrueVideoEncodes());
		assertEquals(0, stream.getCountOfTrueAudioEncodes());
	}

	// An encoded H.264 rendition's codec config, read from the encoder's first frame (SPS, PPS and slice as 4-byte
	// length NAL units, the avcC default) the way TranscoderWorkerVideoEncoder.sendH264CodecConfig reads it. The worker
	// itself needs a LiveStreamTranscoder, whose constructor is a licence gate: the job ends there.
	@Test
	public void encodedH264FrameGivesItsRenditionCodecConfig()
	{
		byte[] frame = {0, 0, 0, 8, 0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4, 0, 0, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80, 0, 0, 0, 2, 0x65, (byte)0x88};
		RTPPacketCodecConfigInfo codecConfig = H264Utils.extractCodecConfigFromFrame(frame, 0, frame.length);
		// The extracted config is turned into avcC and decoded again. The assertions check what
		// that record carries, including the 4-byte NAL length of the frame.
		H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(codecConfig), 0);
		assertEquals(320, configInfo.width);
		assertEquals(4, configInfo.getNALUnitLen());
	}

	// a VOD session indexed for a name group of the template, behind its transcoder's licence gate, makes one rendition
	// per member, once per key, and hands them to its HLS session, sized from the source's frame
	@Test
	public void vodSessionHandsOneSizedRenditionPerNameGroupMemberToTheHLSSession()
	{
		// The template has a pass-through source plus 480w and 240w renditions. Both are in the
		// name group "all" that is indexed below.
		final TranscoderStream template = new TranscoderStream();
		destination(template, "source", TranscoderStream.TRANSCODING_PASSTHROUGH, TranscoderStream.TRANSCODING_PASSTHROUGH);
		TranscoderStreamNameGroup group = new TranscoderStreamNameGroup();
		group.setName("all");
		for (int width : new int[]{480, 240})
		{
			TranscoderStreamDestination destination = destination(template, width + "w", 7, 10);
			// Video bitrate is width * 1000: 480000 for 480w and 240000 for 240w.
			destination.getVideo().setBitrate(width * 1000);
			destination.getVideo().setFrameSizeWidth(width);
			destination.getVideo().setFrameSizeFitMode(2);
			destination.getAudio().setBitrate(64000);
			TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
			member.setName(width + "w");
			group.addMember(member);
		}
		template.getNameGroups().addNameGroup(group);

		HTTPStreamerSessionCupertino hlsSession = new HTTPStreamerSessionCupertino();
		// loadTemplate is overridden so that index works on this in-memory template.
		TranscoderVODSession session = new TranscoderVODSession(null, hlsSession)
		{
			@Override
			protected TranscoderStream loadTemplate()
			{
				return template;
			}
		};
		hlsSession.setTranscoderVODSession(session);
		// Every call on this proxy returns null; it is set as the session's live transcoder.
		session.setLiveStreamTranscoder((ILiveStreamTranscoder)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ILiveStreamTranscoder.class}, (proxy, method, args) -> null));
		MediaCodecInfoVideo sourceVideo = new MediaCodecInfoVideo();
		sourceVideo.setVideoWidth(1920);
		// The 1920x800 source is 2.4:1, so 480 wide gives 200 high and 240 wide gives 100.
		sourceVideo.setVideoHeight(800);
		sourceVideo.setFrameRate(25.0);
		session.setSourceVideoInfo(sourceVideo, 4000000);
		session.setSourceAudioInfo(new MediaCodecInfoAudio(), 128000);

		assertTrue(session.index(new HTTPStreamerApplicationContextCupertinoStreamer(), "all"));
		// The same key again returns false and adds nothing, so there are still 2 destinations
		// rather than 4.
		assertFalse(session.index(null, "all"));
		assertEquals(2, session.getVODDestinations().size());
		Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> entries = hlsSession.getTranscoderVODIndexDestinationsMap();
		assertEquals(2, entries.size());
		// The map key is video plus audio bitrate: 480000 + 64000 = 544000. resolutionStr is width
		// followed by height.
		assertEquals("480200", entries.get("544000").resolutionStr);
		assertEquals("240100", entries.get("304000").resolutionStr);
		// The entry refers to the template's own destination object (assertSame), not to an equal
		// one.
		assertSame(template.getDestination("240w"), entries.get("304000").getTranscoderVODDestination().getStreamDestination());
	}
}
