package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A vhost's pool of VOD encoders: encoders handed back are kept for the next VOD transcode,
 * encoders that stopped running are dropped by the watchdog.
 */
public class TranscoderVODContext
{
	private IVHost vhost = null;
	private List<TranscoderVODEncoder> idleEncoders = new ArrayList<TranscoderVODEncoder>();
	private List<TranscoderVODEncoder> activeEncoders = new ArrayList<TranscoderVODEncoder>();
	private Object lock = new Object();

	public TranscoderVODContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * @return an idle running encoder, or a new one, marked active
	 */
	public TranscoderVODEncoder getEncoder()
	{
		TranscoderVODEncoder encoder = null;
		synchronized(lock)
		{
			// Stopped idle encoders are dropped during the search, so a stopped one is never
			// handed out; the loop ends at the first running one.
			while (idleEncoders.size() > 0 && encoder == null)
			{
				TranscoderVODEncoder idle = idleEncoders.remove(0);
				if (idle.isRunning())
					encoder = idle;
			}
		}
		// Made outside the lock because the constructor sets up the native instance; two callers
		// that find no idle encoder each make their own.
		if (encoder == null)
			encoder = new TranscoderVODEncoder(this);
		encoder.activate();
		synchronized(lock)
		{
			activeEncoders.add(encoder);
		}
		return encoder;
	}

	public void releaseEncoder(TranscoderVODEncoder encoder)
	{
		synchronized(lock)
		{
			activeEncoders.remove(encoder);
			// A stopped encoder is not put back, and the contains check keeps a repeated release
			// from listing one encoder twice.
			if (encoder.isRunning() && !idleEncoders.contains(encoder))
				idleEncoders.add(encoder);
		}
	}

	public void doWatchdog()
	{
		synchronized(lock)
		{
			// Walks backwards so removing by index does not skip the entry after it.
			for (int i = idleEncoders.size() - 1; i >= 0; i--)
			{
				if (!idleEncoders.get(i).isRunning())
					idleEncoders.remove(i);
			}
		}
	}

	public void shutdown()
	{
		// Both lists are emptied under the lock before any encoder is stopped, so the pool holds
		// none of them while they shut down.
		List<TranscoderVODEncoder> all = new ArrayList<TranscoderVODEncoder>();
		synchronized(lock)
		{
			all.addAll(idleEncoders);
			all.addAll(activeEncoders);
			idleEncoders.clear();
			activeEncoders.clear();
		}
		for (TranscoderVODEncoder encoder : all)
			encoder.shutdown();
	}
}
