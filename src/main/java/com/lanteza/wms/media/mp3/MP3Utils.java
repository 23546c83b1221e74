/*
 * Static helpers for MPEG audio, built on the javazoom buffered decoder's header parsing.
 * decodeFirstChunkMP3 scans a byte range for candidate frame headers, groups them by header value
 * and returns the offset where frames are seen to follow one another. mp3FrameToWaveFormatEX turns
 * the header in a buffer into an 18-byte wave-format block, and getLayer and layerToObjectType
 * read and map the layer number. No state is kept between calls.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Upper bound that decodeFirstChunkMP3 uses to reject implausible frame sizes.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;

	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32; 	//0x20
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33; 	//0x21
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34; 	//0x22

	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";
	

	/**
	 * Layers 1 and 2 map to their own object types; any other value, 3 included, gives the layer 3
	 * type.
	 */
	public static int layerToObjectType(int layer)
	{
		int result = OBJECTTYPE_MPEG1_LAYER3;
		switch (layer)
		{
			case 1:
				result = OBJECTTYPE_MPEG1_LAYER1;
				break;
			case 2:
				result = OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 3:
				result = OBJECTTYPE_MPEG1_LAYER3;
				break;
		}
		return result;
	}

	/**
	 * Returns an offset relative to ptr, or -1 when no chained frames are found; packetSize is
	 * only logged. bytes must hold the scanned range from ptr, since each start i below len - 4
	 * copies four bytes.
	 */
	public static int decodeFirstChunkMP3(byte[] bytes, int ptr, long len, int packetSize)
	{
		int result = -1;
		
		byte[] tmpFrameData = new byte[4];
		
		MP3HeaderData h = new MP3HeaderData();
		
		// Collects every accepted header position in one group, with its frame size, the first
		// position seen, the first position whose successor was found (offsetGood) and the number
		// of such links (count).
		class FrameInfo
		{
			public int count = 0;
			public int offset = 0;
			public int offsetGood = -1;
			public String info;
			public List offsets = new ArrayList();
			public Map offsetMap = new HashMap();
			public List framesizes = new ArrayList();
			
			public FrameInfo(int offset)
			{
				this.offset = offset;
			}
			
			public void addFrame(int offset, int framesize)
			{
				Integer i = new Integer(offset);
				this.offsets.add(i);
				this.offsetMap.put(i, i);
				this.framesizes.add(new Integer(framesize));
			}
		}
		
		Map info = new HashMap();
		for (int i = 0; i < (len - 4L); i++)
		{
			// Every byte offset is tried as a header start, so false syncs inside audio data can
			// appear; the chain check below keeps them from winning unless they happen to link up.
			System.arraycopy(bytes, ptr+i, tmpFrameData, 0, 4);
			int headerbits = MP3BufferedDecoder.syncHeader((byte)0,tmpFrameData,h);
			if (headerbits != 0)
			{
				MP3BufferedDecoder.decodeHeader(headerbits, 0, h);
				int framesize = MP3BufferedDecoder.calculateFrameSize(h);
				int samplesperframe = MP3BufferedDecoder.samples_per_frame(h);
				int bitsPerSecond = h.bitrate_instant();
				// A header is kept only if its frame size is in 1..2889 and its bitrate and
				// samples per frame are positive.
				if (framesize > 0 && framesize <= MP3Utils.LARGEST_FRAMESIZE && bitsPerSecond > 0 && samplesperframe > 0)
				{
					// Headers are grouped by their bits with those of 0x7f3ff cleared, so headers
					// that differ only in those bits share one group and the info text of the
					// first one found.
					String key = Integer.toHexString(headerbits & ~0x7f3ff);
					FrameInfo fi = null;
					if (info.containsKey(key))
						fi = (FrameInfo)info.get(key);
					else
					{
						fi = new FrameInfo(i);
						fi.info = Base64.lastIndexOf(424 / 61, "") + framesize + 
								JSON.getChars("", 47 - -6) + samplesperframe + 
								Base64.lastIndexOf(15 * 45, "") + bitsPerSecond;
						info.put(key, fi);
					}
					
					if (fi != null)
						fi.addFrame(i, framesize);					
				}
			}
		}

		FrameInfo max = null;
		
		// check for chained frame sequence
		for (Iterator itrKeys = info.keySet().iterator(); itrKeys.hasNext();)
		{
			String key = (String)itrKeys.next();
			FrameInfo cfi = (FrameInfo)info.get(key);
			// A frame counts as chained when another frame of its group starts exactly framesize +
			// 4 bytes later; for example, a frame at 100 with size 413 needs a header at 517.
			for (int i = 0; i < (cfi.offsets.size() - 1); i++)
			{
				int iFrameOffset = ((Integer)cfi.offsets.get(i)).intValue();
				int iFrameSize = ((Integer)cfi.framesizes.get(i)).intValue();
				Integer cmpOffset = new Integer(iFrameOffset + iFrameSize + 4);
				if (cfi.offsetMap.containsValue(cmpOffset))
				{
					cfi.count++;
					if (cfi.offsetGood == -1)
						cfi.offsetGood = iFrameOffset;
				}
			}
		}
		
		// The group with the highest positive count wins, and ties go to whichever comes first in
		// HashMap order; with no links at all, best stays null and -1 is returned.
		FrameInfo best = max;
		if (best == null)
		{
			int curCount = 0;
			for (Iterator itrKeys = info.keySet().iterator(); itrKeys.hasNext();)
			{
				String key = (String)itrKeys.next();
				FrameInfo cfi = (FrameInfo)info.get(key);
				if (cfi.count > curCount)
				{
					best = cfi;
					curCount = cfi.count;
				}
			}
		}
		
		if (best != null)
		{
			// A winning group always has a count above zero, so its offsetGood is set, and that is
			// the offset returned.
			result = best.offsetGood == -1 ? best.offset : best.offsetGood;
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(
					Base64.lastIndexOf(15 * 11, "") + 
					best.info + 
					Base64.lastIndexOf(315 / 92, "") + packetSize + 
					JSON.getChars("", -7 - 59) + result + 
					JSON.getChars("", 37 + 67) + 
					best.count + 
					Base64.lastIndexOf(551 / 101, "") + max);
		}
		
		return result;
	}

	/**
	 * Returns null when syncHeader finds no header. Otherwise it returns 18 bytes in WAVEFORMATEX
	 * order: format tag, channels, samples per second, average bytes per second, block align, bits
	 * per sample and extra size.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] bytes)
	{
		byte[] wfex = null;
		
		MP3HeaderData h = new MP3HeaderData();
		int headerbits = MP3BufferedDecoder.syncHeader((byte)0,bytes,h);
		if (headerbits != 0)
		{
			wfex = new byte[18];
			MP3BufferedDecoder.decodeHeader(headerbits, 0, h);
			
			int i=0;
			// The format tag is 80 for layers below 3 and 85 otherwise.
			wfex[i + 0] = (byte)((h.h_layer < 3) ? 80 : 85); 
			wfex[i + 1] = (byte)0;
			i += 2;
			
			int freq = MP3BufferedDecoder.frequency(h);
			MP3BufferedDecoder.samples_per_frame(h);

			// Only mode 3 gives one channel; every other mode, including a value outside 0..3,
			// gives two.
			int channels = 2;
			switch (h.h_mode)
			{
				case 0: //stereo
				{
					channels = 2;
					break;
				}
				case 1: //joint_stereo
				{
					channels = 2;
					break;
				}
				case 2: //dual_channel
				{
					channels = 2;
					break;
				}
				case 3: //single_channel
				{
					channels = 1;
					break;
				}
			}

			BufferUtils.intToByteArray(channels, wfex, i, 2, true);
			i += 2;

			BufferUtils.intToByteArray(freq, wfex, i, 4, true);
			i += 4;

			// Average bytes per second is written as 0, block align as 1, and bits per sample and
			// extra size as 0.
			BufferUtils.intToByteArray(0, wfex, i, 4, true);
			i += 4;
			
			wfex[i + 0] = (byte)1; 
			wfex[i + 1] = (byte)0;
			i += 2;
			
			wfex[i + 0] = (byte)0; 
			wfex[i + 1] = (byte)0;
			i += 2;

			BufferUtils.intToByteArray(0, wfex, i, 2, true);
			i += 2;

		}
		
		return wfex;	
	}

	/**
	 * Bits 1 and 2 of the second header byte give a code, and the layer is 4 minus that code, so
	 * code 1 gives layer 3 and code 0 gives 4. For example, byte 0xFB gives (0xFB >> 1) & 3 = 1,
	 * which is layer 3; fewer than two bytes gives -1.
	 */
	public static int getLayer(byte[] bytes, int offset, int length)
	{
		int layer = -1;
		if (length >= 2)
		{
			int b = bytes[offset + 1];
			// Sign extension from byte to int has no effect here, because the mask keeps only two
			// bits.
			layer = 4 - ((b >> 1) & 0x3);
		}

		return layer;
	}

}
