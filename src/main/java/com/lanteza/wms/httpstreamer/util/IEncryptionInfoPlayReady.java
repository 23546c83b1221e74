/*
 * Supplies key and IV bytes plus PlayReady key info; the AES-128 encryptors fall back to a
 * sequence IV when the IV is null.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public interface IEncryptionInfoPlayReady
{
	public byte[] getEncKeyBytes();
	public byte[] getEncIVBytes();
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
}
