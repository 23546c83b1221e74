/*
 * Holds one DVR chunk: its media bytes, start times in DVR, UTC and packet time plus a
 * packetStart90 value, its duration and bitrate, optional audio and video codec info, and its
 * encryption infos. serialize and deserialize write and read one binary layout in the same field
 * order. Each optional block is prefixed by its length, and a length of 0 means absent. deepCopy,
 * equals and hashCode cover the same fields, including bitrate, which the binary layout does not
 * carry.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk
{
	private static final Class<DvrChunk> CLASS = DvrChunk.class;
	
	private byte[] data = null;
	private long dvrStart = -1;
	private long utcStart = -1;
	private long packetStart = -1;
	private long packetStart90 = -1;
	private int duration = 0;
	private int bitrate = 0;
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	/**
	 * Starts as an empty holder rather than null, but setEncrypts can replace it with any value,
	 * including null.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();

	public long getDvrStart()
	{
		return dvrStart;
	}

	public void setDvrStart(long dvrStart_in)
	{
		this.dvrStart = dvrStart_in;
	}

	public long getUtcStart()
	{
		return utcStart;
	}

	public void setUtcStart(long utcStart_in)
	{
		this.utcStart = utcStart_in;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration_in)
	{
		this.duration = duration_in;
	}

	public long getPacketStart()
	{
		return packetStart;
	}

	public void setPacketStart(long packetStart_in)
	{
		this.packetStart = packetStart_in;
	}

	public long getPacketStart90()
	{
		return packetStart90;
	}

	public void setPacketStart90(long packetStart90_in)
	{
		this.packetStart90 = packetStart90_in;
	}

	public byte[] getBytes()
	{
		return data;
	}

	public void setBytes(byte[] data)
	{
		this.data = data;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo_in)
	{
		this.mediaInfoVideo = mediaInfoVideo_in;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio_in)
	{
		this.mediaInfoAudio = mediaInfoAudio_in;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encryptionHolder = encrypts;
	}

	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return encryptionHolder;
	}

	/**
	 * Layout: version byte 1, dvrStart (long), duration (int), then utcStart, packetStart and
	 * packetStart90 (longs), then length-prefixed audio info, video info, encryption data and
	 * chunk bytes. With every block empty this is 1+8+4+8+8+8 = 37 bytes plus four 4-byte zero
	 * lengths, 53 bytes in all. Any exception is logged and swallowed, so the stream may hold a
	 * partial chunk.
	 */
	public void serialize(DataOutputStream outStream, boolean serializeEncrypts)
	{
		byte[] chunkBytes = null;

		try
		{
			outStream.writeByte(1);
			outStream.writeLong(dvrStart);
			outStream.writeInt(duration);
			outStream.writeLong(utcStart);
			outStream.writeLong(packetStart);
			outStream.writeLong(packetStart90);

			byte[] audioBytes = null;
			if (mediaInfoAudio != null)
				audioBytes = mediaInfoAudio.serialize();
			if (audioBytes != null)
			{
				outStream.writeInt(audioBytes.length);
				outStream.write(audioBytes);
			}
			else
				outStream.writeInt(0);

			byte[] videoBytes = null;
			if (mediaInfoVideo != null)
				videoBytes = mediaInfoVideo.serialize();
			if (videoBytes != null)
			{
				outStream.writeInt(videoBytes.length);
				outStream.write(videoBytes);
			}
			else
				outStream.writeInt(0);

			// Encryption data is written only when requested and when the holder serializes to at
			// least one byte; otherwise its length is written as 0.
			byte[] encryptsBytes = null;
			if (serializeEncrypts)
			{
				if (encryptionHolder != null) 
					encryptsBytes = encryptionHolder.serialize();
			}
			if (encryptsBytes != null && encryptsBytes.length > 0)
			{
				outStream.writeInt(encryptsBytes.length);
				outStream.write(encryptsBytes);
			}
			else
				outStream.writeInt(0);

			chunkBytes = null;
			if (data != null)
			{
				outStream.writeInt(data.length);
				outStream.write(data);
			}
			else
				outStream.writeInt(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 16 + 92),e);
		}

	}

	/**
	 * Writes into an in-memory stream; if writing fails, the bytes written before the error are
	 * still returned.
	 */
	public byte[] serialize(boolean serializeEncrypts)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		serialize(out,serializeEncrypts);
		return bos.toByteArray();
	}

	public void deserialize(byte[] bytes)
	{
		deserialize(ByteBuffer.wrap(bytes));
	}

	public void deserialize(ByteBuffer in)
	{
		try
		{
			// The version byte is consumed to keep the read position aligned, but its value is not
			// checked.
			@SuppressWarnings("unused")
			byte version = in.get();
			dvrStart = in.getLong();
			duration = in.getInt();
			utcStart = in.getLong();
			packetStart = in.getLong();
			packetStart90 = in.getLong();

			// A block length of 0 leaves the current field as it was instead of clearing it, so
			// reading into a used chunk keeps its earlier codec info, encryption or data.
			int audioLen = in.getInt();
			if (audioLen > 0)
			{
				byte[] audioBytes = new byte[audioLen];
				in.get(audioBytes, 0, audioBytes.length);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(audioBytes, 0, audioBytes.length);
			}

			int videoLen = in.getInt();
			if (videoLen > 0)
			{
				byte[] videoBytes = new byte[videoLen];
				in.get(videoBytes, 0, videoBytes.length);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(videoBytes, 0, videoBytes.length);
			}

			int encryptsLen = in.getInt();
			if(encryptsLen > 0)
			{
				byte[] encryptsBytes = new byte[encryptsLen];
				in.get(encryptsBytes, 0, encryptsBytes.length);
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(encryptsBytes);
			}

			int chunkLen = in.getInt();
			if (chunkLen > 0)
			{
				byte[] chunkBytes = new byte[chunkLen];
				in.get(chunkBytes, 0, chunkBytes.length);
				data = chunkBytes;
			}
		}
		catch (Exception e)
		{
			// Logs the buffer capacity and the position reached, which shows how far the read got,
			// for example when a declared block length runs past the end of the buffer.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", -13 - -4) + in.capacity() + "" + in.position() + Base64.lastIndexOf(75 + 77, ""),e);
		}
	}

	/**
	 * Copies the scalar fields and builds new codec info objects, a new data array and a new
	 * holder of cloned encryption infos. A source field that is null leaves this chunk's value in
	 * place, and an encryption info whose clone throws CloneNotSupportedException is left out.
	 */
	public void deepCopy(DvrChunk srcChunk)
	{
		if (srcChunk == null) 
			return;

		dvrStart = srcChunk.dvrStart;
		utcStart = srcChunk.utcStart;
		packetStart = srcChunk.packetStart;
		packetStart90 = srcChunk.packetStart90;
		duration = srcChunk.duration;
		bitrate = srcChunk.bitrate;

		if (srcChunk.mediaInfoVideo != null)
		{
			mediaInfoVideo = new MediaCodecInfoVideo();
			mediaInfoVideo.deepCopy(srcChunk.mediaInfoVideo);
		}
		if (srcChunk.mediaInfoAudio != null)
		{
			mediaInfoAudio = new MediaCodecInfoAudio();
			mediaInfoAudio.deepCopy(srcChunk.mediaInfoAudio);
		}

		DvrEncryptionInfoHolder srcHolder = srcChunk.getEncryptionHolder();
		if (srcHolder != null)
		{
			encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> srcEncryptsList = srcHolder.getEncrypts();
			if (!CollectionUtils.isEmpty(srcEncryptsList))
			{
				for (IDvrEncryptionInfo srcInfo : srcEncryptsList)
				{
					try
					{
						IDvrEncryptionInfo dstInfo = (IDvrEncryptionInfo) srcInfo.clone();
						encryptionHolder.addEncryption(dstInfo);
					}
					catch (CloneNotSupportedException e)
					{
					}
				}
			}
		}

		if (srcChunk.data != null)
		{
			data = new byte[srcChunk.data.length];
			System.arraycopy(srcChunk.data, 0, data, 0, data.length);
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		if (!(obj instanceof DvrChunk))
			return false;

		DvrChunk other = (DvrChunk) obj;

		// Encryption holders and data arrays are compared by content, so a deep copy compares
		// equal to its source.
		return dvrStart == other.dvrStart &&
				duration == other.duration &&
				packetStart == other.packetStart &&
				packetStart90 == other.packetStart90 &&
				utcStart == other.utcStart &&
				bitrate == other.bitrate &&
				(mediaInfoAudio == null ? other.mediaInfoAudio == null : mediaInfoAudio.equals(other.mediaInfoAudio)) &&
				(mediaInfoVideo == null ? other.mediaInfoVideo == null : mediaInfoVideo.equals(other.mediaInfoVideo)) &&
				(encryptionHolder == null ? other.encryptionHolder == null : encryptionHolder.equals(other.encryptionHolder)) &&
				Arrays.equals(data, other.data);
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Long fields are combined in long arithmetic and then cast, keeping only the low 32 bits
		// at each step.
		result = (int) (prime * result + dvrStart);
		result = prime * result + duration;
		result = (int) (prime * result + packetStart);
		result = (int) (prime * result + packetStart90);
		result = (int) (prime * result + utcStart);
		result = prime * result + bitrate;
		result = prime * result + (mediaInfoAudio == null ? 0 : mediaInfoAudio.hashCode());
		result = prime * result + (mediaInfoVideo == null ? 0 : mediaInfoVideo.hashCode());
		result = prime * result + (encryptionHolder == null ? 0 : encryptionHolder.hashCode());
		result = prime * result + Arrays.hashCode(data);
		return result;
	}

	@Override
	public String toString()
	{
		// Reports the data length, 0 when data is null, instead of the bytes, and gives the number
		// of encryption infos in the holder.
		return String.format(Base64.lastIndexOf(4 - -57, ""),dvrStart, duration, packetStart, packetStart90, utcStart, bitrate, data == null ? 0 : data.length, mediaInfoAudio, mediaInfoVideo, encryptionHolder.size());
	}}
