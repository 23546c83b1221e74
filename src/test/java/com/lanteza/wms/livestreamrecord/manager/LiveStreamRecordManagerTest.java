/*
 * Tests the live-stream recording manager and two helpers around it using proxy instances, streams
 * and recorders. The first test runs one stream name through start, a replacing start, split and
 * stop while an Events listener logs each callback in order. Next, the file-version delegate turns
 * a recorder's stream name, start time and segment number into file names in a temporary folder.
 * Last, the media-writer recorder is checked for its base directory and for opening and closing a
 * writer built from the vhost's list.
 */
package com.lanteza.wms.livestreamrecord.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMediaWriter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveStreamRecordManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// an application instance with no streams published yet
	static IApplicationInstance appInstance()
	{
		return appInstance(new WMSProperties());
	}

	static IApplicationInstance appInstance(final WMSProperties recorderProps)
	{
		// Both property methods return recorderProps and all other calls return null. hashCode and
		// equals get identity behaviour because a null hashCode would throw and a second proxy
		// must not match this one.
		return (IApplicationInstance)Proxy.newProxyInstance(LiveStreamRecordManagerTest.class.getClassLoader(), new Class<?>[]{IApplicationInstance.class}, (p, m, a) -> {
			switch (m.getName())
			{
				case "getStreamRecorderProperties": return recorderProps;
				case "getProperties": return recorderProps;
				case "getContextStr": return "live/_definst_";
				// the manager keys its recorder maps by instance: identity equality
				case "hashCode": return System.identityHashCode(p);
				case "equals": return p == a[0];
				default: return null;
			}
		});
	}

	static class Events implements IStreamRecorderActionNotify
	{
		/**
		 * Each callback appends a label, so the list shows order and count; only create carries
		 * the stream name.
		 */
		List<String> events = new ArrayList<String>();
		public void onCreateRecorder(IStreamRecorder r) { events.add("create:"+r.getStreamName()); }
		public void onStartRecorder(IStreamRecorder r) { events.add("start"); }
		public void onSplitRecorder(IStreamRecorder r) { events.add("split"); }
		public void onSwitchRecorder(IStreamRecorder r, IMediaStream s) { events.add("switch"); }
		public void onStopRecorder(IStreamRecorder r) { events.add("stop"); }
		public void onSegmentStart(IStreamRecorder r) { events.add("segmentStart"); }
		public void onSegmentEnd(IStreamRecorder r) { events.add("segmentEnd"); }
	}

	// The vhost's manager keeps a recorder per instance and stream; it waits for an unpublished stream, a new start replaces it
	@Test
	public void managerStartsWaitsReplacesAndStops()
	{
		IApplicationInstance app = appInstance();
		LiveStreamRecordManager manager = new LiveStreamRecordManager();
		manager.init(null);

		StreamRecorderParameters params = new StreamRecorderParameters(app);
		Events first = new Events();
		params.notifyListener = first;
		manager.startRecording(app, "cam1", params);

		IStreamRecorder recorder = manager.getRecorder(app, "cam1");
		// Only create has fired; with cam1 unpublished the recorder holds no stream.
		assertEquals(List.of("create:cam1"), first.events);
		assertNull(recorder.getStream());
		assertSame(recorder, manager.getRecordersMap(app).get("cam1"));
		// A different instance proxy is a different key, even for the same stream name.
		assertNull(manager.getRecorder(appInstance(), "cam1"));

		StreamRecorderParameters params2 = new StreamRecorderParameters(app);
		Events second = new Events();
		params2.notifyListener = second;
		// A second start for the same instance and name stops the old recorder, reported to its
		// own listener, and puts a new one in its place, leaving one recorder in the list.
		manager.startRecording(app, "cam1", params2);
		assertEquals(List.of("create:cam1", "stop"), first.events);
		assertNotSame(recorder, manager.getRecorder(app, "cam1"));
		assertEquals(1, manager.getRecordersList(app).size());

		manager.splitRecording(app, "cam1");
		manager.stopRecording(app, "cam1");
		// The new listener sees its own create, then split and stop; stop also removes the
		// recorder from the instance's map.
		assertEquals(List.of("create:cam1", "split", "stop"), second.events);
		assertTrue(manager.getRecordersMap(app).isEmpty());
	}

	static IStreamRecorder recorder(final String baseFilePath, final boolean versionFile)
	{
		// A fixed start time and segment number 2 make the generated names predictable;
		// versionFile decides whether a taken name gets a counter.
		final DateTime start = new DateTime(2020, 5, 17, 13, 4, 5, 6);
		return (IStreamRecorder)Proxy.newProxyInstance(LiveStreamRecordManagerTest.class.getClassLoader(), new Class<?>[]{IStreamRecorder.class}, (p, m, a) -> {
			switch (m.getName())
			{
				case "getBaseFilePath": return baseFilePath;
				case "getStreamName": return "cam1";
				case "getStartTime": return start;
				case "getSegmentNumber": return 2;
				case "isVersionFile": return versionFile;
				default: return null;
			}
		});
	}

	// segment names come from the template; with versioning a taken name gets a counter, the base file's extension is kept
	@Test
	public void segmentFileNamesAndVersioning() throws Exception
	{
		String base = new File(tmp.getRoot(), "cam1.mp4").getAbsolutePath();
		StreamRecorderFileVersionDelegate delegate = new StreamRecorderFileVersionDelegate();

		// Default template: stream name, start time down to milliseconds and segment number,
		// placed in the base file's directory with its .mp4 extension.
		assertEquals(new File(tmp.getRoot(), "cam1_2020-05-17-13.04.05.006_2.mp4").getAbsolutePath(), delegate.getFilename(recorder(base, true)));

		delegate.setFileTemplate("${StreamName}-part${SegmentNumber}.flv");
		File first = new File(delegate.getFilename(recorder(base, true)));
		// The template's .flv extension is replaced by the base file's .mp4.
		assertEquals("cam1-part2.mp4", first.getName());
		assertTrue(first.createNewFile());
		// Once the file exists, versioning inserts _0 before the extension, while a recorder
		// without versioning gets the taken name again.
		assertEquals("cam1-part2_0.mp4", new File(delegate.getFilename(recorder(base, true))).getName());
		assertEquals("cam1-part2.mp4", new File(delegate.getFilename(recorder(base, false))).getName());
	}

	// with a base directory configured, a plain file name (no directory) is recorded into that directory
	@Test
	public void baseDirectoryTakesAPlainFileName()
	{
		WMSProperties props = new WMSProperties();
		// the recorder's property names are hidden strings, so one value stands for all of them: base directory "true",
		// which also turns on simple file versioning (the other version delegate needs a hidden date pattern)
		props.put("", "true");
		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter();
		recorder.init(appInstance(props));
		recorder.setFilePath("cam1.mp4");
		// The plain file name is joined to the configured directory with the platform separator.
		assertEquals("true" + File.separator + "cam1.mp4", recorder.getFilePath());
	}

	public static class RecordingWriter implements IMediaWriter
	{
		/**
		 * Static because the writer is built from its class name, so the test sees its calls only
		 * through this shared list, which has to be cleared before each use.
		 */
		static List<String> writes = new ArrayList<String>();
		/**
		 * Logs each writePackets call as new or continued, plus final on a last write; every other
		 * member is an empty stub.
		 */
		public void writePackets(List a, List v, List d, List at, List vt, List dt, List misc, boolean newFile, boolean finalWrite) { writes.add((newFile ? "new" : "continued") + (finalWrite ? ",final" : "")); }
		public void setMediaWriterItem(MediaWriterItem item) { }
		public void setParent(IMediaStream stream) { }
		public Map getExtraMetadata() { return null; }
		public void setExtraMetadata(Map metaData) { }
		public boolean isVersionFile() { return false; }
		public void setVersionFile(boolean versionFile) { }
		public void putMetaData(String name, AMFData value) { }
		public boolean isWaitForVideoKeyFrame() { return false; }
		public void setWaitForVideoKeyFrame(boolean wait) { }
		public long getDuration() { return 0; }
		public boolean isRecordData() { return false; }
		public void setRecordData(boolean recordData) { }
		public boolean isRecordOnMetaData() { return false; }
		public void setRecordOnMetaData(boolean recordOnMetaData) { }
	}

	static Object proxy(Class<?> type, Map<String, Object> answers)
	{
		// Unlike the other proxies, this one returns null for anything not in the map, so an
		// unanswered method with a primitive result would throw; Map.of also takes no null values.
		return Proxy.newProxyInstance(LiveStreamRecordManagerTest.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> answers.get(m.getName()));
	}

	// the media-writer recorder opens the vhost's writer of its type and runs; on stop it closes the file it began
	@Test
	public void mediaWriterRecorderStartsAndClosesItsFile()
	{
		MediaWriterList writers = new MediaWriterList();
		writers.getMediaWriterDefs().put("mp4", new MediaWriterItem("mp4", RecordingWriter.class.getName()));
		IVHost vhost = (IVHost)proxy(IVHost.class, Map.of("getMediaWriters", writers));
		IApplicationInstance app = (IApplicationInstance)proxy(IApplicationInstance.class, Map.of("getVHost", vhost, "getDvrProperties", new WMSProperties()));
		// The stream supplies the file to write, and the recorder's file path must become its
		// absolute path.
		IMediaStream stream = (IMediaStream)proxy(IMediaStream.class, Map.of("getStreams", new MediaStreamMap(app), "getStreamFileForWrite", new File(tmp.getRoot(), "cam1.mp4")));

		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter();
		recorder.setMediaWriterType("mp4");
		RecordingWriter.writes.clear();
		recorder.startRecording(stream, false);
		assertEquals(new File(tmp.getRoot(), "cam1.mp4").getAbsolutePath(), recorder.getFilePath());
		recorder.stopRecording();
		// A single write both opens a new file and is final, made when recording stops.
		assertEquals(List.of("new,final"), RecordingWriter.writes);
	}
}
