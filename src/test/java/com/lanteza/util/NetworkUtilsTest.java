package com.lanteza.util;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;

import org.junit.Test;

public class NetworkUtilsTest
{
	// UDP/RTP transports join a group only for a multicast address, and key sockets by address:port
	@Test
	public void multicastAddressesAndSocketKeys()
	{
		// The first address lies in the IPv4 multicast range and loopback does not; null gives
		// false instead of throwing.
		assertTrue(NetworkUtils.isAddressMulticast("239.1.2.3"));
		assertFalse(NetworkUtils.isAddressMulticast("127.0.0.1"));
		assertFalse(NetworkUtils.isAddressMulticast(null));
		assertEquals("127.0.0.1:5004", NetworkUtils.socketAddressToUniqueStr(new InetSocketAddress("127.0.0.1", 5004)));
	}
}
