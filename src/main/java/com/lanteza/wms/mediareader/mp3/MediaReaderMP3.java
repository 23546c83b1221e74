/*
 * Streams an MP3 file as audio packets. init builds a random-access reader and a read-ahead
 * wrapper around it, and open hands the wrapper to a javazoom Bitstream. readMetadata then uses
 * the first frame header to derive sample rate, channel count, frame count and duration, and can
 * also read ID3 tags into serialized AMF metadata. seek turns a timecode into a byte offset by
 * proportion and scans forward for the next frame sync. The two writePackets methods pull frames
 * from the bitstream, stamp them from a running sample count, and emit them either as chunked
 * bytes on an OutputStream or as AMFPacket objects. The needed order is setMediaReaderItem and
 * setProperties, then init, then open.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * State covers one open file: close zeroes the derived audio values and sets duration back to -1.
 * seek, getDuration and decodeID3V2Tags each open their own reader, so they never move the file
 * pointer used for playback.
 */
public class MediaReaderMP3 implements IMediaReader {

	/**
	 * Number of bytes seek reads from its estimated position while looking for the first frame
	 * sync; near the end of the file the read is shortened to the bytes that remain.
	 */
	public static final int SYNCBLOCKSIZE = 10240;

	protected IRandomAccessReader fileStream = null;
	/**
	 * Read-ahead wrapper over fileStream. The Bitstream reads through it, so the frame-size
	 * measurement and setStreamPosition work on this wrapper's position.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	/**
	 * Set after the first logged failure, so open and readMetadata log at most one error until a
	 * successful open resets it.
	 */
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for bitstream access. init swaps it for the stream object when one is given, so this
	 * reader and any code locking on the stream share one monitor.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = JSON.getChars("", 37 * 7);
	protected String mediaReaderExt = Base64.lastIndexOf(279 / 54, "");
	/**
	 * Four-byte MPEG frame header, copied from each decoded frame and sent right after
	 * packetHeader.
	 */
	protected byte[] syncHeader = null;
	/**
	 * One-byte audio tag header placed before every frame's data; readMetadata rebuilds it from
	 * the channel count and sample rate.
	 */
	protected byte[] packetHeader = null;
	/**
	 * Scratch space for chunk headers. Twelve bytes is the largest header built here: 1 basic
	 * header byte, 3 timestamp bytes, 3 length bytes, 1 type byte and 4 stream-id bytes.
	 */
	protected byte[] workBuffer = null;
	protected MediaReaderItem mediaReaderItem = null;

	protected MediaReaderMP3NodeData nodeData = null;

	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * Duration in milliseconds. The value -1 means not yet computed; getDuration checks for it
	 * before rescanning the file.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;

	/**
	 * ByteBuffers, each holding a serialized AMF list made of a name item followed by an object;
	 * getMetadata returns this list.
	 */
	protected List metaData = null;

	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.lastIndexOf(-55 - 1, "");

	/**
	 * Sample index of the next frame to send. Timecodes are derived from it, and it grows by
	 * samplesPerFrame for each frame written.
	 */
	protected long currentSample = 0;

	/**
	 * Makes the zero-frame-size error log only once for each reader instance.
	 */
	protected boolean bitrateErrorSent = false;

	protected int readAheadSize = 16384;
	/**
	 * By default the wrapper schedules more reading once half of the read-ahead buffer has been
	 * used.
	 */
	protected int readAheadTrigger = readAheadSize/2;
	
	protected String randomAccessReaderClass = JSON.getChars("", 88 + 104);
	protected IApplicationInstance appInstance = null;
	protected boolean calculateMoreAccurateFrameSize = false;
	/**
	 * Number of frame-to-frame distances averaged when calculateMoreAccurateFrameSize is on.
	 */
	protected int calculateMoreAccurateFrameWindow = 100;
	
	protected boolean isVBR = false;

	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;

	protected Header frameHeader = null;
	
	/**
	 * Pictures from ID3v2 tags, keyed by picture type, so a later picture of the same type
	 * replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
	public MediaReaderMP3() {
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];
		// Default tag header used until readMetadata computes one from the first frame.
		packetHeader[0] = (byte)0x2F;
	}

	/**
	 * Must run before init, because init uses randomAccessReaderClass and both read-ahead sizes
	 * when it builds the readers.
	 */
	public void setProperties(WMSProperties props) {
		justID3Tags = props.getPropertyBoolean(JSON.getChars("", -46 - -33), false);
		readID3Tags = props.getPropertyBoolean(Base64.lastIndexOf(297 / 52, ""), readID3Tags);
		readAttachedPictures = props.getPropertyBoolean(JSON.getChars("", 54 - -8), readAttachedPictures);

		this.readAheadSize = props.getPropertyInt(JSON.getChars("", 68 - 54),this.readAheadSize);
		// The trigger is first reset to half of the newly read size and then overridden only if
		// its own property is set. Swapping these two lines would always leave the trigger at
		// half.
		this.readAheadTrigger = this.readAheadSize / 2;
		this.readAheadTrigger = props.getPropertyInt(Base64.lastIndexOf(-44 - -55, ""),this.readAheadTrigger);
		this.randomAccessReaderClass = props.getPropertyStr(JSON.getChars("", 47 * 63),this.randomAccessReaderClass);
		this.calculateMoreAccurateFrameSize = props.getPropertyBoolean(Base64.lastIndexOf(111 + 67, ""), this.calculateMoreAccurateFrameSize);
		this.calculateMoreAccurateFrameWindow = props.getPropertyInt(Base64.lastIndexOf(55 * 23, ""), this.calculateMoreAccurateFrameWindow);
		
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(25 - 14, "") + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.getChars("", 720 / 107) + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(-62 - -16, "") + justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.getChars("", 54 - -15) + readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.getChars("", 356 / 84) + readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(35 * 57, "") + randomAccessReaderClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * setMediaReaderItem must be called first, because mediaExtension is read from mediaReaderItem
	 * here and a null item throws NullPointerException.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaStreamType, String basePath, String mediaName) {
		this.appInstance = appInstance;
		this.stream = stream;
		// With no stream, the reader keeps its own private lock object.
		this.lock = stream==null?this.lock:(Object)stream;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		mediaExtension = mediaReaderItem.getFileExtension();

		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		// The wrapper takes the read-ahead size and trigger from setProperties, so those values
		// are fixed once this line runs.
		this.fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, this.fileStream, this.readAheadSize, this.readAheadTrigger);
		appInstance.notifyMediaReaderInit(this, this.stream);
	}

	public void open(String name, String action) {
		synchronized (lock)
		{
			// Reopening an open reader closes it first, which also resets every derived audio
			// value.
			if (fileStream.isOpen())
			{
				this.close();
			}

			try
			{
				fileStream.open();
				fileReader.open();
				bitstream = new Bitstream(fileReader);
				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, this.stream);
				// readMetadata throws when no positive duration is found. The catch below logs
				// once and leaves duration non-positive, so both writePackets methods report end
				// of stream at once.
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, this.stream);
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.getChars("", 5 * 45), e);
				errorReported = true;
			}
		}
	}

	/**
	 * Closes the bitstream, then the read-ahead wrapper, then the raw stream. Each close sits in
	 * its own try, so one failure does not skip the next.
	 */
	public void close() {
		try
		{
			synchronized (lock)
			{
				if (bitstream != null)
					bitstream.close();
				bitstream = null;
				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(21 * 39, ""));
						fileReader.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.getChars("", 747 / 109), e);
				}
				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(39 * 53, ""));
						fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.getChars("", 70 + 30), e);
				}
				// Resetting duration to -1 makes getDuration rescan the file instead of returning
				// the closed file's value.
				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}
			
			// The close notification is sent after the lock is released.
			appInstance.notifyMediaReaderClose(this, this.stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(45 * 57, ""), e);
		}
	}

	public boolean isOpen() {
		if (fileStream != null)
			return fileStream.isOpen();

		return false;
	}

	/**
	 * Runs with the bitstream at the start of the file. It fills the derived audio fields, appends
	 * a duration entry to metaData, builds packetHeader, and rewinds the bitstream for playback.
	 */
	protected void readMetadata() throws Exception {
		try
		{
			length = fileStream.length();
			// Only the first frame header is decoded. Its rate, bitrate and samples per frame are
			// taken to hold for the whole stream when the frames are counted.
			Header header = bitstream.readFrame();
			if (header != null)
			{
				frequency = header.frequency();
				bitrate = header.bitrate();
				samplesPerFrame = header.samples_per_frame();
				headerOffset = this.bitstream.header_pos();
				tailOffset = this.bitstream.tail_size();
				// Audio size leaves out the bytes before the first frame and the tail. For
				// example, length 4,200,000 with headerOffset 19,872 and tail 128 gives 4,180,000
				// bytes.
				streamSize = length - headerOffset - tailOffset;
				isVBR = header.vbr();
				maxFrames = header.max_number_of_frames((int)streamSize);
				if (frequency > 0)
				{
					// Milliseconds are samples per frame times frame count, divided by the rate.
					// For 1152 samples, 10,000 frames and 44,100 Hz: 1000*1152*10000/44100 =
					// 261,224.49, rounded to 261,224.
					duration = Math.round((1000.0 * (double)samplesPerFrame * (double)maxFrames) / (double)frequency);
				}		
				else
					duration = 0;
				
				// javazoom modes 0 to 2 (stereo, joint stereo, dual channel) all give two
				// channels, and mode 3 (single channel) gives one. Any other value keeps the
				// previous count.
				switch (header.mode())
				{
					case 0:
						channels = 2;
						break;
					case 1:
						channels = 2;
						break;
					case 2:
						channels = 2;
						break;
					case 3:
						channels = 1;
						break;
				}
				layers = header.layer();
				if (readID3Tags)
					decodeID3V2Tags();
				bitstream.closeFrame();
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.getChars("", 7 - -41), e);
			errorReported = true;
		}

		// For constant-bitrate files, the header's frame estimate is replaced by stream size
		// divided by the measured average distance between frame starts, and duration is
		// recomputed from it. VBR files keep the header estimate.
		if (calculateMoreAccurateFrameSize)
		{
			try
			{	
				if (!isVBR)
				{
					bitstream.rewind();
					long lastFilePos = -1;
					int frameCount = 0;
					int totalFrameSize = 0;
					// measure the average frame size over the first frames of the file
					while(true)
					{
						// The first pass only records a start position, so each later pass adds
						// one frame's byte span. The loop stops after window+1 spans (101 with the
						// default of 100) or at the end of the stream.
						if (lastFilePos > 0)
						{
							totalFrameSize += (int)(this.fileReader.getFilePointer() - lastFilePos);
							frameCount++;
							if (frameCount > this.calculateMoreAccurateFrameWindow)
								break;
						}
						lastFilePos = this.fileReader.getFilePointer();
						Header hdr = bitstream.readFrame();
						if (hdr == null)
							break;
						bitstream.closeFrame();
					}
					
					if (frameCount > 0)
					{
						double avgFrame = totalFrameSize / (double)frameCount;

						if (avgFrame > 0)
						{
							// For example, 4,180,000 bytes with an average frame of 418 bytes
							// gives 10,000 frames.
							maxFrames = (int)Math.round(streamSize/avgFrame);
							
							if (frequency > 0)
							{
								duration = Math.round((1000.0 * (double)samplesPerFrame * (double)maxFrames) / (double)frequency);
							}		
						}
					}
				}		
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.getChars("", 56 - 4), e);
				errorReported = true;
			}		
		}

		// A duration entry is produced only for a positive duration; the same condition decides
		// the exception at the end of this method.
		if ( duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();
			AMFDataObj amfMetaObj = new AMFDataObj();
			// AMF carries the duration in seconds, so 261,224 ms becomes 261.224.
			double durationSeconds = (double)duration / 1000;
			amfMetaObj.put(Base64.lastIndexOf(26 + 70, ""), new AMFDataItem(durationSeconds));
			amfMetaObj.put(JSON.getChars("", 63 * 17), new AMFDataItem(Base64.lastIndexOf(677 / 148, "")));
			if (frequency > 0)
				amfMetaObj.put(Base64.lastIndexOf(112 - 111, ""), new AMFDataItem(frequency));
			if (streamSize > 0 && duration > 0)
				amfMetaObj.put(JSON.getChars("", -88 + 98), new AMFDataItem((streamSize*1000)/(duration*1024)));

			AMFDataList dList = new AMFDataList();
			dList.add(new AMFDataItem(Base64.lastIndexOf(-58 - -35, "")));
			dList.add(amfMetaObj);
			byte[] mData = dList.serialize();
			metaData.add(ByteBuffer.wrap(mData));
		}

		try
		{
			// The frame reads above moved the bitstream, so it is rewound to make the first
			// writePackets call start at the first frame.
			bitstream.rewind();
			// Builds the tag header byte in the FLV audio layout. The upper nibble 2 selects MP3,
			// bit 1 marks 16-bit samples, bit 0 marks stereo, and bits 2 and 3 hold the rate
			// class. For stereo at 44,100 Hz: 0x22 + 1 = 0x23, then | 0xC = 0x2F. Rates below
			// 11,025 Hz leave the rate bits at 0.
			packetHeader[0] = (byte)0x22;
			packetHeader[0] += channels - 1;
			if (frequency >= 32000)
				packetHeader[0] |= (byte)0xC;
			else if (frequency >= 22050)
				packetHeader[0] |= (byte)0x8;
			else if (frequency >= 11025)
				packetHeader[0] |= (byte)0x4;
			// When the client check passes, the header is forced to the top rate class (0x2E),
			// with the stereo bit added for two or more channels, whatever the real rate is.
			if (isConfigDecodeCapable(this.stream))
			{
				packetHeader[0] = (byte)0x2E;
				if (channels >= 2)
					packetHeader[0] |= 1;
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(49 * 29, ""), e);
			errorReported = true;
		}

		// Throwing here makes open log a failure for files where no usable frame or rate was
		// found.
		if (duration <= 0)
			throw (new Exception(Base64.lastIndexOf(63 + 86, "") + mediaName));
	}

	/**
	 * Returns true only when the stream has a client and that client's testFlashVersion call with
	 * an empty version array returns zero or more. A missing stream or client gives false.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream == null)
			return false;
		IClient c = stream.getClient();
		if (c == null)
			return false;
		int result = -1;
		result = c.testFlashVersion(new int[]{});
		if (result >= 0)
			return true;
		else
			return false;
	}

	/**
	 * Parses ID3v2 frames and then ID3v1 fields with a separate reader, and gathers text values
	 * into one AMF object. Four-character frame ids are renamed through the virtual host's tag
	 * map, and picture frames are stored in attachedPictures. Every failure is logged and never
	 * thrown to the caller.
	 */
	protected void decodeID3V2Tags() 
	{
		IRandomAccessReader rar = null;
		try
		{
			rar = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			rar.open();
			int tagCount = 0;		
			AMFDataObj tagObj = new AMFDataObj();	
			MP3File mp3File = new MP3File(rar, false);
			if (mp3File != null)
			{
				Map mp3TagMap = null;
				// With no stream there is no virtual host map, so an empty map makes every tag
				// keep its own identifier.
				if (this.stream != null)
				{
					mp3TagMap = this.stream.getStreams().getVHost().getMp3TagMap();
				}
				else
				{
					mp3TagMap = new HashMap();
				}
				
				if (mp3File.hasID3v2Tag())
				{
					Iterator iterator = mp3File.getID3v2Tag().iterator();
					while (iterator.hasNext()) 
					{
						String briefDesc = Base64.lastIndexOf(1554 / 228, "");
						String key = Base64.lastIndexOf(362 / 56, "");
						try 
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame)iterator.next();
							AbstractMP3FragmentBody body = frame.getBody();
							if (body != null)
							{				
								key = frame.getIdentifier();
								String keyShort = key;
								// The identifier is cut to four characters for the tag-map lookup
								// and the picture check. The full identifier is still the fallback
								// output key.
								if (keyShort.length() > 4)
									keyShort = keyShort.substring(0, 4);
								briefDesc = body.getBriefDescription();
								// Frames whose body gives no brief description are skipped
								// entirely, picture frames included.
								if (briefDesc != null)
								{
									if (readAttachedPictures && keyShort.equals(Base64.lastIndexOf(59 * 3, "")))
									{
										int textEncoding = 0;
										// Picture type used when the frame body supplies none.
										int pictureType = 0x10;
										String mimeType = null;
										String description = null;
										byte[] pictureData = null;
										
										// All picture fields are read in one try, so a failing
										// read or cast leaves the later fields at their defaults.
										// A picture is stored only if its data bytes were read.
										try{
											Long lnum = (Long)body.getObject(Base64.lastIndexOf(35 * 61, ""));
											if (lnum != null)
												textEncoding = lnum.intValue();
											lnum = (Long)body.getObject(Base64.lastIndexOf(991 / 143, ""));
											if (lnum != null)
												pictureType = lnum.intValue();
											mimeType = (String)body.getObject(JSON.getChars("", 56 - -25));
											description = (String)body.getObject(Base64.lastIndexOf(23 - 28, ""));
											pictureData = (byte[])(byte[])body.getObject(JSON.getChars("", 101 + 73));
										}
										catch(Exception eInner){}

										if (pictureData != null)
										{
											ID3V2FrameAttachedPicture attPicFrame = new ID3V2FrameAttachedPicture();
											attPicFrame.setTextEncoding(textEncoding);
											attPicFrame.setPictureType(pictureType);
											attPicFrame.setPictureData(pictureData);
											if (mimeType != null)
												attPicFrame.setMimeType(mimeType);
											if (description != null)
												attPicFrame.setDescription(description);
											this.attachedPictures.put(new Integer(pictureType), attPicFrame);
										}
									}
									
									// The tag-map value is itself a map. Its entry under a fixed
									// key gives the output name, and without that entry the raw
									// identifier is used.
									Map<String, String> replaceTagMap = (Map<String, String>)mp3TagMap.get(keyShort);
									if (replaceTagMap != null)
									{
										String tagName = replaceTagMap.get(Base64.lastIndexOf(30 - -47, ""));
										if (tagName != null)
											tagObj.put(tagName, new AMFDataItem(briefDesc));
										else
											tagObj.put(key, new AMFDataItem(briefDesc));
									}
									else
										tagObj.put(key, new AMFDataItem(briefDesc));
									
									// tagCount counts accepted values and decides whether a tag
									// entry is produced at all.
									tagCount++;
								}
							}				
						}
						catch(UnsupportedOperationException eOp)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(58 - -23, "") + key + Base64.lastIndexOf(17 * 55, "") + briefDesc + Base64.lastIndexOf(995 / 253, "")+ eOp.toString(), eOp);
						}	
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.getChars("", 26 - -33) + key + Base64.lastIndexOf(53 * 25, "") + briefDesc + JSON.getChars("", 950 / 161), e);
						}		
					}
				}
				
				// ID3v1 fields are added one at a time, each in its own try so a bad field does
				// not stop the rest. Null or empty fields are skipped.
				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 id3v1 = mp3File.getID3v1Tag();
					
					try{
						if (id3v1.getSongTitle() != null && id3v1.getSongTitle().length() > 0)
						{
							String key = Base64.lastIndexOf(33 * 43, "");
							String value = id3v1.getSongTitle();
							Map<String, String> replaceTagMap = (Map<String, String>)mp3TagMap.get(key);
							if (replaceTagMap != null)
								tagObj.put(replaceTagMap.get(JSON.getChars("", 565 / 119)), new AMFDataItem(value));
							else
								tagObj.put(key, new AMFDataItem(value));
							
							tagCount++;
						}
					}
					catch(UnsupportedOperationException eOp)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.getChars("", 702 / 209) + eOp.toString());
					}	
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.getChars("", 57 * 37), e);
					}
					
					try{
						if (id3v1.getLeadArtist() != null && id3v1.getLeadArtist().length() > 0)
						{
							String key = JSON.getChars("", 3 - -53);
							String value = id3v1.getLeadArtist();
							Map<String, String> replaceTagMap = (Map<String, String>)mp3TagMap.get(key);
							if (replaceTagMap != null)
								tagObj.put(replaceTagMap.get(JSON.getChars("", 47 * 29)), new AMFDataItem(value));
							else
								tagObj.put(key, new AMFDataItem(value));
							
							tagCount++;
						}
					}
					catch(UnsupportedOperationException eOp)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.getChars("", 61 + 76) + eOp.toString());
					}	
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(59 * 61, ""), e);
					}
					
					try{
						if (id3v1.getAlbumTitle() != null && id3v1.getAlbumTitle().length() > 0)
						{
							String key = JSON.getChars("", 90 + 41);
							String value = id3v1.getAlbumTitle();
							Map<String, String> replaceTagMap = (Map<String, String>)mp3TagMap.get(key);
							if (replaceTagMap != null)
								tagObj.put(replaceTagMap.get(JSON.getChars("", 11 - -21)), new AMFDataItem(value));
							else
								tagObj.put(key, new AMFDataItem(value));
							
							tagCount++;
						}
					}
					catch(UnsupportedOperationException eOp)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.getChars("", 1307 / 227) + eOp.toString());
					}	
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.getChars("", 108 - 29), e);
					}
					
					try{
						if (id3v1.getYearReleased() != null && id3v1.getYearReleased().length() > 0)
						{
							String key = JSON.getChars("", 735 / 118);
							String value = id3v1.getYearReleased();
							Map<String, String> replaceTagMap = (Map<String, String>)mp3TagMap.get(key);
							if (replaceTagMap != null)
								tagObj.put(replaceTagMap.get(Base64.lastIndexOf(11 - 60, "")), new AMFDataItem(value));
							else
								tagObj.put(key, new AMFDataItem(value));
							
							tagCount++;
						}
					}
					catch(UnsupportedOperationException eOp)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.getChars("", 95 + 96) + eOp.toString());
					}	
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.getChars("", 21 * 43), e);
					}
					
					try{
						if (id3v1.getSongComment() != null && id3v1.getSongComment().length() > 0)
						{
							String key = JSON.getChars("", 7 * 33);
							String value = id3v1.getSongComment();
							Map<String, String> replaceTagMap = (Map<String, String>)mp3TagMap.get(key);
							if (replaceTagMap != null)
								tagObj.put(replaceTagMap.get(Base64.lastIndexOf(-20 - -24, "")), new AMFDataItem(value));
							else
								tagObj.put(key, new AMFDataItem(value));
							
							tagCount++;
						}
					}
					catch(UnsupportedOperationException eOp)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.getChars("", 103 - 67) + eOp.toString());
					}	
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(37 * 5, ""), e);
					}
					
					try{
						if (id3v1.getSongGenre() != null && id3v1.getSongGenre().length() > 0)
						{
							String key = Base64.lastIndexOf(123 + 76, "");
							String value = id3v1.getSongGenre();
							Map<String, String> replaceTagMap = (Map<String, String>)mp3TagMap.get(key);
							if (replaceTagMap != null)
								tagObj.put(replaceTagMap.get(JSON.getChars("", 644 / 102)), new AMFDataItem(value));
							else
								tagObj.put(key, new AMFDataItem(value));	
							
							tagCount++;
						}
					}
					catch(UnsupportedOperationException eOp)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.getChars("", 125 + 31) + eOp.toString());
					}	
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.getChars("", 62 + 109), e);
					}
					
					try{
						if (id3v1.getTrackNumberOnAlbum() != null && id3v1.getTrackNumberOnAlbum().length() > 0)
						{
							String key = Base64.lastIndexOf(1196 / 201, "");
							String value = id3v1.getTrackNumberOnAlbum();
							Map<String, String> replaceTagMap = (Map<String, String>)mp3TagMap.get(key);
							if (replaceTagMap != null)
								tagObj.put(replaceTagMap.get(Base64.lastIndexOf(5 - 18, "")), new AMFDataItem(value));
							else
								tagObj.put(key, new AMFDataItem(value));	
							
							tagCount++;
						}
					}
					catch(UnsupportedOperationException eOp)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.getChars("", 620 / 106) + eOp.toString());
					}	
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.getChars("", 10 + 16), e);
					}
				}
			}
			
			// The logger is kept only when debug is on, so the per-tag dump below runs only then.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;
			
			// Drops any metadata from an earlier read, so the list holds at most this tag entry
			// until readMetadata appends the duration entry.
			metaData = null;
			if (tagCount > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();	
				if (logger != null)
				{
					String key;
					AMFDataItem tagValue;
					// Walks the first tagCount keys of tagObj in insertion order for debug output.
					for (int i = 0; i < tagCount; i++)
					{
						key = tagObj.getKey(i);
						tagValue = (AMFDataItem)tagObj.get(key);
						logger.debug(JSON.getChars("", 28 - -5)+key+""+tagValue.toString());
					}
				}
				// Serialized as a two-item AMF list, a name item then the tag object, wrapped in a
				// ByteBuffer.
				AMFDataList dList = new AMFDataList();
				dList.add(new AMFDataItem(Base64.lastIndexOf(711 / 104, "")));
				dList.add(tagObj);
				byte[] mData = dList.serialize();
				metaData.add(ByteBuffer.wrap(mData));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.getChars("", 43 * 47), e);
		}
		
		try
		{
			// This block sits after the catch, so the tag reader is closed even when parsing
			// failed.
			if (rar != null)
				rar.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(-70 + 99, ""), e);
		}
	}

	public List getMetadata() {
		return metaData;
	}

	public void rewind() {
		// Before open, or after close, there is no bitstream, and rewind does nothing.
		if (bitstream == null)
			return;
		synchronized (lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * Converts a sample count to milliseconds. frequency must be non-zero, or the long division
	 * throws ArithmeticException. Example: 88,200 samples at 44,100 Hz gives 2,000 ms.
	 */
	protected long sample2TC(long sample)
	{
		return ((sample * (long)1000) / (long)frequency);
	}

	/**
	 * Same conversion on a 90 kHz clock: 44,100 samples at 44,100 Hz give 90,000 ticks.
	 */
	protected long sample290(long sample)
	{
		return ((sample * (long)90000) / (long)frequency);
	}

	/**
	 * Inverse of sample2TC, with integer truncation: 2,000 ms at 44,100 Hz gives 88,200 samples.
	 */
	protected long tc2Sample(long tc)
	{
		return ((tc * (long)frequency) / (long)1000);
	}
	
	/**
	 * Called between the slow read and scan steps of seek, so the stream's client is touched while
	 * the seek runs.
	 */
	public void touchClient()
	{
		if (this.stream != null)
		{
			IClient client = this.stream.getClient();
			if (client != null)
				client.touch();
		}	
	}

	/**
	 * Returns null only when the file does not exist. In every other case it returns a result,
	 * falling back to headerOffset and sample 0 when no better position is found or an error
	 * occurs.
	 */
	public PlaylistSeekResult seek(long newTimecode, int exactPreSeek) 
	{
		PlaylistSeekResult result = null;
		
		if (newTimecode <= 0)
			newTimecode = 0;
	
		// make sure the file exists
		if (!fileStream.exists())
			return (result);

		// Without a known duration, time cannot be mapped to bytes, so the start-of-audio fallback
		// below is used.
		if (duration > 0)
		{
			if (newTimecode > duration)
				newTimecode = duration;
			
			IRandomAccessReader fileReader = null;

			long newFilePos = -1;
			long newSample = 0;

			// check for beginning
			if (newTimecode <= 0)
			{
				newFilePos = headerOffset;
				newSample = 0;
			}
			else
			{
				// figure out the worst case estimate to seek to.
				long worstCaseFilePos = headerOffset + (((streamSize * newTimecode) / duration));
				if (worstCaseFilePos >= (headerOffset + streamSize))
				{
					// seek to the end of the file because its beyond the end
					// of the mpeg content
					newFilePos = headerOffset + streamSize;
					// Sample count at the end of the audio, taken from the frame estimate.
					newSample = maxFrames * samplesPerFrame;
				}
				else
				{
					try
					{
						// open a file
						fileReader = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
						fileReader.open();
						long len = SYNCBLOCKSIZE;
						
						// Near the end, the estimate moves back one average frame and the read
						// covers only the rest of the file. For a length of 4,200,000 and an
						// estimate of 4,195,000, it backs off 418 to 4,194,582 and reads 5,418
						// bytes.
						if (worstCaseFilePos + len > fileReader.length())
						{
							// don't seek beyond the end of the file.
							long avgFrameSize = (maxFrames > 0 ? (streamSize / maxFrames) : 256);
							if (avgFrameSize > 0 && avgFrameSize < worstCaseFilePos)
								worstCaseFilePos -= avgFrameSize;
							len = fileReader.length() - worstCaseFilePos;		
						}
						fileReader.seek(worstCaseFilePos);
						byte[] buf = new byte[(int)len];
						touchClient();
						fileReader.read(buf, 0, buf.length);
						touchClient();
						// fp is the offset in buf of the first frame found, with the stream
						// bitrate as a hint; it is negative when none is found.
						int fp = MP3Utils.decodeFirstChunkMP3(buf, 0, buf.length, bitrate);
						touchClient();

						if (fp >= 0)
						{
							newFilePos = worstCaseFilePos + fp;
							// Sample by the same proportion: 1152*10000*130612/261224 = 5,760,000,
							// which sample2TC turns back into 130,612 ms.
							newSample = (samplesPerFrame * maxFrames * newTimecode) / duration;
						}
						else
						{
							// No frame was found. Past 95% of the duration, the position jumps to
							// the end of the audio. Otherwise newFilePos stays -1 and the
							// start-of-audio fallback is used.
							if (((newTimecode * 100.0)/duration) > 95)
							{
								newFilePos = headerOffset + streamSize;
								newSample = maxFrames * samplesPerFrame;
							}
						}
					}
					catch (Exception e)
					{
						
					}
				}
			}

			try
			{
				if (fileReader != null)
					fileReader.close();
			}
			catch (Exception e)
			{
				
			}
			fileReader = null;

			if (newFilePos >= 0)
			{
				result = new PlaylistSeekResult(0L);
				// The reported timecode is derived from newSample, so it can differ slightly from
				// the requested one because of integer division.
				result.setResults(new MP3StreamPosition(newFilePos, newSample), sample2TC(newSample), 8, 0);
				result.setVideoStreamPos(null);
			}
		}	
		
		if (result == null)
		{
			result = new PlaylistSeekResult(0L);
			result.setResults(new MP3StreamPosition(headerOffset, 0), 0, 8, 0);
			result.setVideoStreamPos(null);
		}
		
		return result;	
	}

	/**
	 * The sample comes from currentSample and the file position from fileStream's own pointer.
	 */
	public IMediaReaderStreamPosition getStreamPosition() {
		MP3StreamPosition streamPos = new MP3StreamPosition();
		try
		{
			streamPos.setSample(currentSample);
			if (fileStream != null)
				streamPos.setFilePos(fileStream.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(441 / 81, ""), e);
		}
		return streamPos;
	}

	/**
	 * The cast sits outside the try, so a position of another type throws ClassCastException to
	 * the caller. The wrapper is seeked and currentSample restored, so later timecodes continue
	 * from that point.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos) {
		MP3StreamPosition mp3StreamPos = (MP3StreamPosition) streamPos;
		try
		{
			if (fileReader != null)
				fileReader.seek(mp3StreamPos.getFilePos());
			currentSample = mp3StreamPos.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(29 - -33, ""), e);
		}
	}

	public int rewriteLastPacket(int lastMessageCount, long lastAudioTC, boolean lastAudioAllowGenerated, IMediaStream stream, OutputStream outStream, AMFObj packetObj, PlaylistCursor cursor, long[] cidList, FastPlaySettings fastPlaySettings) {
		return 0;
	}

	public void startPlayback() {
	}

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj packetObj, AMFObj packetObjVideo, AMFObj packetObjAudio, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults streamReaderResults, long[] cidList, FastPlaySettings fastPlaySettings, boolean keyFrameAlwaysPresent) {
		return 0;
	}

	/**
	 * Sends frames as audio messages of type 8 until the cursor asks to stop, maxTimecode is
	 * reached, or the stream ends. It updates the cursor, the results, and the cidList byte total
	 * and packet count, and returns the number of bytes written.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj packetObj, AMFObj packetObjVideo, AMFObj packetObjAudio, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults streamReaderResults, long[] cidList, FastPlaySettings fastPlaySettings, boolean discardBlankAudio) {
		int dataCnt = 0;
		// In tags-only mode, and for files with no duration or no open bitstream, end of stream is
		// reported with zero bytes.
		if (justID3Tags)
		{
			streamReaderResults.setHitEnd(true);
			return dataCnt;
		}
		if (duration <= 0)
		{
			streamReaderResults.setHitEnd(true);
			return dataCnt;
		}
		synchronized (lock)
		{
			if (bitstream == null)
			{
				streamReaderResults.setHitEnd(true);
				return dataCnt;
			}
		}

		// This local shadows the field of the same name.
		Header frameHeader = null;
		int sentPackets = 0;
		long maxTimecode = writeControl.getMaxTC();
		long curTimecode = 0;
		long lastAudioTC = cursor.getLastAudioTC();
		long sample = this.currentSample;

		try
		{
			// Each readFrame decodes the next frame. A null result ends the loop, and only that
			// case is flagged as hit end below.
			while((frameHeader = bitstream.readFrame()) != null)
			{	
				synchronized(lock)
				{
					// Make sure we haven't been asked to stop
					if (cursor.isBreakLoop())
						break;
					boolean sendAbsPacketTC = false;
					// A frame size of 0 means there is no payload. It is logged once, and the loop
					// stops without flagging the end.
					if (bitstream.framesize > 0)
					{
						sendAbsPacketTC = cursor.isSendAbsAudioTC();
						int protoType = IFasterByteArrayOutputStream.getProtocol(outStream);
						int chunkID = packetObj.getId();
						int dataType = 8;
						int msgId = this.stream.getSrc();
						
						// pack head
						int packetLen = 1+4+bitstream.framesize;
						int packetOffset = 0;
						boolean isNewPacket = packetObj.isNew();
						// An absolute timestamp is sent for a fresh packet object or when the
						// cursor asks for one.
						boolean alwaySendAbsPacketTC = isNewPacket | sendAbsPacketTC;
						packetObj.setNew(false);

						// The absolute time is the sample time plus the cursor's start offset.
						// Otherwise the value is a delta from the last audio time. For example,
						// sample 44,100 at 44,100 Hz is 1,000 ms, and with lastAudioTC 974 the
						// delta is 26. Deltas are taken against the exact sample time, so rounding
						// does not build up.
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							curTimecode = sample2TC(sample) + cursor.getStartTCOffset();
							// Frames that fall before the start offset are dropped. The flag is
							// already cleared, so the next frame gets a relative timecode.
							if (curTimecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
							curTimecode = sample2TC(sample) - lastAudioTC;
	
						lastAudioTC += curTimecode;
						sample += samplesPerFrame;
						
						cursor.setLastAudioTC(lastAudioTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(lastAudioTC);
						currentSample = sample;

						streamReaderResults.setLastTC(lastAudioTC);
						streamReaderResults.incAudioPackets();

						sentPackets++;
						
						long tcOut = 0;
						boolean sendExtendedTC = false;
						
						// Only the timestamp written out is zeroed; the cursor and results have
						// already recorded the real time.
						if (discardBlankAudio)
							curTimecode = 0;
	
						// The WOWZ session writes its own header from these fields and frames the
						// payload with sendStart and sendStop.
						if (protoType == 4)	// WOWZ protocol
						{
							WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outStream);
							WOWZHeader wowzHeader = new WOWZHeader();
							wowzHeader.cid = chunkID;
							wowzHeader.timecode = curTimecode;
							wowzHeader.isTimecodeAbs = alwaySendAbsPacketTC;
							wowzHeader.size = packetLen;
							wowzHeader.type = dataType;
							wowzHeader.src = msgId;
							wowzHeader.updateFlags();
							
							packetObj.setSize(packetLen);
							packetObj.setType(dataType);
							packetObj.setTimecode(curTimecode);
							packetObj.setLastSentAbsTimecode(isNewPacket);
							packetObj.setSrc(msgId);
							
							dataCnt += wowzSession.sendStart(outStream);							
							dataCnt += wowzSession.writeHeader(outStream, wowzHeader);
							
							frameHeader.getSyncHeader(syncHeader);
							outStream.write(packetHeader, 0, 1);
							dataCnt += 1;
							outStream.write(syncHeader, 0, 4);
							dataCnt += 4;
							// cidList[1] counts packets; cidList[0] receives the byte total after
							// the loop.
							cidList[1] ++;
	
							if (packetLen > 0)
							{
								int sentCnt = 0;
								int valReadLen = bitstream.framesize;
								
								do
								{
									// In this path the frame data goes out in chunk-size pieces
									// with no header between the pieces.
									int chunkSize = cursor.getWriteControl().getChunkSize();
									
									if (chunkSize > (valReadLen - sentCnt))
										chunkSize = (valReadLen - sentCnt);
									
									try
									{
										outStream.write(bitstream.frame_bytes, packetOffset + sentCnt, chunkSize);
										dataCnt += chunkSize;
									} catch (Exception e)
	                {
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.getChars("", 61 + 37)+(packetOffset + sentCnt)+""+chunkSize+JSON.getChars("", 33 - -48), e);                  
                }
	
									sentCnt += chunkSize;
								}
								while(sentCnt !=  valReadLen);
	                
							}
							dataCnt += wowzSession.sendStop(outStream);
						}
						else
						{				
							// RTMP chunk header: a basic header byte holding the chunk id, a
							// 3-byte big-endian timestamp, a 3-byte length and the type. For chunk
							// id 4, delta 26 and length 418, the bytes are 0x44, 00 00 1A, 00 01
							// A2, 08.
							int headerLen = 0;
							workBuffer[0] = (byte) (0xff & chunkID);
	
							// Timestamps of 0xFFFFFF or more get the all-ones marker here, and the
							// full 4-byte value follows the header.
							if (curTimecode >= 0xFFFFFF)
							{
								workBuffer[1] = (byte)0xFF;
								workBuffer[2] = (byte)0xFF;
								workBuffer[3] = (byte)0xFF;				
								sendExtendedTC = true;
							}
							else
							{	
								tcOut = curTimecode;
	
								workBuffer[1] = (byte) (0xff & (tcOut >> 16));
	
								workBuffer[2] = (byte) (0xff & (tcOut >> 8));
	
								workBuffer[3] = (byte) (0xff & tcOut);
							}
	
							workBuffer[4] = (byte) (0xff & (packetLen >> 16));
	
							workBuffer[5] = (byte) (0xff & (packetLen	>> 8));
	
							workBuffer[6] = (byte) (0xff & packetLen);
	
							workBuffer[7] = (byte) dataType;
	
							headerLen += 8;
							packetObj.setSize(packetLen);
							packetObj.setType(dataType);
							packetObj.setTimecode(curTimecode);
	 
							// The 4-byte stream id, stored little-endian, is added only for an
							// absolute timestamp or a changed stream id. That makes a 12-byte
							// format-0 header; otherwise the 8-byte format-1 header gets the 0x40
							// flag.
							if (alwaySendAbsPacketTC || packetObj.getSrc() != msgId)
							{
								workBuffer[8] = (byte) (0xff & msgId);
	
								workBuffer[9] = (byte) (0xff & (msgId >> 8));
	
								workBuffer[10] = (byte) (0xff & (msgId >> 16));
	
								workBuffer[11] = (byte) (0xff & (msgId >> 24));
	
								headerLen += 4;							
								packetObj.setSrc(msgId);
							}
	
							// Chunk ids from 64 up use the two-byte basic header: format bits with
							// id 0, then the id minus 64. The copy skips workBuffer[0], so dataCnt
							// adds headerLen + 1.
							if (chunkID >= 64)
							{
								byte[] cbuf = new byte[2];
	
								if (headerLen < 12)
									cbuf[0] = (byte) 0x40;
								cbuf[1] = (byte) ((chunkID - 64) & 0xFF);
	
								outStream.write(cbuf, 0, 2);
	
								outStream.write(workBuffer, 1, headerLen - 1);
	
								dataCnt += headerLen + 1;
							} else
							{
								if (headerLen < 12)
									workBuffer[0] |= 0x40;
	
								outStream.write(workBuffer, 0, headerLen);
								dataCnt += headerLen;
							}
	
							if (sendExtendedTC)
							{
								tcOut = curTimecode;
	
								workBuffer[0] = (byte) (0xff & (tcOut >> 24));
	
								workBuffer[1] = (byte) (0xff & (tcOut >> 16));
	
								workBuffer[2] = (byte) (0xff & (tcOut >> 8));
								workBuffer[3] = (byte) (0xff & tcOut);
	
								outStream.write(workBuffer, 0, 4);
								dataCnt += 4;
							}
							frameHeader.getSyncHeader(syncHeader);
							outStream.write(packetHeader, 0, 1);
							dataCnt += 1;
							outStream.write(syncHeader, 0, 4);
							dataCnt += 4;
							
							cidList[1] ++;
							
							if (packetLen > 0)
							{
								int sentCnt = 0;
								int valReadLen = bitstream.framesize;
								// the first chunk already carries the 5 byte audio header
								int readLen = 5;
								int chunkSize;
								
								do
								{
									// Each later chunk starts with a format-3 header (0xC0), in
									// the one- or two-byte form depending on the chunk id, and
									// repeats the extended timestamp when one is in use.
									if (readLen == 0)
									{
										if (chunkID >= 64)
										{
											workBuffer[0] = (byte) 0xC0;
	
											workBuffer[1] = (byte) ((chunkID - 64) & 0xFF);
											outStream.write(workBuffer, 0, 2);
											dataCnt += 2;
										} else
										{
											workBuffer[0] = (byte) (0xC0 | (0xff & chunkID));
											outStream.write(workBuffer, 0, 1);
											dataCnt += 1;
										}
	
										if (sendExtendedTC)
										{
											tcOut = curTimecode;
	
											workBuffer[0] = (byte) (0xff & (tcOut >> 24));
	
											workBuffer[1] = (byte) (0xff & (tcOut >> 16));
	
											workBuffer[2] = (byte) (0xff & (tcOut >> 8));
											workBuffer[3] = (byte) (0xff & tcOut);
	
											outStream.write(workBuffer, 0, 4);
											dataCnt += 4;
										}
									}
									
									chunkSize = cursor.getWriteControl().getChunkSize() - readLen;
	
									if (chunkSize > (valReadLen - sentCnt))
										chunkSize = (valReadLen - sentCnt);
	
									try
									{
										outStream.write(bitstream.frame_bytes, packetOffset + sentCnt, chunkSize);
										dataCnt += chunkSize;
									} catch (Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.getChars("", 5 * 39)+(packetOffset + sentCnt)+""+chunkSize+JSON.getChars("", -36 - -16), e);                  
									}
									
									sentCnt += chunkSize;
									readLen = 0;
								}
								while(sentCnt !=  valReadLen);	
							}	
						}
						bitstream.closeFrame();
						// A max timecode of 0 means one frame per call. Otherwise frames are sent
						// until the last audio time reaches the limit.
						if (maxTimecode == 0)
						{
							if (sentPackets > 0)
								break;
						}
						else if (lastAudioTC >= maxTimecode)
							break;
					}
					else
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(41 * 27, "") + bitstream.framesize + JSON.getChars("", 77 + 48));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}

			if (frameHeader == null)
				streamReaderResults.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.getChars("", 13 - 14), e);
		}

		// The byte total includes every header byte as well as the frame data.
		streamReaderResults.setTotalSize(dataCnt);
		cidList[0] += dataCnt;

		return dataCnt;
	}

	/**
	 * Returns the cached duration when readMetadata has set one. Otherwise it scans the file with
	 * its own reader and bitstream, using the same formula and optional refinement, and leaves
	 * every field untouched. Any failure in the first scan gives 0.
	 */
	public long getDuration() 
	{
		long result = 0;
		if (duration >= 0)
			return duration;
		
		// These locals shadow the fields, so the scan never changes the reader's state.
		int frequency = 0;
		int samplesPerFrame = 0;
		long streamSize = 0;
		long duration = 0;
		int maxframes = 0;
		long headerOffset = 0;
		long tailOffset = 0;
		boolean isVBR = false;
		
		Bitstream bitstream = null;
		IRandomAccessReader reader = null;
		try
		{
			reader = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			reader.open();
			bitstream = new Bitstream(reader);
			Header header = bitstream.readFrame();
			if (header != null)
			{
				frequency = header.frequency();
				samplesPerFrame = header.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				streamSize = reader.length() - headerOffset - tailOffset;
				isVBR = header.vbr();
				maxframes = header.max_number_of_frames((int)streamSize);
				if (frequency > 0)
					duration = Math.round((1000.0 * (double)samplesPerFrame * (double)maxframes) / (double)frequency);
				else
					duration = 0;		
				bitstream.closeFrame();
			}
			bitstream.close();
			reader.close();
			result = duration;
		}
		catch (Exception e)
		{
		}
		
		if (this.calculateMoreAccurateFrameSize)
		{
			try
			{	
				if (!isVBR)
				{
					bitstream.rewind();
					long lastFilePos = -1;
					int frameCount = 0;
					int totalFrameSize = 0;
					// measure the average frame size over the first frames of the file
					while(true)
					{
						if (lastFilePos > 0)
						{
							totalFrameSize += (int)(reader.getFilePointer() - lastFilePos);
							frameCount++;
							if (frameCount > this.calculateMoreAccurateFrameWindow)
								break;
						}
						lastFilePos = reader.getFilePointer();
						Header hdr = bitstream.readFrame();
						if (hdr == null)
							break;
						bitstream.closeFrame();
					}
					
					if (frameCount > 0)
					{
						double avgFrame = totalFrameSize / (double)frameCount;

						if (avgFrame > 0)
						{
							maxframes = (int)Math.round(streamSize/avgFrame);
							
							if (frequency > 0)
							{
								duration = Math.round((1000.0 * (double)samplesPerFrame * (double)maxframes) / (double)frequency);
							}		
							result = duration;
						}
					}
				}		
			}
			catch (Exception e)
			{
			}		
		}

		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{}
		}
		
		bitstream = null;		
		return result;
	}

	public long getLength() {
		if (fileStream != null)
			return fileStream.length();
		return 0;
	}

	public String getPath() {
		return fileStream.getPath();
	}

	public String getMediaExtension() {
		return mediaExtension;
	}

	public int sendZeroLengthPacket(int chunkID, int dataType, boolean outBufferAbsTimecode, IMediaStream stream, OutputStream outStream, AMFObj packetObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults streamReaderResults, long[] cidList, boolean sendAbsPacketTC) {
		return 0;
	}

	
    /**
     * Builds one audio packet of type 8 holding the tag header byte, the 4-byte frame header and
     * then the frame data, totalling framesize + 5 bytes. Placement errors are logged, and the
     * packet is still returned.
     */
    protected AMFPacket createPacket(Header frameHeader)
    {
	    AMFPacket packet = new AMFPacket(8, 0, 1 + 4 + bitstream.framesize);
	
		try
		{
		    packet.getData()[0] = packetHeader[0];
		    frameHeader.getSyncHeader(syncHeader);
		    packet.addDataEx(syncHeader, 0, 1, 4);	
		    packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(767 / 130, ""), e);
		}
		return packet;
    }

	/**
	 * Same frame loop and timecode logic as the stream variant, but each frame becomes an
	 * AMFPacket added to outList instead of chunked bytes. The return value is the sum of the
	 * packet sizes.
	 */
	public int writePackets(List<AMFPacket> outList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults streamReaderResults, long[] cidList, FastPlaySettings fastPlaySettings)
	{
		int outPacketSize = 0;
		if (justID3Tags)
		{
			streamReaderResults.setHitEnd(true);
			return outPacketSize;
		}
		if (duration <= 0)
		{
			streamReaderResults.setHitEnd(true);
			return outPacketSize;
		}
		synchronized (lock)
		{
			if (bitstream == null)
			{
				streamReaderResults.setHitEnd(true);
				return outPacketSize;
			}
		}
		
		Header frameHeader = null;
		int sentPackets = 0;
		long maxTimecode = writeControl.getMaxTC();
		long curTimecode = 0;
		long lastAudioTC = cursor.getLastAudioTC();
		long sample = this.currentSample;

		try
		{
			while((frameHeader = bitstream.readFrame()) != null)
			{	
				synchronized(lock)
				{
					// Make sure we haven't been asked to stop
					if (cursor.isBreakLoop())
						break;
					if (bitstream.framesize > 0)
					{
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							curTimecode = sample2TC(sample) + cursor.getStartTCOffset();
							if (curTimecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
							curTimecode = sample2TC(sample) - lastAudioTC;
	
						lastAudioTC += curTimecode;
						sample += samplesPerFrame;
						
						cursor.setLastAudioTC(lastAudioTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(lastAudioTC);
						currentSample = sample;

						streamReaderResults.setLastTC(lastAudioTC);
						streamReaderResults.incAudioPackets();

						sentPackets++;
						
						AMFPacket packet = createPacket(frameHeader);
						// The packet carries the running absolute audio time, not the delta used
						// in the stream variant.
						packet.setAbsTimecode(lastAudioTC);
						outList.add(packet);
						int packetSize = packet.getSize();
						outPacketSize += packetSize;
						cidList[0] += packetSize;
						cidList[1] ++;
						bitstream.closeFrame();
						// A max timecode of 0 limits each call to one packet; otherwise packets
						// are added until the last audio time reaches the limit.
						if (maxTimecode == 0)
						{
							if (sentPackets > 0)
								break;
						}
						else if (lastAudioTC >= maxTimecode)
							break;
					}
					else
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(1317 / 249, "") + bitstream.framesize + JSON.getChars("", 37 - -8));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}

			// Only a null frame from the bitstream marks the end of stream; a cursor stop or a
			// timecode limit does not.
			if (frameHeader == null)
				streamReaderResults.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.getChars("", -40 + 126), e);
		}

		streamReaderResults.setTotalSize(outPacketSize);
		cidList[0] += outPacketSize;

		return outPacketSize;
	}

}
