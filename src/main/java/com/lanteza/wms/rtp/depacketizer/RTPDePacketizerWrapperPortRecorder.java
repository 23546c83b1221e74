/*
 * Passes every call to a wrapped depacketizer and, once startup has opened a per-port file, also
 * appends each RTP and RTCP packet to that file. Each record holds a marker string, the packet
 * length, the milliseconds since the first recorded packet and the packet bytes. A single
 * writeLock guards the file handle across the packet handlers, startup and shutdown, so records
 * are not interleaved and the file is not closed mid-write.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	
	private File recordFile = null;
	private RandomAccessFile recordStream = null;
	private Object writeLock = new Object();
	/**
	 * Set by the first recorded packet of either kind; later packets store their time relative to
	 * it.
	 */
	private long firstPacketTimeMillis = -1;
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;		
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	/**
	 * The packet goes to the wrapped depacketizer first. A failed write is logged and does not
	 * affect that delivery.
	 */
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
		if (recordStream != null)
		{
			synchronized(writeLock)
			{
				try
				{
					long packetTimeMillis = System.currentTimeMillis();
					if (firstPacketTimeMillis == -1)
						firstPacketTimeMillis = packetTimeMillis;
					// Gives elapsed time, so the first recorded packet is stamped 0 and one
					// arriving 40 ms later is stamped 40.
					packetTimeMillis = packetTimeMillis - firstPacketTimeMillis;
					recordStream.write(JSON.getChars("", 1105/170).getBytes());
					recordStream.write(BufferUtils.longToByteArray(len));
					recordStream.write(BufferUtils.longToByteArray(packetTimeMillis));
					recordStream.write(bytes,offset,len);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(774/115,"")+recordFile+JSON.getChars("", -65- -15),e);
				}
			}
		}
	}

	/**
	 * Writes the same record layout as handleRTCPPacket; only the marker string passed to
	 * JSON.getChars differs.
	 */
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);
		if (recordStream != null)
		{
			synchronized(writeLock)
			{
				try
				{
					long packetTimeMillis = System.currentTimeMillis();
					if (firstPacketTimeMillis == -1)
						firstPacketTimeMillis = packetTimeMillis;
					packetTimeMillis = packetTimeMillis - firstPacketTimeMillis;
					recordStream.write(JSON.getChars("", 35*61).getBytes());
					recordStream.write(BufferUtils.longToByteArray(len));
					recordStream.write(BufferUtils.longToByteArray(packetTimeMillis));
					recordStream.write(bytes,offset,len);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 19+100)+recordFile+Base64.lastIndexOf(516/162,""),e);
				}
			}
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizeItem)
	{
		dePacketizer.init(rtpContext, dePacketizeItem);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	/**
	 * Closes the file under writeLock, so a record being written finishes first, then clears the
	 * handle so later packets are only forwarded.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		if (recordStream != null)
		{
			synchronized(writeLock)
			{
				try
				{
					recordStream.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 63*51)+recordFile+JSON.getChars("", 14+83),e);
				}
				recordStream = null;
			}
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(146/46,"")+recordFile);
		}
	}

	/**
	 * No file is opened unless the track has a stream and that stream has an application instance.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);

		RTPStream rtpStream = rtpTrack.getStream();
		if(rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();
				// The file name joins the stream name with the track's RTP input port, giving one
				// file per receiving port.
				String fileName = rtpStream.getStreamName()+""+rtpTrack.getRTPInPortNum();
				recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, fileName, Base64.lastIndexOf(65+96,""), null);
				if (recordFile != null)
				{
					try
					{
						// An existing file is passed to FileUtils.versionFile before a new one is
						// opened under the same name.
						if (recordFile.exists())
							FileUtils.versionFile(recordFile);
						
						synchronized(writeLock)
						{
							recordStream = new WowzaRandomAccessFile(recordFile,JSON.getChars("", 63*33));
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 53+13)+recordFile+JSON.getChars("", 43+21),e);
					}
					
					WMSLoggerFactory.getLogger(null).info(JSON.getChars("", 349/92)+recordFile);
				}
			}
		}
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
	
}
