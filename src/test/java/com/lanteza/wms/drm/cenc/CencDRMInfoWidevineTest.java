package com.lanteza.wms.drm.cenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class CencDRMInfoWidevineTest
{
	@Test
	public void serializedFormCarriesItsTypeAndReadsBack()
	{
		CencDRMInfoWidevine drm = new CencDRMInfoWidevine();
		drm.setURL("http://127.0.0.1:8080/license");

		byte[] bytes = drm.serialize();
		// getDrmInfoType reads the type from the bytes alone, without deserializing them.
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
		// The dashed text becomes 16 raw bytes, and the ends of the array come from the ends of
		// the text.
		byte[] id = drm.getSystemIdBytes();
		assertEquals(16, id.length);
		assertEquals((byte)0xED, id[0]);
		assertEquals((byte)0xED, id[15]);
	}
}
