/*
 * Puts incoming RTP packets into a reorder buffer and later hands them to a wrapped depacketizer
 * on a schedule driven by the wall clock. handleRTPPacket converts each packet's RTP timestamp to
 * milliseconds and stores it in a map keyed by extended sequence number. The first packet fixes
 * the clock origin and starts a daemon PacketSender. That thread polls the map and releases
 * packets once their timecode, plus timecodeOffset, has fallen behind the clock. It also resyncs
 * the clock and drops far-off packets when the packet at the head of the map drifts too far. All
 * other calls pass straight through to the wrapped depacketizer.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * Added to every raw RTP timestamp before it is scaled to milliseconds in handleRTPPacket, so
	 * it shifts the timecode of every packet queued after it is set.
	 */
	public static long debugTSOffset = 0;
	public static void setDebugTSOffset(long ts)
	{
		System.out.println(JSON.getChars("", 1343/249)+ts);
		debugTSOffset = ts;
	}

	/**
	 * One queued packet: the caller's buffer slice, kept by reference, together with its timecode
	 * in milliseconds and its extended sequence number.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		private long lastSeq = -1;
		
		public PacketSender()
		{
		}
		
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		/**
		 * Each pass recomputes the current timecode as startTimecode plus the wall time elapsed
		 * since startTimeMillis. It then releases every packet that is due, handles a resync if
		 * one is needed, checks for quit and sleeps for sleepIntervalMillis.
		 */
		public void run()
		{
			while(true)
			{
				try
				{
					long currentTimeMillis = System.currentTimeMillis();
					long currentTimecode = startTimecode+(currentTimeMillis - startTimeMillis);
					
					boolean needResync = false;
					String resyncTrackId = null;
					
					PacketItem packetItem = null;
					
					while(true)
					{
						packetItem = null;
						synchronized(packetMap)
						{
							if (packetMap.size() != 0)
							{
								// The map is ordered by sequence number, so the head is the lowest
								// sequence number, which is not always the earliest timecode.
								Long firstKey = (Long)packetMap.firstKey();
								PacketItem firstPacketItem = packetMap.get(firstKey);
								long diff = Math.abs(firstPacketItem.adjTimecode+timecodeOffset - currentTimecode);
								// With the defaults, offset 500 and threshold 2000, a resync
								// happens when the head is more than 2500 ms from the clock in
								// either direction.
								if (diff > resyncThreshold+timecodeOffset)
								{
									WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 22 - -39)+streamId+""+firstPacketItem.rtpTrack.getTrackId()+Base64.lastIndexOf(-50-29,"")+diff);
									startTimeMillis = System.currentTimeMillis();
									// Rebases the clock so that the head packet's shifted timecode
									// is now; the head then comes due after one more tick.
									startTimecode = firstPacketItem.adjTimecode+timecodeOffset;
									needResync = true;
									resyncTrackId = firstPacketItem.rtpTrack.getTrackId();
								}
								else if ((firstPacketItem.adjTimecode+timecodeOffset) < currentTimecode)
								{
									packetItem = firstPacketItem;
									packetMap.remove(firstKey);
								}
							}
						}
						
						if (packetItem != null)
						{
							packetItem.rtpTrack.getRTPStream().touch();
							
							// Delivery runs under the stream's lock, so it does not interleave
							// with other code that synchronizes on that lock.
							synchronized(packetItem.rtpTrack.getRTPStream().getStreamLock())
							{
								dePacketizer.handleRTPPacket(packetItem.socketAddr, packetItem.rtpTrack, packetItem.bytes, packetItem.offset, packetItem.len);
								
								if(logSequenceGaps)
								{
									// A gap is any jump other than +1 from the previously
									// delivered sequence number, including a jump backwards. The
									// first delivered packet is never reported.
									if(lastSeq != -1 && packetItem.seq != lastSeq+1)
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(359/67,"")+streamId+""+packetItem.rtpTrack.getTrackId()+Base64.lastIndexOf(620/104,"")+lastSeq+JSON.getChars("", 95-49)+packetItem.seq);
									lastSeq = packetItem.seq;
								}

							}
							
							synchronized(this)
							{
								if (quitRequested)
								{
									running = false;
									break;
								}
							}
							
							// Goes back and tries the next head at once, so every due packet is
							// drained before the thread sleeps.
							continue;
						}
						
						break;
					}
					
					if (needResync)
					{
						// drop queued packets still too far from the resynced clock
						int removeCt = 0;

						List<Long> removeKeys = new ArrayList<Long>();
						
						synchronized(packetMap)
						{
							removeKeys.addAll(packetMap.keySet());
						}
						
						// The new start values give the kept packets a fresh clock to be measured
						// against.
						currentTimecode = startTimecode+(currentTimeMillis - startTimeMillis);

						for(Long k : removeKeys)
						{
							packetItem = packetMap.get(k);
							if (packetItem == null)
								continue;
							
							long diff = Math.abs(packetItem.adjTimecode+timecodeOffset - currentTimecode);
							
							// Packets within threshold+offset of the new clock stay in the queue;
							// all others are removed one key at a time.
							if (diff < resyncThreshold+timecodeOffset)
								continue;
							
							synchronized(packetMap)
							{
								packetMap.remove(k);
								removeCt++;
							}
						}
						
						if (removeCt > 0)
						{
							int queuedCt = 0;
							synchronized(packetMap)
							{
								queuedCt = packetMap.size();
							}
							WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 47*5)+streamId+""+resyncTrackId+Base64.lastIndexOf(126-103,"")+removeCt+JSON.getChars("", 720/113)+queuedCt);
						}
						
					}
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
					
					this.sleep(sleepIntervalMillis);
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
					
					continue;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(51*3,"")+streamId+Base64.lastIndexOf(41*39,""),e);
				}
			}
			
		}
	}
	
	private IRTPDePacketizer dePacketizer = null;
	private RTPSequence sequence = new RTPSequence();
	private PacketSender packetSender = null;
	/**
	 * Shared by the caller's thread, which inserts, and the sender thread, which removes; every
	 * access synchronizes on the map itself.
	 */
	private SortedMap<Long,PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	private long startTimeMillis = -1;
	private long startTimecode = -1;
	private int timecodeOffset = 500;
	private int sleepIntervalMillis = 10;
	private int resyncThreshold = 2000;
	private boolean logSequenceGaps = false;
	private WMSProperties properties = new WMSProperties();
	private String streamId = "";
	private boolean streamIdPending = true;
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	/**
	 * Timecode span between the packets with the lowest and highest sequence numbers, or -1 when
	 * the queue is empty.
	 */
	public long getPacketMapDuration()
	{
		long duration = -1;
		synchronized(packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem first = packetMap.get(packetMap.firstKey());
				PacketItem last = packetMap.get(packetMap.lastKey());
				duration = last.adjTimecode-first.adjTimecode;
			}
		}
		return duration;
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;		
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);

		// Reads the 32-bit RTP timestamp at bytes 4 to 7 of the header and converts it to
		// milliseconds. For example, a timestamp of 180000 on a 90000 timescale gives 2000.
		long timecode =  Math.round(((BufferUtils.byteArrayToLong(bytes, offset+4, 4)+debugTSOffset)*1000.0)/rtpTrack.getTimescale());
		
		// The stream id is used only in log text, and it is filled once the track's stream and
		// application instance both exist.
		if (streamIdPending)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					streamId = appInstance.getContextStr()+""+rtpStream.getStreamName();
					streamIdPending = false;
				}
			}
		}
		
		// Only the first packet gets here; it sets the clock origin to its own timecode and starts
		// the sender.
		if (startTimeMillis == -1)
		{
			startTimeMillis = System.currentTimeMillis();
			startTimecode = timecode;
			
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(JSON.getChars("", 39*41));
			packetSender.start();
		}
		
		PacketItem packetItem = new PacketItem();
		packetItem.socketAddr = socketAddr;
		packetItem.rtpTrack = rtpTrack;
		packetItem.bytes = bytes;
		packetItem.offset = offset;
		packetItem.len = len;
		packetItem.adjTimecode = timecode;
		packetItem.seq = sequence.longValue();
		
		synchronized(packetMap)
		{
			// A packet with the same extended sequence number replaces the earlier entry.
			packetMap.put(new Long(sequence.longValue()),packetItem);
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizeItem)
	{
		dePacketizer.init(rtpContext, dePacketizeItem);

		// Reads from the properties gathered by setProperties, so overrides apply only if
		// setProperties is called before init.
		timecodeOffset = properties.getPropertyInt(JSON.getChars("", -34- -7), timecodeOffset);
		sleepIntervalMillis = properties.getPropertyInt(JSON.getChars("", 603/126), sleepIntervalMillis);
		resyncThreshold = properties.getPropertyInt(JSON.getChars("", 63*15), resyncThreshold);
		logSequenceGaps = properties.getPropertyBoolean(JSON.getChars("", 332/93), logSequenceGaps);
		
		WMSLoggerFactory.getLogger(null).info(JSON.getChars("", -59-32)+timecodeOffset);
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(17*25,"")+sleepIntervalMillis);
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(427/86,"")+logSequenceGaps);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	/**
	 * Sets the quit flag. The thread stops at its next check, and any packets still queued are not
	 * delivered.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
	
}
