/*
 * Publishes a stored media file through a Publisher, paced against wall-clock time. The
 * constructor splits the stream name into a file name and extension and opens an IMediaReader from
 * the application's storage path. Each play() call asks the reader, through the PlaylistCursor's
 * write control, for packets up to a timecode ceiling that grows with elapsed time times speed. It
 * rebases the packets against timecodeBase and forwards them, with filtered metadata sent once
 * first. seek() moves the reader and resets timecodeBase.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	
	/**
	 * Bit flags held in onMetadataFilter; filterMetadata checks the duration bit with a mask.
	 */
	public static final long ONMETADATA_FILTER_NONE = 0;	/// do nothing
	public static final long ONMETADATA_FILTER_DURATION = 1;	/// remove duration field from metadata
	
	private String fileName = JSON.getChars("", 61 + 102);
	private String extension = MediaStream.BASE_STREAM_EXT;
	private long startOffset = 0;
	private long realTimeStart = -1;
	private Publisher publisher = null;
	private IMediaReader reader = null;
	/**
	 * Subtracted from each packet timecode in play(); seek() sets it to the position reached, so
	 * output after a seek restarts at startOffset.
	 */
	private long timecodeBase = 0;
	private PlaylistCursor cursor = null;
	/**
	 * Scratch array handed to reader.writePackets on every play() call.
	 */
	private long tempTimecodes[];
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;
	/**
	 * Multiplies elapsed wall time to get media time; 2.0 lets the reader advance two media
	 * milliseconds per real millisecond.
	 */
	private double speed = 1.0;
	private long onMetadataFilter = ONMETADATA_FILTER_DURATION;
	
	public PublishingProviderMediaReader(Publisher publisher, long startOffset, String streamName)
	{
		this.publisher = publisher;
		this.startOffset = startOffset;
		
		try
		{
			String actualStreamName = "";
			String requestedStreamExt = MediaStream.BASE_STREAM_EXT;
			
			// Splits the name into a base name and extension, with BASE_STREAM_EXT as the default
			// extension.
			String parts[] = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
			
			actualStreamName = parts[0];
			requestedStreamExt = parts[1];
			
			boolean hasId = actualStreamName.indexOf(Base64.lastIndexOf(19 * 23, ""))>=0;
			
			int index = actualStreamName.indexOf("");
			if (!hasId && index >= 0)
			{
				actualStreamName.substring(index+1);
				actualStreamName = actualStreamName.substring(0, index);
			}

			fileName = actualStreamName;
			extension = requestedStreamExt;
			
			// Exceptions during setup are logged, not rethrown, so the object exists even if the
			// file failed to open.
			reader = openReader(publisher.getAppInstance());
			
			cursor = new PlaylistCursor();
			tempTimecodes = new long[8];
			
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
			
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.getChars("", 59 - 39), e);	
		}
		
	}
	
	/**
	 * Looks up a reader by lower-cased extension among the virtual host's media readers, then
	 * initializes and opens it. If no reader matches, null is returned without opening anything.
	 */
	private final IMediaReader openReader(IApplicationInstance appInstance)
	{
		String extension1 = extension.toLowerCase();
		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), extension1);
		if (mediaReader != null)
		{
			String spath = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, publisher.getStream(), extension, spath, fileName);
            mediaReader.open(spath, fileName);
		}
		return mediaReader;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.publish.IPublishingProvider#seek(long)
	 */
	public boolean seek(long abstc)
	{
		return seek(abstc, 3);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.publish.IPublishingProvider#seek(long, int)
	 */
	public boolean seek(long abstc, int seekMode)
	{
		boolean result = false;
		
		// A closed reader returns false without moving.
		if (!reader.isOpen())
			return result;
		
		// A null mapping leaves both the reader position and timecodeBase unchanged.
		PlaylistSeekResult mappedPos = reader.seek(abstc, seekMode);
		if (mappedPos != null)
		{
			long timecode = 0;
			// the seek mode does not choose the resulting position
			switch(1)
			{
				case 1:
				{

					// Uses the video stream position and its timecode when the result holds a
					// valid one, else the general position.
					if (mappedPos.getVideoStreamPos()==null?false:mappedPos.getVideoStreamPos().isValid())
					{
						timecode = mappedPos.getResultVideoTimecode();
						reader.setStreamPosition(mappedPos.getVideoStreamPos());
					}
					else
					{
						timecode = mappedPos.getResultTimecode();
						reader.setStreamPosition(mappedPos.getStreamPos());
					}
					break;
				}
				case 3:
				{
					timecode = mappedPos.getResultTimecode();
					reader.setStreamPosition(mappedPos.getStreamPos());
					break;
				}
				case 4:
				{
					timecode = mappedPos.getResultTimecode();
					reader.setStreamPosition(mappedPos.getStreamPos());
					break;
				}
			}
			
			timecodeBase = timecode;

		}
		return result;
	}

	/**
	 * Parses the data as an AMF list, skipping one leading zero byte. An optional first string
	 * entry is dropped, then the next string must match the expected name. The second entry must
	 * be an AMF0 object (3) or ECMA array (8). If the duration bit is set, one key is removed and
	 * the list is re-serialized. Any mismatch or parse exception returns the input unchanged. The
	 * loop runs once and only serves as a breakable block.
	 */
	public byte[] filterMetadata(byte data[])
	{
		int i = 0;
		byte[] outData = null;
		
		while(true)
		{
			try
			{
				i=0;
				if (data[i]==0)
					i++;
				
				AMFDataList list = new AMFDataList(data, i, data.length-i);
				
				if (list.size() <= 1 || list.get(0).getType() != 2)
					break;

				if (list.getString(0).equals(Base64.lastIndexOf(14 + 5, "")))
					list.remove(0);
				
				if (list.size() <= 1 || list.get(0).getType() != 2 || !list.getString(0).equalsIgnoreCase(JSON.getChars("", 382 / 74)))
					break;
				
				i=1;
				int type = list.get(i).getType();
				if (type != 8 && type != 3)
					break;
				
				AMFDataObj map = list.getObject(i);
				if (map == null)
					break;
				
				if ((onMetadataFilter & ONMETADATA_FILTER_DURATION)==ONMETADATA_FILTER_DURATION)
					map.remove(JSON.getChars("", 27 * 13));
				
				outData = list.serialize();
				break;
			} catch (Exception e)
			{
				break;
			}
		}

		if (outData == null)
			outData = data;
		
		return outData;
	}
	

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.publish.IPublishingProvider#play(com.lanteza.wms.stream.publish.Publisher)
	 */
	public boolean play(Publisher publisher)
	{
		boolean result = true;
		
		// The pacing clock starts on the first call unless setRealTimeStartTime supplied it.
		if (realTimeStart == -1)
			realTimeStart = System.currentTimeMillis();
		
		try
		{			
			long rto = System.currentTimeMillis();
			long rtd = rto - realTimeStart;
			long minTC = timecodeBase;
			// Example: timecodeBase 0, 3000 ms elapsed, speed 1.5 gives maxTC 4500. The cursor
			// keeps the read position, so each call continues where the last one stopped.
			long maxTC = timecodeBase + (long)Math.round((double)rtd*speed);
	
			if (reader.isOpen())
			{
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
				writeControl.setMaxTC(maxTC);
				List<AMFPacket> packets = new ArrayList<AMFPacket>();
				reader.writePackets(packets, cursor, writeControl, writeResults, tempTimecodes, null);
				// Becomes false once the reader reports the end, but the packets already returned
				// are still sent.
				result = !writeResults.isHitEnd();
	
				for (AMFPacket packet : packets)
				{
					
					// Skips packets earlier than timecodeBase, such as those before a seek point.
					long timecode = packet.getAbsTimecode() - minTC;
					if (timecode < 0)
						continue;
					
					long tc = timecode + startOffset;
					
					// Duration counts media milliseconds from timecodeBase. The first packet past
					// it ends playback and the rest of the batch is dropped.
					if (duration > 0)
					{
						if (timecode>duration)
							return false;
					}
					
					if (metadataPending )
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metaList = (List<ByteBuffer>)(List)reader.getMetadata();
								for(int i=0;i<metaList.size();i++)
								{
									ByteBuffer data = metaList.get(i);
									byte buffer[] = data.array();
									if (buffer != null)
									{
										if (onMetadataFilter != ONMETADATA_FILTER_NONE)
											buffer = filterMetadata(buffer);
										
										if (debugEnabled)
											WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.getChars("", 23 * 7)+tc);
										publisher.addDataData(buffer, buffer.length, tc);
									}
								}
								
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.lastIndexOf(127 - 79, ""), e);	
							}
							
						}
						
						// Cleared even when sending failed, so metadata is sent at most once.
						metadataPending = false;
					}
					
					// Same type mapping as the live provider, but without codec-config packets.
					switch(packet.getType())
					{
						case 15:
						case 18:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.getChars("", 29 * 23)+tc);
							publisher.addDataData(packet.getData(), packet.getSize(), tc);
							break;
						case 8:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.lastIndexOf(3 * 27, "")+tc);
							publisher.addAudioData(packet.getData(), packet.getSize(), tc);
							break;
						case 9:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.lastIndexOf(117 - 50, "")+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+tc);
							publisher.addVideoData(packet.getData(), packet.getSize(), tc);
							break;
					}
					
				}
	
			} else
				result = false;
		} catch (Exception e)
		{
			// result keeps the value it had when the exception hit, which is still true if that
			// was before the end check.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.getChars("", 25 - 44), e);	
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.publish.IPublishingProvider#close()
	 */
	public void close()
	{
		try
		{
			if (reader != null)
				reader.close();
			// Nulling the reader lets close() be called again without a second close on it.
			reader = null;
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.getChars("", 11 - 43), e);	
		}
	}

	/**
	 * @return the duration
	 */
	public long getDuration()
	{
		return duration;
	}

	/**
	 * @param duration the duration to set
	 */
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * @param realTimeStart the realTimeStart to set
	 */
	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart;
	}

	/**
	 * @return the speed
	 */
	public double getSpeed()
	{
		return speed;
	}

	/**
	 * @param speed the speed to set
	 */
	public void setSpeed(double speed)
	{
		// Read on every play() call against total elapsed time, so a change rescales the whole
		// elapsed time. Example: after 10 s at 1.0, setting 2.0 moves maxTC from 10000 to 20000.
		this.speed = speed;
	}
	
	/**
	 * @return the onMetadataFilter
	 */
	public long getOnMetadataFilter()
	{
		return onMetadataFilter;
	}

	/**
	 * @param onMetadataFilter the onMetadataFilter to set
	 */
	public void setOnMetadataFilter(long onMetadataFilter)
	{
		// ONMETADATA_FILTER_NONE skips filterMetadata entirely; any other value passes metadata
		// through it.
		this.onMetadataFilter = onMetadataFilter;
	}
	
}
