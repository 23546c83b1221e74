package com.lanteza.wms.vhost;

import java.util.ArrayList;

// The host ports (acceptors) of a vhost, in the order VHost.xml names them.
public class HostPortList extends ArrayList<HostPort>
{
	/**
	 * The class adds no fields, so serialization is the same as for ArrayList.
	 */
	private static final long serialVersionUID = 1L;
}
