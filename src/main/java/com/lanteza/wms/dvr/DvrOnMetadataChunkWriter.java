/*
 * Writes an AMF packet's raw data into an MP4 uuid atom: GUID bytes, version 1, zero flags, a
 * 4-byte data length, then the data. getFragmentSize gives a byte budget for that atom, so callers
 * can size the buffer before writeAtomUUIDMetadataInfo fills it at a given offset.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
	/*
	 * `uuid' atom layout: GUID, version (1 byte), flags (3 bytes),
	 * data length (4 bytes), data
	 */
	static public final String METADATA_INFO_GUID = "";
	static public final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.lastIndexOf(57 - 41, ""));

	static public int getFragmentSize(AMFPacket packet)
	{
		// Example: a packet with 100 data bytes gives 8 + 32 + 100 = 140; a null packet or null
		// data gives 40.
		int size = 8;// size-tag (4)+type-tag(4)

		size += 32;

		if (packet != null && packet.getData() != null)
			size += packet.getData().length;

		return size;
	}

	static public int writeAtomUUIDMetadataInfo(byte[] buffer, int outpos, MP4FragmentWriterContext context, AMFPacket packet)
	{
		// The returned offset is both where writing resumes and the value passed to stopAtom when
		// the atom is closed.
		int atomsizeOffset = startAtom(buffer, outpos, context);
		outpos = atomsizeOffset;

		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, buffer, outpos, METADATA_INFO_GUID_BYTES.length);
		outpos += METADATA_INFO_GUID_BYTES.length;
		// Version 1, then three zero bytes of flags.
		buffer[outpos++] = 1;
		BufferUtils.intToByteArray(0, buffer, outpos, 3);
		outpos += 3;

		int dataLength = 0;
		byte[] data = null;
		if(packet!=null)
		{
			data=packet.getData();
			if(data!=null)
			{
				dataLength = data.length;
			}
		}

		// The length is always written, as 0 when the packet or its data is null, so the atom
		// keeps its fixed fields.
		BufferUtils.intToByteArray(dataLength, buffer, outpos, 4);
		outpos += 4;

		if (dataLength > 0 && data != null)
		{
			System.arraycopy(data, 0, buffer, outpos, dataLength);
			outpos += dataLength;
		}

		stopAtom(buffer, outpos, context, Base64.lastIndexOf(45 * 47, ""), atomsizeOffset);

		// Returns the offset just past the payload, where the caller can write next.
		return outpos;
	}

}
