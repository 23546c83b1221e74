/*
 * Builds QuickTime-style atom trees in a RandomAccessFile, both for a new recording and for
 * appending to an existing file. Each writer reserves an eight-byte header with startAtom, writes
 * the payload, and then has stopAtom fill in the size and type. Container atoms that stay open
 * across calls (opened by writeStartMDAT, writeStartMOOV, writeStartTRAK and the levels inside)
 * keep their payload start on the context's start-location stack, so every writeStartX needs its
 * matching writeStopX, in reverse order. For append, loadForAppend copies the old movie atom into
 * a second file, truncates the first file at the end of its media data, and parses the copy in an
 * open pass; flushForAppend later runs a close pass over each copied track. The new movie atom's
 * tables are then written as old-file blocks followed by blocks for the new samples.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterUtils 
{
	/**
	 * Pass selectors for the loadForAppendParse methods. loadForAppend runs PARSETEMP_OPEN, which
	 * reads headers, handler type, sample descriptions and the STTS and STSC tables.
	 * flushForAppend runs PARSETEMP_CLOSE, which registers the STSS, STSZ, CTTS and STCO tables.
	 */
	public final static int PARSETEMP_OPEN = 0;
	public final static int PARSETEMP_CLOSE = 1;
	
	/**
	 * 4096 * 12 = 49,152 bytes, exactly 4096 twelve-byte STSC entries, which is the batch
	 * loadForAppendParseSTBL reads at once; loadForAppend also copies the movie atom in chunks of
	 * this size.
	 */
	public final static int MOOVCOPYBUFFERSIZE = 4096 * 12;
	
	
	//********************************************************************//
	//ATOMS UTILS
	//********************************************************************//
	
	public static void stopAtom(RandomAccessFile file, QTWriterContext context, String fourcc, long length)
	{
		try
		{
			// The parameter arrives as the payload start returned by startAtom, and subtracting it
			// from the current position turns it into the payload length: a start of 1,000 and a
			// pointer of 1,250 give 250 and an atom size of 258.
			length = file.getFilePointer() - length;

			// The context's shared work buffer receives the header bytes; it is overwritten here
			// and must hold at least 16 bytes for the 64-bit path.
			byte[] byteArray = context.getWorkBuffer();
			long atomSize = length + 8;
			// A size above 0xffffffff cannot go in the 32-bit size field, so the header has to
			// grow to 16 bytes (size field 1, type, then a 64-bit size). The extra eight bytes are
			// taken from the atom just in front; a payload of 5,000,000,000 bytes gives
			// 5,000,000,008 and takes this path.
			if (atomSize > 0xffffffffL)
			{
				//read the type of the atom in front of this one, it is overwritten by a 64bit header
				file.seek(file.getFilePointer() - length - 16 + 4);
				// Pointer minus length is the payload start, so -16+4 lands on the type field of
				// an eight-byte atom lying right before the placeholder. writeNewFileHeader writes
				// the empty atom from writeAtomWIDE directly ahead of the atom opened by
				// writeStartMDAT, so that is the atom read here.
				byte[] typeBuff = new byte[4];
				file.read(typeBuff, 0, 4);
				// If decoding the four bytes throws, type keeps this default value, because the
				// exception is swallowed.
				String type = JSON.getChars("", 194 / 41);
				try
				{
					type = new String(typeBuff, Base64.lastIndexOf(473 / 155, ""));
				}
				catch(Exception eChar){}
				
				// After the four-byte read the pointer sits at payload start minus 8; stepping
				// back 8 more reaches payload start minus 16, the first byte of the preceding
				// atom, where a 16-byte header will begin.
				file.seek(file.getFilePointer() - 8);
				
				// Only a preceding atom whose type equals one of the two accepted values is
				// overwritten. For any other type the placeholder header is left as it is, the
				// pointer moves to the end of the payload, and a warning names the type.
				if (type.equals(Base64.lastIndexOf(284 / 44, "")) || type.equals(Base64.lastIndexOf(665 / 166, "")))
				{
					BufferUtils.intToByteArray(1, byteArray, 0, 4);
					System.arraycopy(fourcc.getBytes(), 0, byteArray, 4, 4);
					// The 64-bit size counts the 16-byte header plus the payload: 5,000,000,000 +
					// 16.
					BufferUtils.longToByteArray(length + 16, byteArray, 8, 8);

					file.write(byteArray, 0, 16);
					// From just after the 16-byte header, skipping length bytes returns the
					// pointer to the end of the payload, so the caller keeps writing where it left
					// off.
					file.seek(file.getFilePointer() + length);
				}
				else
				{
					// From payload start minus 16, moving length + 16 bytes lands back at the end
					// of the payload.
					file.seek(file.getFilePointer() + length + 16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(779 / 186, "")+context.getOutPath()+Base64.lastIndexOf(523 / 160, "")+type);
				}
			}
			else
			{
				// Usual case: step back to the eight-byte placeholder, write the 32-bit size and
				// the type, then jump back over the payload.
				file.seek(file.getFilePointer() - length - 8);

				// atomSize is at most 0xffffffff here; values above 0x7fffffff turn negative as an
				// int but keep the same four bytes.
				BufferUtils.intToByteArray((int) atomSize, byteArray, 0, 4);
				System.arraycopy(fourcc.getBytes(), 0, byteArray, 4, 4);

				file.write(byteArray, 0, 8);
				file.seek(file.getFilePointer() + length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 39 * 9)+context.getOutPath()+JSON.getChars("", 1439 / 219), e);
		}
	}
	
	public static long startAtom(RandomAccessFile file, QTWriterContext context)
	{
		// Stays 0 if the write below throws, so a failed start returns 0 instead of a payload
		// position.
		long length = 0;
		try
		{
			// Eight zero bytes reserve the header that stopAtom later fills with the size and
			// type.
			file.writeLong(0);
			length = file.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 16 - -20)+context.getOutPath()+Base64.lastIndexOf(441 / 81, ""), e);
		}
		// The returned position is the payload start; stopAtom uses it both to measure the payload
		// and to find the placeholder eight bytes earlier.
		return length;
	}

	//********************************************************************//
	//writeAtomFTYP
	//********************************************************************//
	public static void writeAtomFTYP(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			// The payload is the major brand's characters, its version as a four-byte integer,
			// then each compatible brand's characters in array order.
			long length = startAtom(file, context);
			file.write(context.getMajorBrand().getBytes());
			file.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
			String[] compatibleBrands = context.getCompatibleBrands();
			for(int i=0; i<compatibleBrands.length; i++)
				file.write(compatibleBrands[i].getBytes());
			stopAtom(file, context, Base64.lastIndexOf(51 * 37, ""), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 38 - -60)+context.getOutPath()+Base64.lastIndexOf(-19 - 41, ""), e);
		}
	}

	//********************************************************************//
	//writeAtomWIDE
	//********************************************************************//
	public static void writeAtomWIDE(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			// Closing right after opening gives an atom of exactly eight bytes with no payload.
			// writeNewFileHeader writes it between the brand atom and the media-data start, so it
			// is the atom that the 64-bit path of stopAtom reads and may overwrite.
			long length = startAtom(file, context);
			stopAtom(file, context, JSON.getChars("", 498 / 129), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", -32 - -60)+context.getOutPath()+JSON.getChars("", 49 - 48), e);
		}
	}

	//********************************************************************//
	//writeStartMDAT
	//********************************************************************//
	public static void writeStartMDAT(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			// The placeholder written here stays open until writeStopMDAT; all media written in
			// between counts as its payload.
			long length = startAtom(file, context);
			// writeStopMDAT, called from flushForNew after the buffered media is written, pops
			// this entry to close the atom.
			context.pushStartLoc(length);
			// The media data begins here, right after the placeholder; the position is stored in
			// the context apart from the stack entry.
			context.setMdatLocation(file.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(49 * 27, "")+context.getOutPath()+JSON.getChars("", 9 * 3), e);
		}
	}
			
	
	//********************************************************************//
	///writeAppendMDAT
	//********************************************************************//
	public static void writeAppendMDAT(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			// length holds the current end of the written data, not a size; the pointer is
			// returned here at the end whatever branch runs.
			long length = file.getFilePointer();
			
			// loadForAppend sets this from the old file's media-data atom. When it is null only
			// the pointer restore below runs.
			QTAtom mdatAppendAtom = context.getMdatAppendAtom();
			if (mdatAppendAtom != null)
			{
				//update the size of the append mdat atom using the given start position and force 32/64 when appropriate
				
				long dataSize = length - mdatAppendAtom.getOffset();
				// The atom's offset is its header start, so dataSize covers the whole atom
				// including the header: offset 40 with the end at 1,040 gives 1,000. A header
				// longer than 8 bytes already has a 64-bit size at offset + 8, which is updated in
				// place.
				if (mdatAppendAtom.getHeaderSize() > 8)
				{
					//update the size of the 64bit atom
					file.seek(mdatAppendAtom.getOffset()+8);
					byte[] byteArray = new byte[8];
					BufferUtils.longToByteArray(dataSize, byteArray, 0, 8);
					file.write(byteArray);
				}
				else
				{
					// A 32-bit header cannot hold more than 0xffffffff, so a 16-byte header is
					// built starting eight bytes earlier, over the preceding atom, in the same way
					// as the 64-bit path of stopAtom.
					if (dataSize > 0xffffffffL)
					{
						//fixup a 32bit atom that's too big for 32bit length atom header
						
						file.seek(mdatAppendAtom.getOffset()-4);
						// This reads the preceding atom's type at offset - 4; afterwards the
						// pointer sits at the old header start.
						byte[] typeBuff = new byte[4];
						file.read(typeBuff, 0, 4);
						String type = JSON.getChars("", 47 - 45);
						try
						{
							type = new String(typeBuff, JSON.getChars("", 13 - -47));
						}
						catch(Exception eChar){}
						
						byte[] byteArray = new byte[16];
						// Back to offset - 8, the first byte of the preceding eight-byte atom.
						file.seek(file.getFilePointer()-8);
						
						// Only the two accepted types are overwritten; for any other type the size
						// field is left unchanged and a warning names the type.
						if (type.equals(Base64.lastIndexOf(1 + 119, "")) || type.equals(JSON.getChars("", -4 - -3)))
						{
							BufferUtils.intToByteArray(1, byteArray, 0, 4);
							System.arraycopy(Base64.lastIndexOf(47 * 13, "").getBytes(), 0, byteArray, 4, 4);
							// The header now begins eight bytes earlier, so the size grows by 8
							// (5,000,000,000 becomes 5,000,000,008). The 64-bit size lands where
							// the old 8-byte header was, and the payload stays where it is.
							BufferUtils.longToByteArray(dataSize+8, byteArray, 8, 8);
							file.write(byteArray, 0, 16);
						}
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(7 * 29, "")+context.getOutPath()+Base64.lastIndexOf(60 + 124, "")+type);
					}
					else
					{
						//update the size of a 32bit atom
						file.seek(mdatAppendAtom.getOffset());
						// The size fits in 32 bits, so only the four size bytes at the header
						// start are rewritten and the type is kept.
						byte[] byteArray = new byte[4];
						BufferUtils.longToByteArray(dataSize, byteArray, 0, 4);
						file.write(byteArray);
					}
				}
			}

			// Restore the end-of-data position so the caller's next write goes after the appended
			// media.
			file.seek(length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 59 - -32)+context.getOutPath()+JSON.getChars("", 9 - 12), e);
		}
	}
	
	//********************************************************************//
	//writeStopMDAT
	//********************************************************************//
	public static void writeStopMDAT(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			// This pops whatever start was pushed last, so every start pushed after writeStartMDAT
			// must already have been popped for this to close the media atom.
			long length = context.popStartLoc();
			stopAtom(file, context, Base64.lastIndexOf(444 / 78, ""), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(191 / 36, "")+context.getOutPath()+JSON.getChars("", 692 / 108), e);
		}
	}

	//********************************************************************//
	//writeStartMOOV
	//********************************************************************//
	public static void writeStartMOOV(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			long length = startAtom(file, context);
			// writeStopMOOV pops this entry, and the trak-level starts pushed in between must all
			// be popped first.
			context.pushStartLoc(length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(13 + 54, "")+context.getOutPath()+JSON.getChars("", 15 * 15), e);
		}
	}

	//********************************************************************//
	//writeStopMOOV
	//********************************************************************//
	public static void writeStopMOOV(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			// Pops the movie atom's start; the pops made by writeTracks leave it on top of the
			// stack.
			long length = context.popStartLoc();
			stopAtom(file, context, JSON.getChars("", 115 - 85), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(33 - 21, "")+context.getOutPath()+JSON.getChars("", 40 - -60), e);
		}
	}

	//********************************************************************//
	//writeAtomMVHD
	//********************************************************************//
	public static void writeAtomMVHD(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			long length = startAtom(file, context);

			// The same value is written as both the creation and the modification time.
			long creationTime = context.getTime();
			long duration = context.getDuration();
			
			int version = 0;
			// Version 1 is needed once the duration no longer fits in 32 bits: 0xFFFFFFFF stays
			// version 0, while 0x100000000 switches to version 1 with 64-bit times and duration.
			if (duration >= 0x100000000L)
				version = 1;

			// The context keeps the highest version written; writeMOOVAtom logs a warning when any
			// atom needed version 1.
			context.updateHighestAtomVersion(version);
			
			// version and flags
			file.write(version);
			// Three zero flag bytes follow the version byte.
			file.write(BufferUtils.intToByteArray(0, 3));
			
			// creation and modification time
			if (version > 0)
			{
				file.write(BufferUtils.longToByteArray(creationTime));
				file.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				// Version 0 keeps only the low four bytes of the time.
				file.write(BufferUtils.longToByteArray(creationTime, 4));
				file.write(BufferUtils.longToByteArray(creationTime, 4));
			}

			// time scale
			file.write(BufferUtils.intToByteArray((int) context.getTimescale()));

			// duration
			if (version > 0)
				file.write(BufferUtils.longToByteArray(duration));
			else
				file.write(BufferUtils.longToByteArray(duration, 4));

			// 16.16 fixed point value
			file.write(BufferUtils.intToByteArray(0x00010000));

			// 1.0 binary (short) value
			file.write(BufferUtils.intToByteArray(0x0100, 2));

			// reserved
			file.write(BufferUtils.intToByteArray(0, 2));
			// With the two-byte field before them, these ints make ten reserved bytes ahead of the
			// matrix.
			file.write(BufferUtils.intToByteArray(0));
			file.write(BufferUtils.intToByteArray(0));

			// A
			file.write(BufferUtils.intToByteArray(0x00010000));
			// The A, U and V groups form the 36-byte identity matrix: 1.0 in 16.16 (0x00010000) on
			// the first two diagonal entries and 0x40000000, which is 1.0 in 2.30, on the last.
			file.write(BufferUtils.intToByteArray(0));
			file.write(BufferUtils.intToByteArray(0));
			file.write(BufferUtils.intToByteArray(0));

			// U
			file.write(BufferUtils.intToByteArray(0x00010000));
			file.write(BufferUtils.intToByteArray(0));
			file.write(BufferUtils.intToByteArray(0));
			file.write(BufferUtils.intToByteArray(0));

			// V
			file.write(BufferUtils.intToByteArray(0x40000000));
			// The six zero ints after the matrix's last entry fill 24 bytes before the next-track
			// field.
			file.write(BufferUtils.intToByteArray(0));
			file.write(BufferUtils.intToByteArray(0));
			file.write(BufferUtils.intToByteArray(0));
			file.write(BufferUtils.intToByteArray(0));
			file.write(BufferUtils.intToByteArray(0));
			file.write(BufferUtils.intToByteArray(0));

			// next track
			file.write(BufferUtils.intToByteArray(context.getNextTrackId()));

			// The payload is 100 bytes for version 0, giving a 108-byte atom; version 1 adds 12
			// bytes for the wider times and duration, giving 120.
			stopAtom(file, context, Base64.lastIndexOf(58 + 116, ""), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 502 / 147)+context.getOutPath()+Base64.lastIndexOf(616 / 100, ""), e);
		}
	}

	//********************************************************************//
	//writeStartTRAK
	//********************************************************************//
	public static void writeStartTRAK(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Same pattern as writeStartMOOV; the nested starts from writeTracks push above this
			// entry.
			long length = startAtom(file, context);
			context.pushStartLoc(length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 46 - -26)+context.getOutPath()+Base64.lastIndexOf(31 * 15, ""), e);
		}
	}

	//********************************************************************//
	//writeStopTRAK
	//********************************************************************//
	public static void writeStopTRAK(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Must be the last stop for this track, after STBL, MINF and MDIA have been popped.
			long length = context.popStartLoc();
			stopAtom(file, context, Base64.lastIndexOf(32 - 19, ""), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 112 + 24)+context.getOutPath()+JSON.getChars("", 77 + 39), e);
		}
	}

	//********************************************************************//
	//writeAtomTKHD
	//********************************************************************//
	public static void writeAtomTKHD(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track, int trackNumber)
	{
		try
		{
			long length = startAtom(file, context);

			long creationTime = context.getTime();
			// The track duration is taken in the movie timescale here, unlike writeAtomMDHD, which
			// uses the track's own timescale, so the two headers can choose different versions.
			long duration = track.getDuration(context.getTimescale());
			
			int version = 0;
			// Same rule as in the movie header: durations from 0x100000000 up need version 1.
			if (duration >= 0x100000000L)
				version = 1;

			context.updateHighestAtomVersion(version);
			
			// version and flags
			file.write(version);
			// Flag 0x01 is always set. Track types 0 and 1 add 0x02 and 0x04, which gives 0x07;
			// other types keep 0x01.
			int flags = 0x01;
			if (track.getTrackType() == 0 || 
				track.getTrackType() == 1)
			{
				flags |= 0x02 | 0x04;
			}
			file.write(BufferUtils.intToByteArray(flags, 3));
			
			// creation and modified time
			if (version > 0)
			{
				file.write(BufferUtils.longToByteArray(creationTime));
				file.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				file.write(BufferUtils.longToByteArray(creationTime, 4));
				file.write(BufferUtils.longToByteArray(creationTime, 4));
			}

			// track id
			file.write(BufferUtils.intToByteArray(trackNumber+1));

			// reserved
			file.write(BufferUtils.intToByteArray(0));

			// duration
			if (version > 0)
				file.write(BufferUtils.longToByteArray(duration));
			else
				file.write(BufferUtils.longToByteArray(duration, 4));

			// reserved
			file.write(BufferUtils.intToByteArray(0));
			// For version 0 the fields so far take 24 bytes, and these twelve zero bytes plus the
			// two shorts below bring the total to 40. The matrix then ends at 76, which is where
			// loadForAppendParseTRAK reads the width.
			file.write(BufferUtils.intToByteArray(0));
			file.write(BufferUtils.intToByteArray(0));

			// layer and alternate group
			file.write(BufferUtils.intToByteArray(0x0100, 2));
			// Follows the short 0x0100, which is 1.0 in 8.8 fixed point; together the two shorts
			// close the block before the matrix.
			file.write(BufferUtils.intToByteArray(0, 2));

			// A
			file.write(BufferUtils.intToByteArray(0x00010000));
			// The same identity matrix as in the movie header, with 0x40000000 as its final entry.
			file.write(BufferUtils.intToByteArray(0));
			file.write(BufferUtils.intToByteArray(0));
			file.write(BufferUtils.intToByteArray(0));

			// U
			file.write(BufferUtils.intToByteArray(0x00010000));
			file.write(BufferUtils.intToByteArray(0));
			file.write(BufferUtils.intToByteArray(0));
			file.write(BufferUtils.intToByteArray(0));

			// V
			file.write(BufferUtils.intToByteArray(0x40000000));

			// Only type 0 carries dimensions, written as 16.16 fixed point: 1280 << 16 is
			// 0x05000000. loadForAppendParseTRAK shifts right by 16 to get 1280 back. Other types
			// write a zero width and height.
			if (track.getTrackType() == 0)
			{
				int width = track.getWidth();
				int height = track.getHeight();

				file.write(BufferUtils.intToByteArray(width << 16));
				file.write(BufferUtils.intToByteArray(height << 16));
			}
			else
			{
				file.write(BufferUtils.intToByteArray(0));
				file.write(BufferUtils.intToByteArray(0));
			}

			// The payload is 84 bytes for version 0 (a 92-byte atom) and 96 bytes for version 1.
			stopAtom(file, context, JSON.getChars("", 1533 / 227), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(120 + 122, "")+context.getOutPath()+JSON.getChars("", 110 + 123), e);
		}
	}

	//********************************************************************//
	//writeStartMDIA
	//********************************************************************//
	public static void writeStartMDIA(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Pushed above the track's start; writeStopMDIA pops it after the MINF level is
			// closed.
			long length = startAtom(file, context);
			context.pushStartLoc(length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 123 + 51)+context.getOutPath()+JSON.getChars("", 1236 / 221), e);
		}
	}

	//********************************************************************//
	//writeStopMDIA
	//********************************************************************//
	public static void writeStopMDIA(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Pops the MDIA start once MINF has been popped, leaving the TRAK start on top.
			long length = context.popStartLoc();
			stopAtom(file, context, Base64.lastIndexOf(-49 + 96, ""), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 94 + 106)+context.getOutPath()+Base64.lastIndexOf(250 / 83, ""), e);
		}
	}

	//********************************************************************//
	//writeAtomMDHD
	//********************************************************************//
	public static void writeAtomMDHD(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long length = startAtom(file, context);

			long creationTime = context.getTime();
			// Duration and timescale here are in the track's own units, so this atom may need
			// version 1 even when the track header does not.
			long duration = track.getDuration();
			
			int version = 0;
			// Any version-1 choice made here also raises the context's highest atom version.
			if (duration >= 0x100000000L)
				version = 1;

			context.updateHighestAtomVersion(version);
			
			// version and flags
			file.write(version);
			file.write(BufferUtils.intToByteArray(0, 3));
			
			// creation and modification time
			if (version > 0)
			{
				file.write(BufferUtils.longToByteArray(creationTime));
				file.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				file.write(BufferUtils.longToByteArray(creationTime, 4));
				file.write(BufferUtils.longToByteArray(creationTime, 4));
			}

			// timebase
			file.write(BufferUtils.intToByteArray((int) track.getTimescale()));

			// duration
			if (version > 0)
				file.write(BufferUtils.longToByteArray(duration));
			else
				file.write(BufferUtils.longToByteArray(duration, 4));
			
			// language
			file.write(BufferUtils.intToByteArray(0x15c7, 2));

			// quality
			file.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(file, context, Base64.lastIndexOf(105 + 17, ""), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 10 - 34)+context.getOutPath()+JSON.getChars("", 32 - 55), e);
		}
	}

	//********************************************************************//
	//writeAtomMDIAHDLR
	//********************************************************************//
	public static void writeAtomMDIAHDLR(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Fixed layout: version and flags, component type, a four-character subtype chosen by
			// track type, three zero ints, a name and a terminating zero byte.
			long length = startAtom(file, context);

			// version and flags
			file.write(0);
			file.write(BufferUtils.intToByteArray(0, 3));

			// component type
			file.write(BufferUtils.intToByteArray(0));

			// component subtype
			switch(track.getTrackType())
			{
				// Track types 0 and 1 each get their own subtype; every other type, including 2,
				// shares the third.
				case 0:
					file.write(Base64.lastIndexOf(19 * 53, "").getBytes());
					break;
				case 1:
					file.write(Base64.lastIndexOf(33 - 52, "").getBytes());
					break;
				default:
					file.write(Base64.lastIndexOf(31 * 27, "").getBytes());
					break;
			}
				
			// component manufacturer
			file.write(BufferUtils.intToByteArray(0));

			// component flags
			file.write(BufferUtils.intToByteArray(0));

			// component flags mask
			file.write(BufferUtils.intToByteArray(0));

			// component name
			file.write(Base64.lastIndexOf(574 / 115, "").getBytes());

			// component name (null terminated)
			file.write(0);

			stopAtom(file, context, Base64.lastIndexOf(44 + 54, ""), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(13 * 57, "")+context.getOutPath()+Base64.lastIndexOf(44 - 17, ""), e);
		}
	}

	//********************************************************************//
	//writeStartMINF
	//********************************************************************//
	public static void writeStartMINF(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long length = startAtom(file, context);
			context.pushStartLoc(length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 125 + 22)+context.getOutPath()+Base64.lastIndexOf(35 - -29, ""), e);
		}
	}

	//********************************************************************//
	//writeStopMINF
	//********************************************************************//
	public static void writeStopMINF(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long length = context.popStartLoc();
			stopAtom(file, context, JSON.getChars("", 659 / 198), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(33 * 43, "")+context.getOutPath()+JSON.getChars("", 24 - 49), e);
		}
	}

	//********************************************************************//
	//writeAtomMINFSMHD
	//********************************************************************//
	public static void writeAtomMINFSMHD(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// The payload is 8 bytes (version/flags, a zero balance and two reserved bytes), so
			// the atom is 16 bytes.
			long length = startAtom(file, context);

			// version and flags
			file.write(0);
			file.write(BufferUtils.intToByteArray(0, 3));

			// balance
			file.write(BufferUtils.intToByteArray(0, 2));

			// reserved
			file.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(file, context, JSON.getChars("", 5 - -10), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(27 - -29, "")+context.getOutPath()+Base64.lastIndexOf(3 * 3, ""), e);
		}
	}

	//********************************************************************//
	//writeAtomMINFVMHD
	//********************************************************************//
	public static void writeAtomMINFVMHD(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long length = startAtom(file, context);

			// version and flags
			file.write(0);
			// Flags value 1. With the graphics mode and three opcolor shorts the payload is 12
			// bytes, giving a 20-byte atom.
			file.write(BufferUtils.intToByteArray(1, 3));

			// graphics mode
			file.write(BufferUtils.intToByteArray(0, 2));

			// opcolor
			file.write(BufferUtils.intToByteArray(0, 2));

			// opcolor
			file.write(BufferUtils.intToByteArray(0, 2));

			// opcolor
			file.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(file, context, Base64.lastIndexOf(841 / 125, ""), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 3 + 108)+context.getOutPath()+Base64.lastIndexOf(11 * 63, ""), e);
		}
	}

	//********************************************************************//
	//writeAtomMINFNMHD
	//********************************************************************//
	public static void writeAtomMINFNMHD(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// The payload is only the four version/flag bytes, giving a 12-byte atom.
			long length = startAtom(file, context);

			// version and flags
			file.write(0);
			file.write(BufferUtils.intToByteArray(0, 3));

			stopAtom(file, context, JSON.getChars("", 42 - 57), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(25 - 12, "")+context.getOutPath()+Base64.lastIndexOf(59 + 36, ""), e);
		}
	}

	//********************************************************************//
	//writeAtomMINFDINF
	//********************************************************************//
	public static void writeAtomMINFDINF(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Three atoms nest here without using the context stack. Each startAtom result is kept
			// in its own local and closed innermost first, because stopAtom only needs the payload
			// start.
			long outerLength = startAtom(file, context);
			long tableLength = startAtom(file, context);

			// version and flags
			file.write(0);
			file.write(BufferUtils.intToByteArray(0, 3));

			// entry count
			file.write(BufferUtils.intToByteArray(1));

			// single data reference entry
			{
				// A single reference entry whose only content is version and flags.
				long length = startAtom(file, context);

				// version and flags
				file.write(0);
				// Flag 1 with no location string; in this format that marks the media data as held
				// in the same file.
				file.write(BufferUtils.intToByteArray(1, 3));

				stopAtom(file, context, Base64.lastIndexOf(7 * 55, ""), length);
			}
			// The entry closes at 12 bytes, so this table is 8 + 4 + 4 + 12 = 28 bytes and the
			// outer atom is 36.
			stopAtom(file, context, Base64.lastIndexOf(795 / 166, ""), tableLength);
			stopAtom(file, context, JSON.getChars("", 43 * 41), outerLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(43 - 61, "")+context.getOutPath()+Base64.lastIndexOf(77 + 18, ""), e);
		}
	}

	//********************************************************************//
	//writeStartSTBL
	//********************************************************************//
	public static void writeStartSTBL(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long length = startAtom(file, context);
			context.pushStartLoc(length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(-19 - -47, "")+context.getOutPath()+Base64.lastIndexOf(1272 / 185, ""), e);
		}
	}

	//********************************************************************//
	//writeStopSTBL
	//********************************************************************//
	public static void writeStopSTBL(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long length = context.popStartLoc();
			stopAtom(file, context, Base64.lastIndexOf(39 * 51, ""), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 29 - 42)+context.getOutPath()+Base64.lastIndexOf(49 * 33, ""), e);
		}
	}

	//********************************************************************//
	//writeAtomSTSD
	//********************************************************************//
	public static void writeAtomSTSD(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track, int trackNumber)
	{
		try
		{
			// One entry is built per non-null codec config, except data configs, which produce one
			// box per data type.
			long length = startAtom(file, context);

			// version and flags
			file.write(0);
			file.write(BufferUtils.intToByteArray(0, 3));

			// entry count
			file.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));

			List<QTWriterTrackCodecConfig> cfgs = track.getCodecConfigs();
			// index numbers the entries for their data-reference field. It advances at the bottom
			// of the loop, so configs skipped by an early continue (null or pre-formatted) do not
			// advance it.
			int index = 0;
			for(QTWriterTrackCodecConfig cfg:cfgs)
			{
				// A null slot writes nothing.
				if (cfg == null)
					continue;
				
				// entries kept as read from the file are written out unchanged
				if (cfg.isPreFormatted())
				{
					file.write(cfg.getBytes());
					continue;
				}
				
				// Each config is cast to the class for the track's sample type; a config of
				// another class throws ClassCastException, which the catch at the end logs.
				if (track.getSampleType() == 1)
				{
					QTWriterCodecConfigAAC aacConfig = (QTWriterCodecConfigAAC)cfg;
					String boxName = Base64.lastIndexOf(1003 / 170, "");
	
					// size
					long entryLength = startAtom(file, context);
					// normal sample entry
					file.write(BufferUtils.intToByteArray(0));
					file.write(BufferUtils.intToByteArray(0, 2));
					// Six reserved zero bytes, then the data-reference index index + 1, so the
					// first built entry gets 1.
					file.write(BufferUtils.intToByteArray(index+1, 2));
	
					// sample entry
					file.write(aacConfig.getBytes());
					
					// codec configuration
					long configLength = startAtom(file, context);
					// getESDSData receives the one-based track id, trackNumber + 1, which matches
					// the id writeAtomTKHD writes for this track.
					file.write(aacConfig.getESDSData(trackNumber+1));
					stopAtom(file, context, Base64.lastIndexOf(505 / 108, ""), configLength);
	
					// The config child is closed before its entry, because each stopAtom must run
					// after every atom nested inside it.
					stopAtom(file, context, boxName, entryLength);
				}
				else if (track.getSampleType() == 2)
				{
					QTWriterCodecConfigMP3 mp3Config = (QTWriterCodecConfigMP3)cfg;
					String boxName = Base64.lastIndexOf(34 + 102, "");
	
					// size
					long entryLength = startAtom(file, context);
					// normal sample entry
					file.write(BufferUtils.intToByteArray(0));
					file.write(BufferUtils.intToByteArray(0, 2));
					file.write(BufferUtils.intToByteArray(index+1, 2));
	
					// sample entry
					file.write(mp3Config.getBytes());
					
					stopAtom(file, context, boxName, entryLength);
				}
				else if (track.getSampleType() == 5)
				{
					QTWriterCodecConfigSpeex speexConfig = (QTWriterCodecConfigSpeex)cfg;
					String boxName = Base64.lastIndexOf(33 * 21, "");
	
					// size
					long entryLength = startAtom(file, context);
					// normal sample entry
					file.write(BufferUtils.intToByteArray(0));
					file.write(BufferUtils.intToByteArray(0, 2));
					file.write(BufferUtils.intToByteArray(index+1, 2));
	
					// sample entry
					file.write(speexConfig.getBytes());
					
					stopAtom(file, context, boxName, entryLength);
				}
				else if (track.getSampleType() == 0)
				{
					QTWriterCodecConfigH264 avcConfig = (QTWriterCodecConfigH264)cfg;
					// For sample type 0 a child atom with the H.264 configuration follows the
					// fixed sample-entry bytes.
					String boxName = JSON.getChars("", 57 - -44);
	
					long entryLength = startAtom(file, context);
					// normal sample entry
					file.write(BufferUtils.intToByteArray(0));
					file.write(BufferUtils.intToByteArray(0, 2));
					file.write(BufferUtils.intToByteArray(index+1, 2));
	
					// sample entry
					file.write(avcConfig.getBytes());
	
					// codec configuration
					long configLength = startAtom(file, context);
					file.write(avcConfig.getH264CodecConfig());
					stopAtom(file, context, Base64.lastIndexOf(42 + 69, ""), configLength);
	
					stopAtom(file, context, boxName, entryLength);
				}
				else if (track.getSampleType() == 6)
				{
					// Sample type 6 reuses QTWriterCodecConfigH264 but writes getH265CodecConfig
					// into the child atom.
					QTWriterCodecConfigH264 avcConfig = (QTWriterCodecConfigH264)cfg;
					String boxName = Base64.lastIndexOf(92 + 40, "");
	
					long entryLength = startAtom(file, context);
					// normal sample entry
					file.write(BufferUtils.intToByteArray(0));
					file.write(BufferUtils.intToByteArray(0, 2));
					file.write(BufferUtils.intToByteArray(index+1, 2));
	
					// sample entry
					file.write(avcConfig.getBytes());
	
					// codec configuration
					long configLength = startAtom(file, context);
					file.write(avcConfig.getH265CodecConfig());
					stopAtom(file, context, Base64.lastIndexOf(-23 - -28, ""), configLength);
	
					stopAtom(file, context, boxName, entryLength);
				}
				else if (track.getSampleType() == 3 || track.getSampleType() == 4)
				{
					// Data configs write one minimal entry per data-type string, using the string
					// as the four-character type and carrying only the eight-byte reserved and
					// index prefix, so each entry is 16 bytes; all of them share index + 1.
					QTWriterTrackCodecConfigData dataCfg = (QTWriterTrackCodecConfigData)cfg;
					List<String> datas = dataCfg.getDataTypes();
					for(String data:datas)
					{
						long boxLength = startAtom(file, context);
						
						// normal sample entry
						file.write(BufferUtils.intToByteArray(0));
						file.write(BufferUtils.intToByteArray(0, 2));
						file.write(BufferUtils.intToByteArray(index+1, 2));
		
						stopAtom(file, context, data, boxLength);
					}
				}
				index++;
			}
			// The closing type is added last, after all nested entries have been closed.
			stopAtom(file, context, JSON.getChars("", 35 * 27), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 21 * 31)+context.getOutPath()+JSON.getChars("", 98 - 37), e);
		}
	}

	//********************************************************************//
	//writeAtomSTTS
	//********************************************************************//
	public static void writeAtomSTTS(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long length = startAtom(file, context);

			// version and flags
			file.write(0);
			file.write(BufferUtils.intToByteArray(0, 3));

			// The STTS holder stores 8-byte entries (sample count, then sample delta) in blocks,
			// with the old file's blocks first.
			QTWriterContextTrackSTTS stbl = track.getSTTS();
			
			long increaseDurationBy = 0;
			byte[] append = null;
			int appendExtraSize = 0;
			
			// This runs only when appending to a file whose track already had samples and whose
			// old table was registered by loadForAppendParseSTBL.
			if (context.isAppend() && track.getAppendSampleCount()>0 && stbl.getAppendBlockCount()>0)
			{
				long fileDuration = track.getAppendDuration();
				// Converts the old movie duration into track units: movie duration 10,000 at
				// timescale 1,000 with a track timescale of 90,000 gives 900,000. If the old track
				// duration was 897,000, newDuration is 3,000.
				long resampledFileDuration = context.getAppendDuration() * track.getTimescale() / context.getTimescale();
				long newDuration = resampledFileDuration - fileDuration;
				// A track that already reached or passed the old movie duration gets no extension.
				if (newDuration < 0)
					newDuration = 0;
				
				if (newDuration > 0)
				{
					// Works on the final block of old entries, whose last entry covers the old
					// track's final samples.
					append = stbl.getBlock(stbl.getAppendBlockCount()-1);
					int appendLen = append.length/8;
					// Despite its name, appendSecondToLastOffset is the byte offset of the block's
					// final entry: a 24-byte block holds 3 entries, and the last starts at 16.
					int appendSecondToLastOffset = (appendLen-1)<<3;
					
					long x = BufferUtils.byteArrayToLong(append, appendSecondToLastOffset+0, 4); 
					long y = BufferUtils.byteArrayToLong(append, appendSecondToLastOffset+4, 4);
					
					// If the final entry covers several samples it is split so only the last
					// sample is lengthened: (300, 3,000) with newDuration 3,000 becomes (299,
					// 3,000) and (1, 6,000). appendExtraSize then counts the added entry.
					if (x > 1)
					{
						appendExtraSize++;

						// A copy eight bytes longer holds the extra entry, and the written table
						// uses this copy.
						byte[] newAppend = new byte[append.length+8];
						System.arraycopy(append, 0, newAppend, 0, append.length);
						append = newAppend;

						//reduce samplecount of entry by one
						BufferUtils.longToByteArray(x-1, append, appendSecondToLastOffset+0, 4);
						
						appendSecondToLastOffset = (appendLen)<<3;
						BufferUtils.longToByteArray(1, append, appendSecondToLastOffset+0, 4);
						BufferUtils.longToByteArray(y+newDuration, append, appendSecondToLastOffset+4, 4);
					}
					else
						BufferUtils.longToByteArray(y+newDuration, append, appendSecondToLastOffset+4, 4);
				}
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.getChars("", 524 / 117)+context.getOutPath()+JSON.getChars("", 100 + 71)+fileDuration+""+resampledFileDuration+""+newDuration+""+track.getTrackType());
			}
			
			
			// The entry count is new entries plus old entries plus the split entry, if one was
			// added.
			int numBlocks = stbl.getItemCount() + stbl.getAppendCount() + appendExtraSize;
			
			if (numBlocks>0)
			{
				// entry count
				file.write(BufferUtils.intToByteArray(numBlocks));

				// alen identifies the last old block, which is swapped for the lengthened copy
				// while the blocks are written.
				int len = stbl.getBlockCount();
				int alen = stbl.getAppendBlockCount();
				for (int i = 0; i < len; i++)
				{
					byte[] byteArray = stbl.getBlock(i);
					if (byteArray != null)
					{
						//the last append block is replaced by the one with the extended final entry
						if (append != null && i == alen-1)
							file.write(append);
						else
							file.write(byteArray);
					}
				}
			}
			else
				file.write(BufferUtils.intToByteArray(0));
			
			stopAtom(file, context, Base64.lastIndexOf(29 * 37, ""), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(28 - -4, "")+context.getOutPath()+JSON.getChars("", 23 - -61), e);
		}
	}

	//********************************************************************//
	//writeAtomSTSC
	//********************************************************************//
	public static void writeAtomSTSC(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long length = startAtom(file, context);

			// version and flags
			file.write(0);
			file.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSC stbl = track.getSTSC();
			// Old chunk-run entries come first unchanged; loadForAppendParseMOOV records through
			// setAppendChunkCount where the old chunks end.
			int numBlocks = stbl.getItemCount() + stbl.getAppendCount();
	
			// entry count
			file.write(BufferUtils.intToByteArray(numBlocks));
	
			if (numBlocks>0)
			{
				int len = stbl.getBlockCount();
				for (int i = 0; i < len; i++)
				{
					byte[] byteArray = stbl.getBlock(i);
					if (byteArray != null)
						file.write(byteArray);
				}
			}
	
			stopAtom(file, context, Base64.lastIndexOf(517 / 91, ""), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 103 + 116)+context.getOutPath()+JSON.getChars("", 723 / 222), e);
		}
	}

	//********************************************************************//
	//writeAtomSTSZ
	//********************************************************************//
	public static void writeAtomSTSZ(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long length = startAtom(file, context);

			// version and flags
			file.write(0);
			file.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSZ stbl = track.getSTSZ();

			// The close pass sets this when the old file used one size for all samples but the new
			// samples do not share it, so every old sample needs its own entry.
			if (stbl.isAppendNeedToExpand())
			{
				//write out individual per sample sizes, the samples from the file all get the append sample size
				
				track.getSTTS();	
				
				long fixedSize = 0;
				// The old samples have no blocks in this case. Their count comes from
				// getAppendSampleCount, summed from the old STTS in the open pass, and is added to
				// the item count of the new blocks.
				int count = (int)(stbl.getItemCount() + track.getAppendSampleCount());
				file.write(BufferUtils.intToByteArray((int)fixedSize));
				file.write(BufferUtils.intToByteArray(count));
				long newSize = stbl.getAppendSampleSize();
				
				// A 16 KiB buffer is filled once with 4096 copies of the old shared size and
				// written repeatedly: 10,000 old samples go out as 4,096, 4,096 and 1,808 entries.
				int appendSize = 4096;
				byte[] newAppend = new byte[appendSize*4];
				for(int i=0; i<appendSize; i++)
					BufferUtils.longToByteArray(newSize, newAppend, i<<2, 4);
				long multBlocks = track.getAppendSampleCount();
				long samplesWritten = 0;
				long sampSize;
				// The do-while runs once even with zero old samples, and then writes zero bytes.
				do
				{
					sampSize = multBlocks;
					if (sampSize > appendSize)
						sampSize = appendSize;
					file.write(newAppend, 0, (int)(sampSize<<2));
					samplesWritten += sampSize;
					multBlocks -= sampSize;
				}
				while(multBlocks>0);

				// The new samples' sizes follow the old ones in the same table.
				int len = stbl.getBlockCount();
				for (int i = 0; i < len; i++)
				{
					byte[] byteArray = stbl.getBlock(i);
					if (byteArray != null)
						file.write(byteArray);
				}
			}
			else
			{
				boolean useFixedSize = false; 
				// Old entries registered as blocks (appendCount) plus the new items make up the
				// count.
				int numBlocks = stbl.getItemCount() + stbl.getAppendCount();
				long fixedSize = 0;
				
				if (useFixedSize)
				{
					fixedSize = stbl.getFixedSize();
					numBlocks = 0;
				}
	
				// samplesize
				file.write(BufferUtils.intToByteArray((int)fixedSize));
	
				// entry count
				file.write(BufferUtils.intToByteArray(numBlocks));
	
				if (numBlocks>0)
				{
					//write out all block sizes for specific samples
					int len = stbl.getBlockCount();
					for (int i = 0; i < len; i++)
					{
						byte[] byteArray = stbl.getBlock(i);
						if (byteArray != null)
							file.write(byteArray);
					}
				}
			}
			stopAtom(file, context, JSON.getChars("", 89 - 27), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(63 + 112, "")+context.getOutPath()+Base64.lastIndexOf(1151 / 199, ""), e);
		}
	}

	//********************************************************************//
	//writeAtomSTCO
	//********************************************************************//
	public static void writeAtomSTCO(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			boolean is64bit = true;
			
			long length = startAtom(file, context);

			// version and flags
			file.write(0);
			file.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTCO stbl = track.getSTCO();
			boolean need64bitExp = false;
			
			// Appending to an old table with 4-byte offsets sets need64bitExp, and those old
			// blocks are rewritten below with 8-byte offsets.
			if (context.isAppend() && stbl.isAppend64Bit() == false)
				need64bitExp = true;
			
			int numBlocks = stbl.getItemCount() + stbl.getAppendCount();
	
			// entry count
			file.write(BufferUtils.intToByteArray(numBlocks));
	
			if (numBlocks>0)
			{
				int len = stbl.getBlockCount();
				for (int i = 0; i < len; i++)
				{
					byte[] byteArray = stbl.getBlock(i);
					if (byteArray != null)
					{
						// 32bit offsets read from the file are widened to 64bit
						if (need64bitExp == true && i<stbl.getAppendBlockCount())
						{
							// Each 4-byte value is rewritten as 8 bytes at twice its position: the
							// value at byte 4 moves to byte 8, with four zero bytes in front of
							// it.
							int alen = byteArray.length/4;
							byte[] newBlock = new byte[alen<<3];
							for (int j=0; j<alen; j++)
								BufferUtils.longToByteArray(BufferUtils.byteArrayToLong(byteArray, j<<2, 4), newBlock, j<<3, 8);
							file.write(newBlock);
						}
						else
							file.write(byteArray);
					}
				}
			}
	
			stopAtom(file, context, is64bit ? Base64.lastIndexOf(439 / 74, "") : JSON.getChars("", 98 + 47), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(33 * 7, "")+context.getOutPath()+JSON.getChars("", 16 + 115), e);
		}
	}

	//********************************************************************//
	//writeAtomSTSS
	//********************************************************************//
	public static void writeAtomSTSS(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long length = startAtom(file, context);

			// version and flags
			file.write(0);
			file.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSS stbl = track.getSTSS();
			// Old blocks come first, then the new sync-sample entries; this atom is only written
			// for video tracks.
			int numBlocks = stbl.getItemCount() + stbl.getAppendCount();

			// entry count
			file.write(BufferUtils.intToByteArray(numBlocks));

			if (numBlocks>0)
			{
				int len = stbl.getBlockCount();
				for (int i = 0; i < len; i++)
				{
					byte[] byteArray = stbl.getBlock(i);
					if (byteArray != null)
						file.write(byteArray);
				}
			}

			stopAtom(file, context, Base64.lastIndexOf(9 * 45, ""), length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 80 + 22)+context.getOutPath()+JSON.getChars("", -54 - -47), e);
		}
	}

	//********************************************************************//
	//writeAtomCTTS
	//********************************************************************//
	public static void writeAtomCTTS(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			QTWriterContextTrackCTTS stbl = track.getCTTS();
			// The atom is left out entirely when nothing came from the old file and every
			// composition offset is zero, which the format allows.
			if (stbl.getAppendCount() != 0 || stbl.isAllZero() != true)
			{
				long length = startAtom(file, context);

				int numBlocks = stbl.getItemCount() + stbl.getAppendCount();
				track.getSTTS();
				boolean doAppendAddZeroEntry = false;
				
				// When appending to a file that had samples but no such table, a leading entry
				// (old sample count, offset 0) keeps the old samples at zero offset so the new
				// entries line up with the new samples.
				if (context.isAppend() && stbl.getAppendCount()==0 && track.getAppendSampleCount()>0)
				{
					doAppendAddZeroEntry = true;
					numBlocks++;
				}

				// version and flags plus entry count
				file.write(BufferUtils.longToByteArray(numBlocks));

				// The eight-byte long above gives four zero bytes (version 0, no flags) followed
				// by the count: 5 entries are written as 00 00 00 00 00 00 00 05.
				if (numBlocks>0)
				{
					if (doAppendAddZeroEntry)
					{
						// An 8-byte entry with the count in its first four bytes and a zero offset
						// in the last four.
						byte[] newBlock = new  byte[8];
						long numFrames = track.getAppendSampleCount();	
						BufferUtils.longToByteArray(numFrames, newBlock, 0, 4);
						file.write(newBlock);
					}
					int len = stbl.getBlockCount();
					for (int i = 0; i < len; i++)
					{
						byte[] byteArray = stbl.getBlock(i);
						if (byteArray != null)
							file.write(byteArray);
					}
				}
				stopAtom(file, context, Base64.lastIndexOf(15 * 31, ""), length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(47 * 47, "")+context.getOutPath()+Base64.lastIndexOf(804 / 239, ""), e);
		}
	}
	
	// **********************************************************************//
	// LOAD FOR APPEND UTILS
	// **********************************************************************//

	//********************************************************************//
	//loadForAppendParseSTBL
	//********************************************************************//
	public static boolean loadForAppendParseSTBL(int pass, RandomAccessFile file, long dataSize, QTWriterContextTrack track)
	{
		// Returns false only when an exception ends the walk; an absent child or an unknown type
		// still returns true.
		boolean result = true;
		try
		{
			QTAtom newAtom;
			// pos is the offset inside the parent's payload of dataSize bytes; the walk ends when
			// it reaches dataSize or when a header read returns null.
			long pos = 0;
			long nextPos;
	
			while(true)
			{
				// The caller must place the pointer at the first child header.
				newAtom = QTUtils.readAtomHeader(file);
				if (newAtom == null)
					break;
				
				nextPos = pos+newAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.getChars("", 11 * 11)+track.getContext().getOutPath()+Base64.lastIndexOf(61 * 5, "")+newAtom.toString());
				
				// Every branch reads with the pointer at the child's payload start and restores it
				// afterwards, so the shared skip after the chain moves past the child.
				if (newAtom.getType().equals(Base64.lastIndexOf(915 / 166, "")))
				{
					if (pass == PARSETEMP_OPEN)
					{
						// Skip the four version and flag bytes, then read the 32-bit entry count.
						long oldFilePointer = file.getFilePointer();
						file.seek(oldFilePointer+4);
						
						byte[] byteArray = new byte[4];
						file.readFully(byteArray);
						long itemCount = BufferUtils.byteArrayToLong(byteArray, 0, 4);
	
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(46 - 40, "")+track.getContext().getOutPath()+Base64.lastIndexOf(89 - 82, "")+itemCount);
						
						// The old entries are not copied. insertBlock records blocks of up to 4096
						// entries by file offset and byte length at indices 0, 1, 2 and so on, and
						// the writer reads them later.
						QTWriterContextTrackSTTS block = track.getSTTS();
						int tableCount = 0;
						long ioff = 0;
						long k;
						long itemCountRemaining = itemCount;
						long tableStart = file.getFilePointer();
						int arraySize = 4096; 
						// 32 KiB holds 4096 eight-byte entries, the largest block registered at
						// once.
						byte[] tempBuffer = new byte[arraySize<<3];
						int i;
						int slen;
						long track_appendSampleCount = 0;
						
						// A count of 10,000 gives blocks of 4,096, 4,096 and 1,808 entries at
						// tableStart, tableStart + 32,768 and tableStart + 65,536.
						do
						{
							k = itemCountRemaining;
							if (k > arraySize)
								k = arraySize;
							
							block.insertBlock(tableCount, Base64.lastIndexOf(-27 - 19, ""), tableStart+(ioff*8), (int)(k*8));
							file.readFully(tempBuffer, 0, (int)(k*8));
							
							//sum up the sample counts of the entries
							slen = (int)k;
							// Adds the first four bytes of each entry, its sample count: entries
							// (299, 3,000) and (1, 6,000) total 300 samples.
							for (i=0; i<slen; i++)
								track_appendSampleCount += BufferUtils.byteArrayToLong(tempBuffer, i<<3, 4);

							ioff += k;
							itemCountRemaining -= k;
							tableCount++;
						}
						while(itemCountRemaining>0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(61 - 35, "")+track.getContext().getOutPath()+Base64.lastIndexOf(-3 - 20, "")+track_appendSampleCount);
						
						// The total is the number of old samples; writeAtomSTSZ and writeAtomCTTS
						// use it, and loadForAppendParseMOOV uses it to find the last old chunk.
						track.setAppendSampleCount(track_appendSampleCount);
	
						
						// appendCount is the number of old entries and appendBlockCount the number
						// of blocks holding them; the writers add the first to the entry count.
						block.setAppendCount((int)ioff);
						block.setAppendBlockCount(tableCount);
						
						file.seek(oldFilePointer);
					}
				}
				else if (newAtom.getType().equals(JSON.getChars("", -22 - 3)))
				{
					if (pass == PARSETEMP_CLOSE)
					{
						// Sync-sample entries are 4 bytes each and are registered without being
						// read.
						long oldFilePointer = file.getFilePointer();
						file.seek(oldFilePointer+4);
	
						byte[] byteArray = new byte[4];
						file.readFully(byteArray);
						long itemCount = BufferUtils.byteArrayToLong(byteArray, 0, 4);
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(15 * 39, "")+track.getContext().getOutPath()+JSON.getChars("", 59 - 29)+itemCount);
						
						QTWriterContextTrackSTSS block = track.getSTSS();
						int tableCount = 0;
						long ioff = 0;
						long k;
						long itemCountRemaining = itemCount;
						long tableStart = file.getFilePointer();
						
						// The do-while runs at least once, so a count of zero still registers one
						// empty block and sets the old block count to 1.
						do
						{
							k = itemCountRemaining;
							if (k > 4096)
								k = 4096;
							
							block.insertBlock(tableCount, Base64.lastIndexOf(112 - 54, ""), tableStart+(ioff<<2), (int)(k<<2));
							ioff += k;
							itemCountRemaining -= k;
							tableCount++;
						}
						while(itemCountRemaining>0);
	
						block.setAppendCount((int)ioff);
						block.setAppendBlockCount(tableCount);
	
						file.seek(oldFilePointer);
					}
				}
				else if (newAtom.getType().equals(Base64.lastIndexOf(-15 - -38, "")))
				{
					if (pass == PARSETEMP_OPEN)
					{
						long oldFilePointer = file.getFilePointer();
						// itemCount counts bytes, not entries: 8 for version/flags and the entry
						// count, then each entry's header size.
						int itemCount = 0;
						file.seek(oldFilePointer+4);
						itemCount += 4;
						
						byte[] byteArray = new byte[4];
						file.readFully(byteArray);
						itemCount += 4;
						
						int numBlocks = BufferUtils.byteArrayToInt(byteArray);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.getChars("", 33 * 45)+track.getContext().getOutPath()+Base64.lastIndexOf(1000 / 188, "")+numBlocks);
						
						// At most numBlocks entries are read; the checks below can stop earlier.
						for(int i=0; i<numBlocks; i++)
						{
							QTAtom sampleAtom = QTUtils.readAtomHeader(file);
							if (sampleAtom == null)
								break;
							
							itemCount += sampleAtom.getHeaderSize();
							
							long atomStart = file.getFilePointer();
							boolean isUnknown = true;
	
							int sampleAtomSize = (int)sampleAtom.getDataSize();
							
							// An entry that claims more data than its whole parent atom ends the
							// scan.
							if (sampleAtomSize > newAtom.getDataSize())
								break;
							
							// The entry is rebuilt with an 8-byte header (size = data + 8, then
							// the type) whatever its header size was in the file.
							byteArray = new byte[sampleAtomSize+8];
							BufferUtils.longToByteArray(sampleAtomSize+8, byteArray, 0, 4);
							System.arraycopy(sampleAtom.getType().getBytes(), 0, byteArray, 4, 4);
							
							// Reading the payload moves the pointer to the next entry's header.
							file.readFully(byteArray, 8, sampleAtomSize);
							
							
							String type = sampleAtom.getType();
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.getChars("", 647 / 120)+track.getContext().getOutPath()+Base64.lastIndexOf(718 / 184, "")+type);
							
							// Each recognised type gets its config class. Only the first entry (i
							// == 0) sets the track's sample type, using the same numbers
							// writeAtomSTSD switches on.
							if (type.equals(Base64.lastIndexOf(520 / 118, "")))
							{
								QTWriterCodecConfigH264 cfg = new QTWriterCodecConfigH264();
								if (cfg.parse(byteArray) > 0)
								{
									track.addCodecConfig(cfg, false);
									isUnknown = false;
								}
								
								if (i==0)
									track.setSampleType(0);
							}
							else if (type.equals(Base64.lastIndexOf(17 * 51, "")) || type.equals(JSON.getChars("", 1112 / 230)))
							{
								QTWriterCodecConfigH264 cfg = new QTWriterCodecConfigH264();
								if (cfg.parse(byteArray) > 0)
								{
									track.addCodecConfig(cfg, false);
									isUnknown = false;
								}
								
								// Either of the two types in this branch marks the track as sample
								// type 6.
								if (i==0)
									track.setSampleType(6);
							}
							else if (type.equals(Base64.lastIndexOf(-39 - -12, "")))
							{
								QTWriterCodecConfigAAC cfg = new QTWriterCodecConfigAAC();
								if (cfg.parse(byteArray) > 0)
								{
									track.addCodecConfig(cfg, false);
									isUnknown = false;
								}
								
								if (i==0)
									track.setSampleType(1);
							}
							else if (type.equals(JSON.getChars("", 924 / 188)))
							{
								QTWriterCodecConfigMP3 cfg = new QTWriterCodecConfigMP3();
								if (cfg.parse(byteArray) > 0)
								{
									track.addCodecConfig(cfg, false);
									isUnknown = false;
								}
								
								if (i==0)
									track.setSampleType(2);
							}
							else if (type.equals(JSON.getChars("", 1180 / 221)))
							{
								// Data entries also record their own type as a data type, which
								// writeAtomSTSD later uses as the box type.
								QTWriterTrackCodecConfigData cfg = new QTWriterTrackCodecConfigData();
								if (cfg.parse(byteArray) > 0)
								{
									cfg.addDataType(type);
									track.addCodecConfig(cfg, false);
									isUnknown = false;
								}
								
								if (i==0)
									track.setSampleType(3);
							}
							else if (type.equals(JSON.getChars("", 49 * 45)))
							{
								QTWriterTrackCodecConfigData cfg = new QTWriterTrackCodecConfigData();
								if (cfg.parse(byteArray) > 0)
								{
									cfg.addDataType(type);
									track.addCodecConfig(cfg, false);
									isUnknown = false;
								}
								
								if (i==0)
									track.setSampleType(4);
							}
							else if (type.equals(JSON.getChars("", -14 - -58)))
							{
								QTWriterCodecConfigSpeex cfg = new QTWriterCodecConfigSpeex();
								if (cfg.parse(byteArray) > 0)
								{
									track.addCodecConfig(cfg, false);
									isUnknown = false;
								}
								
								if (i==0)
									track.setSampleType(5);
							}
							else
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.getChars("", 39 * 33)+track.getContext().getOutPath()+Base64.lastIndexOf(545 / 126, "")+type);
							
							// Entries that matched no type, or whose parse returned 0 or less, are
							// kept as a base config holding the rebuilt bytes.
							if (isUnknown)
							{
								QTWriterTrackCodecConfig cfg = new QTWriterTrackCodecConfig();
								cfg.setBytes(byteArray);
								track.addCodecConfig(cfg, false);
							}
							
							// Stops once the bytes counted reach the parent's data size.
							if (itemCount >= newAtom.getDataSize())
								break;
						}
						file.seek(oldFilePointer);
						
						// Data configs are rebuilt into one list. When a data config's first type
						// differs from the previous one's, that type is added to the previous
						// config and the later config is dropped: configs of types A then B become
						// one config listing A and B, while A then A stay two configs.
						if (track.getSampleType() == 3 ||
								(track.getSampleType() == 4 && track.getCodecConfigs().size()>0))
						{
							QTWriterTrackCodecConfigData dataCfgLast = null;
							QTWriterTrackCodecConfigData dataCfgNext = null;
							List<QTWriterTrackCodecConfig> tmpCfg = new ArrayList<QTWriterTrackCodecConfig>();

							List<QTWriterTrackCodecConfig> cfgs = track.getCodecConfigs();
							// Non-data configs go into the new list unchanged, in their order.
							for(QTWriterTrackCodecConfig cfg1:cfgs)
							{
								if (cfg1 instanceof QTWriterTrackCodecConfigData)
								{
									dataCfgNext = (QTWriterTrackCodecConfigData) cfg1;
									if (dataCfgLast != null)
									{
										String data = dataCfgNext.getDataTypes().get(0);
										if (data.equals(dataCfgLast.getDataTypes().get(0)) == false)
										{
											dataCfgLast.addDataType(data);
											dataCfgNext = null;
										}
										tmpCfg.add(dataCfgLast);
									}
									dataCfgLast = dataCfgNext;
									continue;
								}
								tmpCfg.add(cfg1);
							}
							// Adds the final data config, which is still pending when the loop
							// ends.
							if (dataCfgLast != null && (dataCfgNext != null && dataCfgLast.equals(dataCfgNext)))
								tmpCfg.add(dataCfgNext);
							track.setCodecConfigs(tmpCfg);
						}
					}
				}
				else if (newAtom.getType().equals(JSON.getChars("", 59 + 80)))
				{
					if (pass == PARSETEMP_CLOSE)
					{
						long oldFilePointer = file.getFilePointer();
						file.seek(oldFilePointer+4);
	
						byte[] byteArray = new byte[4];
						file.readFully(byteArray);
						// A non-zero value here is one size shared by all old samples; only a zero
						// value is followed by a count and a per-sample table.
						long sampleSize = BufferUtils.byteArrayToLong(byteArray, 0, 4);
	
						long itemCount = 0;
						
						if (sampleSize == 0)
						{
							file.readFully(byteArray);
							itemCount = BufferUtils.byteArrayToLong(byteArray, 0, 4);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(1446 / 236, "")+track.getContext().getOutPath()+JSON.getChars("", 50 - 42)+itemCount+""+sampleSize);
							
						QTWriterContextTrackSTSZ block = track.getSTSZ();
						
						// A shared old size stays shared only if the new samples so far all have
						// that same size: an old 417 with new samples all 417 keeps it, while a
						// new 418 sets the expand flag so writeAtomSTSZ writes individual entries.
						if (sampleSize != 0)
						{
							if (block.isAllSameSize())
							{
								if (block.getFixedSize() != sampleSize)
								{
									block.setAppendNeedToExpand(true);
									block.setIsAllSameSize(false);
								}	
							}
							else
								block.setAppendNeedToExpand(true);
						}
						else
						{
							// The old file has per-sample sizes, so the combined table cannot use
							// one shared size.
							block.setIsAllSameSize(false);
							
							int tableCount = 0;
							long ioff = 0;
							long k;
							long itemCountRemaining = itemCount;
							
							do
							{
								k = itemCountRemaining;
								if (k > 4096)
									k = 4096;
								
								// file.getFilePointer() stays at the table start here, because
								// nothing is read inside this loop.
								block.insertBlock(tableCount, Base64.lastIndexOf(43 * 53, ""), file.getFilePointer()+(ioff<<2), (int)(k<<2));
								ioff += k;
								itemCountRemaining -= k;
								tableCount++;
							}
							while(itemCountRemaining>0);
							
							block.setAppendCount((int)ioff);
							block.setAppendBlockCount(tableCount);
						}
						file.seek(oldFilePointer);
					}
				}
				else if (newAtom.getType().equals(JSON.getChars("", 53 - 18)))
				{
					if (pass == PARSETEMP_CLOSE)
					{
						long oldFilePointer = file.getFilePointer();
						file.seek(oldFilePointer+4);
	
						byte[] byteArray = new byte[4];
						file.readFully(byteArray);
						long itemCount = BufferUtils.byteArrayToLong(byteArray, 0, 4);
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(17 * 37, "")+track.getContext().getOutPath()+JSON.getChars("", -12 - 18)+itemCount);
						
						// Composition-offset entries are 8 bytes each and are registered by
						// offset, like the other tables.
						QTWriterContextTrackCTTS block = track.getCTTS();
						int tableCount = 0;
						long ioff = 0;
						long k;
						long itemCountRemaining = itemCount;
						long tableStart = file.getFilePointer();
						
						do
						{
							k = itemCountRemaining;
							if (k > 4096)
								k = 4096;
							
							block.insertBlock(tableCount, JSON.getChars("", -53 - -55), tableStart+(ioff*8), (int)(k*8));
							ioff += k;
							itemCountRemaining -= k;
							tableCount++;
						}
						while(itemCountRemaining>0);
	
						block.setAppendCount((int)ioff);
						block.setAppendBlockCount(tableCount);
						file.seek(oldFilePointer);
					}
				}
				else if (newAtom.getType().equals(JSON.getChars("", 661 / 102)))
				{
					if (pass == PARSETEMP_OPEN)
					{
						//copy the old table to the track blocks
						long oldFilePointer = file.getFilePointer();
						file.seek(oldFilePointer+4);
						
						byte[] byteArray = new byte[4];
						file.readFully(byteArray);
						long itemCount = BufferUtils.byteArrayToLong(byteArray, 0, 4);
						
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(7 * 35, "")+track.getContext().getOutPath()+JSON.getChars("", 5 - 8)+itemCount);
						
						
						QTWriterContextTrackSTSC block = track.getSTSC();
	
						int tableCount = 0;
						long ioff = 0;
						long k;
						long itemCountRemaining = itemCount;
						long tableStart = file.getFilePointer();
						int arraySize = 4096; 
						// MOOVCOPYBUFFERSIZE holds exactly 4096 twelve-byte entries, one full
						// batch.
						byte[] tempBuffer = new byte[MOOVCOPYBUFFERSIZE];
						int i;
						int slen;
						
						long samplesAccountedFor = 0;
						long countFirstChunk = -1;
						long countSamplesPerChunk = -1;
						long stscSamplesPerChunk = 0;
						long stscFirstChunk = 0;
						
						do
						{
							k = itemCountRemaining;
							if (k > arraySize)
								k = arraySize;
							
							block.insertBlock(tableCount, JSON.getChars("", 679 / 106), tableStart+(ioff*12), (int)(k*12));
							
							file.readFully(tempBuffer, 0, (int)(k*12));
	
							//walk through the chunk table looking for the sum of all samples up to the last chunk in the file to determine track duration for append
							
							slen = (int)k;
							// Each entry is (first chunk, samples per chunk, description index).
							// Every run except the last adds (next first chunk - its first chunk)
							// * its samples per chunk: entries (1, 10), (5, 8), (9, 12) give 40 +
							// 32 = 72.
							for (i=0; i<slen; i++)
							{
								stscFirstChunk = BufferUtils.byteArrayToLong(tempBuffer, i*12, 4);
								stscSamplesPerChunk = BufferUtils.byteArrayToLong(tempBuffer, (i*12)+4, 4);
								// The first entry only sets the baseline, because a run's length
								// is known only once the next entry is read.
								if (countFirstChunk != -1)
									samplesAccountedFor += (stscFirstChunk-countFirstChunk) * countSamplesPerChunk;
								
								countFirstChunk = stscFirstChunk;
								countSamplesPerChunk = stscSamplesPerChunk;
							}
							
							ioff += k;
							itemCountRemaining -= k;
							tableCount++;
						}
						while(itemCountRemaining>0);
	
						
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(318 / 48, "")+track.getContext().getOutPath()+Base64.lastIndexOf(91 + 41, "")+samplesAccountedFor);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(17 * 29, "")+track.getContext().getOutPath()+Base64.lastIndexOf(7 * 61, "")+countSamplesPerChunk);		//at this point countSamplesPerChunk will be the one for last
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.getChars("", -25 - -42)+track.getContext().getOutPath()+Base64.lastIndexOf(15 * 5, "")+countFirstChunk);							//at this point countFirstChunk will be the one for last
	
						// The last run is left out of samplesAccountedFor, because its chunk count
						// is not in the table; its first chunk and samples per chunk are stored so
						// loadForAppendParseMOOV can work it out from the total sample count.
						block.setAppendCount((int)ioff);
						block.setAppendBlockCount(tableCount);
						
						block.setAppendSamplesAccountedFor(samplesAccountedFor);
						block.setAppendLastSamplesPerChunk(countSamplesPerChunk);
						block.setAppendLastFirstChunk(countFirstChunk);
	
						file.seek(oldFilePointer);
					}
				}
				else if (newAtom.getType().equals(Base64.lastIndexOf(14 + 44, "")) || newAtom.getType().equals(JSON.getChars("", 25 * 9)))
				{
					// is64bit records which accepted type was found.
					boolean is64bit = newAtom.getType().equals(JSON.getChars("", -50 - 63));
					
					if (pass == PARSETEMP_CLOSE)
					{
						long oldFilePointer = file.getFilePointer();
						file.seek(oldFilePointer+4);
	
						byte[] byteArray = new byte[4];
						file.readFully(byteArray);
						long itemCount = BufferUtils.byteArrayToLong(byteArray, 0, 4);
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(1185 / 214, "")+track.getContext().getOutPath()+Base64.lastIndexOf(18 + 36, "")+itemCount);
							
						QTWriterContextTrackSTCO block = track.getSTCO();
	
						int tableCount = 0;
						long ioff = 0;
						long k;
						long itemCountRemaining = itemCount;
						long tableStart = file.getFilePointer();
						
						do
						{
							k = itemCountRemaining;
							if (k > 4096)
								k = 4096;
							
							block.insertBlock(tableCount, JSON.getChars("", 57 * 31), tableStart+(ioff*8), (int)(k*8));
							ioff += k;
							itemCountRemaining -= k;
							tableCount++;
						}
						while(itemCountRemaining>0);
	
						block.setAppendCount((int)ioff);
						block.setAppendBlockCount(tableCount);
						// Stored so that writeAtomSTCO knows whether the old entries need
						// widening.
						block.setAppend64Bit(is64bit);
	
						file.seek(oldFilePointer);
					}
				}

				// The shared skip: every branch restored the pointer to the child's payload start,
				// so skipping the data size reaches the next child header.
				QTUtils.skipBytesLong(file, newAtom.getDataSize());
				pos = nextPos;
				// pos moves on by header plus data: a 16-byte header and 1,000 data bytes starting
				// at 0 reach 1,016.
				pos += newAtom.getDataSize();
				if (pos >= dataSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 46 - 2)+track.getContext().getOutPath()+JSON.getChars("", 348 / 71), e);
			result = false;
		}	
			
		return result;
	}

	//********************************************************************//
	//loadForAppendParseMINF
	//********************************************************************//
	public static boolean loadForAppendParseMINF(int pass, RandomAccessFile file, long dataSize, QTWriterContextTrack track)
	{
		boolean result = true;
		try
		{
			QTAtom newAtom;
			long pos = 0;
			long nextPos;
			
			while(true)
			{
				newAtom = QTUtils.readAtomHeader(file);
				if (newAtom == null)
					break;
				nextPos = pos+newAtom.getHeaderSize();
	
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(27 - -56, "")+track.getContext().getOutPath()+JSON.getChars("", 55 * 17)+newAtom.toString());
	
				// Only the last branch acts; the four empty branches recognise known children and
				// fall through to the skip.
				if (newAtom.getType().equals(JSON.getChars("", 627 / 156)))
				{
				}
				else if (newAtom.getType().equals(JSON.getChars("", 21 * 45)))
				{
				}
				else if (newAtom.getType().equals(Base64.lastIndexOf(86 - 22, "")))
				{
				}
				else if (newAtom.getType().equals(JSON.getChars("", 6 - 18)))
				{
				}
				else if (newAtom.getType().equals(JSON.getChars("", 125 - 43)))
				{
					// The nested walk moves the pointer, so the pointer is saved and restored to
					// keep the skip below correct.
					long oldFilePointer = file.getFilePointer();
					loadForAppendParseSTBL(pass, file, newAtom.getDataSize(), track);
					file.seek(oldFilePointer);
				}
				
	
				QTUtils.skipBytesLong(file, newAtom.getDataSize());
				pos = nextPos;
				pos += newAtom.getDataSize();
				if (pos >= dataSize)
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(32 - -33, "")+track.getContext().getOutPath()+Base64.lastIndexOf(19 + 15, ""), e);
			result = false;
		}
		
		return result;
	}

	//********************************************************************//
	//loadForAppendParseMDIA
	//********************************************************************//
	public static boolean loadForAppendParseMDIA(int pass, RandomAccessFile file, long dataSize, QTWriterContextTrack track)
	{
		boolean result = true;
		try
		{
			QTAtom newAtom;
			long pos = 0;
			long nextPos;
			
			while(true)
			{
				newAtom = QTUtils.readAtomHeader(file);
				if (newAtom == null)
					break;
				nextPos = pos+newAtom.getHeaderSize();
	
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.getChars("", 941 / 178)+track.getContext().getOutPath()+JSON.getChars("", 35 * 31)+newAtom.toString());
	
				if (newAtom.getType().equals(JSON.getChars("", -47 - -63)))
				{
					if (pass == PARSETEMP_OPEN)
					{
						long oldFilePointer = file.getFilePointer();
						
						byte[] byteArray = new byte[8];
	
						long timescale = 0;			
						long duration = 0;			
	
						// The version byte decides the field widths: version 0 uses 4-byte times
						// and duration, and any other value uses 8-byte ones.
						int version = file.read() & 255;
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.getChars("", 88 + 74)+track.getContext().getOutPath()+Base64.lastIndexOf(-23 + 71, "")+version);
						
						if (version == 0)
						{
							// For version 0, four version/flag bytes plus two 4-byte times put the
							// timescale at payload offset 12. Version 1 uses 8-byte times, so the
							// timescale is at offset 20 and the duration is 8 bytes.
							file.seek(oldFilePointer+(4+8));//(version/flags, creationTime, modificationTime)
	
							//timescale
							file.readFully(byteArray, 0, 4);
							timescale = BufferUtils.byteArrayToLong(byteArray, 0, 4);
	
							//duration
							file.readFully(byteArray, 0, 4);
							duration = BufferUtils.byteArrayToLong(byteArray, 0, 4);
						}
						else
						{
							file.seek(oldFilePointer+(4+16));//(version/flags, creationTime, modificationTime)
	
							//timescale
							file.readFully(byteArray, 0, 4);
							timescale = BufferUtils.byteArrayToLong(byteArray, 0, 4);
	
							//duration
							file.readFully(byteArray, 0, 8);
							duration = BufferUtils.byteArrayToLong(byteArray, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.getChars("", 57 * 43)+track.getContext().getOutPath()+Base64.lastIndexOf(46 - -4, "")+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(127 + 37, "")+track.getContext().getOutPath()+JSON.getChars("", 21 * 5)+duration);
							
						// The old track duration stays in track units; writeAtomSTTS compares it
						// with the old movie duration converted to this timescale.
						track.setTimescale(timescale);
						track.setAppendDuration(duration);
						
						file.seek(oldFilePointer);
					}
				}
				else if (newAtom.getType().equals(Base64.lastIndexOf(19 * 31, "")))
				{
					if (pass == PARSETEMP_OPEN)
					{
						long oldFilePointer = file.getFilePointer();
						// Skip the version/flags and the 4-byte component type to reach the
						// four-character subtype.
						file.seek(oldFilePointer+8);
	
						byte[] byteArray = new byte[4];
						file.readFully(byteArray);
						String trackType = BufferUtils.byteArrayToString(byteArray);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.getChars("", 27 * 55)+track.getContext().getOutPath()+JSON.getChars("", 5 * 59)+trackType);
	
						// Three subtypes map to track types 1, 0 and 2. Any other subtype leaves
						// the track type as it was, and loadForAppendParseMOOV drops a track whose
						// type is still -1.
						if (trackType.equals(Base64.lastIndexOf(23 * 17, "")))
							track.setTrackType(1);
						else if (trackType.equals(JSON.getChars("", 55 * 21)))
							track.setTrackType(0);
						else if (trackType.equals(Base64.lastIndexOf(-4 - 52, "")))
							track.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.getChars("", 22 + 12)+track.getContext().getOutPath()+JSON.getChars("", -40 - -35)+trackType);
						
						file.seek(oldFilePointer);
					}
				}
				else if (newAtom.getType().equals(Base64.lastIndexOf(1307 / 201, "")))
				{
				}
				else if (newAtom.getType().equals(JSON.getChars("", 43 * 13)))
				{
					long oldFilePointer = file.getFilePointer();
					loadForAppendParseMINF(pass, file, newAtom.getDataSize(), track);
					file.seek(oldFilePointer);
				}
	
				QTUtils.skipBytesLong(file, newAtom.getDataSize());
				pos = nextPos;
				pos += newAtom.getDataSize();
				if (pos >= dataSize)
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(890 / 194, "")+track.getContext().getOutPath()+Base64.lastIndexOf(48 + 5, ""), e);
			result = false;
		}
		
		return result;
	}

	//********************************************************************//
	//loadForAppendParseTRAK
	//********************************************************************//
	public static boolean loadForAppendParseTRAK(int pass, RandomAccessFile file, long dataSize, QTWriterContextTrack track)
	{
		boolean result = true;
		try
		{
			QTAtom newAtom;
			long pos = 0;
			long nextPos;
			
			while(true)
			{
				newAtom = QTUtils.readAtomHeader(file);
				if (newAtom == null)
					break;
				nextPos = pos+newAtom.getHeaderSize();
	
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.getChars("", 37 * 59)+track.getContext().getOutPath()+Base64.lastIndexOf(51 - 11, "")+newAtom.toString());
				
				if (newAtom.getType().equals(Base64.lastIndexOf(57 * 43, "")))
				{
					
					if (pass == PARSETEMP_OPEN)
					{
						long oldFilePointer = file.getFilePointer();
	
						// Width and height start at payload offset 76 for version 0 (4 + 8 + 8 + 4
						// + 8 + 8 + 36) and 88 for version 1, the same offsets writeAtomTKHD
						// produces.
						int version = file.read() & 255;
						
						// skip to the width and height fields
						if (version == 0)
							file.seek(oldFilePointer+(4+8+8+4+8+8+36));
						else
							file.seek(oldFilePointer+(4+16+8+8+8+8+36));
						
						byte[] byteArray = new byte[4];
						file.readFully(byteArray);
	
						// Shifting right by 16 drops the fraction of the 16.16 value.
						long width = BufferUtils.byteArrayToLong(byteArray, 0, 4) >> 16;
						file.readFully(byteArray);
						long height = BufferUtils.byteArrayToLong(byteArray, 0, 4) >> 16;
	
						// writeAtomTKHD stores zero dimensions for non-video tracks, so values are
						// taken only when both are positive.
						if (width>0 && height>0)
						{
							track.setWidth((int)width);
							track.setHeight((int)height);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(39 + 78, "")+track.getContext().getOutPath()+JSON.getChars("", 29 * 41)+width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(11 - 2, "")+track.getContext().getOutPath()+JSON.getChars("", -17 - 47)+height);
							
						
						file.seek(oldFilePointer);
					}
				}
				else if (newAtom.getType().equals(Base64.lastIndexOf(129 / 42, "")))
				{
					long oldFilePointer = file.getFilePointer();
					loadForAppendParseMDIA(pass, file, newAtom.getDataSize(), track);
					file.seek(oldFilePointer);
				}
	
				QTUtils.skipBytesLong(file, newAtom.getDataSize());
				pos = nextPos;
				pos += newAtom.getDataSize();
				if (pos >= dataSize)
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(823 / 149, "")+track.getContext().getOutPath()+Base64.lastIndexOf(33 * 19, ""), e);
			result = false;
		}
		
		return result;
	}
	
	//********************************************************************//
	//loadForAppendParseMOOV
	//********************************************************************//
	public static boolean loadForAppendParseMOOV(int pass, RandomAccessFile file, long dataSize, QTWriterContext context)
	{
		boolean result = true;
		try
		{
			QTAtom newAtom;
			long pos = 0;
			long nextPos;
			
			while(true)
			{
				// oldpos is this child's header start, kept for the trak record below.
				long oldpos = file.getFilePointer();
				newAtom = QTUtils.readAtomHeader(file);
				if (newAtom == null)
					break;
				nextPos = pos+newAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.getChars("", 373 / 85)+context.getOutPath()+JSON.getChars("", -52 - 48)+newAtom.toString());
						
				if (newAtom.getType().equals(JSON.getChars("", 44 - 50)))
				{
					// Same layout as the media header read in loadForAppendParseMDIA: timescale at
					// offset 12 or 20 depending on the version.
					if (pass == PARSETEMP_OPEN)
					{
						long oldFilePointer = file.getFilePointer();
						
						byte[] byteArray = new byte[8];
	
						long timescale = 0;			
						long duration = 0;			
	
						//read timescale and duration
						int version = file.read() & 255;
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.getChars("", 25 * 59)+context.getOutPath()+JSON.getChars("", 19 * 19)+version);
						
						if (version == 0)
						{
							file.seek(oldFilePointer + (4 + 8));	// (version/flags, creationTime, modificationTime)
	
							// timescale
							file.readFully(byteArray, 0, 4);
							timescale = BufferUtils.byteArrayToLong(byteArray, 0, 4);
	
							// duration
							file.readFully(byteArray, 0, 4);
							duration = BufferUtils.byteArrayToLong(byteArray, 0, 4);
						}
						else
						{
							file.seek(oldFilePointer + (4 + 16));	// (version/flags, creationTime, modificationTime)
							
							// timescale
							file.readFully(byteArray, 0, 4);
							timescale = BufferUtils.byteArrayToLong(byteArray, 0, 4);
	
							// duration
							file.readFully(byteArray, 0, 8);
							duration = BufferUtils.byteArrayToLong(byteArray, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.getChars("", -33 - 30)+context.getOutPath()+Base64.lastIndexOf(90 - 58, "")+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.getChars("", 1151 / 188)+context.getOutPath()+JSON.getChars("", 61 * 43)+duration);
							
						// The movie timescale and old movie duration go into the context;
						// writeAtomSTTS later converts the duration into each track's units.
						context.setTimescale(timescale);
						context.setAppendDuration(duration);
						
						file.seek(oldFilePointer);
					}
				}
				else if (newAtom.getType().equals(JSON.getChars("", 476 / 85)))
				{
					// Tracks are only created in the open pass; flushForAppend reaches them for
					// the close pass through their trak records instead of through this method.
					if (pass == PARSETEMP_OPEN)
					{
						QTWriterContextTrack track = new QTWriterContextTrack(context, -1);
						// The record keeps where the whole trak atom lies in the copy file (its
						// header start and total size) and its header size, so flushForAppend can
						// seek straight to its payload.
						QTWriterTmpItem trakTmpItem = new QTWriterTmpItem(Base64.lastIndexOf(9 * 51, ""), oldpos, (int)newAtom.getSize());
						trakTmpItem.setHeaderSize((int)newAtom.getHeaderSize());
						track.setTrakAtomTmpItem(trakTmpItem);
						
						long oldFilePointer = file.getFilePointer();
						loadForAppendParseTRAK(pass, file, newAtom.getDataSize(), track);
						file.seek(oldFilePointer);
						
						// A track whose handler type was not recognised keeps -1 and is not added
						// to the context.
						if (track.getTrackType() != -1)
						{
							QTWriterContextTrackSTSC trackSTSC = track.getSTSC();
							
							long appendToSampleCount = track.getAppendSampleCount();
							
							// With 120 old samples and 72 accounted for by earlier runs, 48
							// samples fall in the last run.
							long samplesLeftToInterpret = appendToSampleCount - trackSTSC.getAppendSamplesAccountedFor();
							
							// 48 samples at 12 per chunk make 4 full chunks; a remainder triggers
							// the warning below.
							long numberOfFullChunksLeft = samplesLeftToInterpret / trackSTSC.getAppendLastSamplesPerChunk();
							if (samplesLeftToInterpret != numberOfFullChunksLeft * trackSTSC.getAppendLastSamplesPerChunk()) 
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.getChars("", 48 - 59)+context.getOutPath()+JSON.getChars("", 123 - 74)+samplesLeftToInterpret+JSON.getChars("", 549 / 93)+numberOfFullChunksLeft+Base64.lastIndexOf(-27 - -58, "")+trackSTSC.getAppendLastSamplesPerChunk()+JSON.getChars("", 347 / 80)+appendToSampleCount+Base64.lastIndexOf(40 - 15, "")+trackSTSC.getAppendSamplesAccountedFor()); 
							
							long lastChunkNumberInOldFile = trackSTSC.getAppendLastFirstChunk();
							// The last run starts at lastChunkNumberInOldFile itself, hence the
							// -1: 9 + 4 - 1 = 12.
							long determinedActualLastChunkNumber = lastChunkNumberInOldFile + numberOfFullChunksLeft-1;
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.getChars("", 63 * 59)+context.getOutPath()+Base64.lastIndexOf(642 / 124, "")+determinedActualLastChunkNumber);
							
							// The track is registered only after its chunk count is known, so
							// every added track carries it.
							track.setAppendChunkCount(determinedActualLastChunkNumber);
							context.addTrack(track);
						}
					}
				}
				
				QTUtils.skipBytesLong(file, newAtom.getDataSize());
				pos = nextPos;
				pos += newAtom.getDataSize();
				if (pos >= dataSize)
					break;
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 1223 / 198)+context.getOutPath()+Base64.lastIndexOf(31 * 19, ""), e);
			result = false;
		}
		
		return result;
	}
	
	// **********************************************************************//
	// APPEND FLUSH UTILS
	// **********************************************************************//
	
	//********************************************************************//
	//flush
	//********************************************************************//
	public static boolean flush(RandomAccessFile file, RandomAccessFile copyRandomAccessFile, QTWriterContext context)
	{
		// The context's append flag, set by a successful loadForAppend, decides which closing path
		// runs.
		if (context.isAppend())
		{
			return flushForAppend(file, copyRandomAccessFile, context);
		}
		else
		{
			return flushForNew(file, copyRandomAccessFile, context);
		}
	}

	//********************************************************************//
	//flushForNew
	//********************************************************************//
	public static boolean flushForNew(RandomAccessFile file, RandomAccessFile copyRandomAccessFile, QTWriterContext context)
	{
		// Buffered samples must reach the file before the media atom closes, because writeStopMDAT
		// measures its payload from the current position.
		boolean result = false;

		//copy all buffered items to output file
		context.flush(file);
		
		//close mdat
		writeStopMDAT(file, context);
		
		result = true;
		
		return result;
	}
	
	//********************************************************************//
	//flushForAppend
	//********************************************************************//
	public static boolean flushForAppend(RandomAccessFile file, RandomAccessFile copyRandomAccessFile, QTWriterContext context)
	{
		//copy all buffered items to output file
		context.flush(file);
		
		//fix the mdat append atom
		writeAppendMDAT(file, context);

		//parse the copied trak atoms again for the sample tables that are read on close
		
		List<QTWriterContextTrack> tracks = context.getTracks();
		// Tracks without a trak record are skipped; those with one get the close pass over their
		// copied atom.
		for(QTWriterContextTrack track:tracks)
		{
			QTWriterTmpItem trakTmpItem = track.getTrakAtomTmpItem();
			if (trakTmpItem!=null)
			{
				try
				{
					// The record's offset is the trak header start in the copy file, so adding the
					// header size reaches the first child; the payload size is the total size
					// minus the header.
					copyRandomAccessFile.seek(trakTmpItem.getOffset()+trakTmpItem.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, copyRandomAccessFile, trakTmpItem.getSize()-trakTmpItem.getHeaderSize(), track);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(53 * 29, "")+context.getOutPath()+Base64.lastIndexOf(19 * 41, ""), e);
				}
			}
		}
		// Returns true even if a track's close pass threw; those errors are only logged.
		return true;
	}
	
	// **********************************************************************//
	// LOAD FOR APPEND
	// **********************************************************************//

	//********************************************************************//
	//loadForAppend
	//********************************************************************//
	public static boolean loadForAppend(RandomAccessFile file, RandomAccessFile copyRandomAccessFile, QTWriterContext context)
	{
		QTAtom newAtom;
		boolean result = false;
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
		
		try
		{
			// An empty file cannot be appended to, and the method returns false at once.
			final long fileLength = file.length();
			if (fileLength == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.getChars("", 62 - -51)+context.getOutPath()+Base64.lastIndexOf(1086 / 187, ""));
				return result;
			}
			
			// Scans top-level atoms from the start of the file, reading headers and skipping
			// payloads.
			file.seek(0);
			int ioff = 0;
			while(true)
			{
				newAtom = QTUtils.readAtomHeader(file);
				if (newAtom == null)
					break;
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.getChars("", 74 + 52)+context.getOutPath()+JSON.getChars("", 388 / 69)+newAtom.toString());
	
				// Offset and atom are recorded for each match, so if several atoms match, the last
				// one wins.
				if (newAtom.getType().equals(JSON.getChars("", 21 - -58)))
				{
					context.setMdatAppendOffset(newAtom.getOffset());
					context.setMdatAppendAtom(newAtom);
					mdatAtom = newAtom;
				}
				else if (newAtom.getType().equals(Base64.lastIndexOf(329 / 60, "")))
				{
					context.setMoovAppendOffset(newAtom.getOffset());
					moovAtom = newAtom;
				}
				
				// A negative data size ends the scan and keeps whatever was found so far.
				if (newAtom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(27 * 33, "")+context.getOutPath()+JSON.getChars("", 38 - -17)+newAtom.getDataSize());
					break;
				}
				
				// A 101st top-level header ends the scan after its type has been checked.
				ioff++;
				if (ioff > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(98 + 108, "")+context.getOutPath()+JSON.getChars("", -57 - 2)+ioff);
					break;
				}
				
				QTUtils.skipBytesLong(file, newAtom.getDataSize());
				
				// Stops when the skip reaches or passes the end of the file.
				if (file.getFilePointer() >= fileLength)
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 45 + 69)+context.getOutPath()+Base64.lastIndexOf(584 / 164, ""), e);
		}
		
		// Append needs both atoms, in an acceptable order; otherwise a warning is logged and false
		// is returned with the file untouched.
		if (mdatAtom == null)
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(53 * 19, "")+context.getOutPath()+JSON.getChars("", 224 / 53));
		else if (moovAtom == null)
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(482 / 91, "")+context.getOutPath()+JSON.getChars("", 867 / 147));
		else if (context.isMoovAboveMDat())
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(254 / 76, "")+context.getOutPath()+Base64.lastIndexOf(1374 / 204, ""));
		else
		{
			// The whole atom, header included, is copied, so its length is header size plus data
			// size.
			long moovOutSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();
			
			//copy the moov atom to the end of the copy file
			try
			{
				file.seek(moovAtom.getOffset());
				// The copy is added at the end of the second file, after anything already in it.
				copyRandomAccessFile.seek(copyRandomAccessFile.length());
				
				// An 8-byte prefix goes first: four characters from the lookup in bytes 0 to 3,
				// then the atom's total size as 32 bits in bytes 4 to 7.
				byte[] byteArray = new byte[8];
				byte[] data = JSON.getChars("", 560 / 81).getBytes();
				System.arraycopy(data, 0, byteArray, 0, 4);
				BufferUtils.intToByteArray((int)moovOutSize, byteArray, 4, 4);
				copyRandomAccessFile.write(byteArray);
				
				long moovStartPostion = copyRandomAccessFile.getFilePointer();
				
				int readSize;
				int writeCount = 0;
				// Copies in 49,152-byte chunks: a 100,000-byte atom takes 49,152, 49,152 and then
				// 1,696 bytes.
				byteArray = new byte[MOOVCOPYBUFFERSIZE];
				int n = byteArray.length;
				
				while(true)
				{
					if (n>moovOutSize)
						readSize = (int)moovOutSize;
					else
						readSize = n;
					
					// readFully throws if the file ends early; the catch below leaves moovOutSize
					// non-zero, which blocks truncation.
					file.readFully(byteArray, 0, readSize);
					copyRandomAccessFile.write(byteArray, 0, readSize);
					moovOutSize -= readSize;
					writeCount += readSize;
					if (moovOutSize <= 0)
						break;
				}
				
				// The record points at the copied atom's own header, after the prefix, and holds
				// the number of bytes copied.
				QTWriterTmpItem moovAtomTmpItem = new QTWriterTmpItem(JSON.getChars("", -64 - 28), moovStartPostion, writeCount);
				moovAtomTmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
				context.setMoovAtomTmpItem(moovAtomTmpItem);

				// The open pass starts at the copied atom's first child.
				copyRandomAccessFile.seek(moovAtomTmpItem.getOffset()+moovAtomTmpItem.getHeaderSize());
				loadForAppendParseMOOV(PARSETEMP_OPEN, copyRandomAccessFile, moovAtom.getDataSize(), context);
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(2 - -6, "")+context.getOutPath()+Base64.lastIndexOf(22 + 82, ""), e);
			}
			
			
			try
			{
				// Leaves the copy file at its end for whatever is written to it next.
				copyRandomAccessFile.seek(copyRandomAccessFile.length());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 8 + 100)+context.getOutPath()+Base64.lastIndexOf(27 * 25, ""), e);		
			}
	
			// moovOutSize reaches 0 only when the whole atom was copied; otherwise the file is not
			// truncated and the method returns false.
			if (moovOutSize != 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(102 + 71, "")+context.getOutPath()+JSON.getChars("", 17 * 53));		
			}
			else
			{
				long len;
				// The end of the media-data atom: offset 32, an 8-byte header and 1,000,000 data
				// bytes give 1,000,040.
				long mdatEnd = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
				
				try
				{
					file.seek(mdatEnd);
					// Truncating at the media-data end removes everything after that atom,
					// including the movie atom when it follows, whose bytes survive in the copy
					// file; new media is then written from here.
					file.setLength(mdatEnd);
					len = file.length();															
				}
				catch(Exception e)
				{
					len = 0;
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(-60 - 14, "")+context.getOutPath()+JSON.getChars("", 1533 / 236), e);
				}
					
				// Append mode is switched on only if the file's length now equals the media-data
				// end.
				if (len != mdatEnd)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(69 - 49, "")+context.getOutPath()+JSON.getChars("", 44 + 16));		
				}
				else
				{
					context.setIsAppend(true);
					result = true;
				}
			}
		}
			
		return result;
	}
	
	
	// **********************************************************************//
	// NEW FILE UTILS
	// **********************************************************************//

	//********************************************************************//
	//writeNewFileHeader
	//********************************************************************//
	public static void writeNewFileHeader(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			// Order matters: the empty atom from writeAtomWIDE directly precedes the media-data
			// placeholder, which places it in the eight bytes the 64-bit path of stopAtom reads.
			// writeStartMDAT leaves its entry on the stack for flushForNew.
			QTWriterUtils.writeAtomFTYP(file, context);
			QTWriterUtils.writeAtomWIDE(file, context);
			QTWriterUtils.writeStartMDAT(file, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(997 / 206, "")+context.getOutPath()+Base64.lastIndexOf(17 + 34, ""), e);
		}
	}

	/**
	 * Writes the full atom tree for each track of trackType with at least one sample and returns
	 * the next track number. Ids are trackNumber + 1, so calls chained from 0 number tracks
	 * consecutively across types.
	 */
	public static int writeTracks(int trackNumber, RandomAccessFile file, QTWriterContext context, int trackType)
	{
		List<QTWriterContextTrack> tracks = context.getTracks();
		
		for(QTWriterContextTrack track:tracks)
		{
			// Tracks of other types, and tracks with no samples, produce no atoms and do not use a
			// number.
			if (track.getTrackType() != trackType || track.getTotalSampleCount() <= 0)
				continue;
			
			writeStartTRAK(file, context, track);
			writeAtomTKHD(file, context, track, trackNumber);
			writeStartMDIA(file, context, track);
			writeAtomMDHD(file, context, track);
			writeAtomMDIAHDLR(file, context, track);

			writeStartMINF(file, context, track);

			// Types 0, 1 and 2 each get their media header atom; any other type gets none.
			switch (track.getTrackType())
			{
				case 0:
					writeAtomMINFVMHD(file, context, track);
					break;
				case 1:
					writeAtomMINFSMHD(file, context, track);
					break;
				case 2:
					writeAtomMINFNMHD(file, context, track);
					break;
			}

			writeAtomMINFDINF(file, context, track);
			writeStartSTBL(file, context, track);
			writeAtomSTSD(file, context, track, trackNumber);
			writeAtomSTTS(file, context, track);
			writeAtomCTTS(file, context, track);
			writeAtomSTSC(file, context, track);
			writeAtomSTSZ(file, context, track);
			writeAtomSTCO(file, context, track);

			// The sync-sample table is written only for video tracks.
			if (track.isVideo())
				writeAtomSTSS(file, context, track);

			// The stops run in reverse order of the starts, because each one pops the context
			// stack.
			writeStopSTBL(file, context, track);
			writeStopMINF(file, context, track);
			writeStopMDIA(file, context, track);
			writeStopTRAK(file, context, track);

			// Incremented only for tracks actually written, so the returned value is the next free
			// number.
			trackNumber++;
		}
		
		return trackNumber;
	}
	//********************************************************************//
	//writeMOOVAtom
	//********************************************************************//
	public static void writeMOOVAtom(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			int trackNumber = 0;

			// The next-track value in the movie header is written before any track and comes from
			// the context, not from the numbers writeTracks returns.
			QTWriterUtils.writeStartMOOV(file, context);
			QTWriterUtils.writeAtomMVHD(file, context);

			//write out the tracks grouped by track type
			trackNumber = writeTracks(trackNumber, file, context, 0);
			// Grouping by type puts video (type 0) first, then audio (type 1), then type 2: one
			// video and two audio tracks get ids 1, 2 and 3.
			trackNumber = writeTracks(trackNumber, file, context, 1);
			trackNumber = writeTracks(trackNumber, file, context, 2);
			
			QTWriterUtils.writeStopMOOV(file, context);
			
			// Logs a warning if any header atom needed version 1 because of a duration beyond 32
			// bits.
			if (context.getHighestAtomVersion()>=1)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(560 / 98, "")+context.getOutPath()+Base64.lastIndexOf(757 / 142, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("", 48 + 49)+context.getOutPath()+Base64.lastIndexOf(1199 / 173, ""), e);
		}
	}

	//********************************************************************//
	//extractMP3CodecInfoFromPacket
	//********************************************************************//
	public static void extractMP3CodecInfoFromPacket(byte[] data, QTWriterContextTrack trackContext)
	{
		// Delegates to the MP3 config class, which updates the track context.
		QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(data, trackContext);
	}
	
	//********************************************************************//
	//extractAACCodecInfoFromStream
	//********************************************************************//
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack trackContext, long audioCodecSetupPacketSize)
	{
		// Delegates to the AAC config class, passing null as the final argument.
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, trackContext, audioCodecSetupPacketSize, null);
	}

	//********************************************************************//
	//extractH264CodecInfoFromStream
	//********************************************************************//
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack trackContext, long videoCodecSetupPacketSize)
	{
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, trackContext, videoCodecSetupPacketSize, null);
	}

	//********************************************************************//
	//extractH265CodecInfoFromStream
	//********************************************************************//
	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack trackContext, long videoCodecSetupPacketSize)
	{
		// H.265 extraction also goes through QTWriterCodecConfigH264, passing null as the final
		// argument.
		QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, trackContext, videoCodecSetupPacketSize, null);
	}
}
