/*
 * Holds the pools of MINA unicast acceptors and connectors and hands them out in round-robin
 * order. Each pool entry is created on demand from the vhost given to init, so init must run
 * before the first getNext call. It also collects sessions queued by killSession and closes them
 * on the next doIdle, away from the caller's thread. The acceptor and connector indexes share one
 * lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost 										vhost = null;
	/**
	 * These are pool sizes: the getNext methods cycle through this many entries, and each must be
	 * positive or the modulo throws ArithmeticException.
	 */
	private int 										unicastIncomingProcessorCount = 2;
	private int 										unicastOutgoingProcessorCount = 4;
	private int 										multicastIncomingProcessorCount = 1;
	private int 										multicastOutgoingProcessorCount = 1;
	private Object										lock = new Object();

	private	List<UDPTransportUnicastAcceptor> 			unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int											acceptorIndex = 0;
	
	private List<UDPTransportUnicastConnector> 			unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int											connectorIndex = 0;
	
	/**
	 * Sessions waiting to be closed; each doIdle call swaps this list out under its own lock
	 * before closing the sessions.
	 */
	private List<IoSession> 							killedSessions = new ArrayList<IoSession>();
	
	public UDPTransportManager()
	{		
	}

	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void killSession(IoSession session)
	{
		synchronized(killedSessions)
		{
			killedSessions.add(session);
		}
	}
	
	/**
	 * The list is copied and cleared under the lock, and each session is closed outside it. A
	 * failure closing one session is ignored, so the others still close.
	 */
	public void doIdle()
	{
		List<IoSession> sessions = new ArrayList<IoSession>();
		synchronized(killedSessions)
		{
			sessions.addAll(killedSessions);
			killedSessions.clear();
		}
		
		Iterator<IoSession> iter = sessions.iterator();
		while(iter.hasNext())
		{
			IoSession session = iter.next();
			try
			{
				session.close();
			}
			catch(Exception e)
			{}
		}
		sessions.clear();
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;
		synchronized(lock)
		{
			// The pool grows lazily. With a count of 2, the first call creates entry 0 and the
			// second creates entry 1. The index then wraps to 0, so the third call reuses entry 0.
			// Lowering the count later can leave the index pointing past the list, which creates
			// another entry.
			if (acceptorIndex >= unicastAcceptors.size())
			{
				acceptor = UDPTransportUnicastAcceptor.newInstance(vhost);
				unicastAcceptors.add(acceptor);
			}
			else
				acceptor = unicastAcceptors.get(acceptorIndex);
			acceptorIndex = (acceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		return acceptor;
	}
	
	public UDPTransportUnicastConnector getNextConnector()
	{	
		UDPTransportUnicastConnector connector = null;
		synchronized(lock)
		{
			if (connectorIndex >= unicastConnectors.size())
			{
				connector = UDPTransportUnicastConnector.newInstance(vhost);
				unicastConnectors.add(connector);
			}
			else
				connector = unicastConnectors.get(connectorIndex);
			connectorIndex = (connectorIndex + 1) % unicastOutgoingProcessorCount;
		}
		return connector;
	}
	
	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.getChars("", 126 - 112));
		sb.append(Base64.lastIndexOf(1069 / 198, "") + unicastIncomingProcessorCount + "");
		sb.append(JSON.getChars("", 1500 / 217) + unicastOutgoingProcessorCount + "");
		sb.append(JSON.getChars("", 39 * 35) + multicastIncomingProcessorCount + "");
		sb.append(JSON.getChars("", 11 + 121) + multicastOutgoingProcessorCount + "");
		sb.append("");
		
		return sb.toString();
	}
}
