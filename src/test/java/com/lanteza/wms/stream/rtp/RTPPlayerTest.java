package com.lanteza.wms.stream.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerBase;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEGTS;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2250MP3;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Before;
import org.junit.Test;

public class RTPPlayerTest
{
	// records what the player hands the track's packetizer
	static class RecordingPacketizer extends RTPPacketizerBase
	{
		/**
		 * Entries are "type:timecode" for each packet and "flush" for each flush, in call order,
		 * so one list shows what each pass sent and where it flushed.
		 */
		final List<String> sent = new ArrayList<String>();
		/**
		 * Returns 1 and advances the sequence inherited from RTPPacketizerBase for every packet
		 * handed in.
		 */
		public int handleAMFPacket(OutputStream out, IMediaStream src, RTPTrack track, AMFPacket packet, long timecode) { sent.add(packet.getType() + ":" + timecode); sequence++; return 1; }
		public int flushPackets(OutputStream out, IMediaStream src, RTPTrack track) { sent.add("flush"); return 0; }
		public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream src, AMFPacket video, AMFPacket audio, int tcIn, int tcOut) { return null; }
	}

	static class LiveSource extends MediaStreamDisconnected
	{
		final List<AMFPacket> packets = new ArrayList<AMFPacket>();
		/**
		 * Returns a copy, so packets a test adds later show up only in later calls, never in a
		 * list already returned.
		 */
		public List<AMFPacket> getPlayPackets() { return new ArrayList<AMFPacket>(packets); }
		/**
		 * Treats the first packet as the last key frame; with an empty list this throws
		 * IndexOutOfBoundsException.
		 */
		public AMFPacket getLastKeyFrame() { return packets.get(0); }
	}

	StreamTestHost host;
	RTPStream rtpStream;
	MediaStreamRTPPlay play;
	/**
	 * Fresh recorders for each test, since JUnit 4 makes a new instance of the class per test
	 * method.
	 */
	RecordingPacketizer video = new RecordingPacketizer();
	RecordingPacketizer audio = new RecordingPacketizer();

	@Before
	public void setUpSession()
	{
		host = new StreamTestHost("/tmp");
		host.addStreamType("rtp", MediaStreamDisconnected.class, MediaStreamRTPPlay.class);
		IMediaStream stream = host.streams.getStreamClientless(1, "rtp");
		rtpStream = new RTPStream(null, "1");
		rtpStream.setStreamName("cam");
		// Type 9 is the video track and 8 the audio track, the same numbers packet() uses as
		// packet types, so each packet lands in the recorder of its kind.
		addTrack("trackID=1", 9, video);
		addTrack("trackID=2", 8, audio);
		stream.setRTPStream(rtpStream);
		// what the RTSP PLAY does to the session before the player runs
		setField("paused", false);
		play = (MediaStreamRTPPlay)stream.getPlayer();
		play.getInternalPlayer().setLock(rtpStream.getStreamLock());
	}

	void addTrack(String id, int type, RecordingPacketizer packetizer)
	{
		RTPTrack track = new RTPTrack(id);
		rtpStream.addTrack(track);
		track.setTrackType(type);
		track.setRTPPacketizer(packetizer);
	}

	/**
	 * Builds a two-byte packet; seq is what the RTP target sequence setters are matched against,
	 * and the absolute timecode is what the recorder logs.
	 */
	static AMFPacket packet(int type, long seq, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 2);
		packet.addData(new byte[]{0x27, 0x01}, 0, 2);
		packet.setSeq(seq);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// An RTSP play of a live stream, through the stream's RTP play class made by class name: the player starts at the packets
	// the RTP-Info named, hands each to its track's packetizer and, on the next pass, only what came since
	@Test
	public void livePlayStartsAtRTPInfoPacketsAndSendsOnlyNewOnes()
	{
		LiveSource source = new LiveSource();
		host.streams.setStreamName(source, "cam");
		source.packets.add(packet(9, 1, 0));
		source.packets.add(packet(8, 2, 10));
		source.packets.add(packet(9, 3, 40));
		source.packets.add(packet(8, 4, 33));
		rtpStream.setLive(true);
		// Of the four packets, video seq 3 (timecode 40) and audio seq 4 (timecode 33) are the
		// targets, so the earlier video at 0 and audio at 10 are never sent.
		play.setRTPTargetVideoPacketSeq(3);
		play.setRTPTargetAudioPacketSeq(4);

		play.play(null, null, null, null, new long[8]);
		assertEquals(List.of("9:40", "flush"), video.sent);
		assertEquals(List.of("8:33", "flush"), audio.sent);
		assertEquals(2, play.getInternalPlayer().getNextVideoSequence());

		// This is the only packet newer than the first pass, so the second pass sends just 9:80,
		// and the audio track, with nothing new, records not even a flush.
		source.packets.add(packet(9, 5, 80));
		play.play(null, null, null, null, new long[8]);
		assertEquals(List.of("9:40", "flush", "9:80", "flush"), video.sent);
		assertEquals(2, audio.sent.size());
	}

	// VOD packets go out in real time from the play start, the rest stays read ahead; a resume (throttling reset) sends on from there
	@Test
	public void vodPlayIsPacedFromThePlayStart()
	{
		final List<AMFPacket> file = new ArrayList<AMFPacket>(List.of(packet(9, 0, 0), packet(8, 0, 20), packet(9, 0, 5000)));
		// The proxied reader answers only the six-argument writePackets: it moves packets into the
		// list in argument 0 while their timecode is below the max timecode of the
		// PlaylistWriteControl in argument 2; every other call returns null.
		IMediaReader reader = (IMediaReader)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaReader.class}, (p, m, a) -> {
			if (!m.getName().equals("writePackets") || a.length != 6)
				return null;
			long maxTC = ((PlaylistWriteControl)a[2]).getMaxTC();
			while (!file.isEmpty() && file.get(0).getAbsTimecode() < maxTC)
				((List<AMFPacket>)a[0]).add(file.remove(0));
			return 0;
		});
		rtpStream.setLive(false);
		// Placed into RTPStream's private mediaReader field by reflection.
		setField("mediaReader", reader);

		// The first pass sends only the packet at 0; the audio at 20 was read but is held back, so
		// it and the one at 5000 are the two packets waiting read ahead.
		play.play(null, null, null, null, new long[8]);
		assertEquals(List.of("9:0", "flush"), video.sent);
		assertTrue(audio.sent.isEmpty());
		assertEquals(0, rtpStream.getVODLastTimeTC());
		assertEquals(2, play.getInternalPlayer().peekVODPackets(rtpStream, 6000).size());

		// Resetting the throttling to 5000 lets the next pass send the held audio at 20 and the
		// video at 5000, after which nothing is left read ahead.
		play.getInternalPlayer().resetVODThrottling(5000);
		play.play(null, null, null, null, new long[8]);
		assertEquals(List.of("9:0", "flush", "9:5000", "flush"), video.sent);
		assertEquals(List.of("8:20", "flush"), audio.sent);
		assertTrue(play.getInternalPlayer().peekVODPackets(rtpStream, 1000).isEmpty());
	}

	/**
	 * Builds a track that sends '$'-framed over the RTSP connection with a 90 kHz clock, on a
	 * stream that is given an RTPSession with id "1".
	 */
	RTPTrack interleavedTrack(String id)
	{
		RTPTrack track = new RTPTrack(id);
		rtpStream.addTrack(track);
		rtpStream.setSession(new RTPSession("1"));
		track.setInterleaved(true);
		track.setTimescale(90000);
		return track;
	}

	// An MPEG-TS packetizer with one TS packet per block queues the PAT/PMT of its first packet on the stream's transport track
	@Test
	public void mpegtsSendsPATOnTransportTrack()
	{
		RTPTrack transport = interleavedTrack(JSON.getChars("", 51 * 45));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The instance initializer of the anonymous subclass sets mpegtsPacketsPerBlock to 1, so
		// each block holds a single TS packet.
		new RTPPacketizerMPEGTS() {{ mpegtsPacketsPerBlock = 1; }}.handleAMFPacket(out, null, transport, packet(8, 1, 0), 0);
		byte[] sent = out.toByteArray();
		// Byte 0 is the '$' marker and bytes 1 to 3 are channel and length, so the TS sync byte
		// 0x47 is read at byte 4 and the 13-bit PID from the low 5 bits of byte 5 with byte 6.
		assertEquals('$', sent[0]);
		assertEquals(0x47, sent[4]);	// the PAT's TS packet, PID 0
		assertEquals(0, ((sent[5] & 0x1f) << 8) | (sent[6] & 0xff));
	}

	// An MP3 frame larger than one RTP packet goes out in fragments whose payload header (RFC 2250) holds each one's offset
	@Test
	public void mp3FragmentsCarryTheirOffset()
	{
		RTPTrack track = interleavedTrack("trackID=3");
		// The 4 + 6 byte limit is small enough that the 13-byte frame goes out in more than one
		// packet.
		RTPPacketizerRFC2250MP3 mp3 = new RTPPacketizerRFC2250MP3() {{ maxPacketSize = 4 + 6; }};
		mp3.init(host.appInstance, null);
		AMFPacket frame = new AMFPacket(8, 1, 13);
		frame.addData(new byte[]{0x2f, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, 0, 13);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mp3.handleAMFPacket(out, null, track, frame, 0);
		List<Integer> offsets = new ArrayList<Integer>();
		byte[] sent = out.toByteArray();
		// Walks the interleaved frames: each is '$', a channel byte and a 16-bit length, so the
		// next frame starts 4 + length bytes on.
		for (int pos = 0; pos < sent.length; pos += 4 + (((sent[pos + 2] & 0xff) << 8) | (sent[pos + 3] & 0xff)))
			if ((sent[pos + 5] & 0x7f) == 14)
				offsets.add(((sent[pos + 4 + 14] & 0xff) << 8) | (sent[pos + 4 + 15] & 0xff));
		assertEquals(List.of(0, 6), offsets);
	}

	// A SAP listener whose group cannot be joined (not a multicast address) ends instead of spinning on the missing socket
	@Test
	public void sapListenerEndsWhenItsSocketCannotOpen() throws InterruptedException
	{
		RTPSAPListener sap = new RTPSAPListener();
		sap.setPort(0);
		sap.setAddress("127.0.0.1");
		// Daemon, so a thread that never ends cannot keep the JVM alive after the test.
		sap.setDaemon(true);
		sap.start();
		// Waits up to two seconds for the thread to end on its own; ended is read before quit(),
		// so quitting cannot make the test pass.
		sap.join(2000);
		boolean ended = !sap.isAlive();
		sap.quit();
		assertTrue(ended);
	}

	// An RTSP request tunnelled over HTTP POST in two-character base64 chunks reaches the RTSP handling once it is whole
	@Test
	public void tunnelledRequestSplitIntoShortPostChunksArrivesWhole()
	{
		final List<Object> requests = new ArrayList<Object>();
		// getRTSPRequestValidator returns a validator that records each request and returns false,
		// getName returns "v", and every other call returns null.
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IVHost.class},
			(p, m, a) -> m.getName().equals("getRTSPRequestValidator") ? (IVHostRTSPRequestValidator)r -> { requests.add(r); return false; } : m.getName().equals("getName") ? "v" : null);
		final RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "rtsp");
		IoSession getSession = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IoSession.class},
			(p, m, a) -> m.getName().equals("getAttribute") ? sessionInfo : null);
		IoSession postSession = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IoSession.class},
			(p, m, a) -> m.getName().equals("hashCode") ? (Object)1 : m.getName().equals("equals") ? (Object)(p == a[0]) : null);
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(new RTPContext(vhost), "s1");
		tunnel.setResponseSession(getSession);

		// The 31 request bytes encode to 44 base64 characters, so 22 POSTs of two characters each
		// follow.
		String encoded = Base64.encodeBytes("OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes());
		for (int i = 0; i < encoded.length(); i += 2)
		{
			RtmpRequestMessage post = new RtmpRequestMessage(sessionInfo, "v", 33, false);
			byte[] chunk = encoded.substring(i, i + 2).getBytes();
			post.setBody(ByteBuffer.wrap(chunk));
			post.setContentLength(chunk.length);
			// Only the first POST passes true as the last argument.
			tunnel.handleMessage(postSession, post, null, i == 0);
		}
		assertEquals(1, requests.size());
	}

	void setField(String name, Object value)
	{
		try
		{
			// Any failure, such as a renamed field, is rethrown unchecked so the test stops at
			// once.
			java.lang.reflect.Field field = RTPStream.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(rtpStream, value);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
