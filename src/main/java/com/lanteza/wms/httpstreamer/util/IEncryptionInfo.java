/*
 * Supplies the raw key and IV bytes for encrypting a stream.
 */
package com.lanteza.wms.httpstreamer.util;

public interface IEncryptionInfo
{
	public byte[] getEncKeyBytes();
	public byte[] getEncIVBytes();
}
