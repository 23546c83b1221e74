/*
 * Holds a list of DvrRawChunkBlock and writes or reads it as one batch. The batch is a version
 * byte 2, an encryption flag, the URL args with a short length prefix, a block count, then each
 * block length-prefixed. List access is synchronized on the holder. Deserializing appends to the
 * current list rather than replacing it.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> selfClass = DvrRawChunksHolder.class;
	
	/**
	 * getBlockList hands out this list itself, so callers share it with addChunk.
	 */
	private List<DvrRawChunkBlock> blockList = new ArrayList<DvrRawChunkBlock>();

	public synchronized void addChunk(DvrRawChunkBlock block)
	{
		blockList.add(block);
	}
	
	public synchronized List<DvrRawChunkBlock> getBlockList()
	{
		return blockList;
	}

	public synchronized void setBlockList(List<DvrRawChunkBlock> list)
	{
		blockList = list;
	}

	public synchronized int getNumberChunks()
	{
		// A null list, possible after setBlockList(null), counts as zero chunks.
		if (blockList == null)
			return 0;
		return blockList.size();
	}
	
	public synchronized void serialize(DataOutputStream out, String encryptionKey, String encryptedRepeaterSharedSecret, String encryptedRepeaterURLArgs)
	{
		try
		{
			byte hasEncryptionByte = (byte)(StringUtils.isEmpty(encryptionKey) ? 0 : 1);

			if (blockList == null || blockList.isEmpty())
			{
				out.writeByte(2);
				out.writeByte(hasEncryptionByte);
				// writeUTF of an empty string writes a zero short, the same bytes as writeShort(0)
				// below. For single-byte text, writeShort plus writeBytes also match what readUTF
				// reads back.
				out.writeUTF("");
				out.writeInt(0);
				// The warning is logged even though a valid empty batch has been written.
				WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(29*53, "")+blockList);
			}
			else
			{
				out.writeByte(2);
				out.writeByte(hasEncryptionByte);
				if (StringUtils.isEmpty(encryptedRepeaterURLArgs))
					out.writeShort(0);
				else
				{
					out.writeShort(encryptedRepeaterURLArgs.length());
					out.writeBytes(encryptedRepeaterURLArgs);
				}
				out.writeInt(blockList.size());
				for(DvrRawChunkBlock block : blockList)
				{
					byte[] bytes = block.serialize(encryptionKey, encryptedRepeaterSharedSecret, encryptedRepeaterURLArgs);
					// A block that produced no bytes is written as length 0, and the reader skips
					// it.
					if (bytes != null && bytes.length > 0)
					{
						out.writeInt(bytes.length);
						out.write(bytes);
					}
					else
					{
						out.writeInt(0);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(26-(-11), ""), e);
		}
	}

	public byte[] serialize(String encryptionKey, String encryptedRepeaterSharedSecret, String encryptedRepeaterURLArgs)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		serialize(new DataOutputStream(os), encryptionKey, encryptedRepeaterSharedSecret, encryptedRepeaterURLArgs);
		return os.toByteArray();
	}
	
	public void deserialize(byte[] data, String encryptedRepeaterWithCert, String encryptedRepeaterURLArgs)
	{
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		deserialize(new DataInputStream(is), encryptedRepeaterWithCert, encryptedRepeaterURLArgs);
	}

	public void deserialize(DataInputStream in, String encryptedRepeaterWithCert, String encryptedRepeaterURLArgs)
	{
		try
		{
			boolean hadEncryption = false;
			String repeaterURLArgs = null;
			
			// Versions above 1 carry the flag and the URL args; empty args are kept as null.
			if (in.readByte() > 1)
			{
				hadEncryption = (in.readByte() & 1) == 1;
				repeaterURLArgs = in.readUTF();
				if (repeaterURLArgs == null || repeaterURLArgs.length() <= 0)
					repeaterURLArgs = null;
			}
			
			int blockCount = in.readInt();
			// Blocks of length 0 are skipped, so fewer blocks than blockCount may be added.
			if (blockCount > 0)
			{
				for(int i=0; i<blockCount; i++)
				{
					int blockLength = in.readInt();
					if (blockLength > 0)
					{
						byte[] data = readBlock(in, blockLength);
						DvrRawChunkBlock block = new DvrRawChunkBlock();
						block.deserialize(data, encryptedRepeaterWithCert, encryptedRepeaterURLArgs, repeaterURLArgs);
						addChunk(block);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Blocks added before the failure stay in the list.
			WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(45*3, "")+in+"", e);
		}
	}

	/**
	 * Reads exactly length bytes in steps of up to 8192 and throws EOFException if the stream ends
	 * early. The starting capacity is capped at 8192, so a large stated length does not
	 * preallocate.
	 */
	private static byte[] readBlock(DataInputStream in, int length) throws IOException
	{
		byte[] buf = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buf.length));
		int remaining = length;
		while (remaining > 0)
		{
			int read = in.read(buf, 0, Math.min(buf.length, remaining));
			if (read < 0)
				throw new EOFException();
			out.write(buf, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}

	
}
