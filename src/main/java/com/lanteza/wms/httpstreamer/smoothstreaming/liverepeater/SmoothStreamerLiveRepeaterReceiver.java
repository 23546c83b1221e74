/*
 * Reassembles repeater messages that arrive as a stream's video data and replays them into the
 * local smooth-streaming live packetizer for that stream. Each addVideoData call appends one chunk
 * to videoBuffer until the running count reaches trackID, which this class treats as the total
 * size of the message. The finished buffer is decoded as a SmoothStreamingRepeaterHolder, and its
 * repeater type picks the packetizer call. Audio and data chunks are only counted, never stored.
 * close and resetTimecodes set resetPending under videoLock, so the next video chunk drops any
 * partial message and recreates the packetizer before that message is handled.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.Arrays;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> CLASS = SmoothStreamerLiveRepeaterReceiver.class;
	private IMediaStream stream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int videoOffset = 0;
	/**
	 * Starts true, so the very first video chunk also recreates the packetizer as a repeater edge.
	 */
	private boolean resetPending = true;
	/**
	 * Guards videoBuffer, videoOffset, resetPending and the inherited videoLevel, which are shared
	 * by the video path, getVideoMissing and the reset methods.
	 */
	private Object videoLock = new Object();

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		this.streamName = this.stream.getName();
		// When the parsed id name contains a particular marker, it is decoded as a stream URL; if
		// that decode returns null, streamName keeps the full name from the stream rather than the
		// parsed id name.
		String idName = MediaCasterItem.parseIdString(this.streamName).getName();
		if (idName.indexOf(Base64.lastIndexOf(23 - 50, "")) >= 0)
		{
			String decodeStreamName = LiveMediaStreamURL.decodeURLToStreamName(idName);
			if (decodeStreamName != null)
				this.streamName = decodeStreamName;
		}
		else
			this.streamName = idName;
		// The packetizer name is used together with streamName as the key on every packetizer
		// lookup and removal.
		this.packetizerName = this.stream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		// Joins the application name, instance name and stream name for log lines.
		return this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + this.streamName;
	}

	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 1442 / 250) + this.getContextStr() + "" + this.packetizerName + "");

		// Only flags the reset; the buffer is cleared and the packetizer recreated later, by the
		// next addVideoData call.
		synchronized (this.videoLock)
		{
			this.resetPending = true;
		}
	}

	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 33 * 45) + this.getContextStr() + "" + this.packetizerName + "");

		// Removes the packetizer for this stream; the pending reset set next then makes any later
		// video chunk build a new one.
		stream.getStreams().removeLiveStreamPacketizer(streamName, this.packetizerName);

		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();

		internalResetStream();
	}
	
	final private void resetRepeaterPacketizer()
	{
		MediaStreamMap streams = this.stream.getStreams();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(119 - 45, "") + this.getContextStr() + "" + this.packetizerName + "");
		// Removal and get-with-create run under the map's packetizer lock, so no other holder of
		// that lock sees the gap between them; the new packetizer is marked as a repeater edge.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(this.streamName, this.packetizerName);
			ILiveStreamPacketizer streamPacketizerToAdd = streams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
			streamPacketizerToAdd.setRepeaterEdge(true);
		}
	}
	
	public int getAudioMissing(int trackID)
	{
		return trackID - super.audioLevel;
	}

	public int getDataMissing(int trackID)
	{
		return trackID - super.dataLevel;
	}

	public int getVideoMissing(int trackID)
	{
		// Returns the bytes still needed before the current video message is complete, read under
		// videoLock because addVideoData changes videoLevel inside it.
		synchronized (videoLock)
		{
			return trackID - super.videoLevel;
		}
	}

	public void addAudioData(byte[] buffer, int offset, int size, int trackID, long timecode)
	{
		// Only the byte count is kept; the payload is discarded, and the counter returns to 0 once
		// it reaches the total passed in trackID.
		super.audioLevel += size;


		if (super.audioLevel >= trackID)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] buffer, int offset, int size, int trackID, long timecode)
	{
		super.dataLevel += size;

		if (super.dataLevel >= trackID)
			super.dataLevel = 0;
	}

	/**
	 * Grows to the larger of the needed size and double the current length, but never past total;
	 * an array already at total is returned unchanged. For a total of 4000 and 1000-byte chunks,
	 * the lengths go 1000, 2000, then max(3000, 4000) = 4000, and the fourth chunk fits, so a
	 * finished buffer is exactly total bytes long.
	 */
	private static byte[] ensureVideoCapacity(byte[] current, long needed, int total)
	{
		if (needed <= current.length || current.length >= total)
			return current;
		long grown = Math.max(needed, (long) current.length * 2);
		return Arrays.copyOf(current, (int) Math.min(grown, (long) total));
	}

	public void addVideoData(byte[] buffer, int offset, int size, int trackID, long timecode)
	{
		// Negative totals are ignored without touching the buffer or the reset flag.
		if (trackID < 0)
			return;

		byte[] packetBuffer = null;
		
		boolean resetFlag = false;
		
		synchronized (videoLock)
		{
			// A pending reset drops any half-built message; resetFlag carries the request out of
			// the lock so the packetizer is recreated without holding videoLock.
			if(resetPending)
			{
				resetFlag = true;
				videoBuffer = null;
				videoOffset = 0;
				resetPending = false;
			}
			
			if (videoBuffer == null)
			{
				videoBuffer = new byte[0];
				super.videoLevel = 0;
			}
			
			// The sum is taken in long so that videoLevel plus size cannot overflow int before the
			// capacity check.
			videoBuffer = ensureVideoCapacity(videoBuffer, (long) super.videoLevel + (long) size, trackID);
			
			try
			{
				System.arraycopy(buffer, offset, videoBuffer, super.videoLevel, size);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 108 + 66) + this.getContextStr() + "" + this.packetizerName + Base64.lastIndexOf(1268 / 217, "") + e.toString());
			}
			
			// videoLevel advances by size whether or not the copy succeeded.
			super.videoLevel += size;

			// Reaching the total hands the whole buffer out and clears the state, so the next
			// chunk starts a new message.
			if (super.videoLevel >= trackID)
			{
				packetBuffer = videoBuffer;
				super.videoLevel = 0;
				videoBuffer = null;
			}
		}
		
		if(resetFlag)
			resetRepeaterPacketizer();

		// Stays -1 in the error log if the failure happens before the repeater type is read.
		int type = -1;
		try
		{
			if (packetBuffer != null)
			{				
				
				MediaStreamMap streams = this.stream.getStreams();
				
				ILiveStreamPacketizer currentIPS = streams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
				// Without a smooth-streaming packetizer the assembled message is dropped.
				if(currentIPS == null || !(currentIPS instanceof LiveStreamPacketizerSmoothStreaming))
					return;
				
				LiveStreamPacketizerSmoothStreaming lastIPS = (LiveStreamPacketizerSmoothStreaming) currentIPS;
				lastIPS.touch(System.currentTimeMillis());
				
				SmoothStreamingRepeaterHolder ssh = SmoothStreamingRepeaterHolder.deserialize(packetBuffer, 0, packetBuffer.length);
				
				if (ssh != null)
				{
					type = ssh.getRepeaterType();
					// Type 100 with a specific control message recreates the packetizer under the
					// packetizer lock, the same way resetRepeaterPacketizer does.
					if (type == 100)
					{
						if (ssh.getRepeaterMessage().equals(JSON.getChars("", 94 + 78)))
						{
							synchronized(streams.getLiveStreamPacketizerLock())
							{
								streams.removeLiveStreamPacketizer(this.streamName, this.packetizerName);
								ILiveStreamPacketizer streamPacketizerToAdd = streams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
								streamPacketizerToAdd.setRepeaterEdge(true);
								lastIPS = (LiveStreamPacketizerSmoothStreaming) streamPacketizerToAdd;
							}												
						}
					}
					else if(type == 6)
					{
						// Type 6 passes PlayReady key information to the packetizer.
						lastIPS.setPlayReadKeyInfo(ssh.getPlayReadyKeyInfo());														
					}
					else
					{
						// Other repeater types are steps of a fragment. The holder's own type 9
						// routes them to the video fragment calls and 8 to the audio ones: 1
						// starts, 2 adds a media packet, 3 sets the header and media info, 4 ends
						// with start and end times, and 5 clears.
						if(ssh.getType() == 9)
						{
							switch (type)
							{
							case 1:
								lastIPS.startFragmentVideo(ssh.getStartTime());
								break;
							case 2:
								lastIPS.addFragmentVideoMediaPacket(ssh.getStartTime(), ssh.getMediaPacket());
								break;
							case 3:
								lastIPS.setFragmentVideoHeader(ssh.getStartTime(), ssh.getFragmentHeader(), ssh.getMediaInfoVideo());
								break;
							case 4:
								lastIPS.endFragmentVideo(ssh.getStartTime(), ssh.getEndTime());
								break;
							case 5:
								lastIPS.clearFragmentVideo();
								break;
							default:
								WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 109 + 90) + type + "" + this.getContextStr() + "" + this.packetizerName + "");
							}
						}
						else if(ssh.getType() == 8)
						{
							switch (type)
							{
							case 1:
								lastIPS.startFragmentAudio(ssh.getStartTime());
								break;
							case 2:
								lastIPS.addFragmentAudioMediaPacket(ssh.getStartTime(), ssh.getMediaPacket());
								break;
							case 3:
								lastIPS.setFragmentAudioHeader(ssh.getStartTime(), ssh.getFragmentHeader(), ssh.getMediaInfoAudio());
								break;
							case 4:
								lastIPS.endFragmentAudio(ssh.getStartTime(), ssh.getEndTime());
								break;
							case 5:
								lastIPS.clearFragmentAudio();
								break;
							default:
								WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 55 - 4) + type + "" + this.getContextStr() + "" + this.packetizerName + "");
							}
						}
					}
				}
				
			}
		}
		catch (Exception e)
		{
			// Any failure in decoding or dispatch is logged with the repeater type and context and
			// does not reach the caller.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(99 + 80, "") + type + "" + this.getContextStr() + "" + this.packetizerName + Base64.lastIndexOf(-18 - 37, ""), e);
		}
	}

}
