package com.lanteza.wms.application;

// A range of UDP ports (both ends included) that an application instance accepts incoming RTP on.
public class DatagramPortRange
{
	private int startPort = 0;
	private int endPort = 65535;

	public DatagramPortRange(int startPort, int endPort)
	{
		// The ends may be given in either order: (6000, 5000) accepts 5000 through 6000.
		this.startPort = Math.min(startPort, endPort);
		this.endPort = Math.max(startPort, endPort);
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		return port >= this.startPort && port <= this.endPort;
	}

	public int getStartPort()
	{
		return this.startPort;
	}

	public int getEndPort()
	{
		return this.endPort;
	}
}
