/*
 * Loads the native transcoder libraries once, when the class is initialized, and declares the JNI
 * entry points into them. A synchronized static block reads a library list file in the bootstrap
 * native library directory, then scans that directory for further list files, and loads each
 * library path they name with System.load. Any successful load sets nativeLoaded. The block then
 * gets a session from newSession and calls nativeInitialize on it. newSession returns a plain
 * instance when some library loaded and a TranscoderNativeStandIn otherwise; the remaining members
 * are native methods and numeric constants used with them.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Locale;

public class TranscoderSessionNative
{
	/**
	 * Cleared by the static block before any loading starts, so the loading body can pass only
	 * once.
	 */
	private static boolean nativeLoadStarted = true;
	/**
	 * Declared above the static block so it is already set when the block synchronizes on it;
	 * below the block it would still be null there and synchronized would throw.
	 */
	private static Object loadLock = new Object();
	/**
	 * Must stay above the static block: initializers run in textual order, so an explicit false
	 * placed after the block would reset the true written during loading.
	 */
	private static boolean nativeLoaded = false;

	static
	{
		synchronized (loadLock)
		{
			if (nativeLoadStarted)
			{
				nativeLoadStarted = false;

				// Every library path below is built from this directory, and it also appears in
				// each warning and error message.
				String nativeLibPath = Bootstrap.getNativeLibPath();

				try
				{
					// The list file sits inside the native directory; its name is appended
					// directly to nativeLibPath.
					File nativeLibList = new File(nativeLibPath + "" + JSON.getChars("", 25 * 23));

					// A missing list file is only warned about; loading goes on with the directory
					// scan below.
					if (!nativeLibList.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(
							Base64.lastIndexOf(100 - 26, "") + nativeLibPath);
					}
					else
					{
						loadLibraryList(nativeLibPath, nativeLibList);
					}

					File nativePathObj = new File(nativeLibPath);
					// Independently of the list file, every matching file in the directory is also
					// read as a library list.
					if (nativePathObj.exists())
					{
						File[] filelst = nativePathObj.listFiles(new FilenameFilter()
						{
							@Override
							public boolean accept(File dir, String name)
							{
								// Lowercasing with Locale.ENGLISH makes the suffix test ignore
								// case without depending on the default locale's casing rules,
								// such as Turkish dotless i.
								name = name.toLowerCase(Locale.ENGLISH);
								if (name.endsWith(Base64.lastIndexOf(60 - -22, "")) && !name.equals(Base64.lastIndexOf(346 / 50, "")))
								{
									return true;
								}

								return false;
							}
						});

						for (int i = 0; i < filelst.length; i++)
						{
							File fobj = filelst[i];
							// Directories whose names pass the filter are skipped, since only
							// files can be read line by line.
							if (fobj.isDirectory())
								continue;
							loadLibraryList(nativeLibPath, fobj);
						}
					}

				}
				catch (Exception e)
				{
					// Any exception from the lookup or scan stops further list files from being
					// read, but libraries already loaded stay loaded and the session setup below
					// still runs.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.getChars("", 1093 / 245) + nativeLibPath);
				}

				// initialize the native side once the libraries are loaded
				TranscoderSessionNative nativeSession = newSession();
				// This is outside the try, so an exception here escapes the static initializer and
				// fails class initialization; with nothing loaded, newSession returns a
				// TranscoderNativeStandIn, which is what gets this call.
				nativeSession.nativeInitialize();
			}
		}
	}

	/**
	 * Reads one list file and tries to load each library it names, one per line, setting
	 * nativeLoaded after each success. Example: entries A (file missing), B (loads) and C (fails
	 * to link) give a warning for A, nativeLoaded true after B, and a logged warning for C.
	 */
	private static void loadLibraryList(String nativeLibPath, File fobj)
	{
		WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.lastIndexOf(90 + 123, "") + fobj.getAbsolutePath());

		String line;
		BufferedReader instr = null;

		try
		{
			instr = new BufferedReader(new FileReader(fobj));
			while ((line = instr.readLine()) != null)
			{
				line = line.trim();
				// Lines are trimmed first, so surrounding whitespace never reaches the path; empty
				// lines and lines matching the prefix test are skipped.
				if (line.startsWith("") || line.length() == 0)
					continue;

				String libFilePath = line;
				// Lines without the prefix are treated as relative and resolved against the native
				// directory.
				if (!line.startsWith(""))
				{

					libFilePath = nativeLibPath + "" + line;
				}

				WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(JSON.getChars("", 13 - 43) + libFilePath);
				File fobjLoadWithout = new File(libFilePath);

				try
				{
					// A missing file is warned about and skipped, so one absent entry does not
					// stop the rest of the list.
					if (!fobjLoadWithout.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.lastIndexOf(41 - 11, "") + libFilePath);
						continue;
					}

					// System.load requires an absolute path and throws UnsatisfiedLinkError
					// otherwise or when linking fails.
					System.load(libFilePath);
					// A single successful load is enough for newSession to hand out real sessions.
					nativeLoaded = true;
				}
				catch (Throwable e1)
				{
					// Catching Throwable is needed because UnsatisfiedLinkError is an Error, not
					// an Exception; the loop then continues with the next line.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.lastIndexOf(31 * 11, "") + nativeLibPath + "" + line, e1);
				}
			}
		}
		catch (Throwable e)
		{
			// Reader failures such as FileNotFoundException or IOException end this list;
			// libraries loaded before the failure stay loaded.
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.getChars("", -51 - -62), e);
		}
		// The close runs after the catch rather than in a finally; because the catch above takes
		// every Throwable, it is reached on both paths, and instr is still null only when the
		// FileReader could not be opened.
		try
		{
			if (instr != null)
				instr.close();
			instr = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.getChars("", 25 - 60), e);
		}
	}

	/**
	 * @return a session on the native transcoder library, or on its stand-in when no library was loaded
	 */
	public static TranscoderSessionNative newSession()
	{
		// nativeLoaded is fixed once the static block finishes, so every later call makes the same
		// choice.
		if (nativeLoaded)
			return new TranscoderSessionNative();
		return new TranscoderNativeStandIn();
	}

	public static final String TRANSCODER_LIST_FILENAME = "";
	public static final String TRANSCODER_LIST_EXTENSION = "";

	public native long nativeInitialize();

	/**
	 * AAC uses 1024 while MP3, G711, Speex and AC3 all use 2048.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024 * 1;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;
	public static final long G711_SAMPLEBUFFER_SIZE = 2048;
	public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048;
	public static final long AC3_SAMPLEBUFFER_SIZE = 2048;

	public static final long CODEC_IMPL_DEFAULT = 0;

////////////////////////////// NATIVE INSTANCE MANAGEMENT/////////////////////// 

	public native long createInstance();

	/**
	 * Most native methods take the long handle named TranscoderInstancePtr as their first argument
	 * and return a long.
	 */
	public native long destroyInstance(long TranscoderInstancePtr);

	public native long getLicenseChallenge(long TranscoderInstancePtr, TranscoderLongByReference LicenseChallengeLength);

	public native long setLicenseResponse(long TranscoderInstancePtr, long ResponseLength);

	public native long setNativeLibPath(long TranscoderInstancePtr, String nativeLibPath);

	public native long initInstance(long TranscoderInstancePtr);

/////////////////////// VOD TRANSCODER SESSION METHODS///////////////////////

	public native long vodTranscoderTranscodeFrames(long TranscoderInstancePtr, TranscoderNativeVODTranscoderSettings settings,
		TranscoderPacket[] inPackets, List<TranscoderPacket> outPackets);

	public native long vodTranscoderGetCodecConfig(long TranscoderInstancePtr, TranscoderNativeVODTranscoderSettings settings,
		TranscoderPacket ConfigInfo);

	public native long vodEncoderRun(long TranscoderInstancePtr);

///////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////VIDEO DECODER SETTINGS ///////////////////////////////////////
////////////////////////////// ///////////////////////////////////////////////////

	public static final long DECODERESULT_FRAMEDONE = 1;
	/**
	 * DECODERESULT_FRAMEDONE through DECODERESULT_ERROR are distinct powers of two from 1 to 64,
	 * so they can be combined and tested with a bitwise and; for example 6 holds FRAMEREADY and
	 * FRAMEVALID.
	 */
	public static final long DECODERESULT_FRAMEREADY = 2;
	public static final long DECODERESULT_FRAMEVALID = 4;
	public static final long DECODERESULT_FRAMESKIP = 8;
	public static final long DECODERESULT_FRAMEERROR = 16;
	public static final long DECODERESULT_SEQHEADER = 32;
	public static final long DECODERESULT_ERROR = 64;

	/**
	 * The H264_ values run consecutively from 0 to 26, followed by H264_LAST_H264_TYPE at 27.
	 */
	public static final long H264_BASELINE = 0;
	public static final long H264_CIF = 1;
	public static final long H264_MAIN = 2;
	public static final long H264_SVCD = 3;
	public static final long H264_D1 = 4;
	public static final long H264_HIGH = 5;
	public static final long H264_DVD = 6;
	public static final long H264_HD_DVD = 7;
	public static final long H264_BD = 8;
	public static final long H264_BD_HDMV = 9;
	public static final long H264_PSP = 10;
	public static final long H264_HDTV_720p = 11;
	public static final long H264_HDTV_1080i = 12;
	public static final long H264_iPOD = 13;
	public static final long H264_AVCHD = 14;
	public static final long H264_iPOD_640x480 = 15;
	public static final long H264_1SEG = 16;
	public static final long H264_INTRA_HIGH_10 = 17;
	public static final long H264_INTRA_CLASS_50 = 18;
	public static final long H264_INTRA_CLASS_100 = 19;
	public static final long H264_PSP_480x270 = 20;
	public static final long H264_PSP_640x480 = 21;
	public static final long H264_DIVX = 22;
	public static final long H264_FLASH_LOWRES = 23;
	public static final long H264_FLASH_HIGHRES = 24;
	public static final long H264_3GP = 25;
	public static final long H264_SILVERLIGHT = 26;
	public static final long H264_LAST_H264_TYPE = 27;
	/**
	 * Lies outside the consecutive range, above H264_LAST_H264_TYPE.
	 */
	public static final long H264_HD_DVD_BD_MV = 64;

	public native long videoDecoderCreate(long TranscoderInstancePtr, long videoInputParameters, long Assets, long bufferCount);

	/**
	 * Overload of the method above without the bufferCount argument.
	 */
	public native long videoDecoderCreate(long TranscoderInstancePtr, long videoInputParameters, long Assets);

	public native long videoDecoderBuffersCreate(long TranscoderInstancePtr, long videoInputParameters);

	public native long videoDecoderBufferGetVideoFrame(long TranscoderInstancePtr, long videoInputParameters, TranscoderNativeVideoFrame videoFrameData);

	public native long videoDecoderBufferSetOverlayVideoFrame(long TranscoderInstancePtr, long videoInputParameters, TranscoderNativeVideoFrame videoFrameData);

	public native long videoDecoderSetGPUID(long TranscoderInstancePtr, long gpuID);

	public native long videoDecoderApplyParameters(long TranscoderInstancePtr);

	public native long videoDecoderSetParameterValues(long TranscoderInstancePtr, TranscoderNativeParameterValue[] ParameterValues);

	public native long videoDecoderGetParameterValues(long TranscoderInstancePtr, TranscoderNativeParameterValue[] ParameterValues);

	public native long videoDecoderInitialize(long TranscoderInstancePtr);

	public native long videoDecoderDecodeCodecConfig(long TranscoderInstancePtr, byte[] videoCodecConfig, long videoCodecConfigLength, long packetTime);

	public native long videoDecoderAddFrame(long TranscoderInstancePtr, byte[] videoFrameData, long videoFrameDataLength, long videoCodecBufferNumber, long time, long isKeyFrame);

	public native long videoDecoderDecode(long TranscoderInstancePtr, long videoCodecBufferNumber, TranscoderLongByReference decodeResult, TranscoderLongByReference DropFrameNumber);

	public native long videoDecoderGetFrame(long TranscoderInstancePtr, long videoCodecBufferNumber, TranscoderLongByReference orientationFlag);

	public native long videoDecoderTransferFrame(long TranscoderInstancePtr, long videoDecoder, long videoFrameBufferNumber);

	/**
	 * Same arguments as videoDecoderTransferFrame plus DiscardPendingFrames.
	 */
	public native long videoDecoderTransferFrameSingle(long TranscoderInstancePtr, long videoDecoder, long videoFrameBufferNumber, long DiscardPendingFrames);

	public native long videoDecoderSetFrameSizeLimits(long TranscoderInstancePtr, long minFrameWidth, long minFrameHeight, long maxFrameWidth, long maxFrameHeight);

////////////////////////////////////////////////////////////
/////////////////// VIDEO ENCODER SETTINGS ///////////////////
////////////////////////////////////////////////////////////

	public native long videoEncoderBufferSetsCreate(long TranscoderInstancePtr, long videoInputParameters);

	public native long videoEncoderBufferAdd(long TranscoderInstancePtr, long videoCodecBufferSet, long scaledFrameWidth, long scaledFrameHeight, long colorFormat, long isThumbnail, TranscoderLongByReference videoFrameData);

	public native long videoEncoderBufferGetVideoFrame(long TranscoderInstancePtr, long videoCodecBufferSet, long bufferNumber, TranscoderNativeVideoFrame videoFrame);

	public native long videoEncoderBufferSetOverlayVideoFrame(long TranscoderInstancePtr, long videoCodecBufferSet, long bufferNumber, TranscoderNativeVideoFrame videoFrame);

	/**
	 * Crop, source rectangle, padding and destination rectangle settings are each passed as an
	 * array of longs.
	 */
	public native long videoEncoderBufferSetCrop(long TranscoderInstancePtr, long videoCodecBufferSet, long[] cropInfo);

	public native long videoEncoderBufferSetSourceRect(long TranscoderInstancePtr, long videoCodecBufferSet, long[] RectInfo);

	public native long videoEncoderBufferSetPadding(long TranscoderInstancePtr, long videoCodecBufferSet, long[] PaddingInfo);

	public native long videoEncoderBufferSetDestinationRect(long TranscoderInstancePtr, long videoCodecBufferSet, long[] RectInfo);

	public native long videoEncoderAdd(long TranscoderInstancePtr, long encodeContext, long videoCodecBufferSet, TranscoderLongByReference videoEncoderIndex);

	public native long videoEncoderSetDefaults(long TranscoderInstancePtr, long videoEncoder, long encrypt, long preProcessing);

	public native long videoEncoderSetBitrate(long TranscoderInstancePtr, long videoEncoder, long videoBitrate);

	public native long videoEncoderSetFrameSize(long TranscoderInstancePtr, long videoEncoder, long videoFrameWidth, long videoFrameHeight);

	public native long videoEncoderSetKeyFrameFollow(long TranscoderInstancePtr, long videoEncoder, long keyFrameFollow);

	/**
	 * The frame rate is a double, unlike the other encoder settings, which are longs.
	 */
	public native long videoEncoderSetFrameRate(long TranscoderInstancePtr, long videoEncoder, double videoFrameRate);

	public native long videoEncoderSetGPUID(long TranscoderInstancePtr, long videoEncoder, long gpuID);

	public native long videoEncoderApplyParameters(long TranscoderInstancePtr, long videoOutputParameters);

	public native long videoEncoderGetParameterValues(long TranscoderInstancePtr, long videoEncoder, TranscoderNativeParameterValue[] ParameterValues);

	public native long videoEncoderSetParameterValues(long TranscoderInstancePtr, long videoEncoder, TranscoderNativeParameterValue[] ParameterValues);

	public native long videoEncoderInitialize(long TranscoderInstancePtr, long videoEncoderContext);

	public native long videoEncoderPreprocessFrame(long TranscoderInstancePtr, long videoOutputParameters, long videoTimeBase, long videoCodecBufferNumber);

	public native long videoEncoderAddFrame(long TranscoderInstancePtr, long videoCodecContext, long videoTimeBase, long videoCodecBufferNumber, long videoFrameNumber);

	public native long videoEncoderGetEncodedFrames(long TranscoderInstancePtr, long obj, List<TranscoderPacket> packetFrames);

/////////////////// AUDIO DECODER SETTINGS ///////////////////

	public native long audioDecoderCreate(long TranscoderInstancePtr, long audioInputParameters, long Assets, long bufferCount);

	/**
	 * Overload of the method above without the bufferCount argument, matching the pair of
	 * videoDecoderCreate overloads.
	 */
	public native long audioDecoderCreate(long TranscoderInstancePtr, long audioInputParameters, long Assets);

	public native long audioDecoderApplyParameters(long TranscoderInstancePtr);

	public native long audioDecoderSetParameterValues(long TranscoderInstancePtr, TranscoderNativeParameterValue[] ParameterValues);

	public native long audioDecoderGetParameterValues(long TranscoderInstancePtr, TranscoderNativeParameterValue[] ParameterValues);

	public native long audioDecoderInitialize(long TranscoderInstancePtr);

	public native long audioDecoderDecodeCodecConfig(long TranscoderInstancePtr, byte[] CodecConfigInfo, long CodecConfigLength, long CodecConfigSampleRate);

	public native long audioDecoderIsFirstFrameDecoded(long TranscoderInstancePtr);

	public native long audioDecoderDecodeFirstFrame(long TranscoderInstancePtr, byte[] pInFrame, long inLen, long sampleFrequency);

	public native long audioDecoderDecodeFrame(long TranscoderInstancePtr, byte[] AudioSamples, long SamplesPerFrame, long Channels, long SampleRate, long videoCodecBufferNumber);

	public native long audioDecoderResetDecodedFrameState(long TranscoderInstancePtr);

	public native long audioDecoderGetSampleRate(long TranscoderInstancePtr, TranscoderLongByReference SampleRate);

	public native long audioDecoderGetChannels(long TranscoderInstancePtr, TranscoderLongByReference Channels);

	public native long audioDecoderBuffersCreate(long TranscoderInstancePtr, long bufferCount);

	public native long audioDecoderBuffersAllocate(long TranscoderInstancePtr, long bufferCount, long bufferNumber, long bufferSize);

/////////////////////// AUDIO ENCODER SETTINGS ////////////////////////////

	public native long audioEncoderAdd(long TranscoderInstancePtr, long encodeContext, long outputPortIndex, TranscoderLongByReference audioEncoder);

	public native long audioEncoderSetSampleRate(long TranscoderInstancePtr, long audioEncoder, long SampleRate);

	public native long audioEncoderSetChannels(long TranscoderInstancePtr, long audioEncoder, long Channels);

	/**
	 * Quality is passed as a double, while sample rate, channels and bitrate are longs.
	 */
	public native long audioEncoderSetQuality(long TranscoderInstancePtr, long audioEncoder, double Quality);

	public native long audioEncoderSetBitrate(long TranscoderInstancePtr, long audioEncoder, long Bitrate);

	public native long audioEncoderApplyParameters(long TranscoderInstancePtr, long audioOutputParameters);

	public native long audioEncoderSetParameterValues(long TranscoderInstancePtr, long audioEncoder, TranscoderNativeParameterValue[] ParameterValues);

	public native long audioEncoderGetParameterValues(long TranscoderInstancePtr, long audioEncoder, TranscoderNativeParameterValue[] ParameterValues);

	public native long audioEncoderInitialize(long TranscoderInstancePtr, long audioEncoderContext);

	public native long audioEncoderGetHeaders(long TranscoderInstancePtr, long obj, List<TranscoderPacket> headers);

	/**
	 * Takes one sample buffer handle along with a list of TranscoderPacket objects.
	 */
	public native long audioEncoderAddSampleBuffer(long TranscoderInstancePtr, long obj, long audioSampleBuffer, List<TranscoderPacket> encodedFrames);

	/**
	 * Its first argument is named EncoderInstancePtr rather than TranscoderInstancePtr.
	 */
	public native long getLogStatements(long EncoderInstancePtr, List<TranscoderLogStatement> outputLogStatements);

}
