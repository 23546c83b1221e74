package com.lanteza.wms.transcoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;

import org.junit.Test;

/**
 * A transcoder template's renditions: each destination's audio and video is encoded, passed
 * through or disabled, and the stream counts its true encodes and pass-throughs from that.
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
}
