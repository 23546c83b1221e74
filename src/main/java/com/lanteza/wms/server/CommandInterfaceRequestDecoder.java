/*
 * Frames and parses HTTP-style requests arriving on a MINA session into
 * CommandInterfaceRequestMessage objects. The demux filter first calls decodable, which uses
 * readHeaderLengths to find the blank line that ends the headers and to read the declared body
 * length. It then calls decode, which rereads the same headers and copies the body into a new
 * message. readHeaderLengths always restores the buffer position, so both phases start from the
 * same byte. A request is accepted only once the buffer holds the whole header block plus that
 * many body bytes.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter {

	/**
	 * Summed with CONTENTLENTH_MAX as the limit in decodable: a buffer whose limit exceeds 2 × 2 ×
	 * 1024 × 1024 = 4,194,304 bytes is rejected outright.
	 */
	public static final int HEADERLENGTH_MAX = 1024 * 1024 * 2;
	/**
	 * Also the largest body decodeRequest will copy; a larger declared length is only logged, and
	 * the message's body stays null.
	 */
	public static final int CONTENTLENTH_MAX = 1024 * 1024 * 2;
	public CommandInterfaceRequestDecoder() {

	}

	/**
	 * Returns NOT_OK for an oversized buffer, OK once isMessageComplete finds the full header
	 * block and body, and NEED_DATA otherwise, so MINA waits for more bytes. The size test uses
	 * limit(), not remaining(), so bytes before the position also count.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in) {
		MessageDecoderResult messageDecoderResult = MessageDecoderResult.NEED_DATA;
		int len = in.limit();
		if (len > HEADERLENGTH_MAX + CONTENTLENTH_MAX) {
			messageDecoderResult = MessageDecoderResult.NOT_OK;
		} else if (isMessageComplete(session, in)) {
			messageDecoderResult = MessageDecoderResult.OK;
		}
		return messageDecoderResult;
	}

	/**
	 * Scans from the current position for CR LF CR LF. It returns {header length including that
	 * terminator, parsed body length}, or null when no terminator is present yet. When no length
	 * header is found, the body length stays 0.
	 */
	private final int[] readHeaderLengths(IoSession inSession, ByteBuffer in) {
		int[] resp = null;

		int i = 0;
		int responseHeaderLength = 0;
		int responseContentLength = 0;

		int len = in.limit();

		int pos = in.position();
		try {
			for (i = pos; i < len; i++) {
				// The i + 3 < len guard keeps the four-byte check inside the buffer; a terminator
				// split across reads is found on a later call.
				if (in.get(i) == '\r' && i + 3 < len) {
					if (in.get(i) == '\r' && in.get(i + 1) == '\n' && in.get(i + 2) == '\r' && in.get(i + 3) == '\n') {
						// Counted from the start position, so for "GET / X\r\n\r\n" at position 0
						// the terminator starts at i = 7 and the header length is 7 + 4 - 0 = 11.
						responseHeaderLength = i + 4 - pos;

						byte[] headerBytes = new byte[responseHeaderLength];
						// This relative read advances the position; the finally block moves it
						// back.
						in.get(headerBytes);
						String headerStr = new String(headerBytes);
						// Drops any leading CR and LF bytes so that the request line ends up as
						// the first element after the split.
						while (headerStr.length() > 0) {
							String chr = headerStr.substring(0, 1);
							if (chr.equals("\n") || chr.equals("\r")) {
								headerStr = headerStr.substring(1);
								if (headerStr.length() == 0) {
									break;
								}
							} else {
								break;
							}
						}

						headerStr = headerStr.replace(Base64.lastIndexOf(31 + 49, ""), "\n");
						headerStr = headerStr.replace("\r", "\n");
						String[] headerStrArr = headerStr.split("\n");

						int ln = 0;
						for (ln = 0; ln < headerStrArr.length; ln++) {
							if (headerStrArr[ln].length() == 0) {
								continue;
							}
							if (ln == 0) {
								headerStrArr[ln].split(" ");
							} else {
								String[] cols = headerStrArr[ln].split(JSON.getChars("", -22 - 47));
								// Only a line that splits into exactly two parts is examined, and
								// only a name matching the fixed header name sets the body length.
								if (cols.length == 2) {
									if (cols[0].equalsIgnoreCase(JSON.getChars("", 587 / 104))) {
										// A non-numeric value throws here. The catch logs it, but
										// the header length is already set, so the result is still
										// returned with the length parsed so far.
										responseContentLength = Integer.parseInt(cols[1]);
									}
								}
							}
						}

						break;
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(JSON.getChars("", 55 - 38), e); //$NON-NLS-1$
		} finally {
			// Restoring the position lets decode read the same bytes again after decodable has
			// inspected them.
			in.position(pos);
		}

		if (responseHeaderLength > 0) {
			resp = new int[2];
			resp[0] = responseHeaderLength;
			resp[1] = responseContentLength;
		}

		return resp;
	}

	/**
	 * True only when remaining() covers the header block plus the declared body. For example,
	 * header 11 and body 5 need at least 16 bytes.
	 */
	private final boolean isMessageComplete(IoSession inSession, ByteBuffer in) {
		boolean retv = false;

		// see if we have all of the headers available and read the content-length info
		int[] lens = readHeaderLengths(inSession, in);
		if (lens != null) {
			int resHeaderLen = lens[0];
			int resContentLen = lens[1];

			// see if we are with in the content-length headers
			int len = in.remaining();
			if (resHeaderLen > 0 && (len >= resHeaderLen + resContentLen)) {
				retv = true;
			}
		}

		return retv;
	}

	/**
	 * Emits one decoded message per call and reports OK. NEED_DATA is returned only when the
	 * header terminator is not present.
	 */
	public MessageDecoderResult decode(IoSession inSession, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {
		MessageDecoderResult messageDecoderResult = MessageDecoderResult.OK;

		CommandInterfaceRequestMessage httpRequest = new CommandInterfaceRequestMessage();
		if (decodeRequest(inSession, in, httpRequest))
			out.write(httpRequest);
		else
			messageDecoderResult = MessageDecoderResult.NEED_DATA;
		return messageDecoderResult;
	}

	/**
	 * Fills httpRequest from the buffer and advances the position past the consumed request.
	 * Returns false without touching the buffer when readHeaderLengths finds no complete header
	 * block.
	 */
	private final boolean decodeRequest(IoSession inSession, ByteBuffer in, CommandInterfaceRequestMessage httpRequest) {
		boolean retv = false;

		// see if we have all of the headers available and read the content-length info
		int[] lens = readHeaderLengths(inSession, in);
		if (lens != null) {
			int responseHeaderLength = lens[0];
			int responseContentLength = lens[1];

			if (responseHeaderLength > 0) {
				httpRequest.setContentLength(responseContentLength);

				try {
					if (responseContentLength > 0) {
						if (responseContentLength > CONTENTLENTH_MAX) {
							WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(JSON.getChars("", 44 + 10) + responseContentLength + JSON.getChars("", 44 + 102) + CONTENTLENTH_MAX);
						} else {
							// The body is copied with absolute reads at position + header length
							// before the header bytes are consumed, because the later relative
							// read moves the position.
							byte[] contentBody = new byte[responseContentLength];
							for (int b = 0; b < responseContentLength; b++)
								contentBody[b] = in.get(in.position() + responseHeaderLength + b);
							httpRequest.setBody(contentBody);
						}
					}

					byte[] headerBytes = new byte[responseHeaderLength];
					in.get(headerBytes);
					// The body bytes are skipped only when a body was stored; when the declared
					// length was over CONTENTLENTH_MAX, they stay in the buffer after the headers.
					if (httpRequest.getBody() != null)
						in.skip(responseContentLength);
					String headerStr = new String(headerBytes);
					while (headerStr.length() > 0) {
						String chr = headerStr.substring(0, 1);
						if (chr.equals("\n") || chr.equals("\r")) {
							headerStr = headerStr.substring(1);
							if (headerStr.length() == 0) {
								break;
							}
						} else {
							break;
						}
					}
					headerStr = headerStr.replace(Base64.lastIndexOf(87 - 65, ""), "\n");
					headerStr = headerStr.replace("\r", "\n");
					String[] headerStrArr = headerStr.split("\n");

					String path = "";
					String method = "";
					// Default protocol string, kept when the request line has fewer than three
					// space-separated parts; method and path likewise stay "" when they are
					// missing.
					String protocolStr = Base64.lastIndexOf(23 * 15, "");

					int ln = 0;
					for (ln = 0; ln < headerStrArr.length; ln++) {
						if (headerStrArr[ln].length() == 0) {
							continue;
						}
						if (ln == 0) {

							// The first non-empty line is split on single spaces into method, path
							// and protocol, each trimmed.
							String[] headerCols = headerStrArr[ln].split(" ");
							if (headerCols.length > 0) {
								method = headerCols[0].trim();
							}

							if (headerCols.length > 1) {
								path = headerCols[1].trim();
							}

							if (headerCols.length > 2) {
								protocolStr = headerCols[2].trim();
							}

							httpRequest.setMethod(method);
							httpRequest.setPath(path);
							httpRequest.setProtocolStr(protocolStr);
						} else {
							String[] cols = headerStrArr[ln].split(JSON.getChars("", 28 - 12));
							if (cols.length == 2) {
								if (cols[0].equalsIgnoreCase(Base64.lastIndexOf(540 / 92, ""))) {
									responseContentLength = Integer.parseInt(cols[1]);
								}

								// Header names and values are stored trimmed; lines that do not
								// split into exactly two parts are dropped.
								httpRequest.setHeader(cols[0].trim(), cols[1].trim());
							}
						}
					}
				} catch (Exception e) {
					// A parse failure is only logged. The message is still finished and returned
					// with whatever fields were set before the error.
					WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(JSON.getChars("", 38 - 13), e); //$NON-NLS-1$
				}
				// Called last, because it reads the path set above.
				httpRequest.decodeMessage();

				retv = true;
			}
		}

		return retv;
	}
}
