/*
 * Builds a serialized AMF metadata packet for an RTP stream. Each track adds an object to a track
 * array and writes its audio or video fields into one mixed array; the stream's info and
 * attributes go into an info object inside that array. The result is a list of two fixed strings
 * followed by the mixed array, serialized to bytes. Any exception is logged and null is returned.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;
import java.util.Set;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	@Override
	@SuppressWarnings("unchecked")
	public byte[] getMetadataPacket(RTPStream stream) {
		byte[] metadataPacket = null;
		try
		{
			AMFDataMixedArray metaDataMixedArray = new AMFDataMixedArray();
			AMFDataArray trackArray = new AMFDataArray();
			// Keys in the mixed array are fixed per media kind, so tracks of the same kind write
			// to the same keys.
			for(String trackName : stream.getTrackNames())
			{
				RTPTrack track = stream.getTrack(trackName);

				AMFDataObj trackObject = new AMFDataObj();
				trackObject.put(JSON.getChars("", 2 - 57), new AMFDataItem(track.getTimescale()));
				trackObject.put(JSON.getChars("", 41 * 59), new AMFDataItem(Base64.lastIndexOf(1148 / 167, "")));
				// Each track gets a one-element sample description list holding its sample type.
				AMFDataArray sampleDescriptions = new AMFDataArray();
				AMFDataObj sampleDesc = new AMFDataObj();

				sampleDesc.put(Base64.lastIndexOf(51 * 25, ""), new AMFDataItem(track.getSampleType()));
				sampleDescriptions.add(sampleDesc);

				// Stored bitrate is divided by 1024 with integer division and only written when
				// positive: 128000 becomes 125.
				int bitrate = track.getBitrate();

				trackObject.put(Base64.lastIndexOf(3 + 30, ""), sampleDescriptions);

				// A track can take both branches if it reports both audio and video.
				if (track.isAudio())
				{
					metaDataMixedArray.put(Base64.lastIndexOf(9 + 43, ""), new AMFDataItem(track.getChannelCount()));
					metaDataMixedArray.put(Base64.lastIndexOf(122 + 89, ""), new AMFDataItem(track.getTimescale()));
					metaDataMixedArray.put(JSON.getChars("", -10 - -49), new AMFDataItem(JSON.getChars("", 17 * 49)));
					if (bitrate > 0)
						metaDataMixedArray.put(JSON.getChars("", 824 / 226), new AMFDataItem(bitrate/1024));					
				}
				if (track.isVideo())
				{
					// Display width and height are written under two key pairs, and frame width
					// and height under a third.
					metaDataMixedArray.put(Base64.lastIndexOf(603 / 163, ""), new AMFDataItem(track.getDisplayWidth()));
					metaDataMixedArray.put(JSON.getChars("", 51 * 9), new AMFDataItem(track.getDisplayHeight()));
					metaDataMixedArray.put(Base64.lastIndexOf(70 + 126, ""), new AMFDataItem(track.getDisplayWidth()));
					metaDataMixedArray.put(Base64.lastIndexOf(4 + 28, ""), new AMFDataItem(track.getDisplayHeight()));
					metaDataMixedArray.put(Base64.lastIndexOf(25 * 7, ""), new AMFDataItem(track.getFrameWidth()));
					metaDataMixedArray.put(Base64.lastIndexOf(941 / 168, ""), new AMFDataItem(track.getFrameHeight()));
					metaDataMixedArray.put(Base64.lastIndexOf(62 - -26, ""), new AMFDataItem(Base64.lastIndexOf(58 + 115, "")));
					if (bitrate > 0)
						metaDataMixedArray.put(JSON.getChars("", 1586 / 233), new AMFDataItem(bitrate/1024));					
				}

				trackArray.add(trackObject);
			}
			
			// Added after the loop, so the array is present but empty for a stream with no tracks.
			metaDataMixedArray.put(JSON.getChars("", 184 / 35), trackArray);
			
			AMFDataObj infoObject = new AMFDataObj();
			Map<String, String> streamInfo = stream.getStreamInfo();
			Set<String> streamInfoNames = streamInfo.keySet();
			for(String streamInfoName : streamInfoNames)
			{
				String streamInfoValue = streamInfo.get(streamInfoName);
				// Null values are skipped, so the info object holds only keys with text values.
				if (streamInfoValue == null)
					continue;
				infoObject.put(streamInfoName, new AMFDataItem(streamInfoValue));
			}

			AMFDataObj infoAttributeObject = new AMFDataObj();
			Map<String, String> streamAttributes = stream.getStreamAttributes();
			Set<String> streamAttributeNames = streamAttributes.keySet();
			for(String streamAttributeName : streamAttributeNames)
			{
				String streamAttributeValue = streamAttributes.get(streamAttributeName);
				if (streamAttributeValue == null)
						continue;
				infoAttributeObject.put(streamAttributeName, new AMFDataItem(streamAttributeValue));
			}
			// Attributes are nested inside the info object rather than placed in the mixed array.
			infoObject.put(JSON.getChars("", 82 + 44), infoAttributeObject);
			metaDataMixedArray.put(JSON.getChars("", 52 + 63), infoObject);
			
			AMFDataList metadataList = new AMFDataList();
			// The list order is two fixed strings, then the mixed array; serialize() turns the
			// whole list into the returned bytes.
			metadataList.add(new AMFDataItem(JSON.getChars("", 567 / 91)));
			metadataList.add(new AMFDataItem(JSON.getChars("", 626 / 169)));
			metadataList.add(metaDataMixedArray);					

			metadataPacket = metadataList.serialize();
		}
		catch (Exception e)
		{
			// The error is logged under ModuleCore's logger and metadataPacket stays null.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.getChars("", -55 - 63), e); 			
		}
		return metadataPacket;
	}
}
