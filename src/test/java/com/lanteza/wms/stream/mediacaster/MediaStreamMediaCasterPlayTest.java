package com.lanteza.wms.stream.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasic;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasicRTSPWorker;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.stream.live.MediaStreamLive;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class MediaStreamMediaCasterPlayTest
{
	public static class TestCaster extends MediaCaster
	{
		static final List<String> events = new ArrayList<String>();
		public void registerPlayer(IMediaStreamPlay play) { events.add("register:" + getMediaCasterId() + ":" + play.getParent().getName()); }
		public void unregisterPlayer(IMediaStreamPlay play) { events.add("unregister:" + play.getParent().getName()); }
		public boolean doWatchdogInternal() { return false; }
		public void shutdown(boolean wait) {}
		public void resetStreamTimecodes() {}
		public void sessionOpened(IoSession session) {}
		public void sessionClosed(IoSession session) {}
	}

	// The player of a pulled stream type (classes by name) registers with the application's media caster map, which makes
	// the caster of the stream's media caster type by class name, and leaves it on close
	@Test
	public void playerRegistersWithCasterMadeByClassName()
	{
		TestCaster.events.clear();
		StreamTestHost host = new StreamTestHost("/tmp");
		host.answers.put("getClientsLockObj", new WMSReentrantReadWriteLock());
		MediaCasterStreamMap casterStreams = new MediaCasterStreamMap(host.appInstance);
		host.answers.put("getMediaCasterStreams", casterStreams);
		host.addStreamType("rtp", MediaStreamLive.class, MediaStreamMediaCasterPlay.class);
		// the play class's default media caster type name is a hidden string here
		host.mediaCasters.getMediaCasterDefs().put("", new MediaCasterItem("", "rtp", TestCaster.class.getName()));

		IMediaStream stream = host.streams.getStreamClientless(1, "rtp");
		stream.setPlay(true);
		stream.setName("cam.sdp");
		MediaStreamMediaCasterPlay play = (MediaStreamMediaCasterPlay)stream.getPlayer();
		play.startPlay();
		assertEquals(List.of("register:cam.sdp:cam.sdp"), TestCaster.events);
		assertTrue(casterStreams.getMediaCaster("cam.sdp").getMediaCaster() instanceof TestCaster);

		play.close();
		assertEquals(List.of("register:cam.sdp:cam.sdp", "unregister:cam.sdp"), TestCaster.events);
	}

	// An RTSP message that arrives while another thread drains the worker's buffer queue (here held up by the worker's
	// lock, as a ping or idle check holds it) is left in the queue for that thread, not decoded at once as no buffer
	@Test
	public void rtspMessageArrivingDuringDrainIsLeftToTheDrainingThread() throws Exception
	{
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(
			new RTPSessionDescriptionDataProviderBasic(), new StreamTestHost("/tmp").appInstance, null);
		worker.setRTPRequestTransportMode(1);
		List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread first = messageThread(worker, "RTSP/1.0 200 OK\r\n", errors);
		Thread second = messageThread(worker, "CSeq: 1\r\n\r\n", errors);
		synchronized(worker)
		{
			first.start();
			while (first.getState() != Thread.State.BLOCKED)
				Thread.sleep(1);
			second.start();
			while (second.getState() != Thread.State.BLOCKED && second.isAlive())
				Thread.sleep(1);
		}
		first.join();
		second.join();
		assertEquals(List.of(), errors);
	}

	private static Thread messageThread(RTPSessionDescriptionDataProviderBasicRTSPWorker worker, String text, List<Throwable> errors)
	{
		return new Thread(() -> {
			try { worker.onMessage(null, ByteBuffer.wrap(text.getBytes())); }
			catch (Throwable t) { errors.add(t); }
		});
	}
}
