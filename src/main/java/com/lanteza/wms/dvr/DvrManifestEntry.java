/*
 * Abstract base for manifest entries. It holds the fields every entry shares: type, index, start
 * and stop timecodes, packet time and UTC time. Subclasses supply the binary
 * serialize(DataOutputStream) and the text form getManifestRepresentation. This base adds a byte[]
 * serialize wrapper and helpers for the common text prefix and for Base64 encoding.
 * SERIALIZE_CURRENT_VERSION is the version byte subclasses write. DvrManifestEntryFactory reads
 * packet and UTC times only when that byte is above 1.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	// Manifest JSON file key identifiers
	public static final String MANIFESTFILE_KEY_INDEX 			= "index";
	public static final String MANIFESTFILE_KEY_TYPE 			= "type";
	public static final String MANIFESTFILE_KEY_START 		= "start";
	public static final String MANIFESTFILE_KEY_STOP	 		= "stop";
	public static final String MANIFESTFILE_KEY_SIZE 			= "size";
	
	public static final String MANIFESTFILE_KEY_ARTIFACT 			= "artifact";
	
	public static final String MANIFESTFILE_KEY_DVRTIME 			= "";
	
	// Time field keys
	public static final String MANIFESTFILE_KEY_CHUNKINDEX 	= "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME 	= "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME 			= "utcTime";

	public static final String MANIFESTFILE_KEY_NAME 			= "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC 			= "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC 			= "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS 	= ""; 
	public static final String MANIFESTFILE_KEY_METADATA 	= "metadata"; 
	
	/**
	 * Readers test version > 1 to decide whether the packet and UTC times are present.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;
	
	// Fixed length fields:
	protected long dvrStart;
	protected long dvrStop;
	
	protected long packetTime;
	protected long utcTime;
	
	// Index unique in manifest list
	protected int index;

	// Type of verb: Chunk, KeyFrame etc.
	protected int type;

	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}

	public long getStartTimecode() { return this.dvrStart; }

	public long getStopTimecode() { return this.dvrStop; }

	public long getPacketStartTime() { return this.packetTime; }
	public long getUtcStartTime() { return this.utcTime; }

	/**
	 * Example: start 1000 and stop 3000 give 2000. Codec entries, whose stop equals their start,
	 * always give 0.
	 */
	public long getDuration() { return this.dvrStop - this.dvrStart; }

	public int getType() { return this.type; }

	public int getIndex() { return this.index; }

	//--------------------------------------------------------------------------
	// Serialize shared operations
	//--------------------------------------------------------------------------
	public abstract void serialize(DataOutputStream out);

	/**
	 * Collects the subclass's stream output into memory. Subclasses log their own exceptions, so
	 * this array can be short.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	//--------------------------------------------------------------------------
	// Manifest operations
	//--------------------------------------------------------------------------
	public abstract String getManifestRepresentation();

	/**
	 * The shared text prefix covers index, type, start, packet time and UTC time but not stop;
	 * chunk entries add stop on their own.
	 */
	protected String getCommonInitialTextRepString()
	{
		// Insert the common base
		return String.format(JSON.getChars("", -44 - -26),
				Base64.lastIndexOf(-38 - 1, "04?9%"),this.index, 
				Base64.lastIndexOf(-59 - 37, ""), this.type,
				Base64.lastIndexOf(906 / 149, ""), this.dvrStart,
				JSON.getChars("", 27 * 37), this.packetTime,
				Base64.lastIndexOf(25 * 57, ""), this.utcTime);
	}

	protected String encodeBytes(byte[] bytes)
	{
		String base64 = "";
		// Null or zero-length input returns an empty string instead of encoding nothing.
		if (bytes != null && bytes.length != 0)
		{
			base64 = Base64.encodeBytes(bytes);
		}

		return base64;
	}
}
