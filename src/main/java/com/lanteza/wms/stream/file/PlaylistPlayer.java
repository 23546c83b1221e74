/*
 * Plays a list of media nodes into one stream's output, a slice at a time, pacing each slice by
 * how far the client lags behind. The caller invokes play(stream, ...) repeatedly. Each call takes
 * the node at nodeIndex, opens its reader, applies any queued stream switch, and runs the start,
 * seek or unpause step recorded on the cursor. It then writes packets up to a computed timecode
 * limit and moves to the next node when the reader reports the end. Control calls (seek, pause,
 * reset, shutdown, startPlay) change the cursor and node index while holding the stream's monitor;
 * the buffer time has its own lock. Every call that sends bytes records a PlaylistTracker, which
 * the client's write listener hands back later, so the next call can measure how much is still
 * undelivered and thin video or audio to catch up.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{
	/**
	 * One queued request to move playback to another stream, created by switchName and taken by
	 * the next play call; play reads only name and streamExt from it.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String streamPath = null;
		String streamExt = null;
		String queryStr = null;
		double playStart = 0.0;
		double playLen = 0.0;
		int playReset = 0;
		
		public PlaylistSwitch(String name,String streamPath,String streamExt,String queryStr,double playStart,double playLen,int playReset)
		{
			this.name = name;
			this.streamPath = streamPath;
			this.streamExt = streamExt;
			this.queryStr = queryStr;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}
		
		public String toString()
		{
			return Base64.lastIndexOf(30 - -57, "")+name+Base64.lastIndexOf(16 + 15, ""); 
		}
	}
	
	/**
	 * Values kept in the cursor's seek type; the start section of play picks the status message
	 * from them: a play start for NONE, a seek notice for SEEK, an unpause notice for UNPAUSE.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;
	
	public static final String DEFAULT_SEEKTARGETSTR = "";
	public static final String DEFAULT_SEEKVIDEOTARGETSTR = "";
	
	private Playlist playlist = null;
	private IMediaReader mediaReader = null;
	/**
	 * Playback position, timecodes and flags shared by play and the control methods; most changes
	 * to it happen while holding the stream's monitor.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * Index into playlist of the node being played; advanceNode moves it forward and puts it back
	 * on the last index once the list ends, and seekInternal may move it to any node.
	 */
	private int nodeIndex = 0;
	/**
	 * Set when the last node has ended or a zero-length node has finished; while it is true
	 * advanceNode does nothing, and a new start, reset or seek clears it.
	 */
	private boolean playlistDone = false;
	/**
	 * Scratch buffer passed to StreamUtils.directOutput; ensureChunkBuffer grows it to the current
	 * chunk size and it is never shrunk.
	 */
	private byte[] chunkBuffer = null;
	/**
	 * Header handed to StreamUtils.directOutput: index 0 is 8 when sent with the audio response
	 * object and 18 for metadata, index 1 the length of the data passed, index 2 the timecode cut
	 * to 32 bits.
	 */
	private int[] chunkHeader = null;
	/**
	 * Guards bufferTime on its own, so setBufferTime never waits for the stream's monitor held by
	 * play.
	 */
	private Object bufferLock = null;
	private int bufferTime = 0;
	/**
	 * Cleared by shutdown; play, length, size and updateLoggingValues check it before opening or
	 * writing and stop if it is false.
	 */
	private boolean running = true;
	/**
	 * Refreshed from the stream's player in startPlay; when false, play writes a fixed
	 * activeBufferTimeAlt past the last timecode instead of pacing by latency.
	 */
	private boolean throttled = true;
	/**
	 * True after a play start, seek or unpause status has gone out and no stop has followed;
	 * whichever path ends the node next sends the stop and clears it.
	 */
	private boolean playStopPending = false;
	private boolean fastPlayDisabled = false;
	
	/**
	 * Lag thresholds in milliseconds: a lag above Low, Mid or High sets the video filter to 3, 1
	 * or 0, and a lag above Critical also turns on the audio filter.
	 */
	private int maxWriteLatencyLow = 1000;
	private int maxWriteLatencyMid = 2000;
	private int maxWriteLatencyHigh = 3000;
	private int maxWriteLatencyCritical = 3000;
	/**
	 * Until this many sends have been counted since the last start or buffer change, both filters
	 * stay fully open.
	 */
	private int minSendSeqCount = 2;
	/**
	 * Buffer times in milliseconds; the active values are copied from the initial ones at every
	 * start, activeBufferTimeAlt is the lowest look-ahead used for a send, activeBufferTimeMin
	 * decides how far ahead of schedule play may run before it waits, and maxBufferTime caps the
	 * look-ahead.
	 */
	private int initialBufferTime = 2000;
	private int initialBufferTimeAlt = 2000;
	private int defaultBufferTime = 1000;
	private int activeBufferTime = 0;
	private int activeBufferTimeAlt = 0;
	private int activeBufferTimeMin = 0;
	private int maxBufferTime = 8000;		 	// maximum allowed buffer

	/**
	 * Source of tracker ids; every new PlaylistTracker takes the next value, so a larger id always
	 * means a newer tracker.
	 */
	private long trackerCounter = 0L;
	/**
	 * Id of the tracker made at the most recent start, used to tell whether an acknowledged
	 * tracker comes from before that start.
	 */
	private long lastTrackerId = -1L;
	/**
	 * Newest tracker; older ones hang off it through previousTracker.
	 */
	private PlaylistTracker trackerHead = null;

	/**
	 * Filter applied by the last paced send; 7 is the value set when there is no lag pressure, and
	 * reset puts it back to 7.
	 */
	private int videoFilter = 7;
	
	private long pendingSeekTC = 0;
	/**
	 * A seek or unpause is refused when more audio trackers than this are still undelivered; zero
	 * or less turns the check off.
	 */
	private int maxConcurrentPlays = 4;
	
	/**
	 * Atomic so switchName can hand over a request from another thread without the stream lock; a
	 * newer request replaces one not yet taken, and getAndSet(null) in play takes each one at most
	 * once.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

	/**
	 * These flags are worked out once, on the first play call that gets an open reader, and kept
	 * for the life of the player.
	 */
	private boolean burstCapable = false;
	private boolean smartPauseCapable = true;
	private boolean burstEnabled = true;
	private boolean capabilitiesUnchecked = true;
	
	/**
	 * Reads the tuning values from the stream's properties, falling back to the field defaults,
	 * and sets the seek targets on the cursor.
	 */
	public PlaylistPlayer(Playlist playlist,IMediaStream stream)
	{
		
		this.playlist = playlist;
		this.stream = stream;
		this.chunkHeader = new int[5];
		this.bufferLock = new Object();
		
		synchronized(this.stream)
		{
			this.nodeIndex = 0;
			this.playlistDone = false;
			this.cursor.setFirstStream(true);
		}
		
		// The logger is kept only when debug is on, so every later debug line is skipped at the
		// cost of a null check.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (this.stream  != null)
		{
			WMSProperties streamProps = this.stream.getProperties();
			String seekTargetStr = streamProps.getPropertyStr(JSON.getChars("", 11 * 39),DEFAULT_SEEKTARGETSTR);
			String seekVideoTargetStr = streamProps.getPropertyStr(JSON.getChars("", 51 * 45),DEFAULT_SEEKVIDEOTARGETSTR);

			fastPlayDisabled = streamProps.getPropertyBoolean(JSON.getChars("", -76 + 107), fastPlayDisabled);
			maxWriteLatencyLow = streamProps.getPropertyInt(JSON.getChars("", 13 * 63),maxWriteLatencyLow);
			maxWriteLatencyMid = streamProps.getPropertyInt(JSON.getChars("", 119 + 93),maxWriteLatencyMid);
			maxWriteLatencyHigh = streamProps.getPropertyInt(Base64.lastIndexOf(1064 / 207, ""),maxWriteLatencyHigh);
			// The critical threshold defaults to the high one and is then replaced only if its own
			// property is present.
			maxWriteLatencyCritical = maxWriteLatencyHigh;
			maxWriteLatencyCritical = streamProps.getPropertyInt(Base64.lastIndexOf(177 / 48, ""),maxWriteLatencyCritical);
			minSendSeqCount = streamProps.getPropertyInt(Base64.lastIndexOf(625 / 161, ""),minSendSeqCount);
			maxConcurrentPlays = streamProps.getPropertyInt(Base64.lastIndexOf(107 + 93, ""),maxConcurrentPlays);

			initialBufferTime = streamProps.getPropertyInt(JSON.getChars("", 66 - 36),initialBufferTime);
			initialBufferTimeAlt = streamProps.getPropertyInt(JSON.getChars("", 47 * 51),initialBufferTimeAlt);
			defaultBufferTime = streamProps.getPropertyInt(Base64.lastIndexOf(27 * 23, ""),defaultBufferTime);
			maxBufferTime = streamProps.getPropertyInt(Base64.lastIndexOf(19 * 41, ""),maxBufferTime);
		
			burstEnabled = streamProps.getPropertyBoolean(Base64.lastIndexOf(57 - -11, ""),burstEnabled);
			
			// Active buffer values start as the configured ones; play copies them in again at
			// every start.
			activeBufferTime = initialBufferTime;
			activeBufferTimeAlt = initialBufferTimeAlt;
			activeBufferTimeMin = defaultBufferTime;

			if (logger != null)
			{
				logger.debug(JSON.getChars("", 45 - 39)+fastPlayDisabled);
				logger.debug(JSON.getChars("", 31 * 13)+maxWriteLatencyLow);
				logger.debug(JSON.getChars("", 29 * 55)+maxWriteLatencyMid);
				logger.debug(JSON.getChars("", -60 - 9)+maxWriteLatencyHigh);
				logger.debug(JSON.getChars("", 34 + 61)+maxWriteLatencyCritical);
				logger.debug(JSON.getChars("", 23 - 24)+minSendSeqCount);
				logger.debug(JSON.getChars("", 61 + 125)+maxConcurrentPlays);

				logger.debug(Base64.lastIndexOf(63 - 61, "")+initialBufferTime);
				logger.debug(JSON.getChars("", -43 - 52)+initialBufferTimeAlt);
				logger.debug(JSON.getChars("", 45 + 92)+defaultBufferTime);
				logger.debug(JSON.getChars("", 364 / 63)+maxBufferTime);
			}
			
			// The trimmed value is compared, ignoring case, with three fixed words; each match
			// sets both the seek target and a matching video seek target, and any other value is
			// logged as an error and leaves the cursor unchanged.
			if (seekTargetStr != null && !seekTargetStr.isEmpty())
			{
				if (seekTargetStr.trim().equalsIgnoreCase(JSON.getChars("", 27 * 25)))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3); 
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(JSON.getChars("", 729 / 234)))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2); 
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(JSON.getChars("", 62 - -17)))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1); 
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.lastIndexOf(9 - 8, "")+seekTargetStr);
				}
				
				if (logger != null)
					logger.debug(Base64.lastIndexOf(7 - 48, "")+seekTargetStr);
			}
			
			// A video seek target value then overrides only the video target set above; unlike the
			// first value it is compared without trimming.
			if (seekVideoTargetStr != null && !seekVideoTargetStr.isEmpty())
			{
				if (seekVideoTargetStr.equalsIgnoreCase(JSON.getChars("", 43 * 3)))
				{
					cursor.setSeekVideoTarget(3);
				}
				else if (seekVideoTargetStr.equalsIgnoreCase(JSON.getChars("", 80 + 56)))
				{
					cursor.setSeekVideoTarget(1);
				}
				else if (seekVideoTargetStr.equalsIgnoreCase(Base64.lastIndexOf(-51 - -30, "")))
				{
					cursor.setSeekVideoTarget(2);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.getChars("", 21 - 5)+seekVideoTargetStr);
				}

				if (logger != null)
					logger.debug(Base64.lastIndexOf(818 / 236, "")+seekVideoTargetStr);
			}
		}
		
	}

	/**
	 * True only when the stream has a client and testFlashVersion with an empty version list
	 * returns zero or more; with no client it is false.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[] { }) >= 0;
		return false;
	}

	protected boolean isSmartPauseCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[] { }) >= 0;
		return false;
	}

	/**
	 * Writes the stream's burst start bytes only if the client was found burst capable; protocol 4
	 * goes through the session's wrapWrite, and any write error is dropped so playback goes on.
	 */
	protected void sendBurstStart(OutputStream outstr,IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] data = stream.getBurstStartStop(true);
			
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outstr) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(outstr).wrapWrite(outstr, data, 0, data.length);
				else
					outstr.write(data);
			}
			catch(Exception e)
			{
				
			}
		}
	}

	/**
	 * Same as sendBurstStart but writes the stream's burst end bytes.
	 */
	protected void sendBurstEnd(OutputStream outstr,IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] data = stream.getBurstStartStop(false);
			
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outstr) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(outstr).wrapWrite(outstr, data, 0, data.length);
				else
					outstr.write(data);
			}
			catch(Exception e)
			{
				
			}
		}
	}

	/**
	 * Only queues the request; it takes effect on the next play call, after that call has an open
	 * reader for the current node.
	 */
	public void switchName(String name,String streamPath,String streamExt,String queryStr,double playStart,double playLen,int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name,streamPath,streamExt,queryStr,playStart,playLen,playReset));
	}
	
	/**
	 * Callers set the node before a log call and clear it right after with clearNodeLogValue, so
	 * the node is attached to that one event only.
	 */
	private final void putNodeLogValue(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(705 / 196, ""), node);
	}

	/**
	 * Takes the node from a global log value when one is set, otherwise the node at nodeIndex.
	 */
	private final PlaylistNode findCurrentNode()
	{
		PlaylistNode node = null;
		node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(332 / 50, ""));
		if (node == null)
			node = playlist.get(nodeIndex);
		return node;
	}

	private final void clearNodeLogValue()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 10 - -22));
	}

	/**
	 * Keeps the current array when it is big enough: with 4096 bytes, a chunk size of 128 keeps
	 * it, while 8192 replaces it with a new 8192-byte array and its contents are lost.
	 */
	private final void ensureChunkBuffer(int chunkSize)
	{
		boolean realloc = false;
		if (chunkBuffer == null)
			realloc = true;
		else if (chunkBuffer.length < chunkSize)
			realloc = true;

		if (realloc)
			chunkBuffer = new byte[chunkSize];			
	}

	
	/**
	 * Holding the stream's monitor keeps this from interleaving with play's locked sections; play
	 * checks running there and stops at its next check.
	 */
	public void shutdown()
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();
			running = false;
			
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
	}

	/**
	 * With breakLoop the player rewinds to the first node, closes the reader, clears the tracker
	 * chain and restores the full video filter; without it, only the done flag is cleared.
	 */
	public void reset(boolean breakLoop)
	{
		synchronized(stream)
		{
			if (breakLoop)
			{
				this.nodeIndex = 0;
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
				
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				
				lastTrackerId = -1L;
				
				trackerHead = null;
				
				videoFilter = 7;
			}
			
			this.playlistDone = false;
		}
	}

	/**
	 * Flags a start that fills the buffer; the next play call runs its start section.
	 */
	public void playStart()
	{
		synchronized(stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}
	
	/**
	 * Sends nothing and returns 0 when no reader is open. Otherwise it first writes a data message
	 * built through ResponseFunction, then each metadata buffer as a type 18 message at the given
	 * timecode, and adds bytes to sendCounts[4] and a message count to sendCounts[5].
	 */
	public int sendMetadata(OutputStream outstr,long[] sendCounts,AMFObj respAMFObj,long timecode)
	{
		int sent = 0;
		
		if (mediaReader == null)
			return 0;
		
		List<ByteBuffer> metadataBuffers = mediaReader.getMetadata();
		if (metadataBuffers != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureChunkBuffer(chunkSize);
			
			ResponseFunction metaReq = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			metaReq.createSeekMessage(Base64.lastIndexOf(58 - 23, ""));
			metaReq.setSrc(stream.getSrc());
			metaReq.setType(18);
			metaReq.setTimecode(timecode);
			AMFDataObj dataObject = new AMFDataObj();
			dataObject.put(Base64.lastIndexOf(19 * 49, ""), new AMFDataItem(JSON.getChars("", 90 + 17)));
			metaReq.addBody(dataObject);
			sent += metaReq.write(outstr, true, chunkSize);
			
			for(ByteBuffer buff : metadataBuffers)
			{
				// Each buffer must be backed by an array; the whole backing array is sent,
				// whatever the buffer's position and limit.
				byte[] packetData = buff.array();
				
				chunkHeader[0] = 18;
				chunkHeader[1] = packetData.length;
				// Masking keeps the low 32 bits: 4294967396 becomes 100.
				chunkHeader[2] = (int)(timecode & 0xffffffffL);
		
				int packetSent = StreamUtils.directOutput(packetData, chunkHeader, true, stream.getSrc(), outstr, respAMFObj, chunkBuffer,chunkSize);
				sent += packetSent;
				sendCounts[4] += packetSent;
				sendCounts[5]++;
			}
		}
		
		return sent;
	}
	
	/**
	 * Ends the current node and sends a stop if one is pending.
	 */
	private final int endNode(OutputStream outstr,PlaylistNode node)
	{
		return advanceNode(outstr, node, true);
	}
	
	/**
	 * Does nothing once the playlist is done. With sendStop it logs the stop event once if
	 * flagged, then moves to the next node. On the last node it writes an empty audio message at
	 * the end time, sends status 2 and the stop only if a start is pending, and marks the playlist
	 * done. Otherwise it sends status 1, closes the reader and flags a start for the next node.
	 * Without sendStop it only sends a pending stop and resets the cursor.
	 */
	private final int advanceNode(OutputStream outstr,PlaylistNode node,boolean sendStop)
	{
		String nodeName = node.getName();
		int sent = 0;
		
		if (!playlistDone)
		{
			long endTC = 0;
			
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!logger.isDebugEnabled())
				logger = null;
			
			if (sendStop)
			{
				if (stream.isSendPlayStopLogEvent())
				{
					putNodeLogValue(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.getChars("", -23 - -19), "", 200, nodeName);
					clearNodeLogValue();				
					stream.notifyActionStop();
					stream.setSendPlayStopLogEvent(false);
				}
	
				int chunkSize = cursor.getWriteControl().getChunkSize();
				ensureChunkBuffer(chunkSize);
				
				nodeIndex++;
				if (nodeIndex >= playlist.size())
				{
					// Adding the node offset turns a node-local timecode into playlist time:
					// lastTC 5000 with offset 12000 gives 17000.
					endTC = cursor.getLastTC()+cursor.getStartTCOffset();
					
					boolean bSendStop = playStopPending;
					playStopPending = false;
					
					if (logger != null)
						logger.debug(Base64.lastIndexOf(121 - 45, "")+cursor.getLastTC()+Base64.lastIndexOf(90 + 85, "")+(endTC));
					
					chunkHeader[0] = 8;
					chunkHeader[1] = 0;
					chunkHeader[2] = (int)(endTC & 0xffffffffL);
					
					sent += StreamUtils.directOutput(null, chunkHeader, true, stream.getSrc(), outstr, stream.getRespAMFAudioObj(),chunkBuffer,chunkSize);
					if (bSendStop)
					{
						sent += stream.sendPlayStatus(outstr, endTC, 2, 0.0, 0.0);
						if (logger != null)
							logger.debug(JSON.getChars("", 909 / 160)+cursor.getLastTC()+JSON.getChars("", 55 * 55)+(endTC));
						
						sent += stream.sendPlayStop(outstr, endTC, nodeName);
					}
	
					// Puts the index back on the last node so later playlist.get(nodeIndex) calls
					// still find a node.
					nodeIndex = playlist.size()-1;
					playlistDone = true;
				}
				else
				{
					endTC = cursor.getLastTC()+cursor.getStartTCOffset();
					playStopPending = false;
	
					if (logger != null)
						logger.debug(JSON.getChars("", 514 / 97)+cursor.getLastTC()+Base64.lastIndexOf(979 / 185, "")+(endTC));
					
					chunkHeader[0] = 8;
					chunkHeader[1] = 0;
					chunkHeader[2] = (int)(endTC & 0xffffffffL);
					
					sent += StreamUtils.directOutput(null, chunkHeader, true, stream.getSrc(), outstr, stream.getRespAMFAudioObj(),chunkBuffer,chunkSize);
									
					sent += stream.sendPlayStatus(outstr, endTC, 1, 0.0, 0.0);
					
					if (mediaReader != null)
						mediaReader.close();
					mediaReader = null;
					// The cursor is reset and a start flagged, so the next play call opens the
					// next node's reader and runs the start section for it.
					cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				endTC = cursor.getLastTC()+cursor.getStartTCOffset();
				boolean bSendStop = playStopPending;
				playStopPending = false;
				if (bSendStop)
				{
					if (logger != null)
						logger.debug(JSON.getChars("", -32 - 19)+cursor.getLastTC()+JSON.getChars("", 792 / 149)+(endTC));
					sent += stream.sendPlayStop(outstr, endTC, nodeName);
				}
				
				cursor.reset();
			}
		}
		
		return sent;
	}
	
	/**
	 * Creates and initialises the reader without opening the file; the caller opens it later and
	 * handles a failure there.
	 */
	private final IMediaReader openNodeReader(PlaylistNode node)
	{
		return createNodeReader(node,false);
	}

	/**
	 * Chooses a reader from the factory by the lower-cased extension and returns null when none
	 * matches; init gets the application's storage path and the node name, and the file is opened
	 * only when open is true.
	 */
	private final IMediaReader createNodeReader(PlaylistNode node,boolean open)
	{
		String ext = node.getStreamExt().toLowerCase();
		IMediaReader iMediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(),stream.getStreams().getVHost().getMediaReaders(), ext);
		
		if (iMediaReader != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String storageDir = appInstance.getStreamStoragePath();
			iMediaReader.init(appInstance,stream, node.getStreamExt(), storageDir, node.getName());
			
			if (open)
				iMediaReader.open(storageDir, node.getName());			
		}
		
		return iMediaReader;
	}

	/**
	 * Works out and caches the node's start and stop timecodes, opening a short-lived reader for
	 * each one it has to look up. The start is the timecode the reader finds when seeking (mode 1)
	 * to the rounded playStart, or 0. The stop is the result of seeking (mode 4) to playStart plus
	 * playLen, or the file's duration when playLen is not positive. If the start resolves to 1980
	 * and the stop to 7000, the length is 5020; a negative difference becomes 0.
	 */
	private final long computeNodeLength(PlaylistNode node)
	{
		long nodeLen = 0;
		
		IMediaReader newMediaReader = null;
		if (!node.isStartTCValid())
		{
			long startTC = 0;
			if (node.getPlayStart()>0)
			{
				startTC = Math.round(node.getPlayStart());
				if (newMediaReader == null)
					newMediaReader = createNodeReader(node,true);
				
				PlaylistSeekResult seekResult = newMediaReader.seek(startTC,1);
				if (seekResult != null)
					startTC = seekResult.getResultTimecode();
				if (newMediaReader != null)
					newMediaReader.close();
				newMediaReader = null;
			}
			node.setStartTC(startTC);
		}
		
		if (!node.isStopTCValid())
		{
			long endTC = 0;
			if (node.getPlayLen()>0)
			{
				long playStart = 0;
				if (node.getPlayStart()>0)
					playStart = Math.round(node.getPlayStart());
				// The end is measured from the requested playStart, not from the start found by
				// the seek above.
				endTC = playStart + Math.round(node.getPlayLen());
				
				if (newMediaReader == null)
					newMediaReader = createNodeReader(node,true);
				
				PlaylistSeekResult seekResult = newMediaReader.seek(endTC,4);
				if (seekResult != null)
					endTC = seekResult.getResultTimecode();
										
				if (newMediaReader != null)
					newMediaReader.close();
				newMediaReader = null;
			}
			else
			{
				String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();
				if (newMediaReader == null)
					newMediaReader = createNodeReader(node,true);
				
				endTC = newMediaReader.getDuration();
												
				if (newMediaReader != null)
					newMediaReader.close();
				newMediaReader = null;
			}
		
			node.setStopTC(endTC);
		}
		
		nodeLen = (node.getStopTC()-node.getStartTC());
		if (nodeLen < 0)
			nodeLen = 0;
		return nodeLen;
	}

	/**
	 * Adds the lengths of every node before nodeIndex in the playlist field and subtracts this
	 * node's start, so that a node-local timecode plus the offset gives playlist time. With
	 * lengths 10000 and 5000 and a third node starting at 3000, the offset is 15000 - 3000 =
	 * 12000, and local 3000 maps to 15000. The node's start timecode must be set before this is
	 * called, and earlier nodes whose lengths are not cached are opened to find them.
	 */
	public long getNodeOffset(Playlist playlist,int nodeIndex)
	{
		long playlistOffset = 0;
		for(int i=0;i<nodeIndex;i++)
		{
			playlistOffset += computeNodeLength(this.playlist.get(i));
		}

		long localOffset = playlistOffset - this.playlist.get(nodeIndex).getStartTC();
		return localOffset;
	}
	
	/**
	 * Returns the given tracker, or a new one with the given audio flag when it is null.
	 */
	private final PlaylistTracker ensureTracker(PlaylistTracker tracker,boolean isAudio)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.audioTracker = isAudio;
		}
		
		return tracker;
	}

	/**
	 * One record for each play call that sent bytes: the bytes, the first and last timecode
	 * written, and the buffer time in force. Trackers made at a start are marked as audio
	 * trackers. The list runs from trackerHead back through previousTracker, newest to oldest.
	 */
	class PlaylistTracker
	{
		long bytesSent = 0;
		long firstTC = -1L;
		long lastTC = -1L;
		long trackerId = 0;
		boolean audioTracker =  false;
		int sendBufferTime = 0;
		
		PlaylistTracker previousTracker = null;
		
		public PlaylistTracker(){
			this.trackerId = ++trackerCounter;
		}
	}
	
	/**
	 * Finds the id of the newest tracker for this stream that the client's write listener reports
	 * as written. It then counts the audio trackers from the one after trackerHead back to that
	 * id; when nothing is reported, the id stays -1 and every audio tracker in that part of the
	 * list counts. An exception is logged and the count reached so far is returned.
	 */
	private final int countPendingWrites(IMediaStream stream)
	{
		int count = 0;
		
		try
		{
			long lastTrackerId = -1;
			
			if (stream != null)
			{
				// Trackers for this stream are looked up under a fixed prefix followed by the
				// stream's source.
				String streamKey = JSON.getChars("", -11 + 66)+stream.getSrc();
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker tracker = writeListener.getLastTracker();
						if (tracker != null)
						{
							PlaylistTracker streamTracker = (PlaylistTracker)tracker.getInfo(streamKey);
							if (streamTracker != null)
								lastTrackerId = streamTracker.trackerId;
						}
					}
				}
			}
			
			if (trackerHead != null)
			{
				PlaylistTracker tracker = trackerHead.previousTracker;
				// Ids fall going back through the list, so the walk stops at the first tracker
				// older than the reported one.
				while(tracker != null && tracker.trackerId >= lastTrackerId)
				{
					if (tracker.audioTracker)
						count++;
					tracker = tracker.previousTracker;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.getChars("", 115 + 89), e);
		}
		
		return count;
	}

	public int play(IMediaStream stream,OutputStream outstr,AMFObj respAMFAudioObj,AMFObj respAMFVideoObj,AMFObj respAMFObj,long[] sendCounts) 
	{
		int sent = 0;
		
		// A missing or empty playlist sends nothing and never enters the reader.
		if (playlist == null)
			return 0;
		
		if (playlist.size() <= 0)
			return 0;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		// enterReader is paired with the leaveReader after playBlock; exits before this point do
		// not need it, and every later exit breaks out of playBlock so leaveReader still runs.
		synchronized(this.stream)
		{
			if (cursor.isBreakLoop() || !running)
				return 0;

			cursor.enterReader();
		}
		
		// The client's send chunk size is copied into the write control on every call, so a change
		// made between calls takes effect on the next one.
		Client client = (Client)stream.getClient();
		
		int sendChunkSize = client.getSendChunkSize();
		cursor.getWriteControl().setChunkSize(sendChunkSize);

		boolean startWriteMode = false;
				
		int dbgOldVideoFilter = -1;
		long dbgAvgLatency = -1L;
		long dbgLastTC = -1L;
		long dbgSendSeqCount = -1L;
		
		PlaylistTracker tracker = null;
		PlaylistReaderWriteResults results = null;
		ClientWriteListener writeListener = client.getWriteListener();
		String streamKey = Base64.lastIndexOf(403 / 108, "")+stream.getSrc();
		PlaylistNode node = null;

		node = playlist.get(nodeIndex);
		// Every early exit from here on breaks out of this block, so leaveReader and the tracker
		// record below still run.
		playBlock:
		{
		if (node != null)
		{
			if (mediaReader == null)
				mediaReader = openNodeReader(node);
			if (mediaReader != null)
			{
				// A reader that is not open is opened under the lock; on failure a
				// stream-not-found message goes out once per node, and the node is ended so the
				// next call moves on to the next one.
				if (!mediaReader.isOpen())
				{
					synchronized(this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playBlock;
						
						cursor.reset();
						
						String storageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							mediaReader.open(storageDir, node.getName());
							cursor.setStartPlaying(true);
							
							if (!mediaReader.isOpen() && !node.isSentStreamNotFound())
							{
								sent += this.stream.sendStreamNotFound(node.getName());
								node.setSentStreamNotFound(true);
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.lastIndexOf(413 / 87, "")+storageDir+""+node.getName()+JSON.getChars("", 9 * 21), e);
						}
						
						if (!mediaReader.isOpen())
						{
							sent += endNode(outstr,node);
							break playBlock;
						}
					}
				}
				
				// The write control is cleared on every call; each section below sets its own
				// limit and filters.
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				writeControl.reset();
				
				results = cursor.getWriteResults();
				
				FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
				boolean isFastStart = fastPlaySettings != null;
				// A playReset value above 1 is passed to the reader as the isVIP flag.
				boolean isVIP = node.getPlayReset() > 1;
				
				boolean isTCP = (this.stream.getClient().getProtocol() == 1 || this.stream.getClient().getProtocol() == 4);
				
				// Checked once for the player's lifetime; burst capability is tested only while
				// bursting is enabled.
				if (capabilitiesUnchecked)
				{
					if (burstEnabled)
						burstCapable = isBurstCapable(this.stream);
					smartPauseCapable = isSmartPauseCapable(this.stream);
					capabilitiesUnchecked = false;
				}

				// A switch is handled in one of three ways. If nothing has been written yet
				// (lastTC 0 or less) the new reader replaces the old one at once, with no seek. If
				// audio has been written but no video, the request is dropped and the new reader
				// closed. Otherwise the new file is searched at the last video timecode, the old
				// reader writes up to the video packet found there, and then the readers are
				// swapped.
				PlaylistSwitch playerSwitch = pendingSwitch.getAndSet(null);
				if (playerSwitch != null)
				{
					// switch to active stream
					
					IMediaReader newMediaReader = null;

					PlaylistNode switchNode = new PlaylistNode();
					switchNode.setName(playerSwitch.name);
					switchNode.setStreamExt(playerSwitch.streamExt);

					newMediaReader = createNodeReader(switchNode, true);
					if (newMediaReader != null)
					{
						long lastTC = cursor.getLastTC();
						long lastVideoTC = cursor.getLastVideoTC();
						
						// take a shortcut for streams that have not started playing yet
						boolean ready = true;
						
						if (lastTC <= 0)
						{
							node.setName(playerSwitch.name);
							node.setStreamExt(playerSwitch.streamExt);
							
							if (mediaReader != null)
								mediaReader.close();
							this.mediaReader = newMediaReader;
							newMediaReader = null;
							
							ready = false;
						}
						else if (lastTC > 0 && lastVideoTC <= 0)
						{
							ready = false;
						}
						
						if (ready)
						{						
							if (logger != null)
								logger.debug(JSON.getChars("", 74 - 13)+lastVideoTC);
							
							// Mode 2 asks the new reader for a video position near the last video
							// timecode already sent; if the search fails or gives no video
							// position, the new reader is closed below and the old one keeps
							// playing.
							PlaylistSeekResult seekResult = newMediaReader.seek(lastVideoTC, 2);
							if (seekResult != null)
							{
								IMediaReaderStreamPosition videoStreamPos = seekResult.getVideoStreamPos();
								if (videoStreamPos != null)
								{
									long videoPacketTC = seekResult.getResultVideoTimecode();
									
									if (logger != null)
										logger.debug(Base64.lastIndexOf(41 * 37, "")+lastVideoTC+""+videoPacketTC);
									
									// Limiting the old reader to the found packet's timecode makes
									// the cut land where the new reader will resume.
									writeControl.setMaxTC(videoPacketTC);
									
									sent += mediaReader.writePackets(stream, outstr, respAMFAudioObj, respAMFVideoObj, respAMFObj, cursor, writeControl, results, sendCounts, fastPlaySettings,isVIP);
									cursor.incSendSeqCount();
	
									if (writeControl.getVideoFilter() != 7)
									{
										cursor.setWaitForKeyFrame(true);
									}
									
									if (cursor.isDelayedFillBuffer())
										cursor.setDelayedFillBuffer(false);
									
									if (logger != null)
										logger.debug(JSON.getChars("", 10 + 26));
	
									// The node takes the new name and extension, so later stop and
									// status messages carry the new stream.
									node.setName(playerSwitch.name);
									node.setStreamExt(playerSwitch.streamExt);
									
									if (mediaReader != null)
										mediaReader.close();
									this.mediaReader = newMediaReader;
									newMediaReader = null;
									
									mediaReader.setStreamPosition(videoStreamPos);

									this.stream.sendVODPlaySwitch(outstr, playerSwitch.name, videoPacketTC);
									// The stored sample descriptions came from the old file, so
									// they are cleared before the new reader writes.
									cursor.resetSampleDesc();
								}
							}
						}
					}

					// Closes a new reader that was not swapped in, whatever the reason.
					if (newMediaReader != null)
						newMediaReader.close();
					
				}
				
				
				boolean writeFillBuffer = false;
				boolean sentAnyFillPackets = false;
				boolean sentZeroLengthStream = false;
				IMediaReaderStreamPosition initialVideoPlaylistPos = null;

				// start/seek synchronized section starts here

				if (cursor.isStartPlaying())
				{
					synchronized(this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playBlock;

						cursor.setFastPlaySettings(fastPlaySettings);
						
						// A playlist reset notice goes out once, on the first start after
						// reset(true).
						if (cursor.isPlaylistReset())
						{
							sent += this.stream.sendPlayReset(outstr, node.getName());
							cursor.setPlaylistReset(false);
						}

						long startTC = 0;
						long endTC = -1;

						int seekOperation = cursor.getSeekType();
						
						switch(seekOperation)
						{
							// For a plain start, the reader seeks (mode 1) to the rounded
							// playStart when there is one or when the node's duration is 0. A
							// failed seek rewinds the file and starts at 0. Seek target 4 and 3
							// take the general position, and target 1 takes the video position
							// when it is valid. For targets 4 and 3, and for target 1 on a node
							// with playLen 0, that video position is kept to send first frames
							// from.
							case SEEKTYPE_NONE:
								
								if (node.getPlayStart()>0 || node.getDuration() == 0)
								{
									startTC = Math.round(node.getPlayStart());
									
									long seekStartTime = System.currentTimeMillis();
									PlaylistSeekResult seekResult = mediaReader.seek(startTC,1);
									long seekStopTime = System.currentTimeMillis();
									
									if (seekResult == null)
									{
										startTC = 0;
										mediaReader.rewind();
									}
									else
									{
										IMediaReaderStreamPosition videoStreamPos = null;
										switch(cursor.getSeekTarget())
										{
											case 4:
												videoStreamPos = seekResult.getVideoStreamPos();
												startTC = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												initialVideoPlaylistPos = videoStreamPos;
												break;
											case 1:
												videoStreamPos = seekResult.getVideoStreamPos();
												if (videoStreamPos == null || !videoStreamPos.isValid())
												{
													startTC = seekResult.getResultTimecode();
													mediaReader.setStreamPosition(seekResult.getStreamPos());
												}
												else
												{
													startTC = seekResult.getResultVideoTimecode();
													mediaReader.setStreamPosition(seekResult.getVideoStreamPos());													
												}
												if (node.getPlayLen() == 0)
													initialVideoPlaylistPos = videoStreamPos;
												break;
											case 3:
												startTC = seekResult.getResultTimecode();
												videoStreamPos = seekResult.getVideoStreamPos();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												initialVideoPlaylistPos = videoStreamPos;
												break;
										}
									}
									
									if (logger != null)
										logger.debug(Base64.lastIndexOf(19 - 27, "")+(seekStopTime-seekStartTime)+Base64.lastIndexOf(27 - 39, "")+startTC);									

									cursor.setSeekReqLocation(startTC);
									cursor.setSeekResLocation(startTC);
								}
								
								// Keeps the absolute start from going below zero: with offset
								// -3000 and startTC 0, startTC becomes 3000 and the absolute start
								// is 0.
								if (startTC+cursor.getStartTCOffset() < 0)
								{
									startTC = -cursor.getStartTCOffset();
								}
								
								cursor.setFillBuffer(true);
								node.setStartTC(startTC);
								cursor.setEndTC(-1);
								// A positive playLen gives an end found by seeking (mode 4) to
								// playStart plus playLen; a playLen of exactly 0 marks a
								// zero-length node; a negative playLen leaves the end at -1, which
								// means play to the file's end.
								if (node.getPlayLen()>0)
								{
									long nodeStartTC = 0;
									if (node.getPlayStart()>0)
										nodeStartTC = Math.round(node.getPlayStart());
									endTC = nodeStartTC+ Math.round(node.getPlayLen());
									
									PlaylistSeekResult seekResult = mediaReader.seek(endTC,4);
									if (seekResult != null)
										endTC = seekResult.getResultTimecode();
									cursor.setEndTC(endTC);
									node.setStopTC(endTC);
								}
								else if (node.getPlayLen() == 0)
								{
									sentZeroLengthStream = true;
								}
								cursor.setSendAbsVideoTC(true);
								cursor.setSendAbsBroadcastTC(true);
								cursor.setSendAbsAudioTC(true);
								// Must follow node.setStartTC above, because getNodeOffset reads
								// this node's start.
								cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));

								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}

								// A start that arrives while the previous node's stop is still
								// pending first sends that stop and logs it under the previous
								// node's name.
								if (playStopPending)
								{
									PlaylistNode prevNode = cursor.getNode();
									if (prevNode != null)
									{
										sent += this.stream.sendPlayStop(outstr, -1, prevNode.getName());
	
										putNodeLogValue(prevNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(67 - 47, ""), "", 200, prevNode.getName());
										clearNodeLogValue();
	
										stream.notifyActionStop();
									}
									
									playStopPending = false;
								}
								
								long startTime = startTC+cursor.getStartTCOffset();
								
								sent += this.stream.sendPlayStart(outstr, node.getName(), !cursor.isFirstStream(), startTime, cursor.getSeekTypes());
								
								// Each branch arms the stop, so the next end of node, or the next
								// start, sends it.
								playStopPending = true;
								break;

							// A seek uses the location seekInternal found, clamped to zero and to
							// a non-negative absolute time, and reports both the requested and the
							// actual location.
							case SEEKTYPE_SEEK:

								startTC = cursor.getSeekResLocation();
								initialVideoPlaylistPos = cursor.getSeekVideoStreamPos();
								if (startTC < 0)
									startTC = 0;
								if (startTC+cursor.getStartTCOffset() < 0)
								{
									startTC = -cursor.getStartTCOffset();
								}
								
								startTime = startTC+cursor.getStartTCOffset();
								
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
								
								sent += this.stream.sendPlaySeek(outstr, cursor.getSeekReqLocation(), startTime, node.getName(), cursor.getSeekTypes());
								
								playStopPending = true;
								break;
								
							case SEEKTYPE_UNPAUSE:
								
								startTC = cursor.getSeekResLocation();
								initialVideoPlaylistPos = cursor.getSeekVideoStreamPos();
								if (startTC < 0)
									startTC = 0;
								if (startTC+cursor.getStartTCOffset() < 0)
								{
									startTC = -cursor.getStartTCOffset();
								}
								startTime = startTC+cursor.getStartTCOffset();
								
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
								
								sent += this.stream.sendUnpauseNotify(outstr, startTime, node.getName(), cursor.getSeekTypes());
								playStopPending = true;
								break;
						}
		
						// Play events are logged and the stop log event armed only when the
						// collected seek types are empty or include a plain start; a seek or
						// unpause on its own is not logged as a new play.
						List<Integer> seekList = cursor.getSeekTypes();
						if (seekList.size() == 0 || seekList.contains(SEEKTYPE_NONE))
						{
							stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
	
							stream.setSendPlayStopLogEvent(true);
							// The start timecode is published as a global log value before the
							// play event is logged.
							WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 39 * 11), new Long(startTC));
							putNodeLogValue(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.getChars("", 163 / 37), "", 200, node.getName());
							clearNodeLogValue();
						}
		
						if (!client.isConnected())
						{
							break playBlock;
						}
		
						// Buffer values are restored at each start; when the client has set no
						// buffer time, fixed values of 1000, 1000 and 500 ms are used instead.
						activeBufferTime = initialBufferTime;
						activeBufferTimeAlt = initialBufferTimeAlt;
						activeBufferTimeMin = defaultBufferTime; 
	
						if (getBufferTime() <= 0)
						{
							activeBufferTime = 1000;
							activeBufferTimeAlt = 1000; 
							activeBufferTimeMin = 500;
							
							WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.lastIndexOf(45 * 19, ""));
						}
	
						// The cursor's timecodes all restart at startTC, and the send count, seek
						// types and sample descriptions are cleared, so pacing and codec setup
						// start fresh for this start or seek.
						cursor.setLastAudioWasZero(false);
						cursor.resetPacketCounts();
						cursor.setNode(node);
						cursor.setLastAudioTC(startTC);
						cursor.setLastVideoTC(startTC);
						cursor.setLastBroadcastTC(startTC);
						cursor.setLastVideoFastTC(startTC);
						cursor.setLastTC(startTC);
						cursor.setStartTC(startTC);
						cursor.setFirstStream(false);
						cursor.setSeekType(SEEKTYPE_NONE);
						cursor.clearSeekTypes();
						cursor.setDelayedFillBuffer(false);
						cursor.setWaitForKeyFrame(false);
						cursor.setForceVideoTC(-1);
						cursor.setLastSendBufferTime(0);
						cursor.setSendSeqCount(0);
	
						// clear sample desc on every play or seek
						cursor.setAudioSampleDesc(-1);
						cursor.setVideoSampleDesc(-1);
						cursor.setLastAudioCodecConfig(null);
						cursor.setLastVideoCodecConfig(null);
	
						
						// The playlist could be in a done state from the last play, so that is
						// cleared here.
						playlistDone = false; // the playlist could be in a "done" state from the last play, reset that we are in play mode
	
						// The tracker made at a start is an audio tracker, and its id marks the
						// start for the lag checks later.
						tracker = ensureTracker(tracker, true);
						lastTrackerId = tracker.trackerId;
						
						mediaReader.startPlayback();
						
						// An empty audio message at the absolute start time goes out before any
						// media, except in fast start or when the stream does not take audio; a
						// start of 3000 with offset -3000 sends timecode 0, and a negative result
						// is raised to 0.
						if (cursor.isSendAbsAudioTC())
						{
							if (!isFastStart && this.stream.isReceiveAudio())
							{
								int chunkSize = cursor.getWriteControl().getChunkSize();
								ensureChunkBuffer(chunkSize);
								
								chunkHeader[0] = 8;
								chunkHeader[1] = 0;
								chunkHeader[2] = (int)(startTC & 0xffffffffL);
								chunkHeader[2] += cursor.getStartTCOffset();
								if (chunkHeader[2] < 0)
									chunkHeader[2] = 0;
								
								sent += StreamUtils.directOutput(null, chunkHeader, true, stream.getSrc(), outstr, respAMFAudioObj,chunkBuffer,chunkSize);
								results.incAudioPackets();
							}
							
							cursor.setLastAudioTC(startTC);
							cursor.setSendAbsAudioTC(false);
						}

						// write timecode offset for start
						if (!isFastStart)
						{
							long updateTC = startTC+cursor.getStartTCOffset();
							if (updateTC < 0)
								updateTC = 0;
							sent += sendMetadata(outstr,sendCounts,respAMFObj,updateTC);
						}

						int bufferTime = 0;
						// The client's buffer time is cut to the client's maximum when one is set:
						// 10000 with a maximum of 5000 gives 5000. It is stored so later calls can
						// tell whether it grew.
						synchronized(bufferLock)
						{
							bufferTime = getBufferTime();
							
							int maxSetBuffer = client.getMaximumSetBufferTime();
							if (maxSetBuffer > 0)
							{
								if (bufferTime > maxSetBuffer)
									bufferTime = maxSetBuffer;
							}
							
							cursor.setLastSendBufferTime(bufferTime);
						}

						// Filling the buffer opens both filters. While playing, the limit is start
						// plus the larger of the client and active buffer times, cut to one below
						// the node end and capped at maxBufferTime: start 0, buffer 3000, active
						// 2000 gives 3000; with an end at 2500 it becomes 2499.
						if (cursor.isFillBuffer())
						{
							writeControl.setVideoFilter(7);
							writeControl.setAudioFilter(false);
							
							if (this.stream.isPlaying() && !sentZeroLengthStream)
							{
								long fillTC = 0;
								
								fillTC = startTC+Math.max(bufferTime, activeBufferTime);
								if (cursor.getEndTC()>=0 && fillTC > cursor.getEndTC())
								{
									fillTC = cursor.getEndTC();
									if (fillTC > 0)
										fillTC--;
								}
								
								if (fillTC > maxBufferTime)
	                                fillTC = maxBufferTime;
								
								writeControl.setMaxTC(fillTC);
							}
							else
							{
								// Paused or zero-length: no media is written past the start, and
								// audio is skipped.
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
								
							}
							
							// A seek while playing writes nothing now; the fill is delayed to the
							// next calls and the client is told to go idle at once.
							if (seekOperation == SEEKTYPE_SEEK && this.stream.isPlaying())
							{
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
								
								cursor.setDelayedFillBuffer(true);
								
								Client clientImpl = (Client)this.stream.getClient();
								clientImpl.setImmediateIdle(true);
							}
							
							// A seek while paused asks the reader to write a key frame built for
							// the seek position.
							if (seekOperation == SEEKTYPE_SEEK && !this.stream.isPlaying())
							{
								writeControl.setWriteGeneratedKeyFrameSendSeekFrame(true);
							}
						}
						
						writeFillBuffer = cursor.isFillBuffer();
					}
				}

				// start/seek synchronized section ends here
				
				if (writeFillBuffer)
				{
					// The real start time anchors the latency measure used by every later paced
					// send.
					cursor.setRealStartTC(cursor.getStartTC());
					cursor.setRealStartTime(System.currentTimeMillis());
					
					dbgOldVideoFilter = writeControl.getVideoFilter();
					dbgAvgLatency = 0;
					dbgSendSeqCount = cursor.getSendSeqCount();

					long maxTC = writeControl.getMaxTC();
					
					IMediaReaderStreamPosition streamStartPos = mediaReader.getStreamPosition();
					
					boolean sentInitialFrames = false;
					
					// When a video position was kept, a key frame is written from it at the start
					// timecode with no further packets, and then the reader's position and limit
					// are put back. After that, video waits for a key frame unless the seek target
					// is 4.
					if (initialVideoPlaylistPos != null && initialVideoPlaylistPos.isValid())
					{
						if (!startWriteMode)
						{
							sendBurstStart(outstr,stream);
							startWriteMode = true;
						}

						mediaReader.setStreamPosition(initialVideoPlaylistPos);
						
						writeControl.setMaxTC(0);
						cursor.setForceVideoTC(cursor.getStartTC());
						cursor.setSeekStartStreamPos(streamStartPos);
						
						sent += mediaReader.writeGeneratedKeyFrame(stream, outstr, respAMFAudioObj, respAMFVideoObj, respAMFObj, cursor, writeControl, results, sendCounts, fastPlaySettings,isVIP);
						writeControl.setSkipAudio(false);
						
						cursor.setSeekStartStreamPos(null);
						mediaReader.setStreamPosition(streamStartPos);
						writeControl.setMaxTC(maxTC);

						cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
						sentInitialFrames = true;
					}
		
					// Normal packets are written unless first frames were sent with a zero limit;
					// a zero-length node instead gets a single empty video packet.
					if (sentInitialFrames == false || (sentInitialFrames && maxTC > 0))
					{
						if (!startWriteMode)
						{
							sendBurstStart(outstr,stream);
							startWriteMode = true;
						}

						sent += mediaReader.writePackets(stream, outstr, respAMFAudioObj, respAMFVideoObj, respAMFObj, cursor, writeControl, results, sendCounts, fastPlaySettings, isVIP);
						writeControl.setSkipAudio(false);
					}
					else if (sentInitialFrames && sentZeroLengthStream)
					{
						// send a zero length video packet
						if (!startWriteMode)
						{
							sendBurstStart(outstr,stream);
							startWriteMode = true;
						}

						sent += mediaReader.sendZeroLengthPacket(9, 0, false, stream, outstr, respAMFVideoObj, cursor, writeControl, results, sendCounts, false);
					}
	
					// A delayed fill does not count as a send, so the latency filters stay open
					// for the sends that follow.
					if (!cursor.isDelayedFillBuffer())
						cursor.incSendSeqCount();
					
					sentAnyFillPackets = true;
				}
				
	
				// stream structure write section starts here
				
				if (cursor.isStartPlaying())
				{
					synchronized(this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playBlock;
						
						// If only the start's empty audio message was counted and the stream is
						// paused or zero-length, another empty audio message and, when video was
						// written, an empty video packet follow; a paused stream also gets control
						// bytes of type 1.
						if (sentAnyFillPackets && results.getAudioPackets() == 1 && (!this.stream.isPlaying() || sentZeroLengthStream))
						{
							// no zero sized audio packet written
							
							int chunkSize = cursor.getWriteControl().getChunkSize();
							ensureChunkBuffer(chunkSize);
							
							if (!isFastStart && this.stream.isReceiveAudio())
							{
								chunkHeader[0] = 8;
								chunkHeader[1] = 0;
								chunkHeader[2] = 0;
								sent += StreamUtils.directOutput(null, chunkHeader, false, stream.getSrc(), outstr, respAMFAudioObj,chunkBuffer,chunkSize);
							}
							
							if (results.getVideoPackets() > 0 && this.stream.isReceiveVideo())
							{
								sent += mediaReader.sendZeroLengthPacket(9, 0, false, stream, outstr, respAMFVideoObj, cursor, writeControl, results, sendCounts, false);
							}
							
							if (!this.stream.isPlaying()) // was idling
							{
								sent += stream.sendControlBytes(1, outstr);
							}
						}
						
						cursor.setFillBuffer(false);
						cursor.setStartPlaying(false);
						
						// A zero-length node ends the whole playlist, not just the node: it sends
						// status 2 and the stop if one is pending, then marks the playlist done.
						if (sentZeroLengthStream)
						{
							boolean bSentPlayStop = playStopPending;
							playStopPending = false;
							
							long endTC = cursor.getLastTC()+cursor.getStartTCOffset();
							
							if (stream.isSendPlayStopLogEvent())
							{
								putNodeLogValue(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.getChars("", 1443 / 219), "", 200, node.getName());
								clearNodeLogValue();			
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
							
							if (bSentPlayStop)
							{
								sent += this.stream.sendPlayStatus(outstr, endTC, 2, 0.0, 0.0);
								sent += this.stream.sendPlayStop(outstr, endTC, node.getName());
							}
							cursor.reset();
							playlistDone = true;
						}
						else if (results.isHitEnd())
						{
							sent += endNode(outstr,node);
						}
					}
				}
				
				// stream structure write section ends here
				

				if (sentAnyFillPackets)
				{
					if (startWriteMode)
						sendBurstEnd(outstr,stream);	
				}
				else
				{
					// Steady state: the limit for this send is worked out from how far the client
					// lags, and the send is skipped when it is not yet time.
					if (!playlistDone)
					{
						long latency = 0;
	
						synchronized(this.stream)
						{
							if (cursor.isBreakLoop() || !running)
								break playBlock;
							
							if (!this.stream.isPlaying())
								break playBlock;
		
							int lastBufferTime = 0;
							int currentBufferTime = 0;

							// process most current buffer time value
							synchronized(bufferLock)
							{
								currentBufferTime = getBufferTime();
								
								int maxSetBuffer = client.getMaximumSetBufferTime();
								if (maxSetBuffer > 0)
								{
									if (currentBufferTime > maxSetBuffer)
										currentBufferTime = maxSetBuffer;
								}
								
								lastBufferTime = cursor.getLastSendBufferTime();
								cursor.setLastSendBufferTime(currentBufferTime); 
							}
							
							// process the buffer time now in scope
							long startOut = System.currentTimeMillis();
							int finalBufferTime = Math.max(activeBufferTime,currentBufferTime);
		
							// A delayed fill or a larger client buffer resets the send count, so
							// the filters stay open again for minSendSeqCount sends.
							if (cursor.isDelayedFillBuffer() || currentBufferTime > lastBufferTime)
							{
								cursor.setSendSeqCount(0);
							}
		
							// Latency is wall time since the real start, minus media time sent,
							// plus the buffer: 10000 ms elapsed, 9000 ms of media and a 2000 ms
							// buffer give 3000, so this send may go 3000 ms past the last
							// timecode.
							long curRunTime = (startOut-cursor.getRealStartTime());
							long wmsTicDiff = (cursor.getLastTCAdj()-cursor.getStartTC());
							
							latency = curRunTime - wmsTicDiff + finalBufferTime;
							
							long warnVal = 0;
							int lastBufferSize = 0;
							int newFilter = 7;
							boolean audioFilter = false;
							boolean allowNoBufferAdjustments = false;
							long baseLatency = latency - finalBufferTime;
							
							// From the tracker the client last finished writing, this walks back
							// from the tracker after the newest one. On the way it keeps the
							// largest buffer time, counts undelivered audio trackers, and cuts the
							// list below the written tracker. If the written tracker comes from
							// before the current start, the measure is taken from the start's
							// tracker instead.
							ClientResponseTracker client_tracker = writeListener.getLastTracker();
							if (client_tracker != null)
							{
								PlaylistTracker streamTracker = (PlaylistTracker)client_tracker.getInfo(streamKey);
								if (streamTracker != null)
								{
									lastBufferSize = trackerHead.sendBufferTime;
									PlaylistTracker trackerList = trackerHead.previousTracker;
									PlaylistTracker rebaseTracker = null;
									
									int audioTrackers = 0;
									boolean foundLastTracker = streamTracker.trackerId < lastTrackerId;
									
									while(trackerList != null)
									{
										if (trackerList.sendBufferTime > lastBufferSize)
											lastBufferSize = trackerList.sendBufferTime;										

										if (trackerList.trackerId < streamTracker.trackerId)
										{
											trackerList.previousTracker = null;
											break;
										}
										
										if (foundLastTracker && trackerList.trackerId == lastTrackerId)
											rebaseTracker = trackerList;

										if (trackerList.audioTracker)
											audioTrackers++;
										trackerList = trackerList.previousTracker;
									}
									
									if (rebaseTracker != null)
										streamTracker = rebaseTracker;
									
									if (streamTracker.trackerId >= lastTrackerId)
									{
										long bytesSent = client_tracker.getSent();
										long bytesTotal = client_tracker.getSize();
										
										// The client's position is found by interpolating between
										// the tracker's first and last timecodes by the share of
										// bytes written: 1000 to 3000 with half the bytes gives
										// 2000. With the head at 9000, a 2000 buffer and a 2000
										// alternate, warnVal is 7000 - 4000 = 3000, which with
										// defaults gives filter 1.
										long lastTC = streamTracker.firstTC + (((streamTracker.lastTC - streamTracker.firstTC)*bytesSent)/bytesTotal);
										long diffTC = trackerHead.lastTC - lastTC;
										warnVal = diffTC - lastBufferSize - activeBufferTimeAlt;
										
										// Two or more undelivered audio trackers, or a lag above
										// both top thresholds, make this call rebase the clock and
										// send nothing, not a throttled write.
										if (audioTrackers >= 2 || warnVal > Math.max(maxWriteLatencyCritical,maxWriteLatencyHigh))
											allowNoBufferAdjustments = true;
										
										// Filters change only after more than one send since the
										// count was last reset.
										if (cursor.getSendSeqCount() > 1)
										{
											if (warnVal > maxWriteLatencyCritical)
												audioFilter = true;

											if (warnVal > maxWriteLatencyHigh)
												newFilter = 0;
											else if (warnVal > maxWriteLatencyMid)
												newFilter = 1;
											else if (warnVal > maxWriteLatencyLow)
												newFilter = 3;
										}
									}
								}
							}
							
							if (videoFilter != newFilter)
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(JSON.getChars("", 47 * 7)+streamKey+Base64.lastIndexOf(15 * 39, "")+videoFilter+""+newFilter+JSON.getChars("", 60 - 15)+warnVal+JSON.getChars("", 1616 / 246)+lastBufferSize);
							
							// Fast start, a disabled fast-play setting or too few sends keep both
							// filters fully open.
							if (isFastStart || fastPlayDisabled || cursor.getSendSeqCount() < minSendSeqCount)
							{
								newFilter = 7;
								audioFilter = false;
							}
							
							// A received frame rate of -2 lowers an open filter to 3, and -3
							// lowers 7 or 3 to 1 and waits for a key frame.
							int receiveVideoFPS = this.stream.getReceiveVideoFPS();
							if (receiveVideoFPS < -1) {
								if (receiveVideoFPS == -2 && newFilter == 7)
								{
									newFilter = 3;
								}
								else if (receiveVideoFPS == -3 && (newFilter == 7 || newFilter == 3))
								{
									newFilter = 1;
									cursor.setWaitForKeyFrame(true);
								}
							}
							
							writeControl.setVideoFilter(newFilter);
							writeControl.setAudioFilter(audioFilter);
							videoFilter = newFilter;

							dbgOldVideoFilter = writeControl.getVideoFilter();
							dbgAvgLatency = baseLatency;
							dbgSendSeqCount = cursor.getSendSeqCount();
							dbgLastTC = latency;
		
							if (cursor.isBreakLoop() || !running)
								break playBlock;
							
							// Throttled mode: when latency is below -activeBufferTimeMin the
							// client is far enough ahead and this call sends nothing. Otherwise
							// latency is raised to at least activeBufferTimeAlt and capped at
							// maxBufferTime.
							if (this.throttled)
							{
								if (latency < -activeBufferTimeMin)
									break playBlock;
								
								if (latency < activeBufferTimeAlt)
									latency = activeBufferTimeAlt;
								
								if (allowNoBufferAdjustments)
								{
									// Moving the real start this way makes the next measure read
									// zero lag at this moment, so sending resumes only as wall
									// time passes rather than bursting to catch up.
									cursor.setRealStartTime(startOut - wmsTicDiff + finalBufferTime);
		
									break playBlock;
								}
								else
								{
									if (latency > maxBufferTime)
										latency = maxBufferTime;
								}
							}
							else 
								latency = activeBufferTimeAlt;
						}
						
						long endTC = 0;
	
						boolean sendPlayStop = false;
	
						// The limit is the last adjusted timecode plus the look-ahead; past the
						// node end it is cut to one below the end and the node is marked to end
						// after this write.
						long maxTC = cursor.getLastTCAdj()+latency;
		
						endTC = maxTC;
						if (cursor.getEndTC()>=0 && endTC > cursor.getEndTC())
						{
							endTC = cursor.getEndTC();
							sendPlayStop = true;
							if (endTC > 0)
								endTC--;
						}
						writeControl.setMaxTC(endTC);
		
						if (!startWriteMode)
						{
							sendBurstStart(outstr,stream);
							startWriteMode = true;
						}

						long writeCount = mediaReader.writePackets(stream, outstr, respAMFAudioObj, respAMFVideoObj, respAMFObj, cursor, writeControl, results, sendCounts, fastPlaySettings, isVIP);
						sendBurstEnd(outstr,stream);
						sent += writeCount;
						cursor.incSendSeqCount();
						
						if (writeControl.getVideoFilter() != 7)
						{
							cursor.setWaitForKeyFrame(true);
						}
						
						if (cursor.isDelayedFillBuffer())
							cursor.setDelayedFillBuffer(false);
						
						synchronized(this.stream)
						{
							if (!cursor.isBreakLoop() && running)
							{
								if (sendPlayStop)
									results.setHitEnd(true);
								
								if (results.isHitEnd())
								{
									// The last timecode becomes the stop timecode when the node
									// had none and a limit was set, so later length and offset
									// sums use the real length.
									if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
									{
										node.setStopTC(cursor.getLastTC());
									}
									
									sent += endNode(outstr,node);
								}
							}
						}
					}
				}
			}
		}
		}
		
		// always leave the reader
		synchronized(this.stream)
		{
			// Always leave the reader, paired with enterReader at the top.
			cursor.leaveReader();
		}
		
		if (sent > 0 && logger != null)
		{
			String logMsg = "";
			
			logMsg += JSON.getChars("", 55 * 13)+dbgOldVideoFilter;
			logMsg += Base64.lastIndexOf(7 * 7, "")+dbgLastTC;
			logMsg += Base64.lastIndexOf(36 - -34, "")+dbgAvgLatency+""+maxWriteLatencyLow+""+maxWriteLatencyMid+""+maxWriteLatencyHigh+""+maxWriteLatencyCritical+"";
			logMsg += Base64.lastIndexOf(-49 - 49, "")+dbgSendSeqCount+""+minSendSeqCount+"";
			
			logger.debug(Base64.lastIndexOf(116 + 9, "")+sent+Base64.lastIndexOf(1113 / 191, "")+cursor.getLastTC()+JSON.getChars("", 81 + 36)+(cursor.getLastTC()+cursor.getStartTCOffset()));
			logger.debug(logMsg);
		}
		
		// A call that sent bytes pushes a tracker onto the list (a new one unless the start made
		// one) and gives it to the write listener's pending tracker under this stream's key; it
		// comes back through getLastTracker once the client has written those bytes.
		if (results != null && sent > 0)
		{
			tracker = ensureTracker(tracker, false);
			tracker.bytesSent = sent;
			tracker.firstTC = results.getFirstTC();
			tracker.lastTC = results.getLastTC();
			tracker.sendBufferTime = cursor.getLastSendBufferTime();
			tracker.previousTracker = trackerHead;
			trackerHead = tracker;
			
			writeListener.getPendingTracker().putInfo(streamKey, tracker);
		}
		
		return sent;
	}

	/**
	 * Refuses a seek or unpause while too many writes are undelivered. It maps the playlist time
	 * to a node and a local time, seeks the node's reader there, and records the result on the
	 * cursor; the next play call acts on it. The cursor's seeking flag and the interrupt stop a
	 * play call already running.
	 */
	private final void seekInternal(long seekTime,int seekType)
	{
		if (playlist == null)
			return ;
		
		if (playlist.size() <= 0)
			return;
		
		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
			synchronized(stream)
			{
				if ((seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE) && maxConcurrentPlays > 0)
				{
					int concurrentPlays = countPendingWrites(stream);
					if (concurrentPlays > maxConcurrentPlays)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.getChars("", 83 + 68)+concurrentPlays+""+maxConcurrentPlays+"", stream, JSON.getChars("", 1175 / 179), "", 500, node.getName());
						return;
					}
				}
				
				// Adjust timecode relative to the playlist node
				long nodeSeek = seekTime;
				// With lengths 10000, 5000 and 8000, a seek to 12000 lands in node 1 at local
				// 2000. A seek to exactly 10000 stays in node 0, and a seek past the end goes to
				// the last node at the time minus the earlier lengths. A playlist with one node
				// uses the time unchanged.
				int size = playlist.size();
				if (size > 1)
				{
					long fileOffset = 0;
					int newNode = -1;
					for (int i = 0; i < size; i++)
					{
						PlaylistNode curNode = playlist.get(i);
						long segLen = computeNodeLength(curNode);
						
						if (seekTime <= (fileOffset + segLen) || i == (size-1))
						{
							nodeSeek -= fileOffset;
							newNode = i;
							break;
						}
						else
						{
							// continue searching
							fileOffset += segLen;
						}
					}
					
					// Moving to another node closes the old reader; a new one is created and
					// opened below.
					if (nodeIndex != newNode)
					{
						if (mediaReader != null)
							mediaReader.close();
						mediaReader = null;
	
						nodeIndex = newNode;
						node = playlist.get(nodeIndex);
					}
				}
				
				if (mediaReader == null)
	            {
					mediaReader = openNodeReader(node);
	            }
				
				if (mediaReader != null)
				{
					if (!mediaReader.isOpen())
					{	
						String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							mediaReader.open(storageDir, node.getName());
							cursor.setStartPlaying(true);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.getChars("", 1566 / 239)+storageDir+""+node.getName()+Base64.lastIndexOf(59 - 20, ""), e);
						}
					}
					
		            if (mediaReader.isOpen())
		            {
		            	cursor.setSeeking(true);
		            	cursor.setInterruptPlay();
	
		    			if (!node.isStartTCValid())
		    				computeNodeLength(node);
						
		            	// The local time is measured from the node's start timecode, which
		            	// computeNodeLength sets first if it is not yet known.
		            	long nodeOffset = (long)nodeSeek+node.getStartTC();

		    			long seekTimecode = nodeOffset;
						IMediaReaderStreamPosition videoStreamPos = null;
		            	
		    			int videoTS = cursor.getSeekVideoTarget();
		    			// Seek target 1 uses video seek mode 1 when unpausing.
		    			if (cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
		    				videoTS = 1;
		    			
		    			// A client capable of smart pause resumes without a seek: the location is
		    			// the requested time and the reader keeps its position.
		    			if (seekType != SEEKTYPE_UNPAUSE || !smartPauseCapable)
		    			{
							PlaylistSeekResult result = mediaReader.seek(nodeOffset, videoTS);
							if (result == null)
							{
								seekTimecode = 0;
								mediaReader.rewind();
							}
							else
							{
								switch(cursor.getSeekTarget())
								{
									case 4:
				    					videoStreamPos = result.getVideoStreamPos();
				    					seekTimecode = result.getResultTimecode();
										mediaReader.setStreamPosition(result.getStreamPos());
										break;
									case 1:
										if (result.getVideoStreamPos() != null && result.getVideoStreamPos().isValid())
										{
											seekTimecode = result.getResultVideoTimecode();
											mediaReader.setStreamPosition(result.getVideoStreamPos());
											videoStreamPos = result.getVideoStreamPos();
										}
										else
										{
					    					seekTimecode = result.getResultTimecode();
					    					mediaReader.setStreamPosition(result.getStreamPos());
										}
										break;
									case 3:
				    					videoStreamPos = result.getVideoStreamPos();
				    					seekTimecode = result.getResultTimecode();
										mediaReader.setStreamPosition(result.getStreamPos());
										break;
								}
							}
		    			}
		    			
						// These values are read by the SEEK and UNPAUSE branches of play's start
						// section.
						cursor.setSeekType(seekType);
	            		cursor.addSeekType(seekType);
						cursor.setSeekReqLocation(nodeOffset);		
						cursor.setSeekResLocation(seekTimecode);
		    			cursor.setSeekVideoStreamPos(videoStreamPos);
	
		    			cursor.setSendAbsVideoTC(true);
		    			cursor.setSendAbsBroadcastTC(true);
		    			cursor.setSendAbsAudioTC(true);
	
		    			cursor.setStartPlaying(true);
		            	cursor.setFillBuffer(true);
		    			
		    			long maxTC = -1;
	
		    			// The node's end is looked up once by seeking (mode 4) and cached on the
		    			// node; it stays -1, meaning play to the file's end, when playLen is not
		    			// positive.
		    			if (node.getPlayLen()>0)
		    			{
		    				if (node.getStopTC() == -1)
		    				{
								long nodeStartTC = 0;
								if (node.getPlayStart()>0)
									nodeStartTC = Math.round(node.getPlayStart());
								maxTC = nodeStartTC+ Math.round(node.getPlayLen());
								PlaylistSeekResult result = mediaReader.seek(maxTC,4);
								if (result != null)
									maxTC = result.getResultTimecode();
								node.setStopTC(maxTC);
		    				}
		    				else
		    				{
		    					maxTC = node.getStopTC();
		    				}
		    			}
		    			
		    			cursor.setEndTC(maxTC);
		    			cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));

		    			cursor.setSeeking(false);
		    			
		            	WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(58 - 28, ""), new Long(seekTimecode));
	
		    			// An unpause arms the stop log event again and logs one event type; a seek
		    			// logs another.
		    			if (seekType == SEEKTYPE_UNPAUSE)
		    			{
			            	stream.setSendPlayStopLogEvent(true);
			    			putNodeLogValue(node);				    							    		
		    				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(51 - 15, ""), "", 200, node.getName());
			    			clearNodeLogValue();			    								    		
		    			}
		    			else
		    			{
			    			putNodeLogValue(node);				    							    		
		    				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.getChars("", 37 * 53), "", 200, node.getName());
			    			clearNodeLogValue();			    								    		
		    			}
		            }
				}
			}
		}		
	}

	public void seek(long seekTimecode) 
	{
		seekInternal(seekTimecode,SEEKTYPE_SEEK);
	}

	public void pauseRaw(int state, long seekTimecode) 
	{
		
	}

	/**
	 * A state of -1 toggles the stream's playing flag; 1 pauses, and any other value unpauses.
	 * Pausing sends a pause notice and logs it under the node name, or under the stream name when
	 * there is no node. Unpausing goes through seekInternal at the given time.
	 */
	public void pause(int state, long seekTimecode) 
	{
		synchronized(stream)
		{
			boolean isPlaying = false;
			if (state == -1)
				isPlaying = stream.isPlaying();
			else
				isPlaying = state == 1;
			
			stream.setIsPlaying(!isPlaying);
			
			if (isPlaying)
			{
				PlaylistNode node = playlist.get(nodeIndex);

				stream.sendPauseNotify(seekTimecode,node == null ? stream.getName() : node.getName());
				
				if (node != null)
					putNodeLogValue(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(51 * 29, ""), "", 200, node == null ? stream.getName() : node.getName());
				if (node != null)
					clearNodeLogValue();
			}
			else
			{
				seekInternal(seekTimecode, SEEKTYPE_UNPAUSE);
			}
		}
	}

    /**
     * True while the playlist has at least one node.
     */
    public boolean play() 
    {
    	return playlist.size() > 0;
    }    
	
	public void setBufferTime(int bufferTime) 
	{
		synchronized(bufferLock)
		{
			this.bufferTime  = bufferTime;
		}
	}
	
	/**
	 * Returns the value last stored by setBufferTime, read under bufferLock.
	 */
	public int getBufferTime() 
	{
		return getBufferTime(false);
	}
	
	public int getBufferTime(boolean getRealTime)
	{
		int rc = 0;
		synchronized(bufferLock)
		{
			rc = bufferTime;
		}
		return rc;
	}


		
	/**
	 * Tells the cursor to stop the current write; the next play call checks the cursor.
	 */
	public void interruptPlay() 
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();
		}
	}
	
    /**
     * Queues a plain start that fills the buffer and refreshes the throttled flag; the stream's
     * player must be a MediaStreamFilePlay, or the cast throws ClassCastException.
     */
    public void startPlay()
    {
		synchronized(stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
	    	cursor.setFillBuffer(true);
			throttled = ((MediaStreamFilePlay)this.stream.getPlayer()).isThrottled();
		}
    }
    
    public void switchPlay() 
    {
		// this does nothing
    }

	/**
	 * Returns the current node's file duration in seconds, with playStart and playLen ignored; 0
	 * when the node has no reader or the file cannot be opened, and open errors are swallowed.
	 */
	public double length() 
	{
		double len = 0.0;
		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
			if (mediaReader == null)
				mediaReader = openNodeReader(node);
			if (mediaReader != null)
			{
				if (!mediaReader.isOpen())
				{
					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !running)
							return len;
	
						String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							mediaReader.open(storageDir, node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
	            if (mediaReader.isOpen())
	            {
					String storageDir = (String)stream.getStreams().getAppInstance().getStreamStoragePath();
					double durationSecs = mediaReader.getDuration() / 1e3;
					len = durationSecs;
	            }
			}
		}
		return len;
	}
	
	/**
	 * Returns the length reported by the current node's reader, or 0 when it cannot be opened;
	 * open errors are swallowed.
	 */
	public long size()
	{
		long size = 0L;
		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
			if (mediaReader == null)
				mediaReader = openNodeReader(node);
			if (mediaReader != null)
			{
				if (!mediaReader.isOpen())
				{
					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !running)
							return size;
	
						String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							mediaReader.open(storageDir, node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
	            if (mediaReader.isOpen())
	            {
					String storageDir = (String)stream.getStreams().getAppInstance().getStreamStoragePath();
					size = mediaReader.getLength();
	            }
			}
		}
		return size;
	}

	/**
	 * Opens the current node's reader if needed, then publishes its path, extension, length,
	 * duration in seconds and the node name as global log values. The request URI is built from
	 * the client's URI, the node name and, when present, the node's query string.
	 */
	public void updateLoggingValues()
	{

		PlaylistNode node = findCurrentNode();
		if (node != null)
		{
			if (mediaReader == null)
				mediaReader = openNodeReader(node);
			if (mediaReader != null)
			{
				if (!mediaReader.isOpen())
				{
					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !running)
							return;
	
						String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							mediaReader.open(storageDir, node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
	            if (mediaReader.isOpen())
	            {
					String storageDir = (String)stream.getStreams().getAppInstance().getStreamStoragePath();
			        WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 47 * 27), mediaReader.getPath());
			        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(714 / 145, ""), mediaReader.getMediaExtension());
			        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(120 + 57, ""), Long.valueOf(mediaReader.getLength()));
			        WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", -31 - -2), Double.valueOf((double)mediaReader.getDuration() / 1e3));
			        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(9 * 27, ""), node.getName());
			        if(WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(45 * 47, "")) != null)
			            WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(87 + 94, ""), WMSLoggerFactory.getGlobalLogValue(""));
			        else
			            WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 380 / 74), node.getName());
	
			        // The timecode value is set only if nothing has set it yet.
			        if(!WMSLoggerFactory.isGlobalLogValueSet(JSON.getChars("", 53 + 63)))
			            WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-44 - -10, ""), new Long(cursor.getLastTC()));
	
					String requestURI = stream.getClient().getUri();
					requestURI = requestURI+""+node.getName();
					
			        WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 3 * 7), requestURI);
	
			        // An empty query string removes the two query values so an earlier node's
			        // query is not logged with this one.
			        String queryStr = node.getQueryStr();
					if(queryStr.length() > 0)
					{
			            WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(13 * 5, ""), queryStr);
			            WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(80 + 31, ""), queryStr);
			            requestURI = requestURI+""+queryStr;
					} else
					{
			            WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 732 / 175));
			            WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", -33 - 11));
					}
			        WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 33 * 61), requestURI);
	            }
			}
		}
	}
	
	/**
	 * Returns the cursor's seek target as set in the constructor.
	 */
	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}
	
	/**
	 * Closes a reader still open when the player is collected; errors are ignored so
	 * super.finalize still runs.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch(Exception e)
		{}
		
		super.finalize();
	}
}
