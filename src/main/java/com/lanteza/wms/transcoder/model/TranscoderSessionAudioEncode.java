/*
 * Holds the state of one named audio encode: codec info, private data bytes, channel count, sample
 * rate and a setup flag. Every accessor of these five fields reads or writes them inside a
 * synchronized block on the lock object, so threads that share this object see each other's
 * updates. The name is fixed at construction, and neither it nor the lock is guarded.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * The state of one destination's audio encode: the codec info of what it sends, the encoder's
 * private data (codec headers), channels and sample rate, and whether it is set up.
 */
public class TranscoderSessionAudioEncode
{
	private String name = null;
	/**
	 * Monitor for the five mutable fields; setLock can swap in an object shared with other code so
	 * that one monitor covers both.
	 */
	private Object lock = new Object();
	private MediaCodecInfoAudio codecInfo = null;
	private byte[] audioPrivateData = null;
	/**
	 * Zero until setEncoderAudioInfo is called.
	 */
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;
	private boolean setup = false;

	public TranscoderSessionAudioEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Not synchronized, so it should be called before other threads start using the accessors.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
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

	public byte[] getAudioPrivateData()
	{
		synchronized(lock)
		{
			// Hands back the stored array reference itself, not a copy.
			return audioPrivateData;
		}
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		synchronized(lock)
		{
			this.audioPrivateData = audioPrivateData;
		}
	}

	public void setEncoderAudioInfo(int encoderChannels, int encoderSampleRate)
	{
		synchronized(lock)
		{
			// Both values are written inside one block, so a reader holding the same lock never
			// sees only one of them updated.
			this.encoderChannels = encoderChannels;
			this.encoderSampleRate = encoderSampleRate;
		}
	}

	public int getEncoderChannels()
	{
		synchronized(lock)
		{
			return encoderChannels;
		}
	}

	public int getEncoderSampleRate()
	{
		synchronized(lock)
		{
			return encoderSampleRate;
		}
	}

	public boolean isSetup()
	{
		synchronized(lock)
		{
			return setup;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}
}
