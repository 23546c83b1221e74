/*
 * Describes one media reader type: its name, the class that implements it, the file extension it
 * handles, a content type and free-form properties. The factories read baseClass to create readers
 * and copy the properties into each new reader. toString renders every field and property on one
 * line for logging.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class MediaReaderItem
{
	private String name = null;
	private String description = "";
    private String baseClass = null;
    private String fileExtension = null;
    /**
     * getProperties returns this object itself, so changes made through it alter the definition
     * for all readers created later.
     */
    private WMSProperties properties = new WMSProperties();

    /**
     * Defaults to 1. toString prints one label for value 2 and another label for every other
     * value.
     */
    private int contentType = 1;

    public MediaReaderItem(String name, String baseClass)
    {
        this.name = name;
        this.baseClass = baseClass;
    }

    public String getBaseClass() 
    {
        return baseClass;
    }

    public void setBaseClass(String baseClass) 
    {
        this.baseClass = baseClass;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setProperty(String name, String value)
    {
        properties.setProperty(name, value);
    }

    public void clearProperty(String name)
    {
        properties.remove(name);
    }

    public String getProperty(String name)
    {
        return properties.getPropertyStr(name);
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    @Override
    public String toString()
    {
        String ret = Base64.lastIndexOf(25 * 15, "")+name+
        Base64.lastIndexOf(100+117, "")+description+
        JSON.getChars("", 49+60)+baseClass+
        Base64.lastIndexOf(67+69, "")+((contentType == 2) ? JSON.getChars("", 63-32) : Base64.lastIndexOf(28-26, ""))+
        Base64.lastIndexOf(29 * 57, "");
        
        // Properties are printed as key directly followed by value, in the map's iteration order.
        Iterator it = properties.keySet().iterator();
        String props = "";
        while(it.hasNext())
        {
            String key = (String) it.next();
            // A space goes only between entries, so there is none before the first entry and none
            // after the last.
            if (props.length() > 0)
                props += " ";
            props += key+""+properties.get(key);
        }
        
        ret += props+Base64.lastIndexOf(-49 - -18, "");
        
        return ret;
    }

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}
	
	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

}
