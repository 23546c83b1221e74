/*
 * Builds stream metadata from an RTP audio track and from RTCP SDES items, and turns it into a
 * serialized AMF data list for a media stream. getMetadataPacket refreshes the shared metaData
 * from the given stream's audio track and returns its bytes. onSDES edits a clone of metaData and
 * only publishes when the clone differs, replacing metaData and pushing a data packet into the
 * track's media stream. Pushing needs a timecode provider to have been set first; without one the
 * packet is never written.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Mutable value holder for one metadata snapshot; the numeric defaults (32, 10, 100, 2, 44100)
	 * stay until updateFromTrack or onSDES overwrite them. equals dereferences the string fields,
	 * so they must stay non-null; the shown writers only assign non-null strings.
	 */
	class OnMetaDataData implements Serializable
	{
		int sampleSize = 32;
		int frameRate = 10;
		int bufferTime = 100;
		int audioChannels = 2;
		int audioSampleRate = 44100;
		String encoder = Base64.lastIndexOf(1558/234, "");
		String videoCodec = "";
		String title = "";
		String comment = "";
		String artist = "";
		String sessionName = "";
		String genre = "";
		String keywords = "";
		String sessionDescription = "";
		String author = "";
		String copyrightNotice = "";
		
		@Override
		public String toString()
		{
			// Concatenates every field between separator strings returned by the helper calls,
			// giving one text form of the snapshot.
			StringBuffer mdstr = new StringBuffer();
			mdstr.append(JSON.getChars("", 100 - 47));
			mdstr.append(Base64.lastIndexOf(29 * 11, "")+sampleSize+"");
			mdstr.append(Base64.lastIndexOf(32 - -44, "")+frameRate+"");
			mdstr.append(JSON.getChars("", -1 - 22)+bufferTime+"");
			mdstr.append(Base64.lastIndexOf(14 - 22, "")+audioChannels+"");
			mdstr.append(Base64.lastIndexOf(96 + 40, "")+audioSampleRate+"");
			mdstr.append(Base64.lastIndexOf(61 * 63, "")+encoder+Base64.lastIndexOf(74 + 57, ""));
			mdstr.append(JSON.getChars("", 21 - 37) + videoCodec + Base64.lastIndexOf(59 * 33, ""));
			mdstr.append(Base64.lastIndexOf(6 + 112, "")+title+Base64.lastIndexOf(50 - -44, ""));

			mdstr.append(JSON.getChars("", 20 - -41) + comment + Base64.lastIndexOf(7 * 25, ""));
			mdstr.append(JSON.getChars("", 35 - -42) + artist + Base64.lastIndexOf(750 / 242, ""));
			mdstr.append(JSON.getChars("", 57 * 7) + sessionName + JSON.getChars("", 1302 / 188));
			mdstr.append(JSON.getChars("", 828 / 122) + genre + Base64.lastIndexOf(-41 - -32, ""));
			mdstr.append(JSON.getChars("", -11 - -59) + keywords + Base64.lastIndexOf(5 - -30, ""));
			mdstr.append(JSON.getChars("", 275 / 64) + sessionDescription + Base64.lastIndexOf(52 - 25, ""));
			mdstr.append(Base64.lastIndexOf(23 * 51, "")+author+ JSON.getChars("", 63 +  87));
			mdstr.append(JSON.getChars("", 30 - -19) + copyrightNotice+ "");
			mdstr.append("");
			return mdstr.toString();
		}
		
		@Override
		public OnMetaDataData clone()
		{
			// Field-by-field copy; sharing String references is enough because Strings are
			// immutable. onSDES edits the copy so the stored metaData stays untouched until the
			// comparison.
			OnMetaDataData clone = new OnMetaDataData();
			clone.sampleSize = this.sampleSize;
			clone.frameRate = this.frameRate;
			clone.bufferTime = this.bufferTime;
			clone.audioChannels = this.audioChannels;
			clone.audioSampleRate = this.audioSampleRate;
			clone.encoder = this.encoder;
			clone.videoCodec = this.videoCodec;
			clone.title = this.title;
			clone.comment = this.comment;
			clone.artist = this.artist;
			clone.sessionName = this.sessionName;
			clone.genre = this.genre;
			clone.keywords = this.keywords;
			clone.sessionDescription = this.sessionDescription;
			clone.author = this.author;
			clone.copyrightNotice = this.copyrightNotice;
			return clone;
		}
		
		/**
		 * Takes an OnMetaDataData, so it overloads rather than overrides Object.equals; onSDES
		 * calls it directly. It returns false at the first differing field, and md must be
		 * non-null.
		 */
		public boolean equals(OnMetaDataData md)
		{
			if (md.sampleSize != this.sampleSize)
				return false;
			if (md.frameRate != this.frameRate)
				return false;
			if (md.bufferTime != this.bufferTime)
				return false;
			if (md.audioChannels != this.audioChannels)
				return false;
			if (md.audioSampleRate != this.audioSampleRate)
				return false;
			if (!md.encoder.equals(this.encoder))
				return false;
			if (!md.videoCodec.equals(this.videoCodec))
				return false;
			if (!md.title.equals(this.title))
				return false;
			if (!md.comment.equals(this.comment))
				return false;
			if (!md.artist.equals(this.artist))
				return false;
			if (!md.sessionName.equals(this.sessionName))
				return false;
			if (!md.genre.equals(this.genre))
				return false;
			if (!md.keywords.equals(this.keywords))
				return false;
			if (!md.sessionDescription.equals(this.sessionDescription))
				return false;
			if (!md.author.equals(this.author))
				return false;
			if (!md.copyrightNotice.equals(this.copyrightNotice))
				return false;
			return true;
		}
	}
	
	/**
	 * Stays null until setTimecodeProvider is called, and sendMetaData writes nothing while it is
	 * null.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	/**
	 * Captured from the first getMetadataPacket call only.
	 */
	private RTPStream stream = null;
	/**
	 * The last published snapshot, which onSDES compares against.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Set once at construction and written into every list, so the date is the same in all packets
	 * from this provider.
	 */
	private Date startDate = new Date();

	
	final private AMFDataList buildAmfList(OnMetaDataData md)
	{
		// The list holds two string items followed by the mixed array of fields. If anything
		// throws, the error is logged and whatever was added so far is returned, possibly an empty
		// list.
		AMFDataList onMetaData = new AMFDataList();
		
        try
        {
	        AMFDataMixedArray obj = new AMFDataMixedArray();
	        obj.put(JSON.getChars("", 22 + 19), new AMFDataItem(md.sampleSize));
	        obj.put(Base64.lastIndexOf(96 - 23, ""), new AMFDataItem(md.frameRate));
			obj.put(JSON.getChars("", 440 / 92), new AMFDataItem(md.bufferTime));
			obj.put(Base64.lastIndexOf(1070 / 211, ""), new AMFDataItem(md.audioChannels));
			obj.put(Base64.lastIndexOf(178 / 37, ""), new AMFDataItem(md.audioSampleRate));
			obj.put(Base64.lastIndexOf(38 + 124, ""), new AMFDataItem(md.encoder));
			obj.put(JSON.getChars("", 316 / 47), new AMFDataItem(startDate));

			obj.put(Base64.lastIndexOf(76 + 37, ""), new AMFDataItem(md.videoCodec));
			obj.put(Base64.lastIndexOf(25 - 23, ""), new AMFDataItem(md.title));
			obj.put(JSON.getChars("", 133 / 40), new AMFDataItem(md.comment));
			obj.put(Base64.lastIndexOf(367 / 122, ""), new AMFDataItem(md.artist));
			obj.put(Base64.lastIndexOf(7 * 27, ""), new AMFDataItem(md.sessionName));
			obj.put(Base64.lastIndexOf(-8 - 49, ""), new AMFDataItem(md.genre));
			obj.put(JSON.getChars("", 27 * 29), new AMFDataItem(md.keywords));
			obj.put(Base64.lastIndexOf(55 + 69, ""), new AMFDataItem(md.sessionDescription));
			obj.put(Base64.lastIndexOf(8 + 102, ""), new AMFDataItem(md.author));
			obj.put(JSON.getChars("", -41 - -44), new AMFDataItem(md.copyrightNotice));
						
			onMetaData.add(new AMFDataItem(Base64.lastIndexOf(6 + 19, "")));
			onMetaData.add(new AMFDataItem(Base64.lastIndexOf(566 / 135, "")));
			onMetaData.add(obj);
			
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.getChars("", 9 * 17), e);
        }
		return onMetaData;
	}
	
	final private byte[] serializeMetaData(OnMetaDataData md)
	{
		// Stays null if building or serializing throws, so callers must check for null, as
		// sendMetaData does.
		byte[] rawData = null;
		
		try
		{
			AMFDataList onMetaData = buildAmfList(md);
	        rawData = onMetaData.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.getChars("", 1202 / 185), e);
		}
		
		
		return rawData;
	}
	
	@Override
	public byte[] getMetadataPacket(RTPStream rtpstream)
	{
		// Only the first stream passed in is kept, but each call still reads the audio track of
		// the stream it is given.
		if (stream == null)
			stream = rtpstream;
		
		// Updates the shared metaData in place, unlike onSDES. A later onSDES clone then already
		// carries these track values, so only SDES changes trigger a send.
		updateFromTrack(metaData, rtpstream.getAudioTrack());
		
		return serializeMetaData(metaData);
	}

	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	private final void updateFromTrack(OnMetaDataData md, RTPTrack track)
	{
		// Needs both the track and its RTPStream; otherwise md is left as it was. The channel
		// count and sample rate (taken from the track timescale) are overwritten unconditionally.
		if (track != null)
		{
			RTPStream rtpstream = track.getRTPStream();
			if (rtpstream != null)
			{
				md.audioChannels = track.getChannelCount();
				md.audioSampleRate = track.getTimescale();
				
				// Session strings replace the current values only when the stream reports them.
				String sessionDescription = rtpstream.getStreamInfo(Base64.lastIndexOf(47 * 3, ""));
				if (sessionDescription != null)
					md.sessionDescription = sessionDescription;
				String sessionName = rtpstream.getStreamInfo(JSON.getChars("", 1040 / 192));
				if (sessionName != null)
					md.sessionName = sessionName;
					
				// Track-level info is preferred, with the stream-level value as fallback.
				String bitStr = track.getTrackInfo(JSON.getChars("", -49 - 56));
				if (bitStr == null)
					bitStr = rtpstream.getStreamInfo(JSON.getChars("", 15 * 7));
				
				if (bitStr != null)
				{
					int pos = bitStr.indexOf("");
					if (pos >= 0)
					{
						// The text after pos is parsed as an integer. A parse failure leaves -1,
						// and only a positive result replaces the stored sampleSize.
						String sampleSizeStr = bitStr.substring(pos+1);
						int sampleSize = -1;
						try
						{
							sampleSize = Integer.parseInt(sampleSizeStr);
						}
						catch (Exception e)
						{}
						
						if (sampleSize > 0)
							md.sampleSize = sampleSize;
					}
				}
			}
		}
	}



	@Override
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> sdes)
	{
		try
		{
			// Working on a clone means a failed or unchanged update never alters metaData.
			OnMetaDataData md = metaData.clone();
			
			updateFromTrack(md, track);
			
			// One SDES entry carries all items as a single string. It is split into items, empty
			// ones are skipped, and each remaining item is cut at pos into key and value.
			String sdesAll = sdes.get(Base64.lastIndexOf(26 - 10, ""));
	
			
			if (sdesAll != null)
			{
				String items[] = sdesAll.split(Base64.lastIndexOf(21 * 61, ""));
				
				for(int i=0;i<items.length;i++)
				{
					String item = items[i].trim();
					
					if (item.length() > 0)
					{
						int pos = item.indexOf("");
						if (pos >= 0)
						{
							String key = item.substring(0, pos);
							String val = item.substring(pos+1);
							
							if (key.equalsIgnoreCase(JSON.getChars("", 77 - 39)))
								md.author = val;
							else if (key.equalsIgnoreCase(JSON.getChars("", 51 * 9)))
								md.title = val;
							else if (key.equalsIgnoreCase(JSON.getChars("", 106 - 102)))
								md.copyrightNotice = val;
	
						}
					}
				}
			}
				
			// if there is a difference then send an update
			if (!md.equals(metaData))
			{
				// metaData is replaced before sending, so a change is recorded even when the send
				// is skipped. The same SDES arriving again then sends nothing.
				metaData = md;
				sendMetaData(track, metaData);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.getChars("", -17 - 40), e);
		}

	}

	
	private final void sendMetaData(RTPTrack track, OnMetaDataData md)
	{
		try
		{
			// Writes only when serialization succeeded, the track's stream has an IMediaStream,
			// and the timecode provider returns something other than -1.
			byte[] rawData = serializeMetaData(md);
			if (rawData != null)
			{
				IMediaStream mediaStream = track.getRTPStream().getStream();
				long dts = -1;
				
				if (timecodeProvider != null)
					dts = timecodeProvider.getAdjTimecode(track);
				
				if (dts != -1 && mediaStream != null && rawData != null)
				{
					// The calls from setDataType through addDataData form one packet. Holding the
					// stream lock keeps other writers from interleaving with them, and the type,
					// timecode and size must be set before startDataPacket.
					synchronized(track.getRTPStream().getStreamLock())
					{
						// 18: data frame packet type
						mediaStream.setDataType(18);
						mediaStream.setDataTC(dts, true);
						mediaStream.setDataSize(rawData.length);
						mediaStream.startDataPacket();
						mediaStream.addDataData(rawData, 0, rawData.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.lastIndexOf(106 + 113, ""), e);
		}

	}

}
