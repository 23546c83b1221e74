/*
 * Tests that the player of a stream type built from MediaStreamRecord and MediaStreamFilePlay
 * turns a played name into a playlist item read by the reader registered for the name's extension.
 * The setup builds a host with a file URL storage path, registers TestReader under "mp4" and takes
 * the player of a clientless stream. TestReader records the arguments of init and open in a static
 * list and reports a 90000 duration, which the test expects length() to give as 90.0. The second
 * test traces how the reset argument of setName grows or replaces the playlist, and checks that a
 * name reaching outside storage adds nothing.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class MediaStreamFilePlayTest
{
	// a reader of a 90 s file: says what it was asked
	public static class TestReader implements IMediaReader
	{
		static final List<String> events = new ArrayList<String>();
		/**
		 * Set by open and cleared by close, so isOpen reflects the reader's state.
		 */
		boolean open = false;
		public void init(IApplicationInstance appInstance, IMediaStream stream, String type, String basePath, String name) { events.add("init:" + type + ":" + basePath + ":" + name); }
		public void open(String basePath, String name) { events.add("open:" + basePath + ":" + name); open = true; }
		public void close() { open = false; }
		public boolean isOpen() { return open; }
		/**
		 * With this value the test expects length() to report 90.0, so the player turns this
		 * duration into seconds.
		 */
		public long getDuration() { return 90000; }
		public void setProperties(WMSProperties props) {}
		public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {}
		public List getMetadata() { return null; }
		public void rewind() {}
		public PlaylistSeekResult seek(long newTimecode, int exactPreSeek) { return null; }
		public IMediaReaderStreamPosition getStreamPosition() { return null; }
		public void setStreamPosition(IMediaReaderStreamPosition streamPos) {}
		public void startPlayback() {}
		public int writeGeneratedKeyFrame(IMediaStream s, OutputStream o, AMFObj p, AMFObj v, AMFObj a, PlaylistCursor c, PlaylistWriteControl w, PlaylistReaderWriteResults r, long[] cid, FastPlaySettings f, boolean k) { return 0; }
		public int writePackets(IMediaStream s, OutputStream o, AMFObj p, AMFObj v, AMFObj a, PlaylistCursor c, PlaylistWriteControl w, PlaylistReaderWriteResults r, long[] cid, FastPlaySettings f, boolean d) { return 0; }
		public long getLength() { return 0; }
		public String getPath() { return null; }
		public String getMediaExtension() { return null; }
		public int sendZeroLengthPacket(int id, int type, boolean abs, IMediaStream s, OutputStream o, AMFObj p, PlaylistCursor c, PlaylistWriteControl w, PlaylistReaderWriteResults r, long[] cid, boolean a) { return 0; }
		public int writePackets(List<AMFPacket> out, PlaylistCursor c, PlaylistWriteControl w, PlaylistReaderWriteResults r, long[] cid, FastPlaySettings f) { return 0; }
	}

	/**
	 * Set by the setup to the player of a fresh stream for each test.
	 */
	MediaStreamFilePlay play;

	@Before
	public void vodStream()
	{
		// The event list is static and outlives each test, so it is emptied before a new stream is
		// made.
		TestReader.events.clear();
		// the storage path carries the file URL's scheme: the prefix pathToFileURL adds is a hidden string here
		StreamTestHost host = new StreamTestHost("file:/data/content");
		// Type "default" pairs MediaStreamRecord as the stream class with MediaStreamFilePlay as
		// its player class.
		host.addStreamType("default", MediaStreamRecord.class, MediaStreamFilePlay.class);
		host.mediaReaders.getMediaReaderDefs().put("mp4", new MediaReaderItem("mp4", TestReader.class.getName()));
		IMediaStream stream = host.streams.getStreamClientless(1, "default");
		// The cast holds because the stream was made from the "default" type, whose play class is
		// MediaStreamFilePlay.
		play = (MediaStreamFilePlay)stream.getPlayer();
	}

	// The VOD stream type (classes by name) plays a file: the name becomes a playlist node, read by the reader of its extension from the storage path
	@Test
	public void playedNameIsReadByTheReaderOfItsExtension()
	{
		// The third argument selects the reader by extension and the last, 1, resets the playlist;
		// init then receives type mp4, the storage path as base path and the bare name.
		play.setName("clip", null, "mp4", "", 0, -1, 1);

		assertEquals(1, play.getPlaylist().size());
		assertEquals(90.0, play.length(), 0.0);
		// Exactly two events show that one reader was made and opened once for the single item.
		assertEquals(List.of("init:mp4:file:/data/content:clip", "open:file:/data/content:clip"), TestReader.events);
	}

	// a play without reset (0) queues after the playing item, a reset play (1) starts a new list; a name outside the storage path is refused
	@Test
	public void resetStartsNewPlaylistAndNamesStayInStorage()
	{
		play.setName("clip", null, "mp4", "", 0, -1, 1);
		// Reset 0 queues clip2 behind clip, so the list grows from 1 to 2.
		play.setName("clip2", null, "mp4", "", 0, -1, 0);
		assertEquals(2, play.getPlaylist().size());
		// Reset 1 drops both queued items and starts over with clip3 alone.
		play.setName("clip3", null, "mp4", "", 0, -1, 1);
		assertEquals(1, play.getPlaylist().size());
		assertEquals("clip3", play.getPlaylist().get(0).getName());

		// Even without reset, a name leading out of the storage path is refused, so the list keeps
		// its single clip3 item.
		play.setName("../secret", null, "mp4", "", 0, -1, 0);
		assertEquals(1, play.getPlaylist().size());
	}
}
