/*
 * Carries one live MPEG-DASH packetizer event (chunk start, chunk end, media packet, reset, video
 * or audio codec info, or a text message) and converts it to and from a binary record. Each
 * constructor fills the fields for one event kind and sets repeaterType to match. serialize writes
 * a header block that starts with a two-byte length, then a version byte, type, timecode and
 * sequence, then fields for that kind; for a packet event the packet bytes are returned separately
 * as a data section. deserialize reverses this from a byte range and expects packet bytes to
 * follow the header block directly. chunkId is never written, so a deserialized holder has chunkId
 * 0.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class MPEGDashRepeaterHolder
{
	/**
	 * Event kind codes. Each is written as one signed byte, so a code must stay within -128..127
	 * to read back unchanged.
	 */
	public static final int REPEATER_START							= 1;
	public static final int REPEATER_END							= 2;
	public static final int REPEATER_TS			 					= 3;
	public static final int REPEATER_RESET			 				= 4;
	public static final int REPEATER_SETCODECINFOVIDEO 				= 5;
	public static final int REPEATER_SETCODECINFOAUDIO 				= 6;
	public static final int REPEATER_MSG 							= 100;

	/**
	 * Returns a label for a type code; a value that matches none of the seven constants keeps the
	 * default label assigned first.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String str = Base64.lastIndexOf(1052 / 239, "");
		
		switch(repeaterType)
		{
			case REPEATER_START:
				str = Base64.lastIndexOf(1077 / 228, "");
				break;
			case REPEATER_END:
				str = Base64.lastIndexOf(79 + 51, "");
				break;
			case REPEATER_TS:
				str = JSON.getChars("", 23 * 33);
				break;
			case REPEATER_RESET:
				str = Base64.lastIndexOf(174 / 32, "");
				break;
			case REPEATER_SETCODECINFOVIDEO:
				str = Base64.lastIndexOf(55 * 5, "");
				break;
			case REPEATER_SETCODECINFOAUDIO:
				str = Base64.lastIndexOf(1259 / 214, "");
				break;
			case REPEATER_MSG:
				str = Base64.lastIndexOf(1160 / 167, "");
				break;
		}
		
		return str;
	}
	
	/**
	 * Stream mode and codec ids are only set and serialized for REPEATER_START events.
	 */
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	/**
	 * Holds the chunk start timecode for START, the chunk end timecode for END and the packet's
	 * timecode for TS; it stays 0 for RESET and messages.
	 */
	private long timecode = 0;
	private LiveStreamPacketizerPacketHolder packetHolder = null;
	private long sequence = 0;
	private long chunkId = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	/**
	 * Optional encryption info; it is serialized with an int length prefix, and a length of 0
	 * means none.
	 */
	private CencInfo encInfo = null;
	/**
	 * On read, an empty context string is turned into null.
	 */
	private String originRepeaterContext;
	
	/**
	 * Leaves repeaterType at 0; deserialize and createRepeaterMessage set the fields themselves.
	 */
	public MPEGDashRepeaterHolder()
	{
	}

	public MPEGDashRepeaterHolder(long chunkStartSeqId, long chunkId, int streamMode, int videoCodec, int audioCodec, long chunkStartTimecode, String originRepeaterContext, CencInfo encInfo)
	{
		this.sequence = chunkStartSeqId;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = chunkStartTimecode;
		this.encInfo=encInfo;
		this.originRepeaterContext = originRepeaterContext;
		repeaterType = REPEATER_START;
	}
	
	public MPEGDashRepeaterHolder(long sequence, long chunkId, long chunkEndTimecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = chunkEndTimecode;
		repeaterType = REPEATER_END;
	}
	
	/**
	 * Takes the timecode from the packet holder, so holder must not be null.
	 */
	public MPEGDashRepeaterHolder(long sequence,long chunkId,LiveStreamPacketizerPacketHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		packetHolder = holder;
		timecode = holder.getTimecode();
		repeaterType = REPEATER_TS;
	}

	/**
	 * A reset event carries only sequence and chunk id, and its timecode stays 0.
	 */
	public MPEGDashRepeaterHolder(long sequence,long chunkId)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		repeaterType = REPEATER_RESET;
	}
	
	/**
	 * Returns a holder with all defaults if len is under 4 or the declared header length exceeds
	 * the range, and returns null if any read throws. For example, a TS header block is
	 * 1+1+8+8+8+1+1+1 = 29 bytes, so the prefix holds 29 and packet bytes start at off+31.
	 */
	public static MPEGDashRepeaterHolder deserialize(byte[] buf, int off, int len)
	{
		MPEGDashRepeaterHolder holder = new MPEGDashRepeaterHolder();
		
		try
		{ 
			if (len >= 4)
			{
				int blen;
				int o = 0;
				int n;
				
				// blen counts the header bytes after the two-byte prefix, excluding any packet
				// payload.
				blen = BufferUtils.byteArrayToInt(buf, off+o, 2);
				o += 2;
				if (blen > len-o)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(JSON.getChars("", 53 - -18)+blen+""+len);
				else
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(buf, off+o, blen);
					DataInputStream dais = new DataInputStream(bais);
					
					// o now points just past the header block, which is where a TS packet payload
					// begins.
					o += blen;
		
					// format version byte, not used
					dais.readByte();
		
					holder.repeaterType = dais.readByte();
					holder.timecode = dais.readLong();
					holder.sequence = dais.readLong();
					
					switch (holder.repeaterType)
					{
						case REPEATER_START:
							holder.streamMode = dais.readInt();
							holder.videoCodec = dais.readInt();
							holder.audioCodec = dais.readInt();
							holder.originRepeaterContext = dais.readUTF();
							if(holder.originRepeaterContext!=null && holder.originRepeaterContext.length()<=0)
								holder.originRepeaterContext=null;
							int encSize = dais.readInt();
							if(encSize>0)
							{
								// Refuses a declared size larger than what the header still holds;
								// the EOFException is caught below and the result becomes null.
								if(encSize > dais.available())
									throw new EOFException();
								byte[] encBytes = new byte[encSize];
								int pos=0;
								dais.read(encBytes);
								holder.encInfo = CencInfo.deserialize(encBytes);
							}
							break;
						case REPEATER_TS:
							long packetTC = dais.readLong();
							byte packetType = dais.readByte();
							byte codecType = dais.readByte();
							byte keyValue = dais.readByte();
							boolean isKey = keyValue != 0;
							
							// packet payload follows the header block
							n = len-o;
							byte[] packetBuf = new byte[n];
							System.arraycopy(buf,off+o,packetBuf,0,n);
							AMFPacket packet = AMFPacket.deserializePacket(packetBuf);
							holder.packetHolder = new LiveStreamPacketizerPacketHolder(packet,packetType,codecType,false,packetTC,0);
							holder.packetHolder.setKey(isKey);
							break;
						// The codec info object is created even when the length is 0, so the
						// getter returns a non-null object holding defaults.
						case REPEATER_SETCODECINFOVIDEO:
							holder.codecInfoVideo = new MediaCodecInfoVideo();
							int infoVideoLen = dais.readInt();
							if(infoVideoLen>0)
							{
								if(infoVideoLen > dais.available())
									throw new EOFException();
								byte[] data = new byte[infoVideoLen];
								dais.read(data);
								holder.codecInfoVideo.deserialize(data,0,infoVideoLen);
							}
							break;
						case REPEATER_SETCODECINFOAUDIO:
							holder.codecInfoAudio = new MediaCodecInfoAudio();
							int infoAudioLen = dais.readInt();
							if(infoAudioLen>0)
							{
								if(infoAudioLen > dais.available())
									throw new EOFException();
								byte[] data = new byte[infoAudioLen];
								dais.read(data);
								holder.codecInfoAudio.deserialize(data,0,infoAudioLen);
							}
							break;
						case REPEATER_MSG:
							holder.repeaterMessage = dais.readUTF();
							break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(Base64.lastIndexOf(-60 - 7, ""),e);
			holder = null;
		}
		
		return holder;
	}

	/**
	 * Builds a message event whose sequence, chunk id and timecode stay 0.
	 */
	public static MPEGDashRepeaterHolder createRepeaterMessage(String msg)
	{
		MPEGDashRepeaterHolder holder = new MPEGDashRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		return holder;
	}
	
	/**
	 * Fills header, hoffset and hlen with the whole record. Its type becomes 9 for START, END, TS
	 * and both codec info kinds, while RESET and MSG keep their repeater type. If writing throws,
	 * only timecode and type are set.
	 */
	public MPEGDashRepeaterHolderSerialized serialize()
	{
		MPEGDashRepeaterHolderSerialized holder = new MPEGDashRepeaterHolderSerialized();
		holder.timecode = timecode;
		holder.type = repeaterType;
		
		try
		{ 
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			byte[] buf;

			// length placeholder, filled in once the header is complete
			dos.writeShort(0);
			
			// Version byte; deserialize reads and skips it.
			dos.writeByte(1);
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			
			switch (repeaterType)
			{
				case REPEATER_START:
					holder.type = 9;
					dos.writeInt(streamMode);
					dos.writeInt(videoCodec);
					dos.writeInt(audioCodec);
					dos.writeUTF(originRepeaterContext);
					if(encInfo!=null)
					{
						byte[] encBytes = encInfo.serialize();
						dos.writeInt(encBytes.length);
						dos.write(encBytes);
					}
					else
						dos.writeInt(0);
					break;
				case REPEATER_END:
					holder.type = 9;
					break;
				case REPEATER_TS:
					holder.type = 9;
					dos.writeLong(packetHolder.getTimecode());
					dos.writeByte(packetHolder.getType());
					dos.writeByte(packetHolder.getCodec());
					dos.writeByte(packetHolder.isKey()?1:0);
					// Packet bytes are not appended to the header but kept in data, doffset and
					// dlen; if serializePacket returns null these stay unset.
					buf = packetHolder.getPacket().serializePacket();
					if(buf != null)
					{
						holder.data = buf;
						holder.doffset = 0;
						holder.dlen = buf.length;
					}
					break;
				case REPEATER_SETCODECINFOVIDEO:
					holder.type = 9;
					if(codecInfoVideo!=null)
					{
						// The size is fetched first so it can both size the buffer and be written
						// as the length prefix that deserialize checks.
						int infoVideoLen = codecInfoVideo.getSerializeSize();
						dos.writeInt(infoVideoLen);
						byte[] data = new byte[infoVideoLen];
						codecInfoVideo.serialize(data,0);
						dos.write(data);
					}
					else
						dos.writeInt(0);
					break;
				case REPEATER_SETCODECINFOAUDIO:
					holder.type = 9;
					if(codecInfoAudio!=null)
					{
						int infoAudioLen = codecInfoAudio.getSerializeSize();
						dos.writeInt(infoAudioLen);
						byte[] data = new byte[infoAudioLen];
						codecInfoAudio.serialize(data,0);
						dos.write(data);
					}
					else
						dos.writeInt(0);
					break;
				case REPEATER_MSG:
					dos.writeUTF(repeaterMessage);
					break;
			}
			
			buf = baos.toByteArray();
			int blen = buf.length;
			
			// Stores the length excluding the two prefix bytes themselves, which is what
			// deserialize compares against len minus 2.
			BufferUtils.intToByteArray(blen-2,buf,0,2);
			
			holder.header = buf;
			holder.hoffset = 0;
			holder.hlen = blen;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(JSON.getChars("", 518 / 170),e);
		}
		
		return holder;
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

	public LiveStreamPacketizerPacketHolder getHolder()
	{
		return packetHolder;
	}

	/**
	 * Does not update timecode, unlike the packet constructor.
	 */
	public void setHolder(LiveStreamPacketizerPacketHolder holder)
	{
		this.packetHolder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(long chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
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

	/**
	 * There is no setter; the value comes only from the START constructor or deserialize.
	 */
	public CencInfo getEncInfo()
	{
		return encInfo;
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
