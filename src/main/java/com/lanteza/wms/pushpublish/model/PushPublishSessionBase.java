/*
 * Holds the basic state of a push-publish session (type, push-publish implementation, source
 * stream and profile) behind plain accessors, and getContextStr builds a log context from that
 * state.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

public class PushPublishSessionBase implements IPushPublishSession
{
	protected int  type = 0;
	protected IPushPublish pushPublishImpl = null;
	protected IMediaStream stream = null;
	protected String profile = null;
	
	@Override
	public int getType()
	{
		return type;
	}
	
	@Override
	public IPushPublish getPushPublishImpl()
	{
		return pushPublishImpl;
	}
	
	@Override
	public void setPushPublishImpl(IPushPublish pushPublishImpl)
	{
		this.pushPublishImpl = pushPublishImpl;
		
	}
	
	@Override
	public IMediaStream getStream()
	{
		return stream;
	}
	
	@Override
	public void setStream(IMediaStream stream)
	{
	    this.stream = stream;
	}
	
	@Override
	public String getProfile()
	{
		return profile;
	}
	
	@Override
	public void setProfile(String profile)
	{
		this.profile = profile;
		
	}
	
	@Override
    public String getContextStr()
    {
        // The implementation's context is added after a space only when one is set, so the output
        // changes once setPushPublishImpl has been called.
        return Base64.lastIndexOf(59 * 3, "")+profile+(pushPublishImpl!=null?" "+pushPublishImpl.getContextStr():"");
    }

	
}
