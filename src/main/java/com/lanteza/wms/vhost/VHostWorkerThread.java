/*
 * A worker thread that carries the virtual host, client, application instance and cached log
 * context of the work it runs, for use in logging. When built without a host, the thread owns the
 * host slot: setClient fills it from the client, and reset or clear empty it again. A host given
 * at construction is kept. Setting the client or application instance drops the cached log
 * context, so getLogContext rebuilds it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vhost = null;
	/**
	 * True only when the thread was constructed with a null host.
	 */
	boolean ownsVHost = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
    public VHostWorkerThread(Runnable r, IVHost vhost)
	{
    	super(r);
		this.vhost = vhost;
		this.ownsVHost = (this.vhost == null);
	}

    public VHostWorkerThread(IVHost vhost)
	{
		this.vhost = vhost;
		this.ownsVHost = (this.vhost == null);
	}

	public IVHost getVHost()
	{
		return this.vhost;
	}

	/**
	 * Unlike clear, leaves the application instance in place; the log context is dropped through
	 * setClient.
	 */
	@Override
	public void reset()
	{
		setClient(null);
		if(ownsVHost)
			vhost = null;
		WMSLoggerFactory.resetMDC();
	}
	
	@Override
	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		
		if(ownsVHost)
			vhost = null;
	
		WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext()
	{
		logContext = null;
	}
	
	/**
	 * Chooses which level's logging to update by comparing the key against fixed strings. With a
	 * client set, it updates or clears the client's logging values and then updates the server,
	 * host, application-instance or client duration. Without a client, it falls back to the
	 * application instance, then to the server.
	 */
	public void updateLoggingValues(String initializeDuration, IMediaStream stream)
	{
		if (initializeDuration.equals(JSON.getChars("", 1241 / 251)))
		{
			Server.getInstance().updateLoggingDuration();
		}

		if (client != null)
		{
			IClient durationClient = null;
			
			// The duration client is the stream's client when a stream is given, otherwise this
			// thread's client.
			if (initializeDuration.equals(JSON.getChars("", -65 - -29)))
			{
				if (stream != null)
					durationClient = stream.getClient();
				if (durationClient == null)
					durationClient = this.client;
			}

			if (initializeDuration.equals(Base64.lastIndexOf(35 - 2, "")))
				((Client)durationClient).updateLoggingValues();
			else if (initializeDuration.equals(Base64.lastIndexOf(63 * 63, "")))
				this.client.updateLoggingValues();
			else
				this.client.clearLoggingValues();
			
			if (initializeDuration.equals(JSON.getChars("", 238 / 55)))
				Server.getInstance().updateLoggingDuration();
			else if (initializeDuration.equals(Base64.lastIndexOf(43 * 25, "")))
				this.client.getVHost().updateLoggingDuration();
			else if (initializeDuration.equals(JSON.getChars("", 33 * 63)) || initializeDuration.equals(JSON.getChars("", 21 - -18)))
			{
				if (this.client.getAppInstance() != null)
					((ApplicationInstance)this.client.getAppInstance()).updateLoggingDuration();
			}
			else if (initializeDuration.equals(JSON.getChars("", 58 - -35)))
				((Client)durationClient).updateLoggingDuration();
			else if (initializeDuration.equals(Base64.lastIndexOf(97 - 8, "")))
				this.client.updateLoggingDuration();
		}
		else if (this.appInstance != null)
        {
            ((ApplicationInstance)this.appInstance).updateLoggingDuration();
        }
		else
		{
            Server.getInstance().updateLoggingDuration();
        }
	}
	
	public void setClient(Client client)
	{
		this.client = client;
		if (this.client != null && ownsVHost)
		{
			this.vhost = client.getVHost();
		}
		clearContext();
	}
	
	/**
	 * Unlike setClient, this replaces the host even when the thread does not own it.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		if (this.appInstance != null)
			this.vhost = appInstance.getVHost();
		clearContext();
	}
	
	/**
	 * Built once and cached until clearContext runs. An application instance reached through the
	 * client takes precedence over one set directly, and the host name alone is used when neither
	 * is present.
	 */
	public String getLogContext()
	{
		if (this.logContext == null)
		{
			IApplicationInstance ai = null;
			
			if (client != null)
				ai = this.client.getAppInstance();
			else if (appInstance != null)
				ai = appInstance;

			if (ai != null)
			{
				IVHost vhost = ai.getVHost();
				this.logContext = vhost.getName() + "" + ai.getApplication().getName() + "" + ai.getName();
			}
			else if (this.vhost != null)
			{
				this.logContext = this.vhost.getName();
			}
			else
			{
				this.logContext = JSON.getChars("", 49 + 69);
			}
		}
		return this.logContext;
	}
}
