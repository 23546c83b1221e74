/*
 * Maps a CupertinoEncInfo method code to a new encryptor instance, first making sure the Bouncy
 * Castle security provider is registered. Registration is attempted only on the first call, under
 * initProviderLock. A failure is logged and not retried. METHOD_NONE or any unknown code yields
 * null, so callers must check the result.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;
	
	private static void initSecurityProvider()
	{
		synchronized(initProviderLock)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
					logger.info(JSON.getChars("",59- -58)+e.toString());
				}
				// Cleared even after a failure, so later calls skip registration.
				initProvider = false;
			}
		}
	}
	

	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
	{
		ICupertinoEncryptor encryptor = null;

		initSecurityProvider();
		
		switch(encInfo.getEncMethod())
		{
			case CupertinoEncInfo.METHOD_AES_128:
				encryptor = new CupertinoEncryptorAES128();
				break;
			case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
				encryptor = new CupertinoEncryptorEnvelopePlayReady();
				break;
			case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
				encryptor = new CupertinoEncryptorChunkPlayReady();
				break;
			case CupertinoEncInfo.METHOD_SAMPLE_AES:
				encryptor = new CupertinoEncryptorSampleAES();
				break;
		}
		// Each call returns a fresh instance that has not had init called yet.
		return encryptor;
	}
}
