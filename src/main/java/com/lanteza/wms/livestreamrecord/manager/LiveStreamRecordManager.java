/*
 * Each startRecording registers the recorder under the instance and name, stopping any recorder it
 * replaces, and ensures one StreamListener for the instance. It then starts the recorder at once
 * if the stream exists. Otherwise the listener's onPublish later reaches streamPublished, which
 * starts or switches it. The maps are changed only while holding this object's lock, and recorder
 * calls run outside it.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream recorders of a vhost, per application instance and stream name. A recorder asked for a
 * stream that is not published yet waits: the manager listens to the instance's streams and starts
 * (or switches) the recorder when a stream of that name is published.
 */
public class LiveStreamRecordManager implements ILiveStreamRecordManager
{
	private static final Class<LiveStreamRecordManager> logClass = LiveStreamRecordManager.class;

	private IVHost vhost = null;
	/**
	 * LinkedHashMap per instance keeps recorders in start order; an instance's map is removed when
	 * its last recorder stops.
	 */
	private final Map<IApplicationInstance, Map<String, IStreamRecorder>> recorders = new HashMap<IApplicationInstance, Map<String, IStreamRecorder>>();
	/**
	 * One listener per instance, added by watchStreams and guarded by this object's lock like
	 * recorders.
	 */
	private final Map<IApplicationInstance, StreamListener> streamListeners = new HashMap<IApplicationInstance, StreamListener>();

	/**
	 * Watches the streams of one application instance for the publishing of recorded stream names.
	 */
	class StreamListener implements IMediaStreamNotify, IMediaStreamActionNotify
	{
		private IApplicationInstance appInstance = null;

		StreamListener(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		@Override
		public void onMediaStreamCreate(IMediaStream stream)
		{
			// Hooks each stream created later so its publish events arrive; streams that existed
			// earlier are hooked by watchStreams.
			stream.addClientListener(this);
		}

		@Override
		public void onMediaStreamDestroy(IMediaStream stream)
		{
			stream.removeClientListener(this);
		}

		@Override
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			streamPublished(appInstance, stream, streamName);
		}

		@Override
		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
		}

		@Override
		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
		}

		@Override
		public void onPause(IMediaStream stream, boolean isPause, double location)
		{
		}

		@Override
		public void onSeek(IMediaStream stream, double location)
		{
		}

		@Override
		public void onStop(IMediaStream stream)
		{
		}
	}

	public LiveStreamRecordManager()
	{
	}

	@Override
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return this.vhost;
	}

	@Override
	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters params)
	{
		IStreamRecorder oldRecorder = null;
		// Built outside the lock; only the map update and listener setup need it.
		IStreamRecorder recorder = new StreamRecorder(appInstance, streamName, params);
		synchronized(this)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			if (appRecorders == null)
			{
				appRecorders = new LinkedHashMap<String, IStreamRecorder>();
				recorders.put(appInstance, appRecorders);
			}
			// put returns the recorder that held this name, if any, so a second start with the
			// same name replaces it.
			oldRecorder = appRecorders.put(streamName, recorder);
			// Inside the lock because it checks and then adds to streamListeners.
			watchStreams(appInstance);
		}

		// a new start replaces the recording running under the same name
		if (oldRecorder != null)
			oldRecorder.stopRecorder();

		// Created before a stream is set, whether the stream is already published or not.
		recorder.createRecorder();

		IMediaStream stream = findPublishedStream(appInstance, streamName);
		if (stream != null)
		{
			recorder.setStream(stream);
			recorder.startRecorder();
		}
		else
			WMSLoggerFactory.getLogger(logClass).info("LiveStreamRecordManager.startRecording["+appInstance.getContextStr()+"/"+streamName+"]: waiting for the stream to be published");
	}

	private final void watchStreams(IApplicationInstance appInstance)
	{
		// Already watching this instance; a second recorder needs no second listener.
		if (streamListeners.containsKey(appInstance))
			return;
		StreamListener listener = new StreamListener(appInstance);
		streamListeners.put(appInstance, listener);
		appInstance.addMediaStreamListener(listener);
		MediaStreamMap streams = appInstance.getStreams();
		if (streams != null)
		{
			for (IMediaStream stream : streams.getStreams())
				stream.addClientListener(listener);
		}
	}

	private final IMediaStream findPublishedStream(IApplicationInstance appInstance, String streamName)
	{
		// A null stream map or an unknown name gives null, which leaves the recorder waiting.
		MediaStreamMap streams = appInstance.getStreams();
		if (streams == null)
			return null;
		return streams.getStream(streamName);
	}

	protected void streamPublished(IApplicationInstance appInstance, IMediaStream stream, String streamName)
	{
		// Only the lookup is locked; a name with no recorder is ignored.
		IStreamRecorder recorder = getRecorder(appInstance, streamName);
		if (recorder == null)
			return;

		IMediaStream current = recorder.getStream();
		// No stream yet means the recorder was waiting, so it is given this stream and started.
		if (current == null)
		{
			recorder.setStream(stream);
			recorder.startRecorder();
		}
		else if (current != stream)
			recorder.switchRecorder(stream);
	}

	@Override
	public void stopRecording(IApplicationInstance appInstance, String streamName)
	{
		IStreamRecorder recorder = null;
		synchronized(this)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			if (appRecorders != null)
			{
				// Removed under the lock but stopped after it, so recorder work does not hold the
				// manager lock.
				recorder = appRecorders.remove(streamName);
				if (appRecorders.isEmpty())
					recorders.remove(appInstance);
			}
		}

		if (recorder != null)
			recorder.stopRecorder();
		else
			WMSLoggerFactory.getLogger(logClass).warn("LiveStreamRecordManager.stopRecording["+appInstance.getContextStr()+"/"+streamName+"]: no recorder");
	}

	@Override
	public void splitRecording(IApplicationInstance appInstance, String streamName)
	{
		// Splits the running recorder through splitRecorder; an unknown name only logs a warning.
		IStreamRecorder recorder = getRecorder(appInstance, streamName);
		if (recorder != null)
			recorder.splitRecorder();
		else
			WMSLoggerFactory.getLogger(logClass).warn("LiveStreamRecordManager.splitRecording["+appInstance.getContextStr()+"/"+streamName+"]: no recorder");
	}

	@Override
	public synchronized IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName)
	{
		Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
		// A null result means either no recorders for the instance or none under that name.
		return appRecorders == null ? null : appRecorders.get(streamName);
	}

	@Override
	public synchronized Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance)
	{
		Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
		// Returns a copy, so callers may change it freely; an unknown instance gives an empty map.
		return appRecorders == null ? new LinkedHashMap<String, IStreamRecorder>() : new LinkedHashMap<String, IStreamRecorder>(appRecorders);
	}

	@Override
	public synchronized List<IStreamRecorder> getRecordersList(IApplicationInstance appInstance)
	{
		Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
		// A copy in start order; an unknown instance gives an empty list.
		return appRecorders == null ? new ArrayList<IStreamRecorder>() : new ArrayList<IStreamRecorder>(appRecorders.values());
	}
}
