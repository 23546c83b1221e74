package com.lanteza.wms.livestreamrecord.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMediaWriter;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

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
		assertEquals(List.of("create:cam1"), first.events);
		assertNull(recorder.getStream());
		assertSame(recorder, manager.getRecordersMap(app).get("cam1"));
		assertNull(manager.getRecorder(appInstance(), "cam1"));

		StreamRecorderParameters params2 = new StreamRecorderParameters(app);
		Events second = new Events();
		params2.notifyListener = second;
		manager.startRecording(app, "cam1", params2);
		assertEquals(List.of("create:cam1", "stop"), first.events);
		assertNotSame(recorder, manager.getRecorder(app, "cam1"));
		assertEquals(1, manager.getRecordersList(app).size());

		manager.splitRecording(app, "cam1");
		manager.stopRecording(app, "cam1");
		assertEquals(List.of("create:cam1", "split", "stop"), second.events);
		assertTrue(manager.getRecordersMap(app).isEmpty());
	}

	static IStreamRecorder recorder(final String baseFilePath, final boolean versionFile)
	{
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

		assertEquals(new File(tmp.getRoot(), "cam1_2020-05-17-13.04.05.006_2.mp4").getAbsolutePath(), delegate.getFilename(recorder(base, true)));

		delegate.setFileTemplate("${StreamName}-part${SegmentNumber}.flv");
		File first = new File(delegate.getFilename(recorder(base, true)));
		assertEquals("cam1-part2.mp4", first.getName());
		assertTrue(first.createNewFile());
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
		assertEquals("true" + File.separator + "cam1.mp4", recorder.getFilePath());
	}
}
