package com.lanteza.wms.transcoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The VOD encoder sets up its session on the native transcoder (here its stand-in); without
 * licence data the handshake fails before the instance is initialized, so nothing is transcoded.
 */
public class TranscoderVODEncoderTest
{
	@Test
	public void encoderFromContextIsRefusedWithoutLicence()
	{
		// The encoder already reports running and active before any frame; the refusal only shows
		// once work is asked of it.
		TranscoderVODContext context = new TranscoderVODContext(null);
		TranscoderVODEncoder encoder = context.getEncoder();
		assertTrue(encoder.isRunning());
		assertTrue(encoder.isActive());

		List<TranscoderPacket> in = new ArrayList<TranscoderPacket>();
		in.add(new TranscoderPacket(new byte[]{0, 0, 0, 1, 0x65}, 5, 0, 0, 1));
		List<TranscoderPacket> out = new ArrayList<TranscoderPacket>();
		// With no licence data the call returns -1 and adds no packet to out.
		assertEquals(-1, encoder.encodeVideo(new TranscoderNativeVODTranscoderSettings(), in, out));
		assertEquals(0, out.size());
		assertEquals(-1, encoder.getVideoCodecConfig(new TranscoderNativeVODTranscoderSettings(), new TranscoderPacket()));

		encoder.release();
		// release leaves the context holding the same encoder.
		assertEquals(encoder, context.getEncoder());
	}
}
