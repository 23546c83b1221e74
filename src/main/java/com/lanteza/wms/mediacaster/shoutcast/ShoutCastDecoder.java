/*
 * Splits one incoming byte stream into a response header block, audio runs and in-band metadata
 * blocks, and turns the audio into MP3 or AAC frames for an IShoutCastFrameReceiver. addData
 * drives everything under one lock. It first collects bytes until a blank-line terminator, parses
 * them into the shared headers map, and picks the sound format and metadata interval. After that,
 * each run of metaInterval audio bytes is followed by a length-prefixed metadata block. Audio
 * bytes go into audioBuffer, where the format's decoder syncs, slices frames and compacts the
 * leftovers. A failing decode logs a warning at most every five seconds and schedules ForceReset
 * on the handler pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Upper limit for a computed MP3 frame size; a larger value is treated as a false sync and
	 * starts a resync.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	/**
	 * Bytes that must be buffered before the first sync attempt; both decoders return early while
	 * needsFirstChunk is set and fewer bytes than this are held.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
	public static final int SOUNDFORMAT_MP3 = 0x01;
	public static final int SOUNDFORMAT_AAC = 0x02;
	
	/**
	 * Set by readHeader when the terminator is found and by readChunk when a metadata block is
	 * full; while set, addData feeds bytes to the decoder until metaCounter reaches metaInterval.
	 */
	private boolean blockComplete = false;
	
	/**
	 * Bytes of the header block before its terminator, handed to handleHeaders and then dropped by
	 * clearHeader.
	 */
	private byte headerBytes[] = null;
	/**
	 * Undecoded audio; each decode call ends by moving unread bytes to index 0, so between calls
	 * readPosition is 0 and bufferedLength is the leftover count.
	 */
	private byte audioBuffer[] = null;
	private long bufferedLength = 0;
	private long readPosition = 0;

	private MP3HeaderData mp3Header = new MP3HeaderData();
	
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	
	/**
	 * Header bytes held across calls until a terminator shows up; readHeader prepends them to each
	 * new call's bytes.
	 */
	private byte pHeader[] = null;
	
	/**
	 * Sliding four-byte window that decodeMp3 tests for an MP3 frame header.
	 */
	private byte syncBuffer[] = new byte[4];
	
	private Object lock = new Object();
	
	/**
	 * Also set back to true by either decoder after a bad frame, which makes the next call wait
	 * for SYNCBLOCKSIZE bytes and scan for a first frame again.
	 */
	private boolean needsFirstChunk = true;
	
	/**
	 * Filled by parseHeaders and kept afterwards; handleHeaders and decodeMp3 both read values
	 * from it.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	
	/**
	 * Audio bytes between metadata blocks, or 0 when the header gave none, in which case every
	 * byte after the header is audio.
	 */
	private int metaInterval = 0;
	private int metaCounter = 0;
	private boolean awaitingHeader = true;
	private int soundFormat = SOUNDFORMAT_MP3;
	
	/**
	 * Makes the first AAC frame after construction or reset also go to onCodecConfigAAC.
	 */
	private boolean firstAacFrame = true;
	
	private long lastWarningTime = -1;
	/**
	 * Counts rejected frames across calls; once it passes 5, a decoder returns false, which makes
	 * addData schedule ForceReset.
	 */
	private int errorCount = 0;
	
	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}

	/**
	 * Returns true at most once per 5000 ms of curTime; for example calls at 1000, 4000, 6000 and
	 * 6001 give true, false, false, true, since the gap must exceed 5000.
	 */
	public boolean sendWarningReport(long curTime)
	{
		boolean ret = false;
		if (lastWarningTime == -1)
		{
			ret = true;
			lastWarningTime = curTime;
		}
		else if (curTime - lastWarningTime > 5000)
		{
			ret = true;
			lastWarningTime = curTime;
		}
		return ret;
	}
	
	/**
	 * Drops buffered audio and partial header bytes and returns to MP3 with a fresh header object;
	 * awaitingHeader, metaInterval, metaCounter and the chunk fields are left as they are.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			blockComplete = false;
			headerBytes = null;
			pHeader = null;
			audioBuffer = null;
			bufferedLength = 0;
			readPosition = 0;
			soundFormat = SOUNDFORMAT_MP3;
			firstAacFrame = true;
			mp3Header = new MP3HeaderData();
		}
	}
	
	/**
	 * Runs receiver.forceReset on the handler thread pool rather than inside addData's lock; any
	 * exception it throws is dropped.
	 */
	class ForceReset implements Runnable
	{
		@Override
		public void run() 
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Here ofs is the number of bytes to take from noChar starting at offset; the loop keeps going
	 * until all of them are consumed. Each pass reads header bytes, or metadata bytes, or audio
	 * bytes up to the next metadata boundary.
	 */
	public void addData(byte noChar[], int offset, int ofs) {

		boolean decodeError = false;
		
		synchronized(lock)
		{
			try
			{
				int bytesConsumed = 0;
				
				do
				{
					if (!blockComplete)
					{
						if (awaitingHeader)
						{
							// readHeader returns how many of this call's bytes it used, so
							// bytesConsumed stays an index into noChar.
							bytesConsumed += readHeader(noChar, offset + bytesConsumed, ofs - bytesConsumed);
							if (blockComplete)
							{
								handleHeaders(headerBytes);
								// The header block is handled once; later calls go straight to
								// metadata and audio.
								awaitingHeader = false;
								clearHeader();
							}
						}
						else
						{
							bytesConsumed += readChunk(noChar, offset + bytesConsumed, ofs - bytesConsumed);
							if (blockComplete)
							{
								parseMetaData(headerBytes);
								// Clears the chunk state so the next metadata block starts by
								// reading a new length byte.
								resetChunk();								
							}
						}
					}
					
					// Skipped when reading the header or metadata block used up the rest of the
					// call.
					if (bytesConsumed < ofs)
					{
						if (metaInterval > 0)
						{
							int remaining = ofs - bytesConsumed;
							// Clamps to the audio bytes left before the next metadata block; with
							// metaInterval 8192, metaCounter 8000 and 500 bytes left, 192 are
							// decoded, the counter reaches 8192 and the next pass reads a metadata
							// length byte from the other 308.
							if (remaining >= (metaInterval - metaCounter))
								remaining = (metaInterval - metaCounter);
							if (remaining > 0)
							{
								switch(soundFormat)
								{
									case SOUNDFORMAT_MP3:
										if (!decodeMp3(noChar, offset+bytesConsumed, remaining))
											decodeError = true;
										break;
									case SOUNDFORMAT_AAC:
										if (!decodeAac(noChar, offset+bytesConsumed, remaining))
											decodeError = true;
										break;
								}
								
								bytesConsumed += remaining;
								metaCounter += remaining;
							}
							
							if (metaCounter == metaInterval)
							{
								// Clearing blockComplete makes the next pass read a metadata
								// block.
								blockComplete = false;
								metaCounter = 0;
							}
						}
						else
						{
							switch(soundFormat)
							{
								case SOUNDFORMAT_MP3:
									if (!decodeMp3(noChar, offset+bytesConsumed, ofs - bytesConsumed))
										decodeError = true;
									break;
								case SOUNDFORMAT_AAC:
									if (!decodeAac(noChar, offset+bytesConsumed, ofs - bytesConsumed))
										decodeError = true;
									break;
							}
							
							bytesConsumed += (ofs - bytesConsumed);
						}
					}
				} while(bytesConsumed != ofs);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.lastIndexOf(334 / 66, ""), e);
			}
		}
		
		// Runs after the lock is released; the warning is throttled but ForceReset is scheduled on
		// every failing call.
		if (decodeError)
		{
			long curTime = System.currentTimeMillis();
			if (sendWarningReport(curTime))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf(1674 / 242, "")+receiver.getStream().getName()+JSON.getChars("", 124 - 91));
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}
	
	
	
	/**
	 * chunkSize of -1 means the block's length byte has not been read yet.
	 */
	private int	chunkSize = -1;
	private byte[] chunkBuffer = null;
	private int chunkOffset = 0;
	
	private final void resetChunk()
	{
		chunkSize = -1;
		chunkBuffer = null;
		chunkOffset = 0;
	}
	
	/**
	 * Reads the length byte on the first call for a block, then copies as many bytes as the call
	 * offers up to chunkSize, possibly across several calls. A length byte of 3 gives a 48-byte
	 * block; a length byte of 0 completes the block at once with an empty buffer.
	 */
	private final int readChunk(byte newBytes[], int offset, int ofs)
	{
		int ret = 0;
		if (chunkSize == -1)
		{
			// the length byte counts 16-byte blocks
			chunkSize = ((int) newBytes[offset]) & 0xFF;
			chunkSize <<= 4;
			chunkBuffer = new byte[chunkSize];
			chunkOffset = 0;
			ret++;
			offset++;
			ofs--;
		}
		
		int remaining = ofs;
		if (remaining > (chunkSize - chunkOffset))
			remaining = (chunkSize - chunkOffset);
		
		if (remaining > 0)
		{
			System.arraycopy(newBytes, offset, chunkBuffer, chunkOffset, remaining);
			chunkOffset += remaining;
			ret += remaining;
		}
		
		if (chunkOffset == chunkSize)
			blockComplete = true;
		
		return ret;
	}
	
	/**
	 * Decodes chunkBuffer with the receiver's character encoding and splits it into entries; an
	 * empty block is skipped. The local map shadows the headers field, so metadata never mixes
	 * with the response headers.
	 */
	private final void parseMetaData(byte newBytes[])
	{
		if (chunkBuffer != null && chunkBuffer.length > 0)
		{
    		try
    		{
    			Map<String,String> headers = new HashMap<String,String>();
    			String headerBytesStr = new String(chunkBuffer,receiver.getCharacterEncoding());
    			String headerString[] = headerBytesStr.split(JSON.getChars("", 1252 / 196));
    			for(int i=0; i<headerString.length; i++)
    			{
    				String header = headerString[i].trim();
    				if (header.length() > 0)
    				{
    					int pos = header.indexOf("");
    					if (pos > 0)
    					{
    						String key = header.substring(0,pos);
    						String value = header.substring(pos+1);

    						// Strips one pair of surrounding single quotes, so 'Song' becomes
    						// Song, while a lone quote is kept because at least two characters are
    						// needed.
    						if (value.length() >= 2 && value.charAt(0) == '\''  && value.charAt(value.length()-1) == '\'')
    						{
    							value = value.substring(1, value.length()-1);
    						}
    						
    						headers.put(key, value);
    					}
    				}
    			}
        			
    			// onMetaData is only called when at least one entry was parsed.
    			if (headers.size() > 0)
    			{
    				if (frameReceiver != null)
    					frameReceiver.onMetaData(headers);
    			}
    		}
    		catch (Exception e) {
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.lastIndexOf(27 - -36, ""), e);
    		}
        }
	}
	
	private final void clearHeader()
	{
		headerBytes = null;
		metaCounter = 0;
	}
	
	/**
	 * Joins held bytes with a copy of this call's bytes and scans for any of three four-byte
	 * terminators. When one is found, headerBytes takes everything before it and the return counts
	 * this call's bytes through the terminator. For example, with 10 held bytes and the terminator
	 * at index 15, it returns 15 + 4 - 10 = 9.
	 */
	private final int readHeader(byte newBytes[], int offset, int ofs)
	{
		int previousLength = 0;
		if (pHeader != null)
		{
			// append the two arrays
			previousLength = pHeader.length;
			byte tempBuffer[] = new byte[pHeader.length+ofs];
			System.arraycopy(pHeader, 0, tempBuffer, 0, pHeader.length);
			System.arraycopy(newBytes, offset, tempBuffer, pHeader.length, ofs);
			pHeader = null;
			newBytes = tempBuffer;
		}
		else
		{
			byte tempBuffer[] = new byte[ofs];
			System.arraycopy(newBytes, offset, tempBuffer, 0, ofs);
			newBytes = tempBuffer;
		}
		
		// look for the end of the header block
		int nn;
		for (nn=0;nn<=newBytes.length-4;nn++) {
			if ((newBytes[nn] == 0x0D && newBytes[nn+1] == 0x0A && newBytes[nn+2] == 0x0D && newBytes[nn+3] == 0x0A) || // \r\n\r\n
				(newBytes[nn] == 0x0A && newBytes[nn+1] == 0x0A && newBytes[nn+2] == 0x0A && newBytes[nn+3] == 0x0A) || // \n\n\n\n
				(newBytes[nn] == 0x0D && newBytes[nn+1] == 0x0D && newBytes[nn+2] == 0x0D && newBytes[nn+3] == 0x0D))   // \r\r\r\r
			{
				blockComplete = true;
				break;
			}
		}
			
		// With no terminator the whole joined array is held; when it has at least four bytes, nn
		// ends at length - 4, so the return equals ofs and the call counts as fully consumed.
		if (!blockComplete)
		{
			pHeader = newBytes;
			nn--;
		}
		else
		{
			pHeader = null;
			headerBytes = new byte[nn];
			System.arraycopy(newBytes, 0, headerBytes, 0, nn);
		}
		return nn + 4 - previousLength;
	}
	
	/**
	 * parseHeaders returns the headers field itself, so the local map and this.headers are the
	 * same object. The format defaults to MP3 and becomes AAC only when the contentType value
	 * starts with the given prefix.
	 */
	private final void handleHeaders(byte newBytes[])
	{
    	Map<String,String> headers = parseHeaders(newBytes);
		String protocol = headers.get(Base64.lastIndexOf(1137 / 205, ""));
		String responseCode = headers.get(Base64.lastIndexOf(27 * 29, ""));
		String contentType = this.headers.get(Base64.lastIndexOf(979 / 189, ""));
		
		soundFormat = SOUNDFORMAT_MP3;
		if (contentType != null && contentType.toLowerCase().startsWith(JSON.getChars("", 39 * 61)))
			soundFormat = SOUNDFORMAT_AAC;
		
		// An absent or unparseable interval leaves 0, meaning no metadata blocks are expected.
		metaInterval = 0;
		String metaIntervalValue = headers.get(JSON.getChars("", 996 / 189));
		if (metaIntervalValue != null)
		{
			try
			{
				metaInterval = Integer.parseInt(metaIntervalValue);
			}
			catch(Exception e) {}
		}    		

		// Status handling needs both protocol and response code; one code redirects through
		// receiver.doRedirect when a target value exists, one passes the headers to onHeaderData,
		// and others only log.
		if (protocol != null && responseCode != null)
		{
			if (protocol.toLowerCase().startsWith(Base64.lastIndexOf(110 + 85, "")))
			{
				if (responseCode.equals(JSON.getChars("", 3 * 41)))
				{
					String redirectLocation = headers.get(JSON.getChars("", 5 * 39));
					if (redirectLocation != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.getChars("", 29 * 57)+receiver.getStream().getName()+JSON.getChars("", -37 - 23) + redirectLocation);
						receiver.doRedirect(redirectLocation);
					}
				}
				else if (responseCode.equals(Base64.lastIndexOf(713 / 184, "")))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.getChars("", 42 - 43)+receiver.getStream().getName()+JSON.getChars("", 21 * 41));
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headers);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf(35 * 43, "")+receiver.getStream().getName()+Base64.lastIndexOf(260 / 69, "") + responseCode);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.lastIndexOf(805 / 175, "")+receiver.getStream().getName()+Base64.lastIndexOf(560 / 135, "")+headers.get(Base64.lastIndexOf(56 - -49, "")));
				if (responseCode.startsWith("") && frameReceiver != null)
					frameReceiver.onHeaderData(headers);
			}
		}
	}
	
	/**
	 * Clears the shared map first, so earlier header values are lost. Line endings are turned into
	 * \n before splitting, and empty lines are skipped.
	 */
	private final Map<String,String> parseHeaders(byte newBytes[])
	{
		headers.clear();
		
    	String lines[] = null;
		try
		{
			String headerBytesStr = new String(newBytes,receiver.getCharacterEncoding());
			headerBytesStr = headerBytesStr.replace(JSON.getChars("", 956 / 254), "\n");
    		headerBytesStr = headerBytesStr.replace("\r", "\n");
    		lines = headerBytesStr.split("\n");
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.getChars("", -6 - 60), e);
		}
    	
    	if (lines != null) {
	    	for(int i = 0; i < lines.length; i++)
	    	{
	    		if (lines[i].length() == 0)
	    			continue;
	    		if (i == 0)
	    		{
	    			try
	    			{
	        			String parts[] = lines[i].split(" ");
	        			// The first line is stored whole and then split on spaces into three
	        			// parts; a line with fewer parts throws after the earlier puts, and those
	        			// entries stay in the map.
	        			headers.put(Base64.lastIndexOf(29 * 35, ""), lines[i]);
	        			headers.put(Base64.lastIndexOf(744 / 129, ""), parts[0]);
	        			headers.put(Base64.lastIndexOf(59 + 6, ""), parts[1]);
	        			headers.put(JSON.getChars("", 43 * 25), parts[2]);
	        		}
	        		catch (Exception e) {
	        			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.getChars("", 948 / 147), e);
	        		}
	    		}
	    		else
	    		{
	    			try
	    			{
	    				String parts[] = lines[i].split(Base64.lastIndexOf(18 - -17, ""));
	    				if (parts.length != 2)
	    					parts = lines[i].split("");
	    				if (parts.length == 2)
	    				{
	    					// Keys are lowercased and values kept as written; a line is only
	    					// stored when it splits into exactly two parts.
	    					headers.put(parts[0].toLowerCase(), parts[1]);
	    				}
	    			}
	    			catch (Exception e) {
	        			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.getChars("", 6 + 50), e);
	        		}
	    		}
	    	}
    	}
    	
    	return headers;
	}
	
	/**
	 * Copies ofs bytes from readPosition and advances it; reading past audioBuffer makes arraycopy
	 * throw, which the decoders catch.
	 */
	private final void copyFromBuffer(byte outputBuffer[], int offset, int ofs)
	{
		System.arraycopy(audioBuffer, (int)readPosition, outputBuffer, offset, ofs);
		readPosition += ofs;
	}

	private final long getReadPosition()
	{
		return readPosition;
	}

	private final void setReadPosition(long readPosition)
	{
		this.readPosition = readPosition;
	}

	private final long getAvailable()
	{
		return bufferedLength-readPosition;
	}
	
	/**
	 * Header mode 3 gives one channel and modes 0 to 2 give two. The cc byte starts at 0x22, adds
	 * channels - 1, then ORs in a sample-rate field; stereo at 44100 gives 0x23 | 0x0C = 0x2F, and
	 * mono at 8000 stays 0x22.
	 */
	private final void emitMp3Frame(MP3HeaderData headerData, int header, int frameSize)
	{
		int freq = MP3BufferedDecoder.frequency(headerData);
		int samplesPerChannel = MP3BufferedDecoder.samples_per_frame(headerData);
		
		int channels = 0;
		switch(headerData.h_mode)
		{
			case 0:
				channels  = 2;
				break;
			case 1:
				channels  = 2;
				break;
			case 2:
				channels  = 2;
				break;
			case 3:
				channels  = 1;
				break;
		}
		
		
		byte[] timestamp = new byte[4];
		byte[] cc = new byte[1];
		
		cc[0] = 0x02;
		cc[0] |= (1 << 5);
		cc[0] += channels - 1;
		if (freq > 22050)
		{
			cc[0] |= 0x0C;
		}
		else if (freq > 11025)
		{
			cc[0] |= 0x08;
		}
		else if (freq > 8000)
		{
			cc[0] |= 0x04;
		}

		// The array named timestamp receives the 32-bit header word, most significant byte first.
		timestamp[3] = (byte) (0xff & header);
		timestamp[2] = (byte) (0xff & (header) >> 8);
		timestamp[1] = (byte) (0xff & (header) >> 16);
		timestamp[0] = (byte) (0xff & (header) >> 24);
		
		// readPosition already sits past the four header bytes, so frameData holds the frameSize
		// bytes after the header.
		byte frameData[] = new byte[frameSize];
		copyFromBuffer(frameData, 0, frameSize);

		if (frameReceiver != null)
			frameReceiver.onFrameMP3(freq, samplesPerChannel, channels, timestamp, cc, frameData);
	}
	
	/**
	 * Appends the bytes, then, once synced, slices frames one by one from readPosition until fewer
	 * than 7 bytes remain or the next frame is not yet complete.
	 */
	private final boolean decodeAac(byte newBytes[], int offset, int length)
	{
		boolean result = true;
		
		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[length];
	
			// The buffer grows to exactly bufferedLength + length, keeping the bytes already held.
			if (audioBuffer.length < (bufferedLength + length))
			{
				byte[] temp = new byte[(int) (bufferedLength + length)];
				System.arraycopy(audioBuffer, 0, temp, 0, (int) bufferedLength);
				audioBuffer = temp;
			}
	
			System.arraycopy(newBytes, offset, audioBuffer, (int) bufferedLength, length);
			bufferedLength += length;
	
			if (needsFirstChunk && bufferedLength < SYNCBLOCKSIZE)
				return result;
	
			if (needsFirstChunk)
			{
				setReadPosition(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedLength));
				needsFirstChunk = false;
			}
	
			int decoded = 0;
	
			while (true)
			{
				long available = getAvailable();
				if (available < 7)
					break;
	
				int frameSize;
	
				AACFrame frame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
				// A frame that does not parse forces a resync; past five such errors, result
				// becomes false so addData schedules ForceReset.
				if (frame == null)
				{
					needsFirstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
						long curTime = System.currentTimeMillis();
						if (sendWarningReport(curTime))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf(1004 / 166, "") +receiver.getStream().getName()+ JSON.getChars("", 61 * 33));
						result = false;
					}
					else
					{
						long curTime = System.currentTimeMillis();
						if (sendWarningReport(curTime))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.getChars("", 43 * 21)+receiver.getStream().getName()+JSON.getChars("", 259 / 69));
					}
					break;
				}
	
				// The whole frame has to be buffered before it is delivered; otherwise the loop
				// stops and the bytes are kept for the next call.
				if (available < frame.getSize())
					break;
	
				if (firstAacFrame)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(frame, audioBuffer, getReadPosition());
					firstAacFrame = false;
				}
				
				// Receivers get the shared buffer and an offset, not a copy, and the buffer is
				// compacted right after the loop.
				if (frameReceiver != null)
					frameReceiver.onFrameAAC(frame, audioBuffer, getReadPosition());
	
				frameSize = frame.getSize();
				setReadPosition(getReadPosition() + frameSize);
			
				decoded++;
			}
	
			if (decoded > 0 && frameReceiver != null)
			{
				frameReceiver.onTrim();
			}
	
			// move the unread bytes to the start of the buffer
			System.arraycopy(audioBuffer, (int) readPosition, audioBuffer, 0, (int) (bufferedLength - readPosition));
			bufferedLength -= readPosition;
			readPosition = 0;
		}
		catch(Exception e)
		{
			long curTime = System.currentTimeMillis();
			// After an exception, result stays true, so addData does not schedule a reset for it.
			if (sendWarningReport(curTime))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.lastIndexOf(1108 / 166, "")+offset+Base64.lastIndexOf(-60 - -34, "")+length+JSON.getChars("", 39 - -36), e);
		}

		return result;
	}
	
	private final boolean decodeMp3(byte newBytes[], int offset, int length)
	{
		boolean result = true;
		
		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[length];
	
			if (audioBuffer.length < (bufferedLength + length))
			{
				byte[] temp = new byte[(int) (bufferedLength + length)];
				System.arraycopy(audioBuffer, 0, temp, 0, (int) bufferedLength);
				audioBuffer = temp;
			}
	
			System.arraycopy(newBytes, offset, audioBuffer, (int) bufferedLength, length);
			bufferedLength += length;
	
			if (needsFirstChunk && bufferedLength < SYNCBLOCKSIZE)
				return result;
	
			if (needsFirstChunk)
			{
				int partialSizeInt = -1;
				// A header value, when present and numeric, is passed to
				// MP3Utils.decodeFirstChunkMP3; otherwise -1 is passed, and a negative offset it
				// returns becomes 0.
				String partialSizeStr = headers.get(Base64.lastIndexOf(5 + 125, ""));
				if (partialSizeStr != null)
				{
					try
					{
						partialSizeInt = Integer.parseInt(partialSizeStr);
					}
					catch (Exception e)
					{
						partialSizeInt = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.lastIndexOf(-35 - 53, "") + partialSizeStr);
					}
				}
				int firstFrameOffset = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedLength, partialSizeInt);
				if (firstFrameOffset < 0)
					firstFrameOffset = 0;
				setReadPosition(firstFrameOffset);
				needsFirstChunk = false;
			}
	
			int decoded = 0;
			
			long avaialable = getAvailable();
	
			if (avaialable >= 4)
			{
				// The first four unread bytes fill the window, and available then counts bytes not
				// yet read into it.
				copyFromBuffer(syncBuffer, 0, 4);
				avaialable -= 4;
	
				int offsetInt;
	
				while (true)
				{
					offsetInt = MP3BufferedDecoder.syncHeader((byte) 0, syncBuffer, mp3Header);
					
					if (offsetInt != 0)
					{
						MP3BufferedDecoder.decodeHeader(offsetInt, 0, mp3Header);
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int samplesPerChannel = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int bitRate = mp3Header.bitrate_instant();
						
						// Sizes outside the accepted range count as a bad sync; the bytes read so
						// far are then dropped by the compaction below.
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || bitRate <= 0 || samplesPerChannel <= 0)
						{
							needsFirstChunk = true;
							long curTime = System.currentTimeMillis();
							errorCount++;
							if (errorCount > 5)
							{
								if (sendWarningReport(curTime))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf(-50 - 9, "") + receiver.getStream().getName()+JSON.getChars("", 122 + 94));
								result = false;
							}
							else
							{
								if (sendWarningReport(curTime))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.getChars("", 35 * 35) + receiver.getStream().getName()+JSON.getChars("", 202 / 43));
							}
							break;
						}
	
						// When the frame and the next header are not all buffered, readPosition
						// goes back four bytes so the next call tests this same header again.
						if (frameSize+4 > avaialable)
						{
							setReadPosition(getReadPosition()-4);
							break;
						}
	
						emitMp3Frame(mp3Header, offsetInt, frameSize);
	
						// Reads the next three bytes into window slots 1 to 3; with the shift
						// below, the next window starts right after this frame's data.
						copyFromBuffer(syncBuffer, 1, 3);
	
						avaialable -= frameSize + 3;
	
						decoded++;
					}
					else
					{
						long curTime = System.currentTimeMillis();
						if (sendWarningReport(curTime))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.getChars("", 1 + 10)+receiver.getStream().getName() + Base64.lastIndexOf(29 + 64, ""));
					}
	
					// Stops once every buffered byte has passed through the window.
					if (avaialable == 0)
						break;
	
					// Slides the window by one byte, both after a frame and after a position that
					// is not a header.
					syncBuffer[0] = syncBuffer[1];
					syncBuffer[1] = syncBuffer[2];
					syncBuffer[2] = syncBuffer[3];
	
					copyFromBuffer(syncBuffer, 3, 1);
					avaialable--;
				}
			}
	
			if (decoded > 0 && frameReceiver != null)
			{
				frameReceiver.onTrim();
			}
	
			// move the unread bytes to the start of the buffer
			System.arraycopy(audioBuffer, (int) readPosition, audioBuffer, 0, (int) (bufferedLength - readPosition));
			bufferedLength -= readPosition;
			readPosition = 0;
		}
		catch(Exception e)
		{
			long curTime = System.currentTimeMillis();
			if (sendWarningReport(curTime))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.lastIndexOf(25 * 5, "")+offset+Base64.lastIndexOf(25 * 47, "")+length+Base64.lastIndexOf(5 * 43, ""), e);						
		}

		return result;
	}
}
