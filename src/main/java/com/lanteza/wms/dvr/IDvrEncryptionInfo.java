/*
 * Declares encryption details that report their type and serialize to a new array or into a given
 * buffer.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	public int serialize(byte[] buf, int pos);
	public Object clone() throws CloneNotSupportedException;
}
