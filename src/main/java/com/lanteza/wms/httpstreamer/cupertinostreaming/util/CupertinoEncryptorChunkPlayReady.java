/*
 * Chunk encryptor that keys EncryptorAES128Chunk with the PlayReady content key instead of the
 * info's own key bytes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady extends EncryptorAES128Chunk implements ICupertinoEncryptor
{
	public CupertinoEncryptorChunkPlayReady()
	{
		useClass = Base64.lastIndexOf(464 / 120,"");
	}

	@Override
	public void init(IEncryptionInfoPlayReady drmEnc, long startTimecode)
	{
		PlayReadyKeyInfo pkeyinfo = drmEnc.getPlayReadyKeyInfo();
		// Without PlayReady key info, super.init is skipped and the base encryptor is left
		// uninitialised.
		if (pkeyinfo != null)
			super.init(drmEnc, startTimecode, new SecretKeySpec(pkeyinfo.getContentKey(), Base64.lastIndexOf(-54 - -52,"")));
	}
}
