/*
 * Chooses, for each bind, between a port-sharing manager and a dedicated transport. Direction mask
 * 1 binds through UDPPortSharingManager; other masks go to a lazily created delegate, which is
 * RTPMulticastTransport or RTPUDPTransportMina depending on the multicast flag and copies this
 * transport's context. Each binding is recorded by a unique address string, so unbind knows which
 * path to undo. Map updates and delegate creation happen under one lock, while the actual bind and
 * unbind calls run outside it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
    class AddressHolder
    {
        InetSocketAddress address;
        /**
         * When true, the address was bound through the port-sharing manager; when false, it was
         * bound through the delegate.
         */
        boolean sharedPort = false;

        AddressHolder(InetSocketAddress socketAddress, boolean shared)
        {
            address = socketAddress;
            sharedPort = shared;
        }
    }

    private boolean                            multicast     = false;
    private UDPPortSharingManager              portSharingManager = null;
    private IUDPTransport                      transport     = null;
    /**
     * Keyed by NetworkUtils.socketAddressToUniqueStr of the bound address, so unbind must get a
     * matching address to find the entry.
     */
    private Map<String, AddressHolder>         addressHolders = new HashMap<String, AddressHolder>();
    private Object                             lock          = new Object();

    public UDPTransportShared()
    {
        super();
    }

    public void init(UDPPortSharingManager manager, boolean isMulticast)
    {
        portSharingManager = manager;
        multicast = isMulticast;
    }

    /**
     * Called both inside and outside synchronized(lock), which works because Java monitors are
     * reentrant. The delegate is created once and the multicast flag is read only at that moment,
     * so setMulticast after that has no effect on it.
     */
    private final IUDPTransport getOrCreateTransport()
    {
        IUDPTransport retVal = null;

        synchronized(lock)
        {
            if (transport == null)
            {
                if (multicast)
                    transport = new RTPMulticastTransport();
                else
                    transport = new RTPUDPTransportMina();

                transport.copyContext(this);
            }
            retVal = transport;
        }

        return retVal;
    }
	
	@Override
    public InetSocketAddress bind(RTPUDPDatagramConfig sessionConfig, IUDPMessageHandler handler,
    		String localAddr, int localPort, String remoteAddr, int remotePort, int directionMask)
	{
        InetSocketAddress address = null;
        address = (localAddr == null) ? new InetSocketAddress(localPort) : new InetSocketAddress(localAddr, localPort);
        // Only direction mask 1 uses the shared port; any other mask, including 2, gets the
        // dedicated delegate.
        boolean shared = (directionMask == 1);
        WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.lastIndexOf(50 - 62, "") + this.getLoggingContextStr() + JSON.getChars("", 35 + 11) + localPort + JSON.getChars("", -40 - 16) + (directionMask == 1) + JSON.getChars("", -26 - -4) + portSharingManager.isPortAutoAssigned(localPort) + Base64.lastIndexOf(24 - -36, "") + shared);
        
        String key = NetworkUtils.socketAddressToUniqueStr(address);
        
        IUDPTransport delegate = null;
        synchronized(lock)
        {
            if (!shared)
                delegate = getOrCreateTransport();
            // The holder replaces any earlier entry with the same key, so the later bind decides
            // how the address is unbound.
            addressHolders.put(key, new AddressHolder(address, shared));
        }

        Executor executor = getExecutor();

        // The delegate's returned address is ignored; the caller always receives the address built
        // from localAddr and localPort.
        if (delegate != null)
        	delegate.bind(sessionConfig, handler, localAddr, localPort, remoteAddr, remotePort, directionMask);
        else
            portSharingManager.bind(this, address, handler, executor, sessionConfig);        

        return address;
	}
	
	@Override
	public void unbindAll()
	{
        List<AddressHolder> holders = new ArrayList<AddressHolder>();
        IUDPTransport delegate = null;
	    synchronized(lock)
	    {
            // The delegate is fetched only if at least one holder is non-shared, since shared
            // holders unbind through the port-sharing manager.
            Iterator<AddressHolder> it = addressHolders.values().iterator();
            while(it.hasNext())
            {
                AddressHolder holder = it.next();
                if (holder != null)
                {
                    // if we have a dedicated transport we need to unbind it
                    if (!holder.sharedPort)
                        delegate = getOrCreateTransport();
                    holders.add(holder);
                }
            }
            addressHolders.clear();
	    }
        
        Iterator<AddressHolder> it = holders.iterator();
        while(it.hasNext())
        {
            AddressHolder holder = it.next();
            unbind(holder, delegate);
        }
	}
	
	/**
	 * For a non-shared holder the delegate must not be null; both callers fetch it in that case. A
	 * null holder does nothing.
	 */
	protected void unbind(AddressHolder holder, IUDPTransport delegate)
	{
        if (holder != null)
        {
            if (!holder.sharedPort)
                delegate.unbind(holder.address);
            else
                portSharingManager.unbind(this,holder.address);
        }
	}
	
	@Override
    public void unbind(InetSocketAddress address)
    {
        AddressHolder holder = null;
        IUDPTransport delegate = null;
        String key = NetworkUtils.socketAddressToUniqueStr(address);
        synchronized(lock)
        {
            // A second unbind of the same address finds no holder and so does nothing.
            holder = addressHolders.remove(key);
            if ((holder != null) && (!holder.sharedPort))
            {
                delegate = getOrCreateTransport();
            }
        }
		
        unbind(holder, delegate);
    }

	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}

}
