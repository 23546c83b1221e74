/*
 * Matches replies to earlier calls by an integer invoke id. add files an IModuleCallResult under
 * the next id and returns that id for the outgoing call. handleResult later reads the id from the
 * reply's second element, removes the entry and runs its onResult, so each callback fires at most
 * once.
 */
package com.lanteza.wms.client;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	
    private Map results = null;
    private int nextIndex = 0;
    
    public ClientCallResults()
    {
    	results = new HashMap();

    	// The default constructor starts numbering at RESULTINDEX_SERVER2CLIENT. The other
    	// constructor lets the caller pick the start, such as RESULTINDEX_CLIENT2SERVER.
    	setNextIndex(RESULTINDEX_SERVER2CLIENT);
    }
    
    public ClientCallResults(int startIndex)
    {
    	results = new HashMap();

    	setNextIndex(startIndex);
    }
    
    private final void setNextIndex(int index)
    {
    	nextIndex = index;
    }
    
    /**
     * Stores under the current index, returns it, then advances. With nextIndex at 5, the callback
     * is filed under 5, 5 is returned, and the next call gets 6. The int simply wraps past
     * Integer.MAX_VALUE.
     */
    public synchronized int add(IModuleCallResult result)
    {
        Integer invokeId = new Integer(nextIndex);
        results.put(invokeId, result);
        int responseId = nextIndex;
        nextIndex++;
        return responseId;
    }
    
    public void handleResult(IClient client, RequestFunction function, AMFDataList amfDataList) 
    {
	    IModuleCallResult result = null;
    	synchronized(this)
	    {
		    // The id is the reply's element 1, read as a Double and truncated to int; a value of
		    // another type throws ClassCastException.
		    Double n1 = ((Double)amfDataList.get(1).getValue()); 
		    Integer responseId = Integer.valueOf((int)n1.intValue());
		    result = (IModuleCallResult)results.get(responseId);
		    if (result != null)
		    {
	            results.remove(responseId);
		    }
		    else
		    {
			    // An unknown or already answered id is logged, and no callback runs.
			    WMSLoggerFactory.getLogger(ClientCallResults.class).error(JSON.getChars("", 270 / 58)+responseId);
		    }
	    }
	    
	    if (result != null)
	    {
        	// The callback runs after the lock is released, so other threads can add or handle
        	// results while it works.
        	result.onResult(client, function, amfDataList);
	    }
	    
    }

	public int getResultIndex()
	{
		return nextIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.nextIndex = resultIndex;
	}
    
}
