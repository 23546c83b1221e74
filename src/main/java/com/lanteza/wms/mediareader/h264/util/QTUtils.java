/*
 * Reads a tree of size-prefixed boxes from a random-access reader and builds the atom objects that
 * describe a media file's tracks, sample tables and protection data. Each box header is a 4-byte
 * size and a 4-byte type, with a 64-bit size following when the size field is 1.
 * parseQTMediaContainer walks the top level and hands boxes to parseAtommoov or parseAtommoof.
 * These descend through parseAtomtrak, parseAtommdia, parseAtomminf, parseAtomstbl and
 * parseAtomsinf, or through parseAtomtraf for fragments. Callers advance their loops by header
 * sizes rather than by bytes read, so each parser must leave the shared file pointer at the end of
 * its box. A QTParseContext carries shared buffers, a track index counter, an optional second
 * reader for paged index tables and a reference count; fragment parsing adds to per-track sample
 * tables held by the QTMediaContainer.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Holds only static helpers and constants, so each call works on the reader, context and container
 * objects it is given.
 */
public class QTUtils
{
	public final static boolean debug = false;
	/**
	 * Byte length of the key identifier read from the per-fragment protection box in
	 * parseAtomtraf; the per-track box in parseAtomsinf reads the same 16 bytes with a literal.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	
	/**
	 * These three identifiers are compared with the 16-byte id that opens a box in parseAtomsinf,
	 * parseAtomtraf and parseAtommoov respectively, and only a match makes those parsers read
	 * protection fields.
	 */
	public final static byte[] UUID_TRACKBOX = new byte[] {};
	public final static byte[] UUID_FRAGBOX = new byte[] {};
	public final static byte[] UUID_PROTECTIONBOX = new byte[] {};
	
	
	/**
	 * Moves the pointer relative to where it stands by seeking, so a negative count moves
	 * backwards. A failing seek is printed to standard output and not rethrown, so the caller goes
	 * on from wherever the pointer ended up.
	 */
	public static void skipBytesLong(IRandomAccessReader in, long numBytesToSkip)
	{
		try
		{
			in.seek(in.getFilePointer() + numBytesToSkip);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf(336/63,"") + e.toString());
		}
	}

	/**
	 * Same relative seek for a RandomAccessFile, with the same print-and-continue handling of a
	 * failed seek.
	 */
	public static void skipBytesLong(RandomAccessFile in, long numBytesToSkip)
	{
		try
		{
			in.seek(in.getFilePointer() + numBytesToSkip);
		}
		catch (Exception e)
		{
			System.out.println(JSON.getChars("",39*23) + e.toString());
		}
	}

	/**
	 * Returns a new QTAtom or throws; it never returns null. The atom's offset is the position
	 * before the header, so offset plus size is the start of the next sibling. Callers read or
	 * skip getDataSize() bytes after this call to reach that point.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader in) throws Exception
	{
		QTAtom atom = null;
		long fileOffset=-1L;
		try
		{
			fileOffset = in.getFilePointer();
			int hdrLen = 0;
			byte[] bytes = new byte[4];

			// Size
			in.read(bytes,0,4);
			// The 32-bit size counts the header too. The value 1 is reserved to mean that a 64-bit
			// size follows the type.
			long size = BufferUtils.byteArrayToLong(bytes,0,4);
			hdrLen += 4;

			// Type
			in.read(bytes,0,4);
			hdrLen += 4;
			// The 4 type bytes are kept as a string, and the parsers below compare against it with
			// isType.
			String hdrType = new String(bytes,JSON.getChars("",1208/189));
			// Extended Size
			if (size == 1)
			{
				bytes = new byte[8];
				in.read(bytes,0,8);
				size = BufferUtils.byteArrayToLong(bytes,0,8);
				hdrLen += 8;
			}

			atom = new QTAtom(hdrType, fileOffset, size, hdrLen);
		}
		catch (Exception e)
		{
			throw e;
		}
		return atom;
	}

	/**
	 * Same header layout as the reader variant. readFully throws EOFException when the file ends
	 * inside the header, so a truncated header is never turned into an atom.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile in) throws Exception
	{
		QTAtom atom = null;
		long fileOffset=-1L;
		try
		{
			fileOffset = in.getFilePointer();
			int hdrLen = 0;
			byte[] bytes = new byte[4];

			// Size
			in.readFully(bytes,0,4);
			long size = BufferUtils.byteArrayToLong(bytes,0,4);
			hdrLen += 4;

			// Type
			in.readFully(bytes,0,4);
			hdrLen += 4;
			String hdrType = new String(bytes,JSON.getChars("",716/211));
			// Extended Size
			if (size == 1)
			{
				bytes = new byte[8];
				in.readFully(bytes,0,8);
				size = BufferUtils.byteArrayToLong(bytes,0,8);
				hdrLen += 8;
			}

			atom = new QTAtom(hdrType, fileOffset, size, hdrLen);
		}
		catch (Exception e)
		{
			throw e;
		}
		return atom;
	}

	/**
	 * Walks the top-level boxes in the first size bytes from the current pointer. It parses the
	 * box handled by parseAtommoov and each box handled by parseAtommoof, and links the fragment
	 * atoms to payload offsets. Boxes whose payload offsets are recorded are skipped without
	 * reading their bodies, and anything unrecognized is skipped too. It throws if no box reached
	 * parseAtommoov, and otherwise calls flush on the container before returning it.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader in, long size, QTParseContext parseContext) throws Exception
	{
		long startFileOffset = -1L;
		QTMediaContainer mediaContainer = null;
		try
		{			
			// go through each child atoms
			startFileOffset = in.getFilePointer();
			// The container covers the whole scanned range as a header-less pseudo atom, so its
			// header length is 0.
			mediaContainer = new QTMediaContainer(JSON.getChars("",33-28),startFileOffset,size,0);
			
			// -1 means no payload box has been seen yet. Once one is seen, this holds the offset
			// of its first body byte.
			long mdatOffset = -1;
			boolean foundMoov = false;
			boolean foundMoof = false;
			// set when an mdat atom precedes the first moof atom
			boolean foundMdat = false;
			QTAtommoof atommoof = null;

			long atomSize = 0;
			// The loop stops when fewer than 8 bytes remain, because a shorter tail cannot hold a
			// header and is ignored. The loop advances by each header's size, not by what the
			// sub-parser consumed.
			for (long mySize = 0; mySize < size && size - mySize >= 8; mySize += atomSize)
			{
				QTAtom atom = QTUtils.readAtomHeader(in);
				if (atom == null)
					break;

				if (atom.isType(JSON.getChars("",-4-15)))
				{
					foundMoov = true;
					QTAtommoov atommoov = QTUtils.parseAtommoov(in, atom, parseContext);
					mediaContainer.setMoovAtom(atommoov);
				}
				else if (atom.isType(JSON.getChars("",28-(-62))))
				{
					atommoof = QTUtils.parseAtommoof(in, atom, parseContext, mediaContainer);
					// foundMdat is fixed at the first fragment and never changes afterwards. It
					// chooses which of the two linking schemes below applies to the whole file.
					if (!foundMoof)
						foundMdat = mdatOffset >= 0;
					foundMoof = true;

					// Payload-first layout, for example payload X, fragment A, payload Y, fragment
					// B. Each fragment is linked to the most recent payload seen before it, so A
					// gets X and B gets Y.
					if (foundMdat && atommoof != null)
					{
						atommoof.setMdatFileOffset(mdatOffset, mediaContainer);
					}

					mediaContainer.setFragmented(true);
				}
				else if (atom.isType(Base64.lastIndexOf(1023/169,"")))
				{
					mdatOffset = in.getFilePointer();

					// Fragment-first layout, for example fragment A, payload X, fragment B,
					// payload Y. Each payload hands its offset back to the fragment parsed just
					// before it, so X goes to A and Y goes to B.
					if (!foundMdat && atommoof != null)
					{
						atommoof.setMdatFileOffset(mdatOffset, mediaContainer);
					}

					// Only the payload's position is needed here, so the body is skipped unread.
					QTUtils.skipBytesLong(in, atom.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(in, atom.getDataSize());
				}

				atomSize = atom.getSize();
				// A size of zero or less would leave mySize unchanged and spin forever, so the
				// scan aborts with the bad size in the message.
				if(atomSize <= 0)
					throw new Exception(JSON.getChars("",457/80)+atomSize);
			}
			
			// Exception if Clip has no Movie
			if (foundMoov == false )
			{
				throw new Exception(JSON.getChars("",572/113));
			}
			mediaContainer.flush();
		}
		catch (Exception e)
		{
			throw e;
		}
		return mediaContainer;
	}

	// read qt udta
	public static QTAtomudta parseAtomudta(IRandomAccessReader in, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomudta atomudta = null;
		try
		{
			atomudta = new QTAtomudta(atom);
			byte[] bytes = new byte[4];

			long start = in.getFilePointer();
			long size = atom.getDataSize();
			for (long mySize = 0; mySize < size;)
			{
				in.read(bytes, 0, 4);
				mySize += 4;
				int len = BufferUtils.byteArrayToInt(bytes);
				// A length of 4 or less cannot cover its own 8-byte header, so the walk stops
				// there and the closing seek takes over.
				if (len<=4)
					break;
				in.read(bytes, 0, 4);
				mySize += 4;
				String name = new String(bytes,Base64.lastIndexOf(111-80,""));

				if (name.equals(Base64.lastIndexOf(47*21,"")))
				{
					String type = null;
					for (int i = 0; i < len - 8;)
					{
						in.read(bytes, 0, 4);
						i += 4;
						int skipLen = BufferUtils.byteArrayToInt(bytes);
						in.read(bytes, 0, 4);
						i += 4;
						type = new String(bytes,Base64.lastIndexOf(39*9,""));

						// Each nested length must be between 0 and the whole user-data body size;
						// otherwise the parse fails with the type, length and bound in the
						// message.
						if(skipLen<0||skipLen>atom.getDataSize())
							throw new Exception(JSON.getChars("",104+87)+skipLen+""+atom.getDataSize());
						QTUtils.skipBytesLong(in,skipLen-8);
						i += (skipLen - 8);
					}

					// mySize grows by the outer box's declared length, not by the sum of the
					// nested lengths just walked.
					mySize += (len - 8);
				}
				else if (name.equals(Base64.lastIndexOf(-61-(-63),"")))
				{
					for (int i = 0; i < len - 8;)
					{
						in.read(bytes, 0, 4);
						i += 4;
						int skipLen = BufferUtils.byteArrayToInt(bytes);
						in.read(bytes, 0, 4);
						i += 4;
						String type = new String(bytes,Base64.lastIndexOf(357/75,""));

						if(skipLen<0||skipLen>atom.getDataSize())
							throw new Exception(JSON.getChars("",252/44)+type+JSON.getChars("",-32-(-59))+skipLen+""+atom.getDataSize());
						// Layout of this nested type: 8-byte header, 4-byte code, 1 skipped byte,
						// then skipLen - 13 bytes of text. For example, skipLen 20 leaves 7 text
						// bytes.
						if (type.equals(JSON.getChars("",215/70)))
						{
							in.read(bytes, 0, 4);
							i += 4;
							int paytCode = BufferUtils.byteArrayToInt(bytes);
							in.read(bytes, 0, 1);
							i += 1;
							byte[] paytStrBuf = new byte[skipLen - 13];
							in.read(paytStrBuf, 0, skipLen - 13);
							i += (skipLen - 13);
							String paytStr = new String(paytStrBuf,JSON.getChars("",41+13));
							atomudta.setPaytType(paytCode);
							atomudta.setPaytStr(paytStr);
						}
						else
						{
							if(skipLen<0||skipLen>atom.getDataSize())
								throw new Exception(Base64.lastIndexOf(31*53,"")+type+JSON.getChars("",-33-58)+skipLen+""+atom.getDataSize());
							// Any other nested type keeps its skipLen - 8 body bytes under its
							// type name.
							byte[] infoData = new byte[skipLen - 8];
							in.read(infoData, 0, skipLen - 8);
							i += (skipLen - 8);
							atomudta.addHinfData(type, infoData);
							if (type.equals(JSON.getChars("",121+58)))
							{
								BufferUtils.byteArrayToInt(infoData);
								BufferUtils.byteArrayToInt(infoData, 4);
							}
							else if (skipLen-8 == 4)
								BufferUtils.byteArrayToInt(infoData);
							else if (skipLen-8 == 8)
								BufferUtils.byteArrayToLong(infoData, 0, 8);
						}
					}

					mySize += (len - 8);
				}
				else if (name.equals(JSON.getChars("",27*9)))
				{
					// The whole len - 8 byte body becomes the name string.
					byte[] nm = new byte[len - 8];
					in.read(nm, 0, len - 8);
					mySize += (len - 8);

					atomudta.setName(new String(nm,Base64.lastIndexOf(1741/249,"")));
				}
				else
				{
					QTUtils.skipBytesLong(in, len - 8);
					mySize += (len - 8);
				}
			}

			// The body start was saved before the walk. Seeking back to it and skipping the data
			// size puts the pointer exactly at the atom's end.
			in.seek(start);
			QTUtils.skipBytesLong(in, atom.getDataSize());
		}
		catch (Exception e)
		{
			throw e;
		}
		return atomudta;
	}
	
	/**
	 * Records where this fragment's body begins, because parseAtomtraf falls back to that offset
	 * when a run has no explicit base offset. It then passes one child type to parseAtomtraf and
	 * skips all other children. A null header ends the walk early and returns what was built so
	 * far.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader in, QTAtom atom, QTParseContext parseContext, QTMediaContainer mediaContainer) throws Exception
	{
		QTAtommoof atommoof = null;
		try
		{
			atommoof = new QTAtommoof(atom);
			// The pointer has just passed the 8-byte header, so this is the body start.
			// parseAtomtraf subtracts 8 from it to get the box start.
			atommoof.setMoofFileOffset(in.getFilePointer());
			long size = atom.getDataSize();
			long atomSize = 0;
			
			for (long mySize = 0; mySize < size;)
			{
				QTAtom childAtom = QTUtils.readAtomHeader(in);
				if (childAtom == null)
					return atommoof;

				if (childAtom.isType(JSON.getChars("",43*31)))
				{
					parseAtomtraf(in, childAtom, parseContext, atommoof, mediaContainer);
				}
				else if (childAtom.isType(Base64.lastIndexOf(421/81,"")))
				{
					QTUtils.skipBytesLong(in,childAtom.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(in, childAtom.getDataSize());
				}
				mySize += childAtom.getSize();

				atomSize = childAtom.getSize();
				// A zero or negative child size would stop the loop from advancing, so it throws
				// instead.
				if(atomSize <= 0)
					throw new Exception(Base64.lastIndexOf(537/93,"")+atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return atommoof;
	}

	/**
	 * Builds the atom from its header and skips the body without reading any field. The seek to
	 * the current pointer leaves the position unchanged.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader in, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtommfhd atommfhd = null;
		try
		{
			atommfhd = new QTAtommfhd(atom);
			byte[] bytes = new byte[4];
			
			@SuppressWarnings("unused")
			long size = atom.getDataSize();

			in.seek(in.getFilePointer());
			QTUtils.skipBytesLong(in, atom.getDataSize());
		}
		catch (Exception e)
		{
			throw e;
		}
		return atommfhd;
	}

	/**
	 * Parses one track fragment. The header child must come before any run child, because it sets
	 * moofData (this fragment's per-track state) and moovData (the track's tables across all
	 * fragments), and the run branch dereferences both. Each run adds durations, sizes, sync
	 * marks, composition offsets and one chunk to moovData. Two other child kinds add sync marks
	 * or a protection index. Each handled branch seeks back to the child body start and skips its
	 * data size, so the pointer always ends at the child's end.
	 */
	@SuppressWarnings("unused")
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader in, QTAtom atom, QTParseContext parseContext, QTAtommoof atommoof, QTMediaContainer mediaContainer) throws Exception
	{
		QTAtomtraf atomtraf = null;
		try
		{
			atomtraf = new QTAtomtraf(atom);
			byte[] bytes = new byte[4];
			
			long size = atom.getDataSize();
			QTAtommdia mdiaAtom = null;
			
			QTAtomstbl stblAtom = null;
			QTFragmentMfhdData moofData = null;
			QTFragmentTrakData moovData = null;
			QTAtomtrak trakAtom=null;
			
			long atomSize = 0;
			for (long mySize = 0; mySize < size;)
			{
				QTAtom childAtom = QTUtils.readAtomHeader(in);
				if (childAtom == null)
					return atomtraf;

				long pos = in.getFilePointer();
				// This branch is the fragment header. The body is copied into the context's shared
				// buffer, whose contents are only valid until the next getAtomBuffer call.
				if (childAtom.isType(Base64.lastIndexOf(35*55,"")))
				{
					long dataSize = childAtom.getDataSize();
					byte[] buffer = parseContext.getAtomBuffer((int)dataSize);
					in.read(buffer,0,(int)dataSize);
					// The body opens with 1 version byte and 3 flag bytes, so flags are read from
					// bytes 1 to 3 and the track id sits at bytes 4 to 7.
					int pos1=0;

					// read tfhd
	
					int tf_flags = BufferUtils.byteArrayToInt(buffer,pos1+1 , 3);
					pos1+=4;
					
					int trackId = BufferUtils.byteArrayToInt(buffer, pos1,4);
					pos1+=4;
	
					moofData = atommoof.getFragmentTrakData(trackId);
					moovData = mediaContainer.getFragmentTrakData(trackId);
					// Sample numbers in this fragment continue from the count the track has
					// reached in earlier fragments. For example, after 300 earlier samples this
					// fragment's first sample is number 300.
					moofData.startSampleOffset = moovData.getCurrentSample();
					QTAtommoov moov = mediaContainer.getMoovAtom();
					// Links to the track's media and sample-table atoms exist only when the box
					// parsed by parseAtommoov was read earlier and registered this track id.
					// Otherwise the fragment duration and protection defaults below are skipped.
					if(moov!=null) {
						trakAtom = moov.getTrackById(trackId);
						if(trakAtom!=null) {
							mdiaAtom = trakAtom.getMdiaAtom();
							QTAtomminf minfAtom = mdiaAtom.getMinfAtom();
							stblAtom = minfAtom.getStblAtom();
						}
					}

					// Optional fields follow in flag-bit order, and pos1 advances only for fields
					// that are present. For flags 0x28, the default duration sits at bytes 8 to 11
					// and the default flags at bytes 12 to 15. Bit 0x01 carries an 8-byte base
					// offset.
					if((tf_flags & 0x000001) == 0x01)
					{
						// base data offset
						moofData.base_data_offset = BufferUtils.byteArrayToLong(buffer, pos1 ,8);
						pos1+=8;
					}
	
					if((tf_flags & 0x000002) == 0x02)
					{
						// sample description index
						moofData.sample_description_index = BufferUtils.byteArrayToInt(buffer, pos1,4);
						pos1+=4;
					}

					if((tf_flags & 0x000008) == 0x08)
					{
						// default sample duration
						moofData.default_sample_duration = BufferUtils.byteArrayToInt(buffer, pos1,4);
						pos1+=4;
					}

					if((tf_flags & 0x000010) == 0x10)
					{
						// default sample size
						moofData.default_sample_size = BufferUtils.byteArrayToInt(buffer, pos1,4);
						pos1+=4;
					}

					if((tf_flags & 0x000020) == 0x20)
					{
						// default sample flags
						moofData.default_sample_flags = BufferUtils.byteArrayToInt(buffer, pos1,4);
						pos1+=4;
					}

					in.seek(pos);
					QTUtils.skipBytesLong(in,childAtom.getDataSize());
				}
				else if (childAtom.isType(JSON.getChars("",18-53)))
				{
					// This branch is a sample run. It reuses the shared buffer, reads 24-bit flags
					// after the version byte, and then reads the sample count.
					long dataSize = childAtom.getDataSize();
					byte[] buffer = parseContext.getAtomBuffer((int)dataSize);
					in.read(buffer,0,(int)dataSize);
					int pos1=0;

					// read trun
					int trun_flags = BufferUtils.byteArrayToInt(buffer,pos1+1 , 3);
					pos1+=4;
					int sampleCount = 0;
					int trun_dataOffset = 0;
					int trun_firstSampleFlags = 0;
					sampleCount = BufferUtils.byteArrayToInt(buffer, pos1, 4);
					pos1+=4;
					
					// The track's running count grows by the whole run before the loop. The sample
					// numbers inside the loop are built from startSampleOffset and
					// trunSampleOffset instead.
					moovData.incCurrentSample(sampleCount);
					
					// The optional data offset and first-sample flags come in flag-bit order,
					// before the per-sample records. The data offset is a signed 32-bit value.
					if((trun_flags & 0x000001) == 0x01)
					{
						trun_dataOffset = BufferUtils.byteArrayToInt(buffer, pos1,4);
						pos1+=4;
					}
					
					if((trun_flags & 0x000004) == 0x04)
					{
						trun_firstSampleFlags = BufferUtils.byteArrayToInt(buffer, pos1,4);
						pos1+=4;
					}

					// Each per-sample field that is present adds 4 bytes to every record. The bits
					// are 0x100 duration, 0x200 size, 0x400 flags and 0x800 composition offset.
					int sampleFieldSize = 0;
					if((trun_flags & 0x000100)==0x100)
						sampleFieldSize+=4;
					if((trun_flags & 0x000200)==0x200)
						sampleFieldSize+=4;
					if((trun_flags & 0x000400)==0x400)
						sampleFieldSize+=4;
					if((trun_flags & 0x000800)==0x800)
						sampleFieldSize+=4;
					// Rejects counts the body cannot hold. For example, dataSize 100, records
					// starting at byte 12 and 8-byte records allow at most (100-12)/8 = 11
					// samples, so a count of 12 throws. With no per-sample fields only a negative
					// count is rejected.
					if(sampleCount<0 || (sampleFieldSize>0 && sampleCount>(dataSize-pos1)/sampleFieldSize))
						throw new Exception(Base64.lastIndexOf(11*3,"")+sampleCount);

					for(int i=0;i<sampleCount;i++)
					{
						// A missing per-sample field falls back to the header's default. Each
						// duration is added both to the track's time table and to the media atom's
						// running fragment duration.
						int sampleDuration = moofData.default_sample_duration;
						if((trun_flags & 0x000100)==0x100)
						{
							sampleDuration = BufferUtils.byteArrayToInt(buffer, pos1,4);
							pos1+=4;
						}
						moovData.addTimeToSample(sampleDuration);
						if(mdiaAtom!=null) {			
							mdiaAtom.incFragDuration(sampleDuration);
						}

						int sampleSize = moofData.default_sample_size;
						if((trun_flags & 0x000200)==0x200)
						{
							sampleSize = BufferUtils.byteArrayToInt(buffer, pos1,4);
							pos1+=4;
						}
						moovData.addSampleSize(sampleSize);

						// Flag priority: the header default, then the run's first-sample flags for
						// sample 0 only, then an explicit per-sample value, which wins over both.
						int sampleFlags = moofData.default_sample_flags;
						if(i==0 && ((trun_flags & 0x000004)==0x004))
						{
							sampleFlags = trun_firstSampleFlags;
						}
						if((trun_flags & 0x000400)==0x400)
						{
							sampleFlags = BufferUtils.byteArrayToInt(buffer, pos1,4);
							pos1+=4;
						}
						
						// Bits 24 and 25 of the sample flags equal to 2 mark a sync sample. For
						// example, with startSampleOffset 300, 10 samples from earlier runs in
						// this fragment and i = 3, sample 313 is added.
						int sync = ((sampleFlags>>24) & 0x03);
						if(sync == 2)
						{
							// sample does not depend on others
							moovData.addSyncSample(moofData.startSampleOffset+moofData.trunSampleOffset+i);
						}
						
						// A zero composition offset is stored when the field is absent, so the
						// offset table stays one entry per sample.
						int sampleCTTS = 0;
						if((trun_flags & 0x000800)==0x800) 
						{
							sampleCTTS = BufferUtils.byteArrayToInt(buffer, pos1,4);
							pos1+=4;
						}
						moovData.addCTTS(sampleCTTS);
					}
					// Later runs in the same fragment number their samples after this one. Each
					// run becomes one chunk of sampleCount samples under the current description
					// index.
					moofData.trunSampleOffset+=sampleCount;
					moovData.addChunk(sampleCount,moofData.sample_description_index);

					// The chunk offset is the base offset plus the run's data offset. Without a
					// positive base, a positive data offset is taken relative to the fragment box
					// start. For example, body offset 1008 gives base 1000, and data offset 120
					// gives chunk offset 1120.
					long sampleOffset = moofData.base_data_offset;
					if(trun_dataOffset>0  && sampleOffset<=0) {
						sampleOffset = atommoof.getMoofFileOffset()-8;
					}

					// When the sum is not positive no offset is recorded and doFileoffset is set
					// instead, which leaves the offset to be supplied later by the payload linking
					// in parseQTMediaContainer.
					if(sampleOffset + trun_dataOffset > 0 )
					{
						moovData.addChunkFileOffset(sampleOffset + ((long)trun_dataOffset) );
					}
					else
					{
						moofData.doFileoffset = true;
					}

					in.seek(pos);
					QTUtils.skipBytesLong(in,childAtom.getDataSize());
				}
				else if (childAtom.isType(JSON.getChars("",33*13)))
				{
					// Reads past the 4 version and flag bytes, then reads one dependency byte per
					// sample, but only for the track treated as primary.
					in.read(bytes, 0, 4);
					
					boolean isPrimary = true;
					QTAtommoov moov = mediaContainer.getMoovAtom();
					if(moov!=null) {
						QTAtomtrak trak = moov.getTrackById(moofData.trakId);
						if(trak!=null) {
							if(!trak.equals(moov.getVideoTrack(0))) {
								isPrimary=false;
							}
						}
					}
					
					// The track counts as primary unless the track resolved from moofData.trakId
					// differs from the first video track. If either lookup fails, the track is
					// still treated as primary.
					if(isPrimary) {
						int dataLen = (int) childAtom.getDataSize() - 4;
						byte[] data = new byte[dataLen];
						in.read(data, 0, dataLen);
		
						for(int i=0;i<data.length;i++)
						{
							// Bits 4 and 5 of each byte equal to 2 mark sample startSampleOffset +
							// i as sync. For example, 0x20 gives 2 and is marked, while 0x10 gives
							// 1 and is not.
							boolean isSync = ((data[i]>>4) &0x03) == 2;	// does not depend on others
							if(isSync)
								moovData.addSyncSample(moofData.startSampleOffset+i);
						}
					}

					in.seek(pos);
					QTUtils.skipBytesLong(in,childAtom.getDataSize());

				}
				else if (childAtom.isType(JSON.getChars("",11-(-3))))
				{
					// Reads a 16-byte id and 4 version and flag bytes. Only the UUID_FRAGBOX id
					// builds a per-fragment protection index, and any other id is skipped.
					byte[] data = new byte[16];
					in.read(data, 0, 16);
					in.read(bytes, 0, 4);
					int uuidFlags = BufferUtils.byteArrayToInt(bytes,1,3);
					if(Arrays.equals(UUID_FRAGBOX, data))
					{
						PlayReadySampleIndex index = new PlayReadySampleIndex();
						index.setFlags(uuidFlags);
						// Flag bit 0 means the box carries its own parameters: a 3-byte algorithm
						// id, a 1-byte IV size and a 16-byte key id. The index then marks its key
						// as local.
						if((uuidFlags&0x1)==0x1)
						{
							in.read(bytes, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(bytes, 0 ,3);
							in.read(bytes, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(bytes, 0 ,1);
							byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
							in.read(keyID, 0, keyID.length);
							index.setAlgorithmID(algorithmID);
							index.setIvSize(ivSize);
							index.setKeyID(keyID);
							index.setLocalKeyId(true);
						}
						else
						{
							// Without local parameters the index copies them from the track's
							// sample-table protection info. If that info is missing, the
							// parameters are left unset.
							if(stblAtom!=null) {
								PlayReadyTrackInfo sampleInfo = stblAtom.getPlayReadyTrackInfo();
								if(sampleInfo!=null) {
									index.setAlgorithmID(sampleInfo.getAlgorithmID());
									index.setIvSize(sampleInfo.getIvSize());
									index.setKeyID(sampleInfo.getKeyID());
								}
							}
						}
						// Four more bytes precede the index data, and the data's file position and
						// length are recorded without reading it.
						in.read(bytes, 0, 4);
						long filePos = in.getFilePointer();
						// The length is the body size minus what was consumed since the body
						// start. Without local parameters that is 16+4+4 = 24 bytes, so a 500-byte
						// body gives 476. With local parameters it is 44 bytes.
						int indexSize = (int)(childAtom.getDataSize()-(filePos-pos));
						index.setFilePos(filePos);
						index.setSize(indexSize);

						// The index is keyed by the fragment's first sample number and kept only
						// when the track atom was resolved. Each stored index adds one context
						// reference.
						if(trakAtom!=null) {
							trakAtom.addPlayReadyIndex(moofData.startSampleOffset,index);
							parseContext.incIndexRefCount();
						}
					}
					
					in.seek(pos);
					QTUtils.skipBytesLong(in,childAtom.getDataSize());
				}
				else 
				{
					QTUtils.skipBytesLong(in, childAtom.getDataSize());
				}

				// The loop advances by the child's declared size, which matches where the branches
				// above left the pointer.
				mySize += childAtom.getSize();
				atomSize = childAtom.getSize();
				if(atomSize <= 0)
					throw new Exception(Base64.lastIndexOf(11*3,"")+atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return atomtraf;
	}

	/**
	 * Parses the child boxes of the box read by parseAtommoov. It collects tracks, user data and
	 * an optional protection header. Every branch leaves the pointer at the child's end, either
	 * because the sub-parser consumes the child or through seek-back and skip.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader in, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtommoov atommoov = null;
		try
		{
			atommoov = new QTAtommoov(atom);

			long size = atom.getDataSize();
			long atomSize = 0;
			for (long mySize = 0; mySize < size;)
			{
				QTAtom childAtom = QTUtils.readAtomHeader(in);
				if (childAtom == null)
					return atommoov;

				long pos = in.getFilePointer();
				if (childAtom.isType(JSON.getChars("",-50-(-28))))
				{
					QTAtomtrak atomtrak = parseAtomtrak(in, atommoov, childAtom, parseContext);
					// Audio and video tracks are kept only if the context asks for them. Tracks of
					// any other kind are always kept. A dropped track was still registered by id
					// through putTrack inside parseAtomtrak.
					if (atomtrak.isAudio())
					{
						if (parseContext.isParseAudioTrack())
						{
							atommoov.addTrak(atomtrak);
						}
					}
					else if (atomtrak.isVideo())
					{
						if (parseContext.isParseVideoTrack())
						{
							atommoov.addTrak(atomtrak);
						}
					}
					else
					{
						atommoov.addTrak(atomtrak);
					}
				}
				else if (childAtom.isType(JSON.getChars("",56-3)))
				{
					// Parse Metadata
					QTAtomudta atomudta = QTUtils.parseAtomudta(in, childAtom, parseContext);
					atommoov.setUdtaAtom(atomudta);
				}
				else if (childAtom.isType(JSON.getChars("",11+62)))
				{
					// Protection header layout: 16-byte id, 4 version and flag bytes, 16-byte
					// system id, a 4-byte data length and then the data. A length larger than the
					// child's body throws. A zero length leaves the extra data null.
					byte[] data = new byte[16];
					in.read(data, 0, data.length);
					boolean foundPlayReadyBox = Arrays.equals(data, UUID_PROTECTIONBOX);
					byte[] bytes = new byte[4];
					in.read(bytes, 0, 4);
					if(foundPlayReadyBox) {
						byte[] SystemID = new byte[16];
						in.read(SystemID, 0, SystemID.length);
						in.read(bytes, 0, 4);
						int dataSize = BufferUtils.byteArrayToInt(bytes, 0, 4);
						byte[] extraData = null;
						if(dataSize>childAtom.getDataSize())
							throw new Exception(JSON.getChars("",19-16)+dataSize);
						if(dataSize>0) {
							extraData = new byte[dataSize];
							in.read(extraData,0,extraData.length);
						}
						PlayReadyMediaInfo playreadyMediaInfo = new PlayReadyMediaInfo();
						playreadyMediaInfo.setSystemId(SystemID);
						playreadyMediaInfo.setExtraData(extraData);
						atommoov.setPlayReadyInfo(playreadyMediaInfo);
					}
					// The id check may skip the protection fields, so the pointer returns to the
					// body start and skips the whole body in every case.
					in.seek(pos);
					QTUtils.skipBytesLong(in, childAtom.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(in, childAtom.getDataSize());
				}

				mySize += childAtom.getSize();
				atomSize = childAtom.getSize();
				if(atomSize <= 0)
					throw new Exception(JSON.getChars("",19-16)+atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return atommoov;
	}

	// This is the Parser for "trak" atoms
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader in, QTAtommoov moov, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomtrak atomtrak = null;
		try
		{
			atomtrak = new QTAtomtrak(atom);
			byte[] bytes = new byte[4];

			long size = atom.getDataSize();
			long atomSize = 0;
			for (long mySize = 0; mySize < size;)
			{
				QTAtom childAtom = QTUtils.readAtomHeader(in);
				if (childAtom == null)
					return atomtrak;

				if (childAtom.isType(Base64.lastIndexOf(95-56,"")))
				{
					QTAtommdia atommdia = parseAtommdia(in, childAtom, parseContext);
					atomtrak.setMdiaAtom(atommdia);
				}
				else if (childAtom.isType(JSON.getChars("",1204/209)))
				{			
					QTAtomudta atomudta = parseAtomudta(in, childAtom, parseContext);
					atomtrak.setUdtaAtom(atomudta);
				}
				else if (childAtom.isType(JSON.getChars("",-13-(-12))))
				{			
					QTAtomtkhd tkhdAtom = parseAtomtkhd(in, childAtom, parseContext);
					atomtrak.setTkhdAtom(tkhdAtom);
					// The 32-bit id is narrowed to int for the track and for the moov atom's
					// lookup table.
					int trackId = (int)tkhdAtom.getTrackId();
					atomtrak.setTrackId(trackId);
					atomtrak.setTrackIndex(parseContext.getAndIncTrackIndex());
					
					moov.putTrack(trackId, atomtrak);
				}
				else if (childAtom.isType(JSON.getChars("",1160/241)))
				{			
					parseAtomedts(in, childAtom, atomtrak, parseContext);
				}
				else
				{
					QTUtils.skipBytesLong(in, childAtom.getDataSize());
				}

				mySize += childAtom.getSize();
				atomSize = childAtom.getSize();
				if(atomSize <= 0)
					throw new Exception(Base64.lastIndexOf(33*51,"")+atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return atomtrak;
	}

	/**
	 * Parses the edit list child and skips any other child. The finally block seeks back to the
	 * body start and skips the data size, so the pointer ends at the atom's end even when parsing
	 * throws.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader in, QTAtom atom, QTAtomtrak atomtrak, QTParseContext parseContext) throws Exception
	{
		QTAtomedts atomedts = null;
		long start = in.getFilePointer();
		try
		{
			atomedts = new QTAtomedts(atom);
			byte[] bytes = new byte[4];

			long size = atom.getDataSize();
			long atomSize = 0;
			for (long mySize = 0; mySize < size;)
			{
				QTAtom childAtom = QTUtils.readAtomHeader(in);
				if (childAtom == null)
					return atomedts;

				if (childAtom.isType(Base64.lastIndexOf(395/94,"")) )
				{
					in.read(bytes, 0, 1);
					int version = (int)(bytes[0] & 0xff);
					in.read(bytes, 0, 3);
					int flags = BufferUtils.byteArrayToInt(bytes, 0, 3);
					in.read(bytes, 0, 4);

					int entryCount = BufferUtils.byteArrayToInt(bytes, 0, 4);
					// Each entry is read as 12 bytes: a 4-byte track duration, a 4-byte media time
					// and a 16.16 fixed-point rate. For example, 0x00010000 / 65536.0 gives a rate
					// of 1.0.
					for (int i = 0; i < entryCount; i++)
					{
						QTEditListEntry entry = new QTEditListEntry();
						in.read(bytes, 0, 4);
						entry.trackDuration = BufferUtils.byteArrayToLong(bytes, 0, 4);
						in.read(bytes, 0, 4);
						entry.mediaTime = BufferUtils.byteArrayToInt(bytes, 0, 4);
						in.read(bytes, 0, 4);
						entry.mediaRate = (double)BufferUtils.byteArrayToInt(bytes, 0, 4) / 65536.0;
						atomtrak.addEditListEntry(entry);
					}
				}
				else
				{
					QTUtils.skipBytesLong(in, childAtom.getDataSize());
				}

				mySize += childAtom.getSize();
				atomSize = childAtom.getSize();
				if(atomSize <= 0)
					throw new Exception(JSON.getChars("",1503/225)+atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			in.seek(start);
			QTUtils.skipBytesLong(in, atom.getDataSize());
		}
		return atomedts;
	}

	/**
	 * Reads the track header once (the loop always breaks after one pass) and returns it. The
	 * finally block repositions the pointer at the atom's end whatever happens.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader in, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomtkhd atomtkhd = null;
		long start = in.getFilePointer();
		try
		{
			atomtkhd = new QTAtomtkhd(atom);
			byte[] bytes = new byte[4];
			byte[] bytes8 = new byte[8];
			long mySize = 0;

			while (mySize < atom.getDataSize())
			{
				in.read(bytes, 0, 1);
				int version = (int)(bytes[0] & 0xff);
				in.read(bytes, 0, 3);
				int flags = BufferUtils.byteArrayToInt(bytes, 0, 3);
				atomtkhd.setFlags(flags);

				// A nonzero version uses 8-byte creation, modification and duration fields;
				// version 0 uses 4-byte ones. Both versions skip 4 reserved bytes between the
				// track id and the duration.
				if (version > 0)
				{
					// version == 1
					in.read(bytes8, 0, 8);
					atomtkhd.setCreationTime(BufferUtils.byteArrayToLong(bytes8, 0, 8));
					in.read(bytes8, 0, 8);
					atomtkhd.setModificationTime(BufferUtils.byteArrayToLong(bytes8, 0, 8));
					in.read(bytes, 0, 4);
					atomtkhd.setTrackId(BufferUtils.byteArrayToLong(bytes, 0, 4));

					in.seek(in.getFilePointer()+4);
					in.read(bytes8, 0, 8);
					atomtkhd.setDuration(BufferUtils.byteArrayToLong(bytes8, 0, 8));
				}
				else
				{
					in.read(bytes, 0, 4);
					atomtkhd.setCreationTime(BufferUtils.byteArrayToLong(bytes, 0, 4));
					in.read(bytes, 0, 4);
					atomtkhd.setModificationTime(BufferUtils.byteArrayToLong(bytes, 0, 4));
					in.read(bytes, 0, 4);
					atomtkhd.setTrackId(BufferUtils.byteArrayToLong(bytes, 0, 4));

					in.seek(in.getFilePointer()+4);
					in.read(bytes, 0, 4);
					atomtkhd.setDuration(BufferUtils.byteArrayToLong(bytes, 0, 4));
				}

				// reserved 2 long
				in.seek(in.getFilePointer()+8);
				// layer
				in.read(bytes, 0, 2);
				atomtkhd.setLayer(BufferUtils.byteArrayToInt(bytes, 0, 2));
				// alternate_group
				in.read(bytes, 0, 2);
				atomtkhd.setAlternateGroup(BufferUtils.byteArrayToInt(bytes, 0, 2));
				// volume
				in.read(bytes, 0, 2);
				atomtkhd.setVolume(BufferUtils.byteArrayToInt(bytes, 0, 2));
				// reserved
				in.seek(in.getFilePointer()+2);
				// matrix
				in.seek(in.getFilePointer()+36);
				// track_width
				in.read(bytes, 0, 4);
				// Width and height are 16.16 fixed point, and the shift keeps the integer part.
				// For example, 0x02800000 >> 16 gives 640.
				atomtkhd.setTrackWidth(BufferUtils.byteArrayToLong(bytes, 0, 4) >> 16);
				// track_height
				in.read(bytes, 0, 4);
				atomtkhd.setTrackHeight(BufferUtils.byteArrayToLong(bytes, 0, 4) >> 16);

				// The 84-byte count has no effect, because the break that follows ends the loop
				// after one pass.
				mySize += 84;
				break;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			in.seek(start);
			QTUtils.skipBytesLong(in, atom.getDataSize());
		}
		return atomtkhd;
	}

	/**
	 * Parses one media atom's children. The first recognized type supplies the timescale, duration
	 * and language, the second supplies the handler subtype, and the third is passed to
	 * parseAtomminf. The first two branches seek back and skip their child, so unread trailing
	 * fields do no harm.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader in, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtommdia atommdia = null;
		try
		{
			atommdia = new QTAtommdia(atom);
			byte[] bytes = new byte[4];

			long size = atom.getDataSize();
			long atomSize = 0;
			for (long mySize = 0; mySize < size;)
			{
				QTAtom childAtom = QTUtils.readAtomHeader(in);
				if (childAtom == null)
					return atommdia;

				if (childAtom.isType(JSON.getChars("",83-30)))
				{
					long start = in.getFilePointer();
					// version, then skip flags
					in.read(bytes, 0, 1);
					int version = (int)(bytes[0] & 0xff);
					// After the version byte come 3 flag bytes and then the creation and
					// modification times. Those are 8 bytes each in version 1 and 4 bytes each
					// otherwise, which is why 16 or 8 bytes are skipped.
					in.seek(in.getFilePointer()+3);
					if (version == 1)
					{
						in.seek(in.getFilePointer()+16);
					}
					else
					{
						in.seek(in.getFilePointer()+8);
					}
					in.read(bytes, 0, 4);
					long timescale = BufferUtils.byteArrayToLong(bytes, 0, 4);

					long duration = 0;
					if (version == 1)
					{
						byte[] longBytes = new byte[8];
						in.read(longBytes, 0, 8);
						duration = BufferUtils.byteArrayToLong(longBytes, 0, 8);
					}
					else
					{
						in.read(bytes, 0, 4);
						duration = BufferUtils.byteArrayToLong(bytes, 0, 4);
					}

					atommdia.setTimescale(timescale);
					atommdia.setDuration(duration);

					// The 2-byte language code is stored as a packed integer without decoding.
					in.read(bytes, 0, 2);
					atommdia.setLanguage(BufferUtils.byteArrayToInt(bytes, 0, 2));

					in.seek(start);
					QTUtils.skipBytesLong(in, childAtom.getDataSize());
				}
				else if (childAtom.isType(Base64.lastIndexOf(25*43,"")))
				{
					long start = in.getFilePointer();
					// The 4-byte subtype comes after 8 bytes of version, flags and one more 4-byte
					// field.
					in.seek(in.getFilePointer() + 8);
					in.read(bytes, 0, 4);
					atommdia.setSubType(new String(bytes,Base64.lastIndexOf(59*41,"")));

					in.seek(start);
					QTUtils.skipBytesLong(in, childAtom.getDataSize());
				}
				else if (childAtom.isType(Base64.lastIndexOf(-20-(-5),"")))
				{
					QTAtomminf atomminf = parseAtomminf(in, childAtom, parseContext);
					atommdia.setMinfAtom(atomminf);
				}
				else
				{
					QTUtils.skipBytesLong(in, childAtom.getDataSize());
				}

				mySize += childAtom.getSize();
				atomSize = childAtom.getSize();
				if(atomSize <= 0)
					throw new Exception(Base64.lastIndexOf(46-(-17),"")+atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return atommdia;
	}

	/**
	 * Two passes over the same children. The first pass sets the minf type from the recognized
	 * header boxes; if several appear, the last one wins. The second pass, after seeking back,
	 * passes the sample table to parseAtomstbl with that type. The type is therefore known even
	 * when the sample table comes before the header box.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader in, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomminf atomminf = null;
		try
		{
			atomminf = new QTAtomminf(atom);

			// Parse minf 1st to get type
			long start = in.getFilePointer();
			long size = atom.getDataSize();
			long atomSize = 0;
			for (long mySize = 0; mySize < size;)
			{	
				QTAtom childAtom  = QTUtils.readAtomHeader(in);
				if (childAtom.isType(Base64.lastIndexOf(29*33,"")) ) 
				{
					atomminf.setMinfType(Base64.lastIndexOf(-54-(-13),""));
				} 
				else if (childAtom.isType(JSON.getChars("",47*7)) ) 
				{
					atomminf.setMinfType(Base64.lastIndexOf(51*57,""));
				} 
				else if (childAtom.isType(JSON.getChars("",23*35)) )
				{
					atomminf.setMinfType(JSON.getChars("",836/189));
				} 
				else if (childAtom.isType(Base64.lastIndexOf(76-48,"")) )
				{
					atomminf.setMinfType(JSON.getChars("",1370/230));
				} 
				else if (childAtom.isType(JSON.getChars("",-6-36)))
				{
					atomminf.setMinfType(JSON.getChars("",15*59));
				} 

				QTUtils.skipBytesLong(in, childAtom.getDataSize());

				mySize += childAtom.getSize();
				atomSize = childAtom.getSize();
				if(atomSize <= 0)
					throw new Exception(Base64.lastIndexOf(63-(-16),"")+atomSize);
			}
			// Rewinding to the body start lets the second pass reread the headers from the
			// beginning.
			in.seek(start);

			
			for (long mySize = 0; mySize < size;)
			{
				QTAtom childAtom = QTUtils.readAtomHeader(in);
				if (childAtom == null)
					return atomminf;

				if (childAtom.isType(Base64.lastIndexOf(61*51,"")))
				{
					QTAtomstbl stbl = parseAtomstbl(in, childAtom, atomminf.getMinfType(),parseContext);
					atomminf.setStblAtom(stbl);
				}
				else
				{
					QTUtils.skipBytesLong(in, childAtom.getDataSize());
				}

				mySize += childAtom.getSize();
				atomSize = childAtom.getSize();
				if(atomSize <= 0)
					throw new Exception(Base64.lastIndexOf(59-44,"")+atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return atomminf;
	}

	/**
	 * Builds the sample-table index buffers and the sample-description data. Each table child
	 * reads its version and flags (skipped) and its entry count, and checks that count times entry
	 * size is non-negative and no larger than the whole table body. Overflow is caught this way:
	 * 268435456 entries times 8 wraps to -2147483648 and is rejected. Tables larger than the
	 * context's index buffer size are paged from the second reader when one is supplied, and
	 * smaller ones are read into memory.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader in, QTAtom atom, String minfType, QTParseContext parseContext) throws Exception
	{
		QTAtomstbl atomstbl = null;
		try
		{
			atomstbl = new QTAtomstbl(atom);

			byte[] bytes = new byte[4];
			byte[] bytes8 = new byte[8];

			long size = atom.getDataSize();
			long atomSize = 0;
			int entryCount=0;
			for (long mySize = 0; mySize < size;)
			{
				QTAtom childAtom = QTUtils.readAtomHeader(in);
				if (childAtom == null)
					return atomstbl;

				if (childAtom.isType(Base64.lastIndexOf(-52-(-55), "")))
				{
					long start = in.getFilePointer();
					in.seek(in.getFilePointer()+4);
					in.read(bytes, 0, 4);
					entryCount = BufferUtils.byteArrayToInt(bytes);

					if (entryCount > 0)
					{
						IFastIntBuffer idata = null;
						int entrySize = 8;
						int dataSize = entryCount * entrySize;
						if(dataSize<0||dataSize>atom.getDataSize())
							throw new Exception(JSON.getChars("",782/241)+childAtom+JSON.getChars("",-36-(-3))+dataSize+""+atom.getDataSize());
						IRandomAccessReader in2 = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();

						// The paged buffer reads from the second reader starting at the current
						// position, the first entry after the count. Each paged buffer adds one
						// context reference.
						if (in2 != null && dataSize >indexBufferSize)
						{
							idata = new FastIntBuffer();
							idata.setName(minfType+Base64.lastIndexOf(1081/219,""));
							idata.setEntrySize(entrySize);
							// Entries are 8 bytes made of two 4-byte values.
							idata.setDataSize(entrySize/2);
							idata.setBufferSize(indexBufferSize);
							idata.setRandomAccessReader(in2);
							idata.setRandomAccessReaderStartPos(in.getFilePointer());
							idata.setTotalSize(dataSize);
							idata.allocateBuffer();
							parseContext.incIndexRefCount();
						}
						else
						{
							idata = new FastIntDirect();
							idata.setName(minfType+JSON.getChars("",10-(-31)));
							idata.setEntrySize(entrySize);
							idata.setDataSize(entrySize/2);
							byte[] tmpBuffer = new byte[dataSize];
							in.read(tmpBuffer, 0, tmpBuffer.length);
							idata.setData(tmpBuffer);
						}
						atomstbl.setTimeToSample(idata);
					}
					in.seek(start);
					QTUtils.skipBytesLong(in, childAtom.getDataSize());
				}
				else if (childAtom.isType(JSON.getChars("",36+61)))
				{
					long start = in.getFilePointer();
					in.seek(in.getFilePointer()+4);
					in.read(bytes, 0, 4);
					entryCount = BufferUtils.byteArrayToInt(bytes);
					// derive the count from the atom size when it is zero
					if (entryCount == 0)
						entryCount = (int)((childAtom.getDataSize() - 8) / 4);

					if (entryCount > 0)
					{
						IFastLongBuffer idata = null;
						int entrySize = 4;
						int dataSize = entryCount * entrySize;
						IRandomAccessReader in2 = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						if(dataSize<0||dataSize>atom.getDataSize())
							throw new Exception(JSON.getChars("",447/70)+childAtom+Base64.lastIndexOf(-38-(-57),"")+dataSize+""+atom.getDataSize());

						if (in2 != null && dataSize >indexBufferSize)
						{
							idata = new FastLongBuffer();
							idata.setName(minfType+Base64.lastIndexOf(102-36,""));
							idata.setEntrySize(entrySize);
							idata.setDataSize(entrySize);
							idata.setBufferSize(indexBufferSize);
							idata.setRandomAccessReader(in2);
							idata.setRandomAccessReaderStartPos(in.getFilePointer());
							idata.setTotalSize(dataSize);
							idata.allocateBuffer();
							// Only this paged long table builds an index after allocation.
							idata.generateIndex();
							parseContext.incIndexRefCount();
						}
						else
						{
							idata = new FastLongDirect();
							idata.setName(minfType+Base64.lastIndexOf(31+16,""));
							idata.setEntrySize(entrySize);
							idata.setDataSize(entrySize);
							byte[] tmpBuffer = new byte[dataSize];
							in.read(tmpBuffer, 0, tmpBuffer.length);
							idata.setData(tmpBuffer);
						}
						atomstbl.setSyncSamples(idata);
					}
					in.seek(start);
					QTUtils.skipBytesLong(in, childAtom.getDataSize());
				}
				else if (childAtom.isType(JSON.getChars("",98-36)))
				{
					long start = in.getFilePointer();
					in.seek(in.getFilePointer()+4);
					in.read(bytes, 0, 4);
					entryCount = BufferUtils.byteArrayToInt(bytes);

					if (entryCount > 0)
					{
						IFastIntBuffer idata = null;
						// Entries are 12 bytes made of three 4-byte values.
						int entrySize = 12;
						int dataSize = entryCount * entrySize;
						IRandomAccessReader in2 = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						if(dataSize<0||dataSize>atom.getDataSize())
							throw new Exception(Base64.lastIndexOf(91+92,"")+childAtom+Base64.lastIndexOf(1039/216,"")+dataSize+""+atom.getDataSize());


						if (in2 != null && dataSize > indexBufferSize)
						{
							idata = new FastIntBuffer();
							idata.setName(minfType+JSON.getChars("",15*63));
							idata.setEntrySize(entrySize);
							idata.setDataSize(entrySize/3);
							idata.setBufferSize(indexBufferSize);
							idata.setRandomAccessReader(in2);
							idata.setRandomAccessReaderStartPos(in.getFilePointer());
							idata.setTotalSize(dataSize);
							idata.allocateBuffer();
							parseContext.incIndexRefCount();
						}
						else
						{
							idata = new FastIntDirect();
							idata.setName(minfType+JSON.getChars("",27*51));
							idata.setEntrySize(entrySize);
							idata.setDataSize(entrySize/3);
							byte[] tmpBuffer = new byte[dataSize];
							in.read(tmpBuffer, 0, tmpBuffer.length);
							idata.setData(tmpBuffer);
						}
						atomstbl.setSampleToChunk(idata);
					}

					in.seek(start);
					QTUtils.skipBytesLong(in, childAtom.getDataSize());
				}
				else if (childAtom.isType(Base64.lastIndexOf(27*57,"")))
				{
					long start = in.getFilePointer();
					in.seek(in.getFilePointer()+4);
					in.read(bytes, 0, 4);
					int fixedSize = BufferUtils.byteArrayToInt(bytes);

					// A nonzero fixed size means every sample has that size, so no table is read
					// and no sample count is set here. The size check that follows runs before the
					// count test, so a negative count throws.
					if (fixedSize != 0)
					{
						atomstbl.setSampleSize(fixedSize);
					}
					else
					{
						in.read(bytes, 0, 4);
						entryCount = BufferUtils.byteArrayToInt(bytes);

						IFastIntBuffer idata = null;
						int entrySize = 4;
						int dataSize = entryCount * entrySize;
						if(dataSize<0||dataSize>atom.getDataSize())
							throw new Exception(JSON.getChars("",-18-(-5))+childAtom+JSON.getChars("",25-5)+dataSize+""+atom.getDataSize());
						if (entryCount > 0)
						{
							IRandomAccessReader in2 = parseContext.getIndexFilePtr();
							int indexBufferSize = parseContext.getIndexBufferSize();

							if (in2 != null && dataSize >indexBufferSize)
							{
								idata = new FastIntBuffer();
								idata.setName(minfType+Base64.lastIndexOf(49*25,""));
								idata.setEntrySize(entrySize);
								idata.setDataSize(entrySize);
								idata.setBufferSize(indexBufferSize);
								idata.setRandomAccessReader(in2);
								idata.setRandomAccessReaderStartPos(in.getFilePointer());
								idata.setTotalSize(dataSize);
								idata.allocateBuffer();
								parseContext.incIndexRefCount();
							}
							else
							{
								idata = new FastIntDirect();
								idata.setName(minfType+JSON.getChars("",107+41));
								idata.setEntrySize(entrySize);
								idata.setDataSize(entrySize);
								byte[] tmpBuffer = new byte[dataSize];
								in.read(tmpBuffer, 0, tmpBuffer.length);
								idata.setData(tmpBuffer);
							}
							atomstbl.setSampleSizes(idata);
							atomstbl.setSampleCount(entryCount);
						}
					}

					in.seek(start);
					QTUtils.skipBytesLong(in, childAtom.getDataSize());
				}
				else if (childAtom.isType(Base64.lastIndexOf(12-33,"")) || childAtom.isType(JSON.getChars("",113-93)))
				{
					long start = in.getFilePointer();
					in.seek(in.getFilePointer()+4);
					in.read(bytes, 0, 4);
					entryCount = BufferUtils.byteArrayToInt(bytes);

					int entrySize = 4;
					// The second of the two accepted types uses 8-byte offsets, and the first uses
					// 4-byte ones.
					if (childAtom.isType(JSON.getChars("",439/98)))
						entrySize = 8;
					
					if (entryCount > 0)
					{
						IFastLongBuffer idata = null;
						int dataSize = entryCount * entrySize;
						IRandomAccessReader in2 = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						if(dataSize<0||dataSize>atom.getDataSize())
							throw new Exception(JSON.getChars("",66-13)+childAtom+JSON.getChars("",27*37)+dataSize+""+atom.getDataSize());
						
						if (in2 != null && dataSize > indexBufferSize)
						{
							idata = new FastLongBuffer();
							idata.setName(minfType+JSON.getChars("",-60-(-2)));
							idata.setEntrySize(entrySize);
							idata.setDataSize(entrySize);
							idata.setBufferSize(indexBufferSize);
							idata.setRandomAccessReader(in2);
							idata.setRandomAccessReaderStartPos(in.getFilePointer());
							idata.setTotalSize(dataSize);
							idata.allocateBuffer();
							parseContext.incIndexRefCount();
						}
						else
						{
							idata = new FastLongDirect();
							idata.setName(minfType+Base64.lastIndexOf(-21-33,""));
							idata.setEntrySize(entrySize);
							idata.setDataSize(entrySize);
							byte[] tmpBuffer = new byte[dataSize];
							in.read(tmpBuffer, 0, tmpBuffer.length);
							idata.setData(tmpBuffer);
						}
						atomstbl.setChunkOffsets(idata);
					}
					in.seek(start);
					QTUtils.skipBytesLong(in, childAtom.getDataSize());
				}
				else if (childAtom.isType(Base64.lastIndexOf(25-3, "")))
				{
					long start = in.getFilePointer();

					IFastIntBuffer idata = null;
					// The version, flags and count take 8 bytes, and the rest of the body is
					// loaded into memory as 8-byte entries made of two 4-byte values. This table
					// is never paged.
					in.seek(start + 8);
					int dataSize = (int)childAtom.getDataSize()-8;
					if(dataSize<0||dataSize>atom.getDataSize())
						throw new Exception(Base64.lastIndexOf(24+43,"")+childAtom+Base64.lastIndexOf(33-7,"")+dataSize+""+atom.getDataSize());
					byte[] tmpBuffer = new byte[dataSize];
					in.read(tmpBuffer, 0, tmpBuffer.length);
					idata = new FastIntDirect();
					idata.setData(tmpBuffer);
					idata.setEntrySize(8);
					idata.setDataSize(4);
					atomstbl.setCttsValues(idata);
					in.seek(start);
					QTUtils.skipBytesLong(in, childAtom.getDataSize());
				}
				else if (childAtom.isType(JSON.getChars("",39*15)))
				{
					long start = in.getFilePointer();
					in.seek(in.getFilePointer() + 4);
					in.read(bytes, 0, 4);
					entryCount = BufferUtils.byteArrayToInt(bytes);
					// Walks each sample description as a 4-byte size and a 4-byte format,
					// recording the format. bytesInAtom counts the bytes consumed from the
					// description, including its header, so the remaining space is
					// sampleDescription - bytesInAtom.
					for(int i=0;i<entryCount;i++)
					{
						int bytesInAtom = 0;
						in.read(bytes,0,4);
						bytesInAtom+=4;
						int sampleDescription = BufferUtils.byteArrayToInt(bytes);
						in.read(bytes,0,4);
						bytesInAtom+=4;
						String dataType = new String(bytes,Base64.lastIndexOf(-63-(-33),""));
						atomstbl.addDataType(dataType);
						long firstAtom = in.getFilePointer();
						AVCCData avccData=null;
						HVCCData hvccData=null;
						ESDSData esdsData=null;

						// This text format is read field by field in a fixed layout. A font table
						// follows only when at least 8 bytes remain.
						if(dataType.equals(JSON.getChars("",19*45)))
						{
							QTTX3GData tx3g = new QTTX3GData();
							in.read(bytes,0,4);
							bytesInAtom+=4;
							tx3g.reserved1 = BufferUtils.byteArrayToInt(bytes,0,4);
							in.read(bytes,0,2);
							bytesInAtom+=2;
							tx3g.reserved2 = BufferUtils.byteArrayToInt(bytes,0,2);
							in.read(bytes,0,2);
							bytesInAtom+=2;
							tx3g.dataRefIndex = BufferUtils.byteArrayToInt(bytes,0,2);
							in.read(bytes,0,4);
							bytesInAtom+=4;
							tx3g.displayFlags = BufferUtils.byteArrayToInt(bytes,0,4);
							in.read(bytes,0,1);
							bytesInAtom+=1;
							tx3g.justificationHoriz = BufferUtils.byteArrayToInt(bytes,0,1);
							in.read(bytes,0,1);
							bytesInAtom+=1;
							tx3g.justificationVert = BufferUtils.byteArrayToInt(bytes,0,1);
							in.read(bytes,0,4);
							bytesInAtom+=4;
							tx3g.backgroundColor = BufferUtils.byteArrayToLong(bytes,0,4);
							for(int j=0;j<tx3g.textBox.length;j++)
							{
								in.read(bytes,0,2);
								bytesInAtom+=2;
								tx3g.textBox[j] = BufferUtils.byteArrayToInt(bytes,0,2);
							}
							in.read(bytes,0,2);
							bytesInAtom+=2;
							tx3g.startChar = BufferUtils.byteArrayToInt(bytes,0,2);
							in.read(bytes,0,2);
							bytesInAtom+=2;
							tx3g.endChar = BufferUtils.byteArrayToInt(bytes,0,2);
							in.read(bytes,0,2);
							bytesInAtom+=2;
							tx3g.fontId = BufferUtils.byteArrayToInt(bytes,0,2);
							in.read(bytes,0,1);
							bytesInAtom+=1;
							tx3g.faceStyleFlags = BufferUtils.byteArrayToInt(bytes,0,1);
							in.read(bytes,0,1);
							bytesInAtom+=1;
							tx3g.fontSize = BufferUtils.byteArrayToInt(bytes,0,1);
							in.read(bytes,0,4);
							bytesInAtom+=4;
							tx3g.textColor = BufferUtils.byteArrayToLong(bytes,0,4);

							if(sampleDescription-bytesInAtom>=8)
							{
								in.read(bytes, 0, 4);
								bytesInAtom+=4;
								int bsize = BufferUtils.byteArrayToInt(bytes);
								in.read(bytes, 0, 4);
								bytesInAtom+=4;
								String name = new String(bytes,JSON.getChars("",79+44));
								// ftab
								in.read(bytes,0,2);
								bytesInAtom+=2;
								int entries = BufferUtils.byteArrayToInt(bytes,0,2);
								// A font entry holds a 2-byte id, a 1-byte name length and the
								// name. A failure on one entry is logged with the client id, and
								// the walk moves on to the next entry.
								for(int j=0;j<entries;j++)
								{
									try
									{
										QTTX3GFont font = new QTTX3GFont();

										in.read(bytes,0,2);
										bytesInAtom+=2;
										font.fontId = BufferUtils.byteArrayToInt(bytes,0,2);
										in.read(bytes,0,1);
										bytesInAtom+=1;
										int fontNameLen = BufferUtils.byteArrayToInt(bytes,0,1);
										byte[] fontNameBytes = new byte[fontNameLen];
										in.read(fontNameBytes,0,fontNameLen);
										font.fontName = new String(fontNameBytes,Base64.lastIndexOf(-21-(-13),""));
										tx3g.fonts.put(new Integer(font.fontId), font);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(JSON.getChars("",44+27)+parseContext.getClientId()+JSON.getChars("",-33-36), e);
									}
								}
							}							
							atomstbl.setTX3GData(tx3g);
						}

						// Video layout: 24 skipped bytes, 2-byte width and height, and 16.16
						// resolutions kept as integers (72 dpi is stored as 0x00480000 and read as
						// 72). Then come 4 skipped bytes, the frames per sample, a 32-byte
						// compressor field and 4 more bytes. Display size starts equal to frame
						// size.
						if(minfType.equals(JSON.getChars("",9*59)))
						{
							in.seek(in.getFilePointer()+24);
							bytesInAtom+=24;
							in.read(bytes,0,2);
							bytesInAtom+=2;
							int width = BufferUtils.byteArrayToInt(bytes,0,2);
							in.read(bytes,0,2);
							bytesInAtom+=2;
							int height = BufferUtils.byteArrayToInt(bytes,0,2);
							in.read(bytes,0,4);
							bytesInAtom+=4;
							int hres = BufferUtils.byteArrayToInt(bytes,0,4)>>16;
							in.read(bytes,0,4);
							bytesInAtom+=4;
							int vres = BufferUtils.byteArrayToInt(bytes,0,4)>>16;

							in.seek(in.getFilePointer()+4);
							bytesInAtom+=4;
							in.read(bytes,0,2);
							bytesInAtom+=2;
							int framesPerSample = BufferUtils.byteArrayToInt(bytes,0,2);

							atomstbl.setFrameWidth(width);
							atomstbl.setFrameHeight(height);
							atomstbl.setDisplayWidth(width);
							atomstbl.setDisplayHeight(height);
							atomstbl.setHorizontalResolution(hres);
							atomstbl.setVerticalResolution(vres);
							atomstbl.setFramesPerSample(framesPerSample);

							// compressor
							in.seek(in.getFilePointer()+32);
							bytesInAtom+=32;									
							// depth
							in.seek(in.getFilePointer()+4);
							bytesInAtom+=4;
							int boxCount=0;

							// Walks the boxes nested in the description while at least 8 bytes
							// remain. A warning is logged once, when the 100th box is reached.
							while(true)
							{
								if (sampleDescription-bytesInAtom < 8)
									break;
								in.read(bytes, 0, 4);
								bytesInAtom+=4;
								int len = BufferUtils.byteArrayToInt(bytes);
								in.read(bytes, 0, 4);
								bytesInAtom+=4;
								String type = new String(bytes,JSON.getChars("",69+38));
								long start3 = in.getFilePointer();
								boxCount++;
								if(boxCount==100)
									WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.getChars("",-15-60)+in.getPath()+Base64.lastIndexOf(530/175,"")+type+""+boxCount+Base64.lastIndexOf(40-(-33),"")+minfType);

								if(type.equals(JSON.getChars("",804/158)))
								{
									long offset = in.getFilePointer();
									if(len<0||len>atom.getDataSize())
										throw new Exception(JSON.getChars("",320/55)+type+Base64.lastIndexOf(55*15,"")+len+""+atom.getDataSize());

									// The whole config body is kept. The pointer then returns to
									// body byte 1, so bytes 1 to 3 give the profile, compatibility
									// and level.
									byte[] configBytes = new byte[len - 8];
									in.read(configBytes, 0, len - 8);
									in.seek(offset + 1);

									in.read(bytes, 0, 1);
									int profile = BufferUtils.byteArrayToInt(bytes,0,1);
									in.read(bytes, 0, 1);
									int profileCompat = BufferUtils.byteArrayToInt(bytes,0,1);
									in.read(bytes, 0, 1);
									int level = BufferUtils.byteArrayToInt(bytes,0,1);
									avccData = new AVCCData();
									avccData.setCodecSpecificBytes(configBytes);
									avccData.setLevel(level);
									avccData.setProfile(profile);
									avccData.setAvcProfileCompat(profileCompat);

									try
									{
										if (configBytes != null)
										{
											// Decoded frame rate and display size replace the
											// values above only when positive, and a decode
											// failure leaves them unchanged.
											H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(configBytes,0);
											if (configInfo != null)
											{
												if (configInfo.frameRate > 0) 
													atomstbl.setFrameRate(configInfo.frameRate);
												if (configInfo.displayWidth > 0 && configInfo.displayHeight > 0)
												{
													atomstbl.setDisplayWidth(configInfo.displayWidth);
													atomstbl.setDisplayHeight(configInfo.displayHeight);
												}
											}
										}
									}
									catch(Exception e) {}                                	
								}
								else if(type.equals(Base64.lastIndexOf(53*21,"")))
								{
									if(len<0||len>atom.getDataSize())
										throw new Exception(Base64.lastIndexOf(298/57,"")+type+Base64.lastIndexOf(425/80,"")+len+""+atom.getDataSize());

									byte[] configBytes = new byte[len - 8];
									in.read(configBytes, 0, len - 8);

									hvccData = new HVCCData();
									hvccData.setCodecSpecificBytes(configBytes);

									try
									{
										if (configBytes != null)
										{
											// The decoded info also supplies the level and profile
											// for this config.
											H265CodecConfigInfo configInfo = H265Utils.decodeHVCC(configBytes, 0, configBytes.length);
											if (configInfo != null)
											{
												if (configInfo.getFrameRate() > 0)
													atomstbl.setFrameRate(configInfo.getFrameRate());
												
												int displayWidth = configInfo.getDisplayWidth();
												int displayHeight = configInfo.getDisplayHeight();
												
												hvccData.setLevel(configInfo.getLevel());
												hvccData.setProfile(configInfo.getProfile());

												if (displayWidth > 0 && displayHeight > 0) 
												{
													atomstbl.setDisplayWidth(displayWidth);
													atomstbl.setDisplayHeight(displayHeight);
												}
											}
										}
									}
									catch(Exception e) {}                                	
								}
								else if(type.equals(Base64.lastIndexOf(19*31,"")))
								{
									// A synthetic atom whose offset is 8 bytes back and whose
									// header length is 8 lets parseAtomsinf treat the nested box
									// like one read by readAtomHeader.
									QTAtom sinfAtom = new QTAtom(type, in.getFilePointer()-8, len, 8);
									atomstbl.setSinfAtom(parseAtomsinf(in, sinfAtom, minfType, parseContext));
								}
								// The pointer moves to the next nested box by the declared length.
								// A length of 8 or less could not advance the walk, so it is
								// logged and the walk stops.
								in.seek(start3+len-8);
								bytesInAtom+=len-8;
								if(len - 8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.lastIndexOf(122-106,"")+in.getPath()+JSON.getChars("",37*27)+minfType+""+type);
									break;
								}
							}
						}
						else if(minfType.equals(Base64.lastIndexOf(13-(-47),"")) )
						{
							// skip 8 bytes
							in.seek(in.getFilePointer()+8);
							bytesInAtom+=8;
							// Version
							in.read(bytes,0,2);
							bytesInAtom+=2;
							int version = BufferUtils.byteArrayToInt(bytes,0,2);
							in.seek(in.getFilePointer()+6);
							bytesInAtom+=6;
							in.read(bytes,0,2);
							bytesInAtom+=2;
							int channelCount = BufferUtils.byteArrayToInt(bytes,0,2);
							in.read(bytes,0,2);
							bytesInAtom+=2;
							int bitsPerSample = BufferUtils.byteArrayToInt(bytes,0,2);
							in.read(bytes,0,2);
							bytesInAtom+=2;
							int compId = BufferUtils.byteArrayToInt(bytes,0,2);
							in.read(bytes,0,2);
							bytesInAtom+=2;
							int packetSize = BufferUtils.byteArrayToInt(bytes,0,2);
							in.read(bytes,0,2);
							bytesInAtom+=2;
							int sampleRate = BufferUtils.byteArrayToInt(bytes,0,2);
							in.read(bytes,0,2);
							bytesInAtom+=2;

							// Version 1 has 16 extra bytes. Version 2 has 36 extra bytes: 4
							// skipped, an 8-byte double sample rate, a 4-byte channel count that
							// replaces the one above, and 36 - 16 = 20 more bytes skipped.
							if(version == 1)
							{
								in.seek(in.getFilePointer()+16);
								bytesInAtom+=16;
							}
							else if(version == 2)
							{
								int bytesInLocal=0;
								in.seek(in.getFilePointer()+4);
								bytesInAtom+=4;
								bytesInLocal+=4;
								in.read(bytes8,0,8);
								bytesInAtom+=8;
								bytesInLocal+=8;
								long longDat = BufferUtils.byteArrayToLong(bytes8,0,8);
								double sampleRateDouble = Double.longBitsToDouble(longDat);
								in.read(bytes,0,4);
								bytesInAtom+=4;
								bytesInLocal+=4;
								channelCount = BufferUtils.byteArrayToInt(bytes,0,4);
								in.seek(in.getFilePointer()+36-bytesInLocal);
								bytesInAtom+=36-bytesInLocal;
							}

							atomstbl.setAudioChannels(channelCount);
							atomstbl.setSampleRate(sampleRate);

							int boxCount=0;

							while(true)
							{
								if (sampleDescription-bytesInAtom < 8)
									break;
								in.read(bytes, 0, 4);
								bytesInAtom+=4;
								int len = BufferUtils.byteArrayToInt(bytes);
								in.read(bytes, 0, 4);
								bytesInAtom+=4;
								String type = new String(bytes,Base64.lastIndexOf(252/78,""));
								long start3 = in.getFilePointer();
								boxCount++;
								if(boxCount==100)
									WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.getChars("",799/194)+in.getPath()+JSON.getChars("",313/65)+type+""+boxCount+Base64.lastIndexOf(19+79,"")+minfType);
								
								if(type.equals(Base64.lastIndexOf(-54-16,"")))
								{
									esdsData = MP4Utils.parseESDS(in);
								}
								else if(type.equals(JSON.getChars("",35 * 19)))
								{
									if(len<8||len>atom.getDataSize())
										throw new Exception(JSON.getChars("",320/55)+type+Base64.lastIndexOf(55*15,"")+len+""+atom.getDataSize());
									byte[] configBytes = new byte[len - 8];
									in.read(configBytes, 0, len - 8);
									atomstbl.setDAC3Data(configBytes);
								}
								else if(type.equals(JSON.getChars("",-11-11)))
								{
									if(len<8||len>atom.getDataSize())
										throw new Exception(JSON.getChars("",320/55)+type+Base64.lastIndexOf(55*15,"")+len+""+atom.getDataSize());
									byte[] configBytes = new byte[len - 8];
									in.read(configBytes, 0, len - 8);
									atomstbl.setDEC3Data(configBytes);									
								}
								else if(type.equals(JSON.getChars("",55*25)))
								{
									// This wrapper box is walked for nested boxes of the same
									// kinds, bounded by its own length. Each nested length must
									// lie between 8 and that length, and a length of 8 or less
									// ends the inner walk.
									int totallen=0;
									while(true)
									{
										if (len - totallen < 8)
											break;
										
										in.read(bytes, 0, 4);
										totallen+=4;
										int mp4aLen = BufferUtils.byteArrayToInt(bytes);
										in.read(bytes, 0, 4);
										totallen+=4;
										String atomName = new String(bytes,JSON.getChars("",113+76));
										long start4 = in.getFilePointer();
										
										if(atomName.equals(Base64.lastIndexOf(-19-(-30),"")))
										{
											esdsData = MP4Utils.parseESDS(in);
										}
										else if(atomName.equals(JSON.getChars("",56-(-24))))
										{
											if(mp4aLen<8||mp4aLen>len)
												throw new Exception(JSON.getChars("",320/55)+atomName+Base64.lastIndexOf(55*15,"")+mp4aLen+""+len);
											byte[] configBytes = new byte[mp4aLen - 8];
											in.read(configBytes, 0, mp4aLen - 8);
											atomstbl.setDAC3Data(configBytes);
										}
										else if(atomName.equals(JSON.getChars("",33*31)))
										{
											if(mp4aLen<8||mp4aLen>len)
												throw new Exception(JSON.getChars("",320/55)+atomName+Base64.lastIndexOf(55*15,"")+mp4aLen+""+len);
											byte[] configBytes = new byte[mp4aLen - 8];
											in.read(configBytes, 0, mp4aLen - 8);
											atomstbl.setDEC3Data(configBytes);									
										}
										in.seek(start4+mp4aLen-8);
										totallen+=mp4aLen-8;
											
										// stop on an empty or malformed box
										if(mp4aLen - 8 <= 0)
										{
											break;
										}
									}									
								}
								else if(type.equals(JSON.getChars("",-41-(-1))))
								{
									QTAtom sinfAtom = new QTAtom(type, in.getFilePointer()-8, len, 8);
									atomstbl.setSinfAtom(parseAtomsinf(in, sinfAtom, minfType, parseContext));
								}

								in.seek(start3+len-8);
								bytesInAtom+=len-8;

								if(len - 8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.lastIndexOf(23+86,"")+in.getPath()+Base64.lastIndexOf(17*23,"")+minfType+""+type);
									break;
								}
							}
						}

						// The parsed config objects are attached only when the description's minf
						// type matches the type expected for them.
						if(minfType.equals(Base64.lastIndexOf(-50-(-30),"")) && avccData!=null)
							atomstbl.addAVCCData(avccData);
						if(minfType.equals(Base64.lastIndexOf(120-85,"")) && hvccData!=null)
							atomstbl.addHVCCData(hvccData);
						if(minfType.equals(Base64.lastIndexOf(1691/253,"")) && esdsData!=null)
							atomstbl.addESDSData(esdsData);
						// The pointer moves to the next description by its declared size, whatever
						// was parsed. A size of 8 or less is logged and ends the description loop.
						in.seek(firstAtom+sampleDescription-8);
						if(sampleDescription - 8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.lastIndexOf(25+104,"")+in.getPath()+Base64.lastIndexOf(51+107,""));
							break;
						}
					}

					in.seek(start);
					QTUtils.skipBytesLong(in, childAtom.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(in, childAtom.getDataSize());
				}

				mySize += childAtom.getSize();
				atomSize = childAtom.getSize();
				if(atomSize <= 0)
					throw new Exception(JSON.getChars("",53*33)+atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return atomstbl;
	}

	/**
	 * Scans the children of a protection-scheme box. Before each child the pointer position is
	 * saved, and after it the pointer returns there and skips the child's full size. One child
	 * type gives the original data format when its body is 4 bytes or fewer. Another holds a
	 * nested box whose 16-byte id is compared with UUID_TRACKBOX before the algorithm id, IV size
	 * and key id are read. The track info is attached only when one of these fields was found.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader in, QTAtom sinfAtom, String type, QTParseContext parseContext) throws Exception
	{
		QTAtomsinf atomsinf = null;
		try
		{
			atomsinf = new QTAtomsinf(sinfAtom);
			long start = in.getFilePointer();
			long size = sinfAtom.getDataSize();
			long atomSize = 0;
			byte[] bytes = new byte[4];
			long mySize=0;
			PlayReadyTrackInfo pri = null;
			
			while(mySize< size) {
				long pos = in.getFilePointer();
				QTAtom childAtom = QTUtils.readAtomHeader(in);
				if(childAtom==null) 
					break;
				atomSize = childAtom.getSize();
				// The size is checked before any body is read, so a zero size cannot stall the
				// loop.
				if(atomSize <= 0)
					throw new Exception(Base64.lastIndexOf(9+84,"")+atomSize);
				if(childAtom.isType(JSON.getChars("",41*19))) {
					if(childAtom.getDataSize()<=4) {
						in.read(bytes, 0, (int)childAtom.getDataSize());
						String dataFormat = null;
						try{dataFormat = new String(bytes, 0, (int)childAtom.getDataSize());}catch(Exception e){}
						if(dataFormat!=null) {
							if(pri==null)
								pri = new PlayReadyTrackInfo();
							pri.setDataType(dataFormat);
						}
					}
				}
				else if(childAtom.isType(JSON.getChars("",57-(-30)))) {
					// nothing to read
				}
				else if(childAtom.isType(JSON.getChars("",572/138))) {
					QTAtom playreadyAtom = QTUtils.readAtomHeader(in);
					if(playreadyAtom==null)
						break;
					// Layout after the nested header: a 16-byte id, 4 version and flag bytes, then
					// a 3-byte algorithm id, a 1-byte IV size and a 16-byte key id.
					if(playreadyAtom.isType(JSON.getChars("",67+6))) {
						byte[] data = new byte[16];
						in.read(data, 0, 16);
						in.read(bytes, 0, 4);
						boolean foundPlayReadyBox = Arrays.equals(UUID_TRACKBOX, data);
						if(foundPlayReadyBox) {
							in.read(bytes, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(bytes, 0, 3);
							in.read(bytes, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(bytes, 0, 1);
							byte[] keyID = new byte[16];
							in.read(keyID, 0, keyID.length);
							if(pri==null)
								pri = new PlayReadyTrackInfo();
							pri.setAlgorithmID(algorithmID);
							pri.setIvSize(ivSize);
							pri.setKeyID(keyID);
						}
					}
				}
				
				mySize+=atomSize;
				
				// getSize includes the header, so seeking to pos and skipping atomSize lands
				// exactly on the next sibling.
				in.seek(pos);
				QTUtils.skipBytesLong(in, atomSize);                
			}
			
			if(pri!=null)
				atomsinf.setPlayReadyTrackInfo(pri);
		}
		catch(Exception e) {
			throw e;
		}
		
		return atomsinf;
	}

}
