/*
 * Encodes and decodes the items of a binary origin-to-edge stream: chunk start with encryption
 * settings, chunk end, TS payload pieces, reset, codec info updates, WebVTT captions and text
 * messages. The constructors build the outgoing variants. serialize writes a 2-byte block length,
 * a fixed 22-byte head (version byte 1, type, timecode, sequence, chunk id) and the type's fields,
 * and appends any TS payload after the counted block. deserialize reads the same layout back and
 * returns null on a bad length or any read error. Field order is the only framing inside the
 * block, so both methods must change together.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Map;

/**
 * One item of the live repeater stream (origin -> edge) of the HLS packetizer. Wire form: a 2 byte
 * length, then version, type, timecode, sequence, chunk id and the fields of the type; TS payload
 * bytes follow the length-counted block.
 */
public class CupertinoRepeaterHolder
{
	/**
	 * Type codes travel as one signed byte, so a new code must stay within 0 to 127. The AUDIO and
	 * VIDEO variants share the wire layout of START, END and TS.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	/**
	 * No constructor sets the audio and video variants; they come in through setRepeaterType or
	 * from deserialize.
	 */
	public static final int REPEATER_START_AUDIO = 11;
	public static final int REPEATER_END_AUDIO = 12;
	public static final int REPEATER_TS_AUDIO = 13;
	public static final int REPEATER_START_VIDEO = 14;
	public static final int REPEATER_END_VIDEO = 15;
	public static final int REPEATER_TS_VIDEO = 16;
	public static final int REPEATER_CAPTIONS = 20;
	public static final int REPEATER_MSG = 100;

	private int repeaterType = 0;
	private long sequence = 0;
	private int chunkId = 0;
	private long timecode = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private String originRepeaterContext = null;
	/**
	 * Set only for the TS types; its payload is referenced, not copied.
	 */
	private CupertinoTSHolder holder = null;
	private LiveStreamPacketizerWebVTTChunk captions = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String repeaterMessage = null;

	public CupertinoRepeaterHolder()
	{
	}

	/**
	 * A reset item carries only its sequence; its other head fields stay 0.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.originRepeaterContext = originRepeaterContext;
		this.repeaterType = REPEATER_START;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		// The item's timecode is taken from the TS piece it wraps.
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	public CupertinoRepeaterHolder(long sequence, LiveStreamPacketizerWebVTTChunk captions)
	{
		this.sequence = sequence;
		this.captions = captions;
		// Chunk id and timecode come from the captions chunk, and deserialize restores them onto a
		// new captions chunk.
		this.chunkId = captions.getChunkIndex();
		this.timecode = captions.getStartTimecode();
		this.repeaterType = REPEATER_CAPTIONS;
	}

	/**
	 * Null is sent as an empty string, and readString turns an empty string back into null, so an
	 * empty value is not kept apart from null. writeUTF rejects strings whose encoding exceeds
	 * 65535 bytes, which ends serialize with null.
	 */
	private static void writeString(DataOutputStream dos, String str) throws Exception
	{
		dos.writeUTF(str == null ? "" : str);
	}

	private static String readString(DataInputStream dis) throws Exception
	{
		String str = dis.readUTF();
		return str.length() <= 0 ? null : str;
	}

	private static void writeBytes(DataOutputStream dos, byte[] b) throws Exception
	{
		// Prefixed with a 4-byte length; null and empty arrays both send 0 and come back as null.
		dos.writeInt(b == null ? 0 : b.length);
		if (b != null)
			dos.write(b);
	}

	private static byte[] readBytes(DataInputStream dis) throws Exception
	{
		int len = dis.readInt();
		// A length beyond the rest of the block is rejected before allocation; the EOFException
		// makes deserialize return null.
		if (len > dis.available())
			throw new EOFException();
		if (len <= 0)
			return null;
		byte[] b = new byte[len];
		dis.readFully(b);
		return b;
	}

	public static CupertinoRepeaterHolder deserialize(byte[] buf, int offset, int len)
	{
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder();
		try
		{
			// Fewer than 4 bytes cannot hold the length prefix plus any head.
			if (len < 4)
				return null;
			// The first 2 bytes give the length of the counted block, which excludes any TS
			// payload that follows it.
			int blen = BufferUtils.byteArrayToInt(buf, offset, 2);
			int o = 2;
			if (blen > len - o)
			{
				WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.deserialize: block length " + blen + " over buffer length " + len);
				return null;
			}
			// The reader is limited to the counted block, so field reads cannot run into the
			// payload.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf, offset + o, blen));
			o += blen;

			// Version byte, read and ignored.
			dis.readByte();
			holder.repeaterType = dis.readByte();
			holder.timecode = dis.readLong();
			holder.sequence = dis.readLong();
			holder.chunkId = dis.readInt();

			switch (holder.repeaterType)
			{
				case REPEATER_START:
				case REPEATER_START_AUDIO:
				case REPEATER_START_VIDEO:
					holder.streamMode = dis.readInt();
					holder.videoCodec = dis.readInt();
					holder.audioCodec = dis.readInt();
					holder.encMethod = dis.readInt();
					holder.encUrl = readString(dis);
					holder.encRepeaterBytes = readBytes(dis);
					holder.encIVBytes = readBytes(dis);
					holder.encKeyFormat = readString(dis);
					holder.encKeyFormatVersion = readString(dis);
					holder.encPlayReadyHeader = readString(dis);
					holder.originRepeaterContext = readString(dis);
					break;
				case REPEATER_TS:
				case REPEATER_TS_AUDIO:
				case REPEATER_TS_VIDEO:
					int type = dis.readByte();
					int codec = dis.readByte();
					boolean key = dis.readByte() != 0;
					long timecode90 = dis.readLong();
					int dataLen = dis.readInt();
					// The TS payload is everything from the end of the counted block to len. With
					// len 227 and blen 37, that is 188 bytes at offset+39. The holder points into
					// buf, so the caller must not reuse buf while the holder is in use.
					holder.holder = new CupertinoTSHolder(type, codec, buf, offset + o, len - o, holder.timecode, timecode90);
					holder.holder.setKey(key);
					holder.holder.setDataLen(dataLen);
					break;
				case REPEATER_SETCODECINFOVIDEO:
					holder.codecInfoVideo = new MediaCodecInfoVideo();
					byte[] videoInfo = readBytes(dis);
					if (videoInfo != null)
						holder.codecInfoVideo.deserialize(videoInfo, 0, videoInfo.length);
					break;
				case REPEATER_SETCODECINFOAUDIO:
					holder.codecInfoAudio = new MediaCodecInfoAudio();
					byte[] audioInfo = readBytes(dis);
					if (audioInfo != null)
						holder.codecInfoAudio.deserialize(audioInfo, 0, audioInfo.length);
					break;
				case REPEATER_CAPTIONS:
					holder.captions = new LiveStreamPacketizerWebVTTChunk(holder.chunkId);
					holder.captions.setStartTimecode(holder.timecode);
					// Duration, then a count of renditions, each a language key and a
					// length-prefixed WebVTT data set, in the order serialize writes them.
					holder.captions.setDuration(dis.readLong());
					int count = dis.readInt();
					for (int i = 0; i < count; i++)
					{
						String languageKey = dis.readUTF();
						holder.captions.addRendition(languageKey, TimedTextWebVTTDataSet.deserialize(readBytes(dis)));
					}
					break;
				case REPEATER_MSG:
					holder.repeaterMessage = dis.readUTF();
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.deserialize: ", e);
			holder = null;
		}
		return holder;
	}

	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Placeholder for the block length, filled in at the end once the size is known.
			dos.writeShort(0);
			dos.writeByte(1);
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);
			switch (repeaterType)
			{
				case REPEATER_START:
				case REPEATER_START_AUDIO:
				case REPEATER_START_VIDEO:
					dos.writeInt(streamMode);
					dos.writeInt(videoCodec);
					dos.writeInt(audioCodec);
					dos.writeInt(encMethod);
					writeString(dos, encUrl);
					writeBytes(dos, encRepeaterBytes);
					writeBytes(dos, encIVBytes);
					writeString(dos, encKeyFormat);
					writeString(dos, encKeyFormatVersion);
					writeString(dos, encPlayReadyHeader);
					writeString(dos, originRepeaterContext);
					break;
				case REPEATER_TS:
				case REPEATER_TS_AUDIO:
				case REPEATER_TS_VIDEO:
					dos.writeByte(holder.getType());
					dos.writeByte(holder.getCodec());
					dos.writeByte(holder.isKey() ? 1 : 0);
					dos.writeLong(holder.getTimecode90());
					dos.writeInt(holder.getDataLen());
					break;
				case REPEATER_SETCODECINFOVIDEO:
					byte[] videoInfo = null;
					if (codecInfoVideo != null)
					{
						videoInfo = new byte[codecInfoVideo.getSerializeSize()];
						codecInfoVideo.serialize(videoInfo, 0);
					}
					writeBytes(dos, videoInfo);
					break;
				case REPEATER_SETCODECINFOAUDIO:
					byte[] audioInfo = null;
					if (codecInfoAudio != null)
					{
						audioInfo = new byte[codecInfoAudio.getSerializeSize()];
						codecInfoAudio.serialize(audioInfo, 0);
					}
					writeBytes(dos, audioInfo);
					break;
				case REPEATER_CAPTIONS:
					dos.writeLong(captions.getDuration());
					Map<String, TimedTextWebVTTDataSet> renditions = captions.getRenditions();
					dos.writeInt(renditions.size());
					for (Map.Entry<String, TimedTextWebVTTDataSet> entry : renditions.entrySet())
					{
						dos.writeUTF(entry.getKey());
						writeBytes(dos, entry.getValue().serialize());
					}
					break;
				case REPEATER_MSG:
					dos.writeUTF(repeaterMessage);
					break;
			}
			// The payload goes after the type fields and outside the counted block, so readers
			// find it by skipping blen.
			if (holder != null && (repeaterType == REPEATER_TS || repeaterType == REPEATER_TS_AUDIO || repeaterType == REPEATER_TS_VIDEO))
				dos.write(holder.getBlock(), holder.getOffset(), holder.getLen());
			byte[] buf = baos.toByteArray();
			// An END item has a 22-byte head, so the buffer is 24 bytes and blen is 22. A TS item
			// adds 15 field bytes and 188 payload bytes, giving a 227-byte buffer and blen 37.
			int blen = buf.length - 2;
			if (holder != null && (repeaterType == REPEATER_TS || repeaterType == REPEATER_TS_AUDIO || repeaterType == REPEATER_TS_VIDEO))
				blen -= holder.getLen();
			// Only 2 bytes hold blen, so the counted block must fit what 2 bytes can express for
			// the item to round-trip.
			BufferUtils.intToByteArray(blen, buf, 0, 2);
			return buf;
		}
		catch (Exception e)
		{
			// Any failure is logged and yields null instead of a partial buffer.
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.serialize: ", e);
		}
		return null;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public LiveStreamPacketizerWebVTTChunk getCaptions()
	{
		return captions;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
