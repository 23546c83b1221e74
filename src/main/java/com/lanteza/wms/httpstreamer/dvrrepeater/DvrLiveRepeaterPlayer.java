/*
 * Streams a live DVR repeater feed to one client. Each call to play(out, ...) asks the stream's
 * DVR stream manager for repeater items. It serializes the items and writes them to the client's
 * output, either as RTMP chunks or as WOWZ packets. Between calls the class keeps its place with
 * nextSequence, lastPacketizerId and lastSendTime, and it reuses one work buffer sized to the
 * client's send chunk size. init must run before play, because play reads the names, app instance
 * and flags that init sets. The first play may lock repeater streams, and close releases that
 * lock.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> logClass = DvrLiveRepeaterPlayer.class;

	private boolean debugEnabled = false;
	private IMediaStream mediaStream = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;

	/**
	 * Sequence number of the next repeater item to ask for. It is -1 when there is no position
	 * yet, set to the last sent sequence plus one after each send, and reset to -1 whenever the
	 * packetizer id changes.
	 */
	private long nextSequence = -1;
	/**
	 * Scratch space for building RTMP headers, reused by every packetOutput call. checkWorkBuffer
	 * grows it but never shrinks it.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Packetizer id seen on the previous pass, or -1 before the first pass. A mismatch with the
	 * manager's current id restarts the feed from its initial items.
	 */
	private int lastPacketizerId = -1;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean containsLivePacketizer = false;
	private IApplicationInstance appInstance = null;
	/**
	 * Makes the stream lock happen once, on the first play call only.
	 */
	private boolean firstPlay = true;
	/**
	 * streamManagerWarning and encryptionWarning make each problem log once. A pass that passes
	 * the encryption check sets both back to true, so a later failure logs again.
	 */
	private boolean streamManagerWarning = true;
	private boolean encryptionWarning = true;
	/**
	 * Milliseconds of silence allowed before a heartbeat item is queued. Zero or a negative value
	 * turns heartbeats off.
	 */
	private int heartBeatTimeout = 4000;
	/**
	 * Stays -1 until the first batch is sent, so no heartbeat is queued before anything has gone
	 * out.
	 */
	private long lastSendTime = -1L;
	private String contextStr = "";

	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		// Reads the packetizer and repeater names from the stream, then two DVR properties,
		// keeping the field defaults when a property is absent.
		super.init(stream, streamMap);
		this.mediaStream = stream;
		liveStreamPacketizer = mediaStream.getLiveStreamPacketizer();
		liveStreamRepeater = mediaStream.getLiveStreamRepeater();

		appInstance = streamMap.getAppInstance();
		WMSProperties appProps = appInstance.getDvrProperties();
		heartBeatTimeout = appProps.getPropertyInt(JSON.getChars("", 614 / 125), heartBeatTimeout);
		debugEnabled = appProps.getPropertyBoolean(Base64.lastIndexOf(51 * 59, ""), debugEnabled);

		// Checks whether the app instance has a live stream packetizer under the repeater name.
		// Only then does the first play lock repeater streams.
		containsLivePacketizer = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		// Must run after appInstance and mediaStream are assigned, because buildContextStr reads
		// both.
		contextStr = buildContextStr();
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(49 * 39, ""), Base64.lastIndexOf(37 + 58, ""), getContextStr(), liveStreamPacketizer, liveStreamRepeater, containsLivePacketizer));
	}

	@Override
	public void close()
	{
		// Releases the locks taken in the first play before the base class closes the player.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Grows the work buffer only when it is missing or too small. For example, a request for 128
	 * and then 4096 allocates 4096, and a later request for 128 keeps the 4096 array. Old contents
	 * are not kept after a reallocation.
	 */
	protected void checkWorkBuffer(int neededSize)
	{
		// need to init or reinit work buffer
		boolean needWorkBuffer = false;
		if (workBuffer == null)
			needWorkBuffer = true;
		else if (workBuffer.length < neededSize)
			needWorkBuffer = true;

		// allocate a new work buffer
		if (needWorkBuffer)
			workBuffer = new byte[neededSize];
	}

	/**
	 * This overload sends nothing and reports zero.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj amfSrc, AMFObj amfDst, AMFObj amfSrcTmp, long[] serverByteCount)
	{
		return 0;
	}

	/**
	 * Does one pass: lock on the first call, look up the stream manager and its default store,
	 * check encryption, collect items, add a heartbeat if the feed has been quiet, then send. It
	 * returns the count from sendRepeaterHolders, or 0 when it returns early.
	 */
	public int play(OutputStream out, AMFObj amfSrc, AMFObj amfDst, AMFObj amfSrcTmp, long[] serverByteCount)
	{
		int packetCount = 0;

		if (firstPlay)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 94 + 118), Base64.lastIndexOf(1024 / 218, ""), getContextStr(), containsLivePacketizer));

			if (containsLivePacketizer)
			{
				String streamName = mediaStream.getName();
				String resolvedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String playerId = JSON.getChars("", 62 - -55);

				streamLock.lockRepeaterStreams(resolvedStreamName, appInstance, liveStreamPacketizer, liveStreamRepeater, playerId);
			}
			firstPlay = false;
		}

		// The chunk size is read on every pass, so the work buffer keeps up if the client's chunk
		// size changes.
		Client client = (Client) this.mediaStream.getClient();
		sendChunkSize = client.getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = mediaStream.getName();
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(this.appInstance, liveStreamPacketizer, streamName, true);
			if (streamManager == null)
			{
				if (streamManagerWarning)
				{
					streamManagerWarning = false;
				}
			}
			else
			{
				IDvrStreamStore streamStore = streamManager.getDefaultStreamingStore();
				// A missing store or one that cannot play yet sends nothing this pass. The warning
				// is logged once.
				if (streamStore == null || !streamStore.canPlay())
				{
					if (streamManagerWarning)
					{
						String msg = appInstance.getApplication().getName() + "" + appInstance.getName() + ""
								+ streamName;
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(451 / 79, ""), JSON.getChars("", 310 / 58), msg, streamStore));
						streamManagerWarning = false;
					}
				}
				else
				{
					String encryptedPassword = streamManager.getEncryptionRepeaterSharedSecret();
					String encryptorClass = streamManager.getApplicationInstance().getProperties().getPropertyStr(Base64.lastIndexOf(46 - -61, ""), null);
					String authFailDetail = LiveRepeaterKey.getServerGUID() + "" + streamManager.getContextStr();

					// block send with alert if encryption is needed but missing
					if (StringUtils.isEmpty(encryptedPassword) && streamStore.hasEncryption())
					{
						if (encryptionWarning)
						{
							String msg = appInstance.getApplication().getName() + "" + appInstance.getName() + ""
									+ streamName;
							WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 46 + 42), JSON.getChars("", 61 * 55), msg, JSON.getChars("", 57 + 105)));
							encryptionWarning = false;
						}
						return packetCount;
					}

					streamManagerWarning = true;
					encryptionWarning = true;

					List<DvrRepeaterHolder> repeaterItems = new ArrayList<DvrRepeaterHolder>();
					int currentPacketizerId = streamManager.getLiveStreamPacketizerId();
					// A new packetizer id starts over. The sequence is cleared and a repeater
					// message is queued ahead of the initial items. The message text differs when
					// a positive id was seen before (a restart) versus -1 or 0 (a first start).
					if (lastPacketizerId != currentPacketizerId)
					{
						if (debugEnabled)
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 3 * 25), JSON.getChars("", 979 / 168), mediaStream.getContextStr(), lastPacketizerId, currentPacketizerId));
						nextSequence = -1;
						DvrRepeaterHolder message = DvrRepeaterHolder.createRepeaterMessage(lastPacketizerId > 0 ? JSON.getChars("", 33 * 57) : JSON.getChars("", 483 / 85));
						repeaterItems.add(message);
						streamManager.getInitialRepeaterItems(repeaterItems);
					}
					else
						streamManager.getRepeaterItemsDvr(repeaterItems, nextSequence);

					lastPacketizerId = currentPacketizerId;

					// Example: with a 4000 ms timeout, a last send at 10000 and now at 14500, 4500
					// > 4000. If the manager is active, a heartbeat is added and fetched again
					// from nextSequence.
					if (heartBeatTimeout > 0 && repeaterItems.size() == 0 && lastSendTime > 0 && (System.currentTimeMillis() - lastSendTime) > heartBeatTimeout)
					{
						if (streamManager.isActive())
						{
							streamManager.addRepeaterHeartBeatItem();
							streamManager.getRepeaterItemsDvr(repeaterItems, nextSequence);
						}
					}

					int itemCount = repeaterItems.size();
					if (itemCount > 0)
					{
						packetCount += sendRepeaterHolders(repeaterItems, encryptedPassword, encryptorClass, authFailDetail, out, amfSrc, amfDst, amfSrcTmp, serverByteCount);
						// The next position is taken from the last item in the list, so the list
						// must be in ascending sequence order.
						nextSequence = repeaterItems.get(itemCount - 1).getSequence() + 1;
						// Updated only when items go out, so the heartbeat clock runs from the
						// last real send.
						lastSendTime = System.currentTimeMillis();
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure in the pass is logged with the context string, and the packet count so
			// far is returned.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(31 * 7, "") + getContextStr() + JSON.getChars("", -19 - 44), e);
		}

		return packetCount;
	}

	public boolean play(IMediaStream s)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each item with the shared secret, encryptor class and auth detail, then writes it
	 * through packetOutput. Items that serialize to null are skipped. An exception stops the rest
	 * of the list and is logged.
	 */
	private final int sendRepeaterHolders(List<DvrRepeaterHolder> sendItems, String encrypedSharedSecret, String encryptorClass, String authFailDetail, OutputStream out, AMFObj amfSrc, AMFObj amfDst,
			AMFObj amfSrcTmp, long[] serverByteCount)
	{
		int packetCount = 0;
		try
		{
			for (DvrRepeaterHolder sendItem : sendItems)
			{
				DvrRepeaterHolderSerialized serializedItem = sendItem.serialize(encrypedSharedSecret, encryptorClass, authFailDetail);
				if (serializedItem == null)
					continue;
				packetOutput(out, serializedItem.getHeader(), serializedItem.getHoffset(), serializedItem.getHlen(), serializedItem.getData(), serializedItem.getDoffset(),
						serializedItem.getDlen(), serializedItem.getTimecode(), serializedItem.getType(), amfDst, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 41 * 15) + getContextStr() + Base64.lastIndexOf(109 - 83, ""), e);
		}
		return packetCount;
	}

	/**
	 * Writes one message with header bytes followed by frame bytes on channel amfDst.getId(). The
	 * timecode is relative to the channel's last absolute timecode. WOWZ output goes in one framed
	 * packet; other protocols get RTMP chunks of at most thisChunkSize bytes. The amfDst state is
	 * updated so the next message can send a delta.
	 */
	public int packetOutput(OutputStream out, byte[] headerData, int headerDataOffset, int headerLen, byte[] frameData, int frameDataOffset, int frameLen, long timecode, int type, AMFObj amfDst,
			byte[] workBuffer, int thisChunkSize)
	{

		int packetCount = 0;
		try
		{
			int cid = amfDst.getId();
			int src = 1;
			int size = headerLen + frameLen;
			boolean isNew = amfDst.isNew();
			IFasterByteArrayWriteReference faterByteArrayOut = null;
			if (out instanceof IFasterByteArrayWriteReference)
				faterByteArrayOut = (IFasterByteArrayWriteReference) out;

			// a timecode that went backwards is sent as absolute
			if (!isNew && timecode < amfDst.getAbsTimecode())
				isNew = true;

			// Example: a previous absolute time of 1000 and a timecode of 1040 give a delta of 40.
			// A new or backwards timecode sends the full 1040.
			long timecodeTmp = isNew ? timecode : timecode - amfDst.getAbsTimecode();
			boolean isAbsTimecode = isNew;

			// Stored before writing, so the next call computes its delta from this message.
			amfDst.setAbsTimecodeLong(timecode);
			amfDst.setNew(false);

			boolean extendedTimecode = false;
			// the rtmp header carries only the low 24 bits of the timecode
			long headerTimecode = timecodeTmp & 0xFFFFFF;
			if (headerTimecode == 0xFFFFFF)
			{
				headerTimecode = 0;
			}

			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			// WOWZ protocol
			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
				// The WOWZ header carries the full timecode and size. The payload is written
				// unchunked between sendStart and sendStop.
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = cid;
				wowzHeader.timecode = timecodeTmp;
				wowzHeader.isTimecodeAbs = isAbsTimecode;
				wowzHeader.size = size;
				wowzHeader.type = type;
				wowzHeader.src = src;
				wowzHeader.updateFlags();

				// set amfDst byte counts and type
				amfDst.setSize(size);
				amfDst.setType(type);
				amfDst.setTimecode(isNew ? 0 : timecodeTmp);
				amfDst.setLastSentAbsTimecode(isAbsTimecode);
				amfDst.setSrc(src);

				packetCount += wowzSession.sendStart(out);
				packetCount += wowzSession.writeHeader(out, wowzHeader);

				if (size > 0)
				{
					if (faterByteArrayOut != null)
					{
						if (headerLen > 0)
							faterByteArrayOut.write(headerData, headerDataOffset, headerLen, true);
						if (frameLen > 0)
							faterByteArrayOut.write(frameData, frameDataOffset, frameLen, true);
					}
					else
					{
						if (headerLen > 0)
							out.write(headerData, headerDataOffset, headerLen);

						if (frameLen > 0)
							out.write(frameData, frameDataOffset, frameLen);
					}
					packetCount += size;
				}

				packetCount += wowzSession.sendStop(out);
			}
			else
			{
				// make a rtmp header
				int wc = 0;
				// 8-byte header: channel byte, 3 timecode bytes, 3 size bytes (big-endian) and 1
				// type byte. For example, size 300 = 0x00012C gives 0x00, 0x01, 0x2C.
				workBuffer[0] = (byte) (0xff & cid);
				if (headerTimecode >= 0xFFFFFF)
				{
					workBuffer[1] = (byte) (0xff);
					workBuffer[2] = (byte) (0xff);
					workBuffer[3] = (byte) (0xff);
					extendedTimecode = true;
				}
				else
				{
					workBuffer[1] = (byte) (0xff & (headerTimecode >> 16));
					workBuffer[2] = (byte) (0xff & (headerTimecode >> 8));
					workBuffer[3] = (byte) (0xff & (headerTimecode));
				}
				workBuffer[4] = (byte) (0xff & (size >> 16));
				workBuffer[5] = (byte) (0xff & (size >> 8));
				workBuffer[6] = (byte) (0xff & (size));
				workBuffer[7] = (byte) type;
				wc += 8;

				// set amfDst byte counts and type
				amfDst.setSize(size);
				amfDst.setType(type);
				amfDst.setTimecode(isNew ? 0 : timecodeTmp);

				// A 4-byte little-endian stream id is added, making a 12-byte header, only for
				// absolute timecodes or when the channel's src changes.
				if (isAbsTimecode || amfDst.getSrc() != src)
				{
					workBuffer[8] = (byte) (0xff & (src));
					workBuffer[9] = (byte) (0xff & (src >> 8));
					workBuffer[10] = (byte) (0xff & (src >> 16));
					workBuffer[11] = (byte) (0xff & (src >> 24));
					wc += 4;
					amfDst.setSrc(src);
				}
				amfDst.setLastSentAbsTimecode(isAbsTimecode);

				// tricky - channel ID can be 64 or greater. This can clobber the type size of the rtmp header
				// because it must reencoded onto n bytes where n is 1,2 or 3. If we are lucky we can repack
				// the type size fields to only include 7 bytes. If, however, we are unlucky we must move
				// those 7 bytes to the right so they properly follow the new channel ID bytes.
				if (cid >= 64)
				{
					// move header right if possible to rebuild header to the correct size	
					int cid_l = cid - 64;
					// Example: cid 70 gives cid_l 6, n = 2 and bytes 64, 6. Cid 400 gives cid_l
					// 336 = 0x150, so n = 3 and bytes 65, 0x50, 0x01.
					int n = (cid_l > 255) ? 3 : 2;
					byte[] cidHeader = new byte[n];
					if (wc < 12)
						cidHeader[0] = (byte) (64 + (n - 2));
					cidHeader[1] = (byte) ((cid_l) & 0xFF);
					if (n == 3)
						cidHeader[2] = (byte) (0xFF & ((cid_l) >> 8));

					if (faterByteArrayOut != null)
					{
						faterByteArrayOut.write(cidHeader, 0, n, true);

						// copy the header out of the shared work buffer
						byte[] tmpHeader = new byte[wc - 1];
						System.arraycopy(workBuffer, 1, tmpHeader, 0, wc - 1);
						faterByteArrayOut.write(tmpHeader, 0, tmpHeader.length, true);
					}
					else
					{
						out.write(cidHeader, 0, n);
						out.write(workBuffer, 1, wc - 1);
					}

					// this is how large the header is when its sent
					packetCount += wc + n - 1;
				}
				else
				{
					// fix flags for the header size
					if (wc < 12)
						workBuffer[0] |= (byte) 64;

					if (faterByteArrayOut != null)
					{
						// copy the header out of the shared work buffer
						byte[] tmpHeader = new byte[wc];
						System.arraycopy(workBuffer, 0, tmpHeader, 0, wc);
						faterByteArrayOut.write(tmpHeader, 0, tmpHeader.length, true);
					}
					else
					{
						out.write(workBuffer, 0, wc);
					}
					packetCount += wc;
				}

				// now we write out the extended timecode if we have it and we are all set					
				if (extendedTimecode)
				{
					workBuffer[0] = (byte) (0xff & (timecodeTmp >> 24));
					workBuffer[1] = (byte) (0xff & (timecodeTmp >> 16));
					workBuffer[2] = (byte) (0xff & (timecodeTmp >> 8));
					workBuffer[3] = (byte) (0xff & (timecodeTmp));

					if (faterByteArrayOut != null)
					{
						byte[] tmpHeader = new byte[4];
						System.arraycopy(workBuffer, 0, tmpHeader, 0, 4);
						faterByteArrayOut.write(tmpHeader, 0, tmpHeader.length, true);
					}
					else
					{
						out.write(workBuffer, 0, 4);
					}
					packetCount = 4;
				}

				// Payload chunking. Example: chunk size 128, header 5 and frame 300 (total 305).
				// The first chunk carries 5 header plus 123 frame bytes, the second 128 frame
				// bytes, the third 49. Each chunk after the first gets a continuation header.
				if (size > 0)
				{
					int totalLen = size;
					int headerSent = 0;
					int frameSent = 0;

					do
					{
						if ((headerSent + frameSent) > 0)
						{
							if (cid >= 64)
							{
								int cid_l = cid - 64;
								int n = (cid_l > 255) ? 3 : 2;
								// 192 (0xC0) marks a format-3 continuation header. Its low value 0
								// or 1 tells whether 1 or 2 channel-id bytes follow.
								workBuffer[0] = (byte) (192 + (n - 2));
								workBuffer[1] = (byte) ((cid_l) & 0xFF);

								if (n == 3)
									workBuffer[2] = (byte) (0xFF & ((cid_l) >> 8));

								if (faterByteArrayOut != null)
								{
									byte[] tmpHeader = new byte[n];
									System.arraycopy(workBuffer, 0, tmpHeader, 0, n);
									faterByteArrayOut.write(tmpHeader, 0, tmpHeader.length, true);
								}
								else
								{
									out.write(workBuffer, 0, n);
								}
								packetCount += n;
							}
							else
							{
								// For a small channel id, the continuation is one byte: the id
								// with both format bits set.
								workBuffer[0] = (byte) ((0xff & cid) | 0xC0);
								if (faterByteArrayOut != null)
								{
									byte[] tmpHeader = new byte[1];
									System.arraycopy(workBuffer, 0, tmpHeader, 0, 1);
									faterByteArrayOut.write(tmpHeader, 0, tmpHeader.length, true);
								}
								else
								{
									out.write(workBuffer, 0, 1);
								}
								packetCount++;
							}

							// repeat the extended timecode after each continuation header
							if (extendedTimecode)
							{
								workBuffer[0] = (byte) (0xff & (timecodeTmp >> 24));
								workBuffer[1] = (byte) (0xff & (timecodeTmp >> 16));
								workBuffer[2] = (byte) (0xff & (timecodeTmp >> 8));
								workBuffer[3] = (byte) (0xff & (timecodeTmp));

								if (faterByteArrayOut != null)
								{
									byte[] tmpHeader = new byte[4];
									System.arraycopy(workBuffer, 0, tmpHeader, 0, 4);
									faterByteArrayOut.write(tmpHeader, 0, tmpHeader.length, true);
								}
								else
								{
									out.write(workBuffer, 0, 4);
								}
								packetCount = 4;
							}
						}

						// The last chunk is cut to the bytes still unsent, so the loop ends
						// exactly at totalLen.
						int chunk = thisChunkSize;
						if (chunk > (totalLen - (headerSent + frameSent)))
							chunk = (totalLen - (headerSent + frameSent));

						if (chunk > 0)
						{
							// Header bytes always go before frame bytes. A single chunk may carry
							// the end of the header and the start of the frame.
							if (headerSent < headerLen)
							{
								int subChunk = chunk;
								if (subChunk > (headerLen - headerSent))
									subChunk = (headerLen - headerSent);

								if (faterByteArrayOut != null)
									faterByteArrayOut.write(headerData, headerDataOffset + headerSent, subChunk, true);
								else
									out.write(headerData, headerDataOffset + headerSent, subChunk);
								headerSent += subChunk;
								packetCount += subChunk;
								chunk -= subChunk;
							}

							if (chunk > 0 && frameSent < frameLen)
							{
								int subChunk = chunk;
								if (subChunk > (frameLen - frameSent))
									subChunk = (frameLen - frameSent);

								if (faterByteArrayOut != null)
									faterByteArrayOut.write(frameData, frameDataOffset + frameSent, subChunk, true);
								else
									out.write(frameData, frameDataOffset + frameSent, subChunk);
								frameSent += subChunk;
								packetCount += subChunk;
								chunk -= subChunk;
							}
						}
					}
					while ((headerSent + frameSent) < totalLen);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged with the context, and the count written so far is returned.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(535 / 151, "") + getContextStr() + JSON.getChars("", 34 - -50), e);
		}
		return packetCount;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	/**
	 * Joins the application name, instance name and stream name. Each part has its own try, so a
	 * failure in one still leaves the other. Without an app instance, only the stream name is
	 * used.
	 */
	private final String buildContextStr()
	{
		String contextStr = "";
		try
		{
			if (appInstance != null)
				contextStr = appInstance.getApplication().getName() + "" + appInstance.getName();
		}
		catch (Exception e)
		{
		}
		try
		{
			if (mediaStream != null)
				contextStr += "" + mediaStream.getName();
		}
		catch (Exception e)
		{
		}
		return contextStr;
	}
}
