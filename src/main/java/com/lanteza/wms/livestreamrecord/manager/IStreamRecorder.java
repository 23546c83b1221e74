/*
 * Drives one recording of a named stream and reports its settings and progress.
 * LiveStreamRecordManager calls createRecorder, then setStream and startRecorder once the stream
 * is found. It calls switchRecorder when another stream of the name is published, and stopRecorder
 * on stop or replacement. Listeners added here receive the lifecycle callbacks.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import org.joda.time.DateTime;

public interface IStreamRecorder
{
	/**
	 * Called by LiveStreamRecordManager right after the recorder is registered, before any stream
	 * is set.
	 */
	public void createRecorder();
	public void startRecorder();
	/**
	 * Called when a different stream object is published under the recorded name while one is
	 * already set.
	 */
	public void switchRecorder(IMediaStream switchStream);
	public void stopRecorder();
	public void splitRecorder();
	public StreamRecorderParameters getRecorderParams();
	public void setRecordParams(StreamRecorderParameters recorderParams);
	public IApplicationInstance getAppInstance();
	public String getStreamName();
	/**
	 * LiveStreamRecordManager takes null here to mean the recorder has not started yet.
	 */
	public IMediaStream getStream();
	/**
	 * Set by LiveStreamRecordManager before startRecorder, both when the stream is already
	 * published and when it appears later.
	 */
	public void setStream(IMediaStream inStream);
	public int getRecorderState();
	public void setInternalRecorder(ILiveStreamRecord internalRecorder);
	public String getRecorderStateString();
	public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify listener);
	public boolean removeListener(IStreamRecorderActionNotify listener);
	public boolean isStartOnKeyFrame();
	public boolean isRecordData();
	public boolean isMoveFirstVideoFrameToZero();
	public boolean isSplitOnTcDiscontinuity();
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate();
	public String getSegmentationType();
	public String getFileFormat();
	public String getVersioningOption();
	public long getSegmentSize();
	public long getSegmentDuration();
	public String getSegmentScheduleString();
	public String getFilePath();
	public String getBaseFilePath();
	public String getCurrentFile();
	public long getCurrentSize();
	public long getCurrentDuration();
	public int getSegmentNumber();
	public DateTime getStartTime();
	public DateTime getEndTime();
	public String getErrorString();
	public CrontabEvent getSegmentSchedule();
	public boolean isVersionFile();
	public boolean isAppendFile();
}
