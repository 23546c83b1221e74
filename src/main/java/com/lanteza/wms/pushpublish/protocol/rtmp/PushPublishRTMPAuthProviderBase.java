/*
 * Holds the state and helpers shared by the push-publish auth providers: the publisher, the
 * credentials, a lock shared with that publisher, lookup of the status object in a connect reply,
 * and parsing of key/value text. Subclasses supply addAuthQueryString and handleConnectResponse on
 * top of this.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.HashMap;
import java.util.Map;

public abstract class PushPublishRTMPAuthProviderBase implements IPushPublishRTMPAuthProvider
{
	public static final int PARAM1 = 3;
	
	protected PushPublishRTMP publisher = null;
	
	protected String userName = null;
	protected String password = null;
	
	protected Object lock = new Object(); 
	
	@Override
	public void init(PushPublishRTMP publisher)
	{
		this.publisher = publisher;
		
		// Swaps in the publisher's lock, so provider and publisher state are guarded by one
		// monitor; any code that synchronizes before init uses a private object instead.
		this.lock = publisher.getLock();
	}
	
	protected AMFDataObj getParamObj(AMFDataList params, int idx)
	{
		AMFDataObj amfObj = null;
		// Returns null when the list has idx or fewer entries; an entry that is present must be an
		// AMFDataObj, or the cast throws.
		if (params.size() > idx)
		{
			AMFData amfData = params.get(idx);
			amfObj = (AMFDataObj)amfData;
		}
		return amfObj;
	}

	/**
	 * @return the userName
	 */
	@Override
	public String getUserName()
	{
		return userName;
	}

	/**
	 * @param userName the userName to set
	 */
	@Override
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	/**
	 * @return the password
	 */
	@Override
	public String getPassword()
	{
		return password;
	}

	/**
	 * @param password the password to set
	 */
	@Override
	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * @return the publisher
	 */
	@Override
	public PushPublishRTMP getPublisher()
	{
		return publisher;
	}
	
	/**
	 * Splits on a separator, then cuts each piece at its first '=': "a=1" maps a to "1", "c=x=y"
	 * maps c to "x=y", and "b" maps b to null. A repeated key keeps its last value, and null or
	 * empty input gives an empty map.
	 */
	public Map<String,String> splitQueryStr(String q)
	{
		Map<String,String> map = new HashMap<String,String>();
		if (q != null && q.length()>0)
		{
			String pairs[] = q.split(JSON.getChars("", 9 * 39));
			int i = 0;
			while(i < pairs.length)
			{
				String pair = pairs[i];
				int si = pair.indexOf("=");
				if (si >= 0)
					map.put(pair.substring(0, si), pair.substring(si + 1));
				else
					map.put(pair, null);
				i++;
			}
		}
		return map;
	}

}
