package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class CEA608LiveSEIMessageDecoderTest
{
	IMediaStream stream;
	final List<String> captions = new ArrayList<String>();

	@Before
	public void attachDecoder()
	{
		StreamTestHost host = new StreamTestHost("/tmp");
		host.addStreamType("live", MediaStreamLive.class, MediaStreamLivePlay.class);
		stream = host.streams.getStreamClientless(1, "live");
		// The decoder is given the stream; the test reaches it only through the stream's video
		// notifications.
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
		decoder.addCaptionListener(new ICEA608CaptionListener() {
			public void onCaptionsAdded(ICEA608Decoder d, ArrayList<TimedTextEntry> entries)
			{
				for (TimedTextEntry entry : entries)
					captions.add(entry.getStartTime() + ":" + entry.getText());
			}
			public void onXDSAdded(ICEA608Decoder d, ArrayList<XDSCommand> cmds) {}
		});
	}

	// an H.264 frame (FLV video tag body) holding one SEI NAL unit with CEA-608 pairs of field 1 (cc_type 0, odd parity)
	static AMFPacket videoWithCaptions(long timecode, int compositionOffset, int... pairs)
	{
		ByteArrayOutputStream sei = new ByteArrayOutputStream();
		sei.write(0x06);	// NAL type SEI
		sei.write(4);		// user data registered by ITU-T T.35
		// The payload size covers the start code (7), the three cc_data header bytes, 3 per pair
		// and the closing 0xFF. Five pairs give 7 + 3 + 15 + 1 = 26.
		sei.write(7 + 3 + pairs.length * 3 + 1);
		sei.writeBytes(ClosedCaptionCEA608Utils.SEI_STARTCODE);
		sei.write(0x03);	// cc_data
		// The count sits in the low five bits, so at most 31 pairs fit.
		sei.write(0x40 | pairs.length);	// process_cc_data_flag, cc_count
		sei.write(0xFF);
		for (int pair : pairs)
		{
			sei.write(0xFC);	// cc_valid, field 1
			// Each byte gets odd parity, as the decoder checks.
			sei.write(ClosedCaptionCEA608Utils.calcParity((byte)(pair >> 8)));
			sei.write(ClosedCaptionCEA608Utils.calcParity((byte)pair));
		}
		sei.write(0xFF);
		sei.write(0x80);	// rbsp trailing bits

		byte[] nal = sei.toByteArray();
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		// The tag is 0x27 (inter frame, AVC), 0x01 (NAL unit), a 3-byte composition time and a
		// 4-byte NAL length. Only the low byte of each is set, so the offset and length must stay
		// under 256.
		tag.writeBytes(new byte[]{0x27, 0x01, 0, 0, (byte)compositionOffset, 0, 0, 0, (byte)nal.length});
		tag.writeBytes(nal);
		byte[] data = tag.toByteArray();
		AMFPacket packet = new AMFPacket(9, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// Live CEA-608 captions carried in the H.264 SEI of a published stream: the decoder the caption module attaches to the stream
	// hears each video packet's SEI messages (as the live receiver hands them on, just behind its licence check), decodes the pop-on
	// caption and tells its listeners the caption text with its display time, once
	@Test
	public void seiCaptionsOfLiveVideoBecomeTimedTextEntries()
	{
		// erase non-displayed memory, resume caption loading, row 15, "Hi", end of caption (shows it)
		send(videoWithCaptions(2000, 0, 0x142E, 0x1420, 0x1460, ('H' << 8) | 'i', 0x142F));
		assertEquals(List.of("2000:Hi"), captions);
		// A frame with no pairs adds nothing, and the caption already shown is not reported again.
		send(videoWithCaptions(2500, 0));
		assertEquals(1, captions.size());
	}

	// caption data is read in presentation order: a frame sent ahead of a B-frame (its composition offset puts it later) holds
	// its caption bytes until the video reaches its presentation time
	@Test
	public void captionsAreDecodedInPresentationOrder()
	{
		// This frame presents at 1000 + 66 = 1066. The frame at 1033 presents first, so "He" is
		// decoded before "llo!", giving "Hello!".
		send(videoWithCaptions(1000, 66, ('l' << 8) | 'l', ('o' << 8) | '!', 0x142F));
		send(videoWithCaptions(1033, 0, 0x142E, 0x1420, 0x1460, ('H' << 8) | 'e'));
		assertEquals(List.of(), captions);
		// The video reaching 1066 releases the held bytes, and the caption takes that time.
		send(videoWithCaptions(1066, 0));
		assertEquals(List.of("1066:Hello!"), captions);
	}

	void send(AMFPacket packet)
	{
		// 4 is the size in bytes of the NAL length written in the tag.
		stream.notifyVideoH264Packet(packet, H264SEIMessages.extractSEIMessages(packet, 4));
	}
}
