/*
 * Decodes the video packets of one live transcoding session through a native decoder and passes
 * the decoded frames to the session's video scaler. handlePacket queues packets on the shared
 * session video object and wakes the worker; run takes them off under the shared lock, applies
 * key-frame filtering and calls processPacket outside the lock. On the first codec config packet,
 * processPacket sets up the decoder, the decoder and encoder buffers and the encoders. It then
 * feeds frame data to the decoder and polls for output, matching each output frame to its pending
 * entry by timecode. init must run first, because it binds the lock, the session video object and
 * the scaler that every later call uses.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
    
    /**
     * Source settings, shared session video state and the scaler that gets decoded frames; all
     * three are set by init and stay null until then.
     */
    private TranscoderStreamSourceVideo streamSourceVideo = null;
    private TranscoderSessionVideo sessionVideo = null;
    private TranscoderWorkerVideoScaler videoScaler = null;    

    /**
     * Cleared only by the first codec config packet that arrives while the session has at least
     * one encoder; until then, processPacket returns before any frame is decoded.
     */
    private boolean needsDecoderSetup = true;
    /**
     * Cleared by the first codec config packet whatever the encoder count, so setupEncoder runs
     * once for each encoder worker.
     */
    private boolean needsEncoderSetup = true;
    
    /**
     * Timecode and frame type of each frame handed to the decoder, keyed by composition timecode,
     * waiting for the decoder to report that frame; a repeated timecode replaces the earlier
     * entry.
     */
    private TreeMap<Long, TranscoderDecodedFrame> pendingFrames = new TreeMap<Long, TranscoderDecodedFrame>();
    /**
     * Replaced in init by the session's limit; when it is above zero and a key frame arrives with
     * this many frames still pending, the decoder is reset.
     */
    private int pendingFrameMax = 150;
    /**
     * Copy of the last config buffer the decoder accepted, 5-byte header included, replayed into
     * the decoder after a pending-frame reset.
     */
    private byte savedCodecConfig[] = null;
    
    /**
     * Length prefix size used to split H.264 and H.265 frames into NAL units; starts at 4 and is
     * replaced by the value from each parsed config record.
     */
    private int h264NalUnitLength = 4;
    private int h265NalUnitLength = 4;
    
    /**
     * Counts native decode and get-frame calls; getContextStr appends it so each log line shows
     * how far decoding had got.
     */
    private long decodeCallCount = 0;
    /**
     * One-shot flags: each lets its warning or info line be logged only once per worker.
     */
    private boolean frameRateWarningPending = true;
    private boolean maxFrameRateWarningPending = true;
    /**
     * Stays true until the decoder accepts a codec config, whether from a config packet or from
     * parameter sets found inside a frame; frames are not decoded while it is true.
     */
    private boolean decoderConfigPending = true;
    /**
     * Set when the decoder rejects a config; the next config attempt first rebuilds the decoder
     * with configureDecoder.
     */
    private boolean decoderConfigFailed = false;
    private boolean codecInfoLogPending = true;
    private boolean frameInfoLogPending = true;

    /**
     * When true, each decoded frame is followed by a get-frame request for a second output frame,
     * and the encoders are told twice the source frame rate.
     */
    private boolean deinterlaceDoubleRate = false;
    private double encoderFrameRate = 0;
    
    /**
     * Holder of the last packet given to the decoder; its packet is queued again for the second
     * frame in double-rate mode.
     */
    private TranscoderAMFPacketHolder lastPacketHolder = null;

    /**
     * Binds the worker to the session: the worker's lock is swapped for the session video lock, so
     * this worker, handlePacket callers and the session queue all synchronize on one monitor.
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
    {
        this.contextStr = liveStreamTranscoder.getContextStr();

        super.init(liveStreamTranscoder);
        // Needs transcodingSession, which super.init sets up, so these lines must come after it.
        this.pendingFrameMax = this.transcodingSession.getDecoderVideoPendingFrameMax();
        sessionVideo = this.transcodingSession.getSessionVideo();
        this.lock = sessionVideo.getLock();
        this.streamSourceVideo = streamSourceVideo;
        this.videoScaler = this.transcodingSession.getVideoScalerWorker();
        
        deinterlaceDoubleRate = streamSourceVideo.isDeinterlaceDoubleRate();
        if (deinterlaceDoubleRate)
            WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.getChars("", 29 - -33) + getContextStr() + JSON.getChars("", 9 + 122));
    }
    
    @Override
    public String getContextStr()
    {
    	// Adds the live decode call count to the base context string, so the same worker logs a
    	// different context as decoding goes on.
    	return contextStr + Base64.lastIndexOf(39 + 99, "") + decodeCallCount;
    }

    /**
     * Creates one set of encoder buffers for each encoder frame slot, then adds one buffer for
     * each configured output size, scaled from the source frame size given here. A native error on
     * set creation is logged and stops the method before any buffer is added.
     */
    public void allocateEncoderBuffers(long frameWidth, long frameHeight)
    {
        long errorCode = 0;
        try
        {
            long encoderTotalFrames = sessionVideo.getEncoderTotalFrames();
            errorCode = nativeSession.videoEncoderBufferSetsCreate(this.nativeObj, encoderTotalFrames);
            doNativeLogging();
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.getChars("", 948 / 216) + getContextStr() + Base64.lastIndexOf(53 * 3, ""), ex);
        }
        if (errorCode != 0)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(286 / 66, "") + getContextStr() + Base64.lastIndexOf(232 / 39, "") + sessionVideo.getEncoderTotalFrames());
            return;
        }

        try
        {
            // Each frame size works out its real width and height from the source size before the
            // native add call, which gets that real size plus fit mode, fourcc and scale mode.
            for(TranscoderVideoFrameSizeHolder frameSize : sessionVideo.getEncoderFrameSizes())
            {
                frameSize.calculateActualSize(frameWidth, frameHeight);
                
                TranscoderLongByReference pNextFrameIndex = new TranscoderLongByReference();
                // -1 is the "no index" value; it stays so unless the native call writes a valid
                // index.
                pNextFrameIndex.value = -1;
                
                TranscoderVideoFrameSize videoFrameSize = frameSize.getVideoFrameSize();
                try
                {
                    errorCode = nativeSession.videoEncoderBufferAdd(this.nativeObj, frameSize.getActualWidth(), frameSize.getActualHeight(), videoFrameSize.getFitMode(), videoFrameSize.getFourcc(), videoFrameSize.getScaleMode(),  pNextFrameIndex);
                    doNativeLogging();
                }
                catch (Exception ex)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(-16 - 31, "") + getContextStr() + JSON.getChars("", 122 + 18) + frameSize.toString() + JSON.getChars("", 47 * 57), ex);
                }
                // A failed add or a negative index leaves the frame size without an index and logs
                // a warning; the other sizes are still tried.
                if (errorCode != 0 || pNextFrameIndex.value < 0)
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 87 - 83) + getContextStr() + JSON.getChars("", 83 + 75) + frameSize.toString() + Base64.lastIndexOf(33 + 44, ""));
                else
                    frameSize.setFrameIndex(pNextFrameIndex.value);
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.getChars("", 63 - -45) + getContextStr() + Base64.lastIndexOf(1204 / 200, ""), ex);
        }
    }

    /**
     * Builds the native decoder in a fixed order: frame size limits, create, GPU id, decode
     * parameters, apply, optional parameter readback, initialize. A non-zero code at any step is
     * only logged, so later steps still run. addParameters is true only for the first setup; it
     * turns on the parameter dump and the codec summary log.
     */
    private final void configureDecoder(int inputCodecId, boolean addParameters)
    {
        try
        {
            long errorCode = 0;
            
            TranscoderStreamSource streamSource = liveStreamTranscoder.getTranscodingStream().getSource();
            // Frame size limits are set only when the transcoding stream has a source; otherwise
            // the decoder keeps whatever limits it has.
            if (streamSource != null)
            {
		        nativeSession.videoDecoderSetFrameSizeLimits(this.nativeObj,
		        		streamSource.getDecoderFrameSizeWidthMax(), streamSource.getDecoderFrameSizeHeightMax(),
		        		streamSource.getDecoderFrameSizeWidthMin(), streamSource.getDecoderFrameSizeHeightMin());
		        doNativeLogging();
            }

            // The decoder implementation is chosen by the transcoder for this input codec id, and
            // the source's fourcc is passed along.
            errorCode = nativeSession.videoDecoderCreate(this.nativeObj, inputCodecId, liveStreamTranscoder.getDecoderVideoImplementation(inputCodecId), streamSourceVideo.getFourcc());
            doNativeLogging();
            if (errorCode != 0)
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(76 + 117, "") + getContextStr() + Base64.lastIndexOf(25 * 45, "") + errorCode);
     
            errorCode = nativeSession.videoDecoderSetGPUID(this.nativeObj, streamSourceVideo.getGPUID());
            doNativeLogging();
            if (errorCode != 0)
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 9 * 27) + getContextStr() + Base64.lastIndexOf(299 / 57, "") + errorCode);
 
            Map<String, String> encodingParameters = streamSourceVideo.getEncodingParameters();
            // Decode parameters are set only when the source has encoding parameters and at least
            // one of them resolves to a decoder parameter.
            if (encodingParameters != null && encodingParameters.size() > 0)
            {
                List<TranscoderNativeParameterValue> paramToAdd = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encodingParameters, 0);
                if (paramToAdd != null && paramToAdd.size() > 0)
                {
                    TranscoderNativeParameterValue[] params = paramToAdd.toArray(new TranscoderNativeParameterValue[paramToAdd.size()]);
                    errorCode = nativeSession.videoDecoderSetParameterValues(this.nativeObj, params);
                    doNativeLogging();
                    if (errorCode != 0)
                        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(90 + 107, "") + getContextStr() + JSON.getChars("", 63 * 43) + errorCode);
                }
            }
            
            // Parameters set above take effect only through this apply call, which is why it comes
            // after setting them and before initialize.
            errorCode = nativeSession.videoDecoderApplyParameters(this.nativeObj);
            doNativeLogging();
            if (errorCode != 0)
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 310 / 73) + getContextStr() + Base64.lastIndexOf(442 / 65, "") + errorCode);
            
            // Reads back the current parameter values after apply and logs each one's type,
            // description, group, name and value; this is done only on first setup when the source
            // asks for parameter logging.
            if (addParameters && streamSourceVideo.isLogDecodingParameters())
            {
        		List<? extends TranscoderNativeParameterValue> paramList = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
        		if (paramList != null && paramList.size() > 0)
        		{
                    TranscoderNativeParameterValue[] params = paramList.toArray(new TranscoderNativeParameterValue[paramList.size()]);
	
	                errorCode = nativeSession.videoDecoderGetParameterValues(this.nativeObj, params);
	                doNativeLogging();
		            if (errorCode != 0)
		            	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 59 * 57) + getContextStr() + JSON.getChars("", 52 - -61) + errorCode);
		            else
		            {
		            	WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
	                    logger.info(Base64.lastIndexOf(47 * 43, "") + getContextStr() + Base64.lastIndexOf(779 / 212, ""));
                    	for(int i=0;i<params.length;i++)
                    	{
                    		TranscoderNativeParameterHolder param = (TranscoderNativeParameterHolder)params[i];
                    		logger.info(Base64.lastIndexOf(15 * 61, "") + param.dataTypeToString() + Base64.lastIndexOf(34 + 106, "") + param.getDescription());
                    		logger.info(param.getGroupName() + "" + param.getVariableName() + JSON.getChars("", 31 * 5) + param.valueToString());
                    	}
		            	
		            }
        		}
            }
                
            // Initialize comes last, after limits, GPU and parameters are in place.
            errorCode = nativeSession.videoDecoderInitialize(this.nativeObj);
            doNativeLogging();
            if (errorCode != 0)
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 91 + 122) + getContextStr() + JSON.getChars("", 471 / 97) + errorCode);
            
            // Logs the session's codec info once, on first setup, and then calls setLogStop(true)
            // on the source.
            if (addParameters)
            {
                MediaCodecInfoVideo videoInfo = this.sessionVideo.getCodecInfo();
                StringBuffer sb = new StringBuffer();
                if (videoInfo != null)
                {
                    sb.append(JSON.getChars("", 1402 / 203) + FLVUtils.videoCodecToString(videoInfo.getCodecId()) + JSON.getChars("", 827 / 213));
                    // Codec ids 7 and 12 (the ids parsed with H264Utils and H265Utils in
                    // processPacket) get named profile and level strings from H264Utils; any other
                    // codec logs the raw numbers.
                    sb.append(JSON.getChars("", 1122 / 201) + (videoInfo.getCodecId() == 7 || videoInfo.getCodecId() == 12 ? H264Utils.profileIDCToString(videoInfo.getVideoProfile()) : videoInfo.getVideoProfile() + "") + JSON.getChars("", 954 / 242));
                    sb.append(Base64.lastIndexOf(752 / 224, "") + (videoInfo.getCodecId() == 7 || videoInfo.getCodecId() == 12 ? H264Utils.levelIDCToString(videoInfo.getVideoLevel()) : videoInfo.getVideoLevel() + "") + Base64.lastIndexOf(58 - 39, ""));
                    sb.append(JSON.getChars("", 61 - 10) + videoInfo.getVideoWidth() + "" + videoInfo.getVideoHeight() + JSON.getChars("", 813 / 171));
                    sb.append(JSON.getChars("", 81 - 64) + videoInfo.getDisplayWidth() + "" + videoInfo.getDisplayHeight() + JSON.getChars("", -41 - 8));
                    sb.append(Base64.lastIndexOf(-39 - 30, "") + videoInfo.getFrameRate());
                }
                WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString(), null, JSON.getChars("", -40 - 47), "", 200, liveStreamTranscoder.getStreamName());
                streamSourceVideo.setLogStop(true);
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(102 - 11, "") + getContextStr() + JSON.getChars("", 24 + 27), ex);
        }
    }
    
    /**
     * Creates the decoder's frame buffers, one per decoder frame slot; processPacket later
     * addresses them by frame number modulo this total.
     */
    private final void createDecoderBuffers()
    {
        try
        {
            long errorCode = 0;
            long decoderTotalFrames = sessionVideo.getDecoderTotalFrames();
            errorCode = nativeSession.videoDecoderBuffersCreate(this.nativeObj, decoderTotalFrames);
            doNativeLogging();
            if (errorCode != 0)
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(-25 - 38, "") + getContextStr() + Base64.lastIndexOf(41 - 2, "") + errorCode);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(829 / 149, "") + getContextStr() + JSON.getChars("", 59 - 44), ex);
        }
    }

    /**
     * The worker has work only while active and while the session reports decoder work waiting;
     * both are read under the shared lock so they agree with the queue.
     */
    @Override
    protected boolean isWorkWaiting()
    {
        synchronized(lock)
        {
            if (!active)
                return false;
            
            if (!sessionVideo.isDecoderWorkWaiting())
                return false;
            
            return true;
        }
    }

    /**
     * Wraps the packet, appends it to the session queue and starts the worker if it is not already
     * running, all under the shared lock so run sees a consistent queue.
     */
    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
        synchronized(lock)
        {
            TranscoderAMFPacketHolder packetHolder = new TranscoderAMFPacketHolder(packet);
            sessionVideo.addPacket(packetHolder);
            runIfNeeded();
        }
    }
    
    /**
     * Advances the session's decoder frame counter and may restart the worker, because run exits
     * when no next frame is free.
     */
    public void incDecoderCurrentFrame()
    {
        synchronized(lock)
        {
            sessionVideo.incDecoderCurrentFrame();
            runIfNeeded();
        }
    }
    
    /**
     * Worker loop. Each pass decides under the lock whether to exit, take a packet or only poll
     * the decoder, then calls processPacket outside the lock so slow native calls do not block
     * handlePacket. When a packet is still being decoded, no packet is taken, and processPacket
     * runs with a null holder just to poll for output.
     */
    @Override
    public void run()
    {
        int packetsProcessed = 0;
        long decoderNextFrame = -1;
        
        while(true)
        {
            try
            {
                boolean exitCheck = false;
                // without a new packet the decoder is still polled for pending frames
                boolean processPacketCheck = true;
                TranscoderAMFPacketHolder packetHolder = null;
                
                synchronized(lock)
                {
                    // Exits when the worker is stopped or when the session has no free decoder
                    // frame slot (a negative next frame).
                    if (!active)
                    	exitCheck = true;
                    else
                    {
	                    decoderNextFrame = sessionVideo.getDecoderNextFrame();
	                    if (decoderNextFrame < 0)
	                    	exitCheck = true;
	                    else
	                    {
	                        // A double-rate request at the head of the queue may be taken while
	                        // the previous packet is still in process, since it only fetches a
	                        // frame and sends no new data.
	                        boolean isDoubleRateFrame = false;
	                        if (deinterlaceDoubleRate)	// for de-interlaced double frame rate the next frame comes from the same packet
	                        {
	                        	TranscoderAMFPacketHolder packetHolderPeek = sessionVideo.peekPacket();
	                        	if (packetHolderPeek != null)
	                        		isDoubleRateFrame = packetHolderPeek.isDoubleRateGetFrame;
	                        }
	                        
	                    	// take the next packet unless the previous one is still being decoded
	                    	if (isDoubleRateFrame || !sessionVideo.isPacketInProcess())
	                       	{
	                            // An empty queue ends the worker, but only when a packet could
	                            // have been taken; while a packet is in process the loop keeps
	                            // polling instead.
	                            packetHolder = sessionVideo.popPacket();
	                       		if (packetHolder == null)
	                            	exitCheck = true;
	                    		else
	                    		{
			                        AMFPacket packet = packetHolder.packet;
	                                
	                                // Codec config packets and double-rate requests skip the
	                                // filters below, so config always reaches processPacket.
	                                if (packet != null && !FLVUtils.isVideoCodecConfig(packet))
	                                {
	                                    boolean isKeyFrame = false;
	                                    boolean isLastDecodeKeyFrame = sessionVideo.isLastDecodeKeyFrame();
	                                    if (!packetHolder.isDoubleRateGetFrame)
	                                        isKeyFrame = FLVUtils.isVideoKeyFrame(packet);

	                                    int decoderFilter = sessionVideo.getDecoderFilter();
	                                    // Filter 255 drops every frame. Filter 1 drops a non-key
	                                    // frame unless the frame decoded just before it was a key
	                                    // frame. For K, P1, P2: K is decoded, P1 is decoded
	                                    // because the last decoded frame was K and then clears
	                                    // that state, and P2 is dropped.
	                                    if (decoderFilter == 255 || (decoderFilter == 1 && !isKeyFrame && !isLastDecodeKeyFrame))
	                                        processPacketCheck = false;
	                                    else if (sessionVideo.isWaitForKeyFrame())
	                                    {
	                                        if (isKeyFrame)
	                                            sessionVideo.setWaitForKeyFrame(false);
	                                        else
	                                        	processPacketCheck = false;
	                                    }
	                                }
	                    		}
	                       	}
	                        
	                        if (!exitCheck && processPacketCheck)
	                            packetsProcessed++;
                        }
                    }
                    
                    // Clears isRunning and calls runIfNeeded inside the lock, so work queued after
                    // the decision to exit starts the worker again instead of being left behind.
                    if (exitCheck)
                    {
                        isRunning = false;
                        runIfNeeded();
                        return;
                    }
                }
                
                // A dropped packet is not processed, and the decoder is not polled on that pass.
                if (processPacketCheck)
                	processPacket(packetHolder, decoderNextFrame);
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(119 - 88, "") + getContextStr() + Base64.lastIndexOf(87 + 100, ""), ex);
            }
        }
    }
    
    /**
     * Finds a fallback frame rate in two steps: the RTP video track info, parsed as a double (a
     * parse failure is ignored), then the framerate in the first packet the metadata provider
     * emits for a stream start at the later of the audio and video timecodes. Returns 0 when there
     * is no stream or neither source gives a positive rate.
     */
    private final double getStreamFrameRate()
    {
        double frameRate = 0;
        
        IMediaStream stream = liveStreamTranscoder.getStream();
        if (stream != null)
        {
            // get frame rate from RTPStream
            if (frameRate <= 0)
            {
                RTPStream rtpStream = stream.getRTPStream();
                if (rtpStream != null)
                {
                    RTPTrack videoTrack = rtpStream.getVideoTrack();
                    if (videoTrack != null)
                    {
                        String frameRateStr = videoTrack.getTrackInfo(JSON.getChars("", 63 * 39));
                        if (frameRateStr != null)
                        {
                            try
                            {
                                frameRate = Double.parseDouble(frameRateStr);
                            }
                            catch (Exception ex)
                            {}
                        }
                    }
                }
            }

            // get frame rate from meta data
            if (frameRate <= 0)
            {
                IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
                if (metaDataProvider != null)
                {
                    // The metadata provider fills the list as if the stream were starting now;
                    // only its first packet is read.
                    long timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
                    List<AMFPacket> packetList = new ArrayList<AMFPacket>();
                    metaDataProvider.onStreamStart(packetList, timecode);
                    if (packetList.size() > 0)
                    {
                        OnMetadataBasic metaData = FLVUtils.getOnMetadataData(packetList.get(0));
                        if (metaData != null)
                        	frameRate = metaData.framerate;
                    }
                }
            }
        }
        return frameRate;
    }

    /**
     * Handles one queue step. A real packet is routed to pass-through encoders, parsed for codec
     * config and, once setup is complete, given to the decoder. A null holder skips straight to
     * polling. A double-rate request only fetches the next frame from the current slot.
     */
    private final void processPacket(TranscoderAMFPacketHolder packetHolder, long decoderNextFrame)
    {
        AMFPacket packet = null;
        boolean isDoubleRateGetFrame = false;
        if (packetHolder != null)
        {
            packet = packetHolder.packet;
            isDoubleRateGetFrame = packetHolder.isDoubleRateGetFrame;
        }
        
        try
        {
            long errorCode = 0;
            long decoderTotalFrames = sessionVideo.getDecoderTotalFrames();
            
            // a double frame rate request only fetches the next frame
            if (!isDoubleRateGetFrame && packet != null)
            {
                // return if packet is not video
                if (packet.getType() != 9)
                    return;
    
                // pass-thru video if needed
                boolean decodeVideo = true;
                // Each pass-through encoder gets the raw packet. If every encoder is pass-through,
                // the frame counts as sent, all encoder frames are marked done and decoding is
                // skipped later on; codec config is still parsed so setup state stays current.
                if (sessionVideo.getPassThroughCount() > 0)
                {
                    int nonPassThroughCount = 0;
                    Iterator iterator = transcodingSession.getVideoEncoderWorkers().iterator();
                    while (iterator.hasNext())
                    {
                        TranscoderWorkerVideoEncoder videoEncoder = (TranscoderWorkerVideoEncoder)iterator.next();
                        if (videoEncoder.isPassThrough())
                            videoEncoder.addPassThroughPacket(packet);
                        else
                            nonPassThroughCount++;
                    }
                    
                    if (nonPassThroughCount == 0)
                    {
                        decodeVideo = false;
                        sessionVideo.incDecoderSentFrames();
                        sessionVideo.markEncoderAllFramesDone();
                    }
                }
    
                // get packet info
                boolean packetIsCodecConfig = FLVUtils.isVideoCodecConfig(packet);
                boolean packetIsKeyFrame = FLVUtils.isVideoKeyFrame(packet);
    
                // Config packets leave the last-key-frame state alone, so the decoder filter in
                // run judges frames only against earlier frames.
                if (!packetIsCodecConfig)
                	this.sessionVideo.setLastDecodeKeyFrame(packetIsKeyFrame);
    
                // get packet data
                byte[] buffer = packet.getData();
                int bufferUsed = packet.getSize();
                // A packet of 5 bytes or fewer has only the FLV video header and no payload, so
                // there is nothing to decode.
                if (bufferUsed <= 5)
                    return;
    
                // get timecode and frame type
                long packetTimecode = packet.getAbsTimecode();
                long videoTCOffset  = FLVUtils.getVideoTimecodeOffset(packet);
                
                // The first payload byte carries both frame type and codec id. The frame timecode
                // adds the composition offset to the absolute timecode, e.g. 1000 + 66 = 1066, and
                // this value keys pendingFrames and is passed to the decoder.
                long frameType = FLVUtils.getFrameType(buffer[0]);
                int codecId = FLVUtils.getVideoCodec(buffer[0]);
                long frameTimecode = packetTimecode + videoTCOffset;
    
                // Config packets are parsed per codec into a shared MediaCodecInfoVideo, published
                // to the session and the transcoder, and their display size and frame rate drive
                // the first setup. An unknown codec id or a failed parse leaves the codec info
                // null, the size at 0 and the frame rate at 0.
                if (packetIsCodecConfig)
                {
                    int displayWidth = 0;
                    int displayHeight = 0;
                    double frameRate = 0;
                    MediaCodecInfoVideo codecInfoVideo = null;

                    switch (codecId)
                    {
                        case 7:
                            // Parses the AVC configuration record that starts right after the
                            // 5-byte header; on success its NAL length prefix size replaces
                            // h264NalUnitLength for later frame parsing.
                            H264CodecConfigInfo configInfoH264 = H264Utils.decodeAVCC(buffer, 5);
                            if (configInfoH264 != null)
                            {
                                sessionVideo.setDecoderConfigInfo(configInfoH264);
                                
                                codecInfoVideo = new MediaCodecInfoVideo();
                                // strip off the 5 byte FLV video header
                                byte[] videoConfig = new byte[buffer.length - 5];
                                System.arraycopy(buffer, 5, videoConfig, 0, videoConfig.length);
                                codecInfoVideo.setCodecId(codecId);
                                codecInfoVideo.setVideoLevel(configInfoH264.levelIDC);
                                codecInfoVideo.setVideoProfile(configInfoH264.profileIDC);
                                codecInfoVideo.setVideoWidth(configInfoH264.width);
                                codecInfoVideo.setVideoHeight(configInfoH264.height);
                                codecInfoVideo.setDisplayWidth(configInfoH264.displayWidth);
                                codecInfoVideo.setDisplayHeight(configInfoH264.displayHeight);
                                codecInfoVideo.setFrameRate(configInfoH264.frameRate);
                                codecInfoVideo.setCodecConfig(videoConfig);
                                this.h264NalUnitLength = configInfoH264.getNALUnitLen();
                                
                                displayWidth = configInfoH264.displayWidth;
                                displayHeight = configInfoH264.displayHeight;
                                frameRate = configInfoH264.frameRate;
                                
                                sessionVideo.setCodecInfo(codecInfoVideo);
                                liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfoVideo);
                            }
                            break;
                        case 12:
                            // Same as the H.264 case but for an HEVC configuration record; its NAL
                            // length prefix size goes to h265NalUnitLength.
                            H265CodecConfigInfo configInfoH265 = H265Utils.decodeHVCC(buffer, 5, buffer.length - 5);
                            if (configInfoH265 != null)
                            {
                                this.sessionVideo.setDecoderConfigInfo(configInfoH265);
                                
                                codecInfoVideo = new MediaCodecInfoVideo();
                                // strip off the 5 byte FLV video header
                                byte[] videoConfig = new byte[buffer.length - 5];
                                System.arraycopy(buffer, 5, videoConfig, 0, videoConfig.length);
                                codecInfoVideo.setCodecId(codecId);
                                codecInfoVideo.setVideoLevel(configInfoH265.getLevel());
                                codecInfoVideo.setVideoProfile(configInfoH265.getProfile());
                                codecInfoVideo.setVideoWidth(configInfoH265.getFrameWidth());
                                codecInfoVideo.setVideoHeight(configInfoH265.getFrameHeight());
                                codecInfoVideo.setDisplayWidth(configInfoH265.getDisplayWidth());
                                codecInfoVideo.setDisplayHeight(configInfoH265.getDisplayHeight());
                                codecInfoVideo.setFrameRate(configInfoH265.getFrameRate());
                                codecInfoVideo.setCodecConfig(videoConfig);
                                this.h265NalUnitLength = configInfoH265.getNALUnitLen();
                                
                                displayWidth = configInfoH265.getDisplayWidth();
                                displayHeight = configInfoH265.getDisplayHeight();
                                frameRate = configInfoH265.getFrameRate();

                                sessionVideo.setCodecInfo(codecInfoVideo);
                                liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfoVideo);
                            }
                            break;
                        case 10:
                            // MPEG-4 config bytes carry no NAL length, so only the codec info is
                            // set here.
                            MPEG4CodecConfigInfo configInfoMP4 = MPEG4Utils.decodeConfigBytes(buffer, 5, buffer.length - 5);
                            if (configInfoMP4 != null)
                            {
                                this.sessionVideo.setDecoderConfigInfo(configInfoMP4);
                                
                                codecInfoVideo = new MediaCodecInfoVideo();
                                // strip off the 5 byte FLV video header
                                byte[] videoConfig = new byte[buffer.length - 5];
                                System.arraycopy(buffer, 5, videoConfig, 0, videoConfig.length);
                                codecInfoVideo.setCodecId(codecId);
                                codecInfoVideo.setVideoLevel(configInfoMP4.level);
                                codecInfoVideo.setVideoProfile(configInfoMP4.profile);
                                codecInfoVideo.setVideoWidth(configInfoMP4.frameWidth);
                                codecInfoVideo.setVideoHeight(configInfoMP4.frameHeight);
                                codecInfoVideo.setDisplayWidth(configInfoMP4.displayWidth);
                                codecInfoVideo.setDisplayHeight(configInfoMP4.displayHeight);
                                codecInfoVideo.setFrameRate(configInfoMP4.frameRate);
                                codecInfoVideo.setCodecConfig(videoConfig);

                                displayWidth = configInfoMP4.displayWidth;
                                displayHeight = configInfoMP4.displayHeight;
                                frameRate = configInfoMP4.frameRate;
                                
                                sessionVideo.setCodecInfo(codecInfoVideo);
                                liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfoVideo);
                            }
                            break;
                        case 11:
                            // MPEG-2 config bytes are handled the same way as MPEG-4.
                            MPEG2CodecConfigInfo configInfoMP2 = MPEG2Utils.decodeConfigBytes(buffer, 5, buffer.length - 5);
                            if (configInfoMP2 != null)
                            {
                                this.sessionVideo.setDecoderConfigInfo(configInfoMP2);
                                
                                codecInfoVideo = new MediaCodecInfoVideo();
                                // strip off the 5 byte FLV video header
                                byte[] videoConfig = new byte[buffer.length - 5];
                                System.arraycopy(buffer, 5, videoConfig, 0, videoConfig.length);
                                codecInfoVideo.setCodecId(codecId);
                                codecInfoVideo.setVideoLevel(configInfoMP2.level);
                                codecInfoVideo.setVideoProfile(configInfoMP2.profile);
                                codecInfoVideo.setVideoWidth(configInfoMP2.frameWidth);
                                codecInfoVideo.setVideoHeight(configInfoMP2.frameHeight);
                                codecInfoVideo.setDisplayWidth(configInfoMP2.displayWidth);
                                codecInfoVideo.setDisplayHeight(configInfoMP2.displayHeight);
                                codecInfoVideo.setFrameRate(configInfoMP2.frameRate);
                                codecInfoVideo.setCodecConfig(videoConfig);

                                displayWidth = configInfoMP2.displayWidth;
                                displayHeight = configInfoMP2.displayHeight;
                                frameRate = configInfoMP2.frameRate;
                                
                                sessionVideo.setCodecInfo(codecInfoVideo);
                                liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfoVideo);
                            }
                            break;
                    }
                    
                    // Logs the first parsed codec info, or an empty value when parsing failed.
                    if (this.codecInfoLogPending)
                    {
                        WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.getChars("", 19 * 37) + getContextStr() + Base64.lastIndexOf(152 / 32, "") + (codecInfoVideo == null ? "":codecInfoVideo.toString()));
                        this.codecInfoLogPending = false;
                    }

                    // use default frame rate if we didn't get it from the video
                    if (frameRate <= 0) {
                        double streamFrameRate = getStreamFrameRate();
                        if (streamFrameRate > 0)
                            frameRate = streamFrameRate;
                    }
                    // Last fallback is the transcoder's default rate, with one warning. For
                    // example, config 0, RTP 0, metadata 0 and default 30 gives 30.
                    if (frameRate <= 0)
                    {
                        frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
                        if (this.frameRateWarningPending) {
                            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 28 - 17) + getContextStr() + JSON.getChars("", 25 * 29) + frameRate);
                            this.frameRateWarningPending = false;
                        }
                    }

                    // fall back to default frame rate if source frame rate is over maximum allowed
                    double maxSourceStreamFrameRate = this.liveStreamTranscoder.getSourceStreamMaxFrameRate();
                    // A positive maximum caps the rate by replacing any higher rate with the
                    // default rather than the maximum: with maximum 60 and a 120 fps source, the
                    // default is used.
                    if (maxSourceStreamFrameRate > 0 && frameRate > this.liveStreamTranscoder.getSourceStreamMaxFrameRate())
                    {
                    	frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
                        if (this.maxFrameRateWarningPending) {
                        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 45 * 63) + getContextStr() + Base64.lastIndexOf(3 * 15, "") + maxSourceStreamFrameRate + Base64.lastIndexOf(-46 - 23, "") + frameRate);
                            this.maxFrameRateWarningPending = false;
                        }
                    }
                    
                    // setup decoder if there are encoders and it hasn't been setup
                    if (sessionVideo.getEncoderCount() > 0 && needsDecoderSetup)
                    {
                        // setup decoder
                        configureDecoder(codecId, true);
                        
                        // create buffers
                        createDecoderBuffers();
                        
                        // create encoder buffers here
                        if (displayWidth > 0 && displayHeight > 0)
                            allocateEncoderBuffers(displayWidth, displayHeight);
                        
                        needsDecoderSetup = false;
                    }

                    // setup encoders once
                    if (needsEncoderSetup)
                    {
                    	// Encoders get the rate after any doubling, e.g. 29.97 becomes 59.94 when
                    	// de-interlacing at double rate.
                    	encoderFrameRate = frameRate * (deinterlaceDoubleRate ? 2.0 : 1.0);
                    	Iterator iterator = this.transcodingSession.getVideoEncoderWorkers().iterator();
                        while (iterator.hasNext())
                        {
                            TranscoderWorkerVideoEncoder videoEncoder = (TranscoderWorkerVideoEncoder)iterator.next();
                            videoEncoder.setSourceVideoParams(displayWidth, displayHeight, encoderFrameRate);
                            videoEncoder.setupEncoder();
                        }
                        
                        needsEncoderSetup = false;
                    }
                }
                
                // configure decoder with packet data if needed
                if ((packetIsCodecConfig || decoderConfigPending) && sessionVideo.getEncoderCount() > 0)
                {
                    byte[] configBuffer = null;
                    
                    if (packetIsCodecConfig)
                    {
                        configBuffer = buffer;
                    }
                    else
                    {
                        byte[] configData = null;
                        switch(codecId)
                        {
                        	case 7:
                                // H.264 needs both SPS and PPS, and H.265 needs VPS, SPS and PPS,
                                // before a record is rebuilt; otherwise configData stays null and
                                // the frame is not used as config.
                                RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(buffer, 5, bufferUsed-5, this.h264NalUnitLength);
                                if (configInfo != null && configInfo.sps != null && configInfo.ppss != null)
                                    configData = H264Utils.codecConfigInfoToAVCC(configInfo);
                                break;
                            case 12:
                                RTPPacketCodecConfigInfo configInfoH265 = H265Utils.extractCodecConfigFromFrame(buffer, 5, bufferUsed-5, this.h265NalUnitLength);
                                if (configInfoH265 != null && configInfoH265.vps != null && configInfoH265.sps != null && configInfoH265.ppss != null)
                                    configData = H265Utils.codecConfigInfoToHVCC(configInfoH265);
                                break;
                            case 10:
                                // MPEG-4 and MPEG-2 search a copy of the payload without its
                                // header for config bytes.
                                byte[] tmpFrameMP4 = new byte[bufferUsed-5];
                                System.arraycopy(buffer, 5, tmpFrameMP4, 0, tmpFrameMP4.length);
                                configData = MPEG4Utils.extractCodecBytes(tmpFrameMP4);
                                break;
                            case 11:
                                byte[] tmpFrameMP2 = new byte[bufferUsed-5];
                                System.arraycopy(buffer, 5, tmpFrameMP2, 0, tmpFrameMP2.length);
                                configData = MPEG2Utils.extractCodecBytes(tmpFrameMP2);
                                break;
                        }
                        
                        if (configData != null)
                        {
                            // Leaves 5 bytes in front of the extracted data so it has the same
                            // layout as a config packet: 40 bytes of config make a 45-byte buffer
                            // decoded from offset 5 with length 40.
                            configBuffer = new byte[configData.length + 5];
                            System.arraycopy(configData, 0, configBuffer, 5, configData.length);
                            WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf(32 + 101, "") + getContextStr() + JSON.getChars("", 29 * 35));
                        }
                    }

                    if (configBuffer != null && configBuffer.length > 5)
                    {
                        // After a rejected config the decoder is rebuilt, without logging, before
                        // the next attempt.
                        if (decoderConfigFailed)
                           configureDecoder(codecId, false);
                           
                        errorCode = nativeSession.videoDecoderDecodeCodecConfig(this.nativeObj, configBuffer, 5L, configBuffer.length - 5);
            			doNativeLogging();
                        if (errorCode != 0)
                        {
                        	// The warning's hex dump is capped at 256 payload bytes.
                        	int bytesToOut = Math.min(256, configBuffer.length-5);
                            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 35 * 15) + getContextStr() + Base64.lastIndexOf(70 - 68, "") + errorCode + "" + bytesToOut + "" + (configBuffer.length-5) + Base64.lastIndexOf(301 / 72, "") + BufferUtils.encodeHexString(configBuffer, 5, bytesToOut));
                            decoderConfigFailed = true;
                        }
                        else
                        {
                        	decoderConfigFailed = false;
                    		if (configBuffer != null && configBuffer.length > 5)
                    		{
                    			// Keeps a full copy, header included, so the reset path can replay
                    			// it with the same offset 5.
                    			savedCodecConfig = new byte[configBuffer.length];
                        	    System.arraycopy(configBuffer, 0, savedCodecConfig, 0, savedCodecConfig.length);
                    		}
                            decoderConfigPending = false;
                        }
                    }
                }

                // Nothing reaches the decoder until decoding is on, both setups are done and a
                // config has been accepted; config packets themselves are never added as frames.
                if (!decodeVideo || packetIsCodecConfig || this.needsDecoderSetup || this.needsEncoderSetup || this.decoderConfigPending)
                    return;
                
                // Resets on a key frame only, so the new decoder starts from a frame it can
                // decode. With a limit of 150 and 150 frames pending when a key frame arrives, the
                // pending frames are dropped, the decoder is rebuilt and the saved config is
                // replayed.
                if (pendingFrameMax > 0 && packetIsKeyFrame && pendingFrames.size() >= pendingFrameMax)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(98 - 5, "") + getContextStr() + JSON.getChars("", 111 - 58) + pendingFrames.size() + JSON.getChars("", 248 / 61) + pendingFrameMax + JSON.getChars("", 122 + 84));
                    pendingFrames.clear();
                    configureDecoder(codecId, false);
                    if (savedCodecConfig != null)
                    {
                        errorCode = nativeSession.videoDecoderDecodeCodecConfig(this.nativeObj, savedCodecConfig, 5L, savedCodecConfig.length - 5);
                		doNativeLogging();
                        if (errorCode != 0)
                            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 37 * 13) + getContextStr() + JSON.getChars("", 124 + 114) + errorCode);
                    }
                }
                
                // Session listeners are told before and after the frame is added, using the same
                // frameCount, which goes up only after both calls.
                sessionVideo.notifyOnBeforeDecodeFrame(this.streamSourceVideo, this.frameCount);
                
                // pass data to decoder
                TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
                decodedFrame.timecode = frameTimecode;
                decodedFrame.frameType = frameType;
                
                // handle sei data if enabled
                TranscoderVideoFrameInfo frameInfo = null;
                // SEI NAL units are collected only for codec ids 7 and 12 when the transcoder asks
                // for them; one frame info object is created lazily and shared with any extra data
                // below.
                if ((codecId == 7 || codecId == 12) && this.liveStreamTranscoder.isExtractSEIDataFromDecodedStream())
                {
                    List<byte[]> seiData = new ArrayList<byte[]>();
                    switch(codecId)
                    {
                        case 7: H264Utils.getSEINALUnits(buffer, 5, bufferUsed-5, seiData, h264NalUnitLength); break;
                        case 12: H265Utils.getSEINALUnits(buffer, 5, bufferUsed-5, seiData, h265NalUnitLength); break;
                    }
                    if (seiData.size() > 0)
                    {
                        if (frameInfo == null)
                            frameInfo = new TranscoderVideoFrameInfo(decodedFrame);
                        frameInfo.setSEINALUnits(seiData);
                    }
                }
                
                // handle extra data if present
                if (packet.isExtraData())
                {
                	Map<String, Object> extraData = packet.extraDataClone();
                    if (extraData != null)
                    {
                        if (frameInfo == null)
                            frameInfo = new TranscoderVideoFrameInfo(decodedFrame);
                        frameInfo.setExtraData(extraData);
                    }
                }
                
                // Frame info is stored under the same timecode used for pendingFrames, so it can
                // be found again for the decoded frame, and trimFrameInfo is called after each
                // insert.
                if (frameInfo != null)
                {
                    streamSourceVideo.putFrameInfo(frameTimecode, frameInfo);
                    streamSourceVideo.trimFrameInfo();
                }

                // save data to determine if frame should be used
                this.pendingFrames.put(new Long(frameTimecode), decodedFrame);

                if (frameInfoLogPending)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf(-59 - -47, "") + getContextStr() + Base64.lastIndexOf(25 - -15, "") + bufferUsed + JSON.getChars("", -49 - 17) + frameTimecode + JSON.getChars("", 105 / 34) + frameType);
                    this.frameInfoLogPending = false;
                }
                
                // decode frame
                nativeSession.videoDecoderAddFrame(this.nativeObj, buffer, 5L, bufferUsed - 5, frameTimecode, frameType);
            	doNativeLogging();
                this.sessionVideo.setPacketInProcess(true);
                
                sessionVideo.notifyOnAfterDecodeFrame(this.streamSourceVideo, this.frameCount);
                
                frameCount++;    
                
            	lastPacketHolder = packetHolder;
            }

            // Out-parameters for the native calls: a bit set of decode status and the timecode of
            // any frame that is ready.
            final TranscoderLongByReference pBufferErrorCode = new TranscoderLongByReference();
            final TranscoderLongByReference pNextFrame = new TranscoderLongByReference();
            
            // Polls the decoder up to 100 times for this frame slot. Running out of calls, a stop
            // or a native error clears the in-process mark and returns; leaving after a frame is
            // output keeps the mark, so run keeps polling with null holders.
            if (!isDoubleRateGetFrame)
            {
                boolean exitCheck = false;
                int loopCount = 0;
                while(!exitCheck)
                {
                    // check if stopped
                    if (!isActive())
                    {
                        this.sessionVideo.setPacketInProcess(false);
                        return;
                    }
                     
                    // fail on too much
                    loopCount++;
                    if (loopCount > 100)
                    {
                        WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.getChars("", -51 - 25) + getContextStr() + Base64.lastIndexOf(38 - 14, ""));
                        this.sessionVideo.setPacketInProcess(false);
                        return;
                    }
                    
                    // try to get frame from decoder
                    pBufferErrorCode.value = 0;
                    pNextFrame.value = -1;
                    
                    // The slot is the next frame number modulo the buffer count, e.g. frame 17
                    // with 8 buffers uses slot 1.
                    errorCode = nativeSession.videoDecoderDecode(this.nativeObj, decoderNextFrame%decoderTotalFrames, pBufferErrorCode, pNextFrame);
                    doNativeLogging();
                    decodeCallCount++;
                    
                    if (errorCode != 0)
                    {
                        this.sessionVideo.setPacketInProcess(false);
                        return;
                    }
                    
                    TranscoderDecodedFrame decodedFrame = null;
                    // Either the 0x1 or the 0x40 status bit ends polling and frees the queue for
                    // the next packet.
                    if ((pBufferErrorCode.value & 1) == 1 || (pBufferErrorCode.value & 64) == 64 )
                    {
                        exitCheck = true;
                        this.sessionVideo.setPacketInProcess(false);
                    }
                    
                    // When both 0x2 and 0x4 are set a frame is ready and pNextFrame holds its
                    // timecode. Polling stops after the ready frame is handled.
                    if ((pBufferErrorCode.value & 2) == 2 && (pBufferErrorCode.value & 4) == 4)
                    {
                        exitCheck = true;
                        
                        if (pNextFrame.value != -1)
                        {
                            // drop pending frame data older than the decoded frame
                            Long timestamp = new Long(pNextFrame.value);
                            // headMap is a live view of entries strictly below the timecode, so
                            // clearing it removes them from pendingFrames: with pending 1000, 1033
                            // and 1066 and output 1033, 1000 is dropped, 1033 is taken and 1066
                            // waits.
                            SortedMap<Long, TranscoderDecodedFrame> lowerFrames = pendingFrames.headMap(timestamp);
                            if (!lowerFrames.isEmpty())
                                lowerFrames.clear();
                            decodedFrame = pendingFrames.remove(timestamp);
                        }
                        
                        boolean decoderStatus = (pBufferErrorCode.value & 8) == 8;
                        // A frame is counted and sent to the scaler only when it matched a pending
                        // entry; it is tagged with its decoder frame number so the scaler knows
                        // which slot holds it.
                        synchronized(lock)
                        {
                            if (decodedFrame != null)
                            {
                                sessionVideo.incDecoderSentFrames();
                                if (this.videoScaler != null)
                                {
                                    decodedFrame.decoderNextFrame = decoderNextFrame;
                                    this.videoScaler.addDecodedFrame(decodedFrame);
                                }
                            }
                        }
                        
                        // add second packet if configured for double frame rate output
                        if (decodedFrame != null && lastPacketHolder != null && deinterlaceDoubleRate)
                        {
                        	TranscoderAMFPacketHolder doubleRateHolder = new TranscoderAMFPacketHolder(lastPacketHolder.packet);
                        	doubleRateHolder.isDoubleRateGetFrame = true;
                            sessionVideo.addPacket(doubleRateHolder, 0);
                        }
                    }
                }
            }
            else
            {
                // Double-rate request: no data is added; the frame in the current slot is fetched
                // and sent on with the timecode the decoder reports.
                pBufferErrorCode.value = 0;
                pNextFrame.value = -1;
                
                nativeSession.videoDecoderGetFrame(this.nativeObj, decoderNextFrame%decoderTotalFrames, pNextFrame);
                doNativeLogging();
                decodeCallCount++;
                
                TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
                decodedFrame.frameType = 2L;
                decodedFrame.timecode = pNextFrame.value;
                
                synchronized(lock)
                {
                    if (decodedFrame != null)
                    {
                        sessionVideo.incDecoderSentFrames();
                        if (this.videoScaler != null)
                        {
                            decodedFrame.decoderNextFrame = decoderNextFrame;
                            this.videoScaler.addDecodedFrame(decodedFrame);
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.getChars("", 49 * 63) + getContextStr() + Base64.lastIndexOf(1441 / 214, ""), ex);
        }
    }
    
}
