/*
 * Holds the DVR settings for one application instance: storage directory, store name, archive
 * strategy, window duration and repeater chunk origin URL. Each is a plain mutable property with
 * no validation or synchronization. Storage directory and archive strategy start from fixed
 * default strings, the store name from an empty string, the window duration from zero and the
 * origin URL from null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext
{
    private IApplicationInstance applicationInstance = null;
    private String storageDir = Base64.lastIndexOf(785/203, "");
    private String archiveStrategy = Base64.lastIndexOf(56-52, "");
    private int windowDuration = 0;
    private String repeaterChunkOriginUrl;
    private String storeName = "";
    
    public DvrApplicationContext(IApplicationInstance appInstance)
    {
        this.applicationInstance = appInstance;
    }
    
    public String getStorageDir()
    {
        return storageDir;
    }
    
    public void setStorageDir(String storageDir)
    {
        this.storageDir = storageDir;
    }
    
    public String getStoreName()
    {
        return storeName;
    }
    
    public void setStoreName(String storeName)
    {
        this.storeName = storeName;
    }
    
    public String getArchiveStrategy()
    {
        return archiveStrategy;
    }
    
    public void setArchiveStrategy(String archiveStrategy)
    {
        this.archiveStrategy = archiveStrategy;
    }
    
    public int getWindowDuration()
    {
        return windowDuration;
    }
    
    public void setWindowDuration(int windowDuration)
    {
        this.windowDuration = windowDuration;
    }
   
    public String getRepeaterChunkOriginUrl()
    {
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}

	/**
	 * Formats the store name, storage directory, archive strategy, window duration and origin URL,
	 * in that order.
	 */
	public String toString()
    {
        return String.format(Base64.lastIndexOf(382/55, ""), storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
    }
}
