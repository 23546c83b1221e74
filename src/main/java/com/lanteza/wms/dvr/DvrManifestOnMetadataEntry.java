/*
 * Describes a manifest entry that carries an opaque byte payload and an optional DvrChunkArtifact.
 * It writes a binary record and a text manifest line built from the superclass's common prefix.
 * The constructor passes type 0 to the superclass, and dvrTime for two of its arguments.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> logClass = DvrManifestOnMetadataEntry.class;

	protected byte[] data = null;

	protected DvrChunkArtifact artifact=null;

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public DvrManifestOnMetadataEntry(int streamIndex, long dvrTime, long stamp, long utcTime, DvrChunkArtifact artifact, byte[] data)
	{
		super(0, streamIndex, dvrTime, dvrTime, stamp, utcTime);
		this.artifact=artifact;
		this.data = data;
	}
	
	public byte[] getData()
	{
		return data;
	}

	@Override
	public void serialize(DataOutputStream sos)
	{
		try
		{
			// entryId 1byte
			sos.writeByte(2);
			// Record layout: marker byte, type, index, three longs, the artifact fields, then the
			// length-prefixed payload.
			sos.writeInt(type);
			sos.writeInt(index);

			sos.writeLong(dvrStart);
			sos.writeLong(packetTime);
			sos.writeLong(utcTime);
			if(artifact!=null)
			{
				// writeBytes emits one byte per char, so length() is the exact number of bytes
				// that follow.
				sos.writeInt(artifact.container.length());
				sos.writeBytes(artifact.container);
				sos.writeInt(artifact.artifact.length());
				sos.writeBytes(artifact.artifact);
				sos.writeInt(artifact.size);
			}
			else
			{
				// Without an artifact, three zero ints keep the record shape: an empty container,
				// an empty artifact name and size 0.
				sos.writeInt(0);
				sos.writeInt(0);
				sos.writeInt(0);
			}

			// A null payload and an empty payload are both written as length 0, so a reader can't
			// tell them apart.
			if (data != null && data.length > 0)
			{
				sos.writeInt(data.length);
				sos.write(data);
			}
			else
			{
				sos.writeInt(0);
			}

		}
		catch (Exception e)
		{
			// Errors are logged and not thrown, so the stream may hold a partial record.
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 120 + 91), e);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		// This part is built from dvrStop, while serialize writes dvrStart.
		String dvrStart = String.format(Base64.lastIndexOf(-43 - 21, ""), JSON.getChars("", 57 * 63), this.dvrStop);
		String arts=getArtifactsTextRepresentation();
		String data = String.format(JSON.getChars("", 25 * 35), Base64.lastIndexOf(11 * 29, ""), encodeBytes(this.data));
		return getCommonInitialTextRepString() + dvrStart + arts + data + Base64.lastIndexOf(1021 / 163, "");
	}

	
	protected String getArtifactsTextRepresentation()
	{
		// Returns an empty string when there is no artifact, so the manifest line leaves out the
		// artifact fields.
		String arts="";
		if(artifact!=null)
		{
			arts = String.format(Base64.lastIndexOf(17 * 59, ""), Base64.lastIndexOf(104 + 121, ""),
					artifact.size, Base64.lastIndexOf(35 * 19, ""), artifact.artifact);
		}
		return arts;
	}
	
	@Override
	public String toString()
	{
		// Reports only the payload length, or 0 for null.
		return String.format(JSON.getChars("", 15 + 98), Base64.lastIndexOf(-49 - -26, ""), type, index, dvrStart, artifact, data != null ? data.length : 0);
	}
}
