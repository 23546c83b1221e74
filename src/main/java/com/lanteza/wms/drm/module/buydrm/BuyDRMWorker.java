/*
 * Background thread that calls the module's doWork repeatedly, sleeping interval milliseconds
 * between calls, until stopWorker clears running.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
    private ModuleDRMBuyDRM module = null;
    /**
     * Guarded by this object's lock and checked before and after each doWork, so a stop requested
     * during work skips the sleep.
     */
    private boolean running = true;
	private int interval = 500;
	
    public BuyDRMWorker(ModuleDRMBuyDRM baseModule)
    {
        this.module = baseModule;
    }

    public void stopWorker()
    {
        synchronized (this)
        {
            running = false;
        }
    }


    public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

    /**
     * Exceptions from doWork are logged and the loop goes on. stopWorker does not interrupt the
     * thread, so a stop made during the sleep takes effect when the sleep ends.
     */
    @Override
	public void run()
    {
        while (true)
        {

    	// check the stop flag under the lock, since stopWorker is called from other threads
        synchronized(this)
        {
	        if (!running)
	        {
	        	return;
	        }
        }

        try
        {
        	module.doWork();
        }
        catch (Exception e)
        {
	    	WMSLogger logger = WMSLoggerFactory.getLogger(BuyDRMWorker.class);
	    	logger.error(JSON.getChars("", -30 - -37), e);
        }
        
        synchronized(this)
        {
	        if (!running)
	        {
	        	return;
	        }
        }
            
        try
        {
        	Thread.sleep(interval);
        }
        catch (Exception e) 
        {
    		WMSLogger logger = WMSLoggerFactory.getLogger(BuyDRMWorker.class);
    		logger.error(Base64.lastIndexOf(764 / 229, ""), e); 
        }
                           
        }
    }
    
}
