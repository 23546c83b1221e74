/*
 * Shared groundwork for RTP depacketizers. Subclasses inherit source checks for each stream, RTP
 * header helpers, time sync from RTP-Info and a minimal STUN responder. A depacketizer is built
 * and given properties through setProperties, and then init reads the RTCP warning interval and
 * the debug flag. checkRTPSSRC and checkRTCPSSRC each record the sender's address on their first
 * call, and both share one ssrc field, so whichever packet arrives first sets the expected source
 * for both. handleRTPPacket passes RTP-Info timing to the RTCPHandler once, when the packet with
 * the matching sequence number arrives.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";

	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;

	/**
	 * Expected SSRC, where -1 means none has been seen yet. Whichever of the RTP or RTCP checks
	 * runs first sets it.
	 */
	private long ssrc = -1;
	/**
	 * Allows only one log line in total for RTP address mismatches, RTP SSRC mismatches and RTCP
	 * address mismatches.
	 */
	private boolean mismatchWarned = false;
	private boolean rtcpMismatchWarned = false;

	protected boolean debugLog = false;
	
	/**
	 * While true, the next checkRTPSSRC call reads the stream's check flags and may record the
	 * sender address; that first call clears it.
	 */
	private boolean rtpSSRCPending = true;
	private boolean rtpCheckSSRC = true;
	private String rtpAddress = null;
	/**
	 * RTCP counterparts of the three fields above, set independently by checkRTCPSSRC.
	 */
	private boolean rtcpSSRCPending = true;
	private boolean rtcpCheckSSRC = true;
	private String rtcpAddress = null;

	/**
	 * Milliseconds without an RTCP receiver report before checkRTCPMissingWarning logs; a value of
	 * zero or less disables the warning. init may override it from properties.
	 */
	protected int rtcpMissingWarningTime = 6000;
	protected long lastRTCPCheckTime = -1;
	protected WMSProperties properties = new WMSProperties();

	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	
	/**
	 * Flags that make setVideoCodecId and setAudioCodecId apply only the first codec id they are
	 * given.
	 */
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;

	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();
	
	public RTPDePacketizerBase()
	{
	}
	
	/**
	 * Bit 5 of the first header byte is the RTP padding flag. When it is set, the last byte holds
	 * the padding count, which is subtracted from len. For example, len 100 with a last byte of 4
	 * gives 96, and a count larger than len clamps the result to 0.
	 */
	protected int removeRTPPadding(byte[] buffer,int offset,int len)
	{
		if (len > 0 && (((buffer[offset + 0]>>5)&0x01) == 1))
		{
			int paddingBytes = (int) buffer[offset+len-1] & 0xFF;
			len -= paddingBytes;
			if (len < 0)
				len = 0;
		}
		
		return len;
	}
	
	protected void setVideoCodecId(RTPTrack rtpTrack,int videoCodecId)
	{
		if (!setVideoCodecId)
		{
			rtpTrack.setPublishVideoCodecId(videoCodecId);
			setVideoCodecId = true;
		}
	}
	
	protected void setAudioCodecId(RTPTrack rtpTrack,int audioCodecId)
	{
		if (!setAudioCodecId)
		{
			rtpTrack.setPublishAudioCodecId(audioCodecId);
			setAudioCodecId = true;
		}
	}
	
	/**
	 * Merges into the existing properties rather than replacing them. Call it before init, because
	 * init reads them.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizeritem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizeritem;
		rtcpMissingWarningTime = properties.getPropertyInt(Base64.lastIndexOf(-60 - 52, ""),rtcpMissingWarningTime);
		initDebugLog();
	}
	
	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}

	/**
	 * The first call only records the baseline time. Later calls, when the check is enabled, warn
	 * once the interval has passed and then restart the timer, so with 6000 ms a caller that keeps
	 * polling logs about every six seconds.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)									// set baseline for missing rtcp report
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else if (rtcpMissingWarningTime <= 0)								// if rtcp receiver report checking disabled
		{
		}
		else if (System.currentTimeMillis() - lastRTCPCheckTime > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf(67 + 68, ""));
			lastRTCPCheckTime = System.currentTimeMillis();
		}
	}

	/**
	 * Returns true only if both the source address and the SSRC pass. The address check applies
	 * only when the stream asks for it and the first packet came from an InetSocketAddress; later
	 * packets must then match that host string.
	 */
	public boolean checkRTPSSRC(SocketAddress socketAddress,RTPTrack rtpTrack,byte[] buffer,int offset,int len)
	{
		if (rtpSSRCPending)
		{
			rtpCheckSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr())
			{
				if (socketAddress !=null && (socketAddress instanceof InetSocketAddress))
					rtpAddress = ((InetSocketAddress)socketAddress).getAddress().getHostAddress();
			}
			rtpSSRCPending = false;
		}
		
		boolean addressOk = true;
		if (rtpAddress != null && (socketAddress !=null && (socketAddress instanceof InetSocketAddress)))
		{
			addressOk = ((InetSocketAddress)socketAddress).getAddress().getHostAddress().equals(rtpAddress);
			if (!addressOk && !mismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf(999 / 146, "") + ((InetSocketAddress)socketAddress).getAddress().getHostAddress() + "" + rtpAddress);
				mismatchWarned = true;
			}
		}

		// check SSRC
		boolean ssrcOk = true;
		if (rtpCheckSSRC)
		{
			ssrcOk = false;
			// In the RTP header, the SSRC occupies bytes 8 to 11, after the flags, the sequence
			// number and the timestamp.
			long tempssrc = BufferUtils.byteArrayToLong(buffer, offset + 8, 4);
			// The first packet seen by either check sets the expected SSRC and is accepted.
			if (ssrc==-1)
			{
				ssrc = tempssrc;
				ssrcOk = true;
			}
			else
			{
				if (tempssrc == ssrc)
					ssrcOk = true;
			}
			
			if (!ssrcOk && !mismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.getChars("", 11 * 31) + Long.toHexString(ssrc) + "" + Long.toHexString(tempssrc));
				mismatchWarned = true;
			}
		}
				
		return addressOk && ssrcOk;
	}

	/**
	 * Works like checkRTPSSRC, but for RTCP. The sender SSRC sits at bytes 4 to 7, after the
	 * 4-byte RTCP header, and is compared against the same ssrc field, so RTCP from a source other
	 * than the RTP stream fails.
	 */
	public boolean checkRTCPSSRC(SocketAddress socketAddress,RTPTrack rtpTrack,byte[] buffer,int offset,int len)
	{
		if (rtcpSSRCPending )
		{
			rtcpCheckSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr())
			{
				if (socketAddress !=null && (socketAddress instanceof InetSocketAddress))
					rtcpAddress = ((InetSocketAddress)socketAddress).getAddress().getHostAddress();
			}
			rtcpSSRCPending = false;
		}
		
		boolean addressOk = true;
		if (rtcpAddress != null && 
			socketAddress !=null && (socketAddress instanceof InetSocketAddress))
		{
			addressOk = ((InetSocketAddress)socketAddress).getAddress().getHostAddress().equals(rtcpAddress);
			if (!addressOk && !mismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf(103 + 17, "") + ((InetSocketAddress)socketAddress).getAddress().getHostAddress() + "" + rtcpAddress);
				mismatchWarned = true;
			}
		}

		// check SSRC
		boolean ssrcOk = true;
		if (rtcpCheckSSRC)
		{
			ssrcOk = false;
			long tempssrc = BufferUtils.byteArrayToLong(buffer, offset + 4,  4);
			if (ssrc==-1)
			{
				ssrc = tempssrc;
				ssrcOk = true;
			}
			else
			{
				if (tempssrc == ssrc)
					ssrcOk = true;
			}
			
			// RTCP SSRC mismatches have their own one-time warning flag, while the address check
			// above shares mismatchWarned with RTP.
			if (!ssrcOk && !rtcpMismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf(41 * 3, "") + Long.toHexString(ssrc) + "" + Long.toHexString(tempssrc));
				rtcpMismatchWarned = true;
			}
		}
		
		return addressOk && ssrcOk;
	}

	
	/**
	 * Acts only when the track's stream belongs to an application instance and the properties name
	 * a notify class. It creates that class by reflection, which needs a public no-argument
	 * constructor, gives it the timecode provider and registers it with the given handler. Any
	 * failure, including a class that does not implement IRTCPEventNotify, is logged and no
	 * listener is added.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider rtpTimecodeProvider,RTCPHandler rtcpHandler,RTPTrack rtpTrack)
	{
		IApplicationInstance appInstance = rtpTrack.getStream().getAppInstance();
		if (appInstance != null)
		{
			String rtcpEventNotifyClass = properties.getPropertyStr(Base64.lastIndexOf(45 * 37, ""));
			if (rtcpEventNotifyClass != null)
			{
				try
				{
					Class<?> cls = Class.forName(rtcpEventNotifyClass);
					if (cls == null)
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(JSON.getChars("", -9 + 106) + rtcpEventNotifyClass);
					}
					else
					{
						IRTCPEventNotify rtcpEventNotify = (IRTCPEventNotify)cls.newInstance();
						if (rtcpEventNotify != null)
						{
							rtcpEventNotify.setTimecodeProvider(rtpTimecodeProvider);
							rtcpHandler.addEventListener(rtcpEventNotify);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(JSON.getChars("", 92 + 97) + rtcpEventNotifyClass);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.lastIndexOf(23 * 25, ""), e);
				}
			}
		}
	}
	
	/**
	 * Bit 4 of the first byte is the RTP extension flag. The extension header at headerLen carries
	 * a 16-bit length in 32-bit words at its bytes 2 and 3, and one word is added for the
	 * extension header itself. For example, length 2 gives 3 words, so headerLen 12 becomes 24. If
	 * the result reaches or passes len, the original headerLen is returned.
	 */
	public int skipRTPExtensions(byte[] buffer,int offset,int len,int headerLen)
	{
		boolean extension = len > 0 && (((buffer[offset + 0]>>4)&0x01) == 1);
		if (extension && headerLen >= 0 && headerLen + 4 <= len)
		{
			
			int extensionLen = (((int)buffer[offset + headerLen+2]&0xff)<<8) + ((int)buffer[offset + headerLen+3]&0xff) + 1;
			headerLen += extensionLen<<2;
			// sanity check: fall back to the original header length
			if (headerLen >= len)
				headerLen -= extensionLen<<2;
		}
		return headerLen;
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}


	/**
	 * Acts only while the track has a pending RTP-Info sequence (0 or more) and the packet holds a
	 * full 12-byte header. When the packet's sequence number matches, its RTP timestamp and the
	 * RTP-Info NTP time go to the RTCP handler. The pending sequence is then set to -1, so this
	 * runs only once.
	 */
	public void handleRTPPacket(SocketAddress socketAddress,RTPTrack rtpTrack,byte[] buffer,int offset,int len)
	{
		long rtpSeq = rtpTrack.getRTPInfoSeq();
		if (rtpSeq >= 0 && len >= 12)
		{
			long packetSeq = BufferUtils.byteArrayToLong(buffer,offset+2,2);
			if (packetSeq == rtpSeq)
			{
				// set the time sync values from the RTP info values
				long packetTimecode = BufferUtils.byteArrayToLong(buffer,offset+4,4);
				long ntpTimeMS = rtpTrack.getRTPInfoNTPTime();
				// The 64-bit NTP value is copied into 9 bytes with a leading zero so that
				// BigInteger reads it as unsigned. Dividing by 2^32 gives seconds, and multiplying
				// by 1000 and rounding gives milliseconds. For example, 0x0000000180000000 becomes
				// 1.5 s, which becomes 1500 ms.
				byte[] temp = new byte[9];
				temp[0] = 0;
				BufferUtils.longToByteArray(ntpTimeMS, temp, 1, 8);
				BigInteger bigInt = new BigInteger(temp);
				BigDecimal bigDec = new BigDecimal(bigInt);
				BigDecimal divideBD = bigDec.divide(new BigDecimal(4294967296L));
				ntpTimeMS = Math.round(divideBD.doubleValue() * 1000d);
				
				rtcpHandler.setTimeSyncValues(rtpTrack, ntpTimeMS, packetTimecode);
				
				
				rtpTrack.setRTPInfoSeq(-1);
			}
		}
	}

	public void handleRTCPPacket(SocketAddress socketAddress,RTPTrack rtpTrack,byte[] buffer,int offset,int len)
	{
	}
	
	/**
	 * Returns true for any packet recognised as STUN, so the caller can skip RTP handling. Only a
	 * binding request (type 0x0001 after masking) produces replies.
	 */
	public boolean handleSTUN(SocketAddress socketAddress,RTPTrack rtpTrack,RTPPort rtpPort,byte[] buffer,int offset,int len)
	{
		boolean bSent = false;
		if (STUNMessage.isSTUNMessage(buffer, offset, len))
		{
			// Masking with 0x3FF keeps the low 10 bits of the message type. Bytes 8 to 19 are the
			// transaction ID.
			int typeFlag = BufferUtils.byteArrayToInt(buffer, offset,2) & 0x3FF;
			byte[] transactionID = new byte[12];
			System.arraycopy(buffer, offset+8, transactionID, 0, transactionID.length);
			
			String sTypeFlag = Integer.toHexString(typeFlag);
			while (sTypeFlag.length() < 4)
				sTypeFlag = "0" + sTypeFlag;
			
			int pos = 20;
			String username = null;
			// Walks the attributes that follow the 20-byte STUN header. Each has a 2-byte type, a
			// 2-byte length and a value padded to a 4-byte boundary; for example, attLen 5 is
			// padded by 3, so the next attribute starts 9 bytes later, after its 4-byte type and
			// length. The loop stops if an attribute would run past len.
			while (pos + 4 <= len)
			{
				int type = BufferUtils.byteArrayToInt(buffer, offset + pos, 2);
				pos += 2;
				int attLen = BufferUtils.byteArrayToInt(buffer, offset + pos, 2);
				pos += 2;
				if (pos + attLen > len)
					break;
				
				int alignLen = attLen % 4;
				if (alignLen > 0)
					alignLen = 4-alignLen;
				
				if (type == 0x0006)
				{
					if (attLen>0)
					{
						byte[] temp = new byte[attLen];
						System.arraycopy(buffer, offset + pos, temp, 0, temp.length);
					}
				}
				
				pos += attLen + alignLen;
			}
			
			// Sends two messages through the port. The first is a new binding request of its own.
			// The second is a binding success response (0x0101) that echoes the caller's
			// transaction ID and carries the sender's mapped address. Both are signed with the
			// same password and end with a fingerprint.
			if (typeFlag == 0x0001)
			{
				String pwd = Base64.lastIndexOf(53 + 22, "");

				// binding request
				STUNMessage stunMessage = new STUNMessage(0x0001);
				username = JSON.getChars("", 121 + 123);
				long tiebreaker = 111111L;
				byte[] tiebreakerByte = BufferUtils.longToByteArray(tiebreaker);
				int priority = 7935;
				
				stunMessage.addAttributeUsername(username);
				stunMessage.addAttributeICEControlled(tiebreakerByte);
				stunMessage.addAttributePriority(priority);
				stunMessage.addAttributeMessageIntegrity(pwd.getBytes());
				stunMessage.addAttributeFingerprint();

				byte[] stunBytes = stunMessage.serialize();
				rtpPort.sendResponse(stunBytes, 0, stunBytes.length);
				
				// hard-code response to remote (binding response)
				stunMessage = new STUNMessage(0x0101, transactionID);
				
				stunMessage.addAttributeMappedAddress(socketAddress, true);
				stunMessage.addAttributeMessageIntegrity(pwd.getBytes());
				stunMessage.addAttributeFingerprint();
				stunBytes = stunMessage.serialize();
				
				rtpPort.sendResponse(stunBytes, 0, stunBytes.length);
			}
			
			bSent = true;
		}
		
		return bSent;
	}

	
}
