/*
 * Holds five flags for a DVR stream store (recording, recording paused, live, can record, can
 * play) and converts them to and from a two-byte form: a version byte of 1, then one flag byte
 * with one bit per field. serialize and deserialize use the same bit values (1, 2, 4, 8 and 16),
 * so a state survives the round trip unchanged.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private final static Class<DvrStreamStoreState> logClass = DvrStreamStoreState.class;

	private boolean recording;
	private boolean recordingPaused;
	private boolean live;
	private boolean canRecord;
	private boolean canPlay;

	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	/**
	 * isCanRecord and canRecord read the same field, and isCanPlay and canPlay do the same.
	 */
	public boolean isCanRecord()
	{
		return canRecord;
	}

	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}

	public boolean isCanPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	public boolean isLive()
	{
		return live;
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		// Write errors are logged by the overload below and not thrown, so this returns whatever
		// bytes were written.
		serialize(data);
		return out.toByteArray();
	}

	public void serialize(DataOutputStream data)
	{
		try
		{
			// version 1
			data.writeByte(1);
			// Each flag sets its own bit; for example recording and canPlay true with the rest
			// false gives 1 | 16 = 17, written as bytes 1, 17.
			byte flags = 0;
			flags |= recording ? 1 : 0;
			flags |= recordingPaused ? 2 : 0;
			flags |= live ? 4 : 0;
			flags |= canRecord ? 8 : 0;
			flags |= canPlay ? 16 : 0;
			data.writeByte(flags);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(771 / 113, ""), e);
		}
	}

	public static DvrStreamStoreState deserialize(byte[] serializedData)
	{
		return deserialize(ByteBuffer.wrap(serializedData));
	}

	public static DvrStreamStoreState deserialize(ByteBuffer data)
	{
		try
		{
			// skip the version byte
			data.get();
			// The version byte is read but never checked, and the buffer position moves ahead by
			// two; with fewer than two bytes left, get throws, which is logged and leads to a null
			// return.
			byte flags = data.get();
			DvrStreamStoreState manifest = new DvrStreamStoreState((flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, (flags & 8) != 0, (flags & 16) != 0);
			return manifest;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(27 * 21, ""), e);
		}

		return null;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.getChars("", 25 - -5), recording, recordingPaused, live, canRecord, canPlay);
	}
}
