// Replacement of jlayer 1.0.1's javazoom.jl.decoder.Header for the buffered decoder (MediaReaderMP3): called members only, with getSyncHeader(byte[]); made by this folder's Bitstream replacement.
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * One MPEG audio frame header, and the VBR (Xing/Info or VBRI) data of the frame when it carries them.
 */
public final class Header
{
	public static final int STEREO = 0;
	public static final int JOINT_STEREO = 1;
	public static final int DUAL_CHANNEL = 2;
	public static final int SINGLE_CHANNEL = 3;

	private final int headerstring;
	private final MP3HeaderData data = new MP3HeaderData();
	private boolean vbr = false;
	private int vbrFrames = 0;
	private int vbrBytes = 0;

	Header(int headerstring)
	{
		this.headerstring = headerstring;
		MP3BufferedDecoder.decodeHeader(headerstring, 0, data);
	}

	// frame bytes after the header: looks for a Xing/Info header after the side information, or a VBRI header
	void parseVBR(byte[] frame, int length)
	{
		int xingOffset = data.h_version == MP3HeaderData.MPEG1 ? (data.h_mode == SINGLE_CHANNEL ? 17 : 32) : (data.h_mode == SINGLE_CHANNEL ? 9 : 17);
		String tag = length >= xingOffset + 8 ? new String(frame, xingOffset, 4, java.nio.charset.StandardCharsets.ISO_8859_1) : "";
		if (tag.equals("Xing") || tag.equals("Info"))
		{
			vbr = true;
			int flags = readInt(frame, xingOffset + 4);
			int o = xingOffset + 8;
			if ((flags & 1) != 0 && length >= o + 4)
			{
				vbrFrames = readInt(frame, o);
				o += 4;
			}
			if ((flags & 2) != 0 && length >= o + 4)
				vbrBytes = readInt(frame, o);
		}
		else if (length >= 32 + 18 && new String(frame, 32, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals("VBRI"))
		{
			vbr = true;
			vbrBytes = readInt(frame, 32 + 10);
			vbrFrames = readInt(frame, 32 + 14);
		}
	}

	private static int readInt(byte[] b, int o)
	{
		return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
	}

	public int version()
	{
		return data.h_version;
	}

	public int layer()
	{
		return data.h_layer;
	}

	public int mode()
	{
		return data.h_mode;
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(data);
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(data);
	}

	public boolean vbr()
	{
		return vbr;
	}

	public boolean padding()
	{
		return data.h_padding_bit != 0;
	}

	// frame size in bytes after the 4-byte header
	public int calculate_framesize()
	{
		return MP3BufferedDecoder.calculateFrameSize(data);
	}

	// bit rate in bits per second: for VBR the average from the VBR header
	public int bitrate()
	{
		if (vbr && vbrFrames > 0 && vbrBytes > 0)
			return (int)((long)vbrBytes * 8 * frequency() / ((long)vbrFrames * samples_per_frame()));
		return data.bitrate_instant();
	}

	public int bitrate_instant()
	{
		return data.bitrate_instant();
	}

	public int max_number_of_frames(int streamsize)
	{
		if (vbr && vbrFrames > 0)
			return vbrFrames;
		int frameSize = calculate_framesize() + 4 - data.h_padding_bit;
		return frameSize > 0 ? streamsize / frameSize : 0;
	}

	public int getSyncHeader()
	{
		return headerstring;
	}

	// the four header bytes
	public void getSyncHeader(byte[] bytes)
	{
		bytes[0] = (byte)(headerstring >>> 24);
		bytes[1] = (byte)(headerstring >>> 16);
		bytes[2] = (byte)(headerstring >>> 8);
		bytes[3] = (byte)headerstring;
	}
}
