package com.lanteza.wms.transcoder.model;

/**
 * A log line from the native transcoder: level (1 debug .. 5 fatal), the context it belongs to
 * (type and index, -1 for none) and the text.
 */
public class TranscoderLogStatement
{
	public int level = 0;
	public long contextType = -1;
	public long contextIndex = -1;
	public String statement = "";

	/**
	 * Level stays 0, outside the 1 to 5 range, and both context fields stay -1 until they are set.
	 */
	public TranscoderLogStatement()
	{
	}

	public TranscoderLogStatement(int level, long contextType, long contextIndex, String statement)
	{
		this.level = level;
		this.contextType = contextType;
		this.contextIndex = contextIndex;
		this.statement = statement;
	}
}
