/*
 * Exercises the CENC DRM info classes: serialization that tags its bytes with a type code and
 * reads back, system id parsing from UUID text, key-parameter ingest and its logging, and
 * serialization of an incomplete CencInfo. The logging test swaps the static Server.logNotifier
 * for a collecting lambda and restores it in finally, so later tests keep the server's notifier.
 */
package com.lanteza.wms.drm.cenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CencDRMInfoWidevineTest
{
	@Test
	public void serializedFormCarriesItsTypeAndReadsBack()
	{
		CencDRMInfoWidevine drm = new CencDRMInfoWidevine();
		drm.setURL("http://127.0.0.1:8080/license");

		byte[] bytes = drm.serialize();
		// The type code is read from the serialized bytes alone, so a reader can choose the
		// matching deserialize before parsing; this class serializes as type 3.
		assertEquals(3, CencDRMInfo.getDrmInfoType(bytes));

		CencDRMInfoWidevine back = CencDRMInfoWidevine.deserialize(bytes);
		assertNotNull(back);
		assertEquals("http://127.0.0.1:8080/license", back.getURL());
	}

	@Test
	public void systemIdBytesAreTheUUID()
	{
		CencDRMInfoWidevine drm = new CencDRMInfoWidevine();
		drm.setSystemId("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
		// The 32 hex digits of the UUID text give 16 bytes, the first and last taken from the
		// text's first and last hex pairs.
		byte[] id = drm.getSystemIdBytes();
		assertEquals(16, id.length);
		assertEquals((byte)0xED, id[0]);
		assertEquals((byte)0xED, id[15]);
	}

	// a key file entry adds the DRM and logs the KID, but not the content key
	@Test
	public void addingTheDRMDoesNotLogTheContentKey()
	{
		CencInfo cencInfo = new CencInfo();
		cencInfo.setKID("0123456789abcdef0123456789abcdef");
		cencInfo.setEncKeyBytes(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		List<String> logged = new ArrayList<String>();
		ILogNotify saved = Server.logNotifier;
		// Only the message argument is kept; the notifier's other arguments are ignored.
		Server.logNotifier = (level, message, stream, category, event, status, additionalInfo) -> logged.add(message);
		try
		{
			assertTrue(CencDRMInfoWidevine.ingestKeyParams(Collections.singletonMap("w", "u"), cencInfo, "w"));
			assertTrue(CencDRMInfoVCAS.ingestKeyParams(Collections.singletonMap("v", "t"), cencInfo, "v"));
		}
		finally
		{
			Server.logNotifier = saved;
		}
		// One message per ingest call: each must name the KID and must not contain the content
		// key's string form.
		assertEquals(2, logged.size());
		for (String message : logged)
		{
			assertTrue(message.contains(cencInfo.getKID()));
			assertFalse(message.contains(cencInfo.getEncKeyString()));
		}
	}

	// an info without its KID or key, as before the first key load, serializes to nothing that reads back
	@Test
	public void infoWithoutKIDOrKeySerializesAsInvalid()
	{
		CencInfo info = new CencInfo();
		assertNull(CencInfo.deserialize(info.serialize()));
		info.setKID("0123456789abcdef0123456789abcdef");
		// Setting the KID alone is not enough; with the key still missing, deserialize still
		// returns null.
		assertNull(CencInfo.deserialize(info.serialize()));
	}
}
