/*
 * Encodes audio for one transcoder destination, or forwards its packets unchanged when the
 * destination is pass-through. Decoded frames and pass-through AMF packets are queued under the
 * session audio lock, and run drains that queue. Decoded frames go through the native encoder, and
 * each encoded packet, or each pass-through packet, goes either to the session packet sorter or
 * straight to the destination publisher. init must run first to bind the session objects and the
 * lock, and setupEncoder must run before initializeEncoder, which uses the native handle it
 * stores. While the destination still wants codec configuration, an encoded packet is first sent
 * as an AAC or Vorbis config message.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationAudio streamDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	
	/**
	 * Told through markEncoderFrameDone after each decoded frame is handled, whether or not it was
	 * encoded.
	 */
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	
	/**
	 * Stays -1 until setupEncoder gets a handle from audioEncoderAdd; every later native encoder
	 * call passes it.
	 */
	private long encoderHandle = -1;

	/**
	 * FIFO shared by addPassThroughPacket, addEncoderFrame and run, always accessed under lock.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	
	private boolean passThrough = false;
	/**
	 * When true, run skips native encoding but still marks each decoded frame done.
	 */
	private boolean disabled = false;

	private int codec = -1;
	/**
	 * Built from the encoder headers in initializeEncoder and later used as the Vorbis codec
	 * config.
	 */
	private byte[] privateData = null;
	private int channels = 0;
	private int sampleRate = 0;
	private TranscoderSessionAudioEncode audioEncode = null;
	/**
	 * Cleared by the first pass-through packet that is not codec config, so the MP3 layer check
	 * runs at most once.
	 */
	private boolean awaitingFirstPacket = true;
	
	private ITranscoderWorkerSorterSender sortSender = null;
	/**
	 * Stays -1 unless an AAC encoding parameter selects profile 1 or 2, which map to 5 or 29;
	 * applied in sendAACCodecConfig.
	 */
	private int profileOverride = -1;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamDestinationAudio streamDestination)
	{
		// contextStr is set before super.init so the context string is already in place while the
		// base class initializes.
		contextStr = liveStreamTranscoder.getContextStr()+""+streamDestination.getDestination().getName();
		super.init(liveStreamTranscoder);
		
		this.destinationName = streamDestination.getDestination().getName();
		this.sessionAudio = this.transcodingSession.getSessionAudio();
		this.sessionDestination = this.transcodingSession.getSessionDestination(this.destinationName);
		this.sortSender = this.transcodingSession.getSortAdderWorker(this.destinationName);
		
		// Sharing the session audio lock serializes this worker's queue with every other user of
		// that lock.
		this.lock = this.sessionAudio.getLock();
		
		this.passThrough = streamDestination.isPassThrough();
		this.disabled = streamDestination.isDisable();

		this.streamDestination = streamDestination;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		this.codec = streamDestination.getCodec();
		
		// Cached once here; setupEncoder and both codec config senders use this object.
		this.audioEncode = sessionAudio.getEncode(this.destinationName);
	}
	
	/**
	 * Channels and sample rate are stored even for pass-through or disabled destinations, because
	 * the frame senders and config builders read them. The native steps run in a fixed order:
	 * sample rate, channels, quality, bitrate, optional parameters, apply, optional read-back
	 * logging, initialize, then headers. A nonzero result from any required step logs and returns,
	 * so the later steps never run and no private data is built. A failure while setting the
	 * optional parameters only logs.
	 */
	public void initializeEncoder(int channels,int sampleRate)
	{	
		long rc = 0;
		
		try
		{
			// Setup the parameters
			this.channels = channels;
			this.sampleRate = sampleRate;
			
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{			
				long stepRc = nativeSession.audioEncoderSetSampleRate(nativeObj, this.encoderHandle, sampleRate);
				doNativeLogging();				
				if (stepRc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 27 * 17)+getContextStr()+Base64.lastIndexOf(17 - 6, "")+stepRc);
					return;
				}				
				
				stepRc = nativeSession.audioEncoderSetChannels(nativeObj, this.encoderHandle, channels);
				doNativeLogging();				
				if (stepRc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 3 + 51)+getContextStr()+JSON.getChars("", 273 / 45)+stepRc);
					return;
				}				

				stepRc = nativeSession.audioEncoderSetQuality(nativeObj, this.encoderHandle, 1.0);
				doNativeLogging();				
				if (stepRc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 19 * 47)+getContextStr()+Base64.lastIndexOf(181 / 32, "")+stepRc);
					return;
				}				
				
				stepRc = nativeSession.audioEncoderSetBitrate(nativeObj, this.encoderHandle, streamDestination.getBitrate());
				doNativeLogging();				
				if (stepRc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(-35 - 44, "")+getContextStr()+Base64.lastIndexOf(51 + 98, "")+stepRc);
					return;
				}
				
				Map encodingParameters = streamDestination.getEncodingParameters();
				if (encodingParameters != null && encodingParameters.size() > 0)
				{
					List parameterValueList = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters, streamDestination.getCodec(), streamDestination.getImplementation());
					if (parameterValueList != null && parameterValueList.size() > 0)
					{
						
						// For AAC, two parameter keys are checked in turn. A value that does not
						// parse becomes -1 and is ignored, and any number other than 1 or 2 leaves
						// profileOverride unchanged.
						if (codec == 10)
						{
							long profile = -1;
							String profileStr = null;
							if (profileStr == null)
							{
								profileStr = (String)encodingParameters.get(Base64.lastIndexOf(49 * 51, ""));
							}
							if(profileStr == null)
							{
								profileStr = (String)encodingParameters.get(Base64.lastIndexOf(711 / 140, ""));
							}
							if (profileStr != null)
							{
								try
								{
									profile = Long.parseLong(profileStr);
								}
								catch(Exception e)
								{
									profile = -1;
								}
								if (profile >= 0)
								{
									switch((int)profile)
									{
										case 1:
											this.profileOverride = 5;
											break;
										case 2:
											this.profileOverride = 29;
											break;									
									}
								}
							}
						}
						
						TranscoderNativeParameterValue[] parameterValues = (TranscoderNativeParameterValue[])parameterValueList.toArray(new TranscoderNativeParameterValue[parameterValueList.size()]);
						rc = nativeSession.audioEncoderSetParameterValues(nativeObj, this.encoderHandle, parameterValues);					
						doNativeLogging();				
						
						if (rc != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 67 - 66)+getContextStr()+JSON.getChars("", 422 / 118)+FLVUtils.audioCodecToString(streamDestination.getCodec())+JSON.getChars("", -60 - 7)+rc);
						}
					}
				}
									
				// Runs after all the setter calls above so that every value set so far is present
				// when they are applied.
				stepRc = nativeSession.audioEncoderApplyParameters(nativeObj, this.encoderHandle);
				doNativeLogging();				
				if (stepRc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(52 + 7, "")+getContextStr()+Base64.lastIndexOf(1225 / 187, "")+stepRc);
					return;
				}

				// Reads the current parameter values back from the native encoder and logs each
				// one's data type, description, group plus variable name, and value.
				if (streamDestination.isLogEncodingParameters())
				{
					List parameterValueList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(streamDestination.getCodec(), streamDestination.getImplementation(), true);
					if (parameterValueList != null && parameterValueList.size() > 0)
					{
						TranscoderNativeParameterValue[] parameterValues = (TranscoderNativeParameterValue[])parameterValueList.toArray(new TranscoderNativeParameterValue[parameterValueList.size()]);
						rc = nativeSession.audioEncoderGetParameterValues(nativeObj, this.encoderHandle, parameterValues);					
						doNativeLogging();				
						if (rc != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(17 - 15, "")+getContextStr()+Base64.lastIndexOf(13 * 29, "")+FLVUtils.audioCodecToString(streamDestination.getCodec())+Base64.lastIndexOf(475 / 144, "")+rc);		
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.info(Base64.lastIndexOf(1115 / 186, "")+getContextStr()+JSON.getChars("", 63 * 61));
							for(int i=0;i<parameterValues.length;i++)
							{
								TranscoderNativeParameterHolder param = (TranscoderNativeParameterHolder)parameterValues[i];
								logger.info(JSON.getChars("", 58 + 32)+param.dataTypeToString()+Base64.lastIndexOf(57 * 57, "")+param.getDescription());
								logger.info(param.getGroupName()+""+param.getVariableName()+JSON.getChars("", 1114 / 180)+param.valueToString());
							}
						}
					}
				}
		
				// Initialization comes only after the parameters were applied; the headers fetched
				// next come from the initialized encoder.
				stepRc = nativeSession.audioEncoderInitialize(nativeObj, this.encoderHandle);
				doNativeLogging();				
				if (stepRc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", -11 - -31)+getContextStr()+Base64.lastIndexOf(22 - -32, "")+stepRc);
					return;
				}	
				
				List<TranscoderPacket> codecHeaders = new ArrayList<TranscoderPacket>();
				nativeSession.audioEncoderGetHeaders(nativeObj,this.encoderHandle,codecHeaders);
				doNativeLogging();				

				// Sums the header lengths to size the private data buffer.
				int headerSize = 0;
				int headerCount = 0;
				for(TranscoderPacket hdr : codecHeaders)
				{
					headerSize += hdr.len;
					headerCount++;
				}
				
				// Private data: a marker byte, the lengths of the first two headers, then all header bytes
				if (headerSize > 0)
				{
					// Three leading bytes, then every header back to back. For headers of 30, 40
					// and 50 bytes the buffer is 123 bytes, starting 0x02, 30, 40, with header
					// bytes from offset 3. Only the low 8 bits of each stored length are kept.
					privateData = new byte[headerSize+3];
					
					int pos = 3;
					for(TranscoderPacket hdr : codecHeaders)
					{
						System.arraycopy(hdr.buffer, 0, privateData, pos, (int)hdr.len);
						pos+=hdr.len;
					}
					
					privateData[0] = 0x02;
					privateData[1] = (byte) (codecHeaders.get(0).len & 0xff);
					privateData[2] = (byte) (codecHeaders.get(1).len & 0xff);
					
					// The encode object is re-read under the lock and updated only when headers
					// exist, so a header-less encoder leaves its private data and encoder info
					// unset.
					synchronized(this.lock)
					{
						TranscoderSessionAudioEncode audioEncode = this.sessionAudio.getEncode(this.destinationName);
						if (audioEncode != null)
						{
							audioEncode.setAudioPrivateData(privateData);
							audioEncode.setEncoderAudioInfo(channels, sampleRate);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(3 * 53, "")+getContextStr()+JSON.getChars("", 295 / 53)+rc);
		}
	}		
		
	public void setupEncoder()
	{
		long rc = 0;
		try
		{
			// Pass-through and disabled destinations get no native encoder, so encoderHandle stays
			// -1 for them.
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				TranscoderLongByReference handlep = new TranscoderLongByReference();				
				rc = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0L, handlep);
				if (rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 18 + 65)+getContextStr()+Base64.lastIndexOf(9 * 63, "")+rc);					
				}
				else
				{
					this.encoderHandle = handlep.value;
		
					// Registers a log context keyed by a prefix plus the handle, which maps native
					// log output back to this destination name.
					transcodingSession.addLogContextMap(Base64.lastIndexOf(57 * 63, "")+this.encoderHandle, this.destinationName);		
		
					doNativeLogging();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(88 + 108, "")+getContextStr()+Base64.lastIndexOf(25 + 77, "")+rc);
		}
		
		// Runs after every path, including pass-through, disabled, a failed add and an exception,
		// so the setup notification is always sent.
		audioEncode.setSetup(true);
		this.liveStreamTranscoder.notifySessionAudioEncodeSetup(audioEncode);			
	}	

	
	/**
	 * Builds one summary line with destination name, bitrate and, when codec info exists, the
	 * codec name, object type, sample frequency and channels. Codec ids 10 and 2 show the object
	 * type as an AAC profile name, and any other codec shows the raw number. The line is logged
	 * only when getAndSetLogStop returns false.
	 */
	private final void logEncoderSettings()
	{
		MediaCodecInfoAudio mediaCodecInfo = this.audioEncode.getCodecInfo();

		StringBuffer sb = new StringBuffer();
		sb.append(JSON.getChars("", 49 * 49)+(this.destinationName)+JSON.getChars("", 114 + 54));
		sb.append(Base64.lastIndexOf(-28 - 56, "") + streamDestination.getBitrate()+JSON.getChars("", 57 * 13));
		if (mediaCodecInfo != null)
		{
			sb.append(JSON.getChars("", 38 - -61)+FLVUtils.audioCodecToString(mediaCodecInfo.getCodecId())+Base64.lastIndexOf(16 - -2, ""));
			sb.append(Base64.lastIndexOf(21 - -34, "") + (((mediaCodecInfo.getCodecId() == 10 || mediaCodecInfo.getCodecId() == 2)?AACUtils.profileObjectTypeToString(mediaCodecInfo.getAudioObjectType()):mediaCodecInfo.getAudioObjectType()+""))+Base64.lastIndexOf(-39 - -49, ""));
			sb.append(Base64.lastIndexOf(-21 - -55, "") + mediaCodecInfo.getAudioSampleFrequency()+JSON.getChars("", -50 - -4));
			sb.append(Base64.lastIndexOf(-66 - -46, "") + mediaCodecInfo.getAudioChannels());
		}
		
		if (!streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(""+sb.toString()+"", null, Base64.lastIndexOf(33 * 17, ""), "", 200, liveStreamTranscoder.getStreamName());
	}
	
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(this.lock)
		{
			// runIfNeeded is called while the lock is still held, so the enqueue and the
			// scheduling check happen together.
			this.pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
			this.runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame decoderFrame)
	{
		synchronized(this.lock)
		{
			this.pendingFrames.add(new TranscoderEncodeFrameHolder(decoderFrame));
			this.runIfNeeded();
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// An inactive worker reports no work even when frames are still queued.
			if (!this.active)
				return false;
			return this.pendingFrames.size() > 0;
		}
	}

	public String getName()
	{
		return this.destinationName;
	}

	public void setName(String value)
	{
		this.destinationName = value;
	}

	
	/**
	 * Returns true once the data was handed on, even when no publisher exists and nothing is
	 * written; returns false only on an exception.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean rc = false;
		try
		{
			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				// The sorter path wraps the whole packet in one fragment with type 8 and the
				// packet's absolute timecode.
				TranscoderPacketSorterHolder psh = new TranscoderPacketSorterHolder(this.sortSender, 8, packet.getAbsTimecode(), null);
				psh.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addAudioPacket(this.destinationName, psh);
			}
			else
			{						
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());	
					}
				}
			}
			
			rc = true;
			
			// Checks only the first packet that is not codec config. For codec 2 it warns when the
			// MP3 layer is below 3, and the flag is cleared for any codec.
			if (awaitingFirstPacket)
			{
				if (!FLVUtils.isAudioCodecConfig(packet))
				{
					if (FLVUtils.getAudioCodec(packet) == 2)
					{
						int mp3Layer = FLVUtils.getAudioMP3Layer(packet);
						if (mp3Layer < 3)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 57 - -26)+getContextStr()+Base64.lastIndexOf(460 / 92, "")+mp3Layer+Base64.lastIndexOf(490 / 138, ""));													
						}
					}
					awaitingFirstPacket = false;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(17 * 41, "")+getContextStr()+Base64.lastIndexOf(-52 - -47, ""), e);
		}
		
		return rc;
	}

	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet,null);
	}

	/**
	 * With no outBuffer, the packet is sent without its first 7 bytes, behind the two-byte prefix
	 * 0xaf 0x01. A 207-byte packet gives a 200-byte payload and a 202-byte message. With an
	 * outBuffer, the whole buffer is sent from offset 0 with no prefix, since the caller builds
	 * its own header. Either way, the packet must be longer than 7 bytes.
	 */
	public boolean sendAACFrame(TranscoderPacket packet,byte[] outBuffer)
	{
		boolean rc = false;
		try
		{
			if (packet.buffer != null && packet.len > 0 && packet.len > 7)
			{
				byte[] codecHeader = null;
				int offset = 0;
				int length = 0;

				if (outBuffer == null)
				{
					outBuffer = packet.buffer;
					offset = 7;
					length = (int) (packet.len - 7);
					codecHeader = new byte[2];
					codecHeader[0] = (byte)0xaf;
					codecHeader[1] = 0x01;
				}
				else
				{
					length = outBuffer.length;
				}

				// Scales the timecode by the sample rate into milliseconds. At 48000 Hz a timecode
				// of 96000 gives (960000000 + 5) / 480000 = 2000.
				long timecode = (packet.timecode * 10000L + 5L) / (this.sampleRate * 10);
				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder psh = new TranscoderPacketSorterHolder(this.sortSender, 8, timecode, null);
						if (codecHeader != null)
							psh.addFragment(codecHeader, 0, codecHeader.length);
						psh.addFragment(outBuffer, offset, length);				
						packetSorter.addAudioPacket(this.destinationName, psh);
					}
					else
					{
						synchronized (this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
								// The publisher is first told the total size (prefix plus
								// payload), then receives the prefix and payload in order.
								publisher.startAudioData(length + (codecHeader == null?0:codecHeader.length), timecode);
								if (codecHeader != null)
									publisher.addAudioDataInc(codecHeader, 0, codecHeader.length);

								publisher.addAudioDataInc(outBuffer, offset, length);
							}
						}
					}
				}
				catch (Exception e)
				{
					// A send failure is only logged here, so the method still returns true; only a
					// failure outside this block returns false.
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(63 * 33, "")+getContextStr()+Base64.lastIndexOf(69 + 38, ""), e);
				}

				rc = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.getChars("", 53 * 55)+getContextStr()+JSON.getChars("", 532 / 92), e);
		}

		return rc;
	}	

	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		return sendVorbisFrame(packet,null);
	}
	

	/**
	 * Like sendAACFrame, but the default prefix is 0x90 0x01, no bytes are skipped, and the entire
	 * buffer array is sent rather than packet.len bytes.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet,byte[] outBuffer)
	{
		boolean rc = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] codecHeader = null;
				
				if (outBuffer == null)
				{
					outBuffer = packet.buffer;
					codecHeader = new byte[2];
					codecHeader[0] = (byte)0x90;
					codecHeader[1] = 0x01;
				}

				long timecode = (packet.timecode * 10000L + 5L) / (this.sampleRate * 10);
				try
				{
					TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder psh = new TranscoderPacketSorterHolder(this.sortSender, 8, timecode, null);
						if (codecHeader != null)
							psh.addFragment(codecHeader, 0, codecHeader.length);
						psh.addFragment(outBuffer, 0, outBuffer.length);				
						packetSorter.addAudioPacket(this.destinationName, psh);
					}
					else
					{
						synchronized (this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData((int) (outBuffer.length + (codecHeader == null?0:codecHeader.length)), timecode);
								if (codecHeader != null)
									publisher.addAudioDataInc(codecHeader, 0, codecHeader.length);
								publisher.addAudioDataInc(outBuffer, 0, outBuffer.length);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(493 / 132, "")+getContextStr()+Base64.lastIndexOf(1014 / 165, ""), e);
				}
				rc = true;		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(-35 - -18, "")+getContextStr()+JSON.getChars("", -38 - 10), e);
		}
		
		return rc;
	}	

	/**
	 * Builds Vorbis codec info (id 9, the stored channels and sample rate, and privateData when
	 * present) and publishes it to the encode object, the session destination and the transcoder
	 * listeners before logging the settings. A WebM track built from that info has its first two
	 * bytes overwritten with 0x9f and 0, and is sent through sendVorbisFrame with no extra prefix.
	 * Returns true even if that send fails.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{		
		boolean rc = false;
		try
		{			
			MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
			mediaCodecInfo.setCodecId(9);
			mediaCodecInfo.setAudioChannels(channels);
			mediaCodecInfo.setAudioSampleFrequency(sampleRate);			
			if (this.privateData != null)
				mediaCodecInfo.setCodecConfig(this.privateData);

			
			long timecode = (packet.timecode * 10000L + 5L) / (sampleRate * 10);
			this.audioEncode.setCodecInfo(mediaCodecInfo);
			this.sessionDestination.updateEncodeCodecInfoAudio(timecode, mediaCodecInfo);
			this.liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(audioEncode, mediaCodecInfo);
			
			logEncoderSettings();

			byte[] outBuffer = WebMUtils.audioCodecConfigToWebMTrack(mediaCodecInfo, 0, 2);
			outBuffer[0] = (byte)0x9f;
			outBuffer[1] = 0;
			sendVorbisFrame(packet, outBuffer);
			
			rc = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(41 * 41, "")+getContextStr()+Base64.lastIndexOf(28 + 105, ""), e);
		}
		
		return rc;
	}
	
	/**
	 * Returns false when the buffer is null or no AAC frame can be decoded from it, so run keeps
	 * the config pending and tries again with the next packet.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean rc = false;
		try
		{
			if (packet.buffer != null)
			{
				AACFrame aacFrame = AACUtils.decodeFrame(packet.buffer, 0L);
				if (aacFrame != null)
				{
					// Overwrites the stored sample rate with the rate found in the frame, which
					// changes the timecode conversion for this and every later packet.
					this.sampleRate = aacFrame.getSampleRate();
					
					byte[] codecConfig = new byte[2];
					
					// map it to the customized profile value.
					int profileObjectType = aacFrame.getProfileObjectType();
					// The override applies only to object type 2. With profile parameter 1 the
					// override is 5, so type 2 is sent as type 5.
					if (profileObjectType == 2 && profileOverride > 0)
					{
						profileObjectType = profileOverride; 
					}
					aacFrame.setProfileObjectType(profileObjectType);
					
					AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
					
					MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
					mediaCodecInfo.setCodecId(10);
					mediaCodecInfo.setAudioChannels(channels);
					mediaCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
					mediaCodecInfo.setAudioObjectType(profileObjectType);
					mediaCodecInfo.setCodecConfig(codecConfig);
					
					long timecode = (packet.timecode * 10000L + 5L) / (sampleRate * 10);
					this.audioEncode.setCodecInfo(mediaCodecInfo);
					this.sessionDestination.updateEncodeCodecInfoAudio(timecode, mediaCodecInfo);
					this.liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(audioEncode, mediaCodecInfo);
					
					logEncoderSettings();
	
					// Four bytes: 0xaf, 0, then the two-byte config, sent whole through the
					// outBuffer path of sendAACFrame.
					byte[] outBuffer = new byte[2+codecConfig.length];
					outBuffer[0] = (byte)0xaf;
					outBuffer[1] = 0;
					System.arraycopy(codecConfig, 0, outBuffer, 2, codecConfig.length);
					
					sendAACFrame(packet, outBuffer);
					
					rc = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(19 * 47, "")+getContextStr()+JSON.getChars("", 23 * 31), e);
		}
		
		return rc;
	}	
	
	public void setPublishCodec(int publishCodec)
	{	
		synchronized(this.sessionDestination.getLock())
		{
			Publisher publisher = this.sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishAudioCodecId(publishCodec);
			}
		}		
	}
	
	/**
	 * Each pass takes one queued holder under the lock and does all encoding and sending outside
	 * it. It stops when the worker is inactive, the queue is empty, or cycleCount exceeds
	 * maxCycleCount; with a maximum of 100, at most 101 holders are handled before returning. On
	 * stop it clears isRunning and calls runIfNeeded under the same lock before returning, so the
	 * base class can decide again whether to schedule.
	 */
	@Override
	public void run()
	{							
		int cycleCount = 0;
		int stopLoop = 0;

		// Read once per run, and each decoder frame number is reduced modulo this total: frame 130
		// with a total of 64 gives 2.
		long decoderTotalFrames = this.sessionAudio.getDecoderTotalFrames();

		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder holder = null;
				synchronized(this.lock)
				{
					if (!this.active || cycleCount > this.maxCycleCount)
						stopLoop = 1;
					else
					{
						if (this.pendingFrames.size() > 0)
						{
							holder = this.pendingFrames.remove(0);						
							cycleCount++;								
						}
						else
							stopLoop = 1;
					}
					if (stopLoop == 1)
					{
						this.isRunning = false;
						this.runIfNeeded();
						return;
					}
				}
		
				if (holder.encoderNextFrame != null)
				{
					boolean runEncoder = true;
					if (this.disabled)
						runEncoder = false;
					if (runEncoder)
					{
						try
						{
							incFrameCount();				
							
							List<TranscoderPacket> encodedPackets = new ArrayList<TranscoderPacket>();
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, this.encoderHandle, holder.encoderNextFrame.decoderNextFrame % decoderTotalFrames, encodedPackets);
							doNativeLogging();

							for(TranscoderPacket encodePacket : encodedPackets)
							{
								// When the destination wants config, the publish codec is set and
								// a config message is built from this packet. The flag becomes the
								// negation of success, so a failed attempt keeps it set and
								// retries on the next packet, while codecs other than 9 and 10
								// just clear it. After a successful config, the same packet is
								// also sent as a frame; after a failed one it is not.
								boolean publishCodecConfig = sessionDestination.isSendPublisherCodecConfigAudio();
								if (publishCodecConfig)
								{
									this.setPublishCodec(codec);
									
									switch(codec)
									{
										case 10:
											publishCodecConfig = !this.sendAACCodecConfig(encodePacket);
											break;
										case 9:
											publishCodecConfig = !this.sendVorbisCodecConfig(encodePacket);
											break;		
										default:
											publishCodecConfig = false;
											break;
									}
									
									sessionDestination.setSendPublisherCodecConfigAudio(publishCodecConfig);
								}
								
								if (!publishCodecConfig)
								{
									switch(codec)
									{
										case 10:
											this.sendAACFrame(encodePacket);
											break;
										case 9:
											this.sendVorbisFrame(encodePacket);
											break;										
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(108 - 91, "")+this.getContextStr()+JSON.getChars("", 61 + 105), e);
						}
					}
					
					// Runs even when encoding is disabled or threw, so the decoder is always told
					// this frame is done.
					this.audioDecoderWorker.markEncoderFrameDone(holder.encoderNextFrame.decoderNextFrame);
				}

				if (holder.packet != null)
				{
					this.sendPassThroughPacket(holder.packet);
				}					
				// Called after every holder, whether it carried a decoded frame or a pass-through
				// packet.
				this.sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// Exceptions are logged and the loop keeps going with the next holder.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.getChars("", 146 / 40)+getContextStr()+JSON.getChars("", 96 - 5), e);
			}
		}
	}
	
	public boolean isPassThrough()
	{
		return this.passThrough;
	}
}
