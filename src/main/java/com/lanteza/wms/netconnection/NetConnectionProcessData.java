/*
 * Reassembles incoming message chunks from a connection's raw receive bytes into complete messages
 * and dispatches them. processNextRequest puts any bytes left from the previous call in front of
 * the new ones. It then loops over headers: for protocol 4 the WOWZ session parses and handles
 * each header, otherwise a chunk header of 1, 4, 8 or 12 bytes is decoded. Per-chunk-id state
 * lives in AMFObj entries of the connection's reqAMFObjs list, which gather payload until the
 * declared size is reached. Complete media payloads go to a media stream, control types change the
 * chunk size or answer pings, and command-like types become RequestFunctions handed to
 * NetConnectionProcessFunctions; unparsed bytes and partial functions are stored back on the
 * connection for the next call.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	/**
	 * Logs, then closes the connection; an exception from close is logged rather than thrown, so
	 * the caller's parse loop can still break out normally.
	 */
	private static void closeConnection(INetConnection netConnection)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.getChars("", 79 + 5) + netConnection.getClientId());
		if (netConnection != null)
		{
			try
			{
				netConnection.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.getChars("", 49 - 46), e);
			}
		}
	}

	/**
	 * rawasize is the count of new bytes, taken from the end of inBufOrig (limit minus rawasize).
	 * Partial functions carried over from the previous call are added to functions first, and any
	 * still partial at the end are moved back to the connection. Exceptions are logged, not
	 * thrown, and the buffer is released in every case.
	 */
	public static void processNextRequest(INetConnection netConnection, ByteBuffer inBufOrig, int moreraw, int rawasize, List functions)
	{
		try
		{
			int readFrom = 0;
			int readLen;
			byte leftOverData[] = null;
			int leftOverCID = -1;
			
			{
				// Leftover state is read and cleared together; it survives to the next call only
				// if it is set again at the end.
				leftOverData = netConnection.getLeftOverData();
				leftOverCID = netConnection.getLeftOverCID();
				netConnection.clearLeftOverData();
				if (leftOverData != null)
				{
					// With 10 leftover bytes and rawasize 50, a 60-byte array holds the old bytes
					// first and then the new ones, so parsing runs from index 0 to readLen 60.
					readLen = leftOverData.length + rawasize;
					byte dataBuffer[] = new byte[readLen];
					System.arraycopy(leftOverData, 0, dataBuffer, 0, leftOverData.length);
					inBufOrig.position(inBufOrig.limit() - rawasize);
					inBufOrig.get(dataBuffer, leftOverData.length, rawasize);
					leftOverData = dataBuffer;
				}
				else
				{
					readLen = rawasize;
					byte dataBuffer[] = null;
					
					try
					{
						// With no leftover, the backing array is parsed in place: readFrom is
						// where the new bytes start and readLen becomes an absolute end index,
						// e.g. limit 100 and rawasize 40 give readFrom 60 and readLen 100. If
						// array() throws, dataBuffer stays null.
						dataBuffer = inBufOrig.array();
						readFrom = inBufOrig.limit() - rawasize;
						readLen = readFrom + readLen;		
					}
					catch (Exception e)
					{
						// no accessible backing array, the data is copied below
					}
					
					// The copy starts at index 0, so readFrom stays 0 and readLen stays rawasize.
					if (dataBuffer == null)
					{
						dataBuffer = new byte[rawasize];
						inBufOrig.position(inBufOrig.limit() - rawasize);
						inBufOrig.get(dataBuffer);
					}
					leftOverData = dataBuffer;
				}
			}
							
			// totalSize is the absolute parse cursor into leftOverData, and leftSize is the count
			// of unparsed bytes after it.
			int totalSize = readFrom;

			int leftSize = readLen - totalSize;

			// pfuncs maps chunk id to the function being assembled; restored partial functions are
			// also put back into functions so the final sweep can return them if still partial.
			Map<Integer, RequestFunction> pfuncs = new HashMap();
			Map pout = netConnection.getPartialFunctions();
			Iterator<Integer> piter = pout.keySet().iterator();
			while (piter.hasNext())
			{
				Integer pnum = piter.next();
				pfuncs.put(pnum, (RequestFunction) pout.get(pnum));
				functions.add(pout.get(pnum));
			}
			netConnection.clearPartialFunctions();

			List reqAMFObjs = netConnection.getReqAMFObjs();

			MediaStreamMap mediaStreams = netConnection.getStreams();

			int receiveChunkSize = netConnection.getReceiveChunkSize();

			IMediaStream lastStream = null;
			int lastStreamSrc = -1;
			AMFObj amfObj = null;
			int inCID = -1;

			int logOverError = -1;
			int protocol = netConnection.getProtocol();

			WOWZSession wowzSession = netConnection.getWowzSession();

			// Each pass parses one header plus at most one piece of payload; every exit for
			// missing data resets totalSize to tmpCurPos, so the incomplete header stays in the
			// leftover bytes and is parsed again next call.
			while (true)
			{

				int tmpCurPos = totalSize;

				int cid = -1;

				int amfsize = 0;
				int amftype = 0;
				int amfsrc = 0;
				int inSize = 0;

				// WOWZ protocol
				if (protocol == 4)
				{
					WOWZHeader wowzHeader = null;
					// A stored leftOverCID means the previous call stopped inside a WOWZ message
					// body, so the bytes continue that body with no header in front.
					if (leftOverCID >= 0)
					{
						cid = leftOverCID;
						leftOverCID = -1;
					}
					else
					{
						wowzHeader = wowzSession.parseHeader(leftOverData, totalSize, leftSize);
						if (wowzHeader == null)
						{
							totalSize = tmpCurPos;
							break;
						}

						int inHdrSize = wowzSession.getHeaderSize(wowzHeader.flags);
						
						// At most 512 bytes of a message must be present before it is handled, and
						// the handlers see at most that many bytes.
						int tmpSize = Math.min(wowzHeader.size, 512);
						if (totalSize + inHdrSize + tmpSize > readLen)
						{
							totalSize = tmpCurPos;
							break;
						}

						totalSize += inHdrSize;

						WOWZProtocolMsgResponse wowzResponse = wowzSession.handleMessage(wowzHeader, leftOverData, totalSize, Math.min(wowzHeader.size, 512));
						// Action 2 means failure: the connection is closed and parsing stops.
						if (wowzResponse.action == 2)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.getChars("", 20 + 20) + wowzResponse.description);
							closeConnection(netConnection);
							break;
						}

						// Protocol messages are handled by the session and skipped without
						// touching any AMFObj, then the loop moves on to the next header.
						if (wowzHeader.isProtocol)
						{
							wowzResponse = wowzSession.handleProtocolMessage(wowzHeader, leftOverData, totalSize, Math.min(wowzHeader.size, 512));
							if (wowzResponse.action == 2)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.lastIndexOf(847/186, "") + wowzResponse.description);
								closeConnection(netConnection);
								break;
							}
							totalSize += Math.min(wowzHeader.size, 512);
							leftSize = readLen - totalSize;
							continue;
						}
						else
						{
							cid = wowzHeader.cid;
						}
					}

					// The AMFObj is looked up only when the chunk id changes. The list is padded
					// with nulls up to cid so it can be indexed directly; e.g. cid 5 on a
					// 3-element list adds 3 nulls and then sets index 5.
					if (inCID != cid)
					{
						amfObj = (cid < reqAMFObjs.size()) ? (AMFObj) reqAMFObjs.get(cid) : null;
						if (amfObj == null)
						{
							amfObj = new AMFObj(cid, netConnection.getObjectEncoding());
							while (reqAMFObjs.size() <= cid)
								reqAMFObjs.add(null);
							reqAMFObjs.set(cid, amfObj);
						}
						inCID = cid;
					}

					// A new header resets size, type and source, updates the timecode (set as
					// absolute or added as a delta) and drops any partial payload; a headerless
					// continuation skips all of this.
					if (wowzHeader != null)
					{
						amfObj.setSize(wowzHeader.size);
						amfObj.setType(wowzHeader.type);
						amfObj.setSrc(wowzHeader.src);
						if (wowzHeader.isTimecodeAbs)
							amfObj.setAbsTimecodeLong(wowzHeader.timecode);
						else
							amfObj.incAbsTimecode(wowzHeader.timecode);
						amfObj.clearByteContainer();
					}
					
					amfsrc = amfObj.getSrc();
					amftype = amfObj.getType();
					
					// inSize is what remains of the declared size; a negative value is logged,
					// closes the connection and stops parsing.
					inSize = amfObj.getSize() - amfObj.getByteContainerLevel();
					if (inSize < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.getChars("", 19 * 17) + inSize);
						if (logOverError < 0)
						{
							closeConnection(netConnection);
							logOverError = 1;
							break;
						}
						inSize = 0;
					}

					// If the body runs past the received data, only the bytes present are consumed
					// and the chunk id is kept, so the next call continues the body without a
					// header.
					if (inSize > readLen - totalSize)
					{
						inSize = readLen - totalSize;
						leftOverCID = cid;
					}
				}
				else
				{
					int inHdrSize = 1;
					
					// The top two bits of the first byte choose the header length: 0x00 gives 12,
					// 0x40 gives 8, 0x80 gives 4 and 0xC0 gives 1 (the byte alone).
					switch ((int) (leftOverData[totalSize] & 0xC0))
					{
						case 0x00:
						{
							inHdrSize = 12;
							break;
						}
						case 0x40:
						{
							inHdrSize = 8;
							break;
						}
						case 0x80:
						{
							inHdrSize = 4;
							break;
						}
						case 0xC0:
						{
							inHdrSize = 1;
							break;
						}
						default:
						{
							String byteStr = Integer.toHexString(0xFF & leftOverData[totalSize]);
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.getChars("", 52 - 8) + byteStr + Base64.lastIndexOf(5 - -31, "") + totalSize);
							if (logOverError < 0)
							{
								closeConnection(netConnection);
								logOverError = 1;
							}
							break;
						}
					}
					int inCIDLen = 0;
					// The low six bits are the chunk id; the values 0 and 1 mean one or two more
					// id bytes follow, whose value is offset by 64. Afterwards totalSize points at
					// the last id byte, and the shared increment below steps past it.
					cid = leftOverData[totalSize] & 0x3F;
					if (cid <= 1)
					{
						totalSize++;
						inCIDLen += cid + 1;
						if (totalSize + inCIDLen > readLen)
						{
							totalSize = tmpCurPos;
							break;
						}
						cid = BufferUtils.byteArrayToInt(leftOverData, totalSize, inCIDLen, true) + 64;
						totalSize += inCIDLen - 1;
					}
					
					if (inCID != cid)
					{
						amfObj = (cid < reqAMFObjs.size()) ? (AMFObj) reqAMFObjs.get(cid) : null;
						if (amfObj == null)
						{
							amfObj = new AMFObj(cid, netConnection.getObjectEncoding());
							while (reqAMFObjs.size() <= cid)
								reqAMFObjs.add(null);
							reqAMFObjs.set(cid, amfObj);
						}
						inCID = cid;
					}

					// If the rest of the header has not arrived, the loop stops and keeps these
					// bytes as leftover.
					if (totalSize + inHdrSize + inCIDLen > readLen)
					{
						totalSize = tmpCurPos;
						break;
					}
	
					totalSize++;
	
					long ch = -1;
					// 4-, 8- and 12-byte headers carry a 3-byte timestamp; the value 0xFFFFFF
					// flags a 4-byte extended timestamp after the header.
					if (inHdrSize >= 4)
					{
						ch = BufferUtils.byteArrayToInt(leftOverData, totalSize, 3, false);
						amfObj.setLongTimecode(ch == 0xFFFFFFl);
						totalSize += 3;
					}
					
					// 8- and 12-byte headers add a 3-byte message length and a 1-byte type;
					// 12-byte headers also add a 4-byte source.
					if (inHdrSize >= 8)
					{
						amfsize = BufferUtils.byteArrayToInt(leftOverData, totalSize, 3, false);
						totalSize += 3;
						amfObj.setSize(amfsize);
						amftype = 0xFF & leftOverData[totalSize];
						amfObj.setType(amftype);
						totalSize++;
					}
					
					if (inHdrSize == 12)
					{
						amfsrc = BufferUtils.byteArrayToInt(leftOverData, totalSize, 4, true);
						totalSize += 4;
						amfObj.setSrc(amfsrc);
					}
	
					// The long-timecode flag is cleared only when a message completes, so
					// continuation chunks of such a message also read the 4 extra bytes, with
					// their own bounds check.
					if (amfObj.isLongTimecode())
					{
						if (totalSize + 4 > readLen)
						{
							totalSize = tmpCurPos;
							break;
						}
						ch = BufferUtils.byteArrayToLong(leftOverData, totalSize, 4, false);
						amfObj.setTimecode(ch);
						totalSize += 4;
					}

					amfsrc = amfObj.getSrc();
					amftype = amfObj.getType();
					
					inSize = receiveChunkSize;
					// Only headers that carry a timestamp start a new message; 1-byte headers
					// continue the payload already being gathered.
					if (inHdrSize >= 4)
						amfObj.clearByteContainer();
	
					inSize = amfObj.getSize() - amfObj.getByteContainerLevel();
					if (inSize < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.getChars("", -49 - -26) + inSize);
						if (logOverError < 0)
						{
							closeConnection(netConnection);
							logOverError = 1;
							break;
						}
						inSize = 0;
					}

					// A chunk holds at most receiveChunkSize bytes; e.g. a 300-byte message with
					// chunk size 128 arrives as pieces of 128, 128 and 44 bytes.
					if (inSize > receiveChunkSize)
						inSize = receiveChunkSize;
	
					// check if have data
					if (totalSize + inSize > readLen)
					{
						totalSize = tmpCurPos;
						break;
					}
	
					// set up the timecode
					if (ch == -1)
					{
						// For 1-byte headers ch stays -1 and the stored timecode is reused; for 4-
						// and 8-byte headers the 3-byte value is stored as the new delta.
						ch = amfObj.getTimecode();
					}
					else if (inHdrSize < 12 && !amfObj.isLongTimecode())
					{
						amfObj.setTimecode(ch);
					}
	
					String tString = "";
					
					// The absolute timecode changes once per message, on its first chunk: extended
					// values are set as absolute, 12-byte headers give a 24-bit absolute value,
					// and shorter headers add their delta.
					if (amfObj.isByteContainerEmpty())
					{
						long absTCin = amfObj.getAbsTimecode();
						if (amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(ch);
							tString = JSON.getChars("", 900 / 204);
						}
						else if (inHdrSize == 12)
						{
							long absTCPow = absTCin & ~0xFFFFFFL;
							long absTCLow = absTCin & 0xFFFFFFL;
							// the 24-bit timecode wrapped around: keep the upper part of the absolute timecode
							if (absTCPow > 0 && absTCLow <= 250 && ch >= 16776966L)
							{
								// With an upper part of 16777216, a lower part of 100 and ch
								// 16777200, the result is 16777216 + 16777200 − 16777216 =
								// 16777200, which places the value in the previous 24-bit window
								// instead of jumping forward.
								absTCin = absTCPow + ch - 0x1000000L;
								amfObj.setAbsTimecodeLong(absTCin);
								tString = Base64.lastIndexOf(41 + 107, "");
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.lastIndexOf(125-115, "") + absTCPow + JSON.getChars("", -47 - -42) + absTCLow + JSON.getChars("", 27 * 9) + ch + JSON.getChars("", -60 - 60) + absTCin);
							}
							else
							{
								amfObj.setAbsTimecodeShort(ch);
								// If no absolute timecode was set before, this value also becomes
								// the stored timecode.
								if (absTCin == 0)
									amfObj.setTimecode(ch);
								tString = JSON.getChars("", 63 * 25);
							}
						}
						else
						{
							amfObj.incAbsTimecode(ch);
							tString = Base64.lastIndexOf(-4-13, "");
						}
					}
				}
				
				List<AMFObjChunk> chunks = null;
				AMFObjChunk chunk = null;
				// The piece is appended and the fill level advanced; the message counts as
				// complete once the container reports full.
				amfObj.addChunk(leftOverData, totalSize, inSize);
				amfObj.incByteContainerLevel(inSize);
				
				// if we have the whold message
				boolean parseIt = amfObj.isByteContainerFull();
				if (parseIt)
				{	
					// chunk keeps the first piece, from which the control messages below read
					// their fields.
					chunks = amfObj.getChunks();
					if (chunks.size() > 0)
						chunk = chunks.get(0);

					// reset
					amfObj.clearByteContainer();
					// re-arm
					amfObj.setLongTimecode(false);
				}
				
				if (parseIt)
				{
					// media packet: audio (8), video (9) or data (18, 15)
					if ((amftype == 8 || amftype == 9 || amftype == 18 || amftype == 15) && amfsrc > 0)
					{
						if (amfsrc != lastStreamSrc)
						{
							IMediaStream s = ((NetConnection) netConnection).getTargetStream();
							lastStream = (s != null) ? s : mediaStreams.getStream(netConnection, amfsrc);
						}

						if (lastStream != null)
						{
							lastStreamSrc = amfsrc;

							int amfTSize = amfObj.getSize();

							// Each media kind gets its size and absolute timecode before its start
							// call; then every piece is appended in arrival order and counted as
							// incoming media bytes.
							if (amftype == 8)
							{
								lastStream.setAudioSize(amfTSize);
								lastStream.setAudioTC(amfObj.getAbsTimecode());
								lastStream.startAudioPacket();
								Iterator<AMFObjChunk> citer = chunks.iterator();
								while (citer.hasNext())
								{
									chunk = citer.next();
									lastStream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection) netConnection).incrementMediaInBytes(chunk.len);
								}
							}
							else if (amftype == 9)
							{
								lastStream.setVideoSize(amfTSize);
								lastStream.setVideoTC(amfObj.getAbsTimecode());
								lastStream.startVideoPacket();
								Iterator<AMFObjChunk> citer = chunks.iterator();
								while (citer.hasNext())
								{
									chunk = citer.next();
									lastStream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection) netConnection).incrementMediaInBytes(chunk.len);
								}
							}
							else if (amftype == 18 || amftype == 15)
							{
								lastStream.setDataType(amftype);
								lastStream.setDataSize(amfTSize);
								lastStream.setDataTC(amfObj.getAbsTimecode());
								lastStream.startDataPacket();
								Iterator<AMFObjChunk> citer = chunks.iterator();
								while (citer.hasNext())
								{
									chunk = citer.next();
									lastStream.addDataData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection) netConnection).incrementMediaInBytes(chunk.len);
								}
							}
						}
						else
						{
							// Resetting the source here makes the next media message repeat the
							// lookup.
							lastStreamSrc = -1;
						}
					}
					
					// Types 18 and 15 take this path too, so data messages reach both the stream
					// and the function path.
					if (amftype != 8 && amftype != 9)
					{
						// ignore sequence number
						if (amftype == 3)
						{
							int vInt = 0;
							if (chunk != null)
								vInt = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
						}
						else if (amftype == 1)
						{
							// The new chunk size applies at once to later chunks in this same
							// buffer, and is stored on the connection for later calls.
							if (chunk != null)
								receiveChunkSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
							netConnection.setReceiveChunkSize(receiveChunkSize);
							WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.lastIndexOf(1050/211, "") + receiveChunkSize);
						}
						else if (amftype == 4)
						{
							int pingType = 0;
							if (chunk != null)
							{
								// The first two bytes give the ping kind; kind 3 has a 4-byte
								// stream id at offset 2 and a 4-byte value at offset 6.
								pingType = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset, 2);
							}
							if (pingType == 3)
							{
								int pingStreamId = 0;
								int pingTimestamp = 0;
								if (chunk != null)
								{
									pingStreamId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 2, 4);
									pingTimestamp = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 6, 4);
								}

								// The reply is a type-20 function built from a serialized
								// four-item list and processed at once rather than queued in
								// functions.
								AMFDataList pingWrite = new AMFDataList();
								pingWrite.add(new AMFDataItem(Base64.lastIndexOf(11*45, "")));
								pingWrite.add(new AMFDataItem(0.0)); 
								pingWrite.add(new AMFDataItem());
								pingWrite.add(new AMFDataItem((double) pingTimestamp));

								byte[] pingWriteData = pingWrite.serialize();

								RequestFunction pingFunction = new RequestFunction();
								pingFunction.setSize(pingWriteData.length);
								pingFunction.setSrc(pingStreamId);
								pingFunction.setType(20);
								pingFunction.setTimecode(amfObj.getAbsTimecode());
								pingFunction.setWmsNumber(cid);
								pingFunction.addData(pingWriteData, 0, pingWriteData.length);

								List<RequestFunction> pingGroupFunction = new ArrayList<RequestFunction>();
								pingGroupFunction.add(pingFunction);
								NetConnectionProcessFunctions.processFunctions(netConnection, pingGroupFunction);
							}
							else if (pingType == 6)
							{

								int pingTimestamp = 0;
								if (chunk != null)
									pingTimestamp = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 2, 4);

								byte chunkData[] = new byte[] {};

								// Kind 6 queues a response with an empty payload on the
								// connection.
								ResponseFunction respFunction = new ResponseFunction(netConnection);
								respFunction.addBytes(chunkData);
								netConnection.getRespFunctions().add(respFunction);
							}
							else if (pingType == 7)
							{
								int pingTimestamp = 0;
								if (chunk != null)
									pingTimestamp = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 2, 4);

								// Kind 7 passes the 4-byte value at offset 2 to handlePingResult.
								netConnection.handlePingResult(pingTimestamp, true);
							}
						}
						else if (amftype == 20 || amftype == 17 || amftype == 18 || amftype == 15 || amftype == 19 || amftype == 16)
						{
							// A RequestFunction is kept per chunk id; a new one is made when none
							// exists or the current one is no longer partial.
							RequestFunction f = (RequestFunction) pfuncs.get(new Integer(cid));
	
							// A non-positive size is logged, closes the connection and stops
							// parsing.
							if (amfObj.getSize() <= 0)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.getChars("", 55 * 27) + amftype + JSON.getChars("", 55 - 62) + amfObj.getSize());
								if (logOverError < 0)
								{
									closeConnection(netConnection);
									logOverError = 1;
									break;
								}
							}

							boolean addf = (f == null);
							if (!addf)
							{
								addf = !f.isPartial();
							}
	
							if (addf)
							{
	
								f = new RequestFunction();
								f.setSize(amfObj.getSize());
								f.setSrc(amfObj.getSrc());
								f.setType(amftype);
								f.setTimecode(amfObj.getAbsTimecode());
								f.setWmsNumber(cid);
								
								pfuncs.put(new Integer(cid), f);
								// Only functions with a positive size are queued in functions.
								if (amfObj.getSize() > 0)
									functions.add(f);
							}
	
							if (f != null)
							{
								Iterator<AMFObjChunk> citer = chunks.iterator();
								while (citer.hasNext())
								{
									chunk = citer.next();
									f.addData(chunk.buffer, chunk.offset, chunk.len);
								}
	
								// parseIt is always true inside this block, so each function is
								// processed at once and then removed from both functions and
								// pfuncs.
								if (parseIt)
								{
									List<RequestFunction> tFuncs = new ArrayList<RequestFunction>();
									tFuncs.add(f);
									NetConnectionProcessFunctions.processFunctions(netConnection, tFuncs);
									functions.remove(f);
									pfuncs.remove(new Integer(cid));
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.lastIndexOf(38 + 93, ""));
							}
	
						}
					}
				}
					
				// The cursor moves past the payload; the loop ends once it reaches readLen.
				totalSize += inSize;
				leftSize = readLen - totalSize;

				if (totalSize >= readLen)
					break;
			}
			
			// Unparsed bytes from totalSize onward are saved with leftOverCID; if all bytes were
			// consumed but a WOWZ body is unfinished, only its chunk id is saved.
			if (totalSize < readLen)
			{
				netConnection.setLeftOverData(leftOverData, totalSize, readLen - totalSize, leftOverCID);
			}
			else if (leftOverCID >= 0)
			{
				netConnection.setLeftOverData(null, 0, 0, leftOverCID);
			}


			// Functions still partial move back to the connection, keyed by chunk id, and leave
			// functions, so the caller sees only finished ones; the next call restores them.
			Iterator riter = functions.iterator();
			while (riter.hasNext())
			{
				RequestFunction tRequestFunction = (RequestFunction) riter.next();
				if (tRequestFunction.isPartial())
				{
					netConnection.addPartialFunction(new Integer(tRequestFunction.getWmsNumber()), tRequestFunction);
					riter.remove();
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.lastIndexOf(18+98, ""), e);
		}
		finally
		{
			// This runs on every path, including breaks out of the loop and caught exceptions.
			inBufOrig.release();
		}

	}
}
