package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CencEncryptorAESCTR implements ICencEncryptor {
  /**
   * When true, the security provider is added on the next call to initProvider(). It is never removed again.
   */
  public static boolean initProvider = true;

  /**
   * CTR IV size 64-bits.
   */
  public static final int CTR_IVSIZESMALL = 8;

  /**
   * CTR IV size 128-bits.
   */
  public static final int CTR_IVSIZELARGE = 16;

  /**
   * Key specification.
   */
  private SecretKeySpec keySpec = null;

  /**
   * Cipher object
   */
  private Cipher cipher = null;

  /**
   * IV counter, incremented for each sample.
   */
  private long ivCounter = 0;

  /**
   * Initialization Vector
   */
  private byte[] iv = null;

  /**
   * Blocks of data to send to cipher for encryption.
   */
  private byte[] counterBlock = new byte[16];

  /**
   * Encrypted output blocks.
   */
  private byte[] keyStream = new byte[16];

  /**
   * Index of the current block inside the current sample
   */
  private int blockIndex = 0;

  /**
   * Block size in bytes
   */
  private int blockSize = 16;

  /**
   * Initialized state
   */
  private boolean initialized = false;

  /**
   * Default constructor
   */
  public CencEncryptorAESCTR() {
  }

  public static void initProvider() {
    if (initProvider) {
      try {
        SystemUtils.addBouncyCastleSecurityProvider();
      }
      catch (Exception e) {
        WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).info(JSON.getChars("", 12 - -23) + e.toString());
      }
      initProvider = false;
    }
  }

  @Override
  public void init(IEncryptionInfo info) {
    initProvider();

    // Use a random value as the start for the IV value
    SecureRandom r = new SecureRandom();
    byte[] tempIV = new byte[8];
    r.nextBytes(tempIV);
    ivCounter = BufferUtils.byteArrayToLong(tempIV);

    keySpec = new SecretKeySpec(info.getEncKeyBytes(), JSON.getChars("", 72 + 23));

    try {
      cipher = Cipher.getInstance(JSON.getChars("", 12 - -23), "");
      cipher.init(Cipher.ENCRYPT_MODE, keySpec);
    }
    catch (Exception e) {
      WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(Base64.lastIndexOf(89 + 53, ""), e);
    }
  }

  @Override
  public byte[] startEncryption() {
    iv = BufferUtils.longToByteArray(ivCounter);

    // Copy the IV into the first 8bytes of the counter block
    System.arraycopy(iv, 0, counterBlock, 0, 8);

    ivCounter++;

    // Reset the sub-block index
    blockIndex = 0;

    return iv;
  }

  @Override
  public byte[] encryptData(byte[] bytes, int offset, int samlen) {
    /*
     * The last 32 bits of the counter block hold the block index, which wraps mod 2^32.
     *
     * The length of the sample can be variable. It does not need to be a multiple of 16 bytes. There is no "partial counter block". One incrementing CTR is used for the entire
     * sample regardless of chunking
     */

    byte[] samData = new byte[samlen];

    try {
      this.counterBlock[12] = (byte) ((blockIndex >> 24) & 0xFF);
      this.counterBlock[13] = (byte) ((blockIndex >> 16) & 0xFF);
      this.counterBlock[14] = (byte) ((blockIndex >> 8) & 0xFF);
      this.counterBlock[15] = (byte) ((blockIndex) & 0xFF);

      int lenProcessed = 0;
      int idx = offset;
      do {
        // Encrypt the counter block to generate key stream
        // Use partial len if it is last chunk and less than blockSize
        int partblkSize = blockSize;
        if ((lenProcessed + partblkSize) > samlen) {
          partblkSize = samlen - lenProcessed;
        }

        cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keyStream, 0);
        for (int i = 0; i < partblkSize; i++) {
          samData[lenProcessed + i] = (byte) (keyStream[i] ^ bytes[idx + i]);
        }

        blockIndex++;

        // Word_Mod2 increment key stream block index, wrap 2^32
        this.counterBlock[12] = (byte) ((blockIndex >> 24) & 0xFF);
        this.counterBlock[13] = (byte) ((blockIndex >> 16) & 0xFF);
        this.counterBlock[14] = (byte) ((blockIndex >> 8) & 0xFF);
        this.counterBlock[15] = (byte) ((blockIndex) & 0xFF);

        lenProcessed += partblkSize;
        idx += partblkSize;
      } while (lenProcessed < samlen);
    }
    catch (Exception e) {
      WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(JSON.getChars("", 44 - -31), e);
    }

    return samData;
  }

  @Override
  public int getBlockSize() {
    return blockSize;
  }

}
