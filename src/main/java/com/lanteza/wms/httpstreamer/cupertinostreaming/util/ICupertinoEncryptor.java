/*
 * Encryption hooks for HLS output: a chunk encryptor works on whole chunk bytes, and a sample
 * encryptor on single audio frames or video NAL units. In prepareVideoFrame, a null result keeps
 * the clear bytes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

public interface ICupertinoEncryptor
{
	public void init(IEncryptionInfoPlayReady drmEnc, long startTimecode);
	public void close();
	public boolean isChunkEncryptor();
	public boolean isSampleEncryptor();
	public byte[] encryptChunk(byte[] b, int bOff, int bLen, boolean finished);
	public byte[] encryptAudioFrame(int audioCodec, byte[] b, int bOff, int bLen, int headerLen);
	public byte[] encryptVideoNALUnit(byte[] b, int bOff, int bLen);
}
