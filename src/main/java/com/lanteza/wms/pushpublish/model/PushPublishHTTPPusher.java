/*
 * Polls a source stream's live packetizer on a background thread and, whenever a new chunk
 * appears, builds an output item through the output builder and queues it for HTTP delivery. The
 * poller thread starts in the constructor and checks at intervals just over 300 ms. It tracks the
 * last chunk id and packetizer under packetizerLock. Queued items are drained by OutputRunner
 * tasks on the vhost handler thread pool, coordinated through outputLock and the outputRunning
 * flag. The shared running flag is set by the poller and cleared by disconnect, and it stops both
 * loops.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class PushPublishHTTPPusher
{
	public static final Class<PushPublishHTTPPusher> CLASS = PushPublishHTTPPusher.class;
    public static final String CLASSNAME = "";

	HTTPPoller poller = null;
	IPushPublishHTTPOutputBuilder outputBuilder = null;
	IApplicationInstance appInstance = null;
	
	/**
	 * Set true when the poller thread starts and false by disconnect; both the poller loop and
	 * each OutputRunner stop once it is false.
	 */
	private boolean running = false;
    private Object  packetizerLock = new Object();
	/**
	 * Id of the last chunk turned into a queued item; -1 means none yet, and resetNewPacketizer
	 * restores it so that the next chunk id of 0 or more counts as new.
	 */
	private int     lastChunkId = -1;
	private ILiveStreamPacketizer lastPacketizer = null;	
	/**
	 * The chunk duration target is read only once, on the first new chunk, to derive sendTimeout;
	 * until then sendTimeout keeps its 2000 default.
	 */
	private boolean  needsChunkDuration = true;
	private int sendTimeout = 2000;
	
	private boolean outputRunning = false;
	private Object outputLock = new Object();
	private List<PushPublishHTTPOutputItem> outputQueue = new ArrayList<PushPublishHTTPOutputItem>();
	
	/**
	 * Starts the poller immediately as a daemon thread named after the profile, so it does not
	 * keep the JVM alive; the builder's app instance is read here, so it must already be set.
	 */
	public PushPublishHTTPPusher(IPushPublishHTTPOutputBuilder outputBuilder,String profile)
	{
		this.outputBuilder = outputBuilder;
		this.appInstance = outputBuilder.getAppInstance();
		
		poller = new HTTPPoller();
		poller.setDaemon(true);
		poller.setName(profile);
		poller.start();
	}

	public String getContextStr()
	{
		return this.appInstance.getContextStr() + "" + this.outputBuilder.getSrcStreamName() + "" + this.outputBuilder.getDstStreamName() + "";
	}
	
	public void disconnect()
	{
		// Clearing the flag lets the poller exit after its current sleep and makes an OutputRunner
		// stop at its next queue check; items still queued are dropped.
		running = false;
		clearOutput();
	}

	public ILiveStreamPacketizer getLastPacketizer()
	{
	    return lastPacketizer;
	}
	
    /**
     * Holds packetizerLock so the chunk-id reset and the builder's own reset happen together as
     * seen by the poller; the poller calls this while already holding the lock, which Java's
     * reentrant monitors allow.
     */
    public void resetNewPacketizer(IPushPublishHTTPOutputBuilder packetizerAdapter,ILiveStreamPacketizer newLiveStreamPacketizer)
    {
        synchronized(packetizerLock)
        {
            lastChunkId = -1;
            packetizerAdapter.resetNewPacketizer(newLiveStreamPacketizer);
        }
    }

	
	public void startOutputRunner()
	{
	    IVHost vhost = outputBuilder.getAppInstance().getVHost();
	    vhost.getHandlerThreadPool().execute(new OutputRunner());
	}
	
	public void clearOutput()
	{
        synchronized(outputLock)
        {
            outputQueue.clear();
        }
	}
	
	/**
	 * outputRunning is checked and set under outputLock, so a runner task is submitted only when
	 * none is marked active; the submission itself happens after the lock is released.
	 */
	public void addOutput(PushPublishHTTPOutputItem item)
    {
        boolean startThread = false;

        synchronized(outputLock)
        {
            outputQueue.add(item);
            if (!outputRunning)
            {
                outputRunning = true;
                startThread = true;
            }
        }
        
        if (startThread)
            startOutputRunner();
    }
	
	public class HTTPPoller extends Thread
	{
		protected long lastUpdateTime = -1;
		protected boolean didIt = false;
		protected int pollInterval = 300;
		private int sleepMillis = 100;
		protected int sendPacketizerWarning = 0;

		public void run()
		{
		    running = true;
		    
			while (true)
			{
				long currentTimeMillis = System.currentTimeMillis();
				// The first pass only records the time because sendUpdate is false, so the first
				// real poll comes one interval later; with the 100 ms sleep and a strict > 300
				// test, polls then run about every 400 ms.
				if (lastUpdateTime < 0 || (currentTimeMillis - lastUpdateTime) > pollInterval)
				{
					boolean sendUpdate = lastUpdateTime >= 0;
					
					lastUpdateTime = currentTimeMillis;
					
					if (sendUpdate)
					{
						IMediaStream stream = outputBuilder.getAppInstance().getStreams().getStream(outputBuilder.getSrcStreamName());
						
						if (stream != null)
						{
							ILiveStreamPacketizer liveStreamPacketizer = stream.getLiveStreamPacketizer(outputBuilder.getLiveStreamPacketizerName());
							
							if (liveStreamPacketizer == null)
							{
								// Counts polls that find no packetizer and is never reset when one
								// is found; on the tenth such poll a single warning is logged, and
								// -1 turns further warnings off.
								if (sendPacketizerWarning >= 0)
								{
									sendPacketizerWarning++;
									if (sendPacketizerWarning >= 10)
									{
									    WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(10 + 102, "") + getContextStr() + Base64.lastIndexOf(37 + 32, "") + outputBuilder.getLiveStreamPacketizerName());
										sendPacketizerWarning = -1;
									}
								}
							}
							else
							{

			                    synchronized(packetizerLock)
			                    {
			                        // A packetizer instance different from the last one, or the
			                        // first one seen, resets lastChunkId to -1 so its chunk
			                        // numbering starts fresh.
			                        if (lastPacketizer==null || liveStreamPacketizer != lastPacketizer)
			                        {
		                                resetNewPacketizer(outputBuilder,liveStreamPacketizer);
			                        }
			                        lastPacketizer = liveStreamPacketizer;

			                        // The builder's per-packetizer lock is held, nested inside
			                        // packetizerLock, while reading the chunk id and creating the
			                        // item; addOutput then takes outputLock inside both.
			                        synchronized(outputBuilder.getPacketizerLock(liveStreamPacketizer))
			                        {
				                        int chunkId = outputBuilder.getLastChunkId(liveStreamPacketizer);
				                        if (chunkId >= 0 && chunkId != lastChunkId)
				                        {
					                        // A lower chunk id means the numbering went backwards,
					                        // so state is reset before going on; e.g. last 57 and
					                        // now 3 logs a message and sets lastChunkId back to
					                        // -1.
					                        if (chunkId < lastChunkId)
					                        {
			                                    WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(91 + 3, "")+getContextStr()+Base64.lastIndexOf(41 * 17, "")+chunkId+""+lastChunkId+Base64.lastIndexOf(29 * 37, ""));
					                            resetNewPacketizer(outputBuilder,liveStreamPacketizer);
					                        }
					                        
			                                if (needsChunkDuration)
			                                {
			                                    int chunkDurationTarget = outputBuilder.getChunkDurationTarget(liveStreamPacketizer);
			                                    // Clamping to 500..60000 bounds sendTimeout between
			                                    // 300 and 36000; e.g. a 2000 target gives 18000000 /
			                                    // 2000 = 9000, and a 100 target is raised to 500,
			                                    // giving 36000.
			                                    if (chunkDurationTarget < 500)
			                                        chunkDurationTarget = 500;
			                                    if (chunkDurationTarget > 60000)
			                                        chunkDurationTarget = 60000;
			                                    
			                                    sendTimeout = 18000000 / chunkDurationTarget;
			                                    if (outputBuilder.isDebugLog())
			                                    {
			                                        WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 31 * 9)+getContextStr()+Base64.lastIndexOf(31 * 11, "")+chunkDurationTarget+JSON.getChars("", -11 - -6)+sendTimeout);
			                                    }
			                                    
			                                    needsChunkDuration = false;
			                                }
			                                
					                        PushPublishHTTPOutputItem item = outputBuilder.createOutputItem(liveStreamPacketizer,lastChunkId);
					                        
					                        // lastChunkId advances only when the builder returns
					                        // an item, so a null result leaves the same chunk to
					                        // be tried again on the next poll.
					                        if (item != null)
					                        {
					                            lastChunkId = chunkId;
					                            addOutput(item);
					                        }
				                        }
			                        }
			                    }
							}
						}
					}
				}
				
				// running is checked both before and after the sleep so that a disconnect is
				// noticed within one 100 ms sleep.
				if (!running)
	                break;

				try
				{
	                Thread.sleep(sleepMillis);
				}
				catch(Exception e) {}

                if (!running)
                    break;
			}
		}
	}
	
    /**
     * Drains the queue on a pool thread using one HTTPByteWriter per task, set up from the
     * builder's ingress host, port, retry and timeout settings and closed when the loop ends
     * without an exception.
     */
    class OutputRunner implements Runnable
    {
        public void run()
        {
            try
            {
                HTTPByteWriter httpByteWriter = new HTTPByteWriter(outputBuilder.getIngressDomain(),outputBuilder.getIngressPort(), true);
                httpByteWriter.setMaxRetries(outputBuilder.getMaxRetries());
                httpByteWriter.setConnectionTimeout(outputBuilder.getConnectionTimeout());
                httpByteWriter.setReadWriteTimeout(outputBuilder.getReadWriteTimeout());
                httpByteWriter.setDebugOn(outputBuilder.isHttpWriterDebug());

                int count = 0;
                int maxPerCycle = 20;

                while(true)
                {
                    PushPublishHTTPOutputItem item = null;
                    boolean startThread = false;
                    synchronized(outputLock)
                    {
	                    if (!running)
	                        break;
                        
                        if (outputQueue.size() > 0)
                        {
                            // After 20 items this task submits a successor and exits, leaving
                            // outputRunning true so addOutput starts no other; the pool thread is
                            // freed between batches.
                            if (count < maxPerCycle)
                            {
                                count++;
                                item = outputQueue.remove(0);
                            }
                            else
                                startThread = true;
                        }
                        else
                            outputRunning = false;
                    }
                    
                    if (startThread)
                        startOutputRunner();
                    
                    if (item == null)
                        break;

                   	// Sending happens outside outputLock so addOutput and the poller are not
                   	// blocked by network I/O.
                   	outputBuilder.sendOutput(item,httpByteWriter,sendTimeout);
                }

                if (httpByteWriter != null)
                    httpByteWriter.close();
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(28 - -30, "") + getContextStr() + Base64.lastIndexOf(682 / 197, ""),e);
                // Clearing outputRunning lets the next addOutput submit a new runner after a
                // failure in writer setup or sending.
                outputRunning = false;
            }
            
        }
    }

}
