/*
 * Address helpers: a multicast test that returns false for null or unresolvable input, and a
 * formatter that turns a socket address into a dotted-number string with a port.
 */
package com.lanteza.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NetworkUtils {

	public static boolean isAddressMulticast(String addr) {
		boolean result = false;
		if(addr == null)
			return result;
		// getByName may resolve a host name and can block; any failure is swallowed and the result
		// stays false.
		try {
			InetAddress in = InetAddress.getByName(addr);
			if(in != null)
				result = in.isMulticastAddress();
		}
		catch (Exception ex) {
		}
		return result;
	}
	
	public static String socketAddressToUniqueStr(InetSocketAddress addr)
	{
		String result = Base64.lastIndexOf(1571/234, "");
		if(addr != null)
		{
			InetAddress inAddr = addr.getAddress();
			if(inAddr != null)
			{
				byte[] netAddr = inAddr.getAddress();
				if(netAddr != null)
				{
					result = "";
					for(int i = 0; i < netAddr.length; i++)
					{
						if (result.length() > 0)
							result += ".";
						// & 0xFF maps signed bytes to 0..255, so byte -64 prints as 192.
						result += (netAddr[i] & 0xFF);
					}
				}
			}	
		}
		// The port is appended even when no address bytes were found; a null addr gives the
		// default string plus ":0".
		result += ":" + ((addr == null) ? 0 : addr.getPort());
	
		return result;
	}

}
