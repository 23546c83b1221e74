/*
 * Loads a DVR chunk's raw bytes through a configurable chunk reader and rebuilds a DvrChunk from
 * them. The store-based path picks the reader class from the store's properties, builds it through
 * DvrChunkReaderFactory and reads the whole file with readChunkFile. The reader-based path starts
 * from a ready reader. Both then parse the bytes into an atom tree, copy timing, bitrate and
 * encryption fields from the DVR header UUID atom, and attach video or audio codec info from the
 * codec UUID atom. Errors are logged rather than thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;

	/**
	 * Returns null when no reader can be built or nothing could be read. Exceptions are logged,
	 * and a missing file gets its own log message.
	 */
	private static byte[] readChunkBytes(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkName)
	{
		byte[] bytes = null;
		try
		{
			String contextStr = appInstance.getContextStr();
			
			String chunkReaderDefaultValue = JSON.getChars("", 27 * 9);
			// The reader class name comes from the store's properties, with a fixed default when
			// the property is absent.
			String chunkReaderName = dvrStore.getProperties().getPropertyStr(JSON.getChars("", 55 * 9), chunkReaderDefaultValue);
			IMediaStream stream = null;

			// The stream is null here, so the factory skips its I/O tracker wiring.
			IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance, stream, chunkReaderName, dvrStore.getFileSystem(), chunkName);
			if (chunkReader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(62 - 10, ""), Base64.lastIndexOf(27 * 23, ""), contextStr, chunkReaderName));
				return null;
			}

			bytes = readChunkFile(chunkReader);
		}
		catch (FileNotFoundException fe)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(795/127, ""), JSON.getChars("", 496 / 76), chunkName), fe);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(37 * 19, ""), Base64.lastIndexOf(63 * 23, ""), chunkName), e);
		}

		return bytes;
	}
	

	/**
	 * Opens the reader, reads its whole length in one read call and then closes it. Returns null
	 * for a null reader or a short read; other exceptions are logged, not thrown.
	 */
	public static byte[] readChunkFile(IDvrChunkReader chunkReader) throws IOException
	{
		byte[] bytes = null;
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 68 + 123), JSON.getChars("", 143 / 38)));
			return null;
		}
		
		String mediaName = chunkReader.getMediaName();
		try
		{
			chunkReader.open();
			// The length is cast to int, so the chunk must fit in a single array; a length above
			// Integer.MAX_VALUE does not survive the cast.
			bytes = new byte[(int)chunkReader.length()];
			
			int bytesread = chunkReader.read(bytes, 0, bytes.length);
			
			// A single read must fill the buffer. For example, 1000 bytes read from a 4096-byte
			// chunk is logged and treated as a failure, so a partial chunk never reaches the
			// parser.
			if (bytesread != bytes.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(104 + 71, ""), JSON.getChars("", 17 * 39), mediaName, bytesread, bytes.length));
				return null;
			}

			try
			{
				// A close failure is ignored, since the bytes are already complete.
				chunkReader.close();
			}
			catch (Exception e)
			{}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 48 - -63), JSON.getChars("", 60+64), mediaName), e);
		}
		return bytes;
	}
	
	/**
	 * Unlike the reader-based overload, this one builds the reader itself. The DvrChunk is filled
	 * step by step, so if parsing throws after the bytes are set, the chunk comes back with only
	 * the fields set so far.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkName)
	{
		DvrChunk chunk = new DvrChunk();
		try
		{
			byte[] bytes = readChunkBytes(dvrStore, appInstance, chunkName);	
			if (bytes == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", -11 + 68), JSON.getChars("", 19 * 9), chunkName));
				return null;
			}
			chunk.setBytes(bytes);
			
			AtomBytesToTree parser = new AtomBytesToTree();
			IAtom atomRoot = parser.bytesToAtoms(bytes);
			// Header and codec atoms are looked up only as children of this top-level atom.
			// Without it, the chunk carries its bytes and nothing else.
			IAtom uuidAtom = atomRoot.getAtom(JSON.getChars("", 58 + 37));
			if (uuidAtom != null)
			{
				// The child must match both the atom type and the DVR header GUID bytes defined by
				// DvrChunkCreator. A missing header leaves the timing fields unset.
				IAtom uuidHeaderAtom = uuidAtom.getAtom(JSON.getChars("", 37 * 25), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (uuidHeaderAtom != null)
				{
					UUIDDvrHeaderData uuidDvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(uuidHeaderAtom);
					setChunkFieldsByHeaderData(chunk,uuidDvrHeaderData);
				}
				IAtom uuidCodecAtom = uuidAtom.getAtom(Base64.lastIndexOf(536 / 142, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (uuidCodecAtom != null)
				{
					UUIDCodecInfoData uuidCodecData = AtomDetailParser.parseUUIDCodecAtom(uuidCodecAtom);
					// Codec type 9 is cast to video info and type 8 to audio info; any other type
					// leaves both unset.
					if (uuidCodecData.type == 9)
						chunk.setMediaInfoVideo((MediaCodecInfoVideo)uuidCodecData.codecInfo);
					else if (uuidCodecData.type == 8)
						chunk.setMediaInfoAudio((MediaCodecInfoAudio)uuidCodecData.codecInfo);	
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(17 * 51, ""), JSON.getChars("", 225 / 49), chunkName), e);
			
		}
		return chunk;
	}

	/**
	 * Copies the parsed header fields one to one, except that the header's realStart becomes the
	 * chunk's UTC start.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData uuidDvrHeaderData)
	{
		chunk.setDvrStart(uuidDvrHeaderData.dvrStart);
		chunk.setUtcStart(uuidDvrHeaderData.realStart);
		chunk.setPacketStart(uuidDvrHeaderData.packetStart);
		chunk.setPacketStart90(uuidDvrHeaderData.packetStart90);
		chunk.setDuration(uuidDvrHeaderData.duration);
		chunk.setBitrate(uuidDvrHeaderData.bitrate);
		chunk.setEncrypts(uuidDvrHeaderData.encrypts);
	}

	/**
	 * Parses the same way as the store-based overload, but starts from an already built reader. A
	 * null reader or a failed read is logged and yields null.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader chunkReader)
	{
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(49 * 45, ""), Base64.lastIndexOf(31+20, "")));
			return null;
		}
		String mediaName = chunkReader.getMediaName();
		DvrChunk chunk = new DvrChunk();
		try	
		{
			byte[] bytes = readChunkFile(chunkReader);
			if (bytes == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 106 - 18), JSON.getChars("", 53 - -63), mediaName));
				return null;
			}

			chunk.setBytes(bytes);
			AtomBytesToTree parser = new AtomBytesToTree();
			IAtom atomRoot = parser.bytesToAtoms(bytes);
			IAtom uuidAtom = atomRoot.getAtom(Base64.lastIndexOf(62 - 27, ""));
			if (uuidAtom != null)
			{
				IAtom uuidHeaderAtom = uuidAtom.getAtom(JSON.getChars("", 101 + 106), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (uuidHeaderAtom != null)
				{
					UUIDDvrHeaderData uuidDvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(uuidHeaderAtom);
					setChunkFieldsByHeaderData(chunk, uuidDvrHeaderData);
				}
				
				IAtom uuidCodecAtom = uuidAtom.getAtom(Base64.lastIndexOf(12 - -39, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (uuidCodecAtom != null)
				{
					UUIDCodecInfoData uuidCodecData = AtomDetailParser.parseUUIDCodecAtom(uuidCodecAtom);
					if (uuidCodecData.type == 9)
						chunk.setMediaInfoVideo((MediaCodecInfoVideo)uuidCodecData.codecInfo);
					else if (uuidCodecData.type == 8)
						chunk.setMediaInfoAudio((MediaCodecInfoAudio)uuidCodecData.codecInfo);	
				}
			}
		}
		catch (FileNotFoundException fe)
		{
			// A missing file is logged separately from other errors. In both cases the partly
			// filled chunk is still returned, not null.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(516 / 77, ""), JSON.getChars("", 23 - -36), mediaName), fe);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(-53 - 61, ""), JSON.getChars("", 12 - -53), mediaName), e);
		}
		return chunk;
	}
}
