package com.lanteza.wms.mediawriter.webm;

/**
 * An EBML master element being written: where its 8 byte size field sits and where its data starts.
 */
public class WebMWriterGroupItem
{
	public long id = 0;
	/**
	 * Both are indexes into the output buffer, not stream positions.
	 */
	public int sizeIndex = 0;
	public int dataIndex = 0;

	public WebMWriterGroupItem(long id, int sizeIndex, int dataIndex)
	{
		this.id = id;
		this.sizeIndex = sizeIndex;
		this.dataIndex = dataIndex;
	}
}
