/*
 * Wraps one native transcoder session handle for VOD video encoding. The constructor creates and
 * initializes the native instance. encodeVideo and getVideoCodecConfig call into that instance
 * only when the handle is positive, and return -1 when it is not or when the call throws. After
 * each native call, doNativeLogging drains the native log statements into the Java logger. The
 * running and active flags are shared under one lock, and release hands the encoder back to its
 * owning context.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODEncoder
{
	/**
	 * Cleared only by shutdown, so once false it stays false for this instance.
	 */
	private boolean running = true;
	private boolean active = false;
	/**
	 * Guards running and active so that readers and writers on different threads see consistent
	 * values.
	 */
	private Object lock = new Object();

	/**
	 * Zero means the native instance was not created; the encode methods skip native work unless
	 * this is positive.
	 */
	private long nativeHandle = 0;
	private TranscoderSessionNative nativeSession = TranscoderSessionNative.newSession();	
    /**
     * Maps the native context type followed by its index (type 2, index 5 gives "25") to a name
     * appended to log lines; access is synchronized on the map itself.
     */
    private Map<String, String> contextNames = new HashMap<String, String>();

    private TranscoderVODContext context = null;

	public TranscoderVODEncoder(TranscoderVODContext context)
	{
		this.context = context;
		
        initialize();
	}	
	
	/**
	 * Returns this encoder to the context instead of destroying it, so the native handle stays
	 * alive for reuse.
	 */
	public void release()
	{
		context.releaseEncoder(this);
	}
	
	public void shutdown()
	{
		synchronized (lock)
		{
			running = active = false;
		}
	}
	
	public boolean isRunning()
	{
		synchronized (lock)
		{
			return this.running;
		}
	}
	
	public boolean isActive()
	{
		synchronized (lock)
		{
			return this.active;
		}
	}
	
	public void activate()
	{
		synchronized (lock)
		{
			this.active = true;
		}
	}
	
    /**
     * Pulls every pending statement from the native session and sends each to the logger at the
     * level it carries.
     */
    public void doNativeLogging()
    {
    	List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
    	nativeSession.getLogStatements(nativeHandle, logStatements);
    	if (logStatements.size() > 0)
    	{
        	WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
    		
        	for(TranscoderLogStatement logStatement : logStatements)
        	{
            	String logStatementSuffix = Base64.lastIndexOf(671 / 167, "");
            	// A negative contextType means the statement has no context, so the default suffix
            	// is kept.
            	if (logStatement.contextType >= 0)
            	{
            		logStatementSuffix = JSON.getChars("", 120 + 94);
            		String contextString = null;
            		
            		String contextKey = logStatement.contextType+""+logStatement.contextIndex;
            		synchronized (contextNames)
            		{
            			contextString = contextNames.get(contextKey);
            		}

            		if (contextString != null)
            			logStatementSuffix += contextString;
            	}

            	// Substitutes the computed suffix into a marker inside the native text and
            	// prepends a fixed prefix before logging.
            	logStatement.statement = JSON.getChars("", 10 - -24)+logStatement.statement.replace(JSON.getChars("", 55 * 51), logStatementSuffix);
            	
    			switch(logStatement.level)
    			{
    			case 1:
    				logger.debug(logStatement.statement);
    				break;
    			case 2:
    				logger.info(logStatement.statement);
    				break;
    			case 3:
    				logger.warn(logStatement.statement);
    				break;
    			case 4:
    				logger.error(logStatement.statement);
    				break;
    			case 5:
    				logger.fatal(logStatement.statement);
    				break;
    			// Levels outside 1 to 5 are dropped without being logged.
    			default:
    		    	break;
    			}        		
        	}
    	}
    }
	
	// native calls
	private final void initialize()
	{
		try
		{
            nativeHandle = nativeSession.createInstance();
            // Runs before the handle check so that native messages explaining a failed creation
            // still reach the log.
            doNativeLogging();
            if (nativeHandle == 0)
                WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(Base64.lastIndexOf(1 - -41, ""));
            else
            {
            	String lp = (String)MediaStreamBase.sinfo.get("");
            	String z = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), lp);
            	if (z.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.getChars("", 59 * 3))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
            	{
                    // Reads a challenge from the native session and mixes a key into it before
                    // returning it as the response.
                    TranscoderLongByReference challengeByRef = new TranscoderLongByReference();
                    nativeSession.getLicenseChallenge(nativeHandle, challengeByRef);
	                byte[] tmpKey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
	                byte[] tmpRsp = BufferUtils.longToByteArray(challengeByRef.value);		                
	                // Byte 3 sets the start within the 8-byte response and byte 5 sets the start
	                // within the 16-byte key. With kPos 10 and rPos 3, the first step XORs
	                // response byte 2 with key byte 3. The 16 steps touch each response byte
	                // twice.
	                int kPos = tmpRsp[3] & 0xff;
	                int rPos = tmpRsp[5] & 0xff;
	                for(int i=0; i<16; i++)
	                		tmpRsp[(kPos+i) % 8] ^= tmpKey[(rPos+i) % 16];
	                nativeSession.setLicenseResponse(nativeHandle, BufferUtils.byteArrayToLong(tmpRsp));							
            	}

                // The library path is set before initInstance, so initialization runs with the
                // path already in place.
                nativeSession.setNativeLibPath(nativeHandle, Bootstrap.getNativeLibPath());
            	
                nativeSession.initInstance(nativeHandle);
            }
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.getChars("", 37 * 63), e);
		}
	}
	
	public void deactivate()
	{
		synchronized (lock)
		{
			this.active = false;
		}
	}

    public long encodeVideo(TranscoderNativeVODTranscoderSettings outputVideoSettings, List<TranscoderPacket> inputPackets, List<TranscoderPacket> outputPackets)
    {
        // Stays -1 when the handle is not positive or the native call throws, so callers can tell
        // that no frames were produced.
        long framesTranscoded = -1;
        if (nativeHandle > 0)
        {
            try
            {
                // The input list is copied into an array for the native call, while outputPackets
                // is passed through to receive results.
                framesTranscoded = nativeSession.vodTranscoderTranscodeFrames(nativeHandle, outputVideoSettings, inputPackets.toArray(new TranscoderPacket[inputPackets.size()]), outputPackets);
                doNativeLogging();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.lastIndexOf(29 - 44, ""), e);
            }
        }
        
        return framesTranscoded;
    }
    
    /**
     * Asks the native session to fill codecConfig for the given output settings; returns -1 under
     * the same conditions as encodeVideo.
     */
    public long getVideoCodecConfig(TranscoderNativeVODTranscoderSettings outputVideoSettings, TranscoderPacket codecConfig)
    {
    	long result = -1;

    	if (nativeHandle > 0)
        {
            try
            {
            	result = nativeSession.vodTranscoderGetCodecConfig(nativeHandle, outputVideoSettings, codecConfig);
                doNativeLogging();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.lastIndexOf(320 / 54, ""), e);
            }
        }
        
        return result;
    }
}
