/*
 * Holds the settings of one named video encode output, namely size, frame rate, frame skipping,
 * key-frame-only mode, codec info and a setup flag, plus listeners called before and after each
 * frame is encoded. Settings are read and written under lock, which setLock can replace so this
 * object shares a monitor chosen by its caller. Listeners use the set's own monitor and are called
 * from a copy, and an exception from one listener is logged without stopping the others.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TranscoderSessionVideoEncode
{
	private String name = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0;
	private Object lock = new Object();
	private int skipFrameCount = 0;
	private boolean keyFramesOnly = false;
	private int framesSkipped = 0;
	private MediaCodecInfoVideo codecInfo = null;
	private boolean setup = false;
	
	/**
	 * Guarded by the set's own monitor, not by lock.
	 */
	private Set<ITranscoderVideoEncoderNotify> frameListeners = new HashSet<ITranscoderVideoEncoderNotify>();

	public void addFrameListener(ITranscoderVideoEncoderNotify listener)
	{
		synchronized(frameListeners)
		{
			frameListeners.add(listener);
		}
	}
	
	public boolean removeFrameListener(ITranscoderVideoEncoderNotify listener)
	{
		synchronized(frameListeners)
		{
			return frameListeners.remove(listener);
		}
	}
	
	/**
	 * Returns null instead of an empty list, which lets the notify methods return at once when
	 * nothing is registered.
	 */
	private final List<ITranscoderVideoEncoderNotify> copyFrameListeners()
	{
		List<ITranscoderVideoEncoderNotify> listeners = null;
		synchronized(frameListeners)
		{
			if (frameListeners.size()>0)
			{
				listeners = new ArrayList<ITranscoderVideoEncoderNotify>();
				listeners.addAll(frameListeners);
			}
		}
		
		return listeners;
	}

	/**
	 * The copy is taken before the loop, so a listener added during notification is first called
	 * on the next frame.
	 */
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destVideo, long currentFrame)
	{
		List<ITranscoderVideoEncoderNotify> listeners = copyFrameListeners();
		if (listeners == null)
			return;

		for(ITranscoderVideoEncoderNotify listener : listeners)
		{
			try
			{
				listener.onBeforeEncodeFrame(this,destVideo,currentFrame);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error(Base64.lastIndexOf(82 - 54, ""),e);
			}
		}
	}

	/**
	 * Same snapshot and per-listener exception handling as notifyOnBeforeEncodeFrame, called with
	 * the same destination and frame number after the frame.
	 */
	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destVideo, long currentFrame)
	{
		List<ITranscoderVideoEncoderNotify> listeners = copyFrameListeners();
		if (listeners == null)
			return;

		for(ITranscoderVideoEncoderNotify listener : listeners)
		{
			try
			{
				listener.onAfterEncodeFrame(this,destVideo,currentFrame);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error(Base64.lastIndexOf(-44 - 3, ""),e);
			}
		}
	}

	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
	}

	/**
	 * Accessors synchronize on whatever lock holds when they run, so a thread that still holds the
	 * old monitor does not exclude one that takes the new monitor.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Read without the lock because name is assigned only in the constructor.
	 */
	public String getName()
	{
		return name;
	}

	public int getEncoderWidth()
	{
		synchronized(lock)
		{
			return encoderWidth;
		}		
	}

	public void setEncoderWidth(int encoderWidth)
	{
		synchronized(lock)
		{
			this.encoderWidth = encoderWidth;
		}		
	}

	public int getEncoderHeight()
	{
		synchronized(lock)
		{
			return encoderHeight;
		}		
	}

	public void setEncoderHeight(int encoderHeight)
	{
		synchronized(lock)
		{
			this.encoderHeight = encoderHeight;
		}			
	}

	public double getEncoderFrameRate()
	{
		synchronized(lock)
		{
			return encoderFrameRate;
		}			
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		synchronized(lock)
		{
			this.encoderFrameRate = encoderFrameRate;
		}		
	}

	public int getSkipFrameCount()
	{
		synchronized(lock)
		{
			return skipFrameCount;
		}		
	}
	
	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized(lock)
		{
			this.skipFrameCount = skipFrameCount;
		}		
	}
	
	public boolean isKeyFramesOnly()
	{
		synchronized(lock)
		{
			return keyFramesOnly;
		}		
	}

	/**
	 * Set under lock with the other settings, so a caller holding getLock() reads this value
	 * together with the skip count.
	 */
	public void setKeyFramesOnly(boolean keyFramesOnly)
	{
		synchronized(lock)
		{
			this.keyFramesOnly = keyFramesOnly;
		}		
	}
	
	public int getFramesSkipped()
	{
		synchronized(lock)
		{
			return framesSkipped;
		}		
	}

	public void setFramesSkipped(int framesSkipped)
	{
		synchronized(lock)
		{
			this.framesSkipped = framesSkipped;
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

	public boolean isSetup()
	{
		synchronized(lock)
		{
			return setup;
		}
	}

	/**
	 * Guarded like the other settings, so a caller holding getLock() can check the flag and change
	 * related settings in one step.
	 */
	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}		
	}	

}
