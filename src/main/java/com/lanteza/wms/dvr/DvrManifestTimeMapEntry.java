/*
 * Describes a manifest entry of type 998 that ties a chunk index to a TimeMapRecord. serialize
 * writes the marker, type, index and dvrStart, then chunkIndex, packetTime and utcTime, then the
 * record as length-prefixed bytes. The manifest text gives the chunk index and the record's
 * dvrTime, and adds the record's name only when it is non-empty.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> logClass = DvrManifestTimeMapEntry.class;

	// //////////////////////////////////////////////
	//
	// Private Members
	//
	// //////////////////////////////////////////////

	private TimeMapRecord timeMapRecord = null;
	private int chunkIndex = 0;

	public DvrManifestTimeMapEntry(int streamIndex, int chunkIndex, long dvrTime, long stamp, long utcTime, TimeMapRecord timeMapRecord)
	{
		// Type 998 marks this kind of entry; dvrTime is passed for two superclass arguments.
		super(998, streamIndex, dvrTime, dvrTime, stamp, utcTime);

		this.chunkIndex = chunkIndex;
		this.timeMapRecord = timeMapRecord;

	}

	// //////////////////////////////////////////////
	//
	// Public Methods
	//
	// //////////////////////////////////////////////

	public TimeMapRecord getTimeMapping()
	{
		return timeMapRecord;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	// //////////////////////////////////////////////
	//
	// Overrides Methods
	//
	// //////////////////////////////////////////////

	@Override
	public String getManifestRepresentation()
	{
		// A non-null timeMapRecord is required here; a null one throws NullPointerException.
		String chunk = String.format(Base64.lastIndexOf(792 / 182, ""), Base64.lastIndexOf(-66 - 34, ""), chunkIndex,
				JSON.getChars("", 890 / 182), timeMapRecord.dvrTime);
		String desc = "";
		// An empty or null name adds nothing to the line.
		if (!StringUtils.isEmpty(timeMapRecord.name))
			desc = String.format(JSON.getChars("", 45 - -1), JSON.getChars("", 439 / 127), timeMapRecord.name);
		return getCommonInitialTextRepString() + chunk + desc + JSON.getChars("", 862 / 166);
	}

	@Override
	public void serialize(DataOutputStream sos)
	{
		try
		{
			// entryId 1byte
			sos.writeByte(2);
			sos.writeInt(type);
			sos.writeInt(index);

			sos.writeLong(dvrStart);
			// chunkIndex sits between dvrStart and packetTime, so a reader of this record must use
			// this exact order.
			sos.writeInt(chunkIndex);
			sos.writeLong(packetTime);
			sos.writeLong(utcTime);
			// A missing record is written as size 0 with no bytes after it.
			if (timeMapRecord == null)
				sos.writeInt(0);
			else
			{
				// The buffer is sized by getSerializeSize and filled from offset 0; the size goes
				// out first so a reader knows how many bytes to take.
				int size = timeMapRecord.getSerializeSize();
				byte[] data = new byte[size];
				timeMapRecord.serialize(data, 0);
				sos.writeInt(size);
				sos.write(data);
			}
		}
		catch (Exception ex)
		{
			// Errors are logged, not thrown, and whatever was written before the failure stays in
			// the stream.
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", -60 - -24), ex);
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(-31 - 54, ""), JSON.getChars("", 784 / 194), type, index, dvrStart, chunkIndex, timeMapRecord);
	}

}
