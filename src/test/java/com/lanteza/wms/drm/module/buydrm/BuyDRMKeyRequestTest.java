/*
 * Drives the DRM module's key path against a local key server. An HTTP POST goes through the
 * module's client, element values are pulled from the reply, and a key info is filled the way the
 * cache fills it, then compared with what the server issued. Two smaller tests pin the scoped XML
 * value reader and the agreement between equals and hashCode on key infos.
 */
package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.module.KeyServerStandIn;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

// The module's constructor refuses without a licence (LicensingException), and its request method
// and XML names are hidden strings: this starts behind them, at the module's HTTP client and value
// reader, with the method and element names written plainly.
public class BuyDRMKeyRequestTest
{
	@Test
	public void keyServerAnswerIsReadIntoPlayReadyKeyInfo() throws Exception
	{
		BuyDRMKeyServerStandIn keyServer = new BuyDRMKeyServerStandIn();
		// Port 0 lets the system pick a free port, so the URL is built from getBaseURL only after
		// start.
		keyServer.start(0);
		// stop runs in finally so a failed assertion does not leave the server listening.
		try
		{
			String url = keyServer.getBaseURL() + "/key?contentId=c1&mediaId=m1";
			BuyDRMUtils.HTTPInternalResponse http = BuyDRMUtils.httpRequest(url, "POST", 5000, null, null, 1048576);
			assertEquals(200, http.statusCode);

			// The value reader takes a StringBuilder, so the body is decoded once as UTF-8 and
			// wrapped.
			StringBuilder xml = new StringBuilder(new String(http.body, StandardCharsets.UTF_8));
			BuyDRMKeyResponse response = new BuyDRMKeyResponse();
			// Each value is searched only inside the KeyResponse element, between its open tag and
			// its close tag.
			response.keyId = BuyDRMUtils.fastGetXMLValue(xml, "<KeyResponse>", "</KeyResponse>", "<KeyID>", "</KeyID>");
			response.contentKey = BuyDRMUtils.fastGetXMLValue(xml, "<KeyResponse>", "</KeyResponse>", "<ContentKey>", "</ContentKey>");
			response.keyChecksum = BuyDRMUtils.fastGetXMLValue(xml, "<KeyResponse>", "</KeyResponse>", "<KeyChecksum>", "</KeyChecksum>");
			response.licenseURL = BuyDRMUtils.fastGetXMLValue(xml, "<KeyResponse>", "</KeyResponse>", "<LicenseURL>", "</LicenseURL>");

			// as BuyDRMKeyCache fills the key info
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			// Checksum and content key arrive Base64-encoded while the key id arrives as hex, so
			// each is decoded with its own codec.
			keyInfo.setChecksum(Base64.decode(response.getKeyChecksum()));
			keyInfo.setKeyId(BufferUtils.decodeHexString(response.getKeyId()));
			keyInfo.setLicenseURL(response.getLicenseURL());
			keyInfo.setContentKey(Base64.decode(response.getContentKey()));

			// The lookup key is the request path and query with a trailing newline, the form under
			// which the server keeps the issued key.
			KeyServerStandIn.Key issued = keyServer.getKey("/key?contentId=c1&mediaId=m1\n");
			assertArrayEquals(issued.keyId, keyInfo.getKeyId());
			assertArrayEquals(issued.contentKey, keyInfo.getContentKey());
			assertArrayEquals(KeyServerStandIn.checksum(issued), keyInfo.getChecksum());
			assertEquals(keyServer.getBaseURL() + "/license", keyInfo.getLicenseURL());
			assertTrue(keyInfo.isComplete());
		}
		finally
		{
			keyServer.stop();
		}
	}

	@Test
	public void valueOutsideTheSearchedElementIsNotTaken()
	{
		StringBuilder xml = new StringBuilder("<A><B>1</B></A><C><KeyID>2</KeyID></C>");
		// KeyID appears only inside C, so a search scoped to A returns null instead of reaching
		// past A's close tag.
		assertNull(BuyDRMUtils.fastGetXMLValue(xml, "<A>", "</A>", "<KeyID>", "</KeyID>"));
		assertEquals("2", BuyDRMUtils.fastGetXMLValue(xml, "<C>", "</C>", "<KeyID>", "</KeyID>"));
	}

	// two key infos holding the same key in separate arrays are equal, so they must hash alike
	@Test
	public void equalKeyInfosHashAlike()
	{
		PlayReadyKeyInfo a = new PlayReadyKeyInfo();
		PlayReadyKeyInfo b = new PlayReadyKeyInfo();
		a.setKeyId(BufferUtils.decodeHexString("0123456789abcdef0123456789abcdef"));
		b.setKeyId(BufferUtils.decodeHexString("0123456789abcdef0123456789abcdef"));
		a.setContentKey(new byte[16]);
		b.setContentKey(new byte[16]);
		assertEquals(a, b);
		// The two infos hold equal arrays in separate objects; since equals compares contents,
		// hashCode must too, or equal infos would fall into different hash buckets.
		assertEquals(a.hashCode(), b.hashCode());
	}
}
