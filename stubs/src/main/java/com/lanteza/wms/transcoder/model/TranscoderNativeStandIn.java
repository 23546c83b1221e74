// Stand-in for the native transcoder library (the JNI host TranscoderSessionNative loads): sessions are set up and frames handed through, nothing is decoded or encoded.
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.aac.AACUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Takes the place of the native transcoder library when none is loaded. It keeps the state the
 * Java side sets up (instances, decoders, buffer sets, frame sizes, encoders and their settings)
 * and hands frames through unchanged: a frame given to the video decoder comes out of each video
 * encoder whose codec is the source's (H.264 key frames with the source's SPS/PPS in front), an AAC
 * frame given to the audio decoder comes out of each AAC encoder with an ADTS header. Encoders of
 * another codec give nothing and log that. Pictures are not decoded: a grabbed frame is a blank
 * BGRA picture of the asked size (else the first encoder frame size). An instance works only once
 * initInstance was called on it; it makes no licence check of its own.
 */
public class TranscoderNativeStandIn extends TranscoderSessionNative
{
	private static final AtomicLong nextHandle = new AtomicLong(1);
	private static final Map<Long, Instance> instances = new ConcurrentHashMap<Long, Instance>();

	static class Frame
	{
		byte[] data = null;
		long timecode = -1;
		long frameType = 0;
	}

	static class VideoEncoder
	{
		long codec = -1;
		long width = 0;
		long height = 0;
		long bitrate = 0;
		double frameRate = 0;
		boolean codecConfigSent = false;
		List<TranscoderPacket> encoded = new ArrayList<TranscoderPacket>();
	}

	static class AudioEncoder
	{
		long codec = -1;
		long sampleRate = 0;
		long channels = 0;
		long bitrate = 0;
	}

	static class Instance
	{
		boolean initialized = false;
		long licenseChallenge = 0;
		long licenseResponse = 0;
		String nativeLibPath = null;
		List<TranscoderLogStatement> log = new ArrayList<TranscoderLogStatement>();

		long videoDecoderCodec = -1;
		byte[] videoCodecConfig = null;
		Frame videoPending = null;
		Map<Long, Frame> videoDecoderBuffers = new HashMap<Long, Frame>();
		Map<Long, Frame> videoEncoderBuffers = new HashMap<Long, Frame>();
		List<long[]> frameSizes = new ArrayList<long[]>();
		List<VideoEncoder> videoEncoders = new ArrayList<VideoEncoder>();

		long audioDecoderCodec = -1;
		byte[] audioCodecConfig = null;
		long audioSampleRate = 0;
		long audioChannels = 0;
		int audioObjectType = 2;
		int audioFrequencyIndex = -1;
		boolean audioFirstFrameDecoded = false;
		Map<Long, Frame> audioDecoderBuffers = new HashMap<Long, Frame>();
		List<AudioEncoder> audioEncoders = new ArrayList<AudioEncoder>();

		void log(int level, String statement)
		{
			log.add(new TranscoderLogStatement(level, -1, -1, statement));
		}
	}

	private static Instance get(long handle)
	{
		Instance instance = instances.get(handle);
		return (instance != null && instance.initialized) ? instance : null;
	}

	private static byte[] copy(byte[] data, long offset, long len)
	{
		if (data == null || offset < 0 || len < 0 || offset + len > data.length)
			return null;
		byte[] ret = new byte[(int)len];
		System.arraycopy(data, (int)offset, ret, 0, (int)len);
		return ret;
	}

	// ---- instance

	@Override
	public long nativeInitialize()
	{
		// No library is loaded and nothing is set up here; the call always reports success.
		return 0;
	}

	@Override
	public long createInstance()
	{
		long handle = nextHandle.getAndIncrement();
		Instance instance = new Instance();
		instance.licenseChallenge = new SecureRandom().nextLong();
		instances.put(handle, instance);
		return handle;
	}

	@Override
	public long destroyInstance(long handle)
	{
		return instances.remove(handle) != null ? 0 : -1;
	}

	@Override
	public long getLicenseChallenge(long handle, TranscoderLongByReference challenge)
	{
		Instance instance = instances.get(handle);
		if (instance == null)
			return -1;
		challenge.value = instance.licenseChallenge;
		return 0;
	}

	@Override
	public long setLicenseResponse(long handle, long response)
	{
		Instance instance = instances.get(handle);
		if (instance == null)
			return -1;
		// The response is only stored. Nothing compares it with the challenge, so initInstance
		// goes ahead whatever response was given, or none.
		instance.licenseResponse = response;
		return 0;
	}

	@Override
	public long setNativeLibPath(long handle, String nativeLibPath)
	{
		Instance instance = instances.get(handle);
		if (instance == null)
			return -1;
		instance.nativeLibPath = nativeLibPath;
		return 0;
	}

	@Override
	public long initInstance(long handle)
	{
		Instance instance = instances.get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			// Initialization needs only a known handle. The licence response and native library
			// path are not looked at.
			instance.initialized = true;
			instance.log(2, "transcoder stand-in: instance " + handle + " initialized, frames are handed through");
		}
		return 0;
	}

	@Override
	public long getLogStatements(long handle, List<TranscoderLogStatement> out)
	{
		Instance instance = instances.get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			out.addAll(instance.log);
			instance.log.clear();
		}
		return 0;
	}

	// ---- VOD

	@Override
	public long vodTranscoderTranscodeFrames(long handle, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket[] inPackets, List<TranscoderPacket> outPackets)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		// The settings are ignored. Each input packet comes back as an unchanged copy with its
		// timecode and frame type, so the returned count always equals the number of input
		// packets.
		long count = 0;
		for (TranscoderPacket in : inPackets)
		{
			outPackets.add(new TranscoderPacket(copy(in.buffer, 0, in.len), in.len, in.timecode, in.timecodeOffset, in.frameType));
			count++;
		}
		return count;
	}

	@Override
	public long vodTranscoderGetCodecConfig(long handle, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket configInfo)
	{
		if (get(handle) == null || settings.sourceCodecConfig == null)
			return -1;
		// The codec config handed back is a copy of the source codec config from the settings, not
		// one made by an encoder.
		configInfo.buffer = copy(settings.sourceCodecConfig, 0, settings.sourceCodecConfig.length);
		configInfo.len = configInfo.buffer.length;
		return 0;
	}

	@Override
	public long vodEncoderRun(long handle)
	{
		return get(handle) == null ? -1 : 0;
	}

	// ---- video decoder

	@Override
	public long videoDecoderCreate(long handle, long codec, long implementation, long fourcc)
	{
		return videoDecoderCreate(handle, codec, implementation);
	}

	@Override
	public long videoDecoderCreate(long handle, long codec, long implementation)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			instance.videoDecoderCodec = codec;
			instance.videoPending = null;
		}
		return 0;
	}

	@Override
	public long videoDecoderBuffersCreate(long handle, long count)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			instance.videoDecoderBuffers.clear();
		}
		return 0;
	}

	@Override
	public long videoDecoderBufferGetVideoFrame(long handle, long buffer, TranscoderNativeVideoFrame frame)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			return blankPicture(instance, instance.videoDecoderBuffers.get(buffer), frame);
		}
	}

	private static long blankPicture(Instance instance, Frame source, TranscoderNativeVideoFrame frame)
	{
		if (source == null)
			return -1;
		if ((frame.width <= 0 || frame.height <= 0) && instance.frameSizes.size() > 0)
		{
			frame.width = (int)instance.frameSizes.get(0)[0];
			frame.height = (int)instance.frameSizes.get(0)[1];
		}
		if (frame.width <= 0 || frame.height <= 0)
			return -1;
		frame.fourcc = TranscoderStream.FOURCC_BGRA;
		frame.stride = frame.width * 4;
		frame.frameStartOffset = 0;
		// A new, all-zero BGRA buffer of width × height × 4 bytes; no picture data from the source
		// frame is put in it.
		frame.bytes = new byte[frame.width * frame.height * 4];
		frame.timecode = source.timecode;
		return 0;
	}

	@Override
	public long videoDecoderBufferSetOverlayVideoFrame(long handle, long index, TranscoderNativeVideoFrame frame)
	{
		return get(handle) == null ? -1 : 0;
	}

	@Override
	public long videoDecoderSetGPUID(long handle, long gpuID)
	{
		return get(handle) == null ? -1 : 0;
	}

	@Override
	public long videoDecoderApplyParameters(long handle)
	{
		return get(handle) == null ? -1 : 0;
	}

	@Override
	public long videoDecoderSetParameterValues(long handle, TranscoderNativeParameterValue[] values)
	{
		return get(handle) == null ? -1 : 0;
	}

	@Override
	public long videoDecoderGetParameterValues(long handle, TranscoderNativeParameterValue[] values)
	{
		// The values array is left as passed: no parameter values are filled in. The setters
		// likewise store nothing.
		return get(handle) == null ? -1 : 0;
	}

	@Override
	public long videoDecoderInitialize(long handle)
	{
		return get(handle) == null ? -1 : 0;
	}

	@Override
	public long videoDecoderDecodeCodecConfig(long handle, byte[] config, long offset, long len)
	{
		Instance instance = get(handle);
		byte[] bytes = copy(config, offset, len);
		if (instance == null || bytes == null || bytes.length == 0)
			return -1;
		synchronized(instance)
		{
			instance.videoCodecConfig = bytes;
		}
		return 0;
	}

	@Override
	public long videoDecoderAddFrame(long handle, byte[] data, long offset, long len, long timecode, long frameType)
	{
		Instance instance = get(handle);
		byte[] bytes = copy(data, offset, len);
		if (instance == null || bytes == null)
			return -1;
		Frame frame = new Frame();
		frame.data = bytes;
		frame.timecode = timecode;
		frame.frameType = frameType;
		synchronized(instance)
		{
			// Only one frame is held. A second add before videoDecoderDecode replaces the first,
			// and each decode yields at most one frame.
			instance.videoPending = frame;
		}
		return 0;
	}

	@Override
	public long videoDecoderDecode(long handle, long buffer, TranscoderLongByReference result, TranscoderLongByReference nextFrame)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			Frame frame = instance.videoPending;
			instance.videoPending = null;
			if (frame == null)
			{
				result.value = DECODERESULT_FRAMEDONE;
				nextFrame.value = -1;
			}
			else
			{
				instance.videoDecoderBuffers.put(buffer, frame);
				result.value = DECODERESULT_FRAMEDONE | DECODERESULT_FRAMEREADY | DECODERESULT_FRAMEVALID;
				nextFrame.value = frame.timecode;
			}
		}
		return 0;
	}

	@Override
	public long videoDecoderGetFrame(long handle, long buffer, TranscoderLongByReference timecode)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			Frame frame = instance.videoDecoderBuffers.get(buffer);
			timecode.value = frame == null ? -1 : frame.timecode;
		}
		return 0;
	}

	@Override
	public long videoDecoderTransferFrame(long handle, long decoderBuffer, long encoderBuffer)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			Frame frame = instance.videoDecoderBuffers.get(decoderBuffer);
			if (frame == null)
				return -1;
			instance.videoEncoderBuffers.put(encoderBuffer, frame);
		}
		return 0;
	}

	@Override
	public long videoDecoderTransferFrameSingle(long handle, long decoderBuffer, long encoderBuffer, long runnerIndex)
	{
		return videoDecoderTransferFrame(handle, decoderBuffer, encoderBuffer);
	}

	@Override
	public long videoDecoderSetFrameSizeLimits(long handle, long maxWidth, long maxHeight, long minWidth, long minHeight)
	{
		return get(handle) == null ? -1 : 0;
	}

	// ---- video encoders

	@Override
	public long videoEncoderBufferSetsCreate(long handle, long count)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			instance.videoEncoderBuffers.clear();
			instance.frameSizes.clear();
		}
		return 0;
	}

	@Override
	public long videoEncoderBufferAdd(long handle, long width, long height, long fitMode, long fourcc, long scaleMode, TranscoderLongByReference frameSizeIndex)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			instance.frameSizes.add(new long[]{width, height, fitMode, fourcc, scaleMode});
			frameSizeIndex.value = instance.frameSizes.size() - 1;
		}
		return 0;
	}

	@Override
	public long videoEncoderBufferGetVideoFrame(long handle, long encoderBuffer, long frameSizeIndex, TranscoderNativeVideoFrame frame)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			if ((frame.width <= 0 || frame.height <= 0) && frameSizeIndex >= 0 && frameSizeIndex < instance.frameSizes.size())
			{
				frame.width = (int)instance.frameSizes.get((int)frameSizeIndex)[0];
				frame.height = (int)instance.frameSizes.get((int)frameSizeIndex)[1];
			}
			return blankPicture(instance, instance.videoEncoderBuffers.get(encoderBuffer), frame);
		}
	}

	@Override
	public long videoEncoderBufferSetOverlayVideoFrame(long handle, long frameSizeIndex, long index, TranscoderNativeVideoFrame frame)
	{
		return get(handle) == null ? -1 : 0;
	}

	@Override
	public long videoEncoderBufferSetCrop(long handle, long frameSizeIndex, long[] crop)
	{
		return get(handle) == null ? -1 : 0;
	}

	@Override
	public long videoEncoderBufferSetSourceRect(long handle, long frameSizeIndex, long[] rect)
	{
		return get(handle) == null ? -1 : 0;
	}

	@Override
	public long videoEncoderBufferSetPadding(long handle, long frameSizeIndex, long[] padding)
	{
		return get(handle) == null ? -1 : 0;
	}

	@Override
	public long videoEncoderBufferSetDestinationRect(long handle, long frameSizeIndex, long[] rect)
	{
		return get(handle) == null ? -1 : 0;
	}

	private static VideoEncoder videoEncoder(Instance instance, long encoderId)
	{
		if (instance == null || encoderId < 0 || encoderId >= instance.videoEncoders.size())
			return null;
		return instance.videoEncoders.get((int)encoderId);
	}

	@Override
	public long videoEncoderAdd(long handle, long codec, long implementation, TranscoderLongByReference encoderId)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			VideoEncoder encoder = new VideoEncoder();
			encoder.codec = codec;
			instance.videoEncoders.add(encoder);
			encoderId.value = instance.videoEncoders.size() - 1;
		}
		return 0;
	}

	@Override
	public long videoEncoderSetDefaults(long handle, long encoderId, long profile, long defaults)
	{
		return videoEncoder(get(handle), encoderId) == null ? -1 : 0;
	}

	@Override
	public long videoEncoderSetBitrate(long handle, long encoderId, long bitrate)
	{
		VideoEncoder encoder = videoEncoder(get(handle), encoderId);
		if (encoder == null)
			return -1;
		encoder.bitrate = bitrate;
		return 0;
	}

	@Override
	public long videoEncoderSetFrameSize(long handle, long encoderId, long width, long height)
	{
		VideoEncoder encoder = videoEncoder(get(handle), encoderId);
		if (encoder == null)
			return -1;
		encoder.width = width;
		encoder.height = height;
		return 0;
	}

	@Override
	public long videoEncoderSetKeyFrameFollow(long handle, long encoderId, long keyFrameFollow)
	{
		return videoEncoder(get(handle), encoderId) == null ? -1 : 0;
	}

	@Override
	public long videoEncoderSetFrameRate(long handle, long encoderId, double frameRate)
	{
		VideoEncoder encoder = videoEncoder(get(handle), encoderId);
		if (encoder == null)
			return -1;
		encoder.frameRate = frameRate;
		return 0;
	}

	@Override
	public long videoEncoderSetGPUID(long handle, long encoderId, long gpuID)
	{
		return videoEncoder(get(handle), encoderId) == null ? -1 : 0;
	}

	@Override
	public long videoEncoderApplyParameters(long handle, long encoderId)
	{
		return videoEncoder(get(handle), encoderId) == null ? -1 : 0;
	}

	@Override
	public long videoEncoderGetParameterValues(long handle, long encoderId, TranscoderNativeParameterValue[] values)
	{
		return videoEncoder(get(handle), encoderId) == null ? -1 : 0;
	}

	@Override
	public long videoEncoderSetParameterValues(long handle, long encoderId, TranscoderNativeParameterValue[] values)
	{
		return videoEncoder(get(handle), encoderId) == null ? -1 : 0;
	}

	@Override
	public long videoEncoderInitialize(long handle, long encoderId)
	{
		return videoEncoder(get(handle), encoderId) == null ? -1 : 0;
	}

	@Override
	public long videoEncoderPreprocessFrame(long handle, long encoderId, long encoderBuffer, long frameSizeIndex)
	{
		return videoEncoder(get(handle), encoderId) == null ? -1 : 0;
	}

	@Override
	public long videoEncoderAddFrame(long handle, long encoderId, long encoderBuffer, long frameSizeIndex, long flags)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			VideoEncoder encoder = videoEncoder(instance, encoderId);
			Frame frame = instance.videoEncoderBuffers.get(encoderBuffer);
			if (encoder == null || frame == null)
				return -1;
			if (encoder.codec != instance.videoDecoderCodec)
			{
				instance.log(3, "transcoder stand-in: cannot encode video codec " + encoder.codec + " from " + instance.videoDecoderCodec + ", frame dropped");
				return 0;
			}
			// The bitrate, frame size and frame rate set on this encoder are never applied. The
			// output packet carries the source frame's bytes, so a 240-wide rendition gets the
			// same bytes as the source.
			byte[] data = frame.data;
			if (encoder.codec == 7 && (frame.frameType == 1 || !encoder.codecConfigSent) && instance.videoCodecConfig != null)
			{
				byte[] parameterSets = avccToNALUnits(instance.videoCodecConfig);
				if (parameterSets != null)
				{
					data = new byte[parameterSets.length + frame.data.length];
					System.arraycopy(parameterSets, 0, data, 0, parameterSets.length);
					System.arraycopy(frame.data, 0, data, parameterSets.length, frame.data.length);
					encoder.codecConfigSent = true;
				}
			}
			encoder.encoded.add(new TranscoderPacket(data, data.length, frame.timecode, 0, frame.frameType));
		}
		return 0;
	}

	/**
	 * The SPS and PPS of an AVCDecoderConfigurationRecord as 4-byte-length NAL units.
	 */
	private static byte[] avccToNALUnits(byte[] avcc)
	{
		try
		{
			List<byte[]> units = new ArrayList<byte[]>();
			int pos = 5;
			for (int set = 0; set < 2; set++)
			{
				int count = (set == 0) ? (avcc[pos++] & 0x1f) : (avcc[pos++] & 0xff);
				for (int i = 0; i < count; i++)
				{
					int len = ((avcc[pos] & 0xff) << 8) | (avcc[pos + 1] & 0xff);
					pos += 2;
					units.add(copy(avcc, pos, len));
					pos += len;
				}
			}
			int total = 0;
			for (byte[] unit : units)
				total += 4 + unit.length;
			byte[] ret = new byte[total];
			int out = 0;
			for (byte[] unit : units)
			{
				ret[out++] = (byte)(unit.length >> 24);
				ret[out++] = (byte)(unit.length >> 16);
				ret[out++] = (byte)(unit.length >> 8);
				ret[out++] = (byte)unit.length;
				System.arraycopy(unit, 0, ret, out, unit.length);
				out += unit.length;
			}
			return total > 0 ? ret : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Override
	public long videoEncoderGetEncodedFrames(long handle, long encoderId, List<TranscoderPacket> packets)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			VideoEncoder encoder = videoEncoder(instance, encoderId);
			if (encoder == null)
				return -1;
			packets.addAll(encoder.encoded);
			encoder.encoded.clear();
		}
		return 0;
	}

	// ---- audio decoder

	@Override
	public long audioDecoderCreate(long handle, long codec, long implementation, long bufferCount)
	{
		return audioDecoderCreate(handle, codec, implementation);
	}

	@Override
	public long audioDecoderCreate(long handle, long codec, long implementation)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			instance.audioDecoderCodec = codec;
			instance.audioFirstFrameDecoded = false;
		}
		return 0;
	}

	@Override
	public long audioDecoderApplyParameters(long handle)
	{
		return get(handle) == null ? -1 : 0;
	}

	@Override
	public long audioDecoderSetParameterValues(long handle, TranscoderNativeParameterValue[] values)
	{
		return get(handle) == null ? -1 : 0;
	}

	@Override
	public long audioDecoderGetParameterValues(long handle, TranscoderNativeParameterValue[] values)
	{
		return get(handle) == null ? -1 : 0;
	}

	@Override
	public long audioDecoderInitialize(long handle)
	{
		return get(handle) == null ? -1 : 0;
	}

	@Override
	public long audioDecoderDecodeCodecConfig(long handle, byte[] data, long offset, long len)
	{
		Instance instance = get(handle);
		byte[] config = copy(data, offset, len);
		if (instance == null || config == null || config.length < 2)
			return -1;
		synchronized(instance)
		{
			// AudioSpecificConfig: object type (5 bits), frequency index (4), channels (4)
			instance.audioCodecConfig = config;
			instance.audioObjectType = (config[0] & 0xff) >> 3;
			instance.audioFrequencyIndex = ((config[0] & 0x07) << 1) | ((config[1] & 0xff) >> 7);
			instance.audioChannels = ((config[1] & 0xff) >> 3) & 0x0f;
			if (instance.audioFrequencyIndex < AACUtils.AAC_SAMPLERATES.length)
				instance.audioSampleRate = AACUtils.AAC_SAMPLERATES[instance.audioFrequencyIndex];
		}
		return 0;
	}

	@Override
	public long audioDecoderIsFirstFrameDecoded(long handle)
	{
		Instance instance = get(handle);
		if (instance == null)
			return 0;
		synchronized(instance)
		{
			return instance.audioFirstFrameDecoded ? 1 : 0;
		}
	}

	@Override
	public long audioDecoderDecodeFirstFrame(long handle, byte[] data, long offset, long len)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			if ((instance.audioDecoderCodec == 7 || instance.audioDecoderCodec == 8) && len >= 9 && data[(int)offset] == 1)
			{
				// G.711: [1][sample rate, 4 bytes][channels, 4 bytes]
				instance.audioSampleRate = readInt(data, (int)offset + 1);
				instance.audioChannels = readInt(data, (int)offset + 5);
			}
			if (instance.audioSampleRate <= 0 || instance.audioChannels <= 0)
			{
				instance.log(3, "transcoder stand-in: audio codec " + instance.audioDecoderCodec + " without a sample rate and channel count, not decoded");
				return -1;
			}
			instance.audioFirstFrameDecoded = true;
		}
		return 0;
	}

	private static int readInt(byte[] data, int pos)
	{
		return ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
	}

	@Override
	public long audioDecoderDecodeFrame(long handle, byte[] data, long offset, long len, long timecode, long buffer)
	{
		Instance instance = get(handle);
		byte[] bytes = copy(data, offset, len);
		if (instance == null || bytes == null)
			return -1;
		Frame frame = new Frame();
		frame.data = bytes;
		frame.timecode = timecode;
		synchronized(instance)
		{
			instance.audioDecoderBuffers.put(buffer, frame);
		}
		return 0;
	}

	@Override
	public long audioDecoderResetDecodedFrameState(long handle)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			instance.audioFirstFrameDecoded = false;
		}
		return 0;
	}

	@Override
	public long audioDecoderGetSampleRate(long handle, TranscoderLongByReference sampleRate)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		sampleRate.value = instance.audioSampleRate;
		return 0;
	}

	@Override
	public long audioDecoderGetChannels(long handle, TranscoderLongByReference channels)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		channels.value = instance.audioChannels;
		return 0;
	}

	@Override
	public long audioDecoderBuffersCreate(long handle, long count)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			instance.audioDecoderBuffers.clear();
		}
		return 0;
	}

	@Override
	public long audioDecoderBuffersAllocate(long handle, long maxSamples, long channels, long sampleRate)
	{
		return get(handle) == null ? -1 : 0;
	}

	// ---- audio encoders

	private static AudioEncoder audioEncoder(Instance instance, long encoderId)
	{
		if (instance == null || encoderId < 0 || encoderId >= instance.audioEncoders.size())
			return null;
		return instance.audioEncoders.get((int)encoderId);
	}

	@Override
	public long audioEncoderAdd(long handle, long codec, long outputPort, TranscoderLongByReference encoderId)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			AudioEncoder encoder = new AudioEncoder();
			encoder.codec = codec;
			instance.audioEncoders.add(encoder);
			encoderId.value = instance.audioEncoders.size() - 1;
		}
		return 0;
	}

	@Override
	public long audioEncoderSetSampleRate(long handle, long encoderId, long sampleRate)
	{
		AudioEncoder encoder = audioEncoder(get(handle), encoderId);
		if (encoder == null)
			return -1;
		encoder.sampleRate = sampleRate;
		return 0;
	}

	@Override
	public long audioEncoderSetChannels(long handle, long encoderId, long channels)
	{
		AudioEncoder encoder = audioEncoder(get(handle), encoderId);
		if (encoder == null)
			return -1;
		encoder.channels = channels;
		return 0;
	}

	@Override
	public long audioEncoderSetQuality(long handle, long encoderId, double quality)
	{
		return audioEncoder(get(handle), encoderId) == null ? -1 : 0;
	}

	@Override
	public long audioEncoderSetBitrate(long handle, long encoderId, long bitrate)
	{
		AudioEncoder encoder = audioEncoder(get(handle), encoderId);
		if (encoder == null)
			return -1;
		encoder.bitrate = bitrate;
		return 0;
	}

	@Override
	public long audioEncoderApplyParameters(long handle, long encoderId)
	{
		return audioEncoder(get(handle), encoderId) == null ? -1 : 0;
	}

	@Override
	public long audioEncoderSetParameterValues(long handle, long encoderId, TranscoderNativeParameterValue[] values)
	{
		return audioEncoder(get(handle), encoderId) == null ? -1 : 0;
	}

	@Override
	public long audioEncoderGetParameterValues(long handle, long encoderId, TranscoderNativeParameterValue[] values)
	{
		return audioEncoder(get(handle), encoderId) == null ? -1 : 0;
	}

	@Override
	public long audioEncoderInitialize(long handle, long encoderId)
	{
		return audioEncoder(get(handle), encoderId) == null ? -1 : 0;
	}

	@Override
	public long audioEncoderGetHeaders(long handle, long encoderId, List<TranscoderPacket> headers)
	{
		// No headers are added to the list; only the encoder id is checked.
		return audioEncoder(get(handle), encoderId) == null ? -1 : 0;
	}

	@Override
	public long audioEncoderAddSampleBuffer(long handle, long encoderId, long buffer, List<TranscoderPacket> encodedFrames)
	{
		Instance instance = get(handle);
		if (instance == null)
			return -1;
		synchronized(instance)
		{
			AudioEncoder encoder = audioEncoder(instance, encoderId);
			Frame frame = instance.audioDecoderBuffers.get(buffer);
			if (encoder == null || frame == null)
				return -1;
			if (encoder.codec != 10 || instance.audioDecoderCodec != 10 || instance.audioFrequencyIndex < 0)
			{
				instance.log(3, "transcoder stand-in: cannot encode audio codec " + encoder.codec + " from " + instance.audioDecoderCodec + ", frame dropped");
				return 0;
			}
			// ADTS header (7 bytes, no CRC) in front of the raw AAC frame; the timecode counts samples
			int frameLen = frame.data.length + 7;
			byte[] adts = new byte[frameLen];
			adts[0] = (byte)0xff;
			adts[1] = (byte)0xf1;
			adts[2] = (byte)((((instance.audioObjectType - 1) & 0x03) << 6) | ((instance.audioFrequencyIndex & 0x0f) << 2) | ((int)(instance.audioChannels >> 2) & 0x01));
			adts[3] = (byte)((((int)instance.audioChannels & 0x03) << 6) | ((frameLen >> 11) & 0x03));
			adts[4] = (byte)((frameLen >> 3) & 0xff);
			adts[5] = (byte)(((frameLen & 0x07) << 5) | 0x1f);
			adts[6] = (byte)0xfc;
			System.arraycopy(frame.data, 0, adts, 7, frame.data.length);
			// The millisecond timecode becomes a sample count at the decoder's sample rate: 1000
			// ms at 48000 Hz gives 48000. The encoder's own sample rate, channels and bitrate are
			// not used.
			long samples = (frame.timecode * instance.audioSampleRate) / 1000L;
			encodedFrames.add(new TranscoderPacket(adts, adts.length, samples, 0, 1));
		}
		return 0;
	}
}
