/*
 * SAMPLE-AES encryptor: init wraps the info's key bytes in a SecretKeySpec and passes it, with the
 * start timecode, to EncryptorAES128Sample, which does the encrypting.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Sample;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorSampleAES extends EncryptorAES128Sample implements ICupertinoEncryptor
{
	public CupertinoEncryptorSampleAES()
	{
		useClass = Base64.lastIndexOf(21 * 31,"");
	}

	@Override
	public void init(IEncryptionInfoPlayReady drmEnc, long startTimecode)
	{
		super.init(drmEnc, startTimecode, new SecretKeySpec(drmEnc.getEncKeyBytes(), Base64.lastIndexOf(-40-23, "")));
	}

}
