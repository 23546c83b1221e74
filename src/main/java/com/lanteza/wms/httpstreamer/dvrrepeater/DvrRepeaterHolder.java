/*
 * Packs one DVR repeater message into a framed, optionally encrypted byte array, and parses such
 * arrays back into holder objects. A holder carries a type code from the REPEATER_* constants plus
 * the one payload field that type uses: a manifest, a list of manifest entries, entry ranges to
 * remove, a store state, a DVR window or a text message. serialize writes the common fields and
 * then a type-specific body, passes the body through encryptPayload and prefixes a 2-byte length,
 * a version byte and a flags byte. deserialize undoes those steps in the same order.
 * addEntriesToRepeaterHolders splits large entry lists across several holders before they are
 * serialized.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;
	
	/**
	 * Type codes are written as the first body byte with writeByte and read back with readByte, so
	 * each code must fit a signed byte; 100 for REPEATER_MSG fits and reads back as 100.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;			// indicate we are finished sending initial manifest
	public static final int REPEATER_DVR_STORE_INITIAL_ATTRIBUTES = 9;	// used to send initial store attributes
	public static final int REPEATER_REMOVE_DVR_STORE = 10;				
	public static final int REPEATER_MSG = 100;
	
	public static final String PING_MSG = "";
	
	/**
	 * Only deserialize assigns timecode; holders built by the constructors or factories keep 0,
	 * and serialize writes that 0.
	 */
	private long timecode = 0;
	private long sequence = 0;
	/**
	 * Holds one of the REPEATER_* codes; it selects which payload field serialize writes and which
	 * one deserialize fills.
	 */
	private int repeaterType = 0;
	private String repeaterMessage = null;
	/**
	 * Each payload field belongs to one message type: manifest to REPEATER_INITIAL_MANIFEST,
	 * manifestEntries to REPEATER_ADD_MANIFEST_ENTRIES, entryRanges to
	 * REPEATER_REMOVE_MANIFEST_ENTRIES, state to REPEATER_STATE_INFO and dvrWindow to
	 * REPEATER_DVR_STORE_INITIAL_ATTRIBUTES. In a given holder the fields of the other types stay
	 * null or 0.
	 */
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;
	private int dvrWindow = 0;
	/**
	 * Sent only with REPEATER_ADD_MANIFEST_ENTRIES, and read back only when the header version is
	 * above 1; an empty string read from the wire becomes null.
	 */
	private String originRepeaterContext;
	
	/**
	 * Used by deserialize and the message factories, which fill in the fields afterwards.
	 */
	public DvrRepeaterHolder()
	{
		super();
		versionedStreamName = "";
	}
	
	/**
	 * Each constructor sets the type, the sequence and the stream name, plus at most one payload
	 * field that matches the type.
	 */
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}

	/**
	 * The list is kept by reference; when the caller is addEntriesToRepeaterHolders, it is a
	 * subList view of that caller's list.
	 */
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries, String originRepeaterContext)
	{
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
		this.originRepeaterContext = originRepeaterContext;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, int dvrWindow)
	{
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.dvrWindow = dvrWindow;
	}

	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	/**
	 * Reports bit 0 of the flags byte at offset + 3, the same position deserialize reads; it needs
	 * at least 4 bytes, and an exception is logged and gives false.
	 */
	public static boolean sniffForEncryption(byte[] data, int offset, int len)
	{
		boolean encrypted = false;

		try
		{
			if(len >= 4)
			{
				// flags byte follows the 2-byte length and the version byte
				byte v = data[offset + 3];

				encrypted = (v & 0x1) == 1;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 7-61), e);
			encrypted = false;
		}

		return encrypted;
	}

	/**
	 * Returns a holder parsed from len bytes starting at offset, or null when parsing throws.
	 * keyPhrase goes to decryptPayload for the whole body before any field is read, and
	 * contextPath is used only for per-entry decoding when keyPhrase is empty.
	 */
	public static DvrRepeaterHolder deserialize(byte[] data, int offset, int len, String keyPhrase, String contextPath)
	{
		DvrRepeaterHolder dvrRepeaterHolder = new DvrRepeaterHolder();

		boolean isEncryptionEnabled = !StringUtils.isEmpty(keyPhrase);
		boolean isEncrypted = false;

		try
		{
			int idx = 0;
			// Fewer than 4 bytes cannot hold the header, so the empty default holder is returned,
			// not null.
			if(len >= 4)
			{
				int dlen = BufferUtils.byteArrayToInt(data, offset + idx, 2);
				idx += 2;
				// A declared length longer than the bytes after the length field is logged, and
				// the default holder is returned rather than null.
				if (dlen > (len - idx))
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(53 + 120, "") + dlen + "" + len);
				}
				else
				{
					int version = BufferUtils.byteArrayToInt(data, offset + idx, 1);
					idx++;

					byte v = data[offset + idx];
					idx++;

					isEncrypted = (v & 0x1) == 1;

					// The payload starts after the length, version and flags bytes, at offset + 4.
					byte[] payload = new byte[dlen];
					System.arraycopy(data, offset + idx, payload, 0, dlen);

					payload = decryptPayload(payload, keyPhrase);

					ByteArrayInputStream inStream = new ByteArrayInputStream(payload);
					DataInputStream inCode = new DataInputStream(inStream);

					// The common fields are read in the order serialize wrote them: the type byte,
					// timecode, sequence, then the stream name in modified UTF-8.
					dvrRepeaterHolder.repeaterType = inCode.readByte();
					dvrRepeaterHolder.timecode = inCode.readLong();
					dvrRepeaterHolder.sequence = inCode.readLong();
					dvrRepeaterHolder.versionedStreamName = inCode.readUTF();

					// The switch reads the type-specific body; types with no body, such as
					// REPEATER_START and REPEATER_END, match no case and read nothing more.
					switch (dvrRepeaterHolder.repeaterType)
					{
						case REPEATER_INITIAL_MANIFEST:
						{
							// checkLength rejects a byte count larger than what is left in the
							// body, so a corrupt length throws instead of allocating a huge array;
							// a count of 0 leaves manifest null.
							int blen = checkLength(inCode.readInt(), inStream.available(), 1);
							if (blen > 0)
							{
								byte[] entryPayloadBytes = new byte[blen];
								inCode.read(entryPayloadBytes);
								dvrRepeaterHolder.manifest = new DvrInternalManifest();
								dvrRepeaterHolder.manifest.deserialize(entryPayloadBytes);
							}
							break;
						}
						case REPEATER_ADD_MANIFEST_ENTRIES:
						{
							byte[][] dvrManifestEntryBytes = null;
							
							// A unit size of 4 bounds the entry count by the 4-byte length each
							// entry needs; for example, 10 bytes left allows at most 2 entries, so
							// a count of 3 throws.
							int numberOfDvrManifestEntries = checkLength(inCode.readInt(), inStream.available(), 4);
							if (numberOfDvrManifestEntries > 0)
							{
								dvrManifestEntryBytes = new byte[numberOfDvrManifestEntries][];
								for (int i = 0; i < numberOfDvrManifestEntries; i++)
								{
									// A length of 0, which serialize writes for a null entry,
									// leaves that slot null.
									int blen = checkLength(inCode.readInt(), inStream.available(), 1);
									if (blen > 0)
									{
										dvrManifestEntryBytes[i] = new byte[blen];
										inCode.read(dvrManifestEntryBytes[i]);
									}
								}
							}

							// The origin context comes after all the entry bytes and is read
							// before the entries are decoded, because decryptEntry needs it.
							if (version > 1)
							{
								dvrRepeaterHolder.originRepeaterContext = inCode.readUTF();
								if (dvrRepeaterHolder.originRepeaterContext != null && dvrRepeaterHolder.originRepeaterContext.length()<=0)
									dvrRepeaterHolder.originRepeaterContext = null;
							}
							
							if (numberOfDvrManifestEntries > 0)
							{
								List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
								for (int i = 0; i < numberOfDvrManifestEntries; i++)
								{
									DvrManifestEntry entry = null;
									// With a key phrase, decryptPayload has already processed the
									// entries and they are used directly. Without one, each entry
									// goes through decryptEntry with contextPath and the origin
									// context, matching the branch in serialize.
									if(isEncryptionEnabled)
										entry = DvrManifestEntryFactory.deserialize(dvrManifestEntryBytes[i]);
									else
										entry = DvrManifestEntryFactory.deserialize(decryptEntry(dvrManifestEntryBytes[i], contextPath, dvrRepeaterHolder.originRepeaterContext));
									manifestEntries.add(entry);
								}
								dvrRepeaterHolder.manifestEntries = manifestEntries;
							}
							
							break;
						}
						case REPEATER_REMOVE_MANIFEST_ENTRIES:
						{
							int blen = checkLength(inCode.readInt(), inStream.available(), 1);
							if (blen > 0)
							{
								byte[] entryPayloadBytes = new byte[blen];
								inCode.read(entryPayloadBytes);
								dvrRepeaterHolder.entryRanges = new DvrManifestEntryRangeGroup();
								dvrRepeaterHolder.entryRanges.deserialize(entryPayloadBytes);
							}
							break;
						}
						case REPEATER_STATE_INFO:
						{
							int blen = checkLength(inCode.readInt(), inStream.available(), 1);
							if (blen > 0)
							{
								byte[] statePayloadBytes = new byte[blen];
								inCode.read(statePayloadBytes);
								dvrRepeaterHolder.state = DvrStreamStoreState.deserialize(statePayloadBytes);
							}
							break;
						}
						case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
							dvrRepeaterHolder.dvrWindow = inCode.readInt();
							break;
						case REPEATER_MSG:
							dvrRepeaterHolder.repeaterMessage = inCode.readUTF();
							break;
					}
				}
			}
		}
		catch(Exception e)
		{
			// Failures are logged only when the flags byte did not mark the message as encrypted;
			// in both cases the caller gets null.
			if(!isEncrypted)
				WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 4+60), e);
			dvrRepeaterHolder = null;
		}

		return dvrRepeaterHolder;
	}

	/**
	 * Builds a REPEATER_MSG holder carrying the text, with sequence 0.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String msg)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		return holder;
	}

	/**
	 * Works like the one-argument form, but stores timeCode as the sequence; timecode stays 0.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(long timeCode, String msg)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		holder.sequence = timeCode;
		return holder;
	}
	
	/**
	 * Appends REPEATER_ADD_MANIFEST_ENTRIES holders to repeaterHolderList, at most 100 entries
	 * each. For 250 entries begIdx runs 0, 100, 200, giving holders of 100, 100 and 50 entries. A
	 * null or empty list adds nothing. The holders share subList views of entries, so the source
	 * list must not change structurally before they are serialized.
	 */
	public static void addEntriesToRepeaterHolders(String streamName, long timeCode, List<DvrRepeaterHolder> repeaterHolderList, List<DvrManifestEntry> entries, String originRepeaterContext)
	{
		if (entries==null || entries.isEmpty())
			return;
		
		int qty = entries.size();
		int limit = 100;
		int begIdx = 0;
		while(begIdx < qty)
		{
			int endIdx = Math.min(begIdx + limit, qty);
			DvrRepeaterHolder dvrRepeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, timeCode, streamName, entries.subList(begIdx, endIdx), originRepeaterContext);
			repeaterHolderList.add(dvrRepeaterHolder);
			begIdx += limit;
		}
	}
	
	/**
	 * Builds the bytes in two passes. The first is a body stream with the common fields and the
	 * type payload. The second is a frame with the 2-byte payload length, version 2 and a flags
	 * byte whose bit 0 is set when keyPhrase is non-empty. On an exception the error is logged and
	 * the result is returned without its header fields set. The originRepeaterContext argument is
	 * used only to encode entries; the field of the same name is the one written.
	 */
	public DvrRepeaterHolderSerialized serialize(String keyPhrase, String contextPath, String originRepeaterContext)
	{
		DvrRepeaterHolderSerialized dvrRepeaterHolderSerialized = new DvrRepeaterHolderSerialized();

		boolean isEncryptionEnabled = !StringUtils.isEmpty(keyPhrase);

		dvrRepeaterHolderSerialized.timecode = timecode;
		dvrRepeaterHolderSerialized.type = repeaterType;

		try
		{
			byte version = 2;
			byte flags = 0;
			if (!StringUtils.isEmpty(keyPhrase))
				flags = 1;

			ByteArrayOutputStream outStream1 = new ByteArrayOutputStream();
			DataOutputStream outCode1 = new DataOutputStream(outStream1);

			outCode1.writeByte(repeaterType);
			outCode1.writeLong(timecode);
			outCode1.writeLong(sequence);
			outCode1.writeUTF(versionedStreamName);

			switch (repeaterType)
			{
				case REPEATER_INITIAL_MANIFEST:
				{
						dvrRepeaterHolderSerialized.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
						if (manifest == null)
						{
							outCode1.writeInt(0);
						}
						else
						{
							// The manifest is serialized and framed by its byte length; a null
							// manifest writes length 0.
							byte[] manifestBytes = manifest.serialize(true);
							outCode1.writeInt(manifestBytes.length);
							outCode1.write(manifestBytes);						
						}
						break;
				}
				case REPEATER_ADD_MANIFEST_ENTRIES:
				{
					dvrRepeaterHolderSerialized.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					
					if (manifestEntries==null || manifestEntries.isEmpty())
					{
						outCode1.writeInt(0);
					}
					else
					{
						// The count is written first, then each entry as a 4-byte length followed
						// by its bytes; a null entry writes length 0 so the count still matches.
						outCode1.writeInt(manifestEntries.size());
						for(DvrManifestEntry dvrManifestEntry : manifestEntries)
						{
							if (dvrManifestEntry == null)
							{
								outCode1.writeInt(0);
							}
							else
							{
								byte[] manifestEntryBytes = dvrManifestEntry.serialize();
								// With a key phrase, encryptPayload later processes the whole
								// body, so the entries go in raw. Without one, encryptEntry
								// processes each entry with contextPath and the origin context
								// argument.
								if(isEncryptionEnabled)
								{
									outCode1.writeInt(manifestEntryBytes.length);
									outCode1.write(manifestEntryBytes);
								}
								else
								{
									byte[] encryptedManifestEntryBytes = encryptEntry(manifestEntryBytes, contextPath, originRepeaterContext);
									outCode1.writeInt(encryptedManifestEntryBytes.length);
									outCode1.write(encryptedManifestEntryBytes);
								}
							}
						}

					}
					
					// Written after the entries so that deserialize, seeing version 2, can read it
					// before decoding them.
					outCode1.writeUTF(this.originRepeaterContext);
					break;
				}
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
				{
					dvrRepeaterHolderSerialized.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (entryRanges == null)
					{
						outCode1.writeInt(0);
					}
					else
					{
						byte[] removeEntryRangesBytes = entryRanges.serialize();
						outCode1.writeInt(removeEntryRangesBytes.length);
						outCode1.write(removeEntryRangesBytes);
					}
					break;
				}
				case REPEATER_STATE_INFO:
				{
					dvrRepeaterHolderSerialized.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					// A null state writes no length at all.
					if (state != null)
					{
						byte[] stateBytes = state.serialize();
						outCode1.writeInt(stateBytes.length);
						outCode1.write(stateBytes);			
					}
					break;
				}
				case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
				{
					dvrRepeaterHolderSerialized.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					outCode1.writeInt(dvrWindow);
					break;
				}
				case REPEATER_MSG:
				{
					dvrRepeaterHolderSerialized.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					outCode1.writeUTF(repeaterMessage);
					break;
				}
				case REPEATER_INITIAL_MANIFEST_END:
				case REPEATER_START:
				case REPEATER_END:
				case REPEATER_REMOVE_DVR_STORE:
				{
					dvrRepeaterHolderSerialized.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				}
			}

			// encryptPayload returns the body unchanged when keyPhrase is empty.
			byte[] payload = encryptPayload(outStream1, keyPhrase);

			ByteArrayOutputStream outStream2 = new ByteArrayOutputStream();
			DataOutputStream outCode2 = new DataOutputStream(outStream2);

			// writeShort keeps only the low 16 bits of the length.
			outCode2.writeShort(payload.length);
			outCode2.writeByte(version);
			outCode2.writeByte(flags);
			outCode2.write(payload);

			byte[] finalPayload = outStream2.toByteArray();
			int len = finalPayload.length;

			dvrRepeaterHolderSerialized.header = finalPayload;
			dvrRepeaterHolderSerialized.hoffset = 0;
			dvrRepeaterHolderSerialized.hlen = len;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 43*49), e);
		}
		return dvrRepeaterHolderSerialized;
	}

	/**
	 * Throws IOException when len items of unitSize bytes cannot fit in remaining. Integer
	 * division applies, so remaining 7 with unitSize 4 allows len of at most 1.
	 */
	private static int checkLength(int len, int remaining, int unitSize) throws IOException
	{
		if (len > remaining / unitSize)
			throw new IOException("Length exceeds remaining data: " + len + "/" + remaining);
		return len;
	}

	private static byte[] encryptPayload(ByteArrayOutputStream outStream, String keyPhrase)
	{
		byte[] payload = null;

		if(!StringUtils.isEmpty(keyPhrase))
		{
			payload = LiveRepeaterKey.repeaterKeyToEncryptionKey(outStream.toByteArray(), keyPhrase);
		}
		else
		{
			payload = outStream.toByteArray();
		}

		return payload;
	}

	/**
	 * An empty key phrase returns the array unchanged; otherwise the result of
	 * LiveRepeaterKey.encryptionKeyToRepeaterKey replaces it.
	 */
	private static byte[] decryptPayload(byte[] payload, String keyPhrase)
	{
		if(!StringUtils.isEmpty(keyPhrase))
		{
			payload = LiveRepeaterKey.encryptionKeyToRepeaterKey(payload, keyPhrase);
		}

		return payload;
	}

	/**
	 * Per-entry transforms; callers pass contextPath in the keyPhrase parameter, together with the
	 * origin repeater context.
	 */
	private static byte[] decryptEntry(byte[] inData, String keyPhrase, String originRepeaterContext)
	{
		return LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(inData, keyPhrase, originRepeaterContext);
	}

	private static byte[] encryptEntry(byte[] inData, String keyPhrase, String originRepeaterContext)
	{
		return LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(inData, keyPhrase, originRepeaterContext);
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrStreamStoreState getState()
	{
		return state;
	}

	public int getDVRWindow()
	{
		return dvrWindow;
	}

	/**
	 * Maps a type code to a label; a code with no case keeps the initial label.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String rtnStr = Base64.lastIndexOf(75+40, "");
		switch(repeaterType)
		{
			case REPEATER_START:
				rtnStr = Base64.lastIndexOf(-9- -59, "");
				break;
			case REPEATER_END:
				rtnStr = JSON.getChars("", -48- -33);
				break;
			case REPEATER_RESET:
				rtnStr = Base64.lastIndexOf(57 * 27, "");
				break;
			case REPEATER_INITIAL_MANIFEST:
				rtnStr = Base64.lastIndexOf(39 * 55, "");
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				rtnStr = Base64.lastIndexOf(537/77, "");
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				rtnStr = Base64.lastIndexOf(143, "");
				break;
			case REPEATER_STATE_INFO:
				rtnStr = JSON.getChars("", 63 * 59);
				break;
			case REPEATER_INITIAL_MANIFEST_END:
				rtnStr = JSON.getChars("", 57 * 55);
				break;
			case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
				rtnStr = JSON.getChars("", 50);
				break;
			case REPEATER_REMOVE_DVR_STORE:
				rtnStr = Base64.lastIndexOf(78, "");
				break;
			case REPEATER_MSG:
				rtnStr = Base64.lastIndexOf(59 * 49, "");
				break;
		}
		return rtnStr;
	}
	
	@Override
	public String toString()
	{
		// The entry count is the list size, or 0 when manifestEntries is null.
		return String.format(Base64.lastIndexOf(1150/225, ""), sequence, timecode, repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName, ((manifestEntries==null) ? 0 : manifestEntries.size()), dvrWindow, originRepeaterContext);
	}

}
