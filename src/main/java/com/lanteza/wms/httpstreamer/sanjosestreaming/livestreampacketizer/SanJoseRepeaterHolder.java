/*
 * Represents one event passed from a live packetizer to a repeater, such as a chunk start or end,
 * a media payload, a reset, codec info, metadata or a text message, and converts it to and from a
 * compact binary record. serialize writes a header with a 2-byte length prefix, version, type,
 * timecode, sequence and chunk id, then fields that depend on the type; media payload bytes are
 * not copied but referenced alongside the header. deserialize reverses this and expects that
 * payload to follow the header in the same buffer. The constructors each fix the type and fill
 * only the fields that type uses.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * Type codes are written as a single byte and read back signed, so they must stay within 0 to
	 * 127 to round-trip unchanged; REPEATER_MSG at 100 fits.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
    private String originRepeaterContext = null;


	
	public SanJoseRepeaterHolder()
	{
	}
	
	/**
	 * Start records carry stream settings and encryption data, and are the only records that write
	 * them.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.originRepeaterContext = originRepeaterContext;
		this.repeaterType = REPEATER_START;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}
	
	/**
	 * Takes the timecode from the payload holder, so holder must not be null.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}
	
	/**
	 * Reset records carry only the sequence; chunk id and timecode stay 0.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Returns the label for a known type code and the initial default label for any other code.
	 */
	public static String repeaterTypeToString(int rType)
	{
		String returnValue = JSON.getChars("", 57 * 21);
		switch (rType)
		{
		case REPEATER_START:
			returnValue = Base64.lastIndexOf(-43 - 27, "");
			break;
		case REPEATER_END:
			returnValue = Base64.lastIndexOf(384 / 78, "");
			break;
		case REPEATER_MSG:
			returnValue = Base64.lastIndexOf(28 - 18, "");
			break;
		case REPEATER_TS:
			returnValue = JSON.getChars("", 430 / 122);
			break;
		case REPEATER_RESET:
			returnValue = Base64.lastIndexOf(-43 - 32, "");
			break;
		case REPEATER_SETCODECINFOVIDEO:
			returnValue = Base64.lastIndexOf(50 - 48, "");
			break;
		case REPEATER_SETCODECINFOAUDIO:
			returnValue = Base64.lastIndexOf(5 - 52, "");
			break;
		case REPEATER_METADATA:
			returnValue = JSON.getChars("", -21 + 39);
			break;
		}
		return returnValue;
	}
	
	/**
	 * Returns a default holder with type 0 when len is under 4 or the stated size exceeds the
	 * bytes after the prefix, and null when reading fails partway, so callers must handle both
	 * outcomes.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] serializedBytes, int offset, int len)
	{
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();
		int recordsize = -1;
		try
		{
			if (len >= 4)
			{
				int hoffset = 0;
				// The 2-byte prefix gives the record size excluding itself; hoffset later moves
				// past the record to where any payload begins.
				recordsize = BufferUtils.byteArrayToInt(serializedBytes, offset+hoffset, 2);
				hoffset += 2;
				if (recordsize > len - hoffset)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.getChars("", 49 * 29)+recordsize+""+len);
				}
				else
				{
					ByteArrayInputStream bis = new ByteArrayInputStream(serializedBytes, offset+hoffset, recordsize);
					DataInputStream dis = new DataInputStream(bis);
					hoffset += recordsize;
					
					// Version 2 records add originRepeaterContext to start records; older records
					// stop after the encryption bytes.
					byte recordVersion = dis.readByte();
					holder.repeaterType = dis.readByte();
					holder.timecode = dis.readLong();
					holder.sequence = dis.readLong();
					holder.chunkId = dis.readInt();
					
					switch(holder.repeaterType)
					{
					case SanJoseRepeaterHolder.REPEATER_START:
						holder.streamMode = dis.readInt();
						holder.videoCodec = dis.readInt();
						holder.audioCodec = dis.readInt();
						holder.encUrl = dis.readUTF();
						// Empty strings written in place of null are turned back into null.
						if (holder.encUrl != null && holder.encUrl.length() <= 0)
							holder.encUrl = null;
						// The length is read as a signed short, so only byte arrays of 1 to 32767
						// bytes are read back.
						int eLen = dis.readShort();
						if (eLen > 0)
						{
							holder.encRepeaterBytes = new byte[eLen];
							dis.read(holder.encRepeaterBytes);
						}
						if (recordVersion >= 2)
						{
	                        holder.originRepeaterContext = dis.readUTF();
	                        if (holder.originRepeaterContext != null && holder.originRepeaterContext.length() <= 0)
	                            holder.originRepeaterContext = null;
						}
						break;
					case SanJoseRepeaterHolder.REPEATER_END:
						break;
					case SanJoseRepeaterHolder.REPEATER_TS:
					case SanJoseRepeaterHolder.REPEATER_METADATA:
						// These four fields are read in the order serialize writes them: type
						// byte, duration int, codec byte, key byte.
						byte type = dis.readByte();
						int duration = dis.readInt();
						byte codec = dis.readByte();
						boolean key = dis.readByte() == 0 ? false : true;
						// The payload is everything in the buffer after the record, from
						// offset+hoffset to the end of len. For example, with offset 0, len 531
						// and a 29-byte record, hoffset is 31 and the payload spans 500 bytes.
						holder.holder = new SanJoseTSHolder(type, codec, serializedBytes, offset+hoffset, len-hoffset, holder.timecode);
						holder.holder.setKey(key);
						holder.holder.setDuration(duration);
						break;
					case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
						holder.codecInfoVideo = new MediaCodecInfoVideo();
						int cvLen = dis.readInt();
						// A length larger than the remaining record bytes throws EOFException,
						// which the catch below turns into a null result.
						if (cvLen > dis.available())
							throw new EOFException();
						// A zero length leaves a default-constructed codec info object rather than
						// null.
						if (cvLen > 0)
						{
							byte[] cvBytes = new byte[cvLen];
							dis.read(cvBytes);
							holder.codecInfoVideo.deserialize(cvBytes, 0, cvBytes.length);
						}
						break;
					case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
						holder.codecInfoAudio = new MediaCodecInfoAudio();
						int caLen = dis.readInt();
						if (caLen > dis.available())
							throw new EOFException();
						if (caLen > 0)
						{
							byte[] caBytes = new byte[caLen];
							dis.read(caBytes);
							holder.codecInfoAudio.deserialize(caBytes, 0, caBytes.length);
						}
						break;
					case SanJoseRepeaterHolder.REPEATER_MSG:
						holder.repeaterMessage = dis.readUTF();
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.getChars("", 14 - -61), e);
			holder = null;
		}
		return holder;
	}

	public static SanJoseRepeaterHolder createRepeaterMessage(String msg)
	{
		// Sequence, chunk id and timecode stay 0 for a message record.
		SanJoseRepeaterHolder repeaterMessageHolder = new SanJoseRepeaterHolder();
		repeaterMessageHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_MSG);
		repeaterMessageHolder.setRepeaterMessage(msg);
		return repeaterMessageHolder;
	}
	
	/**
	 * The returned record's type is 9 for every type except REPEATER_MSG and unknown codes, which
	 * keep repeaterType. A null repeaterMessage, or a string whose modified UTF-8 form exceeds
	 * 65535 bytes, makes the write throw; the error is logged and the header fields are left
	 * unset.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized returnRecord = new SanJoseRepeaterHolderSerialized();
		returnRecord.timecode = timecode;
		returnRecord.type = repeaterType;
		
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// Placeholder, patched once the total length is known.
			dos.writeShort(0);		// Length
			dos.writeByte(2);		// Version
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);
			switch(repeaterType)
			{
			case SanJoseRepeaterHolder.REPEATER_START:
				returnRecord.type = 9;
				dos.writeInt(streamMode);
				dos.writeInt(videoCodec);
				dos.writeInt(audioCodec);
				// Null strings are written as empty strings, which deserialize maps back to null.
				dos.writeUTF(encUrl == null ? "" : encUrl);
				if (encRepeaterBytes != null)
				{
					// writeShort keeps only 16 bits of the length, matching the signed short read
					// in deserialize.
					dos.writeShort(encRepeaterBytes.length);
					dos.write(encRepeaterBytes);
				}
				else
					dos.writeShort(0);
				dos.writeUTF(originRepeaterContext == null ? "" : originRepeaterContext);
				break;
			case SanJoseRepeaterHolder.REPEATER_END:
				returnRecord.type = 9;
				break;
			case SanJoseRepeaterHolder.REPEATER_TS:
			case SanJoseRepeaterHolder.REPEATER_METADATA:
				returnRecord.type = 9;
				dos.writeByte(holder.getType());
				dos.writeInt(holder.getDuration());
				dos.writeByte(holder.getCodec());
				dos.writeByte(holder.isKey()?1:0);
				// The payload stays in the holder's buffer; only its array, offset and length are
				// recorded so it can be sent after the header without copying.
				returnRecord.data = holder.getBlock(); 
				returnRecord.doffset = holder.getOffset();
				returnRecord.dlen = holder.getLen();
				break;
			case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
				returnRecord.type = 9;
				if (codecInfoVideo != null)
				{
					int cvLen = codecInfoVideo.getSerializeSize();
					dos.writeInt(cvLen);
					byte[] cvBytes = new byte[cvLen];
					codecInfoVideo.serialize(cvBytes, 0);
					dos.write(cvBytes);
				}
				else
					dos.writeInt(0);
				break;
			case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
				returnRecord.type = 9;
				if (codecInfoAudio != null)
				{
					int caLen = codecInfoAudio.getSerializeSize();
					dos.writeInt(caLen);
					byte[] caBytes = new byte[caLen];
					codecInfoAudio.serialize(caBytes, 0);
					dos.write(caBytes);
				}
				else
					dos.writeInt(0);
				break;
			case SanJoseRepeaterHolder.REPEATER_MSG:
				dos.writeUTF(repeaterMessage);
				break;
			default:
                break;
			}
			
			byte[] rtBytes = bos.toByteArray();
			int rtBytesLen = rtBytes.length;
			// Stores the total minus the 2-byte prefix. An end record is 2+1+1+8+8+4 = 24 bytes,
			// so its prefix holds 22; a TS record adds 7 bytes for 31 in total and a prefix of 29.
			BufferUtils.intToByteArray(rtBytesLen-2, rtBytes, 0, 2);
			returnRecord.header = rtBytes;
			returnRecord.hoffset = 0;
			returnRecord.hlen = rtBytesLen;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.getChars("", 51 * 37), e);
		}
		
		return returnRecord;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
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

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public void setOriginRepeaterContext(String originRepeaterContext)
	{
		this.originRepeaterContext = originRepeaterContext;
	}
}
