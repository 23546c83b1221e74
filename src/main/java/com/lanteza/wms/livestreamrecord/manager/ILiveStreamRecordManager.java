/*
 * Keeps stream recorders per application instance and stream name; init hands it the vhost, and
 * the start, stop and split calls act on the recorder registered under that name.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;

public interface ILiveStreamRecordManager
{
	public void init(IVHost vhost);
	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters params);
	public void stopRecording(IApplicationInstance appInstance, String streamName);
	public void splitRecording(IApplicationInstance appInstance, String streamName);
	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName);
	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance);
	public List<IStreamRecorder> getRecordersList(IApplicationInstance appInstance);
}
