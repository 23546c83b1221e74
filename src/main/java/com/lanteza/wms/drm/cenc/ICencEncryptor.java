/*
 * Encrypts sample bytes once init has received the encryption info; startEncryption and
 * encryptData each return bytes.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public interface ICencEncryptor
{
	public void init(IEncryptionInfo info);
	public byte[] startEncryption();
	public byte[] encryptData(byte[] bytes, int offset, int samlen);
	public int getBlockSize();
}
