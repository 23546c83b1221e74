// Stand-in for jid3lib's org.farng.mp3.MP3File (called members only), with the constructor MediaReaderMP3 calls: MP3File(IRandomAccessReader, boolean).
package org.farng.mp3;

import com.lanteza.io.IRandomAccessReader;

import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2;

/**
 * The ID3 tags of an MP3 file: an ID3v2 tag at its start, an ID3v1 tag in its last 128 bytes.
 */
public class MP3File
{
	private AbstractID3v2 id3v2Tag = null;
	private AbstractID3v1 id3v1Tag = null;

	public MP3File(IRandomAccessReader reader, boolean writeable)
	{
		byte[] header = new byte[10];
		reader.seek(0);
		if (readFully(reader, header) && header[0] == 'I' && header[1] == 'D' && header[2] == '3')
		{
			int size = ((header[6] & 0x7f) << 21) | ((header[7] & 0x7f) << 14) | ((header[8] & 0x7f) << 7) | (header[9] & 0x7f);
			byte[] tag = new byte[size];
			if (readFully(reader, tag))
				id3v2Tag = new AbstractID3v2(header[3], header[5], tag);
		}

		long length = reader.length();
		if (length >= 128)
		{
			byte[] tag = new byte[128];
			reader.seek(length - 128);
			if (readFully(reader, tag) && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				id3v1Tag = new AbstractID3v1(tag);
		}
	}

	private static boolean readFully(IRandomAccessReader reader, byte[] b)
	{
		int off = 0;
		while (off < b.length)
		{
			int n = reader.read(b, off, b.length - off);
			if (n <= 0)
				return false;
			off += n;
		}
		return true;
	}

	public boolean hasID3v2Tag()
	{
		return id3v2Tag != null;
	}

	public AbstractID3v2 getID3v2Tag()
	{
		return id3v2Tag;
	}

	public boolean hasID3v1Tag()
	{
		return id3v1Tag != null;
	}

	public AbstractID3v1 getID3v1Tag()
	{
		return id3v1Tag;
	}
}
