/*
 * Runs the video encoding stage for one transcoder destination: it queues decoded frames and
 * pass-through packets and drains them on its own run loop. init gathers the session objects for
 * the destination and registers an encoder frame size, and setupEncoder then builds and configures
 * a native encoder in a fixed order of calls. run takes queue items under the lock shared with the
 * session video. It applies frame skipping, encodes through the native session, sends the codec
 * config once before any frames, and then sends each encoded packet. Output goes either to the
 * session's packet sorter or straight to the destination's publisher, with the video header built
 * per codec.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the per-destination encoder state. frameQueue and the skip counters are read and written
 * only while holding lock, which is the session video's lock and so is shared with the other
 * workers that use it.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	/**
	 * Key used to look up this destination's session entry, sorter sender and encode status; set
	 * in init and changeable through setName.
	 */
	private String destinationName = null;

	private TranscoderStreamDestinationVideo streamDestination = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;

	/**
	 * Stays null for pass-through or disabled destinations, because init creates and registers it
	 * only for destinations that really encode.
	 */
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScaler = null;

	/**
	 * Index of the registered frame size in the native encoder buffers; -1 until setupEncoder
	 * resolves it, and passed to every native buffer and encode call.
	 */
	private long frameSizeIndex = -1;
	/**
	 * Native encoder handle; -1 until videoEncoderAdd succeeds in setupEncoder.
	 */
	private long encoderId = -1;
	/**
	 * Passed as the last argument of videoEncoderSetDefaults; nothing in this class changes it
	 * from 0.
	 */
	private long defaultsParam = 0;
	private long profileId = 0;

	/**
	 * FIFO of work items, each holding either a decoded frame or a pass-through packet; guarded by
	 * lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;

	/**
	 * Configured skip count: it is added to the session's runtime skip count in run and also
	 * divides the output frame rate given to the encoder.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode sessionVideoEncode = null;

	private long frameCounter = -1;
	private boolean keyFrameFollowSource = true;
	/**
	 * Used only when keyFrameFollowSource is false, as the modulus that picks which frame numbers
	 * are forced to key frames.
	 */
	private int keyFrameInterval = 60;
	private ITranscoderWorkerSorterSender sorterSender = null;

	/**
	 * NAL unit length prefix size used when parsing and rewriting SEI messages in H.264 frames;
	 * starts at 4 and is replaced from the decoded AVCC or HVCC config.
	 */
	private int naluLength = 4;
	private TranscoderStreamSourceVideo sourceVideo = null;

	/**
	 * Log-once switches: true means the next failure is logged. The two encode flags go back to
	 * true after a success, while the caption warning flag is never set back to true.
	 */
	private boolean cea608WarningLogged = true;
	private boolean encodeErrorLogged = true;
	private boolean encodedFramesErrorLogged = true;
	
	/**
	 * Wires this worker to the transcoder's session for one destination; must run before
	 * setupEncoder, which relies on frameSize, sessionVideoEncode and the other fields set here.
	 */
	public void init(com.lanteza.wms.transcoder.model.LiveStreamTranscoder transcoder, TranscoderStreamDestinationVideo streamDestination)
	{
		this.contextStr = transcoder.getContextStr()+""+streamDestination.getDestination().getName();
		
		// transcodingSession and the other inherited fields read below are only used after this
		// call.
		super.init(transcoder);
		
		destinationName = streamDestination.getDestination().getName();
		
		TranscoderStreamSource streamSource = transcoder.getTranscodingStream().getSource();
		sessionVideo = transcodingSession.getSessionVideo();
		sourceVideo = streamSource.getVideo();

		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		this.sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		
		// Adopting the session video's lock makes this worker's queue share one monitor with
		// setSourceVideoParams and the session-level frame data.
		this.lock = sessionVideo.getLock();
		
		this.passThrough = streamDestination.isPassThrough();
		this.disabled = streamDestination.isDisable();
			
		// Only an encoding destination needs a scaled frame size; registering it lets the session
		// produce frames of this size for this encoder.
		if (passThrough == false && disabled == false)
		{
			// The codec decides the rounding step applied to the output width and height.
			int roundSize = TranscoderStreamUtils.codecIdToFrameSizeRound(streamDestination.getCodec());
			frameSize = new TranscoderVideoFrameSize(streamDestination.getFrameSizeWidth(), streamDestination.getFrameSizeHeight(), streamDestination.getFrameSizeFitMode(), streamDestination.getCrop(), streamDestination.getSrcRect(), streamDestination.getFourcc(), streamDestination.getScaleMode(), roundSize);
			sessionVideo.addEncoderFrameSize(frameSize);
		}
		
		this.streamDestination = streamDestination;
		
		videoScaler = transcodingSession.getVideoScalerWorker();
		
		this.profileId = TranscoderStreamUtils.videoProfileToId(streamDestination.getProfile());
		this.codecId = streamDestination.getCodec();

		this.skipFrameCount = streamDestination.getSkipFrameCount();
		// The encode status object is shared with the session; it carries runtime skip settings,
		// the codec info and the setup flag.
		this.sessionVideoEncode = sessionVideo.getEncode(destinationName);
		
		this.keyFrameFollowSource = streamDestination.isKeyFrameIntervalFollowSource();
		this.keyFrameInterval = streamDestination.getKeyFrameIntervalInterval();
	}

	public boolean isPassThrough()
	{
		return this.passThrough;
	}
	
	/**
	 * Records the decoder's output dimensions and rate under the shared lock; setupEncoder later
	 * reads the frame rate from here to derive the encoder rate.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized(lock)
		{
			sessionVideo.setDecoderWidth(width);
			sessionVideo.setDecoderHeight(height);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}
	
	/**
	 * Creates and configures the native encoder, then initializes it. The order is add, defaults,
	 * frame rate, bitrate, frame size, key-frame follow, GPU id, optional parameters, apply and
	 * initialize. A non-zero status at any step except the optional parameter step logs a warning
	 * and abandons the rest.
	 */
	public void setupEncoder()
	{
		long status = 0;
		
		try
		{
			// leaving this block early still marks the encode as set up below
			setup:
			{
				// Pass-through and disabled destinations need no native encoder; leaving here
				// still runs the setup notification at the end.
				if (streamDestination.isPassThrough() || streamDestination.isDisable()) 
					break setup;
				
				// Looks up the holder for the size registered in init; without it there is no
				// buffer index, so setup stops with a warning.
				TranscoderVideoFrameSizeHolder videoFrameClone = sessionVideo.getEncoderFrameSize(this.frameSize);
				if (videoFrameClone == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 31 * 63)+this.getContextStr()+Base64.lastIndexOf(496 / 161, "")+this.frameSize.toString());
					break setup;
				}
				
				this.frameSizeIndex = videoFrameClone.getFrameIndex();
				// The destination keeps the same index so that other code can address this
				// encoder's frame buffers.
				this.streamDestination.setFrameSizeIndex(this.frameSizeIndex);
				
				int crop[] = streamDestination.getCrop();
				int srcRect[] = streamDestination.getSrcRect();
				
				// Output rate is the decoder rate divided by skipFrameCount + 1, because run
				// encodes one frame and then skips skipFrameCount; e.g. 30 fps with skipFrameCount
				// 2 gives 30 / 3 = 10 fps.
				double outputFrameRate = sessionVideo.getDecoderFrameRate();
				if (skipFrameCount > 0)
					outputFrameRate = outputFrameRate / ((double)(skipFrameCount + 1));
				
				// Crop takes precedence over a source rectangle, so only one of them is applied;
				// both are copied element by element into a long[4] for the native call and must
				// hold at least four values.
				if (crop != null)
				{
					long[] lcrop = new long[4];
					for (int i = 0; i < 4; i++)
						lcrop[i] = crop[i];
					nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, lcrop);
				}
				else if (srcRect != null)
				{
					long[] lsrcRect = new long[4];
					for (int i = 0; i < 4; i++)
						lsrcRect[i] = srcRect[i];
					nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, lsrcRect);
				}			
				
				// Out parameter: the native call writes the new encoder handle into
				// encoderId.value.
				TranscoderLongByReference encoderId = new TranscoderLongByReference();
				status = nativeSession.videoEncoderAdd(nativeObj, streamDestination.getCodec(), streamDestination.getImplementation(), encoderId);
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(73 + 106, "")+this.getContextStr()+JSON.getChars("", 40 + 87)+FLVUtils.videoCodecToString(streamDestination.getCodec()));
					break setup;
				}
				this.encoderId = encoderId.value;
				// Maps a log context key that includes the encoder id to the destination name, so
				// that native log lines can be tied to this destination.
				transcodingSession.addLogContextMap(JSON.getChars("", -48 - 38)+this.encoderId, this.destinationName);
				doNativeLogging();
				
				// Defaults come first so that the specific settings below are applied on top of
				// them rather than being reset by them.
				status = nativeSession.videoEncoderSetDefaults(nativeObj, this.encoderId, this.profileId, this.defaultsParam);
				doNativeLogging();
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(-58 - 7, "")+this.getContextStr()+JSON.getChars("", -11 - 33)+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.lastIndexOf(46 - 16, "")+status);
					break setup;
				}
				
				// Uses the rate derived above, not the raw decoder rate, so the encoder's rate
				// control matches the frames that run will actually submit.
				status = nativeSession.videoEncoderSetFrameRate(nativeObj, this.encoderId, outputFrameRate);
				doNativeLogging();
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 859 / 157)+this.getContextStr()+JSON.getChars("", -35 - 16)+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.lastIndexOf(86 - 14, "")+status);
					break setup;
				}
				
				status = nativeSession.videoEncoderSetBitrate(nativeObj, this.encoderId, streamDestination.getBitrate());
				doNativeLogging();
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(-28 - -58, "")+this.getContextStr()+JSON.getChars("", 13 - -64)+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.getChars("", 28 + 32)+status);
					break setup;
				}
				
				// The encoder is sized to the holder's actual dimensions, which can differ from
				// the requested size after rounding.
				status = nativeSession.videoEncoderSetFrameSize(nativeObj, this.encoderId, videoFrameClone.getActualWidth(), videoFrameClone.getActualHeight());
				doNativeLogging();
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 12 - -38)+this.getContextStr()+JSON.getChars("", 48 - 5)+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.lastIndexOf(15 - -51, "")+status);
					break setup;
				}
				
				// With follow-source on, the encoder takes key frames from the source; run then
				// passes no per-frame key flag.
				status = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, this.encoderId, streamDestination.isKeyFrameIntervalFollowSource()?1L:0L);
				doNativeLogging();
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(53 - -17, "")+this.getContextStr()+Base64.lastIndexOf(53 * 13, "")+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.getChars("", 843 / 229)+status);
					break setup;
				}
				
				status = nativeSession.videoEncoderSetGPUID(nativeObj, this.encoderId, streamDestination.getGPUID());
				doNativeLogging();
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 15 * 33)+this.getContextStr()+JSON.getChars("", 29 * 33)+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.getChars("", 395 / 126)+status);
					break setup;
				}
				
				// set encoder parameters
				Map<String, String> encodingParameters = streamDestination.getEncodingParameters();
				// A failure here is only logged and setup carries on, so unsupported or rejected
				// custom parameters do not stop the encoder.
				if (encodingParameters != null && encodingParameters.size() > 0)
				{
					// Translates the string name/value map into native parameter values for this
					// codec and implementation; an empty result skips the native call.
					List<TranscoderNativeParameterValue> paramList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, streamDestination.getCodec(), streamDestination.getImplementation());
					
					if (paramList != null && paramList.size() > 0)
					{
						TranscoderNativeParameterValue[] valueArray = paramList.toArray(new TranscoderNativeParameterValue[paramList.size()]);
						status = nativeSession.videoEncoderSetParameterValues(nativeObj, this.encoderId, valueArray);
						doNativeLogging();
						if (status != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(19 * 35, "")+this.getContextStr()+JSON.getChars("", 61 * 53)+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.lastIndexOf(3 - 2, "")+status);
						}					
					}
				}
				
				// Applies all settings made so far; it must come before the parameter read-back
				// and initialization below.
				status = nativeSession.videoEncoderApplyParameters(nativeObj, this.encoderId);
				doNativeLogging();
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 35 + 113)+this.getContextStr()+Base64.lastIndexOf(29 * 17, "")+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.getChars("", -16 - -38)+status);
					break setup;
				}			

				if (streamDestination.isLogEncodingParameters())
				{
					// Reads back the current values of the implementation's parameters only to log
					// them; a failed read-back is logged and does not stop setup.
					List<TranscoderNativeParameterHolder> paramLogList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestination.getCodec(), streamDestination.getImplementation(), true);
					if (paramLogList != null && paramLogList.size() > 0)
					{
						TranscoderNativeParameterValue[] valueArray = paramLogList.toArray(new TranscoderNativeParameterValue[paramLogList.size()]);
						status = nativeSession.videoEncoderGetParameterValues(nativeObj, this.encoderId, valueArray);
						doNativeLogging();
						if (status != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(611 / 109, "")+this.getContextStr()+Base64.lastIndexOf(35 + 87, "")+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.lastIndexOf(899 / 174, "")+status);
						}
						else
						{
							// sort encoder parameters for logging
							TreeMap<Integer, TranscoderNativeParameterValue> logList = new TreeMap<Integer, TranscoderNativeParameterValue>();
							for(int i = 0; i < valueArray.length; i++)
							{
								TranscoderNativeParameterValue value = valueArray[i];
								Integer key = new Integer(value.settingIndex);
								logList.put(key, value);
							}		
							
							// log encoder parameters
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.info(Base64.lastIndexOf(1009 / 158, "")+getContextStr()+JSON.getChars("", 4 - -27));
							
							Iterator<Integer> paramListIter = logList.keySet().iterator();
							while(paramListIter.hasNext())
							{
								Integer key = paramListIter.next();
								// The array elements come from the holder list, so casting them
								// back to the holder type gives access to the names and
								// descriptions.
								TranscoderNativeParameterHolder paramValue = (TranscoderNativeParameterHolder)logList.get(key);
								
								logger.info(JSON.getChars("", 11 * 29)+paramValue.dataTypeToString()+Base64.lastIndexOf(3 * 13, "")+paramValue.getDescription());
								logger.info(paramValue.getGroupName()+""+paramValue.getVariableName()+Base64.lastIndexOf(91 + 35, "")+paramValue.valueToString());
							}
						}
					}
				}
				
				// Only after a successful initialize are the encoder's dimensions and rate
				// published to the shared encode status.
				status = nativeSession.videoEncoderInitialize(nativeObj, this.encoderId);
				doNativeLogging();
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 1222 / 244)+this.getContextStr()+JSON.getChars("", 49 * 55)+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.getChars("", 117 + 17)+status);
					break setup;
				}
				
				// Lock order is the session video lock first and then the encode status lock.
				synchronized(lock)
				{
					TranscoderSessionVideoEncode encoderStatus = sessionVideo.getEncode(destinationName);
					if (encoderStatus != null)
					{
						synchronized(encoderStatus.getLock())
						{
							encoderStatus.setEncoderWidth((int)videoFrameClone.getActualWidth());
							encoderStatus.setEncoderHeight((int)videoFrameClone.getActualHeight());
							encoderStatus.setEncoderFrameRate(outputFrameRate);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 13 + 38)+this.getContextStr()+JSON.getChars("", 760 / 129)+status);
		}
	
		// Runs on every path, including failures and pass-through, so the transcoder is always
		// told this destination's setup has finished.
		this.sessionVideoEncode.setSetup(true);
		this.liveStreamTranscoder.notifySessionVideoEncodeSetup(this.sessionVideoEncode);
	}

	/**
	 * Builds a one-line summary of the destination, bitrate and, when known, codec, profile,
	 * level, sizes and frame rate. It logs the summary only while getAndSetLogStop returns false.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoVideo codecInfo = sessionVideoEncode.getCodecInfo();
		
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.getChars("", 14 + 6)+this.destinationName+Base64.lastIndexOf(31 - 21, ""));
		sb.append(Base64.lastIndexOf(-51 - 41, "")+streamDestination.getBitrate()+Base64.lastIndexOf(1190 / 192, ""));
		
		if (codecInfo != null)
		{
			sb.append(JSON.getChars("", 992 / 153)+FLVUtils.videoCodecToString(codecInfo.getCodecId())+Base64.lastIndexOf(997 / 163, ""));
			// Codec ids 7 and 12 have their profile and level turned into names by H264Utils;
			// other codecs log the raw numbers.
			sb.append(Base64.lastIndexOf(94 + 38, "")+(codecInfo.getCodecId() == 7 || codecInfo.getCodecId() == 12 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile()+"")+Base64.lastIndexOf(-20 - -55, ""));
			sb.append(JSON.getChars("", -34 + 53)+(codecInfo.getCodecId() == 7 || codecInfo.getCodecId() == 12 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel()+"")+Base64.lastIndexOf(59 * 57, ""));
			sb.append(Base64.lastIndexOf(1124 / 252, "")+codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight()+Base64.lastIndexOf(33 - -45, ""));
			sb.append(Base64.lastIndexOf(53 - 56, "")+codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight()+JSON.getChars("", 55 * 13));
			sb.append(JSON.getChars("", 19 + 12)+codecInfo.getFrameRate());
		}
		
		if (streamDestination.getAndSetLogStop() == false)
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+sb.toString(), null, JSON.getChars("", 108 + 119), "", 200, liveStreamTranscoder.getStreamName());		
	}
	
	/**
	 * Enqueues a packet to be forwarded unchanged, then lets runIfNeeded start the worker if it is
	 * idle; both happen under the lock so run cannot miss the new item.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Enqueues a decoded frame for encoding, with the same lock and scheduling as for pass-through
	 * packets.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame frame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(frame));
			runIfNeeded();
		}
	}
	
	/**
	 * Asks the native encoder to preprocess the buffered frame ahead of encoding. Failures are
	 * only logged, so encoding later proceeds either way.
	 */
	public void preprocessEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		try
		{
			long nativeStatus = 0;
			
			// Frame numbers map into a ring of encoder buffers by modulo; e.g. frame 130 with 8
			// total frames uses slot 130 % 8 = 2. A total of zero would throw here and end in the
			// catch below.
			nativeStatus = this.nativeSession.videoEncoderPreprocessFrame(this.nativeObj, this.encoderId, encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), this.frameSizeIndex);
			doNativeLogging();
			
			if (nativeStatus != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.getChars("", -59 - -41)+this.destinationName+JSON.getChars("", 24 - -3)+nativeStatus);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(74 - 25, "")+this.getContextStr()+Base64.lastIndexOf(92 + 113, ""), ex);
		}		
	}
	
	/**
	 * An inactive worker reports no work even when items are still queued, so it is not scheduled
	 * again.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (this.active == false)
				return false;
			return frameQueue.size() > 0;
		}
	}
	
	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}
	
	/**
	 * Returns the source frame's extra data for an absolute timecode, passed through
	 * AMFPacket.extraDataClone before return; null when the source has no frame info or no extra
	 * data for that time.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private final Map<String, IAMFPacketExtraData> getFrameExtraData(long timecode)
	{
		Map extraData = null;
		
		TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(timecode);
		if (frameInfo != null)
		{
			extraData = frameInfo.getExtraData();
			if (extraData != null)
				extraData = AMFPacket.extraDataClone(extraData);
		}
		
		return extraData;
	}
	
	/**
	 * Sends one encoded H.264 packet, optionally carrying the source's caption SEI over into it.
	 * Returns false for an empty packet or an outer exception. A failure while handing the packet
	 * to the sorter or publisher is logged and still returns true.
	 */
	public boolean sendH264Frame(TranscoderEncodeFrameHolder encoderFrame, TranscoderPacket packet)
	{
		boolean ret = false;
		
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return ret;
			
			// The composition time offset, not the timestamp, goes into header bytes 2 to 4 as a
			// 24-bit big-endian value.
			long timecode = packet.timecodeOffset;
			
			if (streamDestination.isCopyCEA608CaptionsFromSourceStream())
			{
				// Captions are not copied when frames are being skipped, since skipped frames
				// would lose their captions; the warning is logged only once.
				if (this.skipFrameCount > 0)
				{
					if (cea608WarningLogged == true)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(13 * 27, "") + getContextStr() + Base64.lastIndexOf(182 / 35, ""));
						cea608WarningLogged = false;
					}
				}
				else
				{
					// setup CEA 608 captions
					TranscoderVideoFrameInfo frameInfo = this.sourceVideo.getFrameInfo(packet.timecode + packet.timecodeOffset);
					if (frameInfo != null)
					{
						List<IPacketFragment> seiList = frameInfo.getSEINALUnits();
						if (seiList != null)
						{
							H264SEIMessage cc608Msg = null;
							
							Iterator<IPacketFragment> seiIter = seiList.iterator();
							// Takes the first payload type 4 SEI message found across the source
							// units; a unit with no messages stops the scan entirely.
							while(seiIter.hasNext())
							{
								IPacketFragment packetFraggHolder = seiIter.next();
								
								H264SEIMessages sourceSEIMessages = new H264SEIMessages();
								H264SEIMessages.extractSEIMessagesFromSEIUnit(sourceSEIMessages, 0, packetFraggHolder.getBuffer(), packetFraggHolder.getOffset(), packetFraggHolder.getLen());
								if (sourceSEIMessages.isEmpty())
									break;

								int sourceSEIMsgCnt = sourceSEIMessages.getMessageCount();
								for (int s = 0; s < sourceSEIMsgCnt; s++)
								{
									H264SEIMessage sourceSEIMsg = sourceSEIMessages.getMessage(s);
									if (sourceSEIMsg.getPayloadType() == 4L)
									{
										cc608Msg = sourceSEIMsg;
										break;
									}
								}

								if (cc608Msg != null)
									break;
							}

							if (cc608Msg != null)
							{
								// Parses the SEI messages already present in the encoded frame
								// using the current NAL length size; when none are found a new
								// empty set is created.
								H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(packet.buffer, 0, (int) packet.len, naluLength);
								if (seiMessages != null)
								{
									// check if a caption message already exists and remove it
									int seiMsgCount = seiMessages.getMessageCount();
									// Removes only the first existing type 4 message so the copied
									// caption does not sit beside an encoder-produced one.
									for (int s = 0; s < seiMsgCount; s++)
									{
										H264SEIMessage seiMsg = seiMessages.getMessage(s);
										if (seiMsg.getPayloadType() == 4L)
										{
											seiMessages.removeMessage(s);
											break;
										}
									}
								}
								else
								{
									seiMessages = new H264SEIMessages();
								}

								cc608Msg.setSEIUnitID(-1);
								seiMessages.addMessage(cc608Msg);
								seiMessages.setModified(true);

								// Rebuilds the frame with the injected SEI; the buffer is replaced
								// and len updated, so all later steps send the rewritten frame.
								packet.buffer = seiMessages.injectSEIMessages(packet.buffer, 0, (int) packet.len, naluLength).toByteArray(true);
								packet.len = packet.buffer.length;
							}
						}
					}
				}
			}
			
			
			byte videoHdr[] = new byte[5];
			
			// Byte 0 combines frame type in the high nibble and codec id in the low nibble; e.g.
			// frameType 1 and codecId 7 give 0x17. Byte 1 = 1 is the FLV AVC packet type for NAL
			// units.
			videoHdr[0] = (byte)(this.codecId + (packet.frameType << 4));
			videoHdr[1] = (byte)1;
			videoHdr[2] = (byte)((timecode >> 16) & 0xFF);
			videoHdr[3] = (byte)((timecode >> 8) & 0xFF);
			videoHdr[4] = (byte)(timecode & 0xFF);
			
			try
			{
				long absTime = packet.timecode + packet.timecodeOffset;
				Map extraData = getFrameExtraData(absTime);
				
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					// Type 9 is the FLV video tag type; the sorter orders this destination's
					// packets before they reach the sender.
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, extraData);
					packetSorterHolder.addFragment(videoHdr, 0, videoHdr.length);
					packetSorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
					packetSorter.addVideoPacket(destinationName, packetSorterHolder);
				}
				else
				{
					// Without a sorter the packet goes straight to the publisher under the
					// destination lock: startVideoData declares the total size, then the header
					// and payload are appended. Nothing is sent if there is no publisher.
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int)(videoHdr.length + packet.len), packet.timecode, extraData);
							publisher.addVideoDataInc(videoHdr, 0, videoHdr.length);
							publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
						}
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(37 + 16, "")+this.getContextStr()+Base64.lastIndexOf(42 - 61, ""), ex);
			}

			ret = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.getChars("", 871 / 149)+this.getContextStr()+JSON.getChars("", 59 * 57), ex);
		}
		
		return ret;
	}

	/**
	 * Sends one encoded H.265 packet with the same 5-byte header and the same routing as H.264,
	 * but without caption copying; the return rules also match.
	 */
	public boolean sendH265Frame(TranscoderEncodeFrameHolder encoderFrame, TranscoderPacket packet)
	{
		boolean ret = false;
		
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return ret;
			
			long timecode = packet.timecodeOffset;
			
			byte videoHdr[] = new byte[5];
			
			videoHdr[0] = (byte)(this.codecId + (packet.frameType << 4));
			videoHdr[1] = (byte)1;
			videoHdr[2] = (byte)((timecode >> 16) & 0xFF);
			videoHdr[3] = (byte)((timecode >> 8) & 0xFF);
			videoHdr[4] = (byte)(timecode & 0xFF);
			
			try
			{
				long absTime = packet.timecode + packet.timecodeOffset;
				Map extraData = getFrameExtraData(absTime);
				
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, extraData);
					packetSorterHolder.addFragment(videoHdr, 0, videoHdr.length);
					packetSorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
					packetSorter.addVideoPacket(destinationName, packetSorterHolder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int)(videoHdr.length + packet.len), packet.timecode, extraData);
							publisher.addVideoDataInc(videoHdr, 0, videoHdr.length);
							publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
						}
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(67 + 54, "")+this.getContextStr()+Base64.lastIndexOf(35 * 19, ""), ex);
			}
					
			ret = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.getChars("", -57 - -45)+this.getContextStr()+Base64.lastIndexOf(-25 - -20, ""), ex);
		}
		
		return ret;
	}

	/**
	 * Sends one encoded VP8 packet; the header keeps byte 1 = 1 like the other codecs, but the
	 * three time offset bytes are always zero.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean ret = false;
		
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return ret;
			
			byte videoHdr[] = new byte[5];
			
			videoHdr[0] = (byte)(this.codecId + (packet.frameType << 4));
			videoHdr[1] = (byte)(1);
			videoHdr[2] = (byte)0;
			videoHdr[3] = (byte)0;
			videoHdr[4] = (byte)0;
			
			try
			{
				long absTime = packet.timecode + packet.timecodeOffset;
				Map extraData = getFrameExtraData(absTime);
				
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, extraData);
					packetSorterHolder.addFragment(videoHdr, 0, videoHdr.length);
					packetSorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
					packetSorter.addVideoPacket(destinationName, packetSorterHolder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int)(packet.len + videoHdr.length), packet.timecode, extraData);
							publisher.addVideoDataInc(videoHdr, 0, videoHdr.length);
							publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
						}
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.getChars("", 962 / 156)+this.getContextStr()+JSON.getChars("", 47 - 31), ex);
			}
					
			ret = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(-28 - -15, "")+this.getContextStr()+JSON.getChars("", 43 - -54), ex);
		}
		
		return ret;
	}
	
	/**
	 * H.263 packets get only the single codec/frame-type byte in front of the payload.
	 */
	public boolean sendH263Frame(TranscoderPacket packet)
	{
		boolean ret = false;
		
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return ret;
			
			byte videoHdr[] = new byte[1];
			
			videoHdr[0] = (byte)(this.codecId + (packet.frameType << 4));
	
			try
			{
				long absTime = packet.timecode + packet.timecodeOffset;
				Map extraData = getFrameExtraData(absTime);
				
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, extraData);
					packetSorterHolder.addFragment(videoHdr, 0, videoHdr.length);
					packetSorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
					packetSorter.addVideoPacket(destinationName, packetSorterHolder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int)(packet.len + videoHdr.length), packet.timecode, extraData);
							publisher.addVideoDataInc(videoHdr, 0, videoHdr.length);
							publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
						}
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(18 + 121, "")+this.getContextStr()+JSON.getChars("", 107 + 68), ex);
			}
			
			ret = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.getChars("", 39 * 3)+this.getContextStr()+JSON.getChars("", 15 * 21), ex);
		}
		
		return ret;
	}
	
	/**
	 * Forwards a source packet whose data already holds its own video header, so it is sent whole
	 * with no header added. The extra data lookup uses the absolute time plus the packet's offset,
	 * while publishing uses the absolute timecode alone.
	 */
	public boolean sendPassThroughPacket(AMFPacket videoPacket)
	{
		boolean ret = false;
		
		try
		{
			long absTime = videoPacket.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(videoPacket);
			Map extraData = getFrameExtraData(absTime);
			
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, videoPacket.getAbsTimecode(), extraData);
				packetSorterHolder.addFragment(videoPacket.getData(), 0, videoPacket.getSize());
				packetSorter.addVideoPacket(destinationName, packetSorterHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addVideoData(videoPacket.getData(), 0, videoPacket.getSize(), videoPacket.getAbsTimecode());
					}
				}
			}
			
			ret = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.getChars("", 22 + 4)+this.getContextStr()+Base64.lastIndexOf(-55 - -17, ""), ex);
		}
		
		return ret;
	}	
	
	/**
	 * Sends nothing and reports success, so the codec config flag in run clears and H.263 frames
	 * flow at once.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket packet)
	{
		boolean ret = true;
		return ret;
	}
	
	/**
	 * Builds VP8 codec info from the registered frame size and the derived output rate, publishes
	 * it to the session and transcoder, then sends a WebM track config. A missing frame size
	 * holder throws here and returns false, so run tries again with the next packet.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;
		
		try
		{
			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(this.frameSize);
			
			codecInfo.setCodecId(8);
			codecInfo.setVideoWidth((int)frameSizeHolder.getActualWidth());
			codecInfo.setVideoHeight((int)frameSizeHolder.getActualHeight());
			codecInfo.setDisplayWidth((int)frameSizeHolder.getActualWidth());
			codecInfo.setDisplayHeight((int)frameSizeHolder.getActualHeight());

			double outputFrameRate = sessionVideo.getDecoderFrameRate();
			if (skipFrameCount > 0)
				outputFrameRate = outputFrameRate / ((double)(skipFrameCount + 1));
			// A frame rate is recorded only when positive, e.g. before the decoder rate is known.
			if (outputFrameRate > 0.0)
				codecInfo.setFrameRate(outputFrameRate);
			
			sessionVideoEncode.setCodecInfo(codecInfo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.sessionVideoEncode, codecInfo);
			
			logEncoderInfo();
			
			// The track data is written after 5 reserved leading bytes, which are then filled in
			// as the header: 24 is (1 << 4) + 8, key frame type with codec 8, and the rest are
			// zero.
			byte[] webmConfig = WebMUtils.videoCodecConfigToWebMTrack(codecInfo, 0, 5);
			webmConfig[0] = 24;
			webmConfig[1] = 0;
			webmConfig[2] = 0;
			webmConfig[3] = 0;
			webmConfig[4] = 0;
			try
			{
				long absTime = packet.timecode + packet.timecodeOffset;
				Map extraData = getFrameExtraData(absTime);
				
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, extraData);
					packetSorterHolder.addFragment(webmConfig, 0, webmConfig.length);
					packetSorter.addVideoPacket(destinationName, packetSorterHolder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(webmConfig.length, packet.timecode, extraData);
							publisher.addVideoDataInc(webmConfig, 0, webmConfig.length);
						}
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(50 + 56, "")+this.getContextStr()+Base64.lastIndexOf(249 / 43, ""), ex);
			}			
			
			ret = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(7 * 39, "")+this.getContextStr()+Base64.lastIndexOf(37 + 22, ""), ex);
		}		

		return ret;
	}
	
	/**
	 * Pulls the parameter sets from the first encoded frame, builds an AVCC record and decodes it
	 * for profile, level, sizes and rate. It then sends the record as the sequence header. Any
	 * null along the way returns false, so the flag stays set and run retries on the next packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;
		
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return ret;
		
			RTPPacketCodecConfigInfo codecConfig = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
			if (codecConfig == null)
				return ret;
			byte[] avccRecord = H264Utils.codecConfigInfoToAVCC(codecConfig);
			if (avccRecord == null)
				return ret;
			
			H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(avccRecord, 0);
			if (configInfo == null)
				return ret;
			
			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
			codecInfo.setCodecId(7);
			codecInfo.setVideoLevel(configInfo.levelIDC);
			codecInfo.setVideoProfile(configInfo.profileIDC);
			codecInfo.setVideoWidth(configInfo.width);
			codecInfo.setVideoHeight(configInfo.height);
			codecInfo.setDisplayWidth(configInfo.displayWidth);
			codecInfo.setDisplayHeight(configInfo.displayHeight);
			codecInfo.setFrameRate(configInfo.frameRate);
			codecInfo.setCodecConfig(avccRecord);
			
			// Later SEI parsing in sendH264Frame depends on this NAL length size taken from the
			// record.
			this.naluLength = configInfo.getNALUnitLen();
			
			sessionVideoEncode.setCodecInfo(codecInfo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.sessionVideoEncode, codecInfo);
			
			logEncoderInfo();
			
			byte videoHdr[] = new byte[5];
			
			// Byte 0 is 0x17 for key frame and codec 7, and byte 1 = 0 marks an FLV AVC sequence
			// header; config packets carry no time offset.
			videoHdr[0] = (byte)(this.codecId + (1 << 4));
			videoHdr[1] = (byte)0;
			videoHdr[2] = (byte)0;
			videoHdr[3] = (byte)0;
			videoHdr[4] = (byte)0;
			
			try
			{
				long absTime = packet.timecode + packet.timecodeOffset;
				Map extraData = getFrameExtraData(absTime);
				
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, extraData);
					packetSorterHolder.addFragment(videoHdr, 0, videoHdr.length);
					packetSorterHolder.addFragment(avccRecord, 0, avccRecord.length);
					packetSorter.addVideoPacket(destinationName, packetSorterHolder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(videoHdr.length + avccRecord.length, packet.timecode, extraData);
							publisher.addVideoDataInc(videoHdr, 0, videoHdr.length);
							publisher.addVideoDataInc(avccRecord, 0, avccRecord.length);
						}
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(39 + 21, "")+this.getContextStr()+JSON.getChars("", 20 - 51), ex);
			}
					
			ret = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(41 * 27, "")+this.getContextStr()+Base64.lastIndexOf(81 + 46, ""), ex);
		}		

		return ret;
	}

	/**
	 * Does the same as the H.264 path for H.265, with an HVCC record and codec id 12, and updates
	 * naluLength from the decoded config.
	 */
	public boolean sendH265CodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;
		
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return ret;
		
			RTPPacketCodecConfigInfo codecConfig = H265Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
			if (codecConfig == null)
				return ret;
			byte[] config = H265Utils.codecConfigInfoToHVCC(codecConfig);
			if (config == null)
				return ret;
			H265CodecConfigInfo configInfo = H265Utils.decodeHVCC(config, 0);
			if (configInfo == null)
				return ret;
			
			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
			codecInfo.setCodecId(12);
			codecInfo.setVideoLevel(configInfo.getLevel());
			codecInfo.setVideoProfile(configInfo.getProfile());
			codecInfo.setVideoWidth(configInfo.getFrameWidth());
			codecInfo.setVideoHeight(configInfo.getFrameHeight());
			codecInfo.setDisplayWidth(configInfo.getDisplayWidth());
			codecInfo.setDisplayHeight(configInfo.getDisplayHeight());
			codecInfo.setFrameRate(configInfo.getFrameRate());
			codecInfo.setCodecConfig(config);
			
			this.naluLength = configInfo.getNALUnitLen();
			
			sessionVideoEncode.setCodecInfo(codecInfo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.sessionVideoEncode, codecInfo);
			
			logEncoderInfo();
			
			byte videoHdr[] = new byte[5];
			
			videoHdr[0] = (byte)(this.codecId + (1 << 4));
			videoHdr[1] = (byte)0;
			videoHdr[2] = (byte)0;
			videoHdr[3] = (byte)0;
			videoHdr[4] = (byte)0;
			
			try
			{
				long absTime = packet.timecode + packet.timecodeOffset;
				Map extraData = getFrameExtraData(absTime);
				
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, extraData);
					packetSorterHolder.addFragment(videoHdr, 0, videoHdr.length);
					packetSorterHolder.addFragment(config, 0, config.length);
					packetSorter.addVideoPacket(destinationName, packetSorterHolder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(videoHdr.length + config.length, packet.timecode, extraData);
							publisher.addVideoDataInc(videoHdr, 0, videoHdr.length);
							publisher.addVideoDataInc(config, 0, config.length);
						}
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(51 * 57, "")+this.getContextStr()+JSON.getChars("", 5 * 37), ex);
			}
					
			ret = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(13 * 15, "")+this.getContextStr()+JSON.getChars("", 2 + 95), ex);
		}		

		return ret;
	}
	
	/**
	 * Sets the publish stream's video codec id under the destination lock; does nothing when there
	 * is no publisher.
	 */
	public void setPublishCodec(int videoCodecId)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishVideoCodecId(videoCodecId);
			}
		}
	}
	
	/**
	 * Drains the queue one item at a time, at most maxCycleCount items per activation. Each pass
	 * it takes an item under the lock, encodes or skips it, sends any output and forwards any
	 * pass-through packet.
	 */
	@Override
	public void run()
	{
		int cyclecount = 0;
		
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder encoderFrame = null;
				
				synchronized(lock)
				{
					// On exit isRunning is cleared and runIfNeeded called inside the lock, so an
					// item queued at that moment starts a new activation instead of being
					// stranded.
					if (active == false || cyclecount > maxCycleCount)
					{
						this.isRunning = false;
						runIfNeeded();
						return;
					}
					
					if (frameQueue.size() > 0)
					{
						encoderFrame = frameQueue.remove(0);
						cyclecount ++;
					}
					else
					{
						this.isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				if (encoderFrame.encoderNextFrame != null)
				{
					boolean encodeFrame = true;
					
					synchronized(lock)
					{
						// The effective skip count is the configured count plus the session's
						// runtime count; framesSkipped is kept on the session encode object
						// between frames.
						int skipCount = this.skipFrameCount + sessionVideoEncode.getSkipFrameCount();
						boolean keyFramesOnly = sessionVideoEncode.isKeyFramesOnly();
						int framesSkipped = sessionVideoEncode.getFramesSkipped();
						
						// In key-frames-only mode only frames of type 1 are encoded, and the skip
						// counter is cleared.
						if (keyFramesOnly)
						{
							encodeFrame = (encoderFrame.encoderNextFrame.frameType == 1)?true:false;
							framesSkipped = 0;
						}
						else if (skipCount > 0)
						{
							// Example with skipCount 2: counter 0 skips and goes to 1, 1 skips and
							// goes to 2, 2 encodes and resets to 0, so one frame in three is
							// encoded. A source key frame with follow-source on is always encoded
							// and also resets the counter.
							if (this.keyFrameFollowSource && encoderFrame.encoderNextFrame.frameType == 1)
							{
								framesSkipped = 0;
							}
							else if (framesSkipped >= skipCount)
							{
								framesSkipped = 0;
							}
							else
							{
								encodeFrame = false;
								framesSkipped ++;
							}
						}
						else
						{
							framesSkipped = 0;
						}

						// A disabled destination encodes nothing, yet the skip counter is still
						// stored and the frame slot is still released below.
						if (disabled)
							encodeFrame = false;
						
						sessionVideoEncode.setFramesSkipped(framesSkipped);
					}
						
					if (encodeFrame)
					{
						try 
						{
							List<TranscoderPacket> encodedPackets = new ArrayList<TranscoderPacket>();
						
							long encodeFlags = 0;
							long frameNumber = this.incFrameCount();
							
							if (this.keyFrameFollowSource == false)
							{
								// When key frames are not taken from the source, frame numbers
								// that are multiples of the interval get flag 1 and all others
								// flag 2; with interval 60, numbers 0, 60 and 120 get 1.
								encodeFlags = ((frameNumber % this.keyFrameInterval) == 0)?1L:2L;
							}
														
							sessionVideoEncode.notifyOnBeforeEncodeFrame(streamDestination, frameNumber);
								
							// Submits the frame's buffer slot (frame number modulo total frames)
							// at this destination's size index; a failure is logged once until the
							// next success.
							long nativeStatus = nativeSession.videoEncoderAddFrame(nativeObj, encoderId, encoderFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex, encodeFlags);
							doNativeLogging();
	
							if (nativeStatus != 0)
							{
								if (encodeErrorLogged == true)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.lastIndexOf(35 * 39, "")+this.destinationName+Base64.lastIndexOf(12 - -31, "")+nativeStatus);
								encodeErrorLogged = false;
							}
							else
							{
								encodeErrorLogged = true;
							}
								
							// Collects whatever packets the encoder has ready; their count can
							// differ from the number of frames just submitted.
							nativeStatus = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderId, encodedPackets);
							doNativeLogging();
								
							if (nativeStatus != 0)
							{
								if (encodedFramesErrorLogged == true)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.getChars("", 29 * 27)+this.destinationName+JSON.getChars("", 96 - 55)+nativeStatus);
								encodedFramesErrorLogged = false;
							}
							else
							{
								encodedFramesErrorLogged = true;
							}
							
							// Pending frame grabs read the same buffer slot that was just encoded,
							// and each grab is handed to the host's handler thread pool.
							if (streamDestination.isFrameGrabAvailable())
							{
								List<TranscoderFrameGrabHolder> frameGrabs = streamDestination.getAndClearPendingFrameGrabs();
								Iterator<TranscoderFrameGrabHolder> iter = frameGrabs.iterator();
								while (iter.hasNext())
								{
									TranscoderFrameGrabHolder frameGrab = iter.next();
									TranscoderNativeVideoFrame vidFrame = new TranscoderNativeVideoFrame();
									vidFrame.setWidth(frameGrab.width);
									vidFrame.setHeight(frameGrab.height);
									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, encoderFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex, vidFrame);
									if (vidFrame.bytes != null)
									{
										TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrab, vidFrame);
										liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}
								
							sessionVideoEncode.notifyOnAfterEncodeFrame(streamDestination, frameNumber);
								
							Iterator<TranscoderPacket> encodedPacketIter = encodedPackets.iterator();
	
							while(encodedPacketIter.hasNext())
							{
								TranscoderPacket encodedPacket = encodedPacketIter.next();
									
								// While the destination still needs a codec config, each packet is
								// first used to send it. Once that succeeds the flag clears, and
								// the same packet is then sent as a frame below.
								boolean publishCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
								if (publishCodecConfig)
								{
									setPublishCodec(codecId);
									switch(codecId)
									{
										case 7:
											if (sendH264CodecConfig(encodedPacket))
												publishCodecConfig = false;
											break;
										case 8:
											if (sendVP8CodecConfig(encodedPacket))
												publishCodecConfig = false;
											break;
										case 9:
											if (sendH263CodecConfig(encodedPacket))
												publishCodecConfig = false;
											break;
										case 12:
											if (sendH265CodecConfig(encodedPacket))
												publishCodecConfig = false;
											break;
										// For any other codec id the flag is cleared without
										// sending a config, and the second switch below sends no
										// frames for it either.
										default:
											publishCodecConfig = false;
											break;		
									}
									sessionDestination.setSendPublisherCodecConfigVideo(publishCodecConfig);
								}
									
								// A packet is not sent as a frame while the config is still
								// outstanding, so frames never reach the output ahead of their
								// codec config.
								if (publishCodecConfig == false)
								{
									switch(codecId)
									{
										case 7:
											sendH264Frame(encoderFrame, encodedPacket);
											break;
										case 8:
											sendVP8Frame(encodedPacket);
											break;
										case 9:
											sendH263Frame(encodedPacket);
											break;
										case 12:
											sendH265Frame(encoderFrame, encodedPacket);
											break;
									}
								}
							}
						}
						catch(Exception ex)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(33 * 45, "")+this.destinationName+Base64.lastIndexOf(1475 / 233, ""), ex);
						}					
					}

					// Runs whether or not the frame was encoded, telling the scaler this encoder
					// is finished with that frame's buffer slot.
					videoScaler.markEncoderFrameDone(encoderFrame.encoderNextFrame.encoderNextFrame);
				}
					
				if (encoderFrame.packet != null)
				{
					sendPassThroughPacket(encoderFrame.packet);
				}
									
				// Called after every queue item, encoded, skipped or pass-through.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception ex)
			{
				// Any exception for one item is logged and the loop goes on to the next item.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(15 * 19, ""), ex);
			}
		}
	}

}
