/*
 * Rebuilds manifest entries from the binary form written by their serialize methods. It reads a
 * version byte and a type, then dispatches on type: 0 builds a metadata entry, 8, 9 and 18 build
 * chunk entries, 999 a codec entry and 998 a time map entry. Each branch reads fields in the order
 * the writer emits them. Packet and UTC times, plus the chunk index for 998, are read only when
 * the version is above 1. The method returns null for an unknown type, for a type 0 record without
 * metadata, or when a read throws.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] serial)
	{
		return deserialize(ByteBuffer.wrap(serial));
	}

	/**
	 * 
	 * @param in
	 * @return the entry, or null if the type is unknown or reading failed
	 */
	public static DvrManifestEntry deserialize(ByteBuffer in)
	{
		try
		{
			// Common metadata
			int 			type;
			int			index			= 0;
			long 		start			= 0;
			long			stop			= 0;

			// Time fields
			int			chunkIndex		= 0;
			long 		packetTime 	= 0;
			long 		utcTime 		= 0;

			// Get object version. Current version written.
			byte version = in.get();

			// Common base
			type = in.getInt();

			// On a successful return the buffer position sits just past the record that was read.
			switch (type)
			{
				case 0:
					// int	index;
					index = in.getInt();

					// long start;
					start = in.getLong();
					// Version 1 records carry no time fields, so packetTime and utcTime stay 0.
					if (version > 1)
					{
						// long packetTime;
						packetTime = in.getLong();
						// long utcTime;
						utcTime = in.getLong();
					}

					// String container;
					String container = null;
					int sintSize = in.getInt();
					// A length of 0 or less leaves the string null. Bytes are turned into text
					// with the platform default charset.
					if (sintSize > 0)
					{
						byte[] varsizeint = new byte[sintSize];
						in.get(varsizeint, 0, sintSize);
						container = new String(varsizeint);
					}

					// string artifact;
					String artifact = null;
					sintSize = in.getInt();
					if (sintSize > 0)
					{
						byte[] varsizeint = new byte[sintSize];
						in.get(varsizeint, 0, sintSize);
						artifact = new String(varsizeint);
					}

					// int size;
					int size = in.getInt();

					DvrChunkArtifact chunkArtifact = null;
					// An artifact is built only when both strings are present; otherwise the size
					// just read is discarded.
					if (container != null && artifact != null)
						chunkArtifact = new DvrChunkArtifact(container, artifact, size);

					int metaSize = in.getInt();

					// With no metadata bytes the switch breaks, and the method returns null.
					if (metaSize > 0)
					{
						byte[] metadata = new byte[metaSize];
						in.get(metadata, 0, metaSize);

						// int	index, long start, long packetTime, long utcTime, DvrChunkArtifact artifact, byte[] metadata
						return new DvrManifestOnMetadataEntry(index, start, packetTime, utcTime, chunkArtifact, metadata);
					}

					break;
				// These three types share one layout, and the type read is passed on so the entry
				// keeps it.
				case 8:
				case 9:
				case 18:
					// int	index;
					index = in.getInt();

					// long start;
					start = in.getLong();

					// long stop;
					stop = in.getLong();

					if (version > 1)
					{
						// long packetTime;
						packetTime = in.getLong();
						// long utcTime;
						utcTime = in.getLong();
					}

					// String container;
					container = null;
					sintSize = in.getInt();
					if (sintSize > 0)
					{
						byte[] varsizeint = new byte[sintSize];
						in.get(varsizeint, 0, sintSize);
						container = new String(varsizeint);
					}

					// string artifact;
					artifact = null;
					sintSize = in.getInt();
					if (sintSize > 0)
					{
						byte[] varsizeint = new byte[sintSize];
						in.get(varsizeint, 0, sintSize);
						artifact = new String(varsizeint);
					}

					// int size;
					size = in.getInt();
					chunkArtifact = null;
					if (container != null && artifact != null)
						chunkArtifact = new DvrChunkArtifact(container, artifact, size);

					DvrEncryptionInfoHolder encryptions = null;
					int encryptionsByteCount = in.getInt();
					// The bytes are a DvrEncryptionInfoHolder's own serialized form. A count of 0,
					// which the writer emits for a null holder, leaves encryptions null.
					if (encryptionsByteCount > 0)
					{
						byte[] encKeyData = new byte[encryptionsByteCount];
						in.get(encKeyData, 0, encryptionsByteCount);
						encryptions = new DvrEncryptionInfoHolder();
						encryptions.deserialize(encKeyData);
					}

					return new DvrManifestChunkEntry(type, index, start, stop, packetTime, utcTime, chunkArtifact, encryptions);
				case 999 : // codec info entry
					// int index;
					index = in.getInt();

					// long startTime;
					start = in.getLong();

					if (version > 1)
					{
						// long packetTime;
						packetTime = in.getLong();
						// long utcTime;
						utcTime = in.getLong();
					}

					// Video is read before audio, matching DvrManifestCodecEntry.serialize; the
					// constructor below takes them in the reverse order.
					MediaCodecInfoVideo videoInfo = null;					
					sintSize = in.getInt();
					if (sintSize > 0)
					{
						byte[] varsizeint = new byte[sintSize];
						in.get(varsizeint, 0, sintSize);
						videoInfo = new MediaCodecInfoVideo();
						videoInfo.deserialize(varsizeint,0,sintSize);
					}
					
					MediaCodecInfoAudio audioInfo = null;					
					sintSize = in.getInt();
					if (sintSize > 0)
					{
						byte[] varsizeint = new byte[sintSize];
						in.get(varsizeint, 0, sintSize);
						audioInfo = new MediaCodecInfoAudio();
						audioInfo.deserialize(varsizeint,0,sintSize);
					}

					return new DvrManifestCodecEntry(index, start, packetTime, utcTime, audioInfo, videoInfo);
				case 998 : // time map entry
					// int index;
					index = in.getInt();

					// long startTime;
					start = in.getLong();

					// chunkIndex exists only from version 2 on; older records keep it at 0.
					if (version > 1)
					{
						// int chunkIndex;
						chunkIndex = in.getInt();

						// long packetTime;
						packetTime = in.getLong();
						// long utcTime;
						utcTime = in.getLong();
					}

					// Time Map metadata
					TimeMapRecord tmap = null;
					sintSize = in.getInt();
					if (sintSize > 0)
					{
						byte[] varsizeint = new byte[sintSize];
						in.get(varsizeint, 0, sintSize);

						tmap = new TimeMapRecord();
						tmap.deserialize(varsizeint, 0, sintSize);
					}

					return new DvrManifestTimeMapEntry(index, chunkIndex, start, packetTime, utcTime, tmap);
			}
		}
		catch (Exception e)
		{
			// A length prefix that runs past the buffer end, for example, throws
			// BufferUnderflowException here, and null is returned.
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 49 * 15),e);
		}

		return null;
	}
}
