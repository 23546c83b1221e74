/*
 * Callbacks a listener receives from an IStreamRecorder it was added to, one for each lifecycle
 * step and for segment starts and ends.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.stream.IMediaStream;

public interface IStreamRecorderActionNotify
{
	public void onCreateRecorder(IStreamRecorder recorder);
	public void onStartRecorder(IStreamRecorder recorder);
	public void onSplitRecorder(IStreamRecorder recorder);
	public void onSwitchRecorder(IStreamRecorder recorder, IMediaStream newStream);
	public void onStopRecorder(IStreamRecorder recorder);
	public void onSegmentStart(IStreamRecorder recorder);
	public void onSegmentEnd(IStreamRecorder recorder);
}
