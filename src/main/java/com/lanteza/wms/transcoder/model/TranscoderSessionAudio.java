/*
 * Holds the shared audio state of one transcoding session: a bounded FIFO queue of incoming
 * packets, decoder frame counters, and per-frame counters of how many encoders still have to
 * consume a decoded frame. Every field is guarded by the single lock object, and getLock exposes
 * it so callers can group several calls into one atomic step. Packets go in through addPacket and
 * come out through popPacket or peekPacket. The decoder is throttled by comparing frames sent
 * against frames completed. addEncoderFrameCounter registers how many encoders need a frame, and
 * markEncoderFrameDone counts them down, advancing the completed-frame counter once none remain.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderSessionAudio
{
	/**
	 * Per-frame countdown: remaining drops by one each time an encoder reports the frame done.
	 * Lookups use the map key, not the frame field.
	 */
	class EncoderFrameHolder
	{
		public long frame = 0;
		public int remaining = 0;
	}

    /**
     * Values for decoderFilter, whose default is AUDIO_SEND_ALL.
     */
    public static final int AUDIO_SEND_ALL = 0;
    public static final int AUDIO_SEND_NONE = 0xff;

	/**
	 * Guards every mutable field of this class; shared with callers through getLock.
	 */
	private Object lock = new Object();
	private int encoderCount = 0;
	private int passThroughCount = 0;

	private MediaCodecInfoAudio codecInfo = null; 
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;
	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * decoderCurrentFrame counts fully consumed frames and decoderSentFrames counts frames handed
	 * to the decoder. Their difference is the number in flight, capped by decoderTotalFrames,
	 * which starts at 1 so only one frame may be in flight by default.
	 */
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	private long decoderTotalFrames = 1;
	private int decoderCodec = -1;
	private int decoderFilter = AUDIO_SEND_ALL;

	private TranscoderSession session = null;
	private Map<Long, EncoderFrameHolder> encoderFrames = new HashMap<Long, EncoderFrameHolder>();
	/**
	 * Records an overflow episode so the warning is logged once when the queue fills and the info
	 * message once when it drains.
	 */
	private boolean packetQueueFull = false;
	private Map<String, TranscoderSessionAudioEncode> encodeSessions = new HashMap<String, TranscoderSessionAudioEncode>();
	
	public TranscoderSessionAudio(TranscoderSession session)
	{
		this.session = session;
	}

	/**
	 * A second session with the same name replaces the first in the map.
	 */
	public TranscoderSessionAudioEncode addEncodeSession(String encodeName)
	{
		TranscoderSessionAudioEncode audio = new TranscoderSessionAudioEncode(encodeName);
		synchronized(lock)
		{
			encodeSessions.put(encodeName, audio);
		}
		return audio;
	}

	public TranscoderSessionAudioEncode getEncode(String encodeName)
	{
		synchronized(lock)
		{
			return encodeSessions.get(encodeName);
		}
	}
	
	/**
	 * Returns a copy, so callers can iterate without holding the lock while other threads add
	 * sessions.
	 */
	public List<TranscoderSessionAudioEncode> getEncodes()
	{
		List<TranscoderSessionAudioEncode> list = new ArrayList<TranscoderSessionAudioEncode>();
		synchronized(lock)
		{
			list.addAll(encodeSessions.values());
		}
		return list;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Removes from the head, giving first-in first-out order; returns null when the queue is
	 * empty.
	 */
	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			if (packets.size() > 0)
				return packets.remove(0);
			return null;
		}
	}

	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		synchronized(lock)
		{
			int packetCount = packets.size();
			// At or above the session limit the packet is dropped, and only a log line marks the
			// loss.
			if (packetCount < session.getMaxPacketsWaiting())
			{
				if (packetQueueFull)
					WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).info(JSON.getChars("", 49 * 27) + session.getContextStr() + JSON.getChars("", -50 - -64) + packetCount);
				packetQueueFull = false;
				packets.add(packet);
			}
			else
			{
				if (!packetQueueFull)
					WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).warn(JSON.getChars("", 1058 / 155) + session.getContextStr() + JSON.getChars("", 309 / 78) + packetCount + JSON.getChars("", 699 / 100) + session.getMaxPacketsWaiting());
				packetQueueFull = true;
				return;
			}
		}
	}
	
	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			TranscoderAMFPacketHolder rc = null;
			if (packets.size() > 0)
				rc = packets.get(0);

			return rc;
		}
	}
	
	public int getPacketCount()
	{
		synchronized(lock)
		{
			return packets.size();
		}
	}
	
	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}
	
	/**
	 * Returns -1 while the in-flight window is full, otherwise the sent count as the next frame
	 * number. Example: sent 5, current 3, total 2 gives 5 - 3 = 2 >= 2, so -1.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)	// decoder backed up
				return -1;
			return decoderSentFrames;
		}
	}
	
	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Applies the same window test as getDecoderNextFrame, and also requires a queued
			// packet.
			return (packets.size() > 0 && decoderSentFrames - decoderCurrentFrame < decoderTotalFrames);
		}
	}
	
	
	public long getDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return decoderCurrentFrame;
		}
	}
	
	public void setDecoderCurrentFrame(long frame)
	{
		synchronized(lock)
		{
			decoderCurrentFrame = frame;
		}
	}
	
	public long incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			decoderCurrentFrame = decoderCurrentFrame + 1;
			return decoderCurrentFrame;
		}
	}

	/**
	 * Advances the completed counter by one, exactly as incDecoderCurrentFrame does, but returns
	 * nothing.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			decoderCurrentFrame = decoderCurrentFrame + 1;
		}
	}

	/**
	 * Unknown frames are ignored. Whichever frame finishes, the completed counter moves by one, so
	 * frames are assumed to finish in order.
	 */
	public void markEncoderFrameDone(long frame)
	{
		Long l = new Long(frame);
		synchronized(lock)
		{
			EncoderFrameHolder h = encoderFrames.get(l);
			if (h != null)
			{
				h.remaining--;
				if (h.remaining <= 0)
				{
					decoderCurrentFrame = decoderCurrentFrame + 1;
					encoderFrames.remove(l);
				}
			}

		}
	}

	public int getDecoderCodec()	
	{
		synchronized(lock)
		{
			return decoderCodec;
		}
	}

	public void setDecoderCodec(int decoderCodec)	
	{
		synchronized(lock)
		{
			this.decoderCodec = decoderCodec;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()	
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)	
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	
	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized(lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}
	public void setDecoderAudioInfo(int decoderChannels, int decoderSampleRate)
	{
		synchronized(lock)
		{
			this.decoderChannels = decoderChannels;
			this.decoderSampleRate = decoderSampleRate;
		}
	}
	
	public int getDecoderChannels()
	{
		synchronized(lock)
		{
			return decoderChannels;
		}
	}

	public int getDecoderSampleRate()
	{
		synchronized(lock)
		{
			return decoderSampleRate;
		}
	}	

	public long incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames = decoderSentFrames + 1;
			return decoderSentFrames;
		}
	}
	/**
	 * Replaces any existing counter for the same frame. A count of 0 completes the frame on its
	 * first done report.
	 */
	public void addEncoderFrameCounter(long frame, int count)
	{
		synchronized(lock)
		{
			EncoderFrameHolder holder = new EncoderFrameHolder();
			holder.frame = frame;
			holder.remaining = count;
			encoderFrames.put(new Long(frame), holder);
		}
	}
	
	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = encoderCount;
		}
	}	
	
	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}	
}
