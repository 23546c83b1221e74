/*
 * Runs a daemon thread that listens for UDP packets on one host. It acknowledges each packet
 * carrying the expected header by echoing it back with its fifth byte set to 1, then logs the
 * fields it parses from the payload. init must be called once after construction: it resolves the
 * host, opens and configures the socket, and starts the thread only if every step succeeded.
 * shutdown only clears a flag under lock; run notices it after its current receive returns or
 * times out, then closes the socket.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int LISTENER_PORT = 9430;
	public static final int MAX_PACKETSIZE = 1500;
	
    private String host = null;
    private DatagramSocket socket = null;
    
    private int packetSize = MAX_PACKETSIZE;

    private int port = LISTENER_PORT;
    private int receiveBufferSize = 256000;
    private int sendBufferSize = 256000;
    /**
     * Receive timeout in milliseconds. It bounds how long run blocks before checking the running
     * flag, so with no traffic a shutdown takes effect within about 125 ms.
     */
    private int soTimeout = 125;
    private boolean reuseAddress = true;

	private Object lock = new Object();
    private boolean running = true;
    private InetAddress address = null;
    private boolean multicast = false;
    
    public SmoothStreamingMulticastAuthorizer(String host)
    {
        this.host = host;
    }

    public void init()
    {
    	boolean initOK = false;
    	try
    	{
    		address = InetAddress.getByName(host);   		
        	multicast = address.isMulticastAddress();
        	// A multicast host gets a socket bound to the port on all interfaces plus the group
        	// join below. Any other host binds the port on that address only.
        	if (multicast)
        		socket = new MulticastSocket(port);
        	else
        	    socket = new DatagramSocket(port, address);
        	
        	socket.setReceiveBufferSize(receiveBufferSize);
        	socket.setSendBufferSize(sendBufferSize);
        	socket.setReuseAddress(reuseAddress);
        	socket.setSoTimeout(soTimeout);
        	if (multicast)
        		((MulticastSocket)socket).joinGroup(address);
        	initOK = true;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.lastIndexOf(366/76,"")+host+JSON.getChars("",46-32),e);
    	}
    	
    	if (initOK)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(JSON.getChars("",329/75)+host+Base64.lastIndexOf(29*53,"")+host+""+port);
    		setName(Base64.lastIndexOf(33*61,"")+host+"");
    		setDaemon(true);
    		start();
    	}
    	else
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).warn(JSON.getChars("",-10- -53)+host+Base64.lastIndexOf(35+52,""));
    	}
    }

    public void shutdown()
    {
    	synchronized(lock)
    	{
    		running = false;
    	}
    }

    public void run()
    {
      	while(true)
    	{
       		try
       		{
	        	byte buf[] = new byte[packetSize];
	        	DatagramPacket packet = new DatagramPacket(buf, buf.length);
	        	socket.receive(packet);
	        	int packetLen = packet.getLength();

        		if (packetLen >= 5 && buf[0] == 83 && buf[1] == 76 && buf[2] == 0 && buf[4] == 0)		// SL.
        		{
		        	// build and send ack
		        	buf[4] = 1;
		        	// The buffer, already marked as an acknowledgement in byte 4, is echoed up to
		        	// packetLen. It goes to the group address and listener port when multicast,
		        	// otherwise back to the sender's socket address. A failed send is swallowed so
		        	// the fields below are still parsed and logged.
		        	try
		        	{
		        		DatagramPacket sendpacket = null; 
			        	if (multicast)
			        		sendpacket = new DatagramPacket(buf, 0, packetLen, address, port);       		
			        	else
			        		sendpacket = new DatagramPacket(buf, 0, packetLen, packet.getSocketAddress());       		
			        	socket.send(sendpacket);
		        	}
		        	catch(Exception e){}
		        	
		        	long sequence = -1;
		        	int notifPort = -1;
		        	int streamNameLen = 0;
		        	int addressLen = 0;
		        	String streamName = JSON.getChars("",125-75);
		        	InetAddress notifInetAddress = null;
		        	String notifAddressStr = JSON.getChars("",-16-10);
		        	
		        	// Fields follow the 5-byte header: a 4-byte sequence, a 2-byte notification
		        	// port, a 2-byte name length, a 1-byte address length, then the name and
		        	// address bytes. Each read happens only if it fits in packetLen, but index
		        	// always advances, so a short packet leaves the later fields at their
		        	// defaults. Example: a 14-byte packet fills sequence (bytes 5-8), port (9-10),
		        	// name length (11-12) and address length (13). With both lengths 0, the name
		        	// becomes empty and no address parses.
		        	int index = 5;

		        	if (index+4 <= packetLen)
		        		sequence = BufferUtils.byteArrayToLong(buf, index, 4, true);
		        	index += 4;

		        	if (index+2 <= packetLen)
		        		notifPort = BufferUtils.byteArrayToInt(buf, index, 2, true);
		        	index += 2;

		        	if (index+2 <= packetLen)
		        		streamNameLen = BufferUtils.byteArrayToInt(buf, index, 2, true);
		        	index += 2;

		        	if (index+1 <= packetLen)
		        		addressLen = BufferUtils.byteArrayToInt(buf, index, 1);
		        	index += 1;

		        	if (index+streamNameLen <= packetLen)
		        		streamName = new String(buf, index, streamNameLen);
		        	index += streamNameLen;

		        	if (index+addressLen <= packetLen)
		        	{
		        		byte notifAddressBA[] = new byte[addressLen];
		        		System.arraycopy(buf, index, notifAddressBA, 0, addressLen);
		        		// getByAddress rejects arrays that are not 4 or 16 bytes long; the
		        		// exception is dropped and notifAddressStr keeps its default.
		        		try {notifInetAddress = InetAddress.getByAddress(notifAddressBA);} catch(Exception e){}
		        		if (notifInetAddress != null)
		        		{
		        			notifAddressStr = notifInetAddress.toString();
		        			if (notifAddressStr.startsWith(""))
		        				notifAddressStr = notifAddressStr.substring(1);
		        		}
		        	}
		        	index += addressLen;
		        	        	
		        	StringBuffer logMsg = new StringBuffer();
		        	logMsg.append(JSON.getChars("",44-13));
		        	logMsg.append(JSON.getChars("",63*19)+sequence+JSON.getChars("",57-56));
		        	logMsg.append(Base64.lastIndexOf(24+12,"")+streamName+Base64.lastIndexOf(-16+19,""));
		        	logMsg.append(JSON.getChars("",19*9)+notifAddressStr+JSON.getChars("",9*45));
		        	logMsg.append(JSON.getChars("",1514/231)+notifPort);
		        	logMsg.append("");
		        	WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(logMsg.toString());
        		}
        	}
        	catch(SocketTimeoutException e)
        	{
        	}
        	catch(Exception e)
        	{
        		// Any other receive or handling error is logged and the loop keeps running; only
        		// the running flag ends it.
        		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.lastIndexOf(76-57,"")+host+Base64.lastIndexOf(389/97,""),e);    		
        	}

        	synchronized(lock)
        	{
        		if (!running)
        			break;
        	}
    	}
      	socket.close();
      	WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(JSON.getChars("",53-61)+host+Base64.lastIndexOf(18- -24,"")+host+""+port);
    }
}
