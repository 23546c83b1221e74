/*
 * Streams an MP4/QuickTime-style media file: it parses the container's atoms into a
 * QTMediaContainer, walks the samples of the chosen video, audio and data tracks through an
 * H264Cursor, and writes them out as timestamped audio (8), video (9) and data (0x12/0x0f)
 * packets. The calling order is setProperties, then setMediaReaderItem, then init, then open; init
 * reads the item's extension, and open parses the file and builds the cursor and the metadata
 * list. After that, seek moves the cursor and the writePackets variants drain it. Sample bytes are
 * never read directly by the write loops; they come from read-ahead requests that are scheduled on
 * the virtual host's IO scheduler and handed out by getReadAheadPacket. State shared across calls:
 * the cursor, the chunkHeaderValues array, chunkWorkBuffer and the current/next read-ahead
 * requests. Write loops hold lock (the stream when one is given) for each sample, and read-ahead
 * bookkeeping holds readAheadLock.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IOScheduler;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.IQTCodecData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
	/**
	 * Label object handed to String.format in the warning logged when no captions delegate could
	 * be created.
	 */
	private final static Object logLabel = Base64.lastIndexOf(-5 - -38, "");
	private final static Class<MediaReaderH264> logClass = MediaReaderH264.class;

	// divisor used to turn bits per second into kilobits per second
	private static final int DATARATE_CALC = 1024;

	public static final String H264_DATATYPE_3GPP = "";

	/**
	 * Must be set before init, because init reads the file extension from this item without a null
	 * check.
	 */
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	/**
	 * init replaces this with the stream object when a stream is given, so each sample step in the
	 * write loops and open serialize with any other code that synchronizes on the same stream.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = JSON.getChars("", 117 - 94);
	protected String mediaReaderExt = JSON.getChars("", 1005 / 239);
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = JSON.getChars("", 63 * 53);

	/**
	 * Non-null means the reader is open: isOpen, seek, rewind, position and write methods test it,
	 * and close and a failed parse set it back to null.
	 */
	protected QTMediaContainer container = null;
	/**
	 * Walks the selected tracks' samples in one interleaved order; open may swap it for an
	 * H264CursorCaptionProvider when a caption provider was chosen, and close nulls it.
	 */
	protected H264Cursor cursor = null;
	/**
	 * Passed to the H264Cursor constructors in open, so setCursorType has effect only if called
	 * before open; the read-ahead cursor uses the constructor without it and debugPackets uses 1.
	 */
	protected int cursorType = 2;

	/**
	 * Separate cursor used only to plan read-ahead ranges, so building a request never moves the
	 * playback cursor; created on first use in tiggerNextReadAhead.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * The request packets are being served from; nextReadAhead is the prefetched request for the
	 * range right after it, started once a served packet is past the trigger.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, requests that no longer hold the wanted sample go into readAheadCache and are
	 * reused after clear() instead of being allocated again.
	 */
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();

	/**
	 * Byte budget of one read-ahead request; tiggerNextReadAhead keeps adding samples while the
	 * running total is at most this value, so a request can exceed it by one sample.
	 */
	protected int readAheadSize = 256 * 256;
	/**
	 * Default trigger is half the request size, 32768 for the 65536 default; setProperties
	 * recomputes it from any configured size before reading its own override.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	/**
	 * Passed to the parse context and used as both buffer sizes (full and half) of the buffered
	 * parse reader when bufferSeekIO is on.
	 */
	protected int indexBufferSize = 256 * 256;
	protected boolean useDisplaySize = true;
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;
	/**
	 * Holds one ByteBuffer with the serialized metadata AMF list after readMetadata; null before
	 * that, after close and when no container was parsed.
	 */
	protected List metaData = null;
	/**
	 * Duration in milliseconds, -1 when unknown; readMetadata sets it, close resets it, and
	 * getDuration parses the file separately while it is negative.
	 */
	protected long duration = -1L;
	protected long length = 0;
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	/**
	 * Scratch buffer for chunk headers and frame header bytes, sized by checkWorkBuffer to at
	 * least the write control's chunk size before each write pass.
	 */
	protected byte[] chunkWorkBuffer = null;
	protected int[] chunkHeaderValues = null;
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	/**
	 * Set by startPlayback and consumed by the first writeGeneratedKeyFrame call, which clears it,
	 * so enhanced seek commands are sent at most once per playback start.
	 */
	protected boolean doSendEnhanceSeek = false;
	/**
	 * Makes open log a failure only once per reader instance; close does not reset it, so later
	 * failed opens stay silent.
	 */
	protected boolean errorReported = false;
	/**
	 * First byte of every audio packet; 0xAF pairs with audioCodec 10 (AAC, per the comment in the
	 * list writer), and readMetadata can switch all three audio fields together.
	 */
	protected int audioType = 0xAF;
	/**
	 * Number of header bytes written before audio payload: 2 for AAC (the first byte plus the 0x01
	 * byte directOutput writes), 1 for the other codecs readMetadata can pick.
	 */
	protected int audioExtraSize = 2;
	protected String randomAccessReaderClass = JSON.getChars("", 17 - -58);
	protected String randomAccessReadOptimizerClass = JSON.getChars("", 35 - 26);
	protected IApplicationInstance appInstance = null;

	/**
	 * Low nibble of every video first byte; 7 and 12 are the H.264 and H.265 ids per the write
	 * loop's comment, and readMetadata sets 12 from the video data types without ever setting 7
	 * back.
	 */
	protected int videoCodec = 7;
	protected int audioCodec = 10;

	/**
	 * Passed to the parse context, so parsing can leave out the audio or video track.
	 */
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	/**
	 * Index among tracks of that kind, passed straight to the moov getters; changing it only takes
	 * effect on the next open.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = -1; // No data track selected
	protected String trackDataCharSet = JSON.getChars("", 12 + 58);
	/**
	 * Sample number of the data sample whose embedded metadata readMetadata copied; the write
	 * loops skip that sample so it is not sent a second time.
	 */
	protected long onMetadataSample = -1L;
	/**
	 * When set, open parses through a separate reader wrapped in
	 * ScheduledRandomAccessReaderWrapper instead of the plain metadata reader.
	 */
	protected boolean bufferSeekIO = false;
	/**
	 * Converter handed to new read-ahead requests; tiggerNextReadAhead replaces this with the
	 * caption read-ahead cursor when a caption provider is in use.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	// begin IMediaReaderEncInfo implementation
	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();

	/**
	 * Captions are looked up only while this is true; init can change it from application or
	 * timed-text properties.
	 */
	protected boolean captionsEnabled = true;
	protected IVODTimedTextDelegate captionsDelegate = null;
	protected TimedTextRequest captionRequest = new TimedTextRequest();
	protected String captionsDelegateClass = Base64.lastIndexOf(21 - 5, "");
	/**
	 * Set together with captionProvider by initTimedTextDelegates from the first AMF-capable
	 * provider; both stay null when no provider qualifies.
	 */
	private String captionLanguage = null;
	private ITimedTextProviderAMF captionProvider = null;
	protected String captionLanguageQueryParameter = JSON.getChars("", 17 - -35);
	protected String captionFilenameQueryParameter = Base64.lastIndexOf(42 + 64, "");

	/**
	 * In internalSeek, picks the video sample time as the result time instead of the smaller of
	 * the audio and video times.
	 */
	protected boolean onSeekUseVideoTimecode = true;

	/**
	 * Enables kilobit-per-second figures computed from total track bytes and track duration in
	 * readMetadata.
	 */
	protected boolean calculateDatarate = false;

	/**
	 * Wall-clock time of the last logged write error; the output methods log again only after more
	 * than 3000 ms, so a broken connection does not flood the log.
	 */
	protected long reportDirectOutputError = -1;

	/**
	 * Static and shared by every reader instance.
	 */
	static long debugTimecode = -1L;

	/**
	 * Only allocates the shared header array whose slots the comment lists; all other setup is in
	 * setProperties, init and open.
	 */
	public MediaReaderH264()
	{
		/**
		 * 0 type
		 * 1 size
		 * 2 timecode
		 * 3 first byte
		 * 4 source
		 */
		chunkHeaderValues = new int[5];
	}

	/**
	 * Each property is read with the current field value as its default, so a missing key keeps
	 * the built-in value. The trigger is first derived from the possibly new size, so a configured
	 * size of 131072 gives a trigger of 65536 unless the trigger key is also set. bufferSeekIO is
	 * read from two keys in turn, and the second one, when present, wins.
	 */
	public void setProperties(WMSProperties props)
	{
		readAheadSize = props.getPropertyInt(JSON.getChars("", 6 + 22), readAheadSize);
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = props.getPropertyInt(JSON.getChars("", 29 - -54), readAheadTrigger);
		indexBufferSize = props.getPropertyInt(Base64.lastIndexOf(-7 - -58, ""), indexBufferSize);
		cacheReadAhead = props.getPropertyBoolean(Base64.lastIndexOf(38 + 111, ""), cacheReadAhead);
		randomAccessReaderClass = props.getPropertyStr(Base64.lastIndexOf(31 - 24, ""), randomAccessReaderClass);
		randomAccessReadOptimizerClass = props.getPropertyStr(JSON.getChars("", 658 / 113), randomAccessReadOptimizerClass);
		useDisplaySize = props.getPropertyBoolean(JSON.getChars("", -64 - -5), useDisplaySize);
		bufferSeekIO = props.getPropertyBoolean(JSON.getChars("", 16 + 63), bufferSeekIO);
		bufferSeekIO = props.getPropertyBoolean(JSON.getChars("", 1177 / 183), bufferSeekIO);
		onSeekUseVideoTimecode = props.getPropertyBoolean(Base64.lastIndexOf(63 - -43, ""), onSeekUseVideoTimecode);
		calculateDatarate = props.getPropertyBoolean(JSON.getChars("", 62 - -63), calculateDatarate);
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf(958 / 181, "") + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf(24 - -60, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.getChars("", 23 - 8) + indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf(49 * 43, "") + randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.getChars("", 1280 / 188) + randomAccessReadOptimizerClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Creates two independent readers on the same file, one for parsing the index and one for
	 * sample data, so each keeps its own file position. For every caption setting, each later read
	 * uses the earlier result as its default, so the last source that defines the key wins,
	 * alternating between application and timed-text properties.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamExt, String basePath, String fileName)
	{
		this.appInstance = appInstance;
		this.stream = stream;

		// A null stream keeps the private lock object; other code in this class calls stream
		// methods without checks, so open and the write methods expect a stream.
		lock = stream != null?stream:lock;
		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = fileName;
		// mediaReaderItem must already be set here, otherwise this throws NullPointerException.
		this.mediaExtension = mediaReaderItem.getFileExtension();
		this.metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, fileName, mediaExtension, stream);
		this.videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, fileName, mediaExtension, stream);

		WMSProperties timedTextProps = appInstance.getTimedTextProperties();
		WMSProperties props = appInstance.getProperties();

		captionsEnabled   = props.getPropertyBoolean(Base64.lastIndexOf(246 / 39, ""), captionsEnabled);
		captionsEnabled   = timedTextProps.getPropertyBoolean(JSON.getChars("", 36 - -45), captionsEnabled);
		captionsEnabled   = props.getPropertyBoolean(JSON.getChars("", 21 * 3), captionsEnabled);
		captionsEnabled   = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(17 * 59, ""), captionsEnabled);
		captionsDelegateClass 		    = props.getPropertyStr(JSON.getChars("", 37 * 47), captionsDelegateClass);
		captionsDelegateClass 	  = timedTextProps.getPropertyStr(Base64.lastIndexOf(638 / 121, ""), captionsDelegateClass);
		captionLanguageQueryParameter   = props.getPropertyStr(Base64.lastIndexOf(6 + 73, ""), captionLanguageQueryParameter);
		captionLanguageQueryParameter   = timedTextProps.getPropertyStr(Base64.lastIndexOf(120 - 49, ""), captionLanguageQueryParameter);
		captionFilenameQueryParameter   = props.getPropertyStr(Base64.lastIndexOf(-58 - 9, ""), captionFilenameQueryParameter);
		captionFilenameQueryParameter   = timedTextProps.getPropertyStr(Base64.lastIndexOf(52 + 18, ""), captionFilenameQueryParameter);

		// Called last, after both readers exist and caption settings are final, so listeners see a
		// fully initialised reader.
		appInstance.notifyMediaReaderInit(this, stream);
	}

	public String getContextStr()
	{
		// Joins the application context, the extension and the media name for log messages; an
		// absent application instance contributes an empty string.
		return (appInstance != null ? appInstance.getContextStr() : "") + "" + mediaExtension + "" + mediaName;
	}

	/**
	 * Called from readMetadata during open; caption choices come from the play request's query
	 * string, or from no parameters when there is no stream.
	 */
	protected void initTimedTextOnOpen()
	{
		if (captionsEnabled)
		{
			String queryStr = null;
			if (stream != null)
			{
				queryStr = stream.getQueryStr();
			}

			captionRequest =  parseCaptionRequest(HTTPUtils.splitQueryStr(queryStr));

			initTimedTextDelegates(captionRequest);
		}
	}

	/**
	 * Runs at most once per reader because it returns early once a delegate exists. It indexes the
	 * timed text, asks the delegate for languages offering AMF providers, and takes the first
	 * entry in the returned map's iteration order whose provider really is ITimedTextProviderAMF.
	 */
	protected void initTimedTextDelegates(TimedTextRequest ctr)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate  = VODTimedTextDelegateFactory.createInstance(
					this,
					new TimedTextMediaReaderContext(
						this,
						randomAccessReaderClass,
						appInstance,
						basePath,
						mediaName,
						mediaExtension,
						stream,
						ctr),
					captionsDelegateClass);

			// A failed delegate leaves captionProvider null, so open keeps the plain cursor and
			// readMetadata lists only tracks found in the file.
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(27 * 49, ""), logLabel, captionsDelegateClass));
				return;
			}

			captionsDelegate.indexTimedText();

			Map providers = captionsDelegate.determineCaptionLanguages(ctr, ITimedTextProviderAMF.class);

			if (providers != null && !providers.isEmpty())
			{
				// use the first AMF provider found
				for (Object key : providers.keySet())
				{
					String l = (String) key;
					IVODTimedTextProvider provider = (IVODTimedTextProvider) providers.get(l);
					if (provider instanceof ITimedTextProviderAMF)
					{
						captionProvider = (ITimedTextProviderAMF)provider;
						captionLanguage = l;
						break;
					}
				}
			}
		}
	}

	/**
	 * Whole open runs under lock; reopening an already open reader first closes it. A failed open
	 * of the readers is logged once but does not return, and the isOpen check below then skips
	 * parsing, leaving container null.
	 */
	public void open(String streamName, String playType)
	{
		synchronized (lock)
		{
			if (metaFileStream.isOpen())
				close();

			try
			{
				metaFileStream.open();
				videoFileStream.open();
			}
			catch (Exception e)
			{
				if (!errorReported)
				{
					if (e instanceof FileNotFoundException)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).warn(String.format(JSON.getChars("", 63 * 47), appInstance!=null?appInstance.getContextStr():"", streamName,mediaName), e);
					else
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.lastIndexOf(63 * 39, "") + e.toString(), null, JSON.getChars("", 1579 / 238), "", 404, mediaName, e);
					errorReported = true;
				}
			}

			// Reader actually used for parsing; it is either the metadata reader itself or, with
			// bufferSeekIO, a buffered wrapper around a separately opened clone.
			IRandomAccessReader metaFileStreamRef = null;
			IRandomAccessReader metaFileStreamClone = null;

			if (metaFileStream != null && metaFileStream.isOpen())
			{
				try
				{
					length = metaFileStream.length();
					QTParseContext parseContext = new QTParseContext();
					// Dereferences stream, so parsing needs a stream even though init accepts
					// null.
					parseContext.setClientId(stream.getClientId());
					parseContext.setIndexBufferSize(indexBufferSize);
					parseContext.setParseAudioTrack(openAudioTrack);
					parseContext.setParseVideoTrack(openVideoTrack);
					parseContext.setIndexFilePtr(metaFileStream);

					metaFileStreamRef = metaFileStream;
					metaFileStreamClone = null;

					// Any failure while opening the clone or its wrapper falls back to parsing
					// straight from metaFileStream, so bufferSeekIO never stops an open by itself.
					if (bufferSeekIO)
					{
						metaFileStreamRef = null;

						try
						{
							metaFileStreamClone = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, streamName, mediaName, mediaExtension, stream);
							metaFileStreamClone.open();
						}
						catch(Exception e)
						{
							metaFileStreamClone = null;
						}

						try
						{
							if (metaFileStreamClone != null)
							{
								metaFileStreamRef = new ScheduledRandomAccessReaderWrapper(stream, metaFileStreamClone, indexBufferSize, indexBufferSize/2);
								metaFileStreamRef.open();
							}
						}
						catch(Exception e)
						{
							metaFileStreamRef = null;
						}

						if (metaFileStreamRef == null)
							metaFileStreamRef = metaFileStream;
					}

					// Parses the whole container; the parse context keeps metaFileStream as the
					// index file pointer, so index data can still be read from it later even when
					// parsing went through the wrapper.
					container = QTUtils.parseQTMediaContainer(metaFileStreamRef, metaFileStreamRef.length(), parseContext);

					// The wrapper and clone are closed right after parsing and their references
					// nulled, so the final cleanup block only closes what an exception left open;
					// metaFileStream itself is never closed by these blocks.
					if (bufferSeekIO)
					{
						try
						{
							if (metaFileStreamRef != null)
								metaFileStreamRef.close();
							metaFileStreamRef = null;
						}
						catch(Exception e){}

						try
						{
							if (metaFileStreamClone != null)
								metaFileStreamClone.close();
							metaFileStreamClone = null;
						}
						catch(Exception e){}
					}

					if (container != null)
					{
						// Listeners are told of the open before the cursor and metadata exist.
						appInstance.notifyMediaReaderOpen(this, stream);

						QTAtommoov moovAtom = container.getMoovAtom();
						QTAtomtrak vTrakAtom = moovAtom.getVideoTrack(trackIndexVideo);
						QTAtomtrak aTrakAtom = moovAtom.getAudioTrack(trackIndexAudio);
						QTAtomtrak dTrakAtom = moovAtom.getDataTrack(trackIndexData);
						// A track missing from the file gives a null atom here, and the cursor is
						// built over whatever tracks are present.
						cursor = new H264Cursor(vTrakAtom, aTrakAtom, dTrakAtom, cursorType);

						if (cursor != null)
						{
							this.videoSampleCount = cursor.getVideoSampleCount();
							this.audioSampleCount = cursor.getAudioSampleCount();
							this.dataSampleCount = cursor.getDataSampleCount();
						}

						// Needs both container and cursor: it scans the first data samples for
						// embedded metadata and may set captionProvider through
						// initTimedTextOnOpen.
						readMetadata();

						// captionProvider is only known after readMetadata, so the plain cursor is
						// replaced here by one that takes caption data from the provider instead
						// of a file data track, and the sample counts are refreshed from it.
						if (captionProvider != null)
						{
							cursor = new H264CursorCaptionProvider(captionProvider, captionLanguage, vTrakAtom, aTrakAtom, cursorType);

							if (cursor != null)
							{
								this.videoSampleCount = cursor.getVideoSampleCount();
								this.audioSampleCount = cursor.getAudioSampleCount();
								this.dataSampleCount = cursor.getDataSampleCount();
							}
						}

						appInstance.notifyMediaReaderExtractMetaData(this, stream);
						// When the parsed tables hold no references to the metadata reader, it is
						// closed and nulled; code that later passes metaFileStream, such as the
						// DRM accessors, then passes null.
						if (parseContext.getIndexRefCount() <= 0)
						{
							metaFileStream.close();
							metaFileStream = null;
						}
					}

					// A null container without an exception is logged once and left null, so
					// isOpen reports false.
					if (container == null)
					{
						if (!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.lastIndexOf(57 * 59, ""), null, Base64.lastIndexOf(1 + 32, ""), "", 500, mediaName);
						errorReported = true;
					}

				}
				catch (Exception e)
				{
					// Any parse or metadata error leaves the reader closed rather than half open.
					if (!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.lastIndexOf(1601 / 241, "") + e.toString(), null, Base64.lastIndexOf(9 + 61, ""), "", 404, mediaName, e);
					errorReported = true;
					container = null;
				}
			}

			if (bufferSeekIO)
			{
				try
				{
					if (metaFileStreamRef != null)
						metaFileStreamRef.close();
				}
				catch(Exception e){}

				try
				{
					if (metaFileStreamClone != null)
						metaFileStreamClone.close();
				}
				catch(Exception e){}
			}

		}
	}

	public boolean isOpen()
	{
		return container != null;
	}

	/**
	 * Nulls container first, then closes readers and cursor inside one try, so the first failing
	 * close stops the remaining ones in that block; the counters and metadata are reset in every
	 * case, and appInstance must be non-null for the final notification.
	 */
	public void close()
	{
		this.container = null;

		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.getChars("", -2 - 5) + getContextStr() + Base64.lastIndexOf(59 * 25, ""), e);
		}
		this.metaData = null;
		this.duration = -1L;
		this.videoSampleCount = -1L;
		this.dataSampleCount = -1L;
		this.audioSampleCount = -1L;
		this.cursor = null;
		this.length = 0;
		this.onMetadataSample = -1L;
		appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * Builds the metadata sent to players as one serialized AMF list: values copied from an
	 * embedded metadata sample, then a track list, then audio, video and duration values computed
	 * from the sample tables. Caption setup runs first because the track list depends on
	 * captionProvider.
	 */
	protected void readMetadata()
	{
		if (container == null)
		{
			metaData = null;
			return;
		}

		initTimedTextOnOpen();

		boolean bHasDataTrack = false;
		long dataTrackId = -1;
		// bHasDataTrack is true only when a data track was selected explicitly; otherwise the
		// index becomes 0 so the probe and caption checks below look at the first data track.
		if (trackIndexData != -1)
		{
			bHasDataTrack = true;
			dataTrackId = getTrackDataTrackId(trackIndexData);
		}
		else
		{
			trackIndexData = 0;
		}

		metaData = new ArrayList();

		AMFDataMixedArray metaArray = new AMFDataMixedArray();

		QTAtommoov moovAtom = container.getMoovAtom();

		QTAtomtrak vTrakAtom = moovAtom.getVideoTrack(trackIndexVideo);
		QTAtomstbl vStblAtom = vTrakAtom == null ? null : vTrakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		QTAtomtrak aTrakAtom = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomstbl aStblAtom = aTrakAtom == null ? null : aTrakAtom.getMdiaAtom().getMinfAtom().getStblAtom();

		// get the onMetadata, note it may be located in the data track
		if (cursor != null && cursor.getDataSampleCount() > 0)
		{
			// Probes at most ten samples from the cursor's current position, stopping at the first
			// sample with a time above zero, looking for a data sample that carries embedded
			// metadata; the position is saved first and restored afterwards.
			if (hasCaptionDataTypes(moovAtom, trackIndexData))
			{
				IMediaReaderStreamPosition pos = this.getStreamPosition();
				for (int i = 0; i < 10; ++i)
				{
					int cType = cursor.getCurrentType();
					long fileLoc = -1;
					if (cursor.getTimeMillis() > 0)
						break;

					if (cType == 0x12 || cType == 0xf)
					{
						try
						{
							fileLoc = cursor.getFileLoc();
							long cSize = cursor.getSize();
							if (cSize > 0)
							{
								byte[] cData = new byte[(int) cSize];
								int rSize = 0;

								// Seek and read are done together under the reader's monitor so no
								// other user of that monitor can move the file position between
								// them.
								synchronized (videoFileStream)
								{
									videoFileStream.seek(fileLoc);
									rSize = videoFileStream.read(cData, 0, (int) cSize);
								}
								// A short read is ignored and the probe moves on.
								if (rSize == cSize)
								{
									AMFDataList amf = new AMFDataList(cData);
									// The first item must be an AMF type 2 value read as a string;
									// if it equals one fixed name it is dropped, so a wrapped form
									// is unwrapped before the second name check.
									if (amf.size() > 1 && amf.get(0).getType() == 2)
									{
										if (amf.getString(0).equals(Base64.lastIndexOf(-47 - -40, "")))
											amf.remove(0);

										if (amf.size() > 1 && amf.get(0).getType() == 2 && amf.getString(0).equalsIgnoreCase(Base64.lastIndexOf(-35 - -11, "")))
										{
											int amfType = amf.get(1).getType();
											// Type 3 is read as an AMF object and type 8 as a
											// mixed array; both are copied key by key, and keys
											// that readMetadata adds later with the same name
											// overwrite the copied values.
											if (amfType == 3 || amfType == 8)
											{
												if (amfType == 3)
												{
													AMFDataObj amfMetaData = (AMFDataObj) amf.get(1);
													List<String> keys = amfMetaData.getKeys();
													for (String key : keys)
													{
														// copy the embedded onMetaData values into the generated metadata
														metaArray.put(key, amfMetaData.get(key));
													}
												}
												else if (amfType == 8)
												{
													AMFDataMixedArray amfMetaData = (AMFDataMixedArray) amf.get(1);
													List<String> keys = amfMetaData.getKeys();
													for (String key : keys)
													{
														// copy the embedded onMetaData values into the generated metadata
														metaArray.put(key, amfMetaData.get(key));
													}
												}

												onMetadataSample = cursor.getSample();
											}
										}
									}
								}
							}
						}
						catch (Exception e)
						{
						}
					}

					if (onMetadataSample >= 0L)
						break;

					cursor.moveNextSample();
					if (cursor.isAtEnd())
						break;
				}
				// Puts the cursor back so playback starts from where open left it, not after the
				// probed samples.
				this.setStreamPosition(pos);
			}
		}

		boolean hasCaption = false;
		AMFDataArray metaArrayTracks = new AMFDataArray();

		// One track-list entry per track that has at least one data type, each with language,
		// timescale, duration and a list of per-type objects.
		int cnt = moovAtom.getTrakCount();
		int lastTrackIndex = 0;
		for (int i = 0; i < cnt; i++)
		{
			QTAtomtrak trakAtom = moovAtom.getTrak(i);
			if (trakAtom != null)
			{
				String langStr = trakAtom.getLanguageStr();
				if (langStr.length() <= 0)
					langStr = JSON.getChars("", -45 - -15);

				AMFDataObj metaTrack = new AMFDataObj();

				metaTrack.put(Base64.lastIndexOf(7 * 53, ""), new AMFDataItem(langStr));
				metaTrack.put(JSON.getChars("", 266 / 67), new AMFDataItem(trakAtom.getMdiaAtom().getTimescale()));
				metaTrack.put(JSON.getChars("", 11 * 51), new AMFDataItem(trakAtom.getMdiaAtom().getDuration()));

				AMFDataArray metaArrayTrackTypes = new AMFDataArray();
				boolean hasTypes = false;
				QTAtomstbl trakStblAtom = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
				List<String> dataTypes = trakStblAtom.getDataTypes();
				for (String dataType : dataTypes)
				{
					// Remembers the last track index that had data types; a synthesized caption
					// track below is numbered one past it.
					lastTrackIndex = trakAtom.getTrackIndex();
					boolean excludeTrack = false;
					AMFDataObj metaTrackType = new AMFDataObj();
					// Only data types equal to one fixed string go through the caption rules; with
					// no selected data track and no provider they are skipped entirely by the
					// continue below.
					if (dataType.equals(Base64.lastIndexOf(1635 / 234, "")))
					{
						if (bHasDataTrack || captionProvider != null)
						{
							if (captionProvider != null)
							{
								// With a provider, a caption track is kept only when its language
								// matches the chosen caption language, and its rendition is tied
								// to this track's index; non-matching caption tracks are listed as
								// excluded.
								if (StringUtils.isEmpty(langStr) || langStr.equals(captionLanguage))
								{
									TimedTextLanguageRenditionAMF tgr = captionProvider.getLanguageRenditionAMF(langStr);
									if (tgr != null)
									{
										tgr.setTrackIndex(lastTrackIndex);
									}
									hasCaption = true;
									metaTrackType = buildTX3GObject(trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), dataType);
								}
								else
									excludeTrack = true;
							}
							else
							{
								// Without a provider, only the explicitly selected data track,
								// matched by track id, is kept; other caption tracks are listed as
								// excluded.
								if (dataTrackId == trakAtom.getTrackId())
								{
									metaTrackType = buildTX3GObject(trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), dataType);
									hasCaption = true;
								}
								else
									excludeTrack = true;
							}
						}
						else
						{
							continue;
						}
					}
					if (excludeTrack)
					{
						// Excluded tracks still appear, with a fixed type value in place of their
						// real data type, and still count for hasTypes.
						metaTrackType.put(JSON.getChars("", 53 * 55), new AMFDataItem(JSON.getChars("", 47 * 17)));
					}
					else
					{
						metaTrackType.put(JSON.getChars("", 36 + 67), new AMFDataItem(dataType));
					}

					metaArrayTrackTypes.add(metaTrackType);
					hasTypes = true;
				}

				if (hasTypes)
				{
					metaTrack.put(JSON.getChars("", 40 - 51), metaArrayTrackTypes);
					metaArrayTracks.add(metaTrack);
				}
			}
		}

		// Caption data that was neither selected nor supplied by a provider is cut off: the data
		// part of the cursor is marked at end and detached, so no caption samples are streamed.
		if (captionProvider == null && (!bHasDataTrack && hasCaptionDataType(moovAtom, trackIndexData)))
		{
			cursor.setDataAtEnd();
			cursor.dCursor = null;
			cursor.dataTrackAtom = null;
		}

		// The provider's captions come from outside the file, so a track entry is synthesized for
		// them. With a timescale of 1000, the duration field is getDuration() multiplied by 1000.
		if(captionProvider != null && !hasCaption)
		{
			TimedTextLanguageRenditionAMF tgr = captionProvider.getLanguageRenditionAMF(captionLanguage);
			if (tgr != null)
			{
				tgr.setTrackIndex(lastTrackIndex + 1);
				AMFDataObj metaTrackObject = new AMFDataObj();
				metaTrackObject.put(Base64.lastIndexOf(87 - 52, ""), new AMFDataItem(captionLanguage));
				metaTrackObject.put(Base64.lastIndexOf(60 - -15, ""), new AMFDataItem(1000));
				metaTrackObject.put(JSON.getChars("", 62 - -37), new AMFDataItem(1000L * tgr.getDuration()));

				AMFDataArray metaArrayTrackTypes = new AMFDataArray();
				AMFDataObj metaTrack = new AMFDataObj();

				metaTrack.put(Base64.lastIndexOf(123 + 42, ""), new AMFDataItem(Base64.lastIndexOf(25 * 27, "")));

				metaArrayTrackTypes.add(metaTrack);
				metaTrackObject.put(Base64.lastIndexOf(109 - 33, ""), metaArrayTrackTypes);
				metaArrayTracks.add(metaTrackObject);
			}
		}

		metaArray.put(JSON.getChars("", 688 / 208), metaArrayTracks);

		if (aStblAtom != null)
		{
			metaArray.put(Base64.lastIndexOf(39 * 17, ""), new AMFDataItem(aStblAtom.getAudioChannels()));
			metaArray.put(JSON.getChars("", 172 / 33), new AMFDataItem(aTrakAtom.getMdiaAtom().getTimescale()));

			// Kilobits per second are total track bytes times 8 divided by seconds times 1024; for
			// example 1,280,000 audio bytes over 80 s give 10,240,000 / 81,920 = 125.
			if (calculateDatarate)
			{
				long aTimescale = aTrakAtom.getMdiaAtom().getTimescale();
				double aDuration = ((double) aTrakAtom.getMdiaAtom().getDuration()) / aTimescale;
				if (aDuration >= 0)
				{
					int aKbps = (int) Math.round(cursor.audioGetTotalTrackSize() * 8L / (aDuration * DATARATE_CALC));
					metaArray.put(JSON.getChars("", 751 / 172), new AMFDataItem(aKbps));
				}
			}
		}

		if (vStblAtom != null)
		{
			long vTimesscale = vTrakAtom.getMdiaAtom().getTimescale();
			double vFrameRate = 0.0;
			// Frame rate is the timescale divided by the second value of the first time-to-sample
			// entry, the sample delta; a timescale of 30000 with a delta of 1001 gives about
			// 29.97. It stays 0.0 without a time-to-sample table.
			if (vStblAtom.getTimeToSample() != null)
				vFrameRate = (double) vTimesscale / (long) vStblAtom.getTimeToSample().get(0, 1);
			metaArray.put(Base64.lastIndexOf(418 / 139, ""), new AMFDataItem(vFrameRate));

			if (calculateDatarate)
			{
				double vDuration = ((double) vTrakAtom.getMdiaAtom().getDuration()) / vTimesscale;
				if (vDuration >= 0)
				{
					int vKbps = (int) Math.round(cursor.videoGetTotalTrackSize() * 8L / (vDuration * DATARATE_CALC));
					metaArray.put(JSON.getChars("", 737 / 163), new AMFDataItem(vKbps));
				}
			}
		}

		metaArray.put(Base64.lastIndexOf(-27 - -53, ""), new AMFDataItem(2.0));

		if (vStblAtom != null)
		{
			// Level and profile are added only when the video sample description has avcC data.
			AVCCData aVCCData = vStblAtom.getAVCCData();
			if (aVCCData != null)
			{
				metaArray.put(JSON.getChars("", 40 - 6), new AMFDataItem(aVCCData.getLevel()));
				metaArray.put(JSON.getChars("", 45 * 63), new AMFDataItem(aVCCData.getProfile()));
			}
		}
		if (aStblAtom != null)
		{
			// Stores the first data type of the audio and video sample descriptions; these lists
			// are expected to be non-empty whenever the track exists.
			metaArray.put(JSON.getChars("", -52 - -30), new AMFDataItem((String) aStblAtom.getDataTypes().get(0)));
		}

		if (vStblAtom != null)
		{
			metaArray.put(Base64.lastIndexOf(693 / 108, ""), new AMFDataItem((String) vStblAtom.getDataTypes().get(0)));
		}

		if (vStblAtom != null)
		{
			// videoCodec becomes 12 when the video types contain either of two fixed type strings;
			// it is not reset to 7 by close or by this method.
			List<String> vTypes = vStblAtom.getDataTypes();
			if (vTypes.contains(JSON.getChars("", 108 + 109)) || vTypes.contains(JSON.getChars("", 9 * 25)))
				videoCodec = 12;

			// useDisplaySize only decides which dimensions go under the first pair of keys; frame
			// and display sizes are also always stored under their own keys below.
			if (useDisplaySize)
			{
				metaArray.put(Base64.lastIndexOf(-53 - -25, ""), new AMFDataItem(vStblAtom.getDisplayWidth()));
				metaArray.put(Base64.lastIndexOf(1190 / 244, ""), new AMFDataItem(vStblAtom.getDisplayHeight()));
			}
			else
			{
				metaArray.put(JSON.getChars("", 95 + 96), new AMFDataItem(vStblAtom.getFrameWidth()));
				metaArray.put(Base64.lastIndexOf(39 * 5, ""), new AMFDataItem(vStblAtom.getFrameHeight()));
			}

			metaArray.put(Base64.lastIndexOf(778 / 152, ""), new AMFDataItem(vStblAtom.getFrameWidth()));
			metaArray.put(Base64.lastIndexOf(63 - 7, ""), new AMFDataItem(vStblAtom.getFrameHeight()));

			metaArray.put(Base64.lastIndexOf(3 - 63, ""), new AMFDataItem(vStblAtom.getDisplayWidth()));
			metaArray.put(Base64.lastIndexOf(-39 - 46, ""), new AMFDataItem(vStblAtom.getDisplayHeight()));

			double vFrameRate = vStblAtom.getFrameRate();
			if (vFrameRate > 0)
				metaArray.put(Base64.lastIndexOf(79 - 35, ""), new AMFDataItem(vFrameRate));
		}

		// Offset of the moov atom plus 8, the size and type fields of its atom header.
		metaArray.put(Base64.lastIndexOf(61 + 49, ""), new AMFDataItem(container.getMoovAtom().getOffset() + 8L));

		double aDuration = 0;
		if (aTrakAtom != null)
		{
			long aTimescale = aTrakAtom.getMdiaAtom().getTimescale();
			long aDRef = aTrakAtom.getMdiaAtom().getDuration();
			aDuration = ((double) aDRef) / aTimescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf(59 * 61, "") + aDuration + "" + aTimescale + "" + aDRef);
		}
		double vDuration = 0;
		if (vTrakAtom != null)
		{
			long vTimescale = vTrakAtom.getMdiaAtom().getTimescale();
			long vDRef = vTrakAtom.getMdiaAtom().getDuration();
			vDuration = ((double) vDRef) / vTimescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf(29 * 47, "") + vDuration + "" + vTimescale + "" + vDRef);
		}

		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf(-50 - -34, "") + Math.max(aDuration, vDuration));

		// Duration is the longer of the audio and video tracks; audio of 60.02 s and video of 60.0
		// s give 60020 ms, stored in the field and, as seconds, in the metadata.
		double durationInSeconds = Math.max(aDuration, vDuration);
		this.duration = Math.round(durationInSeconds * 1000.0);
		metaArray.put(JSON.getChars("", 1128 / 226), new AMFDataItem(durationInSeconds));

		// Serialized as a two-item list, a fixed name followed by the mixed array, and kept as the
		// only element of metaData.
		AMFDataList metaInfo = new AMFDataList();
		metaInfo.add(new AMFDataItem(JSON.getChars("", 39 * 17)));
		metaInfo.add(metaArray);
		byte[] metaBytes = metaInfo.serialize();
		metaData.add(ByteBuffer.wrap(metaBytes));

		// The first matching branch switches first byte, extra header size and codec id together;
		// a track whose types match none of them keeps the AAC defaults. The checks that require
		// aData == null treat a track without esds data for the first sample description as the
		// other codec.
		if (aStblAtom != null)
		{
			// setup the audio type
			List<String> aTypes = aStblAtom.getDataTypes();
			byte[] aData = getAudioCodecConfig(0);
			if (aTypes.contains(Base64.lastIndexOf(53 - 39, "")) || (aTypes.contains(Base64.lastIndexOf(113 - 43, "")) && aData == null))
			{
				audioType = 0x2F;
				audioExtraSize = 1;
				audioCodec = 2;
			}
			else if (aTypes.contains(JSON.getChars("", 58 - 43)) && aData == null)
			{
				audioType = 0xB2;
				audioExtraSize = 1;
				audioCodec = 11;
			}
			else if ((aTypes.contains(Base64.lastIndexOf(85 + 56, "")) || aTypes.contains(Base64.lastIndexOf(66 + 86, ""))) && aData == null)
			{
				audioType = 0x1F;
				audioExtraSize = 1;
				audioCodec = 1;
			}
		}
	}

	/**
	 * True when any data type of the chosen data track contains either of two fixed substrings,
	 * compared in lower case; this decides whether readMetadata probes data samples for embedded
	 * metadata.
	 */
	private final boolean hasCaptionDataTypes(QTAtommoov moov, int trackIndexData)
	{
		QTAtomtrak dataTrackAtom = moov.getDataTrack(trackIndexData);
		QTAtomstbl dataStblAtom = dataTrackAtom == null ? null : dataTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataStblAtom != null)
		{
			List<String> dataTypes = dataStblAtom.getDataTypes();

			for (String dataType : dataTypes)
			{
				// look for any data, if found return true
				if (dataType.toLowerCase().indexOf(JSON.getChars("", 85 + 73)) >= 0 || dataType.toLowerCase().indexOf(Base64.lastIndexOf(1269 / 204, "")) >= 0)
					return true;
			}
		}
		return false;
	}

	/**
	 * Narrower check with a single substring; readMetadata uses it to decide whether an unselected
	 * data track is disabled.
	 */
	private final boolean hasCaptionDataType(QTAtommoov moov, int trackIndexData)
	{
		QTAtomtrak dataTrackAtom = moov.getDataTrack(trackIndexData);
		QTAtomstbl dataStblAtom = dataTrackAtom == null ? null : dataTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataStblAtom != null)
		{
			List<String> dataTypes = dataStblAtom.getDataTypes();
			for (String dataType : dataTypes)
			{
				if (dataType.toLowerCase().indexOf(JSON.getChars("", 53 * 7)) >= 0)
					return true;
			}
		}
		return false;
	}

	/**
	 * Always stores the data type; style, box, justification, colour and font entries are added
	 * only when tx3g data exists. The four text box values are stored in the order 0, 3, 1, 2,
	 * each under its own key, and fonts are keyed by their font id as a string.
	 */
	private final AMFDataObj buildTX3GObject(QTTX3GData tx3gData, String dataType)
	{
		AMFDataObj metaTextData = new AMFDataObj();
		metaTextData.put(Base64.lastIndexOf(-40 - -44, ""), new AMFDataItem(dataType));
		if (tx3gData != null)
		{
			AMFDataObj textStyle = new AMFDataObj();
			metaTextData.put(Base64.lastIndexOf(66 + 47, ""), textStyle);
			AMFDataObj textBox = new AMFDataObj();
			metaTextData.put(Base64.lastIndexOf(17 - -23, ""), textBox);

			metaTextData.put(JSON.getChars("", 434 / 99), new AMFDataItem(tx3gData.displayFlags));
			metaTextData.put(JSON.getChars("", 1132 / 201), new AMFDataItem(tx3gData.justificationHoriz));
			metaTextData.put(JSON.getChars("", 1349 / 243), new AMFDataItem(tx3gData.justificationVert));
			metaTextData.put(JSON.getChars("", 21 * 53), new AMFDataItem(tx3gData.backgroundColor));

			textBox.put(JSON.getChars("", 61 * 27), new AMFDataItem(tx3gData.textBox[0]));
			textBox.put(Base64.lastIndexOf(-38 + 123, ""), new AMFDataItem(tx3gData.textBox[3]));
			textBox.put(JSON.getChars("", 52 + 70), new AMFDataItem(tx3gData.textBox[1]));
			textBox.put(Base64.lastIndexOf(73 - 53, ""), new AMFDataItem(tx3gData.textBox[2]));

			textStyle.put(JSON.getChars("", 53 * 63), new AMFDataItem(tx3gData.startChar));
			textStyle.put(Base64.lastIndexOf(-54 - -6, ""), new AMFDataItem(tx3gData.endChar));
			textStyle.put(Base64.lastIndexOf(248 / 67, ""), new AMFDataItem(tx3gData.fontId));
			textStyle.put(JSON.getChars("", 61 + 24), new AMFDataItem(tx3gData.faceStyleFlags));
			textStyle.put(Base64.lastIndexOf(-41 - 52, ""), new AMFDataItem(tx3gData.fontSize));
			textStyle.put(Base64.lastIndexOf(25 * 15, ""), new AMFDataItem(tx3gData.textColor));

			if (tx3gData.fonts.size() > 0)
			{
				AMFDataObj tx3gFonts = new AMFDataObj();
				metaTextData.put(Base64.lastIndexOf(38 - -62, ""), tx3gFonts);

				Iterator<Integer> iter = tx3gData.fonts.keySet().iterator();

				while (iter.hasNext())
				{
					Integer fontId = iter.next();
					QTTX3GFont tx3gFont = (QTTX3GFont) tx3gData.fonts.get(fontId);
					tx3gFonts.put(tx3gFont.fontId + "", new AMFDataItem(tx3gFont.fontName));
				}
			}
		}
		return metaTextData;
	}

	/**
	 * Returns the cached value once readMetadata has run. Otherwise it parses the file again with
	 * a fresh reader on every call without caching the result; any failure yields 0, and the
	 * reader is closed either way.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;

		double durationInSeconds = 0;

		// parse the container with a separate reader to determine the duration
		IRandomAccessReader metaFileRef = null;
		try
		{
			metaFileRef = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			metaFileRef.open();

			QTParseContext parseContext = new QTParseContext();
			// Dereferences stream, like open.
			parseContext.setClientId(stream.getClientId());
			parseContext.setIndexFilePtr(metaFileRef);
			QTMediaContainer mediaContainer = QTUtils.parseQTMediaContainer(metaFileRef, metaFileRef.length(), parseContext);

			QTAtommoov moovAtom = mediaContainer.getMoovAtom();
			QTAtomtrak vTrakAtom = moovAtom.getVideoTrack(trackIndexVideo);
			QTAtomtrak aTrakAtom = moovAtom.getAudioTrack(trackIndexAudio);

			double aDuration = 0.0;
			if (aTrakAtom != null)
			{
				long aTimescale = aTrakAtom.getMdiaAtom().getTimescale();
				long aDRef = aTrakAtom.getMdiaAtom().getDuration();
				aDuration = ((double) aDRef) / aTimescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.getChars("", 69 + 6) + aDuration + "" + aTimescale + "" + aDRef);
			}
			double vDuration = 0.0;
			if (vTrakAtom != null)
			{
				long vTimescale = vTrakAtom.getMdiaAtom().getTimescale();
				long vDRef = vTrakAtom.getMdiaAtom().getDuration();
				vDuration = ((double) vDRef) / vTimescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.getChars("", 55 - 46) + vDuration + "" + vTimescale + "" + vDRef);
			}

			durationInSeconds = Math.max(aDuration, vDuration);
		}
		catch (Exception e)
		{
		}

		if (metaFileRef != null)
		{
			try
			{
				metaFileRef.close();
			}
			catch (Exception e)
			{
			}
		}

		return Math.round(durationInSeconds * 1000.0);
	}

	/**
	 * A closed reader gives a default position; an exhausted data track is stored as -1 so
	 * setStreamPosition restores the at-end state.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();

		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd() ? -1 : cursor.getDataSample());
	}

	/**
	 * Negative audio or video samples leave those tracks where they are, while a negative data
	 * sample marks the data track at end; the position must be an H264StreamPosition, usually one
	 * from getStreamPosition.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition pos)
	{
		if (container == null)
			return;

		H264StreamPosition h264Pos = (H264StreamPosition) pos;
		long aSample = h264Pos.getAudioSample();
		long vSample = h264Pos.getVideoSample();
		long dSample = h264Pos.getDataSample();

		if (aSample >= 0)
		{
			cursor.setAudioSample(aSample);
		}

		if (vSample >= 0)
		{
			cursor.setVideoSample(vSample);
		}

		if (dSample >= 0)
		{
			cursor.setDataSample(dSample);
		}
		else
		{
			cursor.setDataAtEnd();
		}
	}

	public long getLength()
	{
		// Asks the sample reader each time instead of using the length field set in open.
		return videoFileStream != null ? videoFileStream.length() : 0;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public List getMetadata()
	{
		return metaData;
	}

	public String getPath()
	{
		return videoFileStream.getPath();
	}

	/**
	 * Moves all three tracks to sample 0; does nothing when not open.
	 */
	public void rewind()
	{
		if (container == null)
			return;
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	public PlaylistSeekResult seek(long time, int kfmode)
	{
		// Negative times are clamped to 0 before the seek.
		if (time <= 0)
			time = 0;
		return internalSeek(time, kfmode);
	}

	/**
	 * Works out target samples for each track, then snaps to a video key sample when kfmode is 1,
	 * 2 or 3. The result carries two positions: the key-frame position for generated key frames,
	 * and the exact position used for normal playback. The cursor itself is not moved here; only
	 * the at-end flags of the affected tracks are reset.
	 */
	protected PlaylistSeekResult internalSeek(long time, int kfmode)
	{
		PlaylistSeekResult result = new PlaylistSeekResult(time);

		if (container == null)
			return result;

		long aSampleRef = -1;
		long aSample = -1;
		long aTimecode = -1;
		long aTimeMS = -1;
		long vKeySample = -1;
		long vSample = -1;
		long vTimecode = -1;
		long vTimeMS = -1;
		long dSample = -1;
		long dTimecode = -1;
		long dTimeMS = -1;

		// determine the audio, video, and data sample and timecode values for requested time
		if (cursor.containsAudio())
		{
			// The audio sample is the one the cursor maps the requested time to; aSampleRef keeps
			// it before key-frame adjustments change aSample.
			aTimeMS = time;
			aTimecode = cursor.audioTimeMillisToTimecode(aTimeMS);
			aSample = cursor.audioTimecodeToSample(aTimecode);
			aSampleRef = aSample;
		}
		if (cursor.containsData())
		{
			dTimeMS = time;
			dTimecode = cursor.dataTimeMillisToTimecode(dTimeMS);
			dSample = cursor.dataTimecodeToSample(dTimecode);

			// adjust if not equal or greater than the requested time
			if (dSample >= 0)
			{
				// Steps forward at most ten samples until a data sample starts at or after the
				// requested time; for data at 4800, 4900 and 5100 ms and a request for 5000, it
				// moves two samples to 5100. Running out of valid samples gives -1.
				for (int i = 0; i < 10; ++i)
				{
					dTimecode = cursor.dataSampleToTimecode(dSample);
					dTimeMS = cursor.dataTimecodeToTimeMillis(dTimecode);

					if (dTimeMS >= time)
						break;

					if (cursor.getDataSampleValid(dSample + 1L))
						dSample++;
					else
					{
						dSample = -1;
						break;
					}
				}
			}
		}
		if (cursor.containsVideo())
		{
			vTimeMS = time;
			vTimecode = cursor.videoTimeMillisToTimecode(vTimeMS);
			// Any kfmode other than 1, 2 or 3 leaves vKeySample at -1, so no key-frame position is
			// produced.
			vSample = cursor.videoTimecodeToSample(vTimecode);

			switch (kfmode)
			{
				case 1:
					vKeySample = cursor.videoFindKeySample(vSample, 1);
					break;

				case 2:
					vKeySample = cursor.videoFindKeySample(vSample, 2);
					break;

				case 3:
					vKeySample = cursor.videoFindKeySample(vSample, 3);
					break;

				default:
					break;
			}
		}

		// if a video key sample was found then store the streamPositionVideo object
		// note: the sample values can be -1 for each track
		if (vKeySample >= 0)
		{
			// base the audio and data positions on the video key sample time
			vTimecode = cursor.videoSampleToTimecode(vKeySample);
			// Audio and data are realigned to the key frame's time rather than the requested time,
			// so the generated key-frame position is consistent across tracks.
			vTimeMS = cursor.videoTimecodeToTimeMillis(vTimecode);
			aTimecode = cursor.audioTimeMillisToTimecode(vTimeMS);
			aSample = cursor.audioTimecodeToSample(aTimecode);
			dTimecode = cursor.dataTimeMillisToTimecode(vTimeMS);
			long vdSample = cursor.dataTimecodeToSample(dTimecode);

			// adjust data if not equal or greater than the video time
			if (vdSample >= 0)
			{
				for (int i = 0; i < 10; ++i)
				{
					dTimecode = cursor.dataSampleToTimecode(vdSample);
					dTimeMS = cursor.dataTimecodeToTimeMillis(dTimecode);

					if (dTimeMS >= vTimeMS)
						break;

					if (cursor.getDataSampleValid(vdSample + 1L))
						vdSample++;
					else
					{
						vdSample = -1;
						break;
					}
				}
			}

			// adjust audio if not equal or greater than the video time
			aTimecode = cursor.audioSampleToTimecode(aSample);
			aTimeMS = cursor.audioTimecodeToTimeMillis(aTimecode);
			// Audio moves at most one sample forward, so it may still start slightly before the
			// key frame.
			if (aTimeMS < vTimeMS && cursor.getAudioSampleValid(aSample + 1L))
			{
				aSample++;
				aTimecode = cursor.audioSampleToTimecode(aSample);
			}

			result.setVideoStreamPos(new H264StreamPosition(aSample, vKeySample, vdSample));

			if (aSampleRef >= 0)
			{
				// With audio, the reported video time is the earlier of the aligned audio time and
				// the key frame time.
				result.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(aTimecode), vTimeMS));
			}
			else
			{
				result.setResultVideoTimecode(vTimeMS);
			}

			cursor.resetVideoAtEnd();
		}
		else
		{
			// All -1 means there is no key-frame position to play from.
			result.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
		}

		long resultTime = 0;

		// if audio then set cursor to audio result state
		if (aSampleRef >= 0 && vSample >= 0)
		{
			// The result time is taken from the exact video sample, or from the earlier of audio
			// and video when onSeekUseVideoTimecode is false; audio at 4990 and video at 5005 give
			// 5005 or 4990.
			aTimecode = cursor.audioSampleToTimecode(aSampleRef);
			aTimeMS = cursor.audioTimecodeToTimeMillis(aTimecode);

			vTimecode = cursor.videoSampleToTimecode(vSample);
			vTimeMS = cursor.videoTimecodeToTimeMillis(vTimecode);

			// set the cursor time to the video timecode if directed to
			if (this.onSeekUseVideoTimecode)
			{
				resultTime = vTimeMS;
			}
			else
			{
				resultTime = Math.min(aTimeMS, vTimeMS);
			}

			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		// otherwise if video then set cursor to video result state
		else if (vSample >= 0)
		{
			// Video only: the video sample time is used.
			vTimecode = cursor.videoSampleToTimecode(vSample);
			vTimeMS = cursor.videoTimecodeToTimeMillis(vTimecode);
			resultTime = vTimeMS;
			cursor.resetVideoAtEnd();
		}
		// otherwise if audio then set cursor to audio result state
		else if (aSampleRef >= 0)
		{
			// Audio only: the audio sample time is used.
			aTimecode = cursor.audioSampleToTimecode(aSampleRef);
			aTimeMS = cursor.audioTimecodeToTimeMillis(aTimecode);
			resultTime = aTimeMS;
			cursor.resetAudioAtEnd();
		}

		// if data then set the cursor to data result state
		if (dSample >= 0)
		{
			// The data track's at-end flag is cleared only when a data sample at or after the time
			// was found.
			cursor.resetDataAtEnd();
		}

		result.setResults(new H264StreamPosition(aSampleRef, vSample, dSample), resultTime, 8, 1);
		// Only milliseconds are stored here, as the existing notes say.
		result.setResultTimecode(resultTime);	// not really the timecode
		result.setSearchTimecode(time);			// not really the timecode
		return result;
	}

	protected void checkWorkBuffer(int buffSize)
	{
		// Grows but never shrinks: after a 4096 request, a later 128 request keeps the 4096-byte
		// buffer.
		boolean reAlloc = false;

		// validate that the work buffer is ready
		if (chunkWorkBuffer == null)
			reAlloc = true;
		else if (chunkWorkBuffer.length < buffSize)
			reAlloc = true;

		// if we need to reallocate then do so
		if (reAlloc)
			chunkWorkBuffer = new byte[buffSize];
	}

	/**
	 * Arms the one-shot flags for a new playback.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		// A stream without a client, or a client whose version test returns a negative value, gets
		// no enhanced seek commands.
		IClient client = stream.getClient();
		if (client != null)
		{
			int[] minVersion = new int[] {};
			return client.testFlashVersion(minVersion) >= 0;
		}
		return false;
	}

	protected long getSampleDesc(H264Cursor cursor, long sample, int type)
	{
		long result = 0;
		// Prefers the description carried by the read-ahead packet; this call also advances the
		// read-ahead state for the sample before directOutput asks for the same sample.
		H264ReadAheadPacket ra = getReadAheadPacket(type, sample);
		if (ra != null)
		{
			result = ra.getSampleDesc();
		}
		else
		{
			result = cursor.getSampleDesc();
		}
		return result;
	}

	// writes the video frames leading up to the seek target, surrounded by enhanced seek commands when supported
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outChunkStream, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader,
		PlaylistCursor pCursor, PlaylistWriteControl pWriteControl, PlaylistReaderWriteResults results, long[] sizes, FastPlaySettings fastPlayInfo,
		boolean adjTC)
	{
		// Not open: nothing is written.
		if (container == null)
			return 0;

		int totalSize = 0;
		int packetCnt = 0;

		// The one-shot flag is copied and cleared at once, so only this call can send the seek
		// commands.
		boolean doSendEnhanceSeek = this.doSendEnhanceSeek;
		this.doSendEnhanceSeek = false;

		// Video sample of the seek's starting position, or -1 when the cursor has none; a seek
		// target of 4 runs frames up to this sample.
		long vSeekSampleStart = pCursor.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition)pCursor.getSeekStartStreamPos()).getVideoSample();
		int seekType = pCursor.getSeekTarget();

		// read the force frame time
		long timecodeKeyFrameAbs = pCursor.getForceVideoTC();
		// The forced time is consumed so later normal writes do not reuse it.
		pCursor.setForceVideoTC(-1);

		boolean sendSeekFrame = pWriteControl.isWriteGeneratedKeyFrameSendSeekFrame();
		boolean isEnhancedSeekCapable = isEnhancedSeekCapable(stream);
		int buffSize = pCursor.getWriteControl().getChunkSize();
		this.checkWorkBuffer(buffSize);

		// Sample reads go forward.
		videoFileStream.setDirecton(1);

		boolean firstFrame = true;
		boolean seekEndSent = false;

		while (true)
		{
			synchronized (lock)
			{
				if (pCursor.isBreakLoop())
					break;

				// exit at the end of the cursor
				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				// Each iteration handles one sample under lock; only video samples are written,
				// and every other sample is simply passed over.
				long tc = cursor.getTimeMillis();

				chunkHeaderValues[2] = (int) tc;
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);

				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);

				switch (chunkHeaderValues[0])
				{
					case 9:
					{
						// only add if video to be sent
						if (!stream.isReceiveVideo())
							break;

						// The first generated frame carries the forced key-frame time plus the
						// start offset as an absolute timecode; later frames carry a delta of 0,
						// so every generated frame shares that time.
						boolean sendAbsTimecode = pCursor.isSendAbsVideoTC();
						if (sendAbsTimecode)
						{
							chunkHeaderValues[2] = (int) (timecodeKeyFrameAbs + pCursor.getStartTCOffset());
							pCursor.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = 0;
						}

						// Every generated frame is recorded at the key-frame time.
						pCursor.setLastVideoTC(timecodeKeyFrameAbs);
						pCursor.incVideoPacketCount();

						if (adjTC)
						{
							chunkHeaderValues[2] = 0;
						}

						// send the enhanced seek start command before the first frame
						if (firstFrame)
						{
							// Before the first frame, a video command packet whose first byte has
							// 5 in the high nibble and whose second byte is 0 opens the enhanced
							// seek, as the comment above says.
							if (isEnhancedSeekCapable && doSendEnhanceSeek)
								totalSize += writeEnhancedCmd(0x50 | videoCodec, 0, chunkHeaderValues[2], sendAbsTimecode, stream, outChunkStream, videoHeader, sizes, buffSize);
							firstFrame = false;
						}

						// Codec config is re-sent when the sample description changes and the
						// cursor has not already sent the same bytes; when it was written, the
						// frame follows with a relative timecode of 0.
						if (sampleDesc != pCursor.getVideoSampleDesc())
						{
							byte[] config = getVideoCodecConfig(sampleDesc);
							if (!pCursor.compareAndSetVideoCodecConfig(config)
									&& sendVideoTrakData(chunkHeaderValues[2], sendAbsTimecode, stream, outChunkStream, videoHeader, pCursor, pWriteControl, results, sizes, adjTC, config) > 0)
							{
								sendAbsTimecode = false;
								chunkHeaderValues[2] = 0;
							}
							pCursor.setVideoSampleDesc(sampleDesc);
						}

						// The last argument is added to the composition offset, so a frame at 5040
						// ms stamped with a 5000 ms key time carries 40 ms more offset and still
						// presents at its own time.
						int chkSize = directOutput(chunkHeaderValues, sample, sendAbsTimecode, stream.getSrc(), outChunkStream, videoHeader, chunkWorkBuffer, buffSize, cursor, false, tc - timecodeKeyFrameAbs);
						totalSize += chkSize;

						results.incVideoPackets();
						results.setLastTC(timecodeKeyFrameAbs);
						sizes[2] += chkSize;
						sizes[3]++;
						packetCnt++;
						break;
					}
					default:
						break;
				}

				cursor.moveNextSample();

				// For seek targets other than 4, the call ends after the first video packet. For 4
				// it runs to the seek start sample, sending the closing command on reaching it and
				// stopping once past it when sendSeekFrame is set, or stopping on reaching it
				// otherwise.
				if (seekType != 4)
				{
					if (packetCnt > 0)
						break;
				}
				else
				{
					long sample2 = cursor.getVideoSample();

					if (sendSeekFrame)
					{
						// send the enhanced seek end command once the seek frame is reached
						if (sample2 == vSeekSampleStart && !firstFrame && isEnhancedSeekCapable && doSendEnhanceSeek && !seekEndSent)
						{
							// Second byte 1 closes the enhanced seek.
							totalSize += writeEnhancedCmd(0x50 | videoCodec, 1, 0, false, stream, outChunkStream, videoHeader, sizes, buffSize);
							seekEndSent = true;
						}
						// break out if more than seek frame
						if (sample2 > vSeekSampleStart)
							break;
					}
					else
					{
						if (sample2 >= vSeekSampleStart)
							break;
					}
				}
			}
		}

		// close the enhanced seek sequence if it was started but not yet ended
		if (!firstFrame && isEnhancedSeekCapable && doSendEnhanceSeek && !seekEndSent)
		{
			// The closing command is sent even when the loop ended at end of file or by a break
			// request.
			totalSize += writeEnhancedCmd(0x50 | videoCodec, 1, 0, false, stream, outChunkStream, videoHeader, sizes, buffSize);
		}

		results.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Video gets frame type 1 (key, 16) or 2 (inter, 32) in the high nibble and the codec id in
	 * the low nibble: an H.264 key frame gives 0x17 and an inter frame 0x27. Audio gets audioType,
	 * and data and other types get 0.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte result = 0;
		switch (cursor.getCurrentType())
		{
			case 0x08:
				result = (byte) audioType;
				break;
			case 0x09:
				result = (byte) ((cursor.isKeyFrame() ? 16 : 32) | videoCodec);
				break;
			case 0x0F:
			case 0x12:
				result = 0;
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Writes a two-byte video command packet; without a client it writes nothing and returns 0,
	 * and write errors are logged and give 0.
	 */
	protected int writeEnhancedCmd(int fType, int fType2, int timecode, boolean sendAbsTimecode, IMediaStream stream, OutputStream out, AMFObj aHeaderObj, long[] sizes, int buffSize)
	{
		int chkSize = 0;

		if (stream.getClient() == null)
			return 0;

		try
		{
			int[] chkHeader = new int[5];
			chkHeader[1] = 0;
			chkHeader[2] = timecode;
			chkHeader[0] = 0x09;

			byte[] infoPacket = new byte[2];
			infoPacket[0] = (byte) fType;
			infoPacket[1] = (byte) (0xff & fType2);

			chkHeader[1] = infoPacket.length;

			int size = directOutputBuf(chkHeader, sendAbsTimecode, stream.getSrc(), out, aHeaderObj, chunkWorkBuffer, buffSize, infoPacket);
			chkSize += size;
			sizes[2] += size;
			sizes[3]++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf(145 / 31, "") + getContextStr() + Base64.lastIndexOf(55 * 43, ""), e);
		}

		return chkSize;
	}

	/**
	 * Only video is handled: a five-byte packet with the key-frame first byte, 2 in the second
	 * byte (the end-of-sequence packet type in the FLV AVC layout) and zero composition offset.
	 * Other types write nothing.
	 */
	public int sendZeroLengthPacket(int type, int timecode, boolean sendAbsTimecode, IMediaStream stream, OutputStream out, AMFObj headerObj, PlaylistCursor pCursor, PlaylistWriteControl pWriteControl,
			PlaylistReaderWriteResults results, long[] sizes, boolean adjTC)
	{
		int chkSize = 0;
		switch (type)
		{
			case 0x09:
			{
				int buffSize = pCursor.getWriteControl().getChunkSize();
				checkWorkBuffer(buffSize);
				byte[] keyFrameNull = new byte[5];

				int chunkHeaderValues2[] = new int[5];
				chunkHeaderValues2[1] = 0;
				chunkHeaderValues2[2] = timecode;
				chunkHeaderValues2[0] = 0x09;

				keyFrameNull[0] = (byte) (0x10 | videoCodec);
				keyFrameNull[1] = 0x02;
				keyFrameNull[2] = 0x00;
				keyFrameNull[3] = 0x00;
				keyFrameNull[4] = 0x00;

				chunkHeaderValues2[1] = 5;

				int size = directOutputBuf(chunkHeaderValues2, sendAbsTimecode, stream.getSrc(), out, headerObj, chunkWorkBuffer, buffSize, keyFrameNull);
				chkSize += size;

				sizes[2] += size;
				sizes[3]++;
				break;
			}
			default:
				break;
		}

		return chkSize;
	}

	/**
	 * Follows moov, video track, mdia, minf and stbl, returning null at the first missing link;
	 * container must not be null.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] result = null;

		QTAtomstbl stbl = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak trak = moov.getVideoTrack(trackIndexVideo);
			if (trak != null)
			{
				QTAtommdia mdia = trak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						stbl = minf.getStblAtom();
						if (stbl != null)
						{
							IQTCodecData cData = stbl.getCodecSpecificData((int) sampleDesc);
							if (cData != null)
							{
								result = cData.getCodecSpecificBytes();
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Wraps the config in a five-byte header with packet type 0 and always writes it with timecode
	 * 0 and no absolute flag, whatever timecode was passed. A null config writes nothing and
	 * returns 0, so callers keep their own absolute timecode. The loop runs once because
	 * sendSuppressPackets is false.
	 */
	public int sendVideoTrakData(int timecode, boolean sendAbsTimecode, IMediaStream stream, OutputStream out, AMFObj headerObj, PlaylistCursor pCursor, PlaylistWriteControl pWriteControl,
			PlaylistReaderWriteResults results, long[] sizes, boolean adjTC, byte[] config)
	{
		int chkSize = 0;

		boolean sendSuppressPackets = false;

		int buffSize = pCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(buffSize);

		byte[] keyFrameNull = new byte[(config == null ? 0 : config.length) + 5];

		int chunkHeaderValues2[] = new int[5];
		chunkHeaderValues2[1] = 0;
		chunkHeaderValues2[2] = timecode;
		chunkHeaderValues2[0] = 0x09;

		// send down the codec config info
		if (config != null)
		{
			keyFrameNull[0] = (byte) (0x10 | videoCodec);
			keyFrameNull[1] = 0x00;
			keyFrameNull[2] = 0x00;
			keyFrameNull[3] = 0x00;
			keyFrameNull[4] = 0x00;
			System.arraycopy(config, 0, keyFrameNull, 5, config.length);

			chunkHeaderValues2[1] = config.length + 5;
			chunkHeaderValues2[2] = 0;

			boolean haveAbsTC = false;
			for (int j = 0; j < (sendSuppressPackets ? 2 : 1); j++)
			{
				int size2 = directOutputBuf(chunkHeaderValues2, haveAbsTC, stream.getSrc(), out, headerObj, chunkWorkBuffer, buffSize, keyFrameNull);
				chkSize += size2;
				sizes[2] += size2;
				sizes[3]++;
			}
		}

		return chkSize;
	}

	/**
	 * Returns the esds decoder data of the given sample description of the chosen audio track, or
	 * null at any missing link; readMetadata uses it with description 0 to detect codecs.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] result = null;

		QTAtomstbl stbl = null;
		ESDSData eData = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak trak = moov.getAudioTrack(trackIndexAudio);
			if (trak != null)
			{
				QTAtommdia mdia = trak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						stbl = minf.getStblAtom();
						if (stbl != null)
						{
							eData = stbl.getESDSData((int) sampleDesc);
							if (eData != null)
							{
								result = eData.specData;
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Sends 0xAF, 0x00 and then the config, so a two-byte AAC config gives a four-byte packet; a
	 * null config writes nothing and returns 0.
	 */
	public int sendAudioTrakData(int timecode, boolean sendAbsTimecode, IMediaStream stream, OutputStream out, AMFObj headerObj, PlaylistCursor pCursor, PlaylistWriteControl pWriteControl,
			PlaylistReaderWriteResults results, long[] sizes, boolean adjTC, byte[] config)
	{
		int chkSize = 0;

			// send down the codec config
			if (config != null)
			{
				int buffSize = pCursor.getWriteControl().getChunkSize();
				checkWorkBuffer(buffSize);

				int[] chunkHeader = new int[5];
				chunkHeader[1] = 0;
				chunkHeader[2] = timecode;
				chunkHeader[0] = 0x08;

				byte[] infoPacket = new byte[config.length + 2];
				infoPacket[0] = (byte) 0xaf;
				infoPacket[1] = 0x00;
				System.arraycopy(config, 0, infoPacket, 2, config.length);

				chunkHeader[1] = infoPacket.length;

				int size2 = directOutputBuf(chunkHeader, sendAbsTimecode, stream.getSrc(), out, headerObj, chunkWorkBuffer, buffSize, infoPacket);
				chkSize += size2;

				sizes[0] += chkSize;
				sizes[1]++;
			}

		return chkSize;
	}

	/**
	 * Forward fast play goes to writePacketsFastPlay; a negative direction and plain play both use
	 * the normal writer, which reads forward.
	 */
	public int writePackets(IMediaStream stream, OutputStream outChunkStream, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, PlaylistCursor pCursor, PlaylistWriteControl pWriteControl, PlaylistReaderWriteResults results, long[] sizes, FastPlaySettings fastPlayInfo,
			boolean adjTC)
	{
		if (container == null)
			return 0;

		if (fastPlayInfo != null)
		{
			if (fastPlayInfo.getDirection() < 0)
				return writePackets(stream, outChunkStream, audioHeader, videoHeader, dataHeader, pCursor, pWriteControl, results, sizes, adjTC);
			return writePacketsFastPlay(stream, outChunkStream, audioHeader, videoHeader, dataHeader, pCursor, pWriteControl, results, sizes, fastPlayInfo, adjTC);
		}
		return writePackets(stream, outChunkStream, audioHeader, videoHeader, dataHeader, pCursor, pWriteControl, results, sizes, adjTC);
	}

	/**
	 * Writes samples until maxTC or end of file. The first packet of each kind after a flag reset
	 * gets an absolute timecode, start offset included; later ones get a delta from the last
	 * timecode of that kind. sizes holds bytes and counts in pairs: 0/1 audio, 2/3 video, 4/5
	 * data, 6/7 video frames rejected by the write control.
	 */
	public int writePackets(IMediaStream stream, OutputStream outChunkStream, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, PlaylistCursor pCursor, PlaylistWriteControl pWriteControl,
			PlaylistReaderWriteResults results, long[] sizes, boolean adjTC)
	{
		int totalSize = 0;
		int packetCnt = 0;
		boolean videoSent = false;

		long maxTC = pWriteControl.getMaxTC();

		videoFileStream.setDirecton(1);

		int buffSize = pCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(buffSize);

		while (true)
		{
			synchronized (lock)
			{
				if (pCursor.isBreakLoop())
					break;

				// exit at the end of the cursor
				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				// get the timecode value and set the cursors last timecode
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = this.getFirstByte(this.cursor);

				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);

				// Read as unsigned, so stored timecodes above 2^31 ms stay positive.
				long tcAbs = chunkHeaderValues[2] & 0xffffffffL;

				// A maxTC of zero or below means no time limit for this check; zero also selects
				// the short-burst stop rule at the end of the loop.
				if (maxTC <= 0 || tcAbs < maxTC)
				{
					switch (chunkHeaderValues[0])
					{
						case 8:
						{
							// only add if audio to be sent
							if (!stream.isReceiveAudio() || pWriteControl.isSkipAudio() || pWriteControl.isAudioFilter())
								break;

							boolean sendAbsTimecode = pCursor.isSendAbsAudioTC();
							// When start offset plus sample time is negative, the sample is
							// dropped without clearing the flag, so the next audio sample tries
							// the absolute timecode again.
							if (pCursor.isSendAbsAudioTC())
							{
								chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + pCursor.getStartTCOffset());
								if (chunkHeaderValues[2] < 0)
									break;
								pCursor.setSendAbsAudioTC(false);
							}
							else
							{
								// Deltas are masked to 32 bits; last 1000 and now 1023 give 23,
								// but last 1023 and now 1000 give -23 after the int cast, which
								// the check below drops.
								chunkHeaderValues[2] = (int) (tcAbs - pCursor.getLastAudioTC() & 0xffffffffL);
							}

							if (chunkHeaderValues[2] >= 0)
							{
								if (adjTC)
								{
									chunkHeaderValues[2] = 0;
								}

								// resend the codec config if the sample description has changed
								if (sampleDesc != pCursor.getAudioSampleDesc())
								{
									byte[] config = getAudioCodecConfig(sampleDesc);
									if (!pCursor.compareAndSetAudioCodecConfig(config)
											&& sendAudioTrakData(chunkHeaderValues[2], sendAbsTimecode, stream, outChunkStream, audioHeader, pCursor, pWriteControl, results, sizes, adjTC, config) > 0)
									{
										sendAbsTimecode = false;
										chunkHeaderValues[2] = 0;
									}
									pCursor.setAudioSampleDesc(sampleDesc);
								}

								pCursor.setLastAudioTC(tcAbs);
								pCursor.incAudioPacketCount();

								int chkSize = directOutput(chunkHeaderValues, sample, sendAbsTimecode, stream.getSrc(), outChunkStream, audioHeader, chunkWorkBuffer, buffSize, cursor, false);
								totalSize += chkSize;
								results.incAudioPackets();
								sizes[0] += chkSize;
								sizes[1]++;
							}
							break;
						}
						case 9:
						{
							// only add if video to be sent, H.264 and H.265 still send the empty frame
							if (!stream.isReceiveVideo() && videoCodec != 7 && videoCodec != 12)
								break;

							// While waiting for a key frame, video samples are dropped until FLV
							// frame type 1 arrives.
							if (pCursor.isWaitForKeyFrame())
							{
								if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
									break;
								else
									pCursor.setWaitForKeyFrame(false);
							}

							boolean sendAbsTimecode = pCursor.isSendAbsVideoTC();
							if (pCursor.isSendAbsVideoTC())
							{
								// A forced time replaces the sample time for the absolute stamp
								// and also becomes tcAbs, so the next delta is measured from it.
								long forceTC = pCursor.getForceVideoTC();
								if (forceTC >= 0)
								{
									chunkHeaderValues[2] = (int) (forceTC + pCursor.getStartTCOffset());
									tcAbs = forceTC;
								}
								else
								{
									chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + pCursor.getStartTCOffset());
								}

								if (chunkHeaderValues[2] < 0)
									break;
								pCursor.setForceVideoTC(-1);
								pCursor.setSendAbsVideoTC(false);
							}
							else
							{
								chunkHeaderValues[2] = (int) (tcAbs - pCursor.getLastVideoTC() & 0xffffffffL);
							}

							// The write control decides whether this frame is sent; rejected
							// frames are only counted in sizes[6] and sizes[7].
							boolean testVideoFrame = pWriteControl.testVideoFrame(chunkHeaderValues[3]);
							if (chunkHeaderValues[2] >= 0 && testVideoFrame)
							{
								if (adjTC)
								{
									chunkHeaderValues[2] = 0;
								}

								// resend the codec config if the sample description has changed
								if (sampleDesc != pCursor.getVideoSampleDesc())
								{
									// The config is written ahead of the frame only when it
									// differs from the last config the cursor recorded; after it,
									// the frame goes with delta 0.
									byte[] config = getVideoCodecConfig(sampleDesc);
									if (!pCursor.compareAndSetVideoCodecConfig(config))
									{
										int sz = sendVideoTrakData(chunkHeaderValues[2], sendAbsTimecode, stream, outChunkStream, videoHeader, pCursor, pWriteControl, results, sizes, adjTC, config);
										if (sz > 0)
										{
											sendAbsTimecode = false;
											chunkHeaderValues[2] = 0;
										}
										totalSize += sz;
									}
									pCursor.setVideoSampleDesc(sampleDesc);
								}

								pCursor.setLastVideoTC(tcAbs);
								pCursor.incVideoPacketCount();

								// when video is not received only the frame header is sent
								boolean headerOnly = !stream.isReceiveVideo() && (videoCodec == 7 || videoCodec == 12);
								// With video not received, H.264 and H.265 still send each frame
								// with only its five header bytes, so timing stays intact without
								// payload.
								int chkSize = directOutput(chunkHeaderValues, sample, sendAbsTimecode, stream.getSrc(), outChunkStream, videoHeader, chunkWorkBuffer, buffSize, cursor, headerOnly);
								totalSize += chkSize;
								results.incVideoPackets();

								// repeat the last frame of the file without payload
								if (videoSampleCount > 0 && sample == videoSampleCount - 1)
								{
									// The last video sample of the file is followed by a
									// header-only copy of itself.
									totalSize += directOutput(chunkHeaderValues, sample, sendAbsTimecode, stream.getSrc(), outChunkStream, videoHeader, chunkWorkBuffer, buffSize, cursor, true);
									results.incVideoPackets();
								}

								videoSent = true;
								sizes[2] += chkSize;
								sizes[3]++;
								break;
							}

							if (!testVideoFrame)
							{
								sizes[6] += chunkHeaderValues[1];
								sizes[7]++;
							}
							break;
						}
						case 0x12:
						case 0x0f:
						{
							// the onMetaData sample was already delivered as metadata
							if (onMetadataSample >= 0 && sample == onMetadataSample)
								break;

							// Data follows the same absolute-then-delta rule as audio and video,
							// with its own flag and last timecode.
							boolean sendAbsTimecode = pCursor.isSendAbsBroadcastTC();
							if (pCursor.isSendAbsBroadcastTC())
							{
								chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + pCursor.getStartTCOffset());
								if (chunkHeaderValues[2] < 0)
									break;
								pCursor.setSendAbsBroadcastTC(false);
							}
							else
							{
								chunkHeaderValues[2] = (int) (tcAbs - pCursor.getLastBroadcastTC() & 0xffffffffL);
							}

							pCursor.setLastBroadcastTC(tcAbs);
							pCursor.incDataPacketCount();

							if (adjTC)
							{
								chunkHeaderValues[2] = 0;
							}

							int chkSize = directOutput(chunkHeaderValues, sample, sendAbsTimecode, stream.getSrc(), outChunkStream, dataHeader, chunkWorkBuffer, buffSize, cursor, false);
							totalSize += chkSize;
							sizes[4] += chkSize;
							sizes[5]++;
							break;
						}
						default:
							break;
					}

					results.setLastTC(tcAbs);
					// Counts every sample examined, whether or not it was written.
					packetCnt++;

					cursor.moveNextSample();

					// force video to exceed the maxtc value
					if (maxTC == 0)
					{
						// With maxTC 0, a call ends after the first video packet or after more
						// than 20 samples, for example 21 audio samples in a row.
						if (videoSent || packetCnt > 20)
							break;
					}
					else
					{
						// With a negative maxTC this holds for every sample, so each call handles
						// one. With a positive maxTC the check at the top already stops before
						// such samples, so it fires only when a forced video time raised tcAbs.
						if (tcAbs >= maxTC)
							break;
					}
				}
				else
					break;
			}
		}

		results.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Builds the same five-byte-header config packet as sendVideoTrakData, with the config
	 * appended after the header, as an AMFPacket for list output; a null config gives null.
	 */
	private final AMFPacket createVideoConfigPacket(int timecode, byte[] config)
	{
		AMFPacket result = null;
		if (config != null)
		{
			result = new AMFPacket(0x09, 0, config.length + 5);
			byte[] keyFrameNull = result.getData();
			keyFrameNull[0] = (byte) (0x10 | videoCodec);
			keyFrameNull[1] = 0x00;
			keyFrameNull[2] = 0x00;
			keyFrameNull[3] = 0x00;
			keyFrameNull[4] = 0x00;
			result.addDataEx(config, 0, 5, config.length);
		}
		return result;
	}

	/**
	 * List-output counterpart of sendAudioTrakData: 0xAF, 0x00 and the config, or null for a null
	 * config.
	 */
	private final AMFPacket createAudioConfigPacket(int timecode, byte[] config)
	{
		AMFPacket result = null;
		if (config != null)
		{
			result = new AMFPacket(0x08, 0, config.length + 2);
			byte[] infoPacket = result.getData();
			infoPacket[0] = (byte) 0xaf;
			infoPacket[1] = 0x00;
			result.addDataEx(config, 0, 2, config.length);
		}
		return result;
	}

	/**
	 * Builds one frame packet from read-ahead bytes. No read-ahead packet or a zero size gives
	 * null, and callers then add nothing. The first byte comes from the shared chunkHeaderValues
	 * array, which is also what callers pass as header.
	 */
	protected AMFPacket getFramePacket(int[] header, long sample)
	{
		AMFPacket packet = null;

		try
		{
			int type = header[0];
			int size = 0;

			H264ReadAheadPacket raPacket = getReadAheadPacket(type, sample);
			if (raPacket != null)
			{
				size = (int)raPacket.getSize();
			}

			if (size > 0)
			{
				// extra header bytes: audio uses audioExtraSize, data none, video 5
				int extraLen = 5;
				// Audio reserves audioExtraSize header bytes, data none and video five; byte 1 is
				// set to 0x01 whenever more than one header byte is reserved.
				if (type == 8)
					extraLen = audioExtraSize;
				else if (type == 0x12 || type == 0xf)
					extraLen = 0;

				packet = new AMFPacket(header[0], 0, size + extraLen);
				byte[] packetData = packet.getData();
				packetData[0] = (byte) chunkHeaderValues[3];
				if (extraLen > 1)
					packetData[1] = 0x01;

				if (extraLen == 5)
				{
					// Composition offset written as 24-bit big-endian; 66 ms gives 0x00 0x00 0x42.
					int ctto = cursor.getCTTSMillis();
					packetData[2] = (byte) ((ctto >> 16) & 0xff) ;
					packetData[3] = (byte) ((ctto >> 8) & 0xff) ;
					packetData[4] = (byte) (ctto & 0xff);
				}

				byte[] buf = null;
				int boffset = 0;
				if (raPacket != null)
				{
					buf = raPacket.getBuffer();
					boffset = raPacket.boffset;
				}

				packet.addDataEx(buf, boffset, extraLen, size);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.getChars("", 735 / 187) + getContextStr() + Base64.lastIndexOf(1201 / 234, ""), e);
		}

		return packet;
	}

	protected int directOutput(int[] chunkHeaderValues, long sample, boolean sendAbsTimecode, int streamSrc, OutputStream out, AMFObj headerObj, byte[] chunkWorkBuffer, int buffSize,
			H264Cursor cursorContext, boolean isLastFrame)
	{
		// Overload with no extra composition offset, used by the normal and fast play writers.
		return directOutput(chunkHeaderValues, sample, sendAbsTimecode, streamSrc, out, headerObj, chunkWorkBuffer, buffSize, cursorContext, isLastFrame, 0L);
	}

	/**
	 * Writes one sample as a framed packet straight to the output stream and returns the bytes
	 * written, headers included. Errors are caught and logged at most once every 3 s; the returned
	 * count then covers only what was written before the error.
	 */
	protected int directOutput(int[] chunkHeaderValues, long sample, boolean sendAbsTimecode, int streamSrc, OutputStream out, AMFObj headerObj, byte[] chunkWorkBuffer, int buffSize,
			H264Cursor cursorContext, boolean isLastFrame, long offset)
	{
		int chkSize = 0;

		try
		{
			long tc = chunkHeaderValues[2] & 0xffffffffL;
			int type = chunkHeaderValues[0];
			int size2 = 0;

			byte[] readAheadBuf = null;
			int raBuffOffset = 0;

			// Payload comes only from the read-ahead packet; when none matches, size stays 0 and
			// only headers are written.
			H264ReadAheadPacket raPacket = getReadAheadPacket(type, sample);
			if (raPacket != null)
			{
				readAheadBuf = raPacket.getBuffer();
				raBuffOffset = raPacket.getBufferOffet();
				int raSize = (int)raPacket.getSize();

				// a data packet starting with a zero byte is delivered as an AMF3 data type
				if (raSize > 0 && (type == 0x12 || type == 0xf) && readAheadBuf[raBuffOffset] == 0)
				{
					type = 0xf;
				}
				size2 = raSize;
			}

			// Forces a zero payload, so only the frame header bytes are sent.
			if (isLastFrame)
				size2 = 0;

			// Stores the payload size back into the caller's header array, where later code reads
			// it.
			chunkHeaderValues[1] = size2;

			// extra header bytes for audio and video frames
			int tail = 0;
			// Audio and video add their header bytes to the tag; data adds none. A 1000-byte video
			// payload gives a 1005-byte tag.
			if (type == 0x08)
				tail = audioExtraSize;
			else if (type == 0x09)
				tail = 5;

			int tagSize = size2 + tail;

			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = headerObj.getId();
			boolean isNew = headerObj.isNew();
			// The first packet on a fresh header object is always absolute; clearing the new flag
			// makes every later packet on that channel relative unless the caller asks otherwise.
			boolean sendAbs = isNew | sendAbsTimecode;
			boolean writeTimecodeExt = false;
			headerObj.setNew(false);

			// Protocol 4 frames the packet through the session with one header structure and
			// writes the payload in slices of at most buffSize, without per-chunk headers.
			if (protocol == 4)
			{
				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader wowzPacketHeader = new WOWZHeader();
				wowzPacketHeader.cid = cid;
				wowzPacketHeader.timecode = tc;
				wowzPacketHeader.isTimecodeAbs = sendAbs;
				wowzPacketHeader.size = tagSize;
				wowzPacketHeader.type = type;
				wowzPacketHeader.src = streamSrc;
				wowzPacketHeader.updateFlags();

				headerObj.setSize(tagSize);
				headerObj.setType(type);
				headerObj.setTimecode(tc);
				headerObj.setLastSentAbsTimecode(isNew);
				headerObj.setSrc(streamSrc);

				chkSize += session.sendStart(out);

				chkSize += session.writeHeader(out, wowzPacketHeader);

				if (tagSize > 0)
				{
					int packetpos = 0;
					boolean firstPass = true;
					byte[] buffa = readAheadBuf;
					int boffseta = raBuffOffset;

					do
					{
						// The first slice carries the frame header bytes inside its size: with
						// buffSize 4096 and a 1005-byte tag, one slice holds 5 header bytes and
						// 1000 payload bytes.
						int writeSize = buffSize;
						if (writeSize > (tagSize - packetpos))
							writeSize = tagSize - packetpos;

						try
						{
							if (tail > 0 && firstPass)
							{
								// write the frame header bytes
								chunkWorkBuffer[0] = getFirstByte(cursorContext);
								chunkWorkBuffer[1] = 0x1;
								if (tail >= 5 && cursorContext.getCurrentType() == 9)
								{
									int ctto = (int) (cursorContext.getCTTSMillis() + offset);
									chunkWorkBuffer[2] = (byte) ((ctto >> 16) & 0xff) ;
									chunkWorkBuffer[3] = (byte) ((ctto >> 8) & 0xff) ;
									chunkWorkBuffer[4] = (byte) (ctto & 0xff);
								}
								out.write(chunkWorkBuffer, 0, tail);
							}

							if (buffa != null)
							{
								int dataSize = firstPass ? writeSize - tail : writeSize;
								out.write(buffa, boffseta, dataSize);
								boffseta += dataSize;
							}
							firstPass = false;
						}
						catch (Exception e)
						{
							// A failed write is logged but the position still advances, so the
							// loop always ends at tagSize.
							long time = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || time - reportDirectOutputError > 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.getChars("", 9 * 21) + getContextStr() + Base64.lastIndexOf(11 * 3, ""), e);
								reportDirectOutputError = time;
							}
						}

						chkSize += writeSize;
						packetpos += writeSize;
					}
					while (packetpos != tagSize);
				}

				chkSize += session.sendStop(out);
			}
			else
			{
				// Chunked header: byte 0 the channel id, bytes 1-3 the timecode, 4-6 the tag size,
				// 7 the type, and 8-11 the source id when sent. A 12-byte header is used for
				// absolute packets or a changed source; otherwise an 8-byte header flagged with
				// 0x40.
				int tmpSize = 0;

				// basic header: cid, 3 byte timecode, 3 byte size, type
				chunkWorkBuffer[0] = (byte) (0xff & cid);

				// Timecodes from 0xffffff up are written as 0xffffff and followed by a full
				// four-byte timecode; 20,000,000 ms takes the extended form.
				if (tc >= 0xffffff)
				{
					chunkWorkBuffer[1] = (byte) 0xff;
					chunkWorkBuffer[2] = (byte) 0xff;
					chunkWorkBuffer[3] = (byte) 0xff;
					writeTimecodeExt = true;
				}
				else
				{
					chunkWorkBuffer[1] = (byte) (0xff & (tc >> 16));
					chunkWorkBuffer[2] = (byte) (0xff & (tc >> 8));
					chunkWorkBuffer[3] = (byte) (0xff & tc);
				}

				// Tag size is written as 24-bit big-endian.
				chunkWorkBuffer[4] = (byte) (0xff & (tagSize >> 16));
				chunkWorkBuffer[5] = (byte) (0xff & (tagSize >> 8));
				chunkWorkBuffer[6] = (byte) (0xff & tagSize);

				chunkWorkBuffer[7] = (byte) type;

				tmpSize += 8;

				headerObj.setSize(tagSize);
				headerObj.setType(type);
				headerObj.setTimecode(tc);

				// write the source id if absolute or changed
				if (sendAbs || headerObj.getSrc() != streamSrc)
				{
					// Source id is written low byte first, unlike the timecode and size.
					chunkWorkBuffer[8] = (byte) (0xff & streamSrc);
					chunkWorkBuffer[9] = (byte) (0xff & (streamSrc >> 8));
					chunkWorkBuffer[10] = (byte) (0xff & (streamSrc >> 16));
					chunkWorkBuffer[11] = (byte) (0xff & (streamSrc >> 24));

					tmpSize += 4;
					headerObj.setSrc(streamSrc);
				}

				// Channel ids from 64 use a two- or three-byte prefix holding id minus 64, low
				// byte first. Id 70 gives 0x40 0x06; id 400 gives 0x41 0x50 0x01. The 0x40 flag is
				// set only for the 8-byte form; the rest of the header is then written from byte
				// 1, skipping the one-byte id.
				if (cid >= 64)
				{
					int channelId = cid - 64;
					int cidSize = channelId > 255 ? 3 : 2;
					byte[] cbuf = new byte[cidSize];

					if (tmpSize < 12)
						cbuf[0] = (byte) (0x40 + (cidSize - 2));
					cbuf[1] = (byte) (0xff & channelId);
					if (cidSize == 3)
						cbuf[2] = (byte) (0xff & (channelId >> 8));
					out.write(cbuf, 0, cidSize);

					out.write(chunkWorkBuffer, 1, tmpSize - 1);
					chkSize += tmpSize + 1;
				}
				else
				{
					// Small ids carry the flag in the id byte itself: id 6 with an 8-byte header
					// gives 0x46.
					if (tmpSize < 12)
						chunkWorkBuffer[0] |= 0x40;
					out.write(chunkWorkBuffer, 0, tmpSize);
					chkSize += tmpSize;
				}

				// write 4 byte extended timecode
				if (writeTimecodeExt)
				{
					chunkWorkBuffer[0] = (byte) (0xff & (tc >> 24));
					chunkWorkBuffer[1] = (byte) (0xff & (tc >> 16));
					chunkWorkBuffer[2] = (byte) (0xff & (tc >> 8));
					chunkWorkBuffer[3] = (byte) (0xff & tc);
					out.write(chunkWorkBuffer, 0, 4);
					chkSize += 4;
				}

				boolean firstPass = true;

				if (tagSize > 0)
				{
					int packetpos = 0;
					byte[] buffa = readAheadBuf;
					int boffseta = raBuffOffset;

					do
					{
						// continuation chunk header
						if (packetpos > 0)
						{
							// Each slice after the first starts with a continuation header of 0xc0
							// with the id, or 0xc0/0xc1 plus id bytes for large ids, followed by
							// the extended timecode again when used. With buffSize 128, a 300-byte
							// tag goes out as 128, 128 and 44 bytes with two continuation headers.
							if (cid >= 64)
							{
								int channelId = cid - 64;
								int cidSize = channelId > 255 ? 3 : 2;

								chunkWorkBuffer[0] = (byte) (0xc0 + (cidSize - 2));
								chunkWorkBuffer[1] = (byte) (0xff & channelId);
								if (cidSize == 3)
								{
									chunkWorkBuffer[2] = (byte) (0xff & (channelId >> 8));
								}
								out.write(chunkWorkBuffer, 0, cidSize);
								chkSize += cidSize;
							}
							else
							{
								chunkWorkBuffer[0] = (byte) (0xff & cid | 0xc0);
								out.write(chunkWorkBuffer, 0, 1);
								chkSize += 1;
							}

							// if extended timecode is required then write time stamp after the header byte
							if (writeTimecodeExt)
							{
								chunkWorkBuffer[0] = (byte) (0xff & (tc >> 24));
								chunkWorkBuffer[1] = (byte) (0xff & (tc >> 16));
								chunkWorkBuffer[2] = (byte) (0xff & (tc >> 8));
								chunkWorkBuffer[3] = (byte) (0xff & tc);

								out.write(chunkWorkBuffer, 0, 4);
								chkSize += 4;
							}
						}

						int writeCount = buffSize;
						if (writeCount > (tagSize - packetpos))
							writeCount = tagSize - packetpos;

						try
						{
							// Header bytes go only into the first slice, and that slice's payload
							// is shortened by the same count.
							if (tail > 0 && firstPass)
							{
								// write the frame header bytes
								chunkWorkBuffer[0] = getFirstByte(cursorContext);
								chunkWorkBuffer[1] = 0x1;
								if (tail >= 5 && cursorContext.getCurrentType() == 9)
								{
									int ctto = (int) (cursorContext.getCTTSMillis() + offset);
									chunkWorkBuffer[2] = (byte) ((ctto >> 16) & 0xff) ;
									chunkWorkBuffer[3] = (byte) ((ctto >> 8) & 0xff) ;
									chunkWorkBuffer[4] = (byte) (ctto & 0xff);
								}
								out.write(chunkWorkBuffer, 0, tail);
							}

							if (buffa != null)
							{
								int dataSize = firstPass ? writeCount - tail : writeCount;
								out.write(buffa, boffseta, dataSize);
								boffseta += dataSize;
							}
							firstPass = false;
						}
						catch (Exception e)
						{
							long time = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || time - reportDirectOutputError > 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.getChars("", 61 * 21) + getContextStr() + Base64.lastIndexOf(463 / 82, ""), e);
								reportDirectOutputError = time;
							}
						}

						chkSize += writeCount;
						packetpos += writeCount;
					}
					while (packetpos != tagSize);
				}
			}
		}
		catch (Exception e)
		{
			long time = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || time - reportDirectOutputError > 3000)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf(14 - -28, "") + getContextStr() + Base64.lastIndexOf(51 * 45, ""), e);
				reportDirectOutputError = time;
			}
		}

		return chkSize;
	}

	/**
	 * Same framing as directOutput, but the payload is a prebuilt buffer whose length comes from
	 * chunkHeaderValues[1]; each slice is copied from the buffer at the current packet position.
	 */
	protected int directOutputBuf(int[] chunkHeaderValues, boolean sendAbsTimecode, int streamSrc, OutputStream out, AMFObj headerObj, byte[] chunkWorkBuffer, int buffSize, byte[] customBufRef)
	{
		int chkSize = 0;

		try
		{
			long tc = chunkHeaderValues[2] & 0xffffffffL;
			int tagSize = chunkHeaderValues[1];
			int type = chunkHeaderValues[0];

			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = headerObj.getId();
			boolean isNew = headerObj.isNew();
			boolean sendAbs = isNew | sendAbsTimecode;
			boolean writeTimecodeExt = false;
			headerObj.setNew(false);

			if (protocol == 4)
			{
				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader wowzPacketHeader = new WOWZHeader();
				wowzPacketHeader.cid = cid;
				wowzPacketHeader.timecode = tc;
				wowzPacketHeader.isTimecodeAbs = sendAbs;
				wowzPacketHeader.size = tagSize;
				wowzPacketHeader.type = type;
				wowzPacketHeader.src = streamSrc;
				wowzPacketHeader.updateFlags();

				headerObj.setSize(tagSize);
				headerObj.setType(type);
				headerObj.setTimecode(tc);
				headerObj.setLastSentAbsTimecode(isNew);
				headerObj.setSrc(streamSrc);

				chkSize += session.sendStart(out);

				chkSize += session.writeHeader(out, wowzPacketHeader);

				if (tagSize > 0)
				{
					// The session path writes the whole buffer in one call.
					out.write(customBufRef, 0, tagSize);
					chkSize += tagSize;
				}

				chkSize += session.sendStop(out);
			}
			else
			{
				int tmpSize = 0;

				// basic header: cid, 3 byte timecode, 3 byte size, type
				chunkWorkBuffer[0] = (byte) (0xff & cid);

				if (tc >= 0xffffff)
				{
					chunkWorkBuffer[1] = (byte) 0xff;
					chunkWorkBuffer[2] = (byte) 0xff;
					chunkWorkBuffer[3] = (byte) 0xff;
					writeTimecodeExt = true;
				}
				else
				{
					chunkWorkBuffer[1] = (byte) (0xff & (tc >> 16));
					chunkWorkBuffer[2] = (byte) (0xff & (tc >> 8));
					chunkWorkBuffer[3] = (byte) (0xff & tc);
				}

				chunkWorkBuffer[4] = (byte) (0xff & (tagSize >> 16));
				chunkWorkBuffer[5] = (byte) (0xff & (tagSize >> 8));
				chunkWorkBuffer[6] = (byte) (0xff & tagSize);

				chunkWorkBuffer[7] = (byte) type;

				tmpSize += 8;

				headerObj.setSize(tagSize);
				headerObj.setType(type);
				headerObj.setTimecode(tc);

				// write the source id if absolute or changed
				if (sendAbs || headerObj.getSrc() != streamSrc)
				{
					chunkWorkBuffer[8] = (byte) (0xff & streamSrc);
					chunkWorkBuffer[9] = (byte) (0xff & (streamSrc >> 8));
					chunkWorkBuffer[10] = (byte) (0xff & (streamSrc >> 16));
					chunkWorkBuffer[11] = (byte) (0xff & (streamSrc >> 24));

					tmpSize += 4;
					headerObj.setSrc(streamSrc);
				}

				if (cid >= 64)
				{
					int channelId = cid - 64;
					int cidSize = channelId > 255 ? 3 : 2;
					byte[] cbuf = new byte[cidSize];

					if (tmpSize < 12)
						cbuf[0] = (byte) (0x40 + (cidSize - 2));
					cbuf[1] = (byte) (0xff & channelId);
					if (cidSize == 3)
						cbuf[2] = (byte) (0xff & (channelId >> 8));
					out.write(cbuf, 0, cidSize);

					out.write(chunkWorkBuffer, 1, tmpSize - 1);
					chkSize += tmpSize + 1;
				}
				else
				{
					if (tmpSize < 12)
						chunkWorkBuffer[0] |= 0x40;
					out.write(chunkWorkBuffer, 0, tmpSize);
					chkSize += tmpSize;
				}

				// write 4 byte extended timecode
				if (writeTimecodeExt)
				{
					chunkWorkBuffer[0] = (byte) (0xff & (tc >> 24));
					chunkWorkBuffer[1] = (byte) (0xff & (tc >> 16));
					chunkWorkBuffer[2] = (byte) (0xff & (tc >> 8));
					chunkWorkBuffer[3] = (byte) (0xff & tc);
					out.write(chunkWorkBuffer, 0, 4);
					chkSize += 4;
				}

				if (tagSize > 0)
				{
					int packetpos = 0;
					do
					{
						// continuation chunk header
						if (packetpos > 0)
						{
							if (cid >= 64)
							{
								int channelId = cid - 64;
								int cidSize = channelId > 255 ? 3 : 2;

								chunkWorkBuffer[0] = (byte) (0xc0 + (cidSize - 2));
								chunkWorkBuffer[1] = (byte) (0xff & channelId);
								if (cidSize == 3)
								{
									chunkWorkBuffer[2] = (byte) (0xff & (channelId >> 8));
								}
								out.write(chunkWorkBuffer, 0, cidSize);
								chkSize += cidSize;
							}
							else
							{
								chunkWorkBuffer[0] = (byte) (0xff & cid | 0xc0);
								out.write(chunkWorkBuffer, 0, 1);
								chkSize += 1;
							}

							// if extended timecode is required then write time stamp after the header byte
							if (writeTimecodeExt)
							{
								chunkWorkBuffer[0] = (byte) (0xff & (tc >> 24));
								chunkWorkBuffer[1] = (byte) (0xff & (tc >> 16));
								chunkWorkBuffer[2] = (byte) (0xff & (tc >> 8));
								chunkWorkBuffer[3] = (byte) (0xff & tc);

								out.write(chunkWorkBuffer, 0, 4);
								chkSize += 4;
							}
						}

						int writeCount = buffSize;
						if (writeCount > (tagSize - packetpos))
							writeCount = tagSize - packetpos;

						try
						{
							out.write(customBufRef, packetpos, writeCount);
						}
						catch (Exception e)
						{
							long time = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || time - reportDirectOutputError > 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.getChars("", 61 * 53) + getContextStr() + JSON.getChars("", 49 - 23), e);
								reportDirectOutputError = time;
							}
						}

						chkSize += writeCount;
						packetpos += writeCount;
					}
					while (packetpos != tagSize);
				}
			}
		}
		catch (Exception e)
		{
			long time = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || time - reportDirectOutputError > 3000)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf(-13 - 34, "") + getContextStr() + Base64.lastIndexOf(424 / 73, ""), e);
				reportDirectOutputError = time;
			}
		}
		return chkSize;
	}

	/**
	 * Walks a new cursor of type 1 over every sample, logging each size that is zero or below or
	 * at least maxRef, then the sample count; the playback cursor is untouched, but the reader
	 * must be open.
	 */
	public void debugPackets(int maxRef)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);

		QTAtomtrak vTrakAtom = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak aTrakAtom = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dTrakAtom = container.getMoovAtom().getDataTrack(trackIndexData);

		H264Cursor cursor = new H264Cursor(vTrakAtom, aTrakAtom, dTrakAtom, 1);

		int reportCnt = 0;
		while (true)
		{
			int size = (int) cursor.getSize();
			cursor.getTimeMillis();

			if (size <= 0 || size >= maxRef)
				logger.info(Base64.lastIndexOf(43 * 55, "") + size + "" + maxRef);

			cursor.moveNextSample();
			if (cursor.isAtEnd())
			{
				logger.info(Base64.lastIndexOf(34 - 32, "") + reportCnt);
				return;
			}
			reportCnt++;
		}
	}

	/**
	 * Builds the next read-ahead request: a run of consecutive samples starting where the given
	 * request ends, or at the playback cursor when none is given. Returns null at end of file. A
	 * request is scheduled on the virtual host's IO scheduler only when stream, stream map, host
	 * and scheduler all exist.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest rab)
	{
		H264ReadAheadRequest result = null;

		QTAtommoov moov = container.getMoovAtom();
		QTAtomtrak vTrakAtom = moov.getVideoTrack(trackIndexVideo);
		QTAtomtrak aTrakAtom = moov.getAudioTrack(trackIndexAudio);
		QTAtomtrak dTrakAtom = moov.getDataTrack(trackIndexData);

		if (this.cursorReadAhead == null)
		{
			if (captionProvider == null)
			{
				// the read ahead has a separate cursor instance
				cursorReadAhead = new H264Cursor(vTrakAtom, aTrakAtom, dTrakAtom);
			}
			else
			{
				// With captions, the read-ahead cursor also becomes the data-to-AMF converter for
				// requests created from now on.
				cursorReadAhead = new H264CursorCaptionProvider(captionProvider, captionLanguage, vTrakAtom, aTrakAtom);
				dataDataToAMFHandler = (IQTDataDataToAMF)cursorReadAhead;
			}
		}

		// set the cursor position to that of the next range in the read ahead object in progress
		if (rab != null)
		{
			cursorReadAhead.setCurrentPosition(rab.getCursorPosition());
		}
		// seek to the current stream position
		else
		{
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
		}

		// only create the request if we have not reached the end of the file
		if (!cursorReadAhead.isAtEnd())
		{
			// if there is data in the cache list then reuse, otherwise allocate a new read ahead request object
			if (readAheadCache.size() > 0)
			{
				// A reused request keeps the data track and converter it was created with; only
				// new requests get them set.
				result = readAheadCache.remove(0);
				result.clear();
			}
			else
			{
				result = new H264ReadAheadRequest();
				result.setDataTrack(dTrakAtom);
				result.setDataDataToAMFHandler(dataDataToAMFHandler);
			}

			result.setFileStream(videoFileStream);
			result.setReadAheadTrigger(readAheadTrigger);

			// build the read ahead object
			long size = 0;
			long totalSize = 0;
			// Adds samples until the total passes readAheadSize; with 65536 and 30000-byte samples
			// it takes three, 90000 bytes, because the check runs after each add.
			do
			{
				size = cursorReadAhead.getSize();
				int type = cursorReadAhead.getCurrentType();
				long sampleRef = cursorReadAhead.getSample();
				long sampleDesc = cursorReadAhead.getSampleDesc();
				result.addPacket(type, sampleRef, cursorReadAhead.getFileLoc(), size, sampleDesc);
				totalSize += size;
				cursorReadAhead.moveNextSample();
			} while (totalSize <= readAheadSize && !cursorReadAhead.isAtEnd());

			if (result != null)
			{
				// set the cursor position and schedule the read
				result.setCursorPosition(cursorReadAhead.getCurrentPosition());

				if (stream != null)
				{
					MediaStreamMap streamMap = stream.getStreams();
					if (streamMap != null)
					{
						IVHost vhost = streamMap.getVHost();
						if (vhost != null)
						{
							IOScheduler scheduler = vhost.getIOScheduler();
							if (scheduler != null)
							{
								scheduler.executeRaw(result);
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Finds the read-ahead packet for a sample in three steps: the current request, then the
	 * prefetched next one, then a new request built from the playback position, waiting for each
	 * to finish before looking. Each miss drops that request, into the cache when caching is on. A
	 * hit past the request's trigger starts the prefetch of the following range if none is
	 * pending.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int type, long sample2)
	{
		H264ReadAheadPacket result = null;

		// synchronize the access to the read ahead instance vars
		synchronized (readAheadLock)
		{
			// if current read ahead buffer exists then read from it
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();

				result = currReadAhead.getReadAheadPacket(type, sample2);

				if (result == null)
				{
					if (cacheReadAhead)
					{
						readAheadCache.add(currReadAhead);
					}
					currReadAhead = null;
				}
			}

			// if no packet then switch to the next read ahead buffer
			if (result == null)
			{
				// The prefetched request becomes the current one whether or not it holds the
				// sample.
				currReadAhead = nextReadAhead;
				nextReadAhead = null;

				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();

					result = currReadAhead.getReadAheadPacket(type, sample2);

					if (result == null)
					{
						if (cacheReadAhead)
						{
							readAheadCache.add(currReadAhead);
						}
						currReadAhead = null;
					}
				}
			}

			// if no match then build read ahead from the current position
			if (result == null)
			{
				currReadAhead = tiggerNextReadAhead(null);

				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();

					result = currReadAhead.getReadAheadPacket(type, sample2);

					if (result == null)
					{
						if (cacheReadAhead)
						{
							readAheadCache.add(currReadAhead);
						}

						currReadAhead = null;
					}
				}
			}

			// Prefetch starts from the current request's end, so the next range is read while this
			// one is still being served.
			if (result != null && nextReadAhead==null && result.isAfterTrigger)
			{
				nextReadAhead = tiggerNextReadAhead(currReadAhead);
			}

		}

		return result;
	}

	/**
	 * List form of the normal writer: instead of writing bytes, it appends AMFPackets that carry
	 * absolute timecodes and leaves framing to the caller. It uses the stream field rather than a
	 * parameter, and it also stops quietly when the cursor is null. The stop rules match the
	 * stream writer.
	 */
	public int writePackets(List<AMFPacket> list, PlaylistCursor pCursor, PlaylistWriteControl pWriteControl, PlaylistReaderWriteResults results, long[] sizes, FastPlaySettings fastPlayInfo)
	{
		int totalSize = 0;
		int packetCnt = 0;

		long tcAbs = 0;

		long maxTC = pWriteControl.getMaxTC();

		videoFileStream.setDirecton(1);

		boolean video = false;

		while (true)
		{
			synchronized (lock)
			{
				if (pCursor.isBreakLoop() || cursor == null)
					break;

				// exit at the end of the cursor
				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				{
					// get the timecode value and set the cursors last timecode
					chunkHeaderValues[2] = (int) (cursor.getTimeMillis());

					chunkHeaderValues[0] = cursor.getCurrentType();

					chunkHeaderValues[3] = getFirstByte(cursor);

					long sample = cursor.getSample();
					long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);

					tcAbs = chunkHeaderValues[2] & 0xffffffffL;

					if (maxTC <= 0 || tcAbs < maxTC)
					{

						switch (chunkHeaderValues[0])
						{
							case 8:
								// only add if audio to be sent
								if (!stream.isReceiveAudio() || pWriteControl.isSkipAudio() || pWriteControl.isAudioFilter())
									break;

								pCursor.setLastAudioTC(tcAbs);
								pCursor.incAudioPacketCount();

								// Only AAC gets codec config packets ahead of audio frames.
								if (audioCodec == 10)
								{
									// only update the sample description if the codec is AAC
									if (sampleDesc != pCursor.getAudioSampleDesc())
									{
										byte[] config = getAudioCodecConfig(sampleDesc);
										if (!pCursor.compareAndSetAudioCodecConfig(config))
										{
											AMFPacket packet = createAudioConfigPacket(chunkHeaderValues[2], config);
											if (packet != null)
											{
												packet.setAbsTimecode(tcAbs);
												list.add(packet);
												packetCnt++;
												totalSize += packet.getSize();

												sizes[0] += packet.getSize();
												sizes[1]++;
												// The sample description is stored only when a
												// config packet was actually built.
												pCursor.setAudioSampleDesc(sampleDesc);
											}
										}
									}
								}

								{
									// A null frame packet, for example one without read-ahead
									// bytes, is skipped, though the timecode and count were
									// already updated.
									AMFPacket packet = getFramePacket(chunkHeaderValues, sample);
									if (packet != null)
									{
										packet.setAbsTimecode(tcAbs);
										list.add(packet);
										packetCnt++;
										totalSize += packet.getSize();

										results.incAudioPackets();
										video = false;
										sizes[0] += packet.getSize();
										sizes[1]++;
									}
								}

								break;

							case 9:
								// only add if video to be sent
								if (!stream.isReceiveVideo())
									break;

								if (pCursor.isWaitForKeyFrame())
								{
									if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
										break;
									else
										pCursor.setWaitForKeyFrame(false);
								}

								if (pWriteControl.testVideoFrame(chunkHeaderValues[3]))
								{
									// if the sample description has changed then resend codec config value in header data
									if (sampleDesc != pCursor.getVideoSampleDesc())
									{
										// The config packet counts as a video packet in results
										// and sizes.
										byte[] config = getVideoCodecConfig(sampleDesc);
										if (!pCursor.compareAndSetVideoCodecConfig(config))
										{
											AMFPacket packet = createVideoConfigPacket(chunkHeaderValues[2], config);
											if (packet != null)
											{
												packet.setAbsTimecode(tcAbs);
												list.add(packet);
												packetCnt++;
												totalSize += packet.getSize();

												results.incVideoPackets();
												sizes[2] += packet.getSize();
												sizes[3]++;
												pCursor.setVideoSampleDesc(sampleDesc);
											}
										}
									}

									pCursor.setLastVideoTC(tcAbs);
									pCursor.incVideoPacketCount();

									{
										AMFPacket packet = getFramePacket(chunkHeaderValues, sample);
										if (packet != null)
										{
											packet.setAbsTimecode(tcAbs);
											list.add(packet);
											packetCnt++;
											totalSize += packet.getSize();

											results.incVideoPackets();
											sizes[2] += packet.getSize();
											sizes[3]++;
											video = true;
										}
									}
								}
								else
								{
									sizes[6] += chunkHeaderValues[1];
									sizes[7]++;
								}
								break;
							case 0x12:
							case 0x0f:
								// the onMetaData sample was already delivered as metadata
								if (onMetadataSample < 0 || sample != onMetadataSample)
								{
									// The data packet count grows even when no packet is built.
									pCursor.incDataPacketCount();

									{
										AMFPacket packet = getFramePacket(chunkHeaderValues, sample);
										if (packet != null)
										{
											packet.setAbsTimecode(tcAbs);
											list.add(packet);

											packetCnt++;
											totalSize += packet.getSize();

											results.incDataPackets();
											video = false;
											sizes[4] += packet.getSize();
											sizes[5]++;
										}
									}
								}
								break;

							default:
								break;
						}

						results.setLastTC(tcAbs);

						cursor.moveNextSample();

						// force video to exceed the maxtc value
						if (maxTC == 0)
						{
							// Same limits as the stream writer: with maxTC 0, stop after a video
							// packet or more than 20 samples.
							if (video || packetCnt > 20)
								break;

						}
						else
						{
							if (tcAbs >= maxTC)
								break;
						}
					}
					else
						break;
				}
			}
		}

		results.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Fast play: after the first frame, only key frames are sent, their timecodes compressed by
	 * the multiplier; data samples are sent with absolute, adjusted timecodes; audio samples fall
	 * to the default case and are never written. A negative direction reads and moves backwards
	 * and tells the cursor that no P or D frames may follow.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outChunkStream, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, PlaylistCursor pCursor, PlaylistWriteControl pWriteControl,
			PlaylistReaderWriteResults results, long[] sizes, FastPlaySettings fastPlayInfo, boolean adjTC)
	{
		int totalSize = 0;

		double workFrameRate = fastPlayInfo.getMultiplier();
		int direction = fastPlayInfo.getDirection();
		long fpFrameTime = Math.round(1000.0 / fastPlayInfo.getFps());

		long startTimecode = fastPlayInfo.getStartTC();

		videoFileStream.setDirecton(direction);

		if (direction < 0)
		{
			pCursor.setVideoCanDFrame(false);
			pCursor.setVideoCanPFrame(false);
		}

		int buffSize = pCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(buffSize);

		long tcAbs = 0;
		long tcPlayAbs = 0;

		boolean video = false;

		long maxTC = pWriteControl.getMaxTC();

		while (true)
		{
			synchronized (lock)
			{
				if (pCursor.isBreakLoop())
					break;

				// exit at the end of the cursor
				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				{
					chunkHeaderValues[2] = (int) (cursor.getTimeMillis());
					chunkHeaderValues[0] = cursor.getCurrentType();
					chunkHeaderValues[3] = getFirstByte(cursor);

					long sample = cursor.getSample();
					long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);

					tcAbs = chunkHeaderValues[2] & 0xffffffffL;

					if (maxTC <= 0 || tcAbs < maxTC)
					{
						switch (chunkHeaderValues[0])
						{
							case 0x12:
							case 0x0f:
								{
									// the onMetaData sample was already delivered as metadata
									if (onMetadataSample < 0 || sample != onMetadataSample)
									{
										// Data timecodes are always absolute: start offset added
										// and then passed through calcTCAdj; negative results drop
										// the sample.
										boolean sendAbsTimecode = true;
										tcPlayAbs = (chunkHeaderValues[2] &0xffffffffL ) + pCursor.getStartTCOffset();
										if(tcPlayAbs < 0)
											break;
										chunkHeaderValues[2] = (int) (pCursor.calcTCAdj(tcPlayAbs) & 0xffffffffL);

										if (adjTC)
										{
											chunkHeaderValues[2] = 0;
										}

										int cSize = directOutput(chunkHeaderValues, sample, sendAbsTimecode, stream.getSrc(), outChunkStream, dataHeader, chunkWorkBuffer, buffSize, cursor, false);
										totalSize += cSize;
										pCursor.setLastBroadcastTC(tcAbs);
										pCursor.incDataPacketCount();
										sizes[4] += cSize;
										sizes[5]++;
									}
								}
								break;

							case 0x09:
								{
									int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
									if (pCursor.isWaitForKeyFrame())
									{
										if (frameType != 1)
											break;
										else
											pCursor.setWaitForKeyFrame(false);
									}

									boolean sendVideoFrame = true;

									boolean sendAbsTimecode = pCursor.isSendAbsVideoTC();
									boolean sendAbsTimecodeOut = pCursor.isSendAbsVideoTC();
									if (sendAbsTimecode)
									{
										long forceTC = pCursor.getForceVideoTC();

										// if we have a forced value then use that, it will be non negative
										if (forceTC >= 0)
										{
											chunkHeaderValues[2] = (int) (forceTC + pCursor.getStartTCOffset());
											tcAbs = forceTC;
										}
										else
										{
											chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + pCursor.getStartTCOffset());
										}

										if (chunkHeaderValues[2] < 0)
											break;
										pCursor.setForceVideoTC(-1);
										pCursor.setSendAbsVideoTC(false);
										// The first frame's absolute time starts the fast-play
										// clock.
										pCursor.setLastVideoFastTC(tcAbs);
									}
									else
									{
										// scale the distance from the start timecode by the multiplier
										long lastTC = pCursor.getLastVideoFastTC() - startTimecode;
										// Distance from the start time divided by the multiplier,
										// minus what was already sent: start 10000 ms, multiplier
										// 4, clock still at 10000 and a key frame at 14000 give
										// round(4000 / 4) - 0 = 1000 ms. abs keeps the distance
										// positive when playing backwards.
										long offsetTC = Math.round(Math.abs(startTimecode - tcAbs) / workFrameRate) - lastTC;

										// only key frames are sent
										sendVideoFrame = frameType == 1;

										// Non-key frames are not sent and leave the clock
										// untouched.
										if (sendVideoFrame)
										{
											chunkHeaderValues[2] = (int) (offsetTC & 0xffffffffL);
											pCursor.incLastVideoFastTC(offsetTC);
										}
									}

									if (sendVideoFrame)
									{
										if (adjTC)
										{
											chunkHeaderValues[2] = 0;
										}

										// if the sample description has changed then resend codec config value in header data
										if (sampleDesc != pCursor.getVideoSampleDesc())
										{
											byte[] config = getVideoCodecConfig(sampleDesc);
											// Config goes out with the absolute flag that was
											// current before this frame; after it, the frame is
											// sent relative with 0.
											if (!pCursor.compareAndSetVideoCodecConfig(config)
													&& sendVideoTrakData(chunkHeaderValues[2], sendAbsTimecodeOut, stream, outChunkStream, videoHeader, pCursor, pWriteControl, results, sizes, adjTC, config) > 0)
											{
												sendAbsTimecodeOut = false;
												chunkHeaderValues[2] = 0;
											}
											pCursor.setVideoSampleDesc(sampleDesc);
										}

										pCursor.setLastVideoTC(tcAbs);
										pCursor.incVideoPacketCount();

										int cSize = directOutput(chunkHeaderValues, sample, sendAbsTimecodeOut, stream.getSrc(), outChunkStream, videoHeader, chunkWorkBuffer, buffSize, cursor, false);
										totalSize += cSize;
										video = true;
										sizes[2] += cSize;
										sizes[3]++;

										results.incVideoPackets();
										// Only forward play marks which frame kinds may follow;
										// backwards play keeps both flags off as set at the start.
										if (direction > 0)
										{
											pCursor.setVideoCanPFrame(true);
											if (frameType == 1)
												pCursor.setVideoCanDFrame(true);
										}
										break;
									}

									if (direction > 0)
									{
										pCursor.setVideoCanPFrame(false);
										if (frameType == 1)
											pCursor.setVideoCanDFrame(false);
									}
								}
								break;

							default:
								break;
						}

						// The loop ends only after a video frame was sent and maxTC is 0 or
						// reached by the adjusted time, or at end of file; moving happens in the
						// chosen direction.
						results.setLastTC(tcAbs);

						// move to the next sample in the play direction
						if (direction < 0)
							cursor.movePrevSample();
						else
							cursor.moveNextSample();

						// stop once video was sent and the max timecode is reached or not set
						if (video && (maxTC == 0 || pCursor.calcTCAdj(tcAbs) >= maxTC))
							break;
					}
					else
						break;
				}

			}
		}

		results.setTotalSize(totalSize);
		return totalSize;
	}

	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndex)
	{
		this.trackIndexVideo = trackIndex;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}

	/**
	 * The track counts and languages below return 0 or an empty string while the reader is not
	 * open.
	 */
	public int getTrackCountVideo()
	{
		int trackCountVideo = 0;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			trackCountVideo = moov.getVideoTrackCount();
		}
		return trackCountVideo;
	}

	public int getTrackCountAudio()
	{
		int trackCountAudio = 0;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			trackCountAudio = moov.getAudioTrackCount();
		}
		return trackCountAudio;
	}

	public int getTrackCountData()
	{
		int trackCountData = 0;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			trackCountData = moov.getDataTrackCount();
		}
		return trackCountData;
	}

	public String getTrackLanguageAudio(int trackId)
	{
		String lang = "";
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			lang = moov.getAudioTrackLanguage(trackId);
		}
		return lang;
	}

	public String getTrackLanguageData(int trackId)
	{
		String lang = "";
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			lang = moov.getDataTrackLanguage(trackId);
		}
		return lang;
	}

	/**
	 * Track id of the data track at this index, or -1 when closed or missing; readMetadata uses it
	 * to recognise the selected data track.
	 */
	public long getTrackDataTrackId(int trackId)
	{
		long retVal = -1;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak aTrak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackId);
			retVal = aTrak==null?-1:aTrak.getTkhdAtom().getTrackId();
		}
		return retVal;
	}

	public long getTrackAudioTrackId(int trackId)
	{
		long retVal = -1;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak aTrak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackId);
			retVal = aTrak==null?-1:aTrak.getTkhdAtom().getTrackId();
		}
		return retVal;
	}

	public QTAtomtrak getTrackDataAtom(int trackId)
	{
		QTAtomtrak result = null;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			result = moov.getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackId);
		}
		return result;
	}

	public QTAtomtrak getTrackAudioAtom(int trackId)
	{
		QTAtomtrak result = null;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			result = moov.getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackId);
		}
		return result;
	}

	public QTAtomtrak getTrackVideoAtom(int trackId)
	{
		QTAtomtrak result = null;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			result = moov.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackId);
		}
		return result;
	}

	public long getTrackVideoTrackId(int trackId)
	{
		long retVal = -1;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak vTrak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackId);
			retVal = vTrak == null?-1:vTrak.getTkhdAtom().getTrackId();
		}
		return retVal;
	}

	/**
	 * Width and height come from the track header, not from the sample description used in the
	 * metadata.
	 */
	public long getTrackVideoWidth(int trackId)
	{
		long retVal = -1;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak vTrak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackId);
			retVal = vTrak == null?-1:vTrak.getTkhdAtom().getTrackWidth();
		}
		return retVal;
	}

	public long getTrackVideoHeight(int trackId)
	{
		long retVal = -1;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak vTrak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackId);
			retVal = vTrak == null?-1:vTrak.getTkhdAtom().getTrackHeight();
		}
		return retVal;
	}

	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}

	/**
	 * Converts a text sample of a data track of type 2 into a serialized AMF list: a fixed name,
	 * then an object with an empty value, track index, language and text. The sample starts with a
	 * two-byte length; text is decoded from after it to the end of dLen using trackDataCharSet.
	 * Other tracks give null.
	 */
	@Override
	public byte[] dataDataToAMF(long timecode, QTAtomtrak dataTrack, byte[] dataPacket, int pos, int dLen)
	{
		byte[] result = null;
		AMFDataList dataList = null;

		QTAtomstbl dataStbl = dataTrack == null ? null : dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		if (dataStbl != null && dataStbl.getDataTrackType() == 2)
		{
			// Built before the length check, so a short or empty sample still yields the object,
			// only without text.
			dataList = new AMFDataList();
			AMFDataObj dataObj = new AMFDataObj();
			dataList.add(new AMFDataItem(JSON.getChars("", 19 * 5)));
			dataList.add(dataObj);

			String lang = dataTrack.getLanguageStr();

			dataObj.put(JSON.getChars("", -43 - 18), new AMFDataItem(""));
			dataObj.put(JSON.getChars("", 860 / 135), new AMFDataItem(dataTrack.getTrackIndex()));
			dataObj.put(JSON.getChars("", 592 / 88), new AMFDataItem(lang));

			if (dLen >= 2)
			{
				int dPtr = 0;
				int len = BufferUtils.byteArrayToInt(dataPacket, pos, 2);
				dPtr += 2;
				// With dLen 7 and a length value of 5, 5 <= 7 - 2 passes and 5 bytes are decoded;
				// a length of 0 or larger than the rest leaves out the text key.
				if (len > 0 && len <= dLen - dPtr)
				{
					String value = "";
					try
					{
						// An unknown charset leaves the text empty instead of failing.
						value = new String(dataPacket, pos + dPtr, dLen - dPtr, trackDataCharSet);
					}
					catch (Exception e)
					{
					}

					dataObj.put(Base64.lastIndexOf(64 + 96, ""), new AMFDataItem(value));
				}
			}
		}

		if (dataList != null)
		{
			result = dataList.serialize(0);
		}

		return result;
	}

	public int getCursorType()
	{
		return cursorType;
	}

	/**
	 * Only read by open, so it must be set before open.
	 */
	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	/**
	 * This method and the two after it need an open reader, because container is dereferenced
	 * without a check; track info is read through metaFileStream, which open may already have
	 * closed and nulled.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trakIndex)
	{
		QTAtomtrak audioTrack = null;
		PlayReadySampleInfo info = null;
		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom!=null)
		{
			audioTrack = moovAtom.getAudioTrack(trakIndex);
			if (audioTrack != null)
			{
				info = audioTrack.getPlayReadySampleInfo(metaFileStream, 0);
			}
		}
		return info;
	}

	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trakIndex)
	{
		QTAtomtrak videoTrack = null;
		PlayReadySampleInfo info = null;
		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom!=null)
		{
			videoTrack = moovAtom.getVideoTrack(trakIndex);
			if (videoTrack != null)
			{
				info = videoTrack.getPlayReadySampleInfo(metaFileStream, 0);
			}
		}
		return info;
	}

	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo pInfo = null;
		if (container.getMoovAtom() != null)
			pInfo = container.getMoovAtom().getPlayReadyInfo();
		return pInfo;
	}

	/**
	 * Both values come from the request's query parameters. The language is lowercased and parsed
	 * into locale ids, and a parse error leaves the request without a language. A filename is kept
	 * only when isCaptionFilenameInBase accepts it.
	 */
	private final TimedTextRequest parseCaptionRequest(Map<String, String> queryParams)
	{
		TimedTextRequest ctr= new TimedTextRequest();

		String langQueryValue = queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(langQueryValue))
		{
			String langId = langQueryValue.toLowerCase();

			try
			{
				List localeIds = TimedTextRequest.parseTimedTextLanguageIDs(langId);
				ctr.setLanguageURLRequestName(captionLanguageQueryParameter);
				ctr.setLanguageRequestStr(langId);
				ctr.setLanguageIDs(localeIds);
			}
			catch(Exception parseLocaleInfo)
			{
			}
		}

		String filenameQueryValue = queryParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filenameQueryValue) && isCaptionFilenameInBase(filenameQueryValue))
		{
			ctr.setFilenameQueryParam(captionFilenameQueryParameter);
			ctr.setFilename(filenameQueryValue);
		}
		return ctr;
	}

	/**
	 * Accepts only a relative name whose canonical path stays under the canonical base directory,
	 * both when resolved from the base and from the media file's directory; any IO error rejects
	 * it. With base /content and media vod/a.mp4, ../x.srt resolves to /x.srt and fails, while
	 * subs/a.srt gives /content/subs/a.srt and /content/vod/subs/a.srt and passes.
	 */
	private boolean isCaptionFilenameInBase(String filename)
	{
		try
		{
			if (new File(filename).isAbsolute())
				return false;
			File baseDir = new File(basePath == null ? "" : basePath).getAbsoluteFile();
			File baseCanon = baseDir.getCanonicalFile();
			File mediaDir = new File(baseDir, mediaName == null ? "" : mediaName).getParentFile();
			if (mediaDir == null)
				mediaDir = baseDir;
			return new File(baseDir, filename).getCanonicalFile().toPath().startsWith(baseCanon.toPath())
					&& new File(mediaDir, filename).getCanonicalFile().toPath().startsWith(baseCanon.toPath());
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Returns the reader's own instance.
	 */
	public MediaReaderEncInfo getEncInfo()
	{
		return this.encInfo;
	}

	/**
	 * Reflects readMetadata's choice, so the value is only meaningful after open.
	 */
	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}
	// end IMediaReaderEncInfo implementation
}
