// Replacement of jlayer 1.0.1's javazoom.jl.decoder.Bitstream for the buffered decoder (MediaReaderMP3): called members only. It reads whole
// frames from an IRandomAccessReader (the served class reads an InputStream bit by bit for jlayer's own decoder, which the project doesn't use).
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * MPEG audio frames of a file, one after another: skips an ID3v2 tag at the start and stops before an ID3v1 tag at the end.
 * After readFrame, framesize and frame_bytes hold the frame's bytes after its four header bytes.
 */
public final class Bitstream
{
	public int framesize = 0;
	public byte[] frame_bytes = new byte[1732];

	private final IRandomAccessReader reader;
	private long headerPos = 0;
	private long tailSize = 0;
	private boolean firstFrame = true;
	private byte[] buf = new byte[10];

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		long length = reader.length();
		reader.seek(0);
		if (readFully(buf, 10) && buf[0] == 'I' && buf[1] == 'D' && buf[2] == '3')
		{
			headerPos = 10 + (((buf[6] & 0x7f) << 21) | ((buf[7] & 0x7f) << 14) | ((buf[8] & 0x7f) << 7) | (buf[9] & 0x7f));
			if ((buf[5] & 0x10) != 0)
				headerPos += 10;
		}
		if (length >= 128)
		{
			reader.seek(length - 128);
			if (readFully(buf, 3) && buf[0] == 'T' && buf[1] == 'A' && buf[2] == 'G')
				tailSize = 128;
		}
		reader.seek(headerPos);
	}

	private boolean readFully(byte[] b, int len)
	{
		int off = 0;
		while (off < len)
		{
			int n = reader.read(b, off, len - off);
			if (n <= 0)
				return false;
			off += n;
		}
		return true;
	}

	// offset of the first frame in the file
	public int header_pos()
	{
		return (int)headerPos;
	}

	// size of the tag after the last frame
	public long tail_size()
	{
		return tailSize;
	}

	// the next frame (its header, its bytes in frame_bytes), or null at the end of the frames
	public Header readFrame()
	{
		long end = reader.length() - tailSize;
		long pos = reader.getFilePointer();
		MP3HeaderData data = new MP3HeaderData();
		while (pos + 4 <= end)
		{
			reader.seek(pos);
			if (!readFully(buf, 4))
				return null;
			int headerstring = MP3BufferedDecoder.syncHeader((byte)0, buf, data);
			if (headerstring != 0)
			{
				MP3BufferedDecoder.decodeHeader(headerstring, 0, data);
				int size = MP3BufferedDecoder.calculateFrameSize(data);
				if (size > 0 && pos + 4 + size <= end)
				{
					if (frame_bytes.length < size)
						frame_bytes = new byte[size];
					if (!readFully(frame_bytes, size))
						return null;
					framesize = size;
					Header header = new Header(headerstring);
					if (firstFrame)
					{
						headerPos = pos;
						header.parseVBR(frame_bytes, size);
						firstFrame = false;
					}
					return header;
				}
			}
			pos++;
		}
		framesize = 0;
		return null;
	}

	/**
	 * Empty in this stub; jlayer's closeFrame resets framesize to -1.
	 */
	public void closeFrame()
	{
	}

	// back to the first frame
	public void rewind()
	{
		reader.seek(headerPos);
	}

	/**
	 * Leaves the reader open in this stub, unlike jlayer's close, which closes its source.
	 */
	public void close()
	{
	}
}
