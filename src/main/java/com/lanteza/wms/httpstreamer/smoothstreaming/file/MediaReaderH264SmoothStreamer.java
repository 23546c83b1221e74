/*
 * Serves an MP4 file as Smooth Streaming fragments, using the cursor, container, file streams and
 * lock it inherits. indexEntry runs first for an entry: it walks the audio samples and video
 * keyframes and builds sorted maps from fragment-relative time (100 ns units) to a start sample
 * and timecode. It also fills the entry's bitrate, duration and codec details. getAudioFragment
 * and getVideoFragment look up one such fragment by time, fill a chunk of packets, optionally
 * encrypt them or gather stored sample encryption data, and pass them to createAudioFragment or
 * createVideoFragment, which write the moof and mdat bytes. Because open copies the smooth audio
 * and video flags, those setters must be called before open.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.stream.MediaReaderEncInfo;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * A file media reader that indexes a file into Smooth Streaming fragment maps and then serves each
 * fragment as a moof/mdat byte list; the same lock guards the indexing and the reading of
 * fragments.
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	public static final int MINCHUNKDURATION = 10000;
	public static final int SORTBUFFERDURATION = 500;
	// 10 chunks
	public static final int MAXCHUNKCOUNT = 10;
	// 3 chunks
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int TARGETDURATION = 10000;
	// 100 ms
	public static final int ENCODINGSLOP = 100;
	public static final int BITRATESAMPLES = 1000;
	// 2048 bytes
	public static final int PLAYREADY_BUFFERSIZE = 2048;
	
	/**
	 * Crypto holder that adds a sample description index, a key-frame flag and the pending media
	 * packet to the time, type and data that it passes to HTTPCryptoHolder.
	 */
	class HTTPCryptoHolderSmooth extends HTTPCryptoHolder
	{
		/**
		 * Stays -1 until the constructor stores a real description index.
		 */
		public long sampleDesc = -1;
		public SmoothStreamingMediaPacket pendingFrame = null;
		public boolean isKey = false;
		
		public HTTPCryptoHolderSmooth(long time, long sampleDesc, boolean isKey, int type, byte []data, int offset, int size, SmoothStreamingMediaPacket pendingFrame)
		{
			super(time, type, data, offset, size);
			this.sampleDesc = sampleDesc;
			this.isKey = isKey;
			this.pendingFrame = pendingFrame;
		}
	}

	private int minChunkDuration = MINCHUNKDURATION;
	private int sortBufferDuration = SORTBUFFERDURATION;
	private int encodingSlop = ENCODINGSLOP;
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int targetDuration = TARGETDURATION;
	private int chunkCountMin = 3;
	
	/**
	 * The default of 2 keeps getVideoFragment from rewriting NAL units into delimited form; that
	 * rewrite runs only below 2.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 0;
	protected boolean isSmoothVideo = false;
	protected boolean isSmoothAudio = false;
	/**
	 * indexEntry uses this session only to record file info, while the fragment methods take their
	 * session from the entry's streamer index.
	 */
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Milliseconds a keyframe may lie past the requested start before indexEntry also indexes the
	 * keyframe before it; the default comes from SORTBUFFERDURATION, 500 ms.
	 */
	protected int playStartTolerance = SORTBUFFERDURATION;
	
	/**
	 * Stays true until init finds an application context, so a call with no context is retried on
	 * the next indexEntry.
	 */
	protected boolean init = true;
	
	public static final int AUDIODURATIONTARGET = 2000;
	/**
	 * Minimum spacing in milliseconds between audio fragment starts; at 48 kHz AAC with
	 * 1024-sample frames (about 21.3 ms each) a new fragment begins roughly every 94 frames.
	 */
	private int audioDurationTarget = AUDIODURATIONTARGET;

	/**
	 * Copies the smooth video and audio flags into the track-open flags read by the base open, so
	 * setSmoothVideo and setSmoothAudio must come first; it also selects cursor type 0 before
	 * opening.
	 */
	public void open(String mediaName, String infoString)
	{
		this.openVideoTrack = isSmoothVideo;
		this.openAudioTrack = isSmoothAudio;
		setCursorType(0);
		super.open(mediaName, infoString);
	}
	
	/**
	 * Each property read passes the current value as its default, so a missing key keeps the
	 * earlier value and a later key that is present wins. Lookups alternate between
	 * application-context and HTTP streamer properties.
	 */
	public void init(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (!init)
			return;
		
		IHTTPStreamerApplicationContext ctx = entry.getStreamerIndex().getAppContext();
		if (ctx != null)
		{
			WMSProperties appCtxProperties = ctx.getProperties();
			WMSProperties props = ctx.getAppInstance().getHTTPStreamerProperties();
			
			optimizeFileReads = appCtxProperties.getPropertyBoolean(Base64.lastIndexOf(37 * 15, ""), optimizeFileReads);
			optimizeFileReads = props.getPropertyBoolean(Base64.lastIndexOf(-28 - -19, ""), optimizeFileReads);
			optimizeFileReads = appCtxProperties.getPropertyBoolean(Base64.lastIndexOf(75 - 67, ""), optimizeFileReads);
			optimizeFileReads = props.getPropertyBoolean(JSON.getChars("", 608 / 138), optimizeFileReads);
			optimizeFileReadsBufferSize = appCtxProperties.getPropertyInt(JSON.getChars("", 81 - 38), optimizeFileReadsBufferSize);
			optimizeFileReadsBufferSize = props.getPropertyInt(Base64.lastIndexOf(57 * 63, ""), optimizeFileReadsBufferSize);
								
			init = false;
		}		
	}

	/**
	 * The whole pass runs under the lock because it moves the shared cursor and, for MP3, the
	 * shared file stream. Any exception is logged and swallowed, so the entry may be left partly
	 * filled.
	 */
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		init(entry);

		synchronized(lock)
		{
			try
			{
				// requested start time and length in milliseconds
				long requestStart = entry.getPlayStart();
				long requestLen = entry.getPlayDuration();
				// The seek value is fetched but not used by the code that follows.
				entry.getPlaySeek();
				
				QTAtommoov moovAtom = container.getMoovAtom();
				
				// PlayReady information from the moov atom is attached to the entry whether or not
				// audio or video is indexed.
				entry.setPlayReadyMediaInfo(moovAtom.getPlayReadyInfo());
				
				QTAtomtrak trakAtomAudio = moovAtom.getAudioTrack(trackIndexAudio);
				// The audio branch runs only if the track exists and the entry wants audio;
				// otherwise the entry is marked as having no audio (see the else branch).
				if (trakAtomAudio != null && entry.isAudio())
				{
					SmoothStreamingMediaInfoAudio mediaInfoAudio = entry.getMediaInfoAudio();

					double bitRate = 0;
					long timescaleAudio = trakAtomAudio.getMdiaAtom().getTimescale();
					long durationAudio = trakAtomAudio.getMdiaAtom().getDuration();
					double durSecsAudio = (double)durationAudio/timescaleAudio;
					if(durSecsAudio >= 0.0)
					{
						// Bitrate is total track bytes times 8 divided by seconds, for example
						// 1,500,000 bytes over 100 s gives 120,000 bits per second.
						int bitrate = (int)Math.round((cursor.audioGetTotalTrackSize() * 8L) / durSecsAudio);
						mediaInfoAudio.setAudioBitrate(bitrate);
						entry.setEntryBitrateAudio(bitrate);
					}										
					
					isPlayReadyEncryptedAudio = trakAtomAudio.isPlayReadySampleInfo();
					entry.setPlayReadyDecrypt(isPlayReadyDecryptEnabled());
					extractCodecInfoAudio(trakAtomAudio, entry.getCodecInfoAudio());

					// Duration is stored in 100 ns units. getAudioFragment uses it as the end time
					// of the last fragment when no explicit end was set.
					mediaInfoAudio.setAudioTrackDuration(cursor.audioTimecodeToTimeSL(durationAudio));

					// Keys are offsets from the first indexed fragment in 100 ns units, and values
					// hold the absolute timecode and sample, so a requested time of 0 always maps
					// to the window start.
					SortedMap audioFrags = new TreeMap();				
					entry.setAudioFrags(audioFrags);

					long sampleCount = cursor.getAudioSampleCount();
					long startTime = -1;
					if (sampleCount >= 0)
					{
						long lastFragTime = 0;
						long startTimecode = 0;

						// With a requested start, audio is aligned to the video start stored in
						// the shared index. Because audio is indexed before video in this method,
						// that value comes from an earlier indexing pass. Without a start,
						// fragment 0 is fixed at sample 0.
						if (requestStart > 0)
						{
							startTimecode = entry.getStreamerIndex().getIndexVideoStartTimecode();
						}
						else
						{
							startTime = 0;
							audioFrags.put(new Long(0), new SmoothStreamerIndexAudioFrag((long)0, (long)0));							
						}
						
						boolean isInWindow = false;
						// Track timescale, compared below with the AAC sample rate to decide
						// whether times are rebuilt from a running sample count.
						long rttcAudio = cursor.getAudioTimescale();
						long minSample = 0;
						long minTime = 0;
						long minDiff = 0;
						long activeSampleRate = -1;
						long lastSample = -1;
						long lastSampleDesc = -1;
						long configSampleRate = -1;
						long configSampleCount = -1;
						
						// Samples 0 through sampleCount-2 are visited, each converted to
						// milliseconds for window checks and to 100 ns units for map keys.
						for(long audioSample = 0; audioSample < sampleCount-1; audioSample++)
						{
							long audioTC = cursor.audioSampleToTimecode(audioSample);
							long audioTime = cursor.audioTimecodeToTimeMillis(audioTC);							
							long audioTimeSL = cursor.audioTimecodeToTimeSL(audioTC);
							
							long audioSampleDesc = cursor.getSampleDesc();
							// Codec 10 is handled with the AAC utilities here. The codec config is
							// decoded again only when the sample description changes, which caches
							// the sample rate and samples per frame.
							if (audioCodec == 10 && lastSampleDesc != audioSampleDesc)
							{
								byte[] codecConfig = getAudioCodecConfig(audioSampleDesc);
								if (codecConfig != null)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										configSampleRate = aacFrame.getSampleRate();
										configSampleCount = aacFrame.getSampleCount();
									}
								}
								
								lastSampleDesc = audioSampleDesc;
							}

							// timescale differs from the AAC sample rate: derive the time from a running sample count
							if (audioCodec == 10 && (configSampleRate > 0 && rttcAudio != configSampleRate))
							{
								// With a 90000 timescale and 48000 Hz frames of 1024 samples,
								// nextSample advances by 1024. If its millisecond time is within 1
								// ms of the timescale-based time, the 100 ns time becomes exact:
								// sample 48128 gives 48128*10^7/48000 = 10,026,666.
								if (activeSampleRate != -1 && activeSampleRate == configSampleRate)
								{
									long nextSample = lastSample + configSampleCount;
									if ((int)Math.abs(Math.round(nextSample * 1000.0 / activeSampleRate) - audioTime) <= 1)
									{
										audioTimeSL = (nextSample * 10000000L) / activeSampleRate;
										lastSample = nextSample;
									}
									else
									{
										// Drifted by more than 1 ms: the running count is resynced
										// from the millisecond time (1003 ms at 48000 Hz gives
										// 48144), and this sample keeps its timescale-based time.
										lastSample = Math.round(audioTime * activeSampleRate / 1000.0);
									}
								}
								else
								{
									// On the first AAC sample or after a rate change, counting
									// starts from the sample position implied by the millisecond
									// time.
									activeSampleRate = configSampleRate;
									lastSample = Math.round(audioTime * activeSampleRate / 1000.0);
								}
							}
							
							// Before the window is reached, samples earlier than the video start
							// are only remembered as the latest candidate and then skipped.
							if (!isInWindow && requestStart > 0)
							{
								if (audioTime < startTimecode)
								{
									minSample = audioSample;
									minTime = audioTC;
									minDiff = audioTime;
									continue;
								}
								
								// take the preceding sample if it is closer to the video start
								if (Math.abs(minDiff - startTimecode) < Math.abs(audioTime - startTimecode))
								{
									// With the video starting at 5000 ms and audio samples at 4990
									// and 5013, |4990-5000| = 10 beats 13, so the earlier sample
									// is used. Resetting audioSample makes the loop revisit the
									// current sample on the next pass.
									audioSample = minSample;
									audioTC = minTime;
									audioTime = minDiff;
								}
								
								// startTime is fixed by the first fragment, so the first key is 0
								// and later keys are offsets from it.
								if (startTime < 0)
									startTime = audioTimeSL;
								
								audioFrags.put(new Long(audioTimeSL-startTime), new SmoothStreamerIndexAudioFrag(audioTimeSL, audioSample));
								lastFragTime = audioTime;
							}
							
							// Set after the first in-window sample, so the alignment above happens
							// only once; with no requested start it is set on the first sample.
							isInWindow = true;
							
							// Past the request window, for example start 60000 ms plus 30000 ms,
							// the last fragment gets an explicit end of 90000*10000 = 900,000,000
							// in 100 ns units, and indexing stops.
							if (requestLen > 0 && audioTime >= requestStart + requestLen)
							{
								if (audioFrags.size() > 0)
									((SmoothStreamerIndexBaseFrag)audioFrags.get(audioFrags.lastKey())).endTimecode = (requestStart+requestLen)*10000L;
								break;
							}
							
							// A new fragment starts once audioDurationTarget ms have passed since
							// the last one. With the last start at 0 ms, a sample at 2005 ms opens
							// a fragment keyed about 20,050,000 units after startTime.
							if (audioTime - lastFragTime >= audioDurationTarget)
							{
								if (startTime < 0)
									startTime = audioTimeSL;
								
								audioFrags.put(new Long(audioTimeSL-startTime), new SmoothStreamerIndexAudioFrag(audioTimeSL, audioSample));
								lastFragTime = audioTime;
							}
						}								
					}
					
					// Codec private data is built per codec from sample description 0 only, even
					// if later samples use other descriptions.
					byte[] audioPrivateData = null;
					if (audioCodec == 10)
					{
						byte[] codecConfig = getAudioCodecConfig(0);
						if (codecConfig != null)
						{
							// The AAC config is turned into WAVEFORMATEX private data. Packet size
							// is channels times 2 bytes for 16-bit samples, for example 4 bytes
							// for stereo.
							audioPrivateData = AACUtils.codecConfigToWaveFormatEX(codecConfig, 0, codecConfig.length);
							
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (aacFrame != null)
							{
								mediaInfoAudio.setAudioSamplingRate((int)aacFrame.getSampleRate());
								mediaInfoAudio.setAudioChannels((int)aacFrame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								mediaInfoAudio.setAudioPacketSize((int)aacFrame.getChannels()<<1);
							}
							
							mediaInfoAudio.setAudioFourCC(Base64.lastIndexOf(-57 - -34, ""));
							mediaInfoAudio.setAudioTag(Base64.lastIndexOf(27 * 63, ""));
						}
					}
					else if (audioCodec == 1)
					{
						// Codec 1 is handled as AC-3: a dac3 box is used if present, otherwise a
						// dec3 box, which marks the stream as E-AC-3 and changes the FourCC.
						QTAtomstbl stblAtom = null;
						if (trakAtomAudio != null)
							stblAtom = trakAtomAudio.getMdiaAtom().getMinfAtom().getStblAtom();
						
						if (stblAtom != null)
						{
							boolean isEC3 = false;
							byte[] ac3Config = stblAtom.getDAC3Data();
							if (ac3Config == null)
							{
								ac3Config = stblAtom.getDEC3Data();
								if (ac3Config != null)
									isEC3 = true;
							}
							if (ac3Config != null)
							{
								AC3Frame ac3Frame = AC3Utils.boxToAC3Frame(ac3Config, 0, ac3Config.length, isEC3);
								if (ac3Frame != null)
								{
									audioPrivateData = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame, ac3Config);
									// A separate cursor on the audio track supplies the packet
									// size, so the shared cursor's position is left alone.
									QTMediaCursor cur = new QTMediaCursor(trakAtomAudio);
									mediaInfoAudio.setAudioSamplingRate((int)ac3Frame.getSampleRate());
									mediaInfoAudio.setAudioChannels((int)ac3Frame.getChannels());
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize((int)cur.getSize());
									mediaInfoAudio.setAudioFourCC(isEC3 ? JSON.getChars("", 64 + 52) : Base64.lastIndexOf(851 / 144, ""));
									mediaInfoAudio.setAudioTag(Base64.lastIndexOf(-5 - -30, ""));
								}
							}
						}						
					}
					else if (audioCodec == 2)
					{
						// read the first audio sample to get the MP3 frame header
						boolean found = false;
						// Codec 2 is handled as MP3: the shared cursor is stepped forward until
						// one type 8 sample yields readable header bytes, and afterwards rewind
						// puts the cursor back at the start.
						while(true)
						{
							int type = cursor.getCurrentType();
							cursor.getSample();
							
							if (type == 8)
							{
								long itmpLocOffset = cursor.getFileLoc();
								int size = (int)cursor.getSize();
								
								int offset = 0;
								int doReadBytes = size;
								
								byte[] buf = null;
								// A frame header needs at least 4 bytes; shorter samples are
								// skipped and the scan moves on.
								if (doReadBytes >= 4)
								{
									buf = new byte[doReadBytes];
									int numRead;
									// The seek and read are done under the stream's monitor so
									// another thread cannot move the file position between them.
									synchronized (videoFileStream)
									{
										videoFileStream.seek(itmpLocOffset);
										numRead = videoFileStream.read(buf, offset, doReadBytes);
									}
									// A short read drops the buffer, and the loop tries the next
									// sample.
									if ((numRead != doReadBytes))
									{
										buf = null;
									}
								}
								
								if (buf != null)
								{
									// Only the first 4 bytes, the MP3 frame header, feed the
									// WAVEFORMATEX data and the header decoder.
									byte[] privateData = new byte[4];
									System.arraycopy(buf, (int)offset, privateData, 0, privateData.length);
									audioPrivateData = MP3Utils.mp3FrameToWaveFormatEX(privateData);		
									
									MP3HeaderData frameHeader = new MP3HeaderData();
									// A result of 0 means no header was synced. In that case the
									// rate and channels stay unset, but the FourCC and tag are
									// still set below.
									int header = MP3BufferedDecoder.syncHeader(((byte)0x0), privateData, frameHeader);
									if (header != 0)
									{
										MP3BufferedDecoder.decodeHeader(header, 0, frameHeader);
										
										int channels = 2;
										int sampleRate = MP3BufferedDecoder.frequency(frameHeader);
										// Mode 3 (single channel) gives 1 channel; modes 0 to 2
										// and any other value keep 2.
										switch(frameHeader.h_mode)
										{
											// stereo
											case 0:
												channels = 2;
												break;
											// joint stereo
											case 1:
												channels = 2;
												break;
											// dual channel
											case 2:
												channels = 2;
												break;
											// single channel
											case 3:
												channels = 1;
												break;
										}
										
										mediaInfoAudio.setAudioSamplingRate(sampleRate);
										mediaInfoAudio.setAudioChannels(channels);
										mediaInfoAudio.setAudioBitsPerSample(16);
										mediaInfoAudio.setAudioPacketSize(channels<<1);
									}									 
									
									mediaInfoAudio.setAudioFourCC(JSON.getChars("", -27 - 61));
									// The audio tag depends on the decoded layer: values below 3
									// use one tag and layer 3 or above the other.
									mediaInfoAudio.setAudioTag(frameHeader.h_layer < 3 ? Base64.lastIndexOf(63 * 25, "") : JSON.getChars("", 43 * 49));
									found = true;
								}								
							}
							
							cursor.moveNextSample();
							// The scan ends at the first parsed frame or at the end of the track,
							// whichever comes first.
							if (found || cursor.isAtEnd())
							{
								break;
							}
						}
						
						rewind();
					}
					
					mediaInfoAudio.setAudioWaveFormatEx(audioPrivateData);
				}
				else
				{
					entry.setAudio(false);
				}

				// The video branch runs only if the track exists and the entry wants video;
				// otherwise the entry is marked as having no video.
				QTAtomtrak trakAtomVideo = moovAtom.getVideoTrack(trackIndexVideo);
				if (trakAtomVideo != null && entry.isVideo())
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideo = entry.getMediaInfoVideo();

					// Extract stsd data
					QTAtomstbl stblAtom = null;
					if (trakAtomVideo != null)
						stblAtom = trakAtomVideo.getMdiaAtom().getMinfAtom().getStblAtom();

					// The track's own encryption flag is stored in the inherited field, and the
					// entry learns whether decryption is configured.
					isPlayReadyEncryptedVideo = trakAtomVideo.isPlayReadySampleInfo();
					entry.setPlayReadyDecrypt(isPlayReadyDecryptEnabled());
					extractCodecInfoVideo(trakAtomVideo, entry.getCodecInfoVideo());

					SortedMap videoFrags = new TreeMap();
					entry.setVideoFrags(videoFrags);
											
					// Hold the last keyframe before the requested start, so it can be indexed when
					// the first later keyframe is too far away.
					long minSample = 0;
					long minTimeSL = 0;
					long minDiff = 0;
					long startTime = -1;
					// With no keyframes a warning is logged and the video map stays empty, so
					// getVideoFragment returns null for this entry.
					int keyframeCount = cursor.getVideoKeyFrameCount();
					if (keyframeCount <= 0)
					{
						if (trakAtomVideo != null)
						{
							WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).warn(Base64.lastIndexOf(96 + 20, "")+stream.getContextStr()+Base64.lastIndexOf(35 * 9, ""));
						}
					}
					if (keyframeCount > 0)
					{
						boolean foundCurrent = false;
						boolean setIndexTimecode = true;
						
						for(int i = 0; i < keyframeCount; i++)
						{
							// A negative keyframe sample is skipped.
							long keySample = cursor.getVideoKeyFrameSample(i);
							if (keySample < 0)
								continue;
							
							long keyTimecode = cursor.videoSampleToTimecode(keySample);
							long keyTime = cursor.videoTimecodeToTimeMillis(keyTimecode);							
							long keyTimeSL = cursor.videoTimecodeToTimeSL(keyTimecode);
							
							if (!foundCurrent && requestStart > 0)
							{
								// Keyframes before the requested start are only remembered and
								// skipped.
								if (keyTime < requestStart)
								{
									minSample = keySample;
									minTimeSL = keyTimeSL;
									minDiff = keyTime;
									continue;
								}
								
								// too far past the requested start: also index the preceding keyframe
								if (Math.abs(keyTime - requestStart) > playStartTolerance)
								{
									// Requesting 30000 ms with a 500 ms tolerance and keyframes at
									// 28000 and 32000: the 2000 ms gap exceeds 500, so 28000 is
									// indexed as key 0 and stored as the video start. 32000 then
									// follows with key 40,000,000. A keyframe at 30200 would be
									// indexed alone.
									if (setIndexTimecode)
									{
										entry.getStreamerIndex().setIndexVideoStartTimecode(minDiff);
										setIndexTimecode = false;
									}
									
									if (startTime < 0)
										startTime = minTimeSL;
									
									videoFrags.put(new Long(minTimeSL-startTime), new SmoothStreamerIndexVideoFrag(minTimeSL, minSample));
								}
							}					
							
							foundCurrent = true;
							
							// Video stops only when a keyframe lies strictly past the window end,
							// whereas audio also stops on an equal time. The last fragment gets
							// the same explicit end in 100 ns units.
							if (requestLen > 0 && keyTime > requestStart + requestLen)
							{
								if (videoFrags.size() > 0)
									((SmoothStreamerIndexBaseFrag)videoFrags.get(videoFrags.lastKey())).endTimecode = (requestStart+requestLen)*10000L;
								break;
							}
							
							// Stores the first indexed keyframe's millisecond time as the shared
							// video start, unless the tolerance branch already stored the earlier
							// keyframe; audio alignment reads this value.
							if (setIndexTimecode)
							{
								entry.getStreamerIndex().setIndexVideoStartTimecode(keyTime);
								setIndexTimecode = false;
							}
							
							// add index fragment
							if (startTime < 0)
								startTime = keyTimeSL;
							
							videoFrags.put(new Long(keyTimeSL-startTime), new SmoothStreamerIndexVideoFrag(keyTimeSL, keySample));								
						}
					}					
					
					double bitRate = 0;
					long timescaleVideo = trakAtomVideo.getMdiaAtom().getTimescale();
					long durationVideo = trakAtomVideo.getMdiaAtom().getDuration();
					double durSecsVideo = (double)durationVideo/timescaleVideo;
					if(durSecsVideo >= 0.0)
					{
						// Same bitrate formula as audio: total track bytes times 8 divided by the
						// track seconds.
						int bitrate = (int)Math.round((cursor.videoGetTotalTrackSize() * 8L) / durSecsVideo);
						mediaInfoVideo.setVideoBitrate(bitrate);
						entry.setEntryBitrateVideo(bitrate);
					}
					
					mediaInfoVideo.setVideoTrackDuration(cursor.videoTimecodeToTimeSL(durationVideo));						
					mediaInfoVideo.setVideoFourCC(Base64.lastIndexOf(21 * 61, ""));
					
					if (stblAtom != null)
					{
						mediaInfoVideo.setVideoWidth(stblAtom.getFrameWidth());
						mediaInfoVideo.setVideoHeight(stblAtom.getFrameHeight());
						mediaInfoVideo.setDisplayWidth(stblAtom.getDisplayWidth());
						mediaInfoVideo.setDisplayHeight(stblAtom.getDisplayHeight());
					}
					
					// Codec private data comes from the avcC of sample description 0, split into
					// its parts.
					byte[] codecConfig = getVideoCodecConfig(0);
					if (codecConfig != null)
					{
						H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (parts != null)
							mediaInfoVideo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(parts));
					}										
				}
				else
				{
					entry.setVideo(false);
				}
									
				// File info records the length and the duration divided by 1000, keyed by stream
				// name, and only when a session has been set.
				if (httpStreamerSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(entry.getStreamName(), length, duration/1000.0);
					httpStreamerSession.putFileInfo(entry.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.lastIndexOf(413 / 117, ""), e);
			}
		}
	}
	
	/**
	 * Returns null when the entry has no audio map, when no fragment starts at or after the time,
	 * or when no non-config packets were read. fillSuccessful reports a partial fill.
	 */
	public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long time, int bitrate)
	{
		PacketFragmentList fragList = null;
		boolean fillSuccessful = true;
		IHTTPStreamerSession httpStreamerSession = null;
		IHTTPStreamerSmoothStreamerIndex ssindex = entry.getStreamerIndex();
		if (ssindex != null)
			httpStreamerSession = ssindex.getHttpStreamerSession();
		
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		SmoothStreamingPendingFragment pendingFrag = null;
		PlayReadySampleData sampleData = null;
		
		synchronized(lock)
		{
			try
			{
				SortedMap audioFrags = entry.getAudioFrags();
				if (audioFrags == null)
					return null;
				
				// tailMap picks the first fragment keyed at or after time: with keys 0, 20,000,000
				// and 40,000,000, time 20,000,000 starts at the second and ends at the third,
				// while 20,000,001 starts at the third.
				SortedMap tail = audioFrags.tailMap(new Long(time));
				if (tail.size() <= 0)
					return null;
				
				SmoothStreamerIndexBaseFrag startFrag = (SmoothStreamerIndexBaseFrag)tail.get(tail.firstKey());
				
				chunk.startSample = startFrag.sample;
				chunk.startTimecode = startFrag.timecode;
				chunk.bitrate = bitrate;
				// For the last fragment, the end is the explicit window end if one was set,
				// otherwise the audio track duration.
				if (tail.size() <= 1)
				{
					if (startFrag.endTimecode > 0)
						chunk.lastTimecode = startFrag.endTimecode;
					else
						chunk.lastTimecode = entry.getMediaInfoAudio().getAudioTrackDuration();
				}
				else
				{
					Iterator iter = tail.values().iterator();
					iter.next();
					
					SmoothStreamerIndexBaseFrag nextFrag = (SmoothStreamerIndexBaseFrag)iter.next();
					
					chunk.endSample = nextFrag.sample;
					chunk.lastTimecode = nextFrag.timecode;
				}				
				// endTimecode is 0 unless indexEntry cut this fragment at the request window end.
				chunk.endTimecode = startFrag.endTimecode;

				QTAtomtrak trakAtom = getTrackAudioAtom(trackIndexAudio);
				// A track stored encrypted with decryption off keeps its stored sample encryption
				// data. Otherwise, if the index has key info, packets are encrypted here in place.
				boolean isPlayReadyEncryptedAudio = trakAtom.isPlayReadySampleInfo();
				if (isPlayReadyDecryptEnabled())
					isPlayReadyEncryptedAudio = false;
				
				PlayReadyKeyInfo keyInfo = null;
				PlayReadyEncryptor encryptor = null;
				if (!isPlayReadyEncryptedAudio)
				{
					keyInfo = entry.getStreamerIndex().getPlayReadyKeyInfo();
					encryptor = entry.getStreamerIndex().getPlayReadyEncryptorAudio();
				}

				// Sample data is collected in both encrypted cases and written into the fragment
				// by createAudioFragment.
				if (isPlayReadyEncryptedAudio || keyInfo != null)
					sampleData = new PlayReadySampleData();				
				
				// Reads the packets for this fragment into chunk.packets; chunk.successful reports
				// whether the fill completed.
				fillChunkAudio(httpStreamerSession, chunk);
				
				if (!chunk.successful)
					fillSuccessful = false;
				
				List<MediaReaderH264Packet> pendingFramesAudio = (List<MediaReaderH264Packet>)(List)chunk.packets;
				for (MediaReaderH264Packet pendingFrame : pendingFramesAudio)
				{
					long urlTC = pendingFrame.getTimecodeAlt();
					
					AMFPacket amfPacket = pendingFrame.getPacket();
					long pSample = pendingFrame.getSample();
					
					// Don't do anything for codec config
					if (FLVUtils.isAudioCodecConfig(amfPacket))
						continue;
					
					byte[] nBuffer = amfPacket.getData();
					int nBufferLen = nBuffer.length;
					int nBufferOffset = pendingFrame.getDataOffset();
					// The payload starts at the packet's data offset; for example 400 bytes with
					// offset 2 leave 398 bytes.
					nBufferLen -= nBufferOffset;
					
					if (keyInfo != null)
					{
						// Encryption overwrites the packet buffer, so the fragment added below
						// refers to ciphertext.
						PlayReadyEncryptionResult encryptResult = PlayReadyUtils.encryptAudioInPlace(encryptor, nBuffer, nBufferOffset, nBufferLen);
						if (encryptResult != null)
							sampleData.add(encryptResult);
					}
					
					SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
					mediaPacket.setType(8);
					mediaPacket.setTimecode(urlTC);
					mediaPacket.setFrameType(0);
					
					PacketFragmentList deliverList = mediaPacket.getFragmentList();
					deliverList.addPacketFragment(new PacketFragment(nBuffer, nBufferOffset, nBufferLen));
					
					// Created on the first real packet, so a chunk with only config packets leaves
					// it null and the method returns null.
					if(pendingFrag == null)
						pendingFrag = new SmoothStreamingPendingFragment();
				
					pendingFrag.frames.add(mediaPacket);
					
					if (pendingFrag.startTime == -1)
						pendingFrag.startTime = urlTC;
					
					pendingFrag.size+=nBufferLen;
					
					// Pre-encrypted path: per-sample encryption data is read from the file's
					// metadata stream for this sample.
					if (sampleData != null && keyInfo == null)
						sampleData.add(metaFileStream, trakAtom, pSample);									
				}
			}
			catch(Exception ex)
			{
				// Errors are logged with the requested time. Packets gathered before the error are
				// still packaged below.
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.lastIndexOf(-39 - 25, "")+time, ex);
			}
		}	
		
		// Flushing and fragment writing happen after the lock is released; they use only local
		// objects.
		try
		{			
			if (sampleData != null)
			{
				sampleData.flush();
			}

			if (pendingFrag != null)
			{
				fragList = createAudioFragment(entry, pendingFrag, sampleData, chunk.lastTimecode, time);
			}			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.getChars("", -48 - 19), ex);
			fillSuccessful = false;
		}
		
		SmoothStreamerFileFragmentList ret = null;
		if (fragList != null)
		{				
			ret = new SmoothStreamerFileFragmentList(fragList);
			ret.fillSuccessful = fillSuccessful;
			
			// Start time and duration come from the chunk in 100 ns units, so the duration runs up
			// to the next fragment start or to the chosen end.
			fragList.setStartTime(chunk.startTimecode);
			fragList.setDuration(chunk.lastTimecode - chunk.startTimecode);
		}
		return ret;
	}
	
	/**
	 * Mirrors getAudioFragment for video. It also converts composition offsets and NAL length
	 * sizes, and can rewrite NAL units before encryption.
	 */
	public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long time, int bitrate)
	{
		PacketFragmentList fragList = null;
		boolean fillSuccessful = true;	
		IHTTPStreamerSession httpStreamerSession = null;
		IHTTPStreamerSmoothStreamerIndex ssindex = entry.getStreamerIndex();
		if (ssindex != null)
			httpStreamerSession = ssindex.getHttpStreamerSession();
		
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		SmoothStreamingPendingFragment pendingFrag = null;
		PlayReadySampleData sampleData = null;
		synchronized(lock)
		{
			try
			{			
				SortedMap videoFrags = entry.getVideoFrags();
				if (videoFrags == null)
					return null;
				
				SortedMap tail = videoFrags.tailMap(new Long(time));
				if (tail.size() <= 0)
					return null;
				
				SmoothStreamerIndexBaseFrag startFrag = (SmoothStreamerIndexBaseFrag)tail.get(tail.firstKey());
				
				chunk.startSample = startFrag.sample;
				chunk.startTimecode = startFrag.timecode;
				chunk.bitrate = bitrate;
				
				if (tail.size() <= 1)
				{
					if (startFrag.endTimecode > 0)
						chunk.lastTimecode = startFrag.endTimecode;
					else
						chunk.lastTimecode = entry.getMediaInfoVideo().getVideoTrackDuration();
				}
				else
				{					
					Iterator iter = tail.values().iterator();
					iter.next();
					
					SmoothStreamerIndexBaseFrag nextFrag = (SmoothStreamerIndexBaseFrag)iter.next();
					
					chunk.endSample = nextFrag.sample;
					chunk.lastTimecode = nextFrag.timecode;
				}				
				chunk.endTimecode = startFrag.endTimecode;

				QTAtomtrak trakAtom = getTrackVideoAtom(trackIndexVideo);
				boolean isPlayReadyEncryptedVideo = trakAtom.isPlayReadySampleInfo();
				if (isPlayReadyDecryptEnabled())
					isPlayReadyEncryptedVideo = false;
				
				PlayReadyKeyInfo keyInfo = null;
				PlayReadyEncryptor encryptor = null;
				if (!isPlayReadyEncryptedVideo)
				{
					keyInfo = entry.getStreamerIndex().getPlayReadyKeyInfo();
					encryptor = entry.getStreamerIndex().getPlayReadyEncryptorVideo();
				}
				
				if (isPlayReadyEncryptedVideo || keyInfo != null)
					sampleData = new PlayReadySampleData();				

				fillChunkVideo(httpStreamerSession, chunk);
				
				if (!chunk.successful)
					fillSuccessful = false;
				
				long lastDesc = -1;
				H264CodecConfigInfo codecConfigInfo = null;
				H264CodecConfigParts parts = null;				
				
				List<MediaReaderH264Packet> pendingFramesVideo = (List<MediaReaderH264Packet>)(List)chunk.packets;
				for (MediaReaderH264Packet pendingFrame : pendingFramesVideo)
				{
					long urlTC = pendingFrame.getTimecodeAlt();
					AMFPacket amfPacket = pendingFrame.getPacket();
					// The composition offset is scaled from milliseconds to 100 ns units: 40 ms
					// becomes 400,000.
					int cts = FLVUtils.getVideoTimecodeOffset(amfPacket)*10000;
					int frameType = FLVUtils.getVideoFrameType(amfPacket);
					
					long pSample = pendingFrame.getSample();
					long desc = pendingFrame.getSampleDesc();
													
					// Don't do anything for codec config
					if (FLVUtils.isVideoCodecConfig(amfPacket))
						continue;
					
					byte[] nBuffer = amfPacket.getData();
					int nBufferLen = nBuffer.length;
					
					int nBufferOffset = pendingFrame.getDataOffset();
					nBufferLen -= nBufferOffset;
					
					// The avcC is decoded again only when the sample description changes. Its
					// parts feed the NAL rewrite, and its NAL length size drives the resize.
					if (lastDesc != desc)
					{
						byte[] codecConfig = getVideoCodecConfig(desc);
						if (codecConfig != null)
						{									
							parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
							codecConfigInfo = H264Utils.decodeAVCC(codecConfig, 0);
						}
						else
							parts = null;
						lastDesc = desc;
					}
					
					// Length prefixes are normalized to 4 bytes: with 2-byte prefixes a new buffer
					// is built, and offset and length then cover all of it.
					int nalUnitLen = 4;
					if (codecConfigInfo != null)
						nalUnitLen = codecConfigInfo.getNALUnitLen();
					
					if (nalUnitLen != 4)
					{
						byte[] fixNALUnitSizeBuf =  H264Utils.fixNALUnitSizeLen(nBuffer, nBufferOffset, nBufferLen, nalUnitLen, 4);
						if (fixNALUnitSizeBuf != null)
						{
							nBuffer = fixNALUnitSizeBuf;
							nBufferOffset = 0;
							nBufferLen = nBuffer.length;
						}
					}					
										
					// Below major version 2 each packet is rewritten as delimited NAL units, using
					// the frame type and the current parameter-set parts.
					if (smoothStreamingMediaMajorVersion < 2)
					{										
						nBuffer = H264Utils.breakH264PacketIntoDelimitedNALUnits(nBuffer, nBufferOffset, nBufferLen, frameType, parts).toByteArray(false);
						nBufferOffset = 0;
						nBufferLen = nBuffer.length;
					}
					
					SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
					mediaPacket.setType(9);
					mediaPacket.setTimecode(urlTC);
					mediaPacket.setCTTS(cts);
					mediaPacket.setFrameType(frameType);
					
					if (keyInfo != null)
					{
						// Encryption runs after every rewrite, so the encrypted bytes are exactly
						// the bytes that get delivered.
						PlayReadyEncryptionResult encryptResult = PlayReadyUtils.encryptVideoInPlace(encryptor, nBuffer, nBufferOffset, nBufferLen, 5);
						if (encryptResult != null)
							sampleData.add(encryptResult);
					}
					
					PacketFragmentList deliverList = mediaPacket.getFragmentList();
					deliverList.addPacketFragment(new PacketFragment(nBuffer, nBufferOffset, nBufferLen));
					
					// Pre-encrypted path: stored per-sample encryption data is read for this
					// sample.
					if (sampleData != null && keyInfo == null)
						sampleData.add(metaFileStream, trakAtom, pSample);					
					
					if(pendingFrag == null)
						pendingFrag = new SmoothStreamingPendingFragment();
				
					pendingFrag.frames.add(mediaPacket);
					
					if (pendingFrag.startTime == -1)
						pendingFrag.startTime = urlTC;
					
					pendingFrag.size+=nBufferLen;
				}
			}
			catch(Exception ex)
			{
				// Unlike audio, a video error marks the result as not filled successfully.
				fillSuccessful = false;
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.getChars("", 52 - 24)+time, ex);
			}
		}
		
		try
		{
			if (sampleData != null)
			{
				sampleData.flush();
			}
					
			if (pendingFrag != null)
			{
				fragList = createVideoFragment(entry, pendingFrag, sampleData, chunk.lastTimecode, time);
			}			
		}
		catch(Exception ex)
		{						
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.getChars("", 59 * 21), ex);
		}
		
		SmoothStreamerFileFragmentList ret = null;
		if (fragList != null)
		{
			ret = new SmoothStreamerFileFragmentList(fragList);
			ret.fillSuccessful = fillSuccessful;
			
			fragList.setStartTime(chunk.startTimecode);
			fragList.setDuration(chunk.lastTimecode - chunk.startTimecode);
		}		
		return ret;
	}
	
	/**
	 * Builds a video fragment: the box sizes are computed first so one exact-size buffer can hold
	 * moof, traf, tfhd, trun, sdtp, the optional UUID boxes and the mdat header, in that fixed
	 * order. Any error is logged and null is returned.
	 */
	public PacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, SmoothStreamingPendingFragment pendingFrag, PlayReadySampleData sampleData, long lastTimecode, long time)
	{
		PacketFragmentList fragList = null;
		try
		{
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();

			media.packets = pendingFrag.frames;
			media.lastTimecode = lastTimecode;
			media.writeUUID = false;
			media.timescaleAdjust = 1;
			// The sequence number is the entry index plus 1, so index 0 gives fragment 1.
			media.sequenceNumber = entry.getIndex()+1;
			media.playReadySampleData = sampleData;					
			
			media.startTimecode = pendingFrag.startTime;
			media.duration = pendingFrag.duration;
					
			int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
			int mediaSize = MP4FragmentWriter.getMediaSize(media);
			int totalSize = fragmentSize+mediaSize;

			// large media data is delivered as separate fragments instead of being copied
			boolean writeMDATBinary = true;
			// Media above 512,000 bytes, for example 600,000, is not copied: the buffer holds only
			// the boxes and mdat header, and each payload piece is appended as its own list entry.
			if (mediaSize > 500*1024)
			{
				writeMDATBinary = false;
				totalSize = fragmentSize;
			}

			byte[] mediaData = new byte[totalSize];
			int offset = 0;
			offset = MP4FragmentWriter.writeStartMOOF(mediaData, offset, context);
			offset = MP4FragmentWriter.writeAtomMFHD(mediaData, offset, context, media);
			offset = MP4FragmentWriter.writeStartTRAF(mediaData, offset, context);
			offset = MP4FragmentWriter.writeAtomTFHD(mediaData, offset, context, media);
			offset = MP4FragmentWriter.writeAtomTRUN(mediaData, offset, context, media);
			offset = MP4FragmentWriter.writeAtomSDTP(mediaData, offset, context, media);
			
			if(media.writeUUID)
			{						
				offset = MP4FragmentWriter.writeAtomUUID(mediaData, offset, context, media);
			}
			
			// A PlayReady track box is written exactly when sample data was supplied, that is,
			// when the track was encrypted on the fly or pre-encrypted.
			if (media.playReadySampleData != null)
			{
				offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(mediaData, offset, context, media);
			}
															
			int mdatCursor = 0;
			offset = MP4FragmentWriter.writeStopTRAF(mediaData, offset, context);
			offset = MP4FragmentWriter.writeStopMOOF(mediaData, offset, context);
			offset = MP4FragmentWriter.writeStartMDAT(mediaData, offset, context);
			mdatCursor = offset;
						
			fragList = new PacketFragmentList();					
			// The header buffer goes into the list first, so payload pieces added later follow it
			// in output order.
			fragList.addPacketFragment(new PacketFragment(mediaData, 0, mediaData.length));
			
			int nFrames = media.packets.size();
			for (int frame = 0; frame < nFrames; frame++)
			{
				IMP4MediaPacket mediaPacket = (IMP4MediaPacket)media.packets.get(frame);
				PacketFragmentList deliverList = mediaPacket.getFragmentList();
				List<IPacketFragment> deliverFrags = (List<IPacketFragment>)(List)deliverList.getFragments();
				for (IPacketFragment deliverFrag : deliverFrags)
				{
					if (writeMDATBinary)
					{						
						System.arraycopy(deliverFrag.getBuffer(), deliverFrag.getOffset(), mediaData, mdatCursor, deliverFrag.getLen());
					}
					else
					{
						fragList.addPacketFragment(new PacketFragment(deliverFrag.getBuffer(), deliverFrag.getOffset(), deliverFrag.getLen()));
					}
					// The cursor advances in both modes, so it ends at the mdat header plus the
					// full payload length.
					mdatCursor += deliverFrag.getLen();
				}
			}
			
			// Closes mdat with the position just past the last payload byte, counted whether or
			// not the payload was copied.
			MP4FragmentWriter.writeStopMDAT(mediaData, mdatCursor, context);										
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.lastIndexOf(-13 + 117, ""), ex);
		}
		
		return fragList;
	}

	/**
	 * Builds an audio fragment the same way as video but always copies the payload into one buffer
	 * sized by getFragmentSize, returning a single-entry list or null on error.
	 */
	public PacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, SmoothStreamingPendingFragment pendingFrag, PlayReadySampleData sampleData, long lastTimecode, long time)
	{
		PacketFragmentList ret = null;
		try
		{
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();

			media.packets = pendingFrag.frames;
			media.lastTimecode = lastTimecode;
			media.writeUUID = false;
			media.timescaleAdjust = 1;
			media.sequenceNumber = entry.getIndex()+1;
			media.playReadySampleData = sampleData;					
			
			media.startTimecode = pendingFrag.startTime;
			media.duration = pendingFrag.duration;
					
			int totalSize = MP4FragmentWriter.getFragmentSize(media);

			byte[] mediaData = new byte[totalSize];
			int offset = 0;
			offset = MP4FragmentWriter.writeStartMOOF(mediaData, offset, context);
			offset = MP4FragmentWriter.writeAtomMFHD(mediaData, offset, context, media);
			offset = MP4FragmentWriter.writeStartTRAF(mediaData, offset, context);
			offset = MP4FragmentWriter.writeAtomTFHD(mediaData, offset, context, media);
			offset = MP4FragmentWriter.writeAtomTRUN(mediaData, offset, context, media);
			offset = MP4FragmentWriter.writeAtomSDTP(mediaData, offset, context, media);

			if(media.writeUUID)
			{						
				offset = MP4FragmentWriter.writeAtomUUID(mediaData, offset, context, media);
			}
			
			if (media.playReadySampleData != null)
			{
				offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(mediaData, offset, context, media);
			}
												
			int mdatCursor = 0;
			offset = MP4FragmentWriter.writeStopTRAF(mediaData, offset, context);
			offset = MP4FragmentWriter.writeStopMOOF(mediaData, offset, context);
			offset = MP4FragmentWriter.writeStartMDAT(mediaData, offset, context);
			mdatCursor = offset;
					
			int nFrames = media.packets.size();
			for (int frame = 0; frame < nFrames; frame++)
			{
				IMP4MediaPacket mediaPacket = (IMP4MediaPacket)media.packets.get(frame);
				PacketFragmentList deliverList = mediaPacket.getFragmentList();
				List<IPacketFragment> deliverFrags = (List<IPacketFragment>)(List)deliverList.getFragments();
				for (IPacketFragment deliverFrag : deliverFrags)
				{
					System.arraycopy(deliverFrag.getBuffer(), deliverFrag.getOffset(), mediaData, mdatCursor, deliverFrag.getLen());
					mdatCursor += deliverFrag.getLen();
				}
			}
			
			// mdat is closed before the buffer is wrapped, so the list holds finished bytes.
			MP4FragmentWriter.writeStopMDAT(mediaData, mdatCursor, context);										
			
			ret = new PacketFragmentList();					
			ret.addPacketFragment(new PacketFragment(mediaData, 0, mediaData.length));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.lastIndexOf(59 - -29, ""), ex);
		}
		
		return ret;
	}
	
	/**
	 * Values below 2 make getVideoFragment rewrite packets as delimited NAL units.
	 */
	public int getSmoothStreamingMediaMajorVersion()
	{
		return smoothStreamingMediaMajorVersion;
	}
	
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion)
	{
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}
	
	public int getSmoothStreamingMediaMinorVersion()
	{
		return smoothStreamingMediaMinorVersion;
	}
	
	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion)
	{
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}
	
	public boolean isSmoothVideo()
	{
		return isSmoothVideo;
	}

	/**
	 * Must be set before open, which copies it into the video-track open flag.
	 */
	public void setSmoothVideo(boolean isSmoothVideo)
	{
		this.isSmoothVideo = isSmoothVideo;
	}
	
	public boolean isSmoothAudio()
	{
		return isSmoothAudio;
	}

	/**
	 * Must be set before open, which copies it into the audio-track open flag.
	 */
	public void setSmoothAudio(boolean isSmoothAudio)
	{
		this.isSmoothAudio = isSmoothAudio;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	/**
	 * indexEntry records file info only when this session is set.
	 */
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
	
	/**
	 * True only when the encoding info reports method 1 and a decryptor key is present. The
	 * fragment methods then treat stored-encrypted tracks as clear and may encrypt them again with
	 * the index's key. getEncInfo must not return null.
	 */
	private final boolean isPlayReadyDecryptEnabled()
	{
		MediaReaderEncInfo info = getEncInfo();
		PlayReadyKeyInfo keyInfo = info.getPlayReadyDecryptorKey();
		return info.getEncMethod() == 1 && keyInfo != null ? true : false;
	}
	
}
