/*
 * Reorders incoming RTP packets by sequence number before handing them to a wrapped depacketizer,
 * holding each one for a configurable buffer time. handleRTPPacket reads the 16-bit sequence
 * number and drops duplicates and packets already declared lost. It records every other packet
 * both in arrival order and in a sequence-keyed map, under a shared lock. A daemon PacketSender
 * thread wakes every flush interval and releases packets in sequence order while the oldest
 * arrival has aged past the buffer time. It marks each gap's sequence numbers as lost for a
 * timeout and delivers packets outside the lock. setDePacketizer must be called before the other
 * methods, and setProperties before init for overrides to apply.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	/**
	 * Almost every method dereferences the wrapped depacketizer, so it must be set first.
	 */
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * setProperties merges into this copy and init reads its overrides from it.
	 */
	private WMSProperties properties = new WMSProperties();
	
	// by default, store 500ms of packets and check packet ordering with 10ms resolution
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME = 500;
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME = 10;
	public static final boolean DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS = false;

	private int bufferTime = DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME;
	private int flushTime = DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME;
	/**
	 * Milliseconds a sequence number stays marked lost; init sets it to three times bufferTime
	 * unless overridden, so 1500 with the defaults.
	 */
	private int lostPacketTimeout = -1;
	/**
	 * Caps the lost marks created for one gap; the marking loop can add up to this value plus one.
	 */
	private int maxLostPackets = 30;
	private boolean logPacketLoss = DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS;
	private String logPrefix = "";
	// used to create log prefix with stream info
	private boolean needsStreamInfo = true; 
	
	private PacketSender packetSender = null;
	/**
	 * Guards the four collections below, which are shared between handleRTPPacket callers and the
	 * sender thread.
	 */
	private Object lock = new Object();
	/**
	 * The receive time of this queue's head decides when the sender may release packets.
	 */
	private LinkedList<SortedRTPPacket> packetQueue = new LinkedList<RTPDePacketizerWrapperPacketSorter.SortedRTPPacket>();
	/**
	 * Holds the same packets as packetQueue, keyed by sequence number, which gives the release
	 * order.
	 */
	private SortedMap<Integer, SortedRTPPacket> sortedPackets = new TreeMap<Integer, SortedRTPPacket>();
	/**
	 * Marks are appended with nondecreasing times, so expiry only needs to check the head.
	 */
	private LinkedList<LostPacket> lostPacketQueue = new LinkedList<RTPDePacketizerWrapperPacketSorter.LostPacket>();
	/**
	 * A late packet whose number is in this map is dropped.
	 */
	private SortedMap<Integer, LostPacket> lostPacketMap = new TreeMap<Integer, LostPacket>();
	private boolean firstNonRtpPacket = true; 

	@Override
	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.dePacketizer = depacketizer;
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void init(RTPContext track, RTPDePacketizerItem depacketizerItem) 
	{
		dePacketizer.init(track, depacketizerItem);
		
		// Each setting passes its current value as the default, so a missing property keeps the
		// field value.
		bufferTime = properties.getPropertyInt(Base64.lastIndexOf(47 - 21, ""), bufferTime);
		flushTime = properties.getPropertyInt(JSON.getChars("", 38 + 120), flushTime);
		logPacketLoss = properties.getPropertyBoolean(Base64.lastIndexOf(31 * 15, ""), logPacketLoss);
		
		lostPacketTimeout = bufferTime * 3; 
		lostPacketTimeout = properties.getPropertyInt(JSON.getChars("", 288 / 63), lostPacketTimeout);
		maxLostPackets = properties.getPropertyInt(JSON.getChars("", 30 - -46), maxLostPackets);
				
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(1211 / 177, "")+bufferTime);
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(83 - 40, "")+flushTime);
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(15 * 57, "")+logPacketLoss);
	}

	@Override
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}
	
	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
		// The thread stops only at its next quit check, up to one flush interval later.
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int packetStart, int packetSize)
	{
		dePacketizer.handleRTCPPacket(address, track, buffer, packetStart, packetSize);
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int packetStart, int packetSize)
	{
		long now = System.currentTimeMillis();
		
		// 0x47 ('G'): not an RTP packet, pass it through unsorted
		if (buffer[packetStart] == 71)
		{
			dePacketizer.handleRTPPacket(address, track, buffer, packetStart, packetSize);
			if (firstNonRtpPacket)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(87 + 2, "") + logPrefix + ""+track.getTrackId()+Base64.lastIndexOf(53 * 35, ""));
				// Cleared so the warning is logged once per wrapper.
				firstNonRtpPacket = false;
			}
			return;
		}

		if (needsStreamInfo)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					logPrefix = appInstance.getContextStr() + "" + stream.getStreamName();
					needsStreamInfo = false;
				}
			}
			
			// start the thread that sends the sorted packets
			if (packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(Base64.lastIndexOf(1258 / 247, ""));
				packetSender.start();
			}
		}

		SortedRTPPacket p = new SortedRTPPacket();
		// The RTP sequence number is the 16-bit field at bytes 2 and 3 of the header, so it ranges
		// from 0 to 65535.
		int sequenceNumber = BufferUtils.byteArrayToInt(buffer, packetStart + 2, 2);
		p.sequenceNumber = sequenceNumber;
		p.address = address;
		p.track = track;
		// Only a reference to the caller's buffer is kept; its bytes are read later on the sender
		// thread.
		p.data = buffer;
		p.offset = packetStart;
		p.length = packetSize;
		p.receiveTime = now;
		
		Integer sequenceNumberObj = new Integer(sequenceNumber);
		synchronized(lock)
		{
			// A packet already declared lost is dropped and its mark is consumed, and a duplicate
			// number is dropped, so each sequence number is queued at most once.
			if (lostPacketMap.remove(sequenceNumberObj) == null && !sortedPackets.containsKey(sequenceNumberObj))
			{
				packetQueue.add(p);
				sortedPackets.put(sequenceNumberObj, p);
			}	
		}
	}
	
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] data = null;
		int offset = 0;
		int length = 0;
		long receiveTime = 0;
	}
	
	class LostPacket
	{
		int sequenceNumber = 0;
		long expireTime = 0;
		public LostPacket(int sequenceNumber, long expireTime)
		{
			this.sequenceNumber = sequenceNumber;
			this.expireTime = expireTime;
		}
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Holds the next expected sequence number, or -1 before the first packet is released.
		 */
		private int lastSequenceNumber = -1;
		
		/**
		 * Sets the flag under this object's monitor; run checks it both before and after each
		 * sleep.
		 */
		synchronized public void quit()
		{
			quitRequested = true;
		}
		
		@Override
		public void run()
		{
			List<SortedRTPPacket> tempSortedPackets = new ArrayList<RTPDePacketizerWrapperPacketSorter.SortedRTPPacket>();
			List<String> logMessages = new ArrayList<String>();
			
			while(true)
			{
				// only retrieve the system clock once per loop
				try
				{
					long now = System.currentTimeMillis();
					// Packets received at or before this time have waited bufferTime; lost marks
					// created at or before removePacketTime expire.
					long sendPacketTime = now - bufferTime;
					long removePacketTime = now - lostPacketTimeout;

					SortedMap<Integer, SortedRTPPacket> packetsToSend = null;
					
					synchronized (lock)
					{
						if (lastSequenceNumber < 0)
							packetsToSend = sortedPackets;
						else
						{
							// Picks the lowest number at or above the expected one; if there is
							// none, the numbers have wrapped and the whole map is used, so
							// expecting 65535 with keys {0,1} releases 0 next.
							packetsToSend = sortedPackets.tailMap(lastSequenceNumber);
							if (packetsToSend.size() <= 0)
								packetsToSend = sortedPackets;
						}
							
						if (lostPacketQueue.size() > 0)
						{
							while(lostPacketQueue.size() > 0)
							{
								// Times are nondecreasing along the queue, so the first unexpired
								// mark ends the scan.
								if (lostPacketQueue.peek().expireTime <= removePacketTime)
								{
									LostPacket lost = lostPacketQueue.remove();
									lostPacketMap.remove(new Integer(lost.sequenceNumber));
								}
								else
									break;
							}
						}
						// Each pass releases one packet in sequence order, not necessarily the
						// queue head, while the oldest arrival has waited bufferTime.
						while(packetQueue.size() > 0 && packetQueue.peek().receiveTime <= sendPacketTime)
						{
							if (packetsToSend.size() > 0)
							{
								// Removing through the tailMap view also removes the entry from
								// sortedPackets.
								SortedRTPPacket p = packetsToSend.remove(packetsToSend.firstKey());
								packetQueue.remove(p);
								tempSortedPackets.add(p);
								
								// if there was a packet loss, create a range of sequence numbers which will be
								// discarded from the sorted list of packets once we receive them
								if (lastSequenceNumber < 0)
									lastSequenceNumber = p.sequenceNumber;
								else if (lastSequenceNumber != p.sequenceNumber)
								{
									if (logPacketLoss)
										logMessages.add(JSON.getChars("", -40 - 19)+logPrefix+""+p.track.getTrackId()+Base64.lastIndexOf(-8 - 36, "")+lastSequenceNumber+JSON.getChars("", 761 / 117)+p.sequenceNumber);
									// Marks each number from the expected one up to the received
									// one as lost, wrapping at 65536: expecting 100 and getting
									// 103 marks 100, 101 and 102, and expecting 65534 and getting
									// 1 marks 65534, 65535 and 0.
									int seqStart = lastSequenceNumber;
									int counter = 0;
									do
									{
										LostPacket lostPacket = new LostPacket(seqStart, now);
										lostPacketMap.put(new Integer(seqStart), lostPacket);
										lostPacketQueue.add(lostPacket);
										
										seqStart = (seqStart+1)%65536;
										counter++;
									}
									while(seqStart != p.sequenceNumber && counter <= maxLostPackets);
								}
								lastSequenceNumber = (p.sequenceNumber+1)%65536;
								// After 65535 the old tailMap view starts too high to hold low
								// numbers, so it is rebuilt from 0.
								if (lastSequenceNumber == 0)
									packetsToSend = sortedPackets.tailMap(lastSequenceNumber);
							}
							else
								break; // wait for sorted queue to get populated
						}
					}
					if (tempSortedPackets.size() > 0)
					{
						// Packets are delivered outside the lock, so handleRTPPacket is not
						// blocked while the depacketizer works.
						for(SortedRTPPacket p : tempSortedPackets)
						{
							dePacketizer.handleRTPPacket(p.address, p.track, p.data, p.offset, p.length);
						}
						tempSortedPackets.clear();
					}
					
					if (logMessages.size() > 0)
					{
						for(String logMsg:logMessages)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(logMsg);
						logMessages.clear();
					}
					
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
					
					sleep(flushTime);
	
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
				}
				catch(Exception e)
				{
					// Any exception, including an interrupt during sleep, is logged and the loop
					// keeps running, so only quit ends the thread.
					WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 11 + 51)+logPrefix+Base64.lastIndexOf(31 * 39, ""), e);
				}
			}
		}
	}
}
