/*
 * Splits one client's incoming bytes into framed messages, rebuilds each message per chunk id, and
 * dispatches the ones that are complete. processNextRequest first joins any bytes left over from
 * the previous call with the new buffer. It then reads headers either through the client's
 * WOWZSession (protocol 4) or by decoding a one-byte prefix that selects a 1, 4, 8 or 12 byte
 * header. Completed audio, video and data messages go to the owning IMediaStream, control messages
 * update client settings, and command, data and shared-object messages become RequestFunction
 * objects that flushFunction runs once they are whole. Per-chunk-id state lives in the client's
 * AMFObj list, and unfinished bytes and functions are stored back on the client so the next call
 * resumes where this one stopped.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Used only by the full-header rollover test: the stored absolute timecode's low 24 bits must
	 * be at most this value, and the new timecode must be within the same margin of 0xFFFFFF
	 * (16777215 - 249 = 16776966).
	 */
	public static final long TIMEROLLOVERSLOP = 250L;	// allow 250ms slop for timerollover high bound

	/**
	 * A view of bytes to parse. myData is the array, index is where parsing starts, and myDataLen
	 * is the exclusive end index into myData, not a count from index.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}

	/**
	 * @param	vhost		Reference to the host that the application instance runs IN.
	 * @param	client		The client to remove from the host vhost
	 */
	protected static void killConnection(IVHost vhost, Client client)
	{
		// The client id is logged before the null check, so this line needs a non-null client.
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.lastIndexOf(31 * 7, "")+client.getClientId());
		if (vhost == null || client == null)
			return;

		// get the io session and close it
		IoSession ioSession = client.getIoSession();
		if (ioSession != null)
		{
			// Close failures are swallowed so that the client is still removed from the vhost
			// below.
			try
			{
				ioSession.close();
			}
			catch (Exception e)
			{
			}
		}
		// Removal runs even when there was no io session.
		vhost.removeClient(client.getClientId());
	}

	/**
	 * if the function is not partial, execute it and remove it from the partial functions list
	 */
	public static void flushFunction(IVHost vhost, Client client, List partialFunctionsList, RequestFunction partialFcn)
	{
		// A function still waiting for bytes stays in the list so the caller can store it on the
		// client at the end of processing.
		if (partialFcn.isPartial())
			return;

		// processFunctions takes a list, so the single finished function is wrapped in a
		// one-element list.
		List newlist = new ArrayList();
		newlist.add(partialFcn);
		RequestProcessFunctions.processFunctions(vhost, client, newlist);
		partialFunctionsList.remove(partialFcn);

		client.touch();
	}

	/**
	 * contentOffset and contentLen locate the new bytes inside dataBuffer's backing array.
	 * partialFunctionsList is filled with functions carried over from the client and with new
	 * ones. Entries still partial at the end are moved back onto the client, and finished ones are
	 * removed by flushFunction. The buffer is released in finally whether parsing succeeds or
	 * throws.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer dataBuffer, int contentOffset, int contentLen, List partialFunctionsList)
	{
		ContentChunk[] chunks = null;
		boolean errored = false;

		try
		{
			byte[] myData = null;
			int myDataLen = 0;
			long timecode = -1;
			int wmsNumber, index=contentOffset, src, type, size;
			int headerBytes;
			int chunkLen = 0;
			long absTimecode = -1;

			// Left-over state from the previous call: the bytes not yet parsed, how many bytes
			// were still missing to finish the cut-off chunk, and for protocol 4 the chunk id
			// whose message body continues without a new header.
			byte[] leftOverData = client.getLeftOverData();
			int leftOverMissing = client.getLeftOverMissing();
			int leftOverCID = client.getLeftOverCID();

			// Cleared up front. The end of each chunk pass stores fresh left-over state if bytes
			// remain.
			client.clearLeftOverData();

			dataBuffer.position(0);
			myData = dataBuffer.array();

			if (leftOverData != null)
			{
				// The missing tail fits in this buffer. Only that tail is copied after the old
				// bytes, and the rest is parsed in place from the original array. Example: 5
				// left-over bytes, 7 missing, contentLen 20, offset 0 gives chunk 0 of length 12,
				// and chunk 1 with index 7 and end 20.
				if (leftOverMissing > 0 && leftOverMissing <= contentLen)
				{
					// optimize for full header only left chunks
					if (leftOverMissing < contentLen )
						chunks = new ContentChunk[2];
					else
						chunks = new ContentChunk[1];

					// read in buffer plus the left over stuff
					chunks[0] = new ContentChunk();
					chunks[0].myDataLen = leftOverData.length + leftOverMissing;
					chunks[0].myData = new byte[chunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, chunks[0].myData, 0, leftOverData.length);
					System.arraycopy(myData, index, chunks[0].myData, leftOverData.length, leftOverMissing);

					if (chunks.length>1)
					{
						chunks[1] = new ContentChunk();
						chunks[1].myDataLen = index + contentLen;
						chunks[1].myData = myData;
						chunks[1].index = index + leftOverMissing;
					}
				}
				else
				{
					// The missing count is unknown (0) or larger than this buffer, so all new
					// bytes are appended to the left-over bytes and parsed as one array.
					chunks = new ContentChunk[1];
					chunks[0] = new ContentChunk();
					chunks[0].myDataLen = leftOverData.length + contentLen;
					chunks[0].myData = new byte[chunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, chunks[0].myData, 0, leftOverData.length);
					System.arraycopy(myData, index, chunks[0].myData, leftOverData.length, contentLen);
				}
			}
			else
			{
				// No left-over bytes: parse directly in the backing array from contentOffset up to
				// contentOffset + contentLen.
				chunks = new ContentChunk[1];
				chunks[0] = new ContentChunk();
				chunks[0].myDataLen = index + contentLen;
				chunks[0].myData = myData;
				chunks[0].index = index;
			}

			// Partial functions carried over from the client, keyed by chunk id, so a command
			// continued in this buffer adds to the function already holding its earlier bytes.
			Map partialModules = new HashMap();

			// copy these into our temp array
			Map pf = client.getPartialFunctions();

			for (Iterator iterator = pf.keySet().iterator(); iterator.hasNext();)
			{
				Integer key = (Integer)iterator.next();
				partialModules.put(key, pf.get(key));
				partialFunctionsList.add(pf.get(key));
			}
			// The client's map is emptied here. Still-partial functions are put back at the end of
			// the method.
			client.clearPartialFunctions();

			boolean byteContainerFull = false;

			List reqAMFObjs = client.getReqAMFObjs();
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streamMap = null;
			if (appInstance != null)
				streamMap = appInstance.getStreams();

			// Local copy that is clamped against each chunk. A type 1 message updates both this
			// value and the client.
			int receiveChunkSize = client.getReceiveChunkSize();
			IMediaStream stream = null;

			// header processing
			int curSrc = -1;
			// curCID caches the chunk id of the last header, so the AMFObj lookup runs only when
			// the id changes. curSrc does the same for the stream lookup.
			int curCID = -1;
			AMFObj reqAMFObj = null;

			int protocol = client.getProtocol();
			WOWZSession wowzSession = client.getWowzSession();

			WOWZHeader wowzHeader = null;
			WOWZProtocolMsgResponse wowzResponse = null;

			for (int chunkNum=0; chunkNum < chunks.length; chunkNum++)
			{
				index = chunks[chunkNum].index;
				myData = chunks[chunkNum].myData;
				myDataLen = chunks[chunkNum].myDataLen;

				// bytes still missing from a chunk that is cut off at the end of the data
				int preReadBytes = 0;

				// Each pass handles one chunk: its header, then up to receiveChunkSize payload
				// bytes. A break rewinds or stops, and the code after the loop saves whatever is
				// unparsed.
				while(true)
				{
					int startIndex = index;	// beginning of this message

					preReadBytes = 0;
					int headerSize = 0;

					if (protocol == 4)
					{
						// A message body that ran past the previous buffer's end continues here
						// with no header, so the stored chunk id is reused and wowzHeader stays
						// null so the saved size and timecode are kept.
						if (leftOverCID >= 0)
						{
							wmsNumber = leftOverCID;
							leftOverCID = -1;
							wowzHeader = null;
						}
						else
						{
							// read header
							wowzHeader = wowzSession.parseHeader(myData, index, myDataLen - index);
							if (wowzHeader == null)
								break;

							headerSize = wowzSession.getHeaderSize(wowzHeader.flags);

							// The header plus up to 512 body bytes must be present before
							// handleMessage is called. Otherwise index is still startIndex and the
							// bytes are saved as left-over.
							if (index + headerSize + Math.min(wowzHeader.size,512) > myDataLen)
								break;

							index = index + headerSize;

							// do calls that use header only (pings, pongs)
							wowzResponse = wowzSession.handleMessage(wowzHeader, myData, index, Math.min(wowzHeader.size,512));
							if (wowzResponse.action == 2)
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(25 - 5, "")+wowzResponse.description);
								killConnection(vhost, client);
							}

							// do protocol calls
							if (wowzHeader.isProtocol == true)
							{
								// Protocol messages are fully consumed here: index skips their
								// body (capped at 512) and the loop moves to the next header
								// without touching any AMFObj.
								if (wowzSession.handleProtocolMessage(wowzHeader, myData, index, Math.min(wowzHeader.size,512)).action == 2)
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(22 + 70, "")+wowzResponse.description);
									killConnection(vhost, client);
								}
								index += Math.min(wowzHeader.size, 512);
								continue;
							}

							wmsNumber = wowzHeader.cid;
						}

						// check cid
						if (curCID != wmsNumber)
						{
							reqAMFObj = null;
							// AMFObj entries are indexed by chunk id. The list is padded with
							// nulls up to the id, so id 70 in a list of size 3 adds nulls for ids
							// 3 to 69 and then sets slot 70.
							if (wmsNumber < reqAMFObjs.size())
								reqAMFObj = (AMFObj)reqAMFObjs.get(wmsNumber);

							if (reqAMFObj == null)
							{
								// new
								reqAMFObj = new AMFObj(wmsNumber, client.getObjectEncoding());
								while (reqAMFObjs.size() <= wmsNumber)
									reqAMFObjs.add(null);
								reqAMFObjs.set(wmsNumber, reqAMFObj);
							}
							curCID = wmsNumber;
						}

						if (wowzHeader != null)
						{
							reqAMFObj.setSize(wowzHeader.size);
							reqAMFObj.setType(wowzHeader.type);
							reqAMFObj.setSrc(wowzHeader.src);

							// An absolute header timecode replaces the stored absolute value.
							// Otherwise it is a delta added to it.
							if (wowzHeader.isTimecodeAbs)
								reqAMFObj.setAbsTimecodeLong(wowzHeader.timecode);
							else
								reqAMFObj.incAbsTimecode(wowzHeader.timecode);
						}

						src = reqAMFObj.getSrc();
						type = reqAMFObj.getType();

						// check if bytes missing
						chunkLen = reqAMFObj.getSize() - reqAMFObj.getByteContainerLevel();

						// The byte container already holds more than the message size. The bytes
						// from startIndex (at most 128) are hex-dumped into the log and the
						// connection is killed.
						if (chunkLen < 0) // should not happen
						{
							// force disconnect
							chunkLen = 0;
							String flashString = client.getFlashVer();
							if (flashString == null)
								flashString = Base64.lastIndexOf(15 * 55, "");

							String hexDump = "";
							if (startIndex >= 0)
							{
								int dumpLen = 128;	// dump some data
								if (dumpLen > myDataLen - startIndex)
									dumpLen = myDataLen - startIndex;
								if (dumpLen > 0)
									hexDump = BufferUtils.encodeHexString(myData, startIndex, dumpLen);
							}

							String errString = Base64.lastIndexOf(33 - 5, "") + client.getClientId() + "" + flashString
									+ Base64.lastIndexOf(33 * 29, "")
									+ headerSize + "" + reqAMFObj.getByteContainerLevel()
									+ "" + hexDump;
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(errString);
							if (!errored)
								errored = true;
							killConnection(vhost, client);
						}

						// the rest of this message comes with the next data
						if (chunkLen > myDataLen - index)
						{
							// Only part of the body is in this data. The remainder arrives with
							// the next call, whose first pass resumes with this chunk id and no
							// header.
							chunkLen = myDataLen - index;
							leftOverCID = wmsNumber;
						}
					}
					else
					{
						// read header
						headerSize = 1;
						// The top two bits of the first byte select the header length: 0x00 gives
						// 12, 0x40 gives 8, 0x80 gives 4 and 0xC0 gives 1. Example: byte 0x43
						// gives an 8-byte header on chunk id 3.
						switch (myData[index] & 0xC0)
						{
						case 0:
							headerSize = 12; // message header
							break;
						case 64:
							headerSize = 8;
							break;
						case 128:
							headerSize = 4;
							break;
						case 192:
							headerSize = 1;
							break;
						default:
						{
							String flashString = client.getFlashVer();
							if (flashString == null)
								flashString = JSON.getChars("", 9 * 21);

							String hexDump = "";
							if (startIndex >= 0)
							{
								int dumpLen = 128;	// dump some data
								if (dumpLen > myDataLen - startIndex)
									dumpLen = myDataLen - startIndex;
								if (dumpLen > 0)
									hexDump = BufferUtils.encodeHexString(myData, startIndex, dumpLen);
							}

							String errString = Base64.lastIndexOf(107 + 50, "") + client.getClientId() + "" + flashString
									+ Base64.lastIndexOf(21 * 25, "") + (myData[index]&0xC0) + JSON.getChars("", 78 - 65) + hexDump;
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(errString);
							if (!errored)
								errored = true;
							killConnection(vhost, client);
						}
						break;
						}

						// Determine headerBytes from length of wmsNumber
						headerBytes = 0;
						// The low six bits are the chunk id. The values 0 and 1 are markers for an
						// id held in one or two extra bytes.
						wmsNumber = myData[index] & 0x3F;

						if (wmsNumber <= 1)
						{
							// extended chunk stream id in one or two extra bytes
							index = index + 1;
							// A marker of 0 means one extra byte and 1 means two. The id becomes
							// 64 plus their value, so one extra byte of 0x05 gives id 69.
							headerBytes += wmsNumber + 1;

							if (index + headerBytes > myDataLen)
							{
								index = startIndex;
								break;
							}

							wmsNumber = 64 + BufferUtils.byteArrayToInt(myData, index, headerBytes, true);

							// index is left on the last extra byte. The index + 1 step before the
							// timecode moves past it, so both the short and extended forms reach
							// the timecode field the same way.
							index = index + headerBytes-1;
						}

						if (curCID != wmsNumber)
						{
							reqAMFObj = null;
							if (wmsNumber < reqAMFObjs.size())
								reqAMFObj = (AMFObj)reqAMFObjs.get(wmsNumber);

							if (reqAMFObj == null)
							{
								// new
								reqAMFObj = new AMFObj(wmsNumber, client.getObjectEncoding());
								while (reqAMFObjs.size() <= wmsNumber)
									reqAMFObjs.add(null);
								reqAMFObjs.set(wmsNumber, reqAMFObj);
							}
							curCID = wmsNumber;
						}

						// The header is not all present, so parsing rewinds to the start of this
						// chunk and the bytes are kept for the next call.
						if (index + headerSize + headerBytes > myDataLen)
						{
							index = startIndex;
							break;
						}

						// Decompress header
						index = index + 1;
						timecode = -1;

						if (headerSize >= 4)
						{
							// Headers of 4 or more bytes carry a 3-byte timecode. The value
							// 0xFFFFFF marks that the real timecode follows in 4 extra bytes.
							timecode = (long)BufferUtils.byteArrayToInt(myData, index, 3, false);
							reqAMFObj.setLongTimecode(timecode == 0x00FFFFFF);
							index = index + 3;
						}

						// Headers of 8 or more bytes also carry a 3-byte message size and a 1-byte
						// type. Shorter headers reuse the size and type stored on the AMFObj for
						// this chunk id.
						if (headerSize >= 8)
						{
							size = BufferUtils.byteArrayToInt(myData, index, 3, false);
							index = index + 3;
							reqAMFObj.setSize(size);
							reqAMFObj.setType(myData[index] & 0xFF);
							index = index + 1;
						}

						// Only the 12-byte header carries the 4-byte source (stream) number.
						if (headerSize == 12)
						{
							src = BufferUtils.byteArrayToInt(myData, index, 4, true);
							index = index + 4;
							reqAMFObj.setSrc(src);
						}

						if (reqAMFObj.isLongTimecode())
						{
							if (index + 4 > myDataLen)
							{
								index = startIndex;
								break;
							}

							// reset timecode
							timecode = BufferUtils.byteArrayToLong(myData, index, 4, false);
							index = index + 4;
						}

						src = reqAMFObj.getSrc();
						type = reqAMFObj.getType();

						// Any header with a timecode starts a new message, so bytes collected for
						// this chunk id are dropped.
						if (headerSize >= 4)
							reqAMFObj.clearByteContainer();

						// check if bytes missing
						chunkLen = reqAMFObj.getSize() - reqAMFObj.getByteContainerLevel();
						if (chunkLen < 0) // should not happen
						{
							// force disconnect
							chunkLen = 0;
							String flashString = client.getFlashVer();
							if (flashString == null)
								flashString = Base64.lastIndexOf(99 + 102, "");

							String hexDump = "";
							if (startIndex >= 0)
							{
								int dumpLen = 128;	// dump some data
								if (dumpLen > myDataLen - startIndex)
									dumpLen = myDataLen - startIndex;
								if (dumpLen > 0)
									hexDump = BufferUtils.encodeHexString(myData, startIndex, dumpLen);
							}

							String errString = Base64.lastIndexOf(5 * 35, "") + client.getClientId() + "" + flashString
									+ JSON.getChars("", 56 + 41)
									+ headerSize + "" + reqAMFObj.getByteContainerLevel()
									+ "" + hexDump;
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(errString);
							if (!errored)
								errored = true;
							killConnection(vhost, client);
						}

						// No more than receiveChunkSize payload bytes follow one header. Longer
						// messages arrive as several chunks, each with its own header.
						if (chunkLen > receiveChunkSize)
							chunkLen = receiveChunkSize;

						// partial check
						// it's a partial if (index + chunkLen) > myDataLen
						if (index + chunkLen > myDataLen)
						{
							// split required check
							preReadBytes = chunkLen - (myDataLen - index);
							index = startIndex;
							break;
						}

						// set timecode here
						if (timecode == -1)
							timecode = reqAMFObj.getTimecode();
						else
						{
							if (headerSize < 12 && !reqAMFObj.isLongTimecode())
								reqAMFObj.setTimecode(timecode);
						}

						// The absolute timecode is updated only on the first chunk of a message,
						// so continuation chunks do not add the delta again.
						if (reqAMFObj.isByteContainerEmpty())
						{
							absTimecode = reqAMFObj.getAbsTimecode();

							if (reqAMFObj.isLongTimecode())
							{
								// the timecode was 0x00FFFFFF, so the full timecode follows in 4 extra bytes
								reqAMFObj.setAbsTimecodeLong(timecode);
								JSON.getChars("", 61 * 19);
							}
							else if (headerSize == 12)
							{
								// full header: the timecode may have wrapped and be LESS than absTimecode
								long tempAbs = reqAMFObj.getAbsTimecode();
								// The split keeps the bits above the low 24 in tempHi and the low
								// 24 bits in tempLo, the range a 3-byte field can hold.
								long tempHi = tempAbs & ~0xFFFFFFL;
								long tempLo = tempAbs & 0xFFFFFFL;

								// The stored value has just passed a 24-bit wrap while the new
								// timecode lies just below the wrap. The new value is then placed
								// in the previous 24-bit span. Example: abs 0x1000010 (hi
								// 0x1000000, lo 16) with timecode 16777000 gives 0 + 16777000 =
								// 16777000.
								if (tempHi > 0 && tempLo <= TIMEROLLOVERSLOP && timecode >= 16776966L)
								{
									// we have a rollover
									tempAbs = tempHi - 0x01000000L + timecode;	// substract out the rollover

									reqAMFObj.setAbsTimecodeLong(tempAbs);

									Base64.lastIndexOf(-27 - -11, "");
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.getChars("", 17 * 45)
												+ tempHi + JSON.getChars("", 3 * 37) + tempLo
												+ Base64.lastIndexOf(7 * 59, "") + timecode + JSON.getChars("", 47 + 60) + tempAbs);
								}
								else
								{
									reqAMFObj.setAbsTimecodeShort(timecode);
									if (absTimecode == 0)
										reqAMFObj.setTimecode(timecode);	// zero it out too
									JSON.getChars("", 76 - 48);
								}
							}
							else
							{
								// For 4, 8 and 1 byte headers the timecode is a delta. A previous
								// absolute value of 1000 with delta 40 becomes 1040.
								reqAMFObj.incAbsTimecode(timecode);
								Base64.lastIndexOf(57 + 14, "");
							}
						}
					}

					// add this chunk of data to this particular message
					List chunks_lst = null;
					AMFObjChunk subChunk = null;
					
					// Every chunk gets a client-wide increasing counter. The pending-bytes check
					// uses it to see which chunk ids have been waiting.
					long chunkCounter = client.incAndGetLastReqChunkCounter();

					reqAMFObj.addChunk(myData, index, chunkLen);
					reqAMFObj.incByteContainerLevel(chunkLen);
					reqAMFObj.setChunkCounter(chunkCounter);

					byteContainerFull = reqAMFObj.isByteContainerFull();

					// message complete: take its chunks
					if (byteContainerFull)
					{
						chunks_lst = reqAMFObj.getChunks();
						if (chunks_lst.size() > 0)
							subChunk = (AMFObjChunk)chunks_lst.get(0); // process first chunk

						reqAMFObj.clearByteContainer();
						reqAMFObj.setLongTimecode(false);	// we already dealt with it
					}
				
					// check our pending bytes every 100 chunks
					if ((chunkCounter % 100) == 0)
					{
						long byteContainerTotal = 0;
						long mediainBytes = 0;
						long largestChunkDelay = 0;

						for (Iterator iterator = reqAMFObjs.iterator(); iterator.hasNext();)
						{
							AMFObj value = (AMFObj)iterator.next();
							if (value == null)
								continue;

							long bclsize = value.getByteContainerLevel();
							if (bclsize <= 0)
								continue;

							byteContainerTotal += bclsize;

							// exclude this chunk
							if (value.getChunkCounter() == chunkCounter)
								continue;

							// only count extended chunk stream ids
							if (value.getId() <= 63)
								continue;

							// get how delayed the chunk is
							long chunkDelay = chunkCounter - value.getChunkCounter();
							if (chunkDelay > largestChunkDelay)
								largestChunkDelay = chunkDelay;

							mediainBytes += bclsize;
						}

						long maxBytes = client.getMaximumPendingReadBytes();
						if ((maxBytes>0) && (mediainBytes > maxBytes))
						{
							String flashString = client.getFlashVer();
							if (flashString == null)
								flashString = JSON.getChars("", 34 + 28);

							WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.getChars("", 99 - 98) + client.getClientId() + "" + flashString
									+ Base64.lastIndexOf(20 - 44, "")
									+ type + Base64.lastIndexOf(77 + 90, "") + reqAMFObj.getSize() + Base64.lastIndexOf(73 + 93, "")
									+ mediainBytes + "" + maxBytes);

							killConnection(vhost, client);

						}
					}

					// Dispatch happens only for a complete message. Partial bytes stay in the
					// AMFObj until later chunks fill it.
					if (byteContainerFull)
					{
						// let's see if it's like audio, video, flush etc and fan it out
						if ((type==8 || type==9 || type==18 || type==15) && src>0)
						{
							if (src != curSrc)
								stream = streamMap.getStream(client, src);

							if (stream != null)
							{
								// check if we own the stream
								IClient streamClient = stream.getClient();
								// A stream owned by another client is treated as absent, so its
								// messages are not fed to it.
								if (streamClient != null)
								{
									if (streamClient.getClientId() != client.getClientId())
										stream = null;
								}
							}

							if (stream != null)
							{
								curSrc = src;
								size = reqAMFObj.getSize();

								// For each media kind, the size, absolute timecode and header size
								// are set and the packet is started before the chunk bytes are
								// added in order.
								if (type == 8) // audio
								{
									stream.setAudioSize(size);
									stream.setAudioTC(reqAMFObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);

									stream.startAudioPacket();
									for (Iterator iterator = chunks_lst.iterator(); iterator.hasNext();)
									{
										AMFObjChunk amfChunk = (AMFObjChunk)iterator.next();
										 stream.addAudioData(amfChunk.buffer, amfChunk.offset, amfChunk.len);
									}
								}
								else if (type == 9) // video
								{
									stream.setVideoSize(size);
									stream.setVideoTC(reqAMFObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);

									stream.startVideoPacket();
									for (Iterator iterator = chunks_lst.iterator(); iterator.hasNext();)
									{
										AMFObjChunk amfChunk = (AMFObjChunk)iterator.next();
										stream.addVideoData(amfChunk.buffer, amfChunk.offset, amfChunk.len);
									}
								}
								else if ((type == 18) || (type==15))
								{
									stream.setDataType(type);
									stream.setDataSize(size);
									stream.setDataTC(reqAMFObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									
									stream.startDataPacket();
									for (Iterator iterator = chunks_lst.iterator(); iterator.hasNext();)
									{
										AMFObjChunk amfChunk = (AMFObjChunk)iterator.next();
										stream.addDataData(amfChunk.buffer, amfChunk.offset, amfChunk.len);
									}
								}

								// record mediain continuously
								int dataLen = size + headerSize + (size / receiveChunkSize);

								client.incrementMediaInBytes(dataLen);
								stream.incrementMediaInBytes(dataLen);
							}
							else
							{
								curSrc = -1;
							}

						}

						// Data types 18 and 15 pass this test as well as the stream branch, so
						// they also become request functions below.
						if ((type != 8) && (type != 9)) // ignore audio and video messages
						{
							// A new incoming chunk size read from the first chunk. It applies to
							// the chunks that follow in this same call and in later calls.
							if (type == 1) // AMF_TYPE_ID_SERVER_RECEIVE_CHUNK_SIZE
							{
								if (subChunk != null)
									receiveChunkSize = BufferUtils.byteArrayToInt(subChunk.buffer, subChunk.offset); // max chunk size coming in

								client.setReceiveChunkSize(receiveChunkSize);
							}
							else if (type == 3) // AMF_TYPE_ID_BYTES_READ
							{
								int bytesRead = 0;
								if (subChunk != null)
									bytesRead = BufferUtils.byteArrayToInt(subChunk.buffer, subChunk.offset); // number of bytes read
							}
							else if (type == 4) // AMF_TYPE_ID_CONTROL
							{
								int msgType = 0;
								if (subChunk != null)
									msgType = BufferUtils.byteArrayToInt(subChunk.buffer, subChunk.offset, 2);

								// Subtype 3 carries a 4-byte stream number at offset 2 and a
								// 4-byte buffer length at offset 6.
								if (msgType == 3)
								{
									// set buffer length
									int streamNumber = 0;
									int bufferLen = 0;

									if (subChunk != null)
									{
										streamNumber = BufferUtils.byteArrayToInt(subChunk.buffer, subChunk.offset + 2, 4); // client stream number
										bufferLen = BufferUtils.byteArrayToInt(subChunk.buffer, subChunk.offset + 6, 4); // bufferlen 3000 = 3seconds
									}

									// Stream 0 sets the client-wide buffer time. Any other stream
									// gets a synthetic type 20 function, built from four AMF items
									// and run at once through flushFunction.
									if (streamNumber == 0)
									{
										// this is the buffer len
										client.setBufferTime(bufferLen);
									}
									else
									{
										// pass the buffer length for this stream on as a function call
										AMFDataList amfdata = new AMFDataList();
										amfdata.add(new AMFDataItem(Base64.lastIndexOf(46 - 4, "")));
										amfdata.add(new AMFDataItem(0.0));
										amfdata.add(new AMFDataItem());
										amfdata.add(new AMFDataItem((double) bufferLen));
										byte[] serData = amfdata.serialize();

										RequestFunction fcn = new RequestFunction();
										fcn.setSize(serData.length);
										fcn.setSrc(streamNumber);
										fcn.setType(20);
										fcn.setTimecode(reqAMFObj.getAbsTimecode());
										fcn.setWmsNumber(wmsNumber);
										fcn.addData(serData, 0, serData.length);

										partialFunctionsList.add(fcn);
										flushFunction(vhost, client, partialFunctionsList, fcn);
									}
								}
								else if (msgType == 6) // AMF_TYPE_ID_PING
								{
									int pingval = 0;

									if (subChunk != null)
										pingval = BufferUtils.byteArrayToInt(subChunk.buffer, subChunk.offset + 2, 4);

									// pong
									byte[] bPong = new byte[]{};
									// The ping reply is queued on the client's response functions
									// rather than written here.
									ResponseFunction f = new ResponseFunction(client);
									f.addBytes(bPong);
									client.getRespFunctions().add(f);
								}
								else if (msgType == 7) // AMF_TYPE_ID_PONG
								{
									// received pong exchange back

									int pingval = 0;
									if (subChunk != null)
										pingval = BufferUtils.byteArrayToInt(subChunk.buffer, subChunk.offset + 2, 4);

									// A pong result is passed back to the client.
									client.handlePingResult(pingval, true);
								}
							}
							else if ((type == 20) // AMF0 Command
								  || (type == 17) // AMF3 Command
								  || (type == 18) // AMF0 Data
								  || (type == 15) // AMF3 Data
								  || (type == 19) // Shared Object
								  || (type == 16)) // AMF3 Shared Object
							{
								Integer key = new Integer(wmsNumber);

								// check if this cid is in the list
								RequestFunction partialFcn = (RequestFunction)partialModules.get(key);

								// A command or data message of size 0 or less is logged with the
								// first chunk's bytes, and the connection is killed.
								if (reqAMFObj.getSize() <= 0)
								{
									String flashString = client.getFlashVer();
									if (flashString == null)
										flashString = JSON.getChars("", -7 - 6);

									String hexDump = "";
									int dumpLen = 0;
									if (startIndex >= 0 && subChunk != null)
										hexDump = BufferUtils.encodeHexString(subChunk.buffer, subChunk.offset, subChunk.len);

									String errString = JSON.getChars("", -40 - -10) + client.getClientId() + "" + flashString
											+ JSON.getChars("", 55 * 39)
											+ type + Base64.lastIndexOf(47 * 45, "") + reqAMFObj.getSize() + ""
											+ hexDump;
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(errString);
									if (!errored)
										errored = true;
									killConnection(vhost, client);
								}

								// A new function is started when none is pending for this chunk id
								// or the pending one is already complete. Otherwise the chunks are
								// appended to the pending one.
								boolean partialAdded = (partialFcn == null);
								if (!partialAdded)
									partialAdded = !partialFcn.isPartial();

								if (partialAdded)
								{
									partialFcn = new RequestFunction();
									partialFcn.setSize(reqAMFObj.getSize());
									partialFcn.setSrc(reqAMFObj.getSrc());
									partialFcn.setType(type);
									partialFcn.setTimecode(reqAMFObj.getAbsTimecode());
									partialFcn.setWmsNumber(wmsNumber);
									partialFcn.setHeaderSize(headerSize);

									partialModules.put(key, partialFcn);

									// Only functions with a positive size join the list that is
									// stored back on the client.
									if (reqAMFObj.getSize() > 0)
										partialFunctionsList.add(partialFcn);
								}

								if (partialFcn != null)
								{
									for (Iterator iterator = chunks_lst.iterator(); iterator.hasNext();)
									{
										AMFObjChunk amfChunk = (AMFObjChunk)iterator.next();
										partialFcn.addData(amfChunk.buffer, amfChunk.offset, amfChunk.len);
									}

									if (byteContainerFull)
										partialModules.remove(key);

									// flushFunction runs the function only once it has all its
									// bytes. Otherwise it is left in the list.
									flushFunction(vhost, client, partialFunctionsList, partialFcn);
								}
								else
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(827 / 175, ""));

									if (!errored)
										errored = true;
								}
							}
						}

					}

					// move over by this many bytes
					index += chunkLen;

					if (index >= myDataLen)
						break;

				}

				// Unparsed bytes remain, either a header or a cut-off payload. They are saved with
				// the missing count and any continuing chunk id for the next call.
				if (index < myDataLen)
				{
					client.setLeftOverData(myData, index, myDataLen - index, preReadBytes, leftOverCID);
				}
				else
				{
					// Everything was consumed but a message body continues, so only its chunk id
					// is saved.
					if (leftOverCID >= 0)
						client.setLeftOverData(null, 0, 0, 0, leftOverCID);
				}

			}

			// clean up dead entries and store in partialFunctions
			for(Iterator iterator = partialFunctionsList.iterator(); iterator.hasNext();)
			{
				RequestFunction partialFunction = (RequestFunction)iterator.next();
				if (partialFunction.isPartial())
				{
					client.addPartialFunction(new Integer(partialFunction.getWmsNumber()), partialFunction);
					iterator.remove();
				}
			}


		}
		catch (Exception e)
		{
			// Any failure ends processing for this buffer after logging. Left-over and partial
			// state saved before the failure stays on the client.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(8 - 34, ""), e);
			return;
		}
		finally
		{
			// The buffer is released on every path, including the early return.
			dataBuffer.release();
		}
	}
}
