/*
 * Creates the CENC encryptor that matches a CencInfo's algorithm code, first adding the
 * BouncyCastle security provider once per JVM under a lock. Only code 1 is handled, producing an
 * initialized AES-CTR encryptor; any other code is logged and yields null.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Used to create instances of the encryptor objects based on the algorithm specified in the DRM info.
 *
 */
public class CencEncryptorFactory {

  /**
   * The lock and flag are public static, so every caller shares a single provider setup.
   */
  public static Object initProviderLock = new Object();
  public static boolean initProvider = true;

  private static void initSecurityProvider() {
    synchronized (initProviderLock) {
      if (initProvider) {
        try {
          SystemUtils.addBouncyCastleSecurityProvider();
        }
        catch (Exception e) {
          WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(Base64.lastIndexOf(57 * 21, "") + e.toString());
        }
        // The flag is cleared even when adding the provider failed, so the attempt is never
        // repeated.
        initProvider = false;
      }
    }
  }

  public CencEncryptorFactory() {
  }

  public static ICencEncryptor createEncryptor(CencInfo cencInfo) {
    initSecurityProvider();

    ICencEncryptor encryptor = null;
    switch (cencInfo.getAlgorithm()) {
      case 1: // AES-CTR
        encryptor = new CencEncryptorAESCTR();
        // The CencInfo itself supplies the key bytes through init, so the encryptor is ready for
        // startEncryption when this returns.
        encryptor.init(cencInfo);
    	break;
      default:
        // No encryptor is built for this code, and callers receive null.
        WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(JSON.getChars("", 582 / 112) + cencInfo.getAlgorithm());
    }
    return encryptor;
  }

}
