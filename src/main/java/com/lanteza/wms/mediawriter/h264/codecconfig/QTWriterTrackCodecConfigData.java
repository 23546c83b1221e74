package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Sample description of a data track: one sample entry per data type (the type is the entry's four-character code).
 */
public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig
{
	/**
	 * Order counts: equals and hashCode compare the list, so the same types added in another order
	 * are not equal.
	 */
	private List<String> dataTypes = new ArrayList<String>();

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof QTWriterTrackCodecConfigData && dataTypes.equals(((QTWriterTrackCodecConfigData)obj).dataTypes);
	}

	@Override
	public int hashCode()
	{
		return dataTypes.hashCode();
	}
}
