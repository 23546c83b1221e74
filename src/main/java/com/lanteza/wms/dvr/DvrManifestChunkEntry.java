package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * 
 * DvrManifestChunkEntry is a part of Manifest entries list. 
 * 
 * DvrChunkArtifact holds the chunk's container, artifact and size.
 *
 */
public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;

	protected DvrChunkArtifact artifact; 	
	protected DvrEncryptionInfoHolder encryptions = null; 

	/**
	 * 
	 * @param type type of media: Chunk, Sync (IFrame) etc
	 * @param index chunk number
	 * @param startTime start time code 
	 * @param stopTime stop time code
	 * @param packetTime packet stream time
	 * @param utcTime UTC time
	 * @param artifact artifact representation
	 * @param encryptions encryption info holder, may be null
	 */
	public DvrManifestChunkEntry(int type, int index, long startTime, long stopTime, long packetTime, long utcTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, startTime, stopTime, packetTime, utcTime);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}

	public DvrManifestChunkEntry(int type, int index, long startTime, long stopTime, long packetTime, long utcTime, DvrChunkArtifact artifact)
	{
		this (type, index, startTime, stopTime, packetTime, utcTime, artifact, null);
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return this.encryptions;
	}

	// --------------------------------Operations----------------------------------------------
	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			// Version
			out.writeByte(SERIALIZE_CURRENT_VERSION);

			// Insert the common base
			out.writeInt(this.type);
			out.writeInt(this.index);
			out.writeLong(this.dvrStart);
			out.writeLong(this.dvrStop);
			out.writeLong(this.packetTime);
			out.writeLong(this.utcTime);

			// write artifacts
			if (this.artifact != null)
			{
				out.writeInt(this.artifact.container.length());
				out.writeBytes(this.artifact.container);
				out.writeInt(this.artifact.artifact.length());
				out.writeBytes(this.artifact.artifact);
				out.writeInt(this.artifact.size);
			}
			else
			{
				// empty container, artifact and size
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
			}

			// write encryptions list
			if (this.encryptions != null)
			{
				byte[] serial = this.encryptions.serialize();
				out.writeInt(serial.length);
				out.write(serial);
			}
			else
			{
				out.writeInt(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(59 * 13, ""), e);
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
		String common_base = "", manifestInfo = "", keyInfo = "";

		// Common base
		common_base = getCommonInitialTextRepString();

		// manifestInfo
		manifestInfo = String.format(Base64.lastIndexOf(99 - 67, ""), Base64.lastIndexOf(9 * 61, ""), this.dvrStop);

		// Get the artifacts
		String artifactInfo = getArtifactsTextRepresentation();

		keyInfo = getEncryptionsTextRepresentation();

		return common_base + manifestInfo + artifactInfo + keyInfo + JSON.getChars("", 792 / 129);
	}

	protected String getEncryptionsTextRepresentation()
	{
		// Get the encryptions
		String keyInfo = "";
		if (this.encryptions != null && !this.encryptions.isEmpty())
		{
			String encSerialBase64 = Base64.encodeBytes(this.encryptions.serialize());
			keyInfo = String.format(Base64.lastIndexOf(37 * 57, ""), JSON.getChars("", 48 - -60), encSerialBase64);
		}

		return keyInfo;
	}

	protected String getArtifactsTextRepresentation()
	{
		// artifacts representation
		String artifactInfo = "";
		if ( this.artifact != null)
		{
			artifactInfo = String.format(JSON.getChars("", 31 * 17), 
					JSON.getChars("", 464 / 122), this.artifact.size, Base64.lastIndexOf(601 / 130, ""), this.artifact.artifact);
		}

		return artifactInfo;
	}

	/**
	 * Debug output
	 * Override
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.getChars("", 362 / 97), 
				Base64.lastIndexOf(79 + 76, ""), this.type, this.index, this.dvrStart, this.dvrStop, 
				this.dvrStop-this.dvrStart, this.packetTime, this.utcTime, DebugUtils.formatUtcTime(this.utcTime));
	}
}
