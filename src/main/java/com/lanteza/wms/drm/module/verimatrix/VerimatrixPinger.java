/*
 * Runs as a background thread that calls ping on the module and then sleeps for interval
 * milliseconds (4000 by default), repeating until stopped. Exceptions from ping or sleep are
 * logged and the loop carries on.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 4000;
	
    public void setInterval(int interval)
    {
    	this.interval = interval;
    }
	
    public void setModule(ModuleDRMVerimatrix module)
    {
    	this.module = module;
    }
    
    public void doStop()
    {
        synchronized(lock)
        {
        	running = false;
        }
    }

    @Override
    public void run()
    {
    	for(;;)
    	{
    		try
    		{
	    		if (module != null)
	    			this.module.ping();
    			Thread.sleep(interval);
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(JSON.getChars("", 45 * 29), e);
    		}
    		
    		// The stop flag is read only after a ping and a full sleep, so doStop takes effect up
    		// to one interval later.
    		synchronized(lock)
    		{
    			if (!running)
    				break;
    		}
    	}
    }
}
