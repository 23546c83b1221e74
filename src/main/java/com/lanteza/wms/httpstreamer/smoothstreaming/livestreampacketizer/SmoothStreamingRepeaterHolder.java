/*
 * Holds one repeater event (fragment start, media packet, fragment header, fragment end, clear,
 * PlayReady key info or text message) and converts it to and from bytes. serialize builds a header
 * with a 4-byte length prefix, a version byte, type, repeaterType, sequence, fragmentId and
 * startTime, then fields that depend on repeaterType. Bulk bytes, such as media packet data or
 * fragment header data, stay out of the header and are only referenced through the data, doffset
 * and dlen fields. deserialize expects those bulk bytes right after the header in the same array,
 * within hlen.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

public class SmoothStreamingRepeaterHolder
{
	/**
	 * Repeater type codes that both switches branch on; STARTFRAGMENT and CLEARFRAGMENT carry only
	 * the common header fields.
	 */
	public static final int REPEATER_STARTFRAGMENT = 1;
	public static final int REPEATER_ADDFRAGMENTMEDIAPACKET = 2;
	public static final int REPEATER_SETFRAGMENTHEADER = 3;
	public static final int REPEATER_ENDFRAGMENT = 4;
	public static final int REPEATER_CLEARFRAGMENT = 5;
	public static final int REPEATER_PLAYREADYKEYINFO = 6;
	public static final int REPEATER_MSG = 100;
	
	/**
	 * type and repeaterType go over the wire as one byte and come back sign-extended, so only
	 * values from -128 to 127 round-trip unchanged.
	 */
	private int type = 0;
	private int repeaterType = 0;		
	/**
	 * Stays -1 until a sequence is assigned, as SmoothStreamingRepeaterList.addRepeaterItem does.
	 */
	private long sequence = -1;
	private long fragmentId = -1;
	/**
	 * getTimecode divides this by 10000, so 123450000 gives a timecode of 12345.
	 */
	private long startTime = 0;
	private String repeaterMessage = null;

	/**
	 * Serialized only for REPEATER_ENDFRAGMENT.
	 */
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	
	public static SmoothStreamingRepeaterHolder createRepeaterMessage(String message)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(message);
		return holder;
	}
	
	/**
	 * hlen counts every byte from doffset: the 4-byte prefix, the header body of s bytes, then any
	 * payload. With fewer than 4 bytes, or when s does not fit in hlen-4, a holder with default
	 * fields is returned. Any exception is logged, and the holder is returned with whatever was
	 * read before it.
	 */
	public static SmoothStreamingRepeaterHolder deserialize(byte[] byteArray, int doffset, int hlen)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		try
		{
			if(hlen>=4)
			{
				int offset = 0;
				int s = BufferUtils.byteArrayToInt(byteArray, doffset+offset, 4);
				offset += 4;
				if(s>(hlen-offset))
				{
					WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.lastIndexOf(36 + 104, "") + s + "" + hlen);
					return holder;
				}
				
				// Limiting the stream to s bytes makes an overlong read fail with EOF instead of
				// running into the payload.
				ByteArrayInputStream instr = new ByteArrayInputStream(byteArray,doffset+offset,s);
				DataInputStream byteData = new DataInputStream(instr);
				offset+=s;
				
				// The version byte is read and ignored.
				byteData.readByte();		// ver
				holder.type = byteData.readByte();
				holder.repeaterType = byteData.readByte();
				holder.sequence = byteData.readLong();
				holder.fragmentId = byteData.readLong();
				holder.startTime = byteData.readLong();
				
				switch(holder.repeaterType)
				{
					case REPEATER_ADDFRAGMENTMEDIAPACKET:
						holder.mediaPacket = new SmoothStreamingMediaPacket();
						holder.mediaPacket.setTimecode(byteData.readLong());
						holder.mediaPacket.setFrameType(byteData.readByte());
						holder.mediaPacket.setType(byteData.readByte());
						// The payload is whatever follows the header body. For example, with hlen
						// 100 and s 38, it starts at doffset+42 and is 58 bytes long.
						holder.mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(byteArray,doffset+offset,hlen-offset));
						break;
					case REPEATER_SETFRAGMENTHEADER:
						// A signed short length of zero or less means the media info is absent,
						// which matches the zero serialize writes for null.
						short audiolen = byteData.readShort();
						if(audiolen>0)
						{
							byte[] audioBytes = new byte[audiolen];
							byteData.read(audioBytes);
							holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(audioBytes, 0, audioBytes.length);
						}
						short videolen = byteData.readShort();
						if(videolen>0)
						{
							byte[] videoBytes = new byte[videolen];
							byteData.read(videoBytes);
							holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(videoBytes, 0, videoBytes.length);
						}
						holder.fragmentHeader = new SmoothStreamingFragmentHeader();
						// Header data is the bytes after the header body, found the same way as
						// the media packet payload.
						holder.fragmentHeader.setHeaderData(new PacketFragment(byteArray,doffset+offset,hlen-offset));
						break;
					case REPEATER_ENDFRAGMENT:
						holder.endTime = byteData.readLong();
						break;
					case REPEATER_MSG:
						holder.repeaterMessage = byteData.readUTF();
						break;
					case REPEATER_PLAYREADYKEYINFO:
					{
						String licenseUrl = null;
						byte[] keyId = null;
						byte[] checksum = null;
						// A separate try lets a truncated key-info record still produce a
						// PlayReadyKeyInfo from the fields read so far.
						try
						{
							licenseUrl = byteData.readUTF();
							// An empty URL becomes null again, reversing serialize, which writes
							// "" for null.
							if(licenseUrl != null && licenseUrl.length() <= 0)
								licenseUrl = null;
							short keyLen = byteData.readShort();
							if(keyLen>0)
							{
								keyId = new byte[keyLen];
								byteData.read(keyId);
							}
							short checkLen = byteData.readShort();
							if(checkLen > 0)
							{
								checksum = new byte[checkLen];
								byteData.read(checksum);
							}
						} 
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(JSON.getChars("", 35 * 5),e);
						}
						
						holder.playReadyKeyInfo = new PlayReadyKeyInfo();
						holder.playReadyKeyInfo.setLicenseURL(licenseUrl);
						holder.playReadyKeyInfo.setKeyId(keyId);
						holder.playReadyKeyInfo.setChecksum(checksum);
						break;
					}
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(JSON.getChars("", 35 - -25),e);
		}

		return holder;
	}

	/**
	 * The result has packet type 9 and a timecode derived from startTime. If writing fails, the
	 * error is logged and the packet is returned without a header.
	 */
	public SmoothStreamingRepeaterHolderSerialized serialize()
	{
		SmoothStreamingRepeaterHolderSerialized packet = new SmoothStreamingRepeaterHolderSerialized();
		packet.timecode = getTimecode();
		packet.type = 9;
		
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream byteData = new DataOutputStream(bos);
			
			// This placeholder is overwritten once the total length is known.
			byteData.writeInt(0); 		// 4 bytes to write length in later
			byteData.writeByte(1);		// ver
			byteData.writeByte(type);
			byteData.writeByte(repeaterType);
			byteData.writeLong(sequence); 
			byteData.writeLong(fragmentId);
			byteData.writeLong(startTime);
			
			switch(repeaterType)
			{
				case REPEATER_ADDFRAGMENTMEDIAPACKET:
					byteData.writeLong(mediaPacket.getTimecode());
					byteData.writeByte(mediaPacket.getFrameType());
					byteData.writeByte(mediaPacket.getType());
					PacketFragmentList fl = mediaPacket.getFragmentList();
					@SuppressWarnings("unchecked")
					List<IPacketFragment> fragments = fl.getFragments();
					// A single fragment is referenced in place. Several fragments are joined into
					// one array of fl.size() bytes. With no fragments, data is left unset.
					if(fragments.size()==1)
					{
						IPacketFragment f = fragments.get(0);
						packet.data = f.getBuffer();
						packet.doffset = f.getOffset();
						packet.dlen = f.getLen();
					}
					else if(fragments.size()>1)
					{
						// For example, fragments of 10 and 20 bytes fill a 30-byte array, the
						// first at offset 0 and the second at offset 10.
						byte[] barray = new byte[fl.size()];
						int off = 0;
						for(IPacketFragment f:fragments)
						{
							System.arraycopy(f.getBuffer(), f.getOffset(), barray, off, f.getLen());
							off+=f.getLen();
						}
						packet.data = barray;
						packet.doffset = 0;
						packet.dlen = barray.length;
					}
					break;
				case REPEATER_SETFRAGMENTHEADER:
					byte[] audioBytes = null;
					byte[] videoBytes = null;
					if(mediaInfoAudio!=null)
						audioBytes = mediaInfoAudio.serialize();
					if(mediaInfoVideo!=null)
						videoBytes = mediaInfoVideo.serialize();
					// Each absent media info is written as length 0 so deserialize can skip it.
					if(audioBytes != null)
					{
						byteData.writeShort(audioBytes.length);
						byteData.write(audioBytes);
					}
					else
						byteData.writeShort(0);
					if(videoBytes != null)
					{
						byteData.writeShort(videoBytes.length);
						byteData.write(videoBytes);
					}
					else
						byteData.writeShort(0);
						
					PacketFragment headerFragment = fragmentHeader.getHeaderData();
					// When the header data is empty, packet.data stays unset.
					if(headerFragment.getLen()>0)
					{
						packet.data = headerFragment.getBuffer();
						packet.doffset = headerFragment.getOffset();
						packet.dlen = headerFragment.getLen();
					}
					break;
				case REPEATER_ENDFRAGMENT:
					byteData.writeLong(endTime);
					break;
				case REPEATER_PLAYREADYKEYINFO:
				{
					String licenseUrl = null;
					byte[] keyId = null;
					byte[] checksum = null;
					if(this.playReadyKeyInfo != null)
					{
						licenseUrl = this.playReadyKeyInfo.getLicenseURL();
						keyId = this.playReadyKeyInfo.getKeyId();
						checksum = this.playReadyKeyInfo.getChecksum();
					}
					// writeUTF throws on null, so a missing URL is written as an empty string.
					if(licenseUrl == null)
						licenseUrl = "";  
					byteData.writeUTF(licenseUrl);
					if(keyId != null)
					{
						byteData.writeShort(keyId.length);
						byteData.write(keyId);
					}
					else
						byteData.writeShort(0);
					if(checksum != null)
					{
						byteData.writeShort(checksum.length);
						byteData.write(checksum);
					}
					else
						byteData.writeShort(0);
					break;
				}
				case REPEATER_MSG:
					// writeUTF throws on null or on more than 65535 encoded bytes; the exception
					// lands in the catch below.
					byteData.writeUTF(repeaterMessage);
					break;
			}
			
			byte[] rawdata = bos.toByteArray();
			int len = rawdata.length;

			// write len
			int len2 = len-4;
			// The prefix excludes its own 4 bytes. An ENDFRAGMENT header is 39 bytes
			// (4+1+1+1+8+8+8+8), so 35 is written.
			BufferUtils.intToByteArray(len2, rawdata, 0, 4);
			
			packet.header = rawdata;
			packet.hoffset = 0;
			packet.hlen = rawdata.length;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.lastIndexOf(-59 - 40, ""),e);
		}
		
		return packet;
	}
	
	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * Derived from startTime, not from a media packet's own timecode.
	 */
	public long getTimecode()
	{
		return startTime / 10000;
	}
	
	public long getStartTime()
	{
		return startTime;
	}
	
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}
	
	public long getEndTime()
	{
		return endTime;
	}
	
	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}
	
	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}
	
	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}
	
	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}
	
	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}
	
	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}
	
	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
	
	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}
	
	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public long getSequence()
	{
		return sequence;
	}
	
	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}
	
	public long getFragmentId()
	{
		return fragmentId;
	}
	
	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}
	
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
	
	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}
	
}
