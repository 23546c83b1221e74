/*
 * Replays repeater data for one live stream into a Cupertino live stream packetizer. Video input
 * arrives in pieces that are copied into a buffer of videoChunkSize bytes. When the buffer is
 * full, it is deserialized into a CupertinoRepeaterHolder, and the holder's type picks the
 * packetizer call to make. Audio and data input only advance and wrap level counters. A reset from
 * close or resetTimecodes just sets a flag under lock. The next video call then drops any partial
 * buffer and counters and recreates the packetizer as a repeater edge before dispatching.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver {

	private static final Class<CupertinoStreamerLiveRepeaterReceiver> logClass = CupertinoStreamerLiveRepeaterReceiver.class;

	private IMediaStream stream = null;
	/**
	 * Partial chunk being assembled. It is null between chunks and after a reset, and is allocated
	 * at videoChunkSize on the next video call.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	private int chunkTsCount = 0;
	private int chunkAudioCount = 0;
	private int chunkVideoCount = 0;

	/**
	 * Starts true, so the very first addVideoData call also recreates the packetizer. It is read
	 * and written only under lock.
	 */
	private boolean resetPending = true;

	/**
	 * Guards resetPending, videoBuffer, the chunk counters and videoLevel.
	 */
	private Object lock = new Object();

	public CupertinoStreamerLiveRepeaterReceiver()
	{
	}

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();

		streamName = this.stream.getName();

		// The stream name is resolved from the parsed media caster id. If the parsed name contains
		// the marker string, it is URL-decoded, and the decoded name is kept only when decoding
		// returns non-null. Otherwise the parsed name is used as is.
		MediaCasterStreamId mediaCasterItem = MediaCasterItem.parseIdString(streamName);
		String parsedName = mediaCasterItem.getName();

		if (parsedName.indexOf(Base64.lastIndexOf(20 - 6, "")) >= 0)
		{
			String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(parsedName);
			if (decodedStreamName != null)
				streamName = decodedStreamName;
		}
		else
		{
			streamName = parsedName;
		}

		this.packetizerId = this.stream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		return this.appInstance.getApplication().getName() + "" + appInstance.getName() + "" + this.streamName;
	}

	/**
	 * Only flags the reset. Clearing the buffer and recreating the packetizer are deferred to the
	 * next addVideoData call.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.getChars("", -9 - -61) + getContextStr() + "" + this.packetizerId + "");
		synchronized (lock)
		{
			resetPending = true;
		}
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(JSON.getChars("", -18 - -48) + getContextStr() + "" + this.packetizerId + "");
		// The packetizer is removed here, and then the reset flag is set so that a later video
		// call would build a fresh one.
		this.stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	private final void recreatePacketizer()
	{
		// Replace the live stream packetizer with a fresh repeater-edge one
		MediaStreamMap streamMap = this.stream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(JSON.getChars("", -11 + 36) + getContextStr() + "" + this.packetizerId + "");
		// Removal and re-creation happen inside the map's packetizer lock, so other code holding
		// that lock never sees the name without a packetizer. Passing true to
		// getLiveStreamPacketizer creates a new packetizer.
		synchronized(streamMap.getLiveStreamPacketizerLock())
		{
			streamMap.removeLiveStreamPacketizer(streamName, packetizerId);
			ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamName, packetizerId, true);
			streamPacketizer.setRepeaterEdge(true);
		}
	}

	public int getAudioMissing(int audioChunkSize)
	{
		// Bytes still needed to finish the current audio chunk. For example, a chunk size of 1000
		// with a level of 400 gives 600.
		return audioChunkSize - super.audioLevel;
	}

	public int getDataMissing(int dataChunkSize)
	{
		return dataChunkSize - super.dataLevel;
	}

	public int getVideoMissing(int videoChunkSize)
	{
		// Read under lock because addVideoData changes videoLevel under the same lock.
		synchronized (lock)
		{
			return videoChunkSize - super.videoLevel;
		}
	}

	public void addAudioData(byte[] audioData, int offset, int len, int audioChunkSize, long timecode)
	{
		// The audio bytes themselves are ignored. Only the level is tracked, and it wraps to 0
		// once it reaches the chunk size, so any overshoot is dropped: level 900 plus 200 gives
		// 1100, which becomes 0.
		super.audioLevel += len;
		if (super.audioLevel >= audioChunkSize)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] dataData, int offset, int len, int audioChunkSize, long timecode)
	{
		// Same wrap rule as audio, with the data chunk size passed in the parameter named
		// audioChunkSize.
		super.dataLevel += len;
		if (super.dataLevel >= audioChunkSize)
			super.dataLevel = 0;
	}

	public void addVideoData(byte[] videoData, int offset, int len, int videoChunkSize, long timecodeMS)
	{
		byte[] completedBuffer = null;
		boolean clean = false;
		
		synchronized (lock)
		{
			// a pending reset discards the partial buffer and counters
			if (resetPending)
			{
				clean = true;
				videoBuffer = null;
				chunkTsCount = 0;
				chunkAudioCount = 0;
				chunkVideoCount = 0;
				resetPending = false;
			}

			// A new chunk always starts writing at offset 0.
			if (videoBuffer == null)
			{
				videoBuffer = new byte[videoChunkSize];
				super.videoLevel = 0;
			}

			try
			{
				System.arraycopy(videoData, offset, videoBuffer, super.videoLevel, len);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(41 * 45, "") + getContextStr() + "" + this.packetizerId + JSON.getChars("", 26 - 22) + e.toString());
			}

			super.videoLevel += len;
			// Example with a videoChunkSize of 100: pieces of 60 then 40 leave the level at 60,
			// then 100. That meets the size, so the buffer is handed off and the next call
			// allocates a new one.
			if (super.videoLevel >= videoChunkSize)
			{
				completedBuffer = videoBuffer;
				super.videoLevel = 0;
				videoBuffer = null;
			}
		}

		
		// This runs after lock is released, so the receiver lock and the map's packetizer lock are
		// not held together here.
		if(clean)
			recreatePacketizer();

		// Stays -1 when no holder was decoded, and that value shows up in the error log.
		int repeaterType = -1;
		try
		{
			if (completedBuffer != null)
			{
				MediaStreamMap map = this.stream.getStreams();

				ILiveStreamPacketizer streamPacketizer = map.getLiveStreamPacketizer(streamName, packetizerId, true);
				if (streamPacketizer != null && streamPacketizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino packetizerCupertino = (LiveStreamPacketizerCupertino)streamPacketizer;

					// Marks the packetizer as active with the current wall-clock time.
					packetizerCupertino.touch(System.currentTimeMillis());

					CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(completedBuffer, 0, completedBuffer.length);
					if (holder != null)
					{
						repeaterType = holder.getRepeaterType();
						// dispatch on the repeater message type
						switch (repeaterType)
						{
							// Types 1, 11 and 14 start a chunk for combined, audio-only and
							// video-only output. Types 3, 13 and 16 add packets to that chunk, and
							// types 2, 12 and 15 end it.
							case 1:
								packetizerCupertino.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader(), holder.getOriginRepeaterContext());
								break;
							case 2:
								// Each counter counts holders added since its chunk last ended, so
								// ending the chunk resets it.
								chunkTsCount = 0;
								packetizerCupertino.endChunkTS(holder.getTimecode());
								break;
							case 3:
								chunkTsCount++;
								packetizerCupertino.addToChunkTS(holder.getHolder());
								break;
							case 4:
								packetizerCupertino.resetStream();
								break;
							case 5:
								packetizerCupertino.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							case 6:
								packetizerCupertino.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;

							case 11:
								packetizerCupertino.startChunkAudioTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader(), holder.getOriginRepeaterContext());
								break;
							case 12:
								chunkAudioCount = 0;
								packetizerCupertino.endChunkAudioTS(holder.getTimecode());
								break;
							case 13:
								chunkAudioCount++;
								packetizerCupertino.addToChunkAudioTS(holder.getHolder());
								break;

							case 14:
								packetizerCupertino.startChunkVideoTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader(), holder.getOriginRepeaterContext());
								break;
							case 15:
								chunkVideoCount = 0;
								packetizerCupertino.endChunkVideoTS(holder.getTimecode());
								break;
							case 16:
								chunkVideoCount++;
								packetizerCupertino.addToChunkVideoTS(holder.getHolder());
								break;
							case 20:
								packetizerCupertino.endChunkSubtitlesRepeater(holder.getCaptions());
								break;
							case 100:
								String msg = holder.getRepeaterMessage();
								// If the control message matches the fixed string, the packetizer
								// is replaced just as in recreatePacketizer. A null message throws
								// and lands in the outer catch.
								if (msg.equals(JSON.getChars("", -26 - 4)))
								{
									// recreate the packetizer under the packetizer lock
									ILiveStreamPacketizer existingPacketizer;
									synchronized(map.getLiveStreamPacketizerLock())
									{
										map.removeLiveStreamPacketizer(streamName, packetizerId);
										existingPacketizer = map.getLiveStreamPacketizer(streamName, packetizerId, true);
										existingPacketizer.setRepeaterEdge(true);
										packetizerCupertino = (LiveStreamPacketizerCupertino)existingPacketizer;
									}
								}
								break;
							default:
								// Unknown types are logged and the chunk is dropped.
								WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 66 - 21) + repeaterType + "" + getContextStr() + "" + this.packetizerId + "");
								break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure in deserializing or dispatching is logged with the repeater type. The
			// chunk is lost, but the receiver keeps running.
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 63 * 39) + repeaterType + "" + getContextStr() + "" + this.packetizerId + Base64.lastIndexOf(-62 - 14, ""), e);
		}
	}
}
