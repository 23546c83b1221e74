/*
 * Moves each decoded video frame into the encoder buffers and then hands it to the video encoder
 * workers. run() waits until sessionVideo has both a free encoder frame and a queued decoded
 * frame. It then applies pending source and per-destination overlays, destination rects and
 * padding to the native buffers. The transfer runs either as one native call or split across
 * ParallelRunner tasks on the vhost handler thread pool, one per true encode. Frame grabs are then
 * read, and the frame is passed to every non-pass-through encoder under the session video lock.
 * countLock only counts finished runners.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transcoder Worker Video Scaler 
 * 
 * Transfers decoded video frames into the encoder buffers, applies overlays, destination rects and padding, serves frame grabs and hands the frames to the video encoders.
 *
 */
public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
    /**
     * Source video instance.
     */
    private TranscoderStreamSourceVideo sourceVideo = null;

    /**
     * Session video state
     */
    private TranscoderSessionVideo sessionVideo = null;

    /**
     * Capture decoder worker thread
     */
    private TranscoderWorkerVideoDecoder videoDecoderWorker = null;

    /**
     * Capture encoder worker thread for all objects
     */
    private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
    
    /**
     * Count of true video encodes
     */
    private int trueEncodeCount = 0;
    
    /**
     * Global switch on/off the multithread scaler. 
     */
    private boolean multiThreadScaler = true;

    /**
     * Thread pool instance
     */
    private ThreadPool threadPool = null;
    
    /**
     * Guarded by countLock. run() sets it to the runner count, each runner decrements it and
     * notifies, and run() waits until it reaches zero.
     */
    private Object countLock = new Object();
    private int pendingRunners = 0;
    
    /**
     * Stays null unless init saw multiThreadScaler set and more than one true encode; run() then
     * uses the single-call transfer.
     */
    private ParallelRunner[] parallelRunners = null;
    
    class ParallelRunner implements Runnable
    {
    	/**
    	 * Passed to the native transfer so each runner makes its own indexed call.
    	 */
    	int runnerIndex = -1;
    	
    	public ParallelRunner(int runnerIndex)
    	{
    		this.runnerIndex = runnerIndex;
    	}
    	
    	/**
    	 * run() sets both fields before each dispatch. The runners are reused, and run() waits for
    	 * all of them to finish before overwriting these fields for the next frame.
    	 */
    	TranscoderDecodedFrame decodedFrame = null;
    	long encoderFrame = 0L;
    	
		@Override
		public void run() 
		{
			try {
				// Frame numbers keep growing and are mapped onto buffer slots by modulo. For
				// example, decoderNextFrame 10 with 4 decoder frames gives slot 2.
				nativeSession.videoDecoderTransferFrameSingle(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderFrame % sessionVideo.getEncoderTotalFrames(), runnerIndex);
				doNativeLogging();					
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).error(JSON.getChars("", 28 + 37) + getContextStr() + (Base64.lastIndexOf(11 + 56, "")), e);
			}			
			
			// The decrement sits outside the try, so a runner that throws still counts down.
			// Otherwise run() would wait forever.
			synchronized(countLock){
				pendingRunners--;
				countLock.notify();
			}			
		}
    	
    }
    
    /**
     * Initialize the scaler instance for source video
     * @param liveStreamTranscoder - LiveStreamTranscoder instance
     * @param sourceVideo - TranscoderStreamSourceVideo video instance
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
    {
    	this.contextStr = liveStreamTranscoder.getContextStr();
    	super.init(liveStreamTranscoder);
    	
    	sessionVideo = transcodingSession.getSessionVideo();    	
    	this.lock = sessionVideo.getLock();
    	this.sourceVideo = sourceVideo;
    	
    	videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
    	videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
    	
    	// The count is read once here. setMultiThreadScaler changes only whether run() uses the
    	// parallel path, not whether runners exist.
    	trueEncodeCount = liveStreamTranscoder.getTranscodingStream().getCountOfTrueVideoEncodes();
    	
    	if (multiThreadScaler && trueEncodeCount > 1) {
    		threadPool = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
    		parallelRunners = new ParallelRunner[trueEncodeCount];
    		for(int i=0; i<parallelRunners.length; i++)
    		{
    			parallelRunners[i] = new ParallelRunner(i);
    		}
    		
    		WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).info((Base64.lastIndexOf(51 - 42, "")) + (getContextStr()) + (Base64.lastIndexOf(12 + 105, "")) + (trueEncodeCount));
    	}
    }
    
    /**
     * Add decoded frame from decoder
     * @param decodedFrame - decoded frame to be scaled
     */
    public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
    {
    	// Queues the frame in sessionVideo and asks the worker to run, all under the session video
    	// lock.
    	synchronized(lock)
    	{
    		sessionVideo.addScalerDecodedFrame(decodedFrame);
    		runIfNeeded();
    	}
    }
    
    /**
     * Mark the encoder frame done and run the scaler if work is waiting.
     * @param encoderFrame - encoder frame number
     */
    public void markEncoderFrameDone(long encoderFrame)
    {
    	synchronized(lock)
    	{
    		// Called when an encoder finishes a frame. Because it takes the same lock as the
    		// hand-off in run(), it cannot fall between an encoder getting a frame and that
    		// frame's counter being added.
    		sessionVideo.markEncoderFrameDone(encoderFrame);
    		runIfNeeded();
    	}
    }
        
    /**
     * Working check based on scaler state.
     */
	@Override
	protected boolean isWorkWaiting()
	{
		// Work is waiting only when active and sessionVideo reports scaler work.
		synchronized(lock) {
			if (!active) {
				return false;
			}
						
			return sessionVideo.isScalerWorkWaiting();
		}
	}

	
	/**
	 * Each pass exits if the worker is inactive, the cycle cap is passed, there is no free encoder
	 * frame, or no decoded frame is queued. At most maxCycleCount + 1 frames are handled per run.
	 */
	@Override
	public void run()
	{		
		int cycleCount = 0;
		
		while (true) {
			try {
				TranscoderDecodedFrame dfi = null;
				
				long encoderNextFrame = -1;	
				
				boolean doExit = false;

				synchronized(lock) {
					if (!active || cycleCount > maxCycleCount) {
						doExit = true;
					}
					else {
						encoderNextFrame = sessionVideo.getEncoderNextFrame();

						if (encoderNextFrame < 0) {
							doExit = true;
						}
						else {
							// The decoded frame is popped only after an encoder frame is known to
							// be free, so a frame is never taken without a slot to put it in.
							dfi = sessionVideo.popScalerDecodedFrame();
							if (dfi == null) {
								doExit = true;
							}
							else {
								cycleCount++;
							}
						}
					}

					if (doExit) {
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
				
				sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, frameCount);

				// process overlay frame
				if (sourceVideo.isOverlayAvailable()) {
				    Map<Integer, TranscoderVideoOverlayFrame> overlayVideos = sourceVideo.getAndClearPendingOverlays();
				    // A null entry clears the overlay at that index. A disabled entry sends
				    // nothing. An enabled entry is sent only when loaded and at least 4 pixels in
				    // every source and destination dimension.
				    for (int i : overlayVideos.keySet()) {
				        TranscoderVideoOverlayFrame overlayVideo = overlayVideos.get(i);
				        if (overlayVideo == null) {
				            nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, i, null);
				        }
				        else if (overlayVideo.isEnabled()) {
    				        TranscoderNativeVideoFrame frame = overlayVideo.getVideoFrame();
    				        // The pending map was already cleared, so a skipped entry is not
    				        // retried here.
    				        if (!frame.isLoaded()) {
    				            // skip loading frame
    				            continue;
    				        }
    				        if (frame.getWidth() < 4 || frame.getDstWidth() < 4 || frame.getHeight() < 4 || frame.getDstHeight() < 4) {
                                WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.getChars("", 62 - 23) + getContextStr() + "" + JSON.getChars("", 54 - 9) + Base64.lastIndexOf(-52 - 12, "") + (frame.getWidth()) + "" + (frame.getHeight()) + JSON.getChars("", -23 - 32) + (frame.getDstWidth()) + "" + (frame.getDstHeight()));
    				            continue;
    				        }
    				        boolean overlayTransparent = overlayVideo.isTransparent();
                            // A transparent overlay is sent as null, the same call that clears the
                            // index.
                            nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, i, overlayTransparent ? null : frame);				            
				        }
				    }				    
				}
				
				// check updates that need to be reflected in the buffer prior to transferframe
				List<TranscoderStreamDestination> destinations = liveStreamTranscoder.getTranscodingStream().getDestinations();
				for(TranscoderStreamDestination destination: destinations)
				{		
					TranscoderStreamDestinationVideo dv = destination.getVideo();					
					
					// A destination with a negative frame size index skips its rect, padding and
					// overlay updates.
					long dstMapID = dv.getFrameSizeIndex();						
					if (dstMapID < 0) {
						continue;
					}
					
					// Only the first four rect values are widened to long, so a non-null rect
					// needs at least four. A null rect is passed on as null.
					if (dv.checkAndClearDidDstRectChange()) {
						int[] rect = dv.getDstRect();
						long[] nativeRect = null;
						if (rect != null) {
							nativeRect = new long[4];
							for(int i = 0; i < 4; i++) {
								nativeRect[i] = rect[i];
							}
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, dstMapID, nativeRect);					
					}
					
					// Padding follows the same four-value copy, with null passed through.
					if (dv.checkAndClearDidPaddingChange()) {
						int[] padding = dv.getPadding();
						long[] nativePadding = null;
						if (padding != null) {
							nativePadding = new long[4];
							for(int i = 0; i < 4; i++) {
								nativePadding[i] = padding[i];
							}							
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, dstMapID, nativePadding);
					}

					// Same overlay rules as the source overlays, applied to this destination's
					// buffer.
					if (dv.isOverlayAvailable()) {
                        Map<Integer, TranscoderVideoOverlayFrame> overlayVideos = dv.getAndClearPendingOverlays();		                        
                        for (int i : overlayVideos.keySet()) {
                            TranscoderVideoOverlayFrame overlayVideo = overlayVideos.get(i);
                            if (overlayVideo == null) {
                                nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, dstMapID, i, null);
                            }
                            else if (overlayVideo.isEnabled()) {
                                TranscoderNativeVideoFrame frame = overlayVideo.getVideoFrame();
    				            
    				            if (!frame.isLoaded()) {
    				                // skip loading frame  
    				                continue;
    				            }
    				            
    				            if (frame.getWidth() < 4 || frame.getDstWidth() < 4 || frame.getHeight() < 4 || frame.getDstHeight() < 4) {
                                    WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.lastIndexOf(220 / 57, "") + (getContextStr()) + JSON.getChars("", 3 - -64) + (frame.getWidth()) + "" + (frame.getHeight()) + (Base64.lastIndexOf(122 + 79, "")) + (frame.getDstWidth()) + "" + (frame.getDstHeight()));
    				                continue;
    				            }
    				            boolean overlayTransparent = overlayVideo.isTransparent();
                                nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, dstMapID, i, overlayTransparent ? null : frame);                                						                                
                            }
                        }
					}
				}
				
				// launch frame transfer for scaling preparation
				if (multiThreadScaler && parallelRunners != null) {
					// The count is set before any runner is queued, so an early finisher cannot
					// decrement it first.
					synchronized(countLock) {
						pendingRunners = parallelRunners.length;
					}
					
					for(int i=0; i<parallelRunners.length; i++)
					{
						parallelRunners[i].encoderFrame = encoderNextFrame;
						parallelRunners[i].decodedFrame = dfi;						
						threadPool.execute(parallelRunners[i]);															
					}
										
					// The count is rechecked after every wakeup, since each runner notifies once
					// and wait may wake without a notify.
					while (true)
					{
						synchronized(countLock) {
							if (pendingRunners <= 0)
								break;
							
							countLock.wait();
						}
					}
				}					
				else {
					try {
						// Single-threaded path; an exception here is logged and the frame still
						// goes on to frame grabs and encoders.
						nativeSession.videoDecoderTransferFrame(nativeObj, dfi.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderNextFrame % sessionVideo.getEncoderTotalFrames());
						doNativeLogging();					
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error((Base64.lastIndexOf(35 * 13, "")) + (getContextStr()) + (JSON.getChars("", 34 + 105)), e);
					}
				}

				// pull out frames for frame grabs requested
				if (sourceVideo.isFrameGrabAvailable()) {
					// Each grab reads the current decoder slot at the requested width and height.
					List<TranscoderFrameGrabHolder> fgList = sourceVideo.getAndClearPendingFrameGrabs();

					for(TranscoderFrameGrabHolder fgh : fgList) {
						
						TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
										
						frame.setWidth(fgh.width);
						frame.setHeight(fgh.height);
						
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, dfi.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), frame);

						// A grab whose read returned no bytes is dropped. Otherwise the work runs
						// on the handler pool, so this loop does not wait for it.
						if (frame.bytes != null) {
							TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(fgh, frame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
						}
					}																
				}
				
				sessionVideo.notifyOnAfterScaleFrame(sourceVideo, frameCount);

				frameCount++;												
				
				// Counters, encoder hand-off and counter registration happen together under the
				// session video lock.
				synchronized(lock) {
					videoDecoderWorker.incDecoderCurrentFrame();				
					sessionVideo.incEncoderSentFrames();
						
					int encodeWorkerCount = 0;
					
					for(TranscoderWorkerVideoEncoder vew : videoEncoderWorkers)
					{
						// Pass-through encoders neither get the frame nor count toward its
						// counter.
						if (vew.isPassThrough()) {
							//ignore for compute task,  but the frame grabber still will work
						}
						else {
							encodeWorkerCount++;
							
							dfi.encoderNextFrame = encoderNextFrame;
							vew.preprocessEncoderFrame(dfi);
							vew.addEncoderFrame(dfi);
						}
					}
										
					// update/flush out decoded frame counters. all of the buffers need to be prepared before this point
					if (encodeWorkerCount > 0) {
						// Records how many encoders received this encoder frame. Nothing is
						// recorded when every encoder is pass-through.
						sessionVideo.addEncoderFrameCounter(encoderNextFrame, encodeWorkerCount);							
					}
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.getChars("", -46 - 33) + getContextStr() + (Base64.lastIndexOf(117 + 83, "")), e);
			}
		}		
	}

	public boolean isMultiThreadScaler() {
		return multiThreadScaler;
	}

	/**
	 * Turning this off at any time makes run() use the single-call transfer. Turning it on takes
	 * effect only if init already created the runners.
	 */
	public void setMultiThreadScaler(boolean multiThreadScaler) {
		this.multiThreadScaler = multiThreadScaler;
	}
}
