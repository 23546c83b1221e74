package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerG711ALawTest
{
	// a live stream that keeps each audio packet it is handed, just before its receiver's licence check
	public static class RecordingLiveStream extends MediaStreamLive
	{
		final List<String> packets = new ArrayList<String>();
		final ByteArrayOutputStream data = new ByteArrayOutputStream();

		public void startAudioPacket()
		{
			packets.add(getAudioTC() + ":" + getAudioSize());
		}

		public void addAudioData(byte[] buffer, int offset, int len)
		{
			data.write(buffer, offset, len);
		}
	}

	static byte[] rtp(int seq, long timestamp, byte[] payload)
	{
		byte[] packet = new byte[12 + payload.length];
		packet[0] = (byte)0x80;
		packet[1] = 8;	// payload type PCMA
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
			packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
		packet[11] = 0x21;	// SSRC
		System.arraycopy(payload, 0, packet, 12, payload.length);
		return packet;
	}

	// RTCP sender report: NTP time 1.5 s (seconds 1, fraction 0x80000000) is RTP time 8000
	static byte[] senderReport()
	{
		byte[] sr = new byte[28];
		sr[0] = (byte)0x80;
		sr[1] = (byte)200;
		sr[3] = 6;
		sr[7] = 0x21;
		sr[11] = 1;
		sr[12] = (byte)0x80;
		sr[18] = 0x1F;
		sr[19] = 0x40;
		return sr;
	}

	// RTP ingest of an A-law audio track: the depacketizer of the vhost's list (made by class name) is picked for the track at
	// ANNOUNCE and made at SETUP; a sender report ties RTP time to wall time, and an RTP packet reaches the published live stream
	// as one FLV audio packet (codec byte and the samples) at the wall time of its RTP timestamp
	@Test
	public void rtpAudioPacketBecomesTimedAudioPacketOfTheLiveStream()
	{
		StreamTestHost host = new StreamTestHost("/tmp");
		host.addStreamType("live", RecordingLiveStream.class, MediaStreamLivePlay.class);
		host.answers.put("getRTPAVSyncMethod", RTPStream.AVSYNCMETHODS_SENDERREPORT);

		RTPContext context = new RTPContext(host.vhost);
		RTPDePacketizerItem item = new RTPDePacketizerItem("g711", RTPDePacketizerG711ALaw.class.getName());
		item.setInstance(RTPDePacketizerFactory.createInstance(context, item));
		context.getDePacketizerList().put("g711", item);

		RTPRequestStatus status = new RTPRequestStatus();
		RTPStream rtpStream = new RTPStream(context, "1");
		rtpStream.setSession(new RTPSession("s1"));
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		rtpStream.setStreamType("live");
		assertTrue(rtpStream.createStream(status, host.appInstance));
		RecordingLiveStream stream = (RecordingLiveStream)rtpStream.getStream();

		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTrackType(8);
		track.setSampleType("PCMA");
		track.setTimescale(8000);
		track.setChannelCount(1);
		track.announce(status);
		track.setup(status, null);
		assertTrue(track.getRTPDePacketizer() instanceof RTPDePacketizerG711ALaw);

		InetSocketAddress from = new InetSocketAddress("127.0.0.1", 5004);
		byte[] sr = senderReport();
		track.getRTCPMessageHandler().handleMessage(from, sr, 0, sr.length);
		byte[] samples = new byte[160];
		Arrays.fill(samples, (byte)0xD5);
		byte[] packet = rtp(1, 8000 + 800, samples);
		track.getRTPMessageHandler().handleMessage(from, packet, 0, packet.length);

		// 1500 ms at RTP time 8000, plus 800 samples at 8 kHz; one codec byte (A-law, 16 bit, mono) and 160 samples
		assertEquals(List.of("1600:161"), stream.packets);
		byte[] data = stream.data.toByteArray();
		assertEquals(0x72, data[0] & 0xFF);
		assertArrayEquals(samples, Arrays.copyOfRange(data, 1, data.length));
	}

	// a sender report is answered by a receiver report whose report block names the sender's SSRC
	@Test
	public void senderReportIsAnsweredWithReceiverReportAboutItsSender()
	{
		StreamTestHost host = new StreamTestHost("/tmp");
		RTPStream rtpStream = new RTPStream(new RTPContext(host.vhost), "1");
		final List<byte[]> sent = new ArrayList<byte[]>();
		final RTPPort rtcpPort = new RTPPort("127.0.0.1", 0, "127.0.0.1", 0, false) {
			public void sendResponse(byte[] buf, int offset, int size, SocketAddress to) { sent.add(Arrays.copyOfRange(buf, offset, offset + size)); }
		};
		RTPTrack track = new RTPTrack("trackID=1") {
			public RTPPort getRTCPPort() { return rtcpPort; }
		};
		rtpStream.addTrack(track);

		InetSocketAddress from = new InetSocketAddress("127.0.0.1", 5004);
		RTPDePacketizerG711ALaw depacketizer = new RTPDePacketizerG711ALaw();
		byte[] packet = rtp(1, 800, new byte[160]);
		depacketizer.getReceiverReportHandler().handleRTPPacket(from, track, packet, 0, packet.length);
		byte[] sr = senderReport();
		new RTCPHandler(depacketizer).handleRTCPPacket(from, track, sr, 0, sr.length);

		assertEquals(1, sent.size());
		assertArrayEquals(new byte[] {0, 0, 0, 0x21}, Arrays.copyOfRange(sent.get(0), 8, 12));
	}

	// after a sender report, each depacketizer gives the RTCP event handlers the wall time of the last RTP packet it took
	@Test
	public void timecodeProviderGivesWallTimeOfLastRTPPacket()
	{
		StreamTestHost host = new StreamTestHost("/tmp");
		InetSocketAddress from = new InetSocketAddress("127.0.0.1", 5004);
		byte[] sr = senderReport();
		byte[] payload = new byte[160];
		payload[0] = 0x60;	// screen codec: start and end of a frame
		byte[] packet = rtp(1, 8000 + 800, payload);
		for (RTPDePacketizerBase depacketizer : new RTPDePacketizerBase[] {new RTPDePacketizerG711ALaw(), new RTPDePacketizerADPCM(), new RTPDePacketizerScreenCodec(),
				new RTPDePacketizerSpeex(), new RTPDePacketizerRFC2250MP3(), new RTPDePacketizerRFC2190H263(), new RTPDePacketizerSorensonVideo3()})
		{
			RTPStream rtpStream = new RTPStream(new RTPContext(host.vhost), "1");
			RTPTrack track = new RTPTrack("trackID=1");
			rtpStream.addTrack(track);
			track.setTimescale(8000);
			track.setChannelCount(1);
			depacketizer.handleRTCPPacket(from, track, sr, 0, sr.length);
			depacketizer.handleRTPPacket(from, track, packet, 0, packet.length);
			assertEquals(depacketizer.getClass().getSimpleName(), 1600, ((IRTPTimecodeProvider)depacketizer).getAdjTimecode(track));
		}
	}

	// a length prefix around start-code NAL units (SPS, PPS) on a track without codec info becomes one length prefix per NAL unit
	@Test
	public void wrappedStartCodesBecomeOneLengthPrefixPerNALUnit()
	{
		RTPTrack track = new RTPTrack("trackID=1");
		new RTPStream(null, "1").addTrack(track);
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(new byte[] {0, 0, 0, 17, 0, 0, 0, 1, 0x67, 0x42, 0, 0x1E, 1, 0, 0, 0, 1, 0x68, (byte)0xCE, 0x3C, (byte)0x80}));
		packet.getH264CodecConfigInfo(track);
		assertArrayEquals(new byte[] {0, 0, 0, 5, 0x67, 0x42, 0, 0x1E, 1, 0, 0, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80}, packet.toArray());
	}

	// a STUN message whose username is padded to four bytes: the attributes after it are parsed, and its fingerprint is checked
	@Test
	public void stunAttributesAfterAPaddedValueAreParsedAndChecked()
	{
		STUNMessage message = new STUNMessage(STUNMessage.STUN_BINDING_REQUEST, new byte[12]);
		message.addAttributeUsername("user1");
		message.addAttributePriority(7);
		message.addAttributeFingerprint();
		byte[] bytes = message.serialize();

		List<Integer> types = new ArrayList<Integer>();
		for (STUNMessageAttribute attribute : STUNMessage.parseSTUNMessage(bytes, 0, bytes.length).getAttributes())
			types.add(attribute.getType());
		assertEquals(List.of(STUNMessage.STUN_ATTR_USERNAME, STUNMessage.STUN_ATTR_PRIORITY, STUNMessage.STUN_ATTR_FINGERPRINT), types);
		assertTrue(STUNMessage.isSTUNMessageValid(bytes, 0, bytes.length, ""));
		bytes[bytes.length - 1] ^= 1;
		assertFalse(STUNMessage.isSTUNMessageValid(bytes, 0, bytes.length, ""));
	}

	// JSON stream settings with a number for the UDP managed delivery delay and count set both (the setting names are hidden, so "")
	@Test
	public void jsonUDPManagedDeliverySettingsAreRead() throws Exception
	{
		RTPStreamContext context = new RTPStreamContext();
		context.loadSettings(new JSON("{\"\": 250}"));
		assertEquals(250, context.udpManagedDeliveryDelay.get(0).intValue());
		assertEquals(250, context.udpManagedDeliveryCount.get(0).intValue());
	}
}
