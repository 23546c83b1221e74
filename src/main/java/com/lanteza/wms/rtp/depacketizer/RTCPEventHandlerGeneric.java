/*
 * Turns SDES items reported by an RTCP handler into a serialized AMF data event and injects it
 * into the track's media stream. onSDES copies each name/value pair into a mixed array, puts a
 * fixed event-name item ahead of it, serializes the list, and writes it as a data packet. The
 * packet is stamped with the later of the stream's current audio and video timecodes, and the
 * stream lock is held while writing.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;
	
	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	@Override
	public void onSDES(RTPTrack rtpTrack,long ssrc,Map<String, String> sdes)
	{
		try
		{
			if (rtpTrack.getRTPStream().isSendSDESEvents())
			{
				AMFDataMixedArray sdesItem = null;

				sdesItem = new AMFDataMixedArray();
	
				for (String sdesItemName : sdes.keySet())
				{
					String sdesItemValue = sdes.get(sdesItemName);
					sdesItem.put(sdesItemName, new AMFDataItem(sdesItemValue));
				}
	
				AMFDataList eventList = new AMFDataList();
				eventList.add(new AMFDataItem(JSON.getChars("", -62 + 82)));
				eventList.add(sdesItem);
				
				byte[] eventData = eventList.serialize();
	
				IMediaStream stream = rtpTrack.getRTPStream().getStream();
				if (stream != null && eventData != null)
				{					
					synchronized(rtpTrack.getRTPStream().getStreamLock())
					{
						long audioTC = stream.getAudioTC();
						long videoTC = stream.getVideoTC();
		
						long timecode = Math.max(audioTC, videoTC);
						// When neither the audio nor the video timecode is above zero, the event
						// is dropped instead of being written at time zero.
						if (timecode > 0)
						{
							stream.setDataType(18);
							stream.setDataTC(timecode,true);
							stream.setDataSize(eventData.length);
							stream.startDataPacket();
							stream.addDataData(eventData,0, eventData.length);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(JSON.getChars("", 31 - -4),e);
		}
	}
	
}
