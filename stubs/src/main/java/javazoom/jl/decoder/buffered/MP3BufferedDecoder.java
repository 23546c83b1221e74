// Stand-in for javazoom.jl.decoder.buffered.MP3BufferedDecoder (buffered JLayer decoder, not on Maven Central): called members only
package javazoom.jl.decoder.buffered;

/**
 * MPEG audio (layer I, II, III; MPEG 1, 2, 2.5) frame header reading.
 */
public class MP3BufferedDecoder
{
	private static final int[][] FREQUENCIES = {
		{22050, 24000, 16000}, // MPEG2 LSF
		{44100, 48000, 32000}, // MPEG1
		{11025, 12000, 8000}}; // MPEG2.5
	// kbit/s by [lsf][layer-1][index]
	private static final int[][][] BITRATES = {
		{{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0},
		 {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0},
		 {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}},
		{{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0},
		 {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0},
		 {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}}};

	/**
	 * The four header bytes as an int when they hold a valid frame sync and fields, otherwise 0.
	 */
	public static int syncHeader(byte syncmode, byte[] bytes, MP3HeaderData header)
	{
		if (bytes == null || bytes.length < 4)
			return 0;
		int headerstring = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
		if ((headerstring & 0xffe00000) != 0xffe00000)
			return 0;
		if (((headerstring >>> 19) & 3) == 1) // reserved version
			return 0;
		if (((headerstring >>> 17) & 3) == 0) // reserved layer
			return 0;
		if (((headerstring >>> 12) & 0xf) == 0xf) // bad bit rate
			return 0;
		if (((headerstring >>> 10) & 3) == 3) // reserved sample rate
			return 0;
		return headerstring;
	}

	public static void decodeHeader(int headerstring, int offset, MP3HeaderData header)
	{
		int versionBits = (headerstring >>> 19) & 3;
		if (versionBits == 0)
			header.h_version = MP3HeaderData.MPEG25_LSF;
		else
			header.h_version = (versionBits == 3) ? MP3HeaderData.MPEG1 : MP3HeaderData.MPEG2_LSF;
		header.h_layer = 4 - ((headerstring >>> 17) & 3);
		header.h_protection_bit = (headerstring >>> 16) & 1;
		header.h_bitrate_index = (headerstring >>> 12) & 0xf;
		header.h_sample_frequency = (headerstring >>> 10) & 3;
		header.h_padding_bit = (headerstring >>> 9) & 1;
		header.h_mode = (headerstring >>> 6) & 3;
		header.h_mode_extension = (headerstring >>> 4) & 3;
		header.h_copyright = (headerstring >>> 3) & 1;
		header.h_original = (headerstring >>> 2) & 1;
	}

	public static int frequency(MP3HeaderData header)
	{
		return FREQUENCIES[header.h_version][header.h_sample_frequency];
	}

	static int bitrate(MP3HeaderData header)
	{
		if (header.h_layer < 1 || header.h_layer > 3)
			return 0;
		int lsf = header.h_version == MP3HeaderData.MPEG1 ? 1 : 0;
		return BITRATES[lsf][header.h_layer - 1][header.h_bitrate_index] * 1000;
	}

	public static int samples_per_frame(MP3HeaderData header)
	{
		if (header.h_layer == 1)
			return 384;
		if (header.h_layer == 3 && header.h_version != MP3HeaderData.MPEG1)
			return 576;
		return 1152;
	}

	/**
	 * Frame size in bytes after the 4-byte header, as the callers count it (0 for free format).
	 */
	public static int calculateFrameSize(MP3HeaderData header)
	{
		int bitrate = bitrate(header);
		int freq = frequency(header);
		if (bitrate <= 0 || freq <= 0)
			return 0;
		if (header.h_layer == 1)
			return ((12 * bitrate / freq) + header.h_padding_bit) * 4 - 4;
		int factor = (header.h_layer == 3 && header.h_version != MP3HeaderData.MPEG1) ? 72 : 144;
		return (factor * bitrate / freq) + header.h_padding_bit - 4;
	}
}
