/*
 * Checks that a caption handler set to the second caption channel writes its CEA-608 codes with
 * that channel's codes, into the SEI messages it fills for an H.264 key frame.
 */
package com.lanteza.wms.timedtext.live.module;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ModuleOnTextDataToCEA608Test
{
	// a caption put on the second caption channel: the row's attribute code is that channel's code as well
	@Test
	public void captionOnSecondChannelKeepsItsCodesOnThatChannel()
	{
		// The handler is an inner class, so an enclosing ModuleOnTextDataToCEA608 instance is
		// needed to create it.
		ModuleOnTextDataToCEA608.ClosedCaptionStreamHandler handler = new ModuleOnTextDataToCEA608().new ClosedCaptionStreamHandler();
		handler.setChannel(1);
		handler.addClosedCaptionText("Hi");
		AMFPacket keyFrame = new AMFPacket(9, 1, 5);
		keyFrame.addData(new byte[]{0x17, 0x01, 0, 0, 0}, 0, 5);
		H264SEIMessages sei = new H264SEIMessages();
		handler.onVideoH264Packet(null, keyFrame, sei);

		byte[] b = sei.getMessage(0).getPayloadBuffer();
		List<Integer> commands = new ArrayList<Integer>();
		// Skips the SEI start code and three more bytes, then reads three-byte entries, masking
		// the parity bit off each data byte to get the 16-bit command.
		for (int i = ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3; i + 2 < b.length; i += 3)
			commands.add(((b[i + 1] & 0x7F) << 8) | (b[i + 2] & 0x7F));
		assertTrue(commands.toString(), commands.contains(0x182F) && !commands.contains(0x102F));
	}
}
