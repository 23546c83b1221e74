/*
 * Wraps another depacketizer and randomly drops a configured share of incoming RTP and RTCP
 * packets, forwarding the rest. Lifecycle and query calls are delegated to the wrapped instance,
 * so setDePacketizer must come before any other method. Loss rate and log interval are read from
 * the merged properties in init, so setProperties has to precede init to take effect. Total and
 * dropped counts cover both packet kinds and are logged periodically with the stream name.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Random;

public class RTPDePacketizerWrapperPacketLossSimulator implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	private Random random = null;
	/**
	 * Treated as a percentage of packets to drop; the default of zero forwards everything.
	 */
	private double lossRate = 0.0;

	private boolean streamNameUnset = true;
	private String streamName = "";
	private long totalPackets = 0;
	private long lostPackets = 0;
	private long lastLogTime = -1;
	/**
	 * Milliseconds between statistics lines; zero or less turns logging off.
	 */
	private int logIntervalMs = 10000;

	public RTPDePacketizerWrapperPacketLossSimulator()
	{
		random = new Random(System.currentTimeMillis());
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		dePacketizer.init(context, item);

		lossRate = properties.getPropertyDouble(Base64.lastIndexOf(98, ""), lossRate);
		logIntervalMs = properties.getPropertyInt(JSON.getChars("", -50), logIntervalMs);

		WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(Base64.lastIndexOf(4, "") + lossRate);
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		dePacketizer.setProperties(props);
		properties.putAll(props);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
	}

	/**
	 * Retried on every packet until the track has a stream with an application instance, then the
	 * name is kept for logging.
	 */
	private final void resolveStreamName(RTPTrack track)
	{
		if (streamNameUnset)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamName = appInstance.getContextStr() + "" + stream.getStreamName();
					streamNameUnset = false;
				}
			}
		}
	}

	private final void logLossStatistics()
	{
		long currentTime = System.currentTimeMillis();

		// The first call only records the time, so the first statistics line appears after one
		// full interval.
		if (logIntervalMs > 0 && (lastLogTime < 0 || currentTime - lastLogTime > logIntervalMs))
		{
			boolean doLog = lastLogTime >= 0;

			lastLogTime = currentTime;

			if (doLog)
			{
				// Truncates to two decimals, for example 3 lost of 1000 gives 30.0, then 0.3
				// percent. totalPackets is at least one here because each handler counts before
				// logging.
				double lossPct = (long) (lostPackets * 10000.0 / totalPackets) / 100.0;

				WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(
						JSON.getChars("", 945) + streamName + Base64.lastIndexOf(441, "") + totalPackets + "" + lostPackets
								+ Base64.lastIndexOf(14, "") + lossPct + "");
			}
		}
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack track, byte[] packet, int pos, int len)
	{
		resolveStreamName(track);

		totalPackets++;

		// A draw from 0 to 9999 below lossRate times 100 drops the packet; with lossRate 2.5 the
		// cutoff is 250, so about 2.5 percent are lost.
		if (random.nextInt(10000) >= (int) (lossRate * 100.0))
			dePacketizer.handleRTPPacket(socketAddr, track, packet, pos, len);
		else
			lostPackets++;

		logLossStatistics();
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack track, byte[] packet, int pos, int len)
	{
		resolveStreamName(track);

		totalPackets++;

		if (random.nextInt(10000) >= (int) (lossRate * 100.0))
			dePacketizer.handleRTCPPacket(socketAddr, track, packet, pos, len);
		else
			lostPackets++;

		logLossStatistics();
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
