// Stand-in for jid3lib's org.farng.mp3.id3.AbstractID3v2 (ID3v2.2, 2.3, 2.4 tags): called members only.
package org.farng.mp3.id3;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.farng.mp3.AbstractMP3FragmentBody;

/**
 * The frames of an ID3v2 tag. Text (T...), URL (W...), comment (COMM) and picture (APIC, PIC) frames get a body;
 * other frames are listed without one.
 */
public class AbstractID3v2
{
	private static final Charset[] ENCODINGS = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

	private List<AbstractID3v2Frame> frames = new ArrayList<AbstractID3v2Frame>();

	// tag: the bytes after the ten-byte tag header
	public AbstractID3v2(int majorVersion, int flags, byte[] tag)
	{
		if ((flags & 0x80) != 0 && majorVersion < 4)
			tag = unsynchronize(tag, 0, tag.length);

		int o = 0;
		if ((flags & 0x40) != 0 && majorVersion >= 3 && tag.length >= 4)
			o = majorVersion == 3 ? 4 + readInt(tag, 0, false) : readInt(tag, 0, true);

		int idLen = majorVersion == 2 ? 3 : 4;
		int headerLen = majorVersion == 2 ? 6 : 10;
		while (o >= 0 && o + headerLen <= tag.length && tag[o] != 0)
		{
			String id = new String(tag, o, idLen, StandardCharsets.ISO_8859_1);
			int size = majorVersion == 2 ? ((tag[o + 3] & 0xff) << 16) | ((tag[o + 4] & 0xff) << 8) | (tag[o + 5] & 0xff) : readInt(tag, o + 4, majorVersion == 4);
			int frameFlags = majorVersion == 2 ? 0 : tag[o + 9] & 0xff;
			o += headerLen;
			if (size < 0 || o + size > tag.length)
				break;
			byte[] data = (majorVersion == 4 && (frameFlags & 0x02) != 0) ? unsynchronize(tag, o, size) : java.util.Arrays.copyOfRange(tag, o, o + size);
			o += size;
			// v2.4 data length indicator (four bytes) ahead of the data
			if (majorVersion == 4 && (frameFlags & 0x01) != 0 && data.length >= 4)
				data = java.util.Arrays.copyOfRange(data, 4, data.length);
			addFrame(id, data);
		}
	}

	private void addFrame(String id, byte[] data)
	{
		AbstractMP3FragmentBody body = null;
		if (data.length > 0 && (id.equals("APIC") || id.equals("PIC")))
		{
			body = new AbstractMP3FragmentBody();
			int encoding = data[0] & 3;
			int o = 1;
			String mimeType;
			if (id.equals("PIC"))
			{
				mimeType = "image/" + new String(data, 1, Math.min(3, data.length - 1), StandardCharsets.ISO_8859_1).trim().toLowerCase();
				o = 4;
			}
			else
			{
				int end = findTerminator(data, o, 0);
				mimeType = new String(data, o, end - o, StandardCharsets.ISO_8859_1);
				o = Math.min(end + 1, data.length);
			}
			int pictureType = o < data.length ? data[o++] & 0xff : 0;
			int end = findTerminator(data, o, encoding);
			String description = new String(data, o, end - o, ENCODINGS[encoding]);
			o = Math.min(end + (encoding == 1 || encoding == 2 ? 2 : 1), data.length);
			body.setObject("Text Encoding", Long.valueOf(encoding));
			body.setObject("MIME Type", mimeType);
			body.setObject("Picture Type", Long.valueOf(pictureType));
			body.setObject("Description", description);
			body.setObject("Picture Data", java.util.Arrays.copyOfRange(data, o, data.length));
			body.setBriefDescription(mimeType + (description.length() > 0 ? " " + description : ""));
		}
		else if (data.length > 0 && (id.startsWith("T") || id.equals("COMM") || id.equals("COM")))
		{
			body = new AbstractMP3FragmentBody();
			int encoding = data[0] & 3;
			int o = 1;
			String description = null;
			if (id.startsWith("COM"))
			{
				body.setObject("Language", new String(data, 1, Math.min(3, data.length - 1), StandardCharsets.ISO_8859_1));
				o = Math.min(4, data.length);
			}
			if (id.startsWith("COM") || id.equals("TXXX") || id.equals("TXX"))
			{
				int end = findTerminator(data, o, encoding);
				description = new String(data, o, end - o, ENCODINGS[encoding]);
				body.setObject("Description", description);
				o = Math.min(end + (encoding == 1 || encoding == 2 ? 2 : 1), data.length);
			}
			String text = new String(data, o, findTerminator(data, o, encoding) - o, ENCODINGS[encoding]);
			body.setObject("Text Encoding", Long.valueOf(encoding));
			body.setObject("Text", text);
			body.setBriefDescription(text);
			if ((id.equals("TXXX") || id.equals("TXX")) && description != null)
				id = id + description;
		}
		else if (id.startsWith("W"))
		{
			body = new AbstractMP3FragmentBody();
			int o = id.equals("WXXX") || id.equals("WXX") ? Math.min(findTerminator(data, 1, data.length > 0 ? data[0] & 3 : 0) + 1, data.length) : 0;
			String url = new String(data, o, findTerminator(data, o, 0) - o, StandardCharsets.ISO_8859_1);
			body.setObject("URL", url);
			body.setBriefDescription(url);
		}
		// Frames of any other kind get a null body here, whereas jid3lib gives every frame a body,
		// unsupported ones included.
		frames.add(new AbstractID3v2Frame(id, body));
	}

	// the offset of the string terminator from o (one zero byte, two for UTF-16), or the end of data
	private static int findTerminator(byte[] data, int o, int encoding)
	{
		boolean wide = encoding == 1 || encoding == 2;
		for (int i = o; i < data.length; i += wide ? 2 : 1)
		{
			if (data[i] == 0 && (!wide || (i + 1 < data.length && data[i + 1] == 0)))
				return i;
		}
		return data.length;
	}

	private static int readInt(byte[] b, int o, boolean syncSafe)
	{
		if (syncSafe)
			return ((b[o] & 0x7f) << 21) | ((b[o + 1] & 0x7f) << 14) | ((b[o + 2] & 0x7f) << 7) | (b[o + 3] & 0x7f);
		return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
	}

	// undoes unsynchronisation: 0xff 0x00 becomes 0xff
	private static byte[] unsynchronize(byte[] b, int o, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		for (int i = o; i < o + len; i++)
		{
			out.write(b[i]);
			if ((b[i] & 0xff) == 0xff && i + 1 < o + len && b[i + 1] == 0)
				i++;
		}
		return out.toByteArray();
	}

	public Iterator<AbstractID3v2Frame> iterator()
	{
		return frames.iterator();
	}
}
