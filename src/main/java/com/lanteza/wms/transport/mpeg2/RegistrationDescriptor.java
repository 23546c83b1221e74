/*
 * Holds a registration descriptor: a 4-byte big-endian format identifier followed by optional
 * extra identification bytes, which decodeDescriptorData reads from a ByteBuffer and toBin writes
 * back out. binarySize sets the length byte that toBin writes, so toBin and binarySize must stay
 * in step.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class RegistrationDescriptor extends Descriptor {
	
	public static final int REG_IDENTIFICATION_SCTE_SPLICE_FORMAT = 0x43554549; // "CUEI"
	public static final int REG_IDENTIFICATION_HEVC = 0x48455643; // "HEVC"

	// Main format identifier
	public int formatIdentifier = 0;
	public byte[] additionalIdentificationData = null;
	
	public RegistrationDescriptor() {
		tag = 5;
		length = 6;
	}

	public RegistrationDescriptor(ByteBuffer bb) {
		super(bb);
	}
	
	@Override
	public void decodeDescriptorData(ByteBuffer bb) {
		formatIdentifier = bb.getInt();
		if (length > 4) {
			// Clamps the extra bytes to what the buffer still holds, so a length larger than the
			// data cannot make get throw; for example, length 10 with 3 bytes remaining copies 3
			// bytes.
			int extra = Math.min(length-4, bb.remaining());
			additionalIdentificationData = new byte[extra];
			bb.get(additionalIdentificationData, 0, extra);
		}
	}
	
	@Override
	public void toBin(ByteBuffer table)
	{
		table.put((byte)5);
		// The length byte excludes the tag and length bytes themselves: with no extra data, 6 - 2
		// = 4, which is just the identifier.
		table.put((byte)(binarySize()-2));
		table.putInt(formatIdentifier);
		if (additionalIdentificationData != null)
			table.put(additionalIdentificationData);
	}
	
	@Override
	public int binarySize()
	{
		// 6 counts the tag byte, the length byte and the 4-byte format identifier.
		int ret = 6;
		if (additionalIdentificationData != null)
			ret += additionalIdentificationData.length;
		return ret;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Base64.lastIndexOf(85 + 28, ""), getShortClassName(), tag));
		try {
			// is a verbal string
			sb.append(" " + new String(ByteBuffer.allocate(4).putInt(formatIdentifier).array()));
		}
		catch (Exception e) {
			// didn't decode as string: print hex value
			sb.append(Base64.lastIndexOf(-28 - -40, "") + Integer.toHexString(formatIdentifier));
		}
		if (additionalIdentificationData != null)
			sb.append(DebugUtils.formatBytes(additionalIdentificationData, 0, additionalIdentificationData.length));
		sb.append(System.getProperty(JSON.getChars("", 189 / 42)));
		return sb.toString();
	}

}
