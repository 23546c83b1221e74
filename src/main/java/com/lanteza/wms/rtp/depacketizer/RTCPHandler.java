/*
 * Parses incoming RTCP compound packets for one RTP track, keeps the wall-clock-to-RTP-timestamp
 * mapping that turns RTP timestamps into millisecond timecodes, and can answer with a receiver
 * report. handleRTCPPacket walks each sub-packet: sender reports feed setTimeSyncValues, and SDES
 * chunks are parsed into name/value maps and handed to registered listeners. Depacketizers call
 * isTimeSyncReady before convertTimeSyncTimecode; the first may fall back to RTP-timestamp sync
 * after a wait, and the second depends on the anchor it sets. Sync state is guarded by the
 * instance monitor, and the listener list by its own lock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;
		
	// timesync values
	private long syncStartTime = -1;
	/**
	 * syncStartTime and syncTimecode pair a wall-clock millisecond value with the RTP timestamp it
	 * corresponds to, with -1 meaning unset. timecodeOffset caches syncTimecode in milliseconds
	 * and is reset to -1 whenever the pair changes, so convertTimeSyncTimecode recomputes it.
	 */
	private long syncTimecode = -1;
	private long timecodeOffset = -1;
	
	/**
	 * Listeners are copied under this list's lock before being called, see notifyEventSDES.
	 */
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
				
	/**
	 * Time of the first isTimeSyncReady call that found no sync values; the max RTCP wait is
	 * measured from here.
	 */
	private long syncWaitStart = -1;
	/**
	 * Smallest timecode passed to isTimeSyncReady; it becomes the anchor when falling back to
	 * RTP-timecode sync.
	 */
	private long minTimecode = -1;		
	private long lastSeenTimestamp = -1;
	private long lastSeenTimecode = -1;
	
	private RTPTrack track = null;
	/**
	 * Extends the 32-bit RTP timestamp of sender reports across wraparound.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	
	private boolean firstRTCPLog = true;
	/**
	 * Decided on the first RTCP packet in handleRTCPPacket, together with skipReceiverReport.
	 */
	private boolean sendRTCPRR = false;
	private boolean skipReceiverReport = false;
	
	private IRTPDePacketizer depacketizer = null;
	/**
	 * This handler's own SSRC, random per instance, written into every receiver report it sends.
	 */
	private long ssrc = 0;
		
	/**
	 * Limits the non-positive timescale warning in convertTimeSyncTimecode to one per handler.
	 */
	private boolean zeroRateWarningPending = true;
				
	public RTCPHandler(IRTPDePacketizer depacketizer) 
	{
		this.depacketizer = depacketizer;
		ssrc=new Random(System.currentTimeMillis()).nextLong();
	}

	/**
	 * Builds an RTCP receiver report carrying this handler's SSRC and sends it back to the address
	 * the RTCP packet came from. It starts as an empty 8-byte report; if the receiver report
	 * handler fills a 24-byte block for sourceSSRC at offset 8, the header is rewritten for one
	 * block, giving 32 bytes.
	 */
	private final void sendReceiverReport(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data,int inputOffset,int inputDataLen,long sourceSSRC)
	{		
		try
		{
			// The sender SSRC read from offset 4 of the incoming data is only used in the first
			// log line.
			long ssrc=0;
			if (inputDataLen >= 8)
				ssrc = BufferUtils.byteArrayToLong(data, inputOffset + 4, 4);			
			
			RTPPort rtcpPort = rtpTrack.getRTCPPort();
			//RR header 
			byte[] dataout=new byte[32];
			// 0x80 is RTP version 2, no padding, report count 0; 0xC9 is packet type 201, receiver
			// report.
			dataout[0] = (byte) 0x80;
			dataout[1]= (byte) 0xC9; //data type
			dataout[2] = (byte) 0; //length
			// The length is in 32-bit words minus one, so 1 means 8 bytes: header plus SSRC.
			dataout[3] = (byte) 1; //length

			//ssrc
			BufferUtils.longToByteArray(this.ssrc, dataout, 4, 4);
			
			int dataOffset=8;
			boolean rrBlockAdded=false;
			if (!skipReceiverReport && depacketizer != null)
			{
				//get miniRR from handler
				RTPReceiverReportHandler rrHandler=depacketizer.getReceiverReportHandler();
				if (rrHandler!=null)
					rrBlockAdded=rrHandler.fillInRTCP(dataout, dataOffset, sourceSSRC);
			}
			if (rrBlockAdded)
			{
				// Report count becomes 1 and length 7, i.e. (7+1)*4 = 32 bytes, which matches the
				// 24 bytes added to dataOffset.
				dataout[0] = (byte) 0x81;
				dataout[1]= (byte) 0xC9; //data type
				dataout[2] = (byte) 0; //length
				dataout[3] = (byte) 7; //length
				dataOffset+=24;
			}						
			// Only the first receiver report sent by this handler is logged at info level.
			if (firstRTCPLog)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.lastIndexOf(994/254,"")+ssrc
						+""+(rtcpPort == null ? 0 : rtcpPort.getInPort())+""+socketAddress+"");
				firstRTCPLog = false;
			}
			// Without an RTCP port nothing is sent, though the report is still built.
			if(rtcpPort != null)
				rtcpPort.sendResponse(dataout, 0, dataOffset, socketAddress);
		}
	 	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(JSON.getChars("",-52-(-22)), e);
		}
	}
	
	/**
	 * Synchronized, so sync updates and receiver-report decisions happen one datagram at a time.
	 * The first call binds the track and decides on receiver reports: on by default, off for a
	 * multicast RTP port, then overridable by two depacketizer properties. A parse exception is
	 * logged as a warning, and the receiver report is still sent afterwards when enabled.
	 */
	public synchronized void handleRTCPPacket(SocketAddress socketAddress,RTPTrack rtpTrack, byte[] data, int inputOffset, int inputDataLen)
	{
		// SSRC of the last sender report in this datagram, or -1; passed on as the source the
		// report block describes.
		long packetSSRCToSend=-1;
		
		if (track == null)
		{
			track = rtpTrack;
			sendRTCPRR=true;
			RTPPort rtpPort=track.getRTPPort();
			if (rtpPort!=null && rtpPort.isMulticast())
				sendRTCPRR=false; 
			if (depacketizer!=null)
			{
				WMSProperties props=depacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(Base64.lastIndexOf(9*25,""), sendRTCPRR);
				skipReceiverReport = props.getPropertyBoolean(JSON.getChars("",25*27), skipReceiverReport);
			}
		}
		
		try
		{
			//re-calc stats, don't time out
			rtpTrack.getRTPStream().touch();
			
			int packetOffset = 0;
			do
			{
				// Fewer than 4 remaining bytes cannot hold a header, so trailing bytes end the
				// loop.
				if (inputDataLen - packetOffset < 4)
					break;
				int rc = data[inputOffset + packetOffset + 0] & 0x1F;
				int rtcpPacketType = data[inputOffset + packetOffset + 1] & 0xFF;
				// Length field is in 32-bit words minus one: a value of 6 gives (6+1)*4 = 28
				// bytes, a sender report with no report blocks.
				int rtcpPacketLength = (int) ((data[inputOffset + packetOffset + 2] & 0xFF) << 8);
				rtcpPacketLength += (int) (data[inputOffset + packetOffset + 3] & 0xFF);
				rtcpPacketLength += 1;
				rtcpPacketLength <<= 2;
				// A sub-packet that claims more bytes than remain ends parsing instead of reading
				// past the datagram.
				if (rtcpPacketLength > inputDataLen - packetOffset)
					break;

				synchronized(rtpTrack.getRTPStream()) 
				{					
					// At least 20 bytes are needed to reach the RTP timestamp at offset 16.
					if (rtcpPacketType == RTCPPACKETTYPE_SR && rtcpPacketLength >= 20)
					{
						// Places the 8-byte NTP timestamp behind a zero byte so BigInteger reads
						// it as a positive, unsigned value.
						byte[] timeSyncByteData = new byte[9];
						timeSyncByteData[0] = 0;
						System.arraycopy(data, inputOffset + packetOffset + 8, timeSyncByteData, 1, 8);
						//from RFC 3550:
						//"This is the time reported by the sender's wall clock"
						packetSSRCToSend = BufferUtils.byteArrayToLong(data, inputOffset + packetOffset + 4,4);
						
                        /*
                        RTCP SR
                        
                        0                   1                   2                   3
                        0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
                        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
                        |V=2|P|    RC   |   PT=SR=200   |        length(in words)       |
                        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
                        |                         SSRC of sender                        |	-- 4:4
                        +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+ 
                        |              NTP timestamp, most significant word             |	-- 8:4
                        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
                        |             NTP timestamp, least significant word             |	-- 12:4
                        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
                        |                         RTP timestamp                         |	-- 16:4
                        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
                        |                     sender's packet count                     |	-- 20:4
                        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
                        |                      sender's octet count                     |	-- 24:4
                        +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+ 
                        |                           SSRC_1                              |	-- 28:4
                        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
                        | fraction lost | cumulative number of packets lost             |
                        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
                        |              extended highest sequence number received        |
                        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
                        |                      interarrival jitter                      |
                        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
                        |                         last SR (LSR)                         |
                        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
                        |                   delay since last SR (DLSR)                  |
                        +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+ 
                        */
						
						BigInteger timeSyncBigInteger = new BigInteger(timeSyncByteData);
						// Dividing by 2^32 gives seconds with fraction, then times 1000 gives
						// milliseconds: an NTP value of 0x1_80000000, which is 1.5 seconds,
						// becomes 1500.
						long timeSyncNTP = Math.round(new BigDecimal(timeSyncBigInteger).divide((new BigDecimal(4.294967296E09))).doubleValue() * 1000.0);
						long timeSyncRTPTimestamp = BufferUtils.byteArrayToLong(data, inputOffset + packetOffset + 16, 4);
						
												
						// check for timestamp rollover
						rtpTimestamp.set(timeSyncRTPTimestamp);
						// Only AV sync method 1 takes its mapping from sender reports; other
						// methods leave the anchor alone.
						if (rtpTrack.getRTPStream().getAVSyncMethod() == 1)
							setTimeSyncValues(rtpTrack, timeSyncNTP, rtpTimestamp.get());
						
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.getChars("",122+30) + rtpTrack.getTrackId() 
								+ Base64.lastIndexOf(17*21,"")  + timeSyncNTP 
								+ JSON.getChars("",235/34)+ rtpTimestamp.get());
					}
					else if (rtcpPacketType == RTCPPACKETTYPE_SDES)
					{
						// The low five bits of the first byte are the SDES chunk count.
						int sdesCount = data[inputOffset + packetOffset + 0] & 0x1F;

                        /*
						SDES Packet (SDES:202)

						0               1               2               3
						0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
						|V=2|P|    SC   | PT=SDES:202   |length in words - 1            |
						+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
						|    Synchronization source/Contributing Source CSRC #1         |	SDES Chunk 0:4
						+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
						|item type      |length of item |item text
						+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
						|end of list (0)|
						-+-+-+-+-+-+-+-+-
						
						*/
						
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.getChars("",13*57) + sdesCount);

						int sdesItemOffset = 4; // chunks start after the 4-byte header
						for (int i = 0; i < sdesCount; i++)
						{
							// Each chunk needs at least its 4-byte SSRC inside the sub-packet.
							if (sdesItemOffset + 4 > rtcpPacketLength)
								break;
							long SSRC = BufferUtils.byteArrayToLong(data, inputOffset + packetOffset + sdesItemOffset, 4);
							sdesItemOffset += 4;

							Map<String, String> sdes=new HashMap<String, String>();
							
							// Counts repeated item types within this chunk so each gets a distinct
							// map key.
							Map<Integer, Integer> sdesItemCount = new HashMap<Integer, Integer>();
							do
							{
								if (sdesItemOffset >= rtcpPacketLength)
									break;
								int sdesID = BufferUtils.byteArrayToInt(data, inputOffset + packetOffset + sdesItemOffset, 1);
								sdesItemOffset++;
								// Type 0 ends the chunk's item list; the alignment below turns an
								// offset of 13 into 16, where the next chunk's SSRC starts.
								if (sdesID == 0)
								{
									// PADDING is needed after the last chunk to round up to the next 32bit word.
									if (sdesItemOffset % 4 != 0)
										sdesItemOffset += 4 - sdesItemOffset % 4;
									break;
								}
								String sdesItemName = getSdesItemLabel(sdesID, sdesItemCount);
								String sdesItemValue="";
								
								if (sdesItemOffset >= rtcpPacketLength)
									break;
								int sdesItemLength = BufferUtils.byteArrayToInt(data, inputOffset + packetOffset + sdesItemOffset, 1);
								sdesItemOffset++;
								// An item whose stated length runs past the sub-packet ends this
								// chunk; items already read are still delivered.
								if (sdesItemLength > rtcpPacketLength - sdesItemOffset)
									break;
								if (sdesItemLength > 0)
								{
									sdesItemValue=BufferUtils.byteArrayToString(data, inputOffset + packetOffset + sdesItemOffset,sdesItemLength);
									sdesItemOffset += sdesItemLength;
								}
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.lastIndexOf(49*5,"") + sdesItemName+""+sdesItemValue);
								sdes.put(sdesItemName, sdesItemValue);
							}
							while (sdesItemOffset < rtcpPacketLength);
							// Listeners are called once per chunk, even when its map is empty.
							notifyEventSDES(rtpTrack, SSRC, sdes);
						}
					}
				}			
				
				packetOffset += rtcpPacketLength;
			}
			while (packetOffset < inputDataLen);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.getChars("",156/50), e);
		}
		
		// Sent after the whole datagram is parsed, so packetSSRCToSend reflects any sender report
		// in it.
		if (isSendRTCPRR() && socketAddress!=null)
			sendReceiverReport(socketAddress, rtpTrack, data, inputOffset,inputDataLen,packetSSRCToSend);
	}
	
	/**
	 * Maps an SDES item type to a label: types 1 to 8 have fixed labels, and any other type gets a
	 * label ending in its number. The first occurrence of a type in a chunk keeps the plain label
	 * and records 0; the second gets 1 appended, the third 2, and so on.
	 */
	private final String getSdesItemLabel(int sdesID,Map<Integer, Integer> sdesCounts)
	{
		String sdesItemName = Base64.lastIndexOf(5*25,"");
		switch (sdesID)
		{
			case 1: 
				sdesItemName = Base64.lastIndexOf(49*53,""); 
				break;
			case 2:  
				sdesItemName = JSON.getChars("",9*39); 
				break;
			case 3:  
				sdesItemName = Base64.lastIndexOf(119-118,""); 
				break;
			case 4:  
				sdesItemName = Base64.lastIndexOf(49+30,""); 
				break;
			case 5:  
				sdesItemName = JSON.getChars("",18+4); 
				break;
			case 6:  
				sdesItemName = Base64.lastIndexOf(861/144,""); 
				break;
			case 7:  
				sdesItemName = JSON.getChars("",(-28)-(-56)); 
				break;
			case 8:  
				sdesItemName = JSON.getChars("",31*57); 
				break;
			default:  
				sdesItemName = JSON.getChars("",985/155) + sdesID; break;
		}
		Integer hashKey = new Integer(sdesID);
		Integer sdesIDCount = sdesCounts.get(hashKey);
		if (sdesIDCount != null)
		{
			int count = sdesIDCount.intValue() + 1;
			sdesItemName += "" + count + "";
			sdesCounts.put(hashKey, count);
		}
		else
			sdesCounts.put(hashKey, 0);
		return sdesItemName;
	}
	
	/**
	 * AV sync method 2: anchors the given timecode to the current wall clock, so output timecodes
	 * follow server time from this moment.
	 */
	public synchronized void setTimeSyncValuesNow(long timecode)
	{
		syncStartTime = System.currentTimeMillis();
		syncTimecode = timecode;	
		timecodeOffset = -1;
	}
	
	/**
	 * AV sync method 3: zeroes the anchor and offset, so convertTimeSyncTimecode returns just the
	 * RTP timestamp scaled to milliseconds.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long timecode)
	{
		syncStartTime = 0;
		syncTimecode = 0;
		timecodeOffset = 0;
	}

	/**
	 * Takes a sender report's mapping only when none is set yet, unless the stream asks to resync
	 * on every sender report.
	 */
	public synchronized void setTimeSyncValues(RTPTrack rtcpTrack,long timeSyncMS, long timeSyncTimecode)
	{
		//from RFC 3550:
		//"This is the time reported by the sender's wall clock"
		if (syncStartTime==-1 || rtcpTrack.getRTPStream().isResyncAudioVideoOnSR())
		{
			// Keeps only the low 33 bits of the millisecond wall-clock value.
			syncStartTime	= (timeSyncMS&0x1FFFFFFFFL);
			syncTimecode	= timeSyncTimecode;
			timecodeOffset = -1;
		}		
	}	

	/**
	 * Records the smallest timecode seen and tells whether convertTimeSyncTimecode may be used.
	 * Non-SR sync methods always return true and set their anchor on the first call. With SR sync
	 * it waits for setTimeSyncValues. If the stream's max RTCP wait time is positive and has
	 * passed since the first not-ready call, it switches the stream to method 3 and anchors at
	 * minTimecode.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack rtpTrack,long timecode)
	{
		if (minTimecode == -1 || timecode < minTimecode)
			minTimecode = timecode;
				
		if (rtpTrack.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = rtpTrack.getRTPStream().getAVSyncMethod();
			if (syncStartTime == -1)
			{
				if (avSyncMethod == 2)
					setTimeSyncValuesNow(timecode);
				else if (avSyncMethod == 3)
					setTimeSyncValuesRTPTimecode(minTimecode);
			}			
			return true;			
		}
		
		boolean ready = syncStartTime != -1;
        if (!ready)
        {
            if (syncWaitStart == -1)
            {
                syncWaitStart = System.currentTimeMillis();
            }
            else
            {
                int maxWaitTime = rtpTrack.getRTPStream().getMaxRTCPWaitTime();
                if (maxWaitTime > 0)
                {
                    long waitDuration = System.currentTimeMillis() - syncWaitStart;
                    if (waitDuration > maxWaitTime)
                    {
                        // no SR arrived in time: fall back to RTP timecode sync
                        WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.lastIndexOf(480/95,""));
                        rtpTrack.getRTPStream().setAVSyncMethod(3);
                        setTimeSyncValuesRTPTimecode(minTimecode);
                        ready = true;
                    }
                }
            }
        }
        return ready;
	}
	
	/**
	 * Converts an RTP timestamp in timescale ticks to milliseconds from the sync anchor:
	 * syncStartTime + ts*1000/timescale - syncTimecode*1000/timescale. With syncStartTime 10000,
	 * syncTimecode 90000 and timescale 90000, a timestamp of 180000 gives 10000 + 2000 - 1000 =
	 * 11000. A non-positive timescale is replaced by 1000 and warned about once.
	 */
	public synchronized long convertTimeSyncTimecode(long timeSyncTimecode, long timescale)
	{
		long adjTimecode = 0;
		if (timescale <= 0)
		{
			if (zeroRateWarningPending)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.getChars("",(363)/120) + timescale);
				zeroRateWarningPending = false;
			}
			timescale = 1000;
		}
		// Computed once per anchor and rounded, while the timestamp term below uses truncating
		// integer division.
		if (timecodeOffset == -1)
			timecodeOffset = Math.round((syncTimecode*1000.0)/(double)timescale);
		adjTimecode = syncStartTime + ((timeSyncTimecode*1000)/timescale)-timecodeOffset;
		return adjTimecode;
	}
	
	class RTCPTests
	{
		long firstValue = 0;
		long secondValue = 0;
		
		public RTCPTests(long firstValue, long secondValue)
		{
			this.firstValue = firstValue;
			this.secondValue = secondValue;
		}
	}

	public void addEventListener(IRTCPEventNotify eventListener)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(eventListener);
		}
	}

	public void removeEventListener(IRTCPEventNotify eventListener)
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(eventListener);			
		}
	}
	
	/**
	 * Copies the listener list under its lock and calls the listeners outside it, so a listener
	 * can add or remove listeners during the callback.
	 */
	public void notifyEventSDES(RTPTrack rtpTrack,long ssrc,Map<String, String> sdes)
	{
		ArrayList<IRTCPEventNotify> listeners = null;
		synchronized(eventListeners)
		{
			listeners = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		for (IRTCPEventNotify eventListener : listeners)
		{
			eventListener.onSDES(rtpTrack,ssrc,sdes);
		}		
	}
	
	/**
	 * Overwritten on the first RTCP packet, so a value set earlier through setSendRTCPRR does not
	 * survive that packet.
	 */
	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}
	
}
