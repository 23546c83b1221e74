package com.lanteza.wms.transport.udp;

import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the server's UDP ports: RTP/RTCP port pairs (even port and the one above it) from the datagram
 * starting port up, and keeps the socket addresses that transports hold.
 */
public class UDPPortManager
{
	public static final int DEFAULT_STARTINGPORT = 6970;
	/**
	 * The highest even base port, so the odd port of its pair is 65535.
	 */
	public static final int MAXPORT = 65534;

	/**
	 * Guards the port sets, the socket addresses and nextPort. getLock hands it to callers.
	 */
	private Object lock = new Object();
	private int datagramStartingPort = DEFAULT_STARTINGPORT;
	private boolean datagramPortSharing = false;
	/**
	 * -1 until the first search. Any value outside the range makes the search restart at the
	 * starting port.
	 */
	private int nextPort = -1;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	/**
	 * Holds only the base ports of pairs handed out by the no-argument acquire.
	 */
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<String> socketAddresses = new HashSet<String>();

	public UDPPortManager()
	{
	}

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized(lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			// Reset so the next search begins at the new starting port.
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			// Keyed by the address's text, so equal text counts as one address. Returns false if
			// it is already held.
			return socketAddresses.add(socketAddress.toString());
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return socketAddresses.remove(socketAddress.toString());
		}
	}

	/**
	 * The pair a port belongs to: {even port, even port + 1}.
	 */
	public int[] expandToPortPair(int port)
	{
		// 6971 and 6970 both give {6970, 6971}.
		int base = port - (port % 2);
		return new int[]{base, base + 1};
	}

	/**
	 * Takes the pair of the given port; -1 if a port of the pair is in use.
	 */
	public int acquireUDPPortPair(int port)
	{
		// An explicit pair is neither probed on the system nor marked auto-assigned.
		int base = expandToPortPair(port)[0];
		synchronized(lock)
		{
			if (usedPorts.contains(base) || usedPorts.contains(base + 1))
				return -1;
			usedPorts.add(base);
			usedPorts.add(base + 1);
		}
		return base;
	}

	/**
	 * The next free pair from the starting port up (wrapping around), whose ports the system can bind.
	 */
	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			// A starting port of 6971 gives a search from 6970.
			int start = datagramStartingPort - (datagramStartingPort % 2);
			if (nextPort < start || nextPort > MAXPORT - 1)
				nextPort = start;
			// One full pass over the bases. With start 6970 that is (65534 - 6970) / 2 = 29282
			// bases, 6970 through 65532.
			int tries = (MAXPORT - start) / 2;
			for (int i = 0; i < tries; i++)
			{
				int base = nextPort;
				nextPort += 2;
				if (nextPort > MAXPORT - 1)
					nextPort = start;
				if (usedPorts.contains(base) || usedPorts.contains(base + 1))
					continue;
				// Each port is probed by binding it briefly. Ports held elsewhere are skipped but
				// not marked.
				if (!isPortFree(base) || !isPortFree(base + 1))
					continue;
				usedPorts.add(base);
				usedPorts.add(base + 1);
				autoAssignedPorts.add(base);
				return base;
			}
		}
		// Returned when one full pass found no free pair.
		return -1;
	}

	public void releaseUDPPortPair(int port)
	{
		int base = expandToPortPair(port)[0];
		synchronized(lock)
		{
			usedPorts.remove(base);
			usedPorts.remove(base + 1);
			// Any port of a pair releases both, whichever acquire took it.
			autoAssignedPorts.remove(base);
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			return autoAssignedPorts.contains(expandToPortPair(port)[0]);
		}
	}

	private boolean isPortFree(int port)
	{
		// The socket is closed right after binding. Any failure to bind counts as in use.
		try (DatagramSocket socket = new DatagramSocket(port))
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
