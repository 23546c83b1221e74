/*
 * Encodes one indexed, typed DVR chunk in binary form: version byte 2, an encryption-flag byte,
 * the index and type as ints, then length-prefixed chunk bytes. The chunk bytes pass through
 * LiveRepeaterKey on the way out and on the way back. A nonempty encryptionKey selects the
 * key-based transform; otherwise the shared-secret and URL-args variant is used. Failures are
 * logged, not thrown.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> selfClass = DvrRawChunkBlock.class;
	
	public DvrRawChunkBlock()
	{
	}
	public int getIndex() {
		return index;
	}
	public int getType() {
		return type;
	}
	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	public DvrChunk getChunk() {
		return this.chunk;
	}
	
	/**
	 * -1 marks an unset field, and serialize writes nothing while index, type or chunk is unset.
	 */
	int		index = -1;
	int		type = -1;
	protected DvrChunk	chunk = null;
	
	public void serialize(DataOutputStream out, String encryptionKey, String encryptedRepeaterSharedSecret, String encryptedRepeaterURLArgs)
	{
		try
		{
			// Because nothing is written here, the byte-array form returns an empty array, which
			// DvrRawChunksHolder records as length 0.
			if (index < 0 || type < 0 || chunk == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(JSON.getChars("", -7-9)+index+JSON.getChars("", 842/165)+type+Base64.lastIndexOf(35+67, "")+chunk);
			}
			else
			{
				
				out.writeByte(2);
				out.writeByte((byte)(StringUtils.isEmpty(encryptionKey) ? 0 : 1));
				out.writeInt(index);
				out.writeInt(type);
				
				byte[] bytes = chunk.serialize(false);
				
				// Null or empty chunk bytes are written as length 0 and skip encryption.
				if (bytes != null && bytes.length > 0)
				{
					bytes =  encryptChunkBytes(bytes, encryptionKey, encryptedRepeaterSharedSecret, encryptedRepeaterURLArgs);
					out.writeInt(bytes.length);
					out.write(bytes);
				}
				else
				{
					out.writeInt(0);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.getChars("", 20+51), e);
		}
	}

	public byte[] serialize(String encryptionKey, String encryptedRepeaterSharedSecret, String encryptedRepeaterURLArgs)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		serialize(new DataOutputStream(os), encryptionKey, encryptedRepeaterSharedSecret, encryptedRepeaterURLArgs);
		return os.toByteArray();
	}
	
	public void deserialize(byte[] in, String encryptionKey, String encryptedRepeaterSharedSecret, String encryptedRepeaterURLArgs)
	{
		deserialize(ByteBuffer.wrap(in), encryptionKey, encryptedRepeaterSharedSecret, encryptedRepeaterURLArgs);
	}

	public void deserialize(ByteBuffer buff, String encryptionKey, String encryptedRepeaterSharedSecret, String encryptedRepeaterURLArgs)
	{
		try
		{
			boolean hadEncryption = false;

			// The first byte is the version. Only versions above 1 carry the flag byte, so version
			// 1 input goes straight to the index.
			if (buff.get() > 1)
				hadEncryption = (buff.get() & 1) == 1;
			
			index = buff.getInt();
			type = buff.getInt();

			int blockLength = buff.getInt();
			if (blockLength > 0)
			{
				// Checked before allocating, so a length larger than what remains fails without
				// creating an oversized array.
				if (blockLength > buff.remaining())
					throw new BufferUnderflowException();
				byte[] data = new byte[blockLength];
				buff.get(data, 0, data.length);
				
				// A mismatch between the stored flag and the given key is only logged, and
				// decryption is still attempted.
				if (!StringUtils.isEmpty(encryptionKey) && !hadEncryption)
				{
					WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(-55-24, ""));
				}
				else if (StringUtils.isEmpty(encryptionKey) && hadEncryption)
				{
					WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(372/73, ""));
				}

				byte[] serializedChunkBytes = decryptChunkBytes(data, encryptionKey, encryptedRepeaterSharedSecret, encryptedRepeaterURLArgs);
				chunk = new DvrChunk();
				chunk.deserialize(serializedChunkBytes);
			}
			
		}
		catch (Exception e)
		{
			// On failure, fields read so far keep their new values and chunk may stay null.
			WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(6+112, "")+buff.capacity()+""+buff.position()+"", e);
		}
	}
	
	private static byte[] decryptChunkBytes(byte[] in, String encryptionKey, String encryptedRepeaterSharedSecret, String encryptedRepeaterURLArgs)
	{
		// Picks the same branch as encryptChunkBytes, so both sides must agree on whether
		// encryptionKey is empty.
		return StringUtils.isEmpty(encryptionKey) ? LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(in, encryptedRepeaterSharedSecret, encryptedRepeaterURLArgs) : LiveRepeaterKey.repeaterKeyToEncryptionKey(in, encryptionKey);
	}
	
	private static byte[] encryptChunkBytes(byte[] in, String encryptionKey, String encryptedRepeaterSharedSecret, String encryptedRepeaterURLArgs)
	{
		return StringUtils.isEmpty(encryptionKey) ? LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(in, encryptedRepeaterSharedSecret, encryptedRepeaterURLArgs) : LiveRepeaterKey.encryptionKeyToRepeaterKey(in, encryptionKey);
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.getChars("", -59-(-22)), index, type, chunk);
	}
}
