/*
 * addStreamResponse adds a stream only once, however often it is called. output swaps the list for
 * a new one under the lock and plays the old list outside it. Streams added during output
 * therefore wait for the next call.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playing streams that have media to send to one client.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	public synchronized void clear()
	{
		streams.clear();
	}

	/**
	 * Lets each stream's player write its packets on the stream's chunk streams; returns the
	 * bytes written.
	 */
	public int output(OutputStream out, IClient client)
	{
		List<IMediaStream> toSend = null;
		synchronized (this)
		{
			toSend = streams;
			streams = new ArrayList<IMediaStream>();
		}
		int len = 0;
		for (IMediaStream stream : toSend)
		{
			try
			{
				IMediaStreamPlay player = stream.getPlayer();
				if (player == null)
					continue;
				// The player fills bw. Slots 0 and 2 add to the client's media byte count, with
				// slots 1 and 3 as the second argument, only when slots 0 and 2 sum above zero.
				long[] bw = new long[4];
				len += player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), bw);
				if (bw[0] + bw[2] > 0)
					client.incrementMediaOutBytes(bw[0] + bw[2], bw[1] + bw[3]);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ResponseStreams.class).error("ResponseStreams.output: ", e);
			}
		}
		return len;
	}
}
