/*
 * Holds the shared video state of one transcoder session: a bounded queue of incoming packets for
 * the decoder, a FIFO of decoded frames for the scaler, per-frame countdowns of encoder
 * destinations still pending, target frame sizes and named encode sub-sessions. Paired
 * sent/current/total counters for the decoder and for the encoder act as windows that cap how many
 * frames are in flight, and the next-frame and work-waiting queries read those windows. Fields
 * behind the accessors are guarded by one monitor, which getLock exposes so callers can make
 * several calls atomically. Frame listeners live in a set with its own monitor and are called
 * around decode and scale steps.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSessionVideo
{
	/**
	 * Values for decoderFilter; setDecoderFilter compares against VIDEO_SEND_KEY and
	 * VIDEO_SEND_NONE when the filter changes back to VIDEO_SEND_ALL.
	 */
	public static final int VIDEO_SEND_ALL = 0;
	public static final int VIDEO_SEND_KEY = 1;
	public static final int VIDEO_SEND_NONE = 255;
	
	/**
	 * Single monitor for every field below except frameListeners.
	 */
	private Object lock = new Object();

	private int encoderCount = 0;
	private int passThroughCount = 0;
	private MediaCodecInfoVideo codecInfo = null;
	private ICodecConfigInfoVideo decoderConfigInfo = null;

	/**
	 * Inbound packets waiting for the decoder; addPacket caps its length at
	 * session.getMaxPacketsWaiting().
	 */
	private List<TranscoderAMFPacketHolder> packetQueue = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * Counts as pending decoder work in isDecoderWorkWaiting even when the queue is empty, so a
	 * packet being worked on keeps the decoder busy.
	 */
	private boolean packetInProcess = false;

	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	/**
	 * With the default total of 1, getDecoderNextFrame allows one frame in flight, since sent
	 * minus current must stay below total.
	 */
	private long decoderTotalFrames = 1;
	private int decoderCodec = -1;

	private List<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();

	/**
	 * Frame id to the number of encoder destinations that have not yet finished that frame.
	 */
	private Map<Long, EncoderFrameHolder> encoderFrameCounters = new HashMap<Long, EncoderFrameHolder>();

	private long encoderCurrentFrame = 0;
	private long encoderSentFrames = 0;
	private long encoderTotalFrames = 1;

	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;

	private int decoderFilter = VIDEO_SEND_ALL;
	private boolean waitForKeyFrame = true;
	private boolean lastDecodeKeyFrame = true;

	/**
	 * True while packets are being dropped, so the warning and the recovery message are each
	 * logged once per change of state.
	 */
	private boolean packetOverflow = false;
	
	private TranscoderSession session = null;
	private Map<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder> encoderFrameSizes = new HashMap<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodeSessions = new HashMap<String, TranscoderSessionVideoEncode>();

	/**
	 * Guarded by its own monitor rather than lock, so listener changes never wait on pipeline
	 * work.
	 */
	private Set<ITranscoderVideoDecoderNotify> frameListeners = new HashSet<ITranscoderVideoDecoderNotify>();
	
	public TranscoderSessionVideo(TranscoderSession transcoderSession)
	{
		this.session = transcoderSession;
	}

	public void addFrameListener(ITranscoderVideoDecoderNotify listener)
	{
		synchronized(frameListeners)
		{
			frameListeners.add(listener);
		}
	}
	
	public boolean removeFrameListener(ITranscoderVideoDecoderNotify listener)
	{
		synchronized(frameListeners)
		{
			return frameListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the set under its monitor so listeners run without that monitor held and may add or
	 * remove listeners while being notified; returns null rather than an empty list when there are
	 * none.
	 */
	private final List<ITranscoderVideoDecoderNotify> copyFrameListeners()
	{
		List<ITranscoderVideoDecoderNotify> listeners = null;
		synchronized(frameListeners)
		{
			if (frameListeners.size()>0)
			{
				listeners = new ArrayList<ITranscoderVideoDecoderNotify>();
				listeners.addAll(frameListeners);
			}
		}
		
		return listeners;
	}

	/**
	 * Listeners are called in HashSet order, which is not the order they were added.
	 */
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long currentFrame)
	{
		List<ITranscoderVideoDecoderNotify> listeners = copyFrameListeners();
		if (listeners == null)
			return;

		for(ITranscoderVideoDecoderNotify listener : listeners)
		{
			// Each listener gets its own try block, so one that throws is logged and the rest are
			// still called.
			try
			{
				listener.onBeforeDecodeFrame(this,sourceVideo,currentFrame);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(Base64.lastIndexOf(-31 - -24, ""),e);
			}
		}
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long currentFrame)
	{
		List<ITranscoderVideoDecoderNotify> listeners = copyFrameListeners();
		if (listeners == null)
			return;

		for(ITranscoderVideoDecoderNotify listener : listeners)
		{
			try
			{
				listener.onAfterDecodeFrame(this,sourceVideo,currentFrame);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(Base64.lastIndexOf(809 / 127, ""),e);
			}
		}
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long currentFrame)
	{
		List<ITranscoderVideoDecoderNotify> listeners = copyFrameListeners();
		if (listeners == null)
			return;

		for(ITranscoderVideoDecoderNotify listener : listeners)
		{
			try
			{
				listener.onBeforeScaleFrame(this,sourceVideo,currentFrame);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(JSON.getChars("", 526 / 112),e);
			}
		}
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long currentFrame)
	{
		List<ITranscoderVideoDecoderNotify> listeners = copyFrameListeners();
		if (listeners == null)
			return;

		for(ITranscoderVideoDecoderNotify listener : listeners)
		{
			try
			{
				listener.onAfterScaleFrame(this,sourceVideo,currentFrame);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(JSON.getChars("", 62 - 24),e);
			}
		}
	}

	/**
	 * Registering a name that already exists replaces the earlier encode session for that name and
	 * returns the new one.
	 */
	public TranscoderSessionVideoEncode addEncodeSession(String encodeName)
	{
		TranscoderSessionVideoEncode sessionVideoEncode = new TranscoderSessionVideoEncode(encodeName);
		synchronized(lock)
		{
			encodeSessions.put(encodeName, sessionVideoEncode);
		}
		return sessionVideoEncode;
	}
	
	public TranscoderSessionVideoEncode getEncode(String encodeName)
	{
		synchronized(lock)
		{
			return encodeSessions.get(encodeName);
		}
	}
	
	/**
	 * Returns a copy, so callers can iterate without holding lock.
	 */
	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		List<TranscoderSessionVideoEncode> encodes = new ArrayList<TranscoderSessionVideoEncode>();
		synchronized(lock)
		{
			encodes.addAll(encodeSessions.values());
		}
		return encodes;
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * A second call with the same frame id replaces the earlier counter and restarts its countdown
	 * at destCnt.
	 */
	public void addEncoderFrameCounter(long frameId, int destCnt)
	{
		synchronized(lock)
		{
			EncoderFrameHolder encoderFrameCounter = new EncoderFrameHolder();
			encoderFrameCounter.frame = frameId;
			encoderFrameCounter.pendingFrames = destCnt;
			encoderFrameCounters.put(new Long(frameId), encoderFrameCounter);
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
		 	decoderCurrentFrame++;
		}
	}
	
	/**
	 * Example: after addEncoderFrameCounter(7, 3), the third call for frame 7 takes pendingFrames
	 * to 0, advances encoderCurrentFrame by one and removes the entry; later calls for 7, or for
	 * ids never added, change nothing. With destCnt 0 the first call completes the frame.
	 */
	public void markEncoderFrameDone(long frameId)
	{
		Long frameIdObj = new Long(frameId);

		synchronized(lock)
		{
			EncoderFrameHolder encoderFrameCounter = encoderFrameCounters.get(frameIdObj);
			if (encoderFrameCounter != null)
			{
				encoderFrameCounter.pendingFrames--;
				if (encoderFrameCounter.pendingFrames <= 0)
				{
					encoderCurrentFrame++;
					encoderFrameCounters.remove(frameIdObj);
				}
			}
		}
	}

	/**
	 * Takes frames in the order addScalerDecodedFrame queued them; returns null when none are
	 * queued.
	 */
	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		TranscoderDecodedFrame holder = null;
		synchronized (lock)
		{
			if (scalerDecodedFrames.size() > 0)
				holder = scalerDecodedFrames.remove(0);
		}
		return holder;
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame scalerDecodedFrame)
	{
		synchronized(lock)
		{
			scalerDecodedFrames.add(scalerDecodedFrame);
		}
	}
	
	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		List<TranscoderVideoFrameSizeHolder> frameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
		synchronized(lock)
		{
			frameSizes.addAll(encoderFrameSizes.values());
		}
		return frameSizes;
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			return encoderFrameSizes.get(frameSize);
		}
	}

	/**
	 * An equal frame size already present gets a fresh holder, and the old holder is dropped.
	 */
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			TranscoderVideoFrameSizeHolder frameSizeHolder = new TranscoderVideoFrameSizeHolder(frameSize);
			encoderFrameSizes.put(frameSize, frameSizeHolder);
		}
	}
	
	/**
	 * Returns the index of the next frame to send, or -1 when the window is full. Example: total
	 * 1, sent 5, current 4 gives 5 - 4 = 1, not below 1, so -1; once current reaches 5 it returns
	 * 5.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			if (decoderSentFrames-decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;	
		}
	}
	
	/**
	 * Same window test as getDecoderNextFrame, applied to the encoder counters.
	 */
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			if (encoderSentFrames-encoderCurrentFrame >= encoderTotalFrames)
				return -1;
			return encoderSentFrames;				
		}
	}
	
	/**
	 * True only when a decoded frame is queued and the encoder window still has room, so the
	 * scaler does not fill an encoder that cannot accept frames.
	 */
	public boolean isScalerWorkWaiting()
	{
		synchronized (lock)
		{
			return scalerDecodedFrames.size() > 0 && encoderSentFrames-encoderCurrentFrame<encoderTotalFrames;
		}
	}
	
	/**
	 * True when a packet is queued or in process and the decoder window has room.
	 */
	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			return (packetInProcess || packetQueue.size() > 0) && decoderSentFrames-decoderCurrentFrame<decoderTotalFrames;
		}
	}
	
	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		addPacket(packet,-1);
	}

	/**
	 * A negative pos appends; otherwise the packet is inserted at that index, which List.add
	 * rejects when it is beyond the queue length.
	 */
	public void addPacket(TranscoderAMFPacketHolder packet, int pos)
	{
		synchronized(lock)
		{
			int size = packetQueue.size();
			// When the queue is full the packet is dropped, not queued, and only the overflow flag
			// records it.
			if (size<session.getMaxPacketsWaiting())
			{
				// The recovery message is logged only on the first accepted packet after a run of
				// drops.
				if (packetOverflow)
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).info(JSON.getChars("", 31 * 27) + session.getContextStr() + Base64.lastIndexOf(61 * 47, "") + size);

				packetOverflow = false;
				if (pos<0)
					packetQueue.add(packet);
				else
					packetQueue.add(pos, packet);
			}
			else
			{
				// The warning, with current size and limit, is logged only on the first drop of a
				// run.
				if (!packetOverflow)
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).warn(Base64.lastIndexOf(-51 - 33, "") + session.getContextStr() + Base64.lastIndexOf(-39 - -42, "") + size + Base64.lastIndexOf(575 / 122, "") + session.getMaxPacketsWaiting());
				packetOverflow = true;
			}
		}
	}
	
	/**
	 * Unlike popPacket, leaves the packet at the head of the queue; returns null when the queue is
	 * empty.
	 */
	public TranscoderAMFPacketHolder peekPacket()
	{
		TranscoderAMFPacketHolder holder = null;
		synchronized (lock)
		{
			if (packetQueue.size() > 0)
				holder = packetQueue.get(0);
		}
		return holder;
	}
	
	public TranscoderAMFPacketHolder popPacket()
	{
		TranscoderAMFPacketHolder holder = null;
		synchronized (lock)
		{
			if (packetQueue.size() > 0)
				holder = packetQueue.remove(0);
		}
		return holder;
	}

	public int getPacketCount()
	{
		synchronized (lock)
		{
			return packetQueue.size();
		}
	}

	public long getDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return decoderCurrentFrame;
		}
	}
	public void setDecoderCurrentFrame(long decoderCurrentFrame)
	{
		synchronized(lock)
		{
			this.decoderCurrentFrame = decoderCurrentFrame;
		}
	}

	/**
	 * Returns the value after incrementing, read under the same lock.
	 */
	public long incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return ++decoderCurrentFrame;
		}
	}

	public long getDecoderSentFrames()
	{
		synchronized(lock)
		{
			return decoderSentFrames;
		}
	}
	public void setDecoderSentFrames(long decoderSentFrames)
	{
		synchronized(lock)
		{
			this.decoderSentFrames = decoderSentFrames;
		}
	}

	public long incDecoderSentFrames()
	{
		synchronized(lock)
		{
			return ++decoderSentFrames;
		}
	}

	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}
	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized(lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}
	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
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

	public long getEncoderCurrentFrame()
	{
		synchronized(lock)
		{
			return encoderCurrentFrame;
		}
	}
	public void setEncoderCurrentFrame(long encoderCurrentFrame)
	{
		synchronized(lock)
		{
			this.encoderCurrentFrame = encoderCurrentFrame;
		}
	}

	public long incEncoderCurrentFrame()
	{
		synchronized(lock)
		{
			return ++encoderCurrentFrame;
		}
	}
	
	public long getEncoderSentFrames()
	{
		synchronized(lock)
		{
			return encoderSentFrames;
		}
	}
	public void setEncoderSentFrames(long encoderSentFrames)
	{
		synchronized(lock)
		{
			this.encoderSentFrames = encoderSentFrames;
		}
	}

	public long incEncoderSentFrames()
	{
		synchronized(lock)
		{
			return ++encoderSentFrames;
		}
	}

	public long getEncoderTotalFrames()
	{
		synchronized(lock)
		{
			return encoderTotalFrames;
		}
	}
	public void setEncoderTotalFrames(long encoderTotalFrames)
	{
		synchronized(lock)
		{
			this.encoderTotalFrames = encoderTotalFrames;
		}
	}	

	public ICodecConfigInfoVideo getDecoderConfigInfo()
	{
		synchronized(lock)
		{
			return decoderConfigInfo;
		}
	}
	public void setDecoderConfigInfo(ICodecConfigInfoVideo decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}	

	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
		
	}
	
	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public int getDecoderWidth()
	{
		synchronized(lock)
		{
			return decoderWidth;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized(lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public int getDecoderHeight()
	{
		synchronized(lock)
		{
			return decoderHeight;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized(lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized(lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized(lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}
	
	public boolean isWaitForKeyFrame()
	{
		synchronized(lock)
		{
			return waitForKeyFrame;
		}
	}
	
	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized(lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	/**
	 * Switching to VIDEO_SEND_ALL from VIDEO_SEND_KEY or VIDEO_SEND_NONE sets waitForKeyFrame;
	 * other changes leave it as it is.
	 */
	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			if (decoderFilter == VIDEO_SEND_ALL && (this.decoderFilter == VIDEO_SEND_KEY || this.decoderFilter == VIDEO_SEND_NONE))
				waitForKeyFrame = true;
			
			this.decoderFilter = decoderFilter;
		}
	}
	
	public boolean isLastDecodeKeyFrame()
	{
		synchronized(lock)
		{
			return lastDecodeKeyFrame;
		}
	}
	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized(lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}
	
	/**
	 * Countdown entry used by addEncoderFrameCounter and markEncoderFrameDone; read and written
	 * only while lock is held.
	 */
	class EncoderFrameHolder
	{
		long frame = 0;
		int pendingFrames = 0;
	}	
		
}
