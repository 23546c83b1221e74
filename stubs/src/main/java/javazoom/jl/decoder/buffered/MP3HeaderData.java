// Stand-in for javazoom.jl.decoder.buffered.MP3HeaderData (buffered JLayer decoder, not on Maven Central): called members only
package javazoom.jl.decoder.buffered;

/**
 * Fields of one MPEG audio frame header, as MP3BufferedDecoder.decodeHeader fills them.
 */
public class MP3HeaderData
{
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	public int h_version = MPEG1;
	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	public int h_mode = 0;
	public int h_mode_extension = 0;
	public int h_copyright = 0;
	public int h_original = 0;

	public MP3HeaderData()
	{
	}

	/**
	 * Bit rate of the frame in bits per second (0 for free format or a bad index).
	 */
	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}
}
