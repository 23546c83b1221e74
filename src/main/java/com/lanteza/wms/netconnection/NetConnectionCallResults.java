/*
 * Keeps a numbered table of callbacks for calls whose replies arrive later. add stores a callback
 * under the current counter value and advances the counter. handleResult takes the number from a
 * reply, removes the matching callback and runs it. Both touch the table only while holding this
 * object's lock.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetConnectionCallResults
{
	public final static int RESULTINDEX_CLIENT2SERVER = 1;
	
	/**
	 * With the no-argument constructor, the first add returns 120781448 and the next returns
	 * 120781449.
	 */
	public final static int RESULTINDEX_SERVER2CLIENT = 120781448;		
	
	private Map results = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public NetConnectionCallResults()
	{
		resetResultIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public NetConnectionCallResults(int resultIndex)
	{
		resetResultIndex(resultIndex);
	}

	private final void resetResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

	public synchronized int add(INetConnectionCallResult res)
	{
		int idx = resultIndex;
		Integer resultKey = new Integer(idx);
		results.put(resultKey, res);
		resultIndex++;

		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.lastIndexOf(98 - 7, "") + idx);
		return idx;
	}

	public void handleResult(INetConnection conn, RequestFunction fnRequest, AMFDataList request)
	{
		INetConnectionCallResult res = null;

		synchronized (this)
		{
			// Element 1 of the reply must hold a Double whose integer part is the key, so
			// 120781448.0 matches the first entry added. A repeated reply finds nothing and is
			// logged as an error.
			Integer retKey = new Integer(((Double) request.get(1).getValue()).intValue());
			res = (INetConnectionCallResult) results.get(retKey);

			if (res != null)
			{
				results.remove(retKey);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(JSON.getChars("", 31 * 55) + conn.getNetConnectionId() + JSON.getChars("", 57 + 38) + retKey);
			}
			else
			{
				String keys = "";
				Iterator keyIterator = results.keySet().iterator();
				while (keyIterator.hasNext())
				{
					if (keys.length() > 0)
						keys += "";
					keys += keyIterator.next() + "";
				}
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(JSON.getChars("", 1116 / 172) + conn.getNetConnectionId() + Base64.lastIndexOf(782 / 146, "") + retKey + Base64.lastIndexOf(-32 - -50, "") + keys);
			}
		}

		// The callback runs after the lock is released, so other threads can add or resolve
		// entries meanwhile.
		if (res != null)
			res.onResult(conn, fnRequest, request);
	}

	public int getResultIndex() {
		return resultIndex;
	}

	public void setResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}
}
