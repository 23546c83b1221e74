package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigAudio;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigVideo;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * One track of an MP4 file being written. Samples go straight into the file's 'mdat'; the track keeps
 * the sample tables (stts, ctts, stsc, stsz, stco, stss): a chunk is a run of samples written one after
 * another in the file. trackType: 0 video, 1 audio, 2 data; sampleType: 0 H.264, 1 AAC, 2 MP3, 3/4 data,
 * 5 Speex, 6 H.265.
 */
public class QTWriterContextTrack
{
	private QTWriterContext context = null;
	private int trackType = -1;
	private int sampleType = -1;
	/**
	 * Non-video tracks count time in milliseconds unless a timescale is set. The constructor sets
	 * 90000 for video.
	 */
	private long timescale = 1000;
	/**
	 * Set by setTimescale. Once true, an audio config's sample rate no longer replaces the
	 * timescale.
	 */
	private boolean timescaleSet = false;
	private int width = 0;
	private int height = 0;

	private List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
	/**
	 * This is a 1-based index into codecConfigs and is recorded in stsc. When it changes,
	 * addPacket starts a new chunk.
	 */
	private int sampleDescIndex = 1;

	private QTWriterContextTrackSTTS stts = new QTWriterContextTrackSTTS(this);
	private QTWriterContextTrackCTTS ctts = new QTWriterContextTrackCTTS(this);
	private QTWriterContextTrackSTSC stsc = new QTWriterContextTrackSTSC(this);
	private QTWriterContextTrackSTSZ stsz = new QTWriterContextTrackSTSZ(this);
	private QTWriterContextTrackSTCO stco = new QTWriterContextTrackSTCO(this);
	private QTWriterContextTrackSTSS stss = new QTWriterContextTrackSTSS(this);

	private long sampleCount = 0;
	private long lastTimecode = 0;
	private long lastDuration = 0;
	/**
	 * -1 means the end time of the last sample is unknown. flush then reuses the previous sample's
	 * duration.
	 */
	private long lastSTTSAdded = -1;
	private long durationSum = 0;
	private boolean flushed = false;

	private long chunkCount = 0;
	private long chunkSampleCount = 0;
	private int chunkSampleDescIndex = 1;
	/**
	 * -1 means no chunk is open yet. A sample joins the open chunk only if it is written exactly
	 * at this file offset.
	 */
	private long chunkEnd = -1;
	/**
	 * These start at -1 so the first closed chunk always gets an stsc entry.
	 */
	private long lastChunkEntrySamples = -1;
	private int lastChunkEntryDescIndex = -1;

	// append variables
	private long appendSampleCount = 0;
	private long appendDuration = 0;
	private long appendChunkCount = 0;
	private QTWriterTmpItem trakAtomTmpItem = null;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		if (trackType == 0)
			this.timescale = 90000;
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == 0;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
		this.timescaleSet = true;
	}

	/**
	 * Integer result, truncated. For example, 40 ms at timescale 90000 gives 3600, and 1 ms at
	 * 44100 gives 44.
	 */
	public long millisToTimecode(long millis)
	{
		return millis * timescale / 1000;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public List<QTWriterTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	public void setCodecConfigs(List<QTWriterTrackCodecConfig> codecConfigs)
	{
		this.codecConfigs = codecConfigs;
	}

	public int getCodecConfigCount()
	{
		return codecConfigs.size();
	}

	// adds a sample description; with reuse, an equal one already held is used instead. Later samples refer to it.
	public void addCodecConfig(QTWriterTrackCodecConfig codecConfig, boolean reuse)
	{
		// Reuse relies on the configs' equals. A match points later samples at the existing entry
		// instead of adding a duplicate.
		int index = reuse ? codecConfigs.indexOf(codecConfig) : -1;
		if (index < 0)
		{
			codecConfigs.add(codecConfig);
			index = codecConfigs.size() - 1;
		}
		sampleDescIndex = index + 1;

		if (codecConfig instanceof QTWriterTrackCodecConfigVideo)
		{
			QTWriterTrackCodecConfigVideo video = (QTWriterTrackCodecConfigVideo)codecConfig;
			// Width and height are taken only when both are positive. Otherwise the earlier values
			// stay.
			if (video.getVideoWidth() > 0 && video.getVideoHeight() > 0)
			{
				width = video.getVideoWidth();
				height = video.getVideoHeight();
			}
		}
		else if (codecConfig instanceof QTWriterTrackCodecConfigAudio)
		{
			// an audio track counts time in samples when nothing has fixed its timescale yet
			int sampleRate = ((QTWriterTrackCodecConfigAudio)codecConfig).getAudioSampleRate();
			// This applies only before the first sample, so durations already in stts never mix
			// two timescales. At 44100, a 1024-sample AAC frame lasts 1024 ticks.
			if (sampleRate > 0 && !timescaleSet && getTotalSampleCount() == 0)
				setTimescale(sampleRate);
		}
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public MediaWriterStatus addPacket(RandomAccessFile file, byte[] data, int offset, int len, boolean isKeyFrame, long timecode)
	{
		return addPacket(file, data, offset, len, isKeyFrame, timecode, 0);
	}

	// writes one sample at the file's current position and enters it in the sample tables
	public MediaWriterStatus addPacket(RandomAccessFile file, byte[] data, int offset, int len, boolean isKeyFrame, long timecode, long compositionOffset)
	{
		// A failure is logged and returned in the status, not thrown. Nothing is rolled back, so
		// the tables may already hold part of the sample.
		MediaWriterStatus status = new MediaWriterStatus();
		try
		{
			long pos = file.getFilePointer();
			// A new chunk starts after closeChunk, after another writer moved the file pointer, or
			// on a sample description change. Each chunk's start offset goes to stco.
			if (chunkSampleCount == 0 || pos != chunkEnd || chunkSampleDescIndex != sampleDescIndex)
			{
				// The chunk is closed before chunkSampleDescIndex takes the new value, so the
				// closing stsc entry keeps the old description.
				closeChunk();
				stco.addOffset(pos);
				chunkCount++;
				chunkSampleDescIndex = sampleDescIndex;
			}
			file.write(data, offset, len);
			chunkEnd = pos + len;
			chunkSampleCount++;

			// A sample's duration is known only when the next one arrives. The difference is
			// booked to the previous sample, and flush books the last.
			if (sampleCount > 0)
				addDuration(timecode - lastTimecode);
			lastTimecode = timecode;

			stsz.addSize(len);
			ctts.addOffset(compositionOffset);
			sampleCount++;
			// Sync sample numbers are 1-based and continue after the appended file's samples. With
			// 100 appended samples, a key frame as the third new sample is 103.
			if (isKeyFrame)
				stss.addSyncSample(appendSampleCount + sampleCount);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error("QTWriterContextTrack.addPacket["+context.getOutPath()+"]: ", e);
			status.setSuccess(false);
			status.setException(e);
		}
		return status;
	}

	private void addDuration(long duration)
	{
		// Timecodes that go backwards give a zero duration, never a negative one.
		if (duration < 0)
			duration = 0;
		stts.addDuration(duration);
		durationSum += duration;
		lastDuration = duration;
	}

	// an stsc entry is needed where the samples per chunk or the sample description change
	private void closeChunk()
	{
		// Chunk numbers are 1-based and continue after the appended chunks. Chunks of 10, 10, 10
		// and 7 samples give entries only at chunks 1 (10) and 4 (7).
		if (chunkSampleCount <= 0)
			return;
		if (chunkSampleCount != lastChunkEntrySamples || chunkSampleDescIndex != lastChunkEntryDescIndex)
		{
			stsc.addChunk(appendChunkCount + chunkCount, chunkSampleCount, chunkSampleDescIndex);
			lastChunkEntrySamples = chunkSampleCount;
			lastChunkEntryDescIndex = chunkSampleDescIndex;
		}
		chunkSampleCount = 0;
	}

	// the end time of the last sample, when known (e.g. the next packet's time at a file split)
	public void setLastSTTSAdded(long lastSTTSAdded)
	{
		// Used by flush only when it is later than the last sample's timecode.
		this.lastSTTSAdded = lastSTTSAdded;
	}

	// finishes the tables: last chunk, last sample's duration and the open table rows
	public void flush()
	{
		// Runs at most once, and does nothing for a track without samples.
		if (flushed || sampleCount <= 0)
			return;
		flushed = true;
		closeChunk();
		// A single-sample track without a later end time gets duration 0, because lastDuration is
		// still 0.
		addDuration(lastSTTSAdded > lastTimecode ? lastSTTSAdded - lastTimecode : lastDuration);
		stts.flush();
		ctts.flush();
	}

	// track duration in its own timescale: the part in the file appended to, then the new samples
	public long getDuration()
	{
		// The appended part is the larger of the track's own appendDuration and the context's
		// append duration rescaled. Context 1000, 5000 and track 90000 give 450000.
		long duration = durationSum;
		if (context.isAppend() && appendSampleCount > 0)
		{
			long resampled = context.getTimescale() > 0 ? context.getAppendDuration() * timescale / context.getTimescale() : 0;
			duration += Math.max(appendDuration, resampled);
		}
		return duration;
	}

	public long getDuration(long movieTimescale)
	{
		// Integer rescale, for example 900000 at 90000 into movie timescale 1000 gives 10000. A
		// non-positive track timescale yields 0.
		return timescale > 0 ? getDuration() * movieTimescale / timescale : 0;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}

	// the first data sample of a data track: an AMF0 onTimeCoordInfo message with the file's creation time
	public byte[] getOnTimeCoordInfoPacket(double timecode)
	{
		// creationTime is the context time less QTWriterContext.MP4TIMEOFFSET, multiplied by 1000.
		AMFDataObj info = new AMFDataObj();
		info.put("sourceTimecode", new AMFDataItem(timecode));
		info.put("creationTime", new AMFDataItem((double)(context.getTime() - QTWriterContext.MP4TIMEOFFSET) * 1000));
		AMFDataList dataList = new AMFDataList();
		dataList.add("onTimeCoordInfo");
		dataList.add(info);
		return dataList.serialize();
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}
}
