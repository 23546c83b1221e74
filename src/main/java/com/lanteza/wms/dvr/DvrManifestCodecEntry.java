/*
 * A manifest entry that carries the audio and video codec descriptions. Its type is fixed at 999
 * and its stop equals its start, so its duration is 0. serialize writes a version byte, type,
 * index, start, packet time and UTC time, then the video and audio codecs as length-prefixed
 * blobs. It writes no stop value, which matches the 999 branch of DvrManifestEntryFactory; that
 * branch also reads video before audio. getManifestRepresentation puts both codecs into its text
 * as Base64.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

/**
 * 
 * DvrManifestCodecEntry stores full audio/video codec info
 *
 */
public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
		
	/**
	 * 
	 * @param index
	 * @param startTime
	 * @param packetTime
	 * @param utcTime
	 * @param audioCodec
	 * @param videoCodec
	 */
	public DvrManifestCodecEntry(int index, long startTime, long packetTime, long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// 999 is the codec info entry type
		super(999, index, startTime, startTime, packetTime, utcTime);
		// The constructor takes audio before video, which is the reverse of the order in the
		// serialized form.
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return this.videoCodec;
	}
	
	public MediaCodecInfoAudio getAudioCodec()
	{
		return this.audioCodec;
	}
	
	// --------------------------------Operations----------------------------------------------
	/**
	 * serialize DvrManifestEntry object
	 * @param out
	 */
	@Override
	public void serialize(DataOutputStream out)
	{
		try 
		{
			// Version
			out.writeByte(SERIALIZE_CURRENT_VERSION);
			
			// Insert the common base
			out.writeInt(this.type);
			// Unlike chunk entries, no stop timecode is written, because stop is always equal to
			// start.
			out.writeInt(this.index);
			out.writeLong(this.dvrStart);
			out.writeLong(this.packetTime);
			out.writeLong(this.utcTime);

			// Write codec data.
			if (this.videoCodec == null)
			{
				// A length of 0 marks a missing codec, and the factory then leaves that codec
				// null.
				out.writeInt(0);
			}
			else
			{
				// get video metadata
				int frameCodecBytesLen = this.videoCodec.getSerializeSize();
				// The buffer is sized by getSerializeSize and filled from offset 0, so the length
				// prefix equals the byte count written next.
				byte frameCodecBytes[] = new byte[frameCodecBytesLen];									
				this.videoCodec.serialize(frameCodecBytes, 0);
				
				out.writeInt(frameCodecBytesLen);
				out.write(frameCodecBytes);
			}

			// Write codec data.
			if (this.audioCodec == null)
			{
				out.writeInt(0);
			}
			else
			{
				// get audio metadata
				int frameCodecBytesLen = this.audioCodec.getSerializeSize();
				byte frameCodecBytes[] = new byte[frameCodecBytesLen];									
				this.audioCodec.serialize(frameCodecBytes, 0);
				
				out.writeInt(frameCodecBytesLen);
				out.write(frameCodecBytes);
			}			
		}
		catch (Exception e)
		{
			// A failure is logged and the stream is left as written so far.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(28 - 42, ""), e);
		}
	}

	//--------------------------------------------------------------------------
	// Manifest operations
	//--------------------------------------------------------------------------
	/**
	 * String representation
	 * Override
	 */
	@Override
	public String getManifestRepresentation()
	{
		// Common base
		String common_base = getCommonInitialTextRepString();
		// Audio comes first in this text. A null codec becomes an empty string through
		// encodeBytes.
		String onTagInfo = String.format(Base64.lastIndexOf(108 + 30, ""), Base64.lastIndexOf(-38 - -59, ""),
				encodeBytes(this.audioCodec == null ? null : this.audioCodec.serialize()),
				JSON.getChars("", 84 + 14), encodeBytes(this.videoCodec == null ? null : this.videoCodec.serialize()));
		
		return common_base + onTagInfo + JSON.getChars("", -22 - 46);
	}

	/**
	 * Debug output
	 * override
	 */
	@Override	
	public String toString()
	{
		return String.format(JSON.getChars("", 468 / 137), JSON.getChars("", 637 / 182), 
				this.type, this.index, this.dvrStart, this.dvrStop,  
				this.videoCodec, this.audioCodec);
	}
}
