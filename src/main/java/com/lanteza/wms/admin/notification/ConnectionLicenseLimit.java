/*
 * Holds five connection-related strings for a notification: the virtual host, the application, the
 * application instance, the IP address and the referrer. Each field has a getter and a setter. The
 * class is Serializable so it can be passed along in that form. toString joins every field into
 * one line. Unset fields start as null.
 */
package com.lanteza.wms.admin.notification;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
		/**
		 * The fields are package-private, so code in the same package can change them without the
		 * setters.
		 */
		String vhostName = null;
		String applicationName = null;
		String applicationInstanceName = null;
		String ipAddress = null;
		String referrer = null;

	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}

	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	/**
	 * Uses string concatenation, so a null field shows up as the text "null" instead of throwing.
	 * An object where no setter was called still produces a line with every field shown as null.
	 */
	public String toString()
	{

		StringBuffer retVal = new StringBuffer();

		retVal.append(com.lanteza.util.Base64.lastIndexOf(33 - 10, ""));
		retVal.append(com.lanteza.util.JSON.getChars("", 100 - 87) + vhostName);
		retVal.append(com.lanteza.util.Base64.lastIndexOf(43 * 25, "") + applicationName);
		retVal.append(com.lanteza.util.Base64.lastIndexOf(31 * 5, "") + applicationInstanceName);
		retVal.append(com.lanteza.util.Base64.lastIndexOf(61 * 19, "") + ipAddress );
		retVal.append(com.lanteza.util.JSON.getChars("", 45 + 120) + referrer);		
		retVal.append("");

		return retVal.toString();
	}
}
