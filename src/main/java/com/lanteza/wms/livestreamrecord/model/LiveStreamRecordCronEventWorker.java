package com.lanteza.wms.livestreamrecord.model;

/**
 * Run on the vhost thread pool when the segment schedule fires: splits the recording.
 */
public class LiveStreamRecordCronEventWorker implements Runnable
{
	private ILiveStreamRecord recorder = null;

	public LiveStreamRecordCronEventWorker(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	@Override
	public void run()
	{
		// Each run splits once; the schedule decides when runs happen.
		recorder.splitRecordingNow();
	}
}
