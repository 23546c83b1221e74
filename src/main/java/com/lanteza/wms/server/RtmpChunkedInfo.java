/*
 * Tracks progress through HTTP chunked framing across calls. Each chunk is a hexadecimal size line
 * ending in CR LF, then that many data bytes plus a trailing CR LF; a size of 0 marks the last
 * chunk. processBytes walks the buffer from a given position and skips chunk data. It keeps
 * skipBytes between calls so a chunk split across reads carries on in the next call. Its result
 * tells the caller whether the stream ended, needs more bytes, can continue or is malformed.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{
	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM  = 3;

	/**
	 * Data bytes, plus the trailing CR LF, still to pass over from the last chunk size line read;
	 * this carries over between calls.
	 */
	public int skipBytes = 0;

	public RtmpChunkedInfo()
	{
	}

	/**
	 * For "5\r\nhello\r\n0\r\n\r\n" from position 0, the size line gives 5 and skipBytes becomes 7
	 * with pos at 3. The skip moves pos to 10, the "0" line ends at 11, the CR LF at 13 completes
	 * the stream, and the call returns PROCESS_MSG_COMPLETE.
	 */
	public int processBytes(ByteBuffer in, int pos)
	{
		int retv = PROCESS_MSG_CONTINUE;

		int limit = in.limit();

		// Saved so that a NEEDDATA result can undo any skip progress made during this call.
		int skipBytesBackup = skipBytes;
		for(;pos < limit;)
		{
			// Skips only as many bytes as the buffer holds; the rest stays in skipBytes. If the
			// buffer ends mid-chunk, the loop exits with PROCESS_MSG_CONTINUE.
			if (skipBytes > 0)
			{
				int l = skipBytes;
				if (l > (limit - pos))
					l = (limit - pos);
				skipBytes -= l;
				pos += l;
			}

			if (pos >= limit)
				break;

			if (skipBytes <= 0)
			{
				boolean gotMsg = false;
				int x = pos;
				for (;x < (limit - 1); x++)
				{
					// Looks for the CR LF that ends a size line; the bound limit - 1 keeps the
					// two-byte check inside the buffer.
					if(in.get(x + 0) == 13 && in.get(x + 1) == 10)
					{
						if (x > pos)
						{
							byte[] b = new byte[x - pos];
							for(int y = 0;y < b.length;y++)
								b[y] = in.get(pos + y);

							int code = -1;
							String codeStr = "";
							try
							{
								codeStr = new String(b);

								int p = codeStr.indexOf("");
								if (p > 0)
									codeStr = codeStr.substring(0, p);

								// Parsed as base 16, so "1a" gives 26; a non-hexadecimal line
								// throws and is reported as PROCESS_MSG_PROBLEM.
								code = Integer.parseInt(codeStr, 16);
							}
							catch(Exception e)
							{
								retv = PROCESS_MSG_PROBLEM;
								pos = x+2;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.getChars("", 73 + 77)+codeStr);
								break;
							}

							// A size of 0 is the final chunk; it counts as complete only once a
							// further CR LF follows, otherwise the call ends up needing data.
							if (code == 0)
							{
								for(x++;x < (limit - 1); x++)
								{
									if(in.get(x + 0) == 13 && in.get(x + 1) == 10)
									{
										gotMsg = true;
										retv = PROCESS_MSG_COMPLETE;
										pos = x+2;
										break;
									}
								}
								continue;
							}

							// A negative size, such as "-1", is rejected as a problem.
							if (code < 0)
							{
								retv = PROCESS_MSG_PROBLEM;
								pos = x+2;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.getChars("", 35 - 29)+codeStr);
								break;
							}

							// For a size line of "a" (10), skipBytes becomes 12, so the trailing
							// CR LF is skipped along with the data.
							skipBytes = code;
							skipBytes += 2; // trailing \r\n
							gotMsg = true;
							pos = x+2;
							break;
						}

						// Reached when CR LF appears right at the position, meaning an empty size
						// line.
						retv = PROCESS_MSG_PROBLEM;
						pos = x+2;
						WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.getChars("", 19 * 45));
						break;
					}
				}

				// No CR LF ended a size line in the remaining bytes, so the caller must wait for
				// more data.
				if (!gotMsg)
				{
					retv = PROCESS_MSG_NEEDDATA;
					break;
				}

				if (retv == PROCESS_MSG_COMPLETE || retv == PROCESS_MSG_PROBLEM)
					break;

				if (pos >= limit)
					break;
			}
		}

		// Restoring skipBytes lets the caller retry once more bytes arrive without losing the
		// chunk state it had before this call.
		if (retv == PROCESS_MSG_NEEDDATA)
			skipBytes = skipBytesBackup;

		return retv;
	}

}
