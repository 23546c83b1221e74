/*
 * Keeps an ordered list of IDvrEncryptionInfo entries and converts it to and from a versioned
 * binary form. serialize writes a version byte, an int count, then for each entry an int length
 * followed by that entry's bytes. deserialize reads the same layout, rebuilds each entry through
 * DvrEncryptionInfoFactory and appends it to the list. deserializeBase64 decodes text first and
 * then takes the byte path. Exceptions in these methods are logged rather than thrown, so callers
 * may get shortened output or a partly filled list.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Holder of an IDvrEncryptionInfo list
 *
 */
public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> logClass = DvrEncryptionInfoHolder.class;
	
	/**
	 * IDvrEncryptionInfo object list 
	 */
	private List<IDvrEncryptionInfo> encrypts = new ArrayList<IDvrEncryptionInfo>();

	/**
	 * Number of IDvrEncryptionInfo objects
	 * @return
	 */
	public int size()
	{
		return CollectionUtils.size(encrypts);
	}

	/**
	 * Check if this is an empty holder
	 * @return
	 */
	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encrypts);
	}
	
	/**
	 * Get the encryption info with specified type
	 * @param type
	 * @return null if not found
	 */
	public IDvrEncryptionInfo getEncryption(int type)
	{
		// Linear search over the list; the null check guards a holder whose list was never filled.
		if (encrypts != null && size() > 0)
		{
			for (IDvrEncryptionInfo ieinfo : encrypts)
			{
				// The first entry with a matching type wins, so later entries of the same type are
				// never returned here.
				if (ieinfo.getEncryptionType() == type)
					return ieinfo;
			}
		}

		return null;
	}

	/**
	 * Set list of IDvrEncryptionInfo objects
	 * @param encrypts
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> encrypts)
	{
		// Copies into a fresh list, so later changes to the caller's list do not reach this
		// holder.
		this.encrypts = new ArrayList<IDvrEncryptionInfo>();
		this.encrypts.addAll(encrypts);
	}

	/**
	 * Add a single IDvrEncryptionInfo object
	 * @param encrypt
	 */
	public void addEncryption(IDvrEncryptionInfo encrypt)
	{
		this.encrypts.add(encrypt);
	}

	/**
	 * Add a list of IDvrEncryptionInfo
	 * @param encrypts
	 */
	public void addEncryptions(List<IDvrEncryptionInfo> encrypts)
	{
		this.encrypts.addAll(encrypts);
	}

	public List<IDvrEncryptionInfo> getEncrypts()
	{
		// Returns the held list itself, not a copy, so changes made through it change this holder.
		return this.encrypts;
	}

	//--------------------------------------------------------------------------
	// Serialization
	//--------------------------------------------------------------------------

	public int getSerializeSize()
	{
		// Example: two entries of 10 and 20 bytes give 5 + (4 + 10) + (4 + 20) = 43. An empty list
		// gives 0.
		int size = 0;

		if (CollectionUtils.size(encrypts) > 0)
		{
			// version byte + int count.
			size = (1 + 4); 
			for (IDvrEncryptionInfo ieinfo : encrypts)
				size = size + 4 + ieinfo.getSerializeSize();
		}

		return size;
	}

	public void serialize(DataOutputStream out)
	{
		try
		{
			{
				byte version = 1;
				out.writeByte(version);
				
				// int: entry count
				int size = CollectionUtils.size(encrypts); 
				
				out.writeInt(size);
				// The count written above includes entries whose serialized bytes are null.
				if (size > 0)
				{
					// List entries: int size + byte[].
					for (IDvrEncryptionInfo ieinfo : encrypts)
					{
						byte[] databytes = ieinfo.serialize();
						// A null result is written as length 0, so the record count still matches;
						// the reader skips zero-length records.
						if (databytes != null) 
						{
							out.writeInt(databytes.length);
							out.write(databytes);
						}
						else
						{
							out.writeInt(0);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 96 + 62), e);
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The stream overload logs its exceptions, so the returned array may stop partway through.
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}
	
	public void deserializeBase64(String encBase64)
	{
		byte[] encBytes = null;

		try
		{
			// Null or empty text, or text that decodes to no bytes, leaves the list unchanged.
			if (StringUtils.isEmpty(encBase64))
				return;

			encBytes = Base64.decode(encBase64);
			if (ArrayUtils.isEmpty(encBytes))
				return;

			deserialize(encBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", -39 - -46), e);
		}
	}
	
	public void deserialize(byte[] serial)
	{
		deserialize(ByteBuffer.wrap(serial));
	}
	
	/**
	 * Appends to the existing list rather than replacing it, so deserializing twice duplicates
	 * entries. The version byte is read only to skip it.
	 */
	public void deserialize(ByteBuffer in)
	{
		try
		{
			// version
			in.get();
			{
				// IEncryptionInfo count.
				int esize = in.getInt();
				if (esize > 0)
				{
					for (int i=0; i<esize; i++) 
					{
						// Variable size of data.
						int keysize = in.getInt();					
	
						// Zero-length records are skipped, so the list can grow by fewer entries
						// than the count read.
						if (keysize > 0)
						{
							byte[] keydata = new byte[keysize];
							in.get(keydata, 0, keysize);
							IDvrEncryptionInfo ieinfo = DvrEncryptionInfoFactory.deserialize(keydata);
							addEncryption(ieinfo);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// If a length runs past the buffer end, the read fails here; entries read before that
			// point stay in the list. The log includes the buffer capacity and the position where
			// reading stopped.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(57 * 53, "") + in.capacity() + 
					"" + in.position() + Base64.lastIndexOf(66 + 64, ""), e);
		}
	}
	
	//--------------------------------------------------------------------------
	// Manifest operations
	//--------------------------------------------------------------------------
	/**
	 * String representation
	 * Override
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.getChars("", 483 / 155), Base64.lastIndexOf(907 / 144, ""), 
				CollectionUtils.size(encrypts),  encrypts);
	}
}
