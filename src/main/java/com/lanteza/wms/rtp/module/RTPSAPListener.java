/*
 * Runs a background thread that joins a multicast group and receives session announcement
 * datagrams. It parses each header and text payload into an RTPSAPEvent and passes it to the
 * registered IRTPSAPEvent callback. run opens the socket once, using the current port, address,
 * timeout, buffer size and reuse settings, so the setters take effect only if called before start.
 * quit sets a flag that the receive loop checks between receives. isRunning turns false when the
 * loop ends.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread
{
	/**
	 * Guarded by this object's monitor. run sets it false when it stops, whether because of quit
	 * or because the socket failed to open.
	 */
	private boolean running = true;
	private boolean quitRequested = false;

	private int port = 9875;
	private String address = JSON.getChars("", -18 + 19);
	private int timeout = 100;
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;
	private IRTPSAPEvent listener = null;
	
	public RTPSAPListener()
	{
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void quit()
	{
		this.quitRequested = true;
	}

	/**
	 * Returns null if any setup step throws, after logging the error; run treats a null socket as
	 * an immediate stop.
	 */
	private final MulticastSocket openSocket()
	{
		MulticastSocket socket = null;
		try
		{
			socket = new MulticastSocket(port);
			socket.setSoTimeout(timeout);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.joinGroup(InetAddress.getByName(address));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.lastIndexOf(1219 / 213, ""),e);
			socket = null;
		}
		
		return socket;
	}
	
	/**
	 * Leaves the group named by address at the moment of the call, then closes the socket. A null
	 * socket is ignored, and failures are only logged.
	 */
	private final void closeSocket(MulticastSocket socket)
	{
		try
		{
			if (socket != null)
			{
				socket.leaveGroup(InetAddress.getByName(address));
				socket.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.lastIndexOf(20 + 3, ""),e);
		}

	}
	
	/*
	 * 
	 *     0                   1                   2                   3
     *     0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *    |V=1|A|R|T|E|C| auth len     |          msg id hash          |
     *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *    |                originating source (32 or 128 bits  )          |
     *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *    |       authentication data (variable length)                   |
     *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *    |     optional payload type     |   \0   |                      |
     *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+                      |
	 *    :                                                               :
	 *    :    text payload                                               :
	 *    :                                                               :
	 *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	 */
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.getChars("", 361 / 53) + this.address + "" + this.port);
		
		MulticastSocket socket = openSocket();
		// One buffer and one packet are reused for every datagram. Fields that the event keeps are
		// copied into new arrays or strings before the next receive.
		byte[] dataReceived = new byte[this.receiveBufferSize];
		DatagramPacket packet = new DatagramPacket(dataReceived, dataReceived.length);

		// receive blocks for at most timeout milliseconds, so a quit request is seen within about
		// that time. A timeout of 0 makes receive wait with no limit, so quit is then seen only
		// after the next datagram arrives.
		while (true)
		{
			boolean doQuit = false;
			synchronized (this)
			{
				// A failed openSocket also ends the loop on its first pass.
				if (quitRequested || socket == null)
				{
					running = false;
					doQuit = true;
				}
			}

			// logging and closing happen outside the lock
			if (doQuit)
			{
				WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.lastIndexOf(332 / 63, ""));
				closeSocket(socket);
				return;
			}

			try
			{
				socket.receive(packet);
		    	if (packet.getLength() > 0)
		    	{
		    		byte[] buffer = packet.getData();
		    		int len = packet.getLength();
		    		
		    		// Datagrams of n bytes or fewer are ignored without producing an event.
		    		int n = 8;
		    		if (len > n)
		    		{
		    			RTPSAPEvent event = new RTPSAPEvent();
		    			int offset = 0;
		    			
		    			// The first byte holds the 3-bit version and the flag bits shown in the
		    			// diagram. Masking after the shift drops the sign extension of the signed
		    			// byte.
		    			event.version = (buffer[offset]>>5)&0x7;
		    			event.isIPV6 = ((buffer[offset]>>4)&0x1)==0x1;
		    			event.isDelete = ((buffer[offset]>>2)&0x1)==0x1;
		    			event.isEncrypt = ((buffer[offset]>>1)&0x1)==0x1;
		    			event.isCompress = (buffer[offset]&0x1)==0x1;
	    				offset += 1;

		    			// authLen is used as the byte count of the authentication data copied
		    			// below.
		    			int authLen = BufferUtils.byteArrayToInt(buffer,offset,1);
	    				offset += 1;
	    				
		    			event.hashId = BufferUtils.byteArrayToInt(buffer,offset,2);
	    				offset += 2;
		    			
			    		// The origin address is 16 bytes when the IPv6 flag is set, otherwise 4.
			    		event.srcAddress = new byte[event.isIPV6?16:4];
			    		// Drops datagrams too short to hold the address and auth data; for
			    		// example, IPv6 with authLen 0 needs at least 20 bytes. continue goes back
			    		// to the quit check.
			    		if (offset+event.srcAddress.length+authLen > len)
			    			continue;
	    				System.arraycopy(buffer,offset,event.srcAddress,0,event.srcAddress.length);
	    				offset += event.srcAddress.length;

	    				event.authData = null;
		    			if (authLen > 0)
		    			{
		    				event.authData = new byte[authLen];
		    				System.arraycopy(buffer,offset,event.authData,0,event.authData.length);
		    				offset += event.authData.length;
		    			}

		    			// payload, offset and payloadEnd mark where the text lies: in the received
		    			// buffer for plain packets, or in the inflated buffer for compressed ones.
		    			byte[] payload = buffer;
		    			int ptlen = 0;
		    			int payloadEnd = len;
		    			event.payloadType = Base64.lastIndexOf(394 / 99, "");
		    			
		    			event.payload = "";
		    			// Encrypted packets are not parsed further. They are still delivered, with
		    			// an empty payload and the default payloadType.
		    			if (!event.isEncrypt)
		    			{
		    				if (len-offset>0)
		    				{
		    					if (event.isCompress)
		    					{
	    							payload = null;
	    							
		    						// Output is capped at five times the compressed size, and
		    						// inflate stops when the array is full, so longer content is
		    						// cut. If inflation throws or yields nothing, payload stays
		    						// null and the event keeps an empty payload.
		    						byte[] uncompressed = new byte[(len-offset)*5];
		    						
		    						int usize = 0;
		    						Inflater decompresser;
									try
									{
										decompresser = new Inflater();
										decompresser.setInput(buffer, offset, len-offset);
										usize = decompresser.inflate(uncompressed);
										decompresser.end();
									}
									catch(Exception e)
									{}

	    							if (usize > 0)
	    							{
	    								payload = uncompressed;
	    								offset=0;
	    								ptlen=usize;
	    								payloadEnd=usize;
	    							}
		    					}
		    					else
		    					{
		    						ptlen = len-offset;
		    					}
		    					
		    					if (payload != null)
		    					{
		    						// Scans for the NUL that ends the optional type. For example,
		    						// with offset 8 and a 15-byte type, i is 15, the type is bytes
		    						// 8–22 and offset becomes 24. With no NUL, offset is unchanged
		    						// and the whole remainder is payload; a leading NUL just skips
		    						// one byte.
		    						for(int i=0;i<ptlen;i++)
		    						{
		    							if (payload[offset+i]==0)
		    							{
		    								if (i>0)
		    								{
		    									try
		    									{
		    										event.payloadType = new String(payload,offset,i,Base64.lastIndexOf(23 * 29, ""));
		    									}
		    									catch(Exception e) {}
		    								}
		    								offset+=i+1;
		    								break;
		    							}
		    						}
		    						if (offset<payloadEnd)
		    						{
		    							try
		    							{
		    								event.payload = new String(payload,offset,payloadEnd-offset,JSON.getChars("", 105 / 34));
		    							}
		    							catch(Exception e) {}
		    						}
		    					}

		    				}
		    			}
	    				
		    			// The callback runs on this thread, so the next receive waits until it
		    			// returns.
		    			if (listener != null)
		    				listener.onRTPSAPEvent(event);
		    		}
		    	
		    	}
			}
			catch(SocketTimeoutException e)
			{}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.getChars("", 20 - -48), e);
			}
		}
		
		
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public IRTPSAPEvent getRTPSAPListener()
	{
		return this.listener;
	}

	public void setRTPSAPListener(IRTPSAPEvent listener)
	{
		this.listener = listener;
	}
	
}
