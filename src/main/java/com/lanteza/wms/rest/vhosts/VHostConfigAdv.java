/*
 * Holds the advanced settings of one virtual host as plain fields, each tied by annotations to a
 * node of the VHost XML file and to a section and setting name in the advanced-settings view. The
 * class annotations bind it to a GET and PUT REST location under a server and a vhost, and give it
 * an XStream alias. Loading, validation and saving come from ConfigBaseAdv. The class puts the
 * vhost name into a string key map, either from the one-argument constructor or from the incoming
 * request in doInit, and getFilename later reads that entry to pick the vhost directory. The
 * static getObjectFromREST helpers build a URL with ConfigBaseAdv.getUrl and fetch a populated
 * instance through VHostConfig.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

/**
 * Jackson auto-detection is set to NONE, so Jackson does not pick up the public getters, setters
 * or fields below just because they are visible. The restLocation placeholders serverName and
 * vhostName are filled per request.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("VHostAdv")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/adv", restVerbs = "GET,PUT", xmlFilename = "VHost.xml")
@WMSDescription(text = "Server VHost, Advanced settings", get = "Retrieves the specified advanced VHost configuration", put = "Updates the specified advanced VHost configuration")

/**
 * Container for advanced VHost configuration variables
 */
public class VHostConfigAdv extends ConfigBaseAdv {
	/**
	 * Set only by the one-argument constructor. An instance made with the default constructor
	 * keeps this null, and the vhost name then exists only in the string key map that doInit fills
	 * from the request.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * Calls the superclass first so its setup runs before the list of undocumented property paths
	 * is set here.
	 */
	@Override
	protected void subConstructor(boolean isWMS170forward)
	{
		super.subConstructor(isWMS170forward);
		// Assigning a new list replaces any list the superclass call may have stored, so after
		// this step the field holds exactly the one entry added below.
		pathsForUndocumentedProperties = new ArrayList<String>();
		// The single path is computed at run time by Severity.getChars from the encoded literal
		// and the numeric argument.
		pathsForUndocumentedProperties.add(Severity.getChars(106+40, "=A{zb8NQuhh"));
	}
	
	/**
	 * Every setting field carries XStreamOmitField, so XStream does not write it as a field of
	 * this object. Its value is instead mapped through the xpath to the text of a VHost.xml node
	 * and listed under the section and name given in the advanced-setting annotation. As a
	 * primitive, an int field reads zero and a boolean reads false until something assigns it.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/Application/ApplicationTimeout/text()")
	@WMSXMLAdvSetting(sectionName = "Application", name = "applicationTimeout")
	protected int applicationTimeout;
	public int getApplicationTimeout() {
		return applicationTimeout;
	}
	public void setApplicationTimeout(int applicationTimeout) {
		this.applicationTimeout = applicationTimeout;
	}

	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/Application/PingTimeout/text()")
	@WMSXMLAdvSetting(sectionName = "Application", name = "pingTimeout")
	protected int pingTimeout;
	public int getPingTimeout() {
		return pingTimeout;
	}
	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/Application/ValidationFrequency/text()")
	@WMSXMLAdvSetting(sectionName = "Application", name = "validationFrequency")
	protected int validationFrequency;
	public int getValidationFrequency() {
		return validationFrequency;
	}
	public void setValidationFrequency(int validationFrequency) {
		this.validationFrequency = validationFrequency;
	}

	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/Application/MaximumPendingWriteBytes/text()")
	@WMSXMLAdvSetting(sectionName = "Application", name = "maximumPendingWriteBytes")
	protected int maximumPendingWriteBytes;
	public int getMaximumPendingWriteBytes() {
		return maximumPendingWriteBytes;
	}
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/Application/MaximumSetBufferTime/text()")
	@WMSXMLAdvSetting(sectionName = "Application", name = "maximumSetBufferTime")
	protected int maximumSetBufferTime;
	public int getMaximumSetBufferTime() {
		return maximumSetBufferTime;
	}
	public void setMaximumSetBufferTime(int maximumSetBufferTime) {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
	
	/**
	 * The advanced-setting annotation declares hasDefault with a default of 30000, and the field
	 * sits in the Application section like the fields above it.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/Application/UnidentifiedSessionTimeout/text()")
	@WMSXMLAdvSetting(sectionName = "Application", name = "unidentifiedSessionTimeout", hasDefault = true, defaultInt = 30000)
	protected int unidentifiedSessionTimeout;
	
	/**
	 * First field of the NetConnections section, and the annotation declares a default of 250.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/IdleFrequency/text()")
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "idleFrequency", hasDefault = true, defaultInt = 250)
	protected int idleFrequency;
	public int getIdleFrequency() {
		return idleFrequency;
	}
	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}

	/**
	 * The next socket fields read child elements of NetConnections/SocketConfiguration but stay in
	 * the NetConnections section of the advanced view.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/ReceiveBufferSize/text()")
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "receiveBufferSize")
	protected int receiveBufferSize;
	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}
	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}
	
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/ReadBufferSize/text()")
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "readBufferSize")
	protected int readBufferSize;
	public int getReadBufferSize() {
		return readBufferSize;
	}
	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}
	
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/SendBufferSize/text()")
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "sendBufferSize")
	protected int sendBufferSize;
	public int getSendBufferSize() {
		return sendBufferSize;
	}
	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}
	
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/KeepAlive/text()")
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "keepAlive")
	protected boolean keepAlive;
	public boolean isKeepAlive() {
		return keepAlive;
	}
	
	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}
	
	/**
	 * First field whose xpath annotation sets canRemove to true. The advanced-setting annotation
	 * also declares hasDefault with defaultInt as written.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/TrafficClass/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "trafficClass", hasDefault = true, defaultInt = 1234567890)
	protected int trafficClass;
	public int getTrafficClass() {
		return trafficClass;
	}
	public void setTrafficClass(int trafficClass) {
		this.trafficClass = trafficClass;
	}
	
	/**
	 * Like TrafficClass above it, this node and the SocketConfiguration nodes up to
	 * AcceptorBackLog set canRemove on the xpath mapping, while ReceiveBufferSize, ReadBufferSize,
	 * SendBufferSize and KeepAlive do not.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/OobInline/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "oobInline")
	protected boolean oobInline;
	public boolean isOobInline() {
		return oobInline;
	}
	public void setOobInline(boolean oobInline) {
		this.oobInline = oobInline;
	}
	
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/SoLingerTime/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "soLingerTime")
	protected int soLingerTime;
	public int getSoLingerTime() {
		return soLingerTime;
	}
	public void setSoLingerTime(int soLingerTime) {
		this.soLingerTime = soLingerTime;
	}
	
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/TcpNoDelay/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "tcpNoDelay")
	protected boolean tcpNoDelay;
	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}
	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}
	
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/AcceptorBackLog/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "acceptorBackLog")
	protected int acceptorBackLog;
	public int getAcceptorBackLog() {
		return acceptorBackLog;
	}
	public void setAcceptorBackLog(int acceptorBackLog) {
		this.acceptorBackLog = acceptorBackLog;
	}
	
	/**
	 * The only field in the HTTPTunnel section.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/HTTPTunnel/KeepAliveTimeout/text()")
	@WMSXMLAdvSetting(sectionName = "HTTPTunnel", name = "keepAliveTimeout")
	protected int keepAliveTimeout;
	public int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}
	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}

	/**
	 * Starts the RTPDatagramIncoming group under RTP/DatagramConfiguration/Incoming. The _in
	 * suffix keeps these names apart from the NetConnections fields of the same name and from the
	 * _out group. The setters take unsuffixed parameter names and store them into the suffixed
	 * fields.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/ReuseAddress/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "reuseAddress_in")
	protected boolean reuseAddress_in;
	public boolean isReuseAddress_in() {
		return reuseAddress_in;
	}
	public void setReuseAddress_in(boolean reuseAddress) {
		this.reuseAddress_in = reuseAddress;
	}

	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/ReceiveBufferSize/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "receiveBufferSize_in")
	protected int receiveBufferSize_in;
	public int getReceiveBufferSize_in() {
		return receiveBufferSize_in;
	}
	public void setReceiveBufferSize_in(int receiveBufferSize) {
		this.receiveBufferSize_in = receiveBufferSize;
	}
	
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/SendBufferSize/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "sendBufferSize_in")
	protected int sendBufferSize_in;
	public int getSendBufferSize_in() {
		return sendBufferSize_in;
	}
	public void setSendBufferSize_in(int sendBufferSize) {
		this.sendBufferSize_in = sendBufferSize;
	}
	
	/**
	 * In the incoming group, canRemove is set only for MulticastBindToAddress,
	 * MulticastInterfaceAddress and TrafficClass.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastBindToAddress/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "multicastBindToAddress_in")	
	protected boolean multicastBindToAddress_in;
	public boolean isMulticastBindToAddress_in() {
		return multicastBindToAddress_in;
	}
	public void setMulticastBindToAddress_in(boolean multicastBindToAddress) {
		this.multicastBindToAddress_in = multicastBindToAddress;
	}

	/**
	 * The interface address is held as an int, mapped from the node text like the other numeric
	 * settings.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastInterfaceAddress/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "multicastInterfaceAddress_in")	
	protected int multicastInterfaceAddress_in;
	public int getMulticastInterfaceAddress_in() {
		return multicastInterfaceAddress_in;
	}
	public void setMulticastInterfaceAddress_in(int multicastInterfaceAddress) {
		this.multicastInterfaceAddress_in = multicastInterfaceAddress;
	}

	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/TrafficClass/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "trafficClass_in")		
	protected int trafficClass_in;
	public int getTrafficClass_in() {
		return trafficClass_in;
	}
	public void setTrafficClass_in(int trafficClass) {
		this.trafficClass_in = trafficClass;
	}

	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastTimeout/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "multicastTimeout_in")
	protected int multicastTimeout_in;
	public int isMulticastTimeout_in() {
		return multicastTimeout_in;
	}
	public void setMulticastTimeout_in(int multicastTimeout) {
		this.multicastTimeout_in = multicastTimeout;
	}

	/**
	 * Last field of the incoming group.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/DatagramMaximumPacketSize/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "datagramMaximumPacketSize_in")
	protected int datagramMaximumPacketSize_in;
	public int getDatagramMaximumPacketSize_in() {
		return datagramMaximumPacketSize_in;
	}
	public void setDatagramMaximumPacketSize_in(int datagramMaximumPacketSize) {
		this.datagramMaximumPacketSize_in = datagramMaximumPacketSize;
	}

	/**
	 * Mirrors the incoming group node for node under Outgoing, in the RTPDatagramOutgoing section
	 * with _out names. The same three nodes set canRemove.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/ReuseAddress/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "reuseAddress_out")
	protected boolean reuseAddress_out;
	public boolean isReuseAddress_out() {
		return reuseAddress_out;
	}
	public void setReuseAddress_out(boolean reuseAddress) {
		this.reuseAddress_out = reuseAddress;
	}

	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/ReceiveBufferSize/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "receiveBufferSize_out")
	protected int receiveBufferSize_out;
	public int getReceiveBufferSize_out() {
		return receiveBufferSize_out;
	}
	public void setReceiveBufferSize_out(int receiveBufferSize) {
		this.receiveBufferSize_out = receiveBufferSize;
	}

	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/SendBufferSize/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "sendBufferSize_out")
	protected int sendBufferSize_out;
	public int getSendBufferSize_out() {
		return sendBufferSize_out;
	}
	public void setSendBufferSize_out(int sendBufferSize) {
		this.sendBufferSize_out = sendBufferSize;
	}

	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastBindToAddress/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "multicastBindToAddress_out")
	protected boolean multicastBindToAddress_out;
	public boolean isMulticastBindToAddress_out() {
		return multicastBindToAddress_out;
	}
	public void setMulticastBindToAddress_out(boolean multicastBindToAddress) {
		this.multicastBindToAddress_out = multicastBindToAddress;
	}

	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastInterfaceAddress/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "multicastInterfaceAddress_out")
	protected int multicastInterfaceAddress_out;
	public int getMulticastInterfaceAddress_out() {
		return multicastInterfaceAddress_out;
	}
	public void setMulticastInterfaceAddress_out(int multicastInterfaceAddress) {
		this.multicastInterfaceAddress_out = multicastInterfaceAddress;
	}

	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/TrafficClass/text()", canRemove = true)
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "trafficClass_out")	
	protected int trafficClass_out;
	public int getTrafficClass_out() {
		return trafficClass_out;
	}
	public void setTrafficClass_out(int trafficClass) {
		this.trafficClass_out = trafficClass;
	}

	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastTimeout/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "multicastTimeout_out")	
	protected int multicastTimeout_out;
	public int isMulticastTimeout_out() {
		return multicastTimeout_out;
	}
	public void setMulticastTimeout_out(int multicastTimeout) {
		this.multicastTimeout_out = multicastTimeout;
	}

	/**
	 * Last setting field of the class.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/DatagramMaximumPacketSize/text()")
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "datagramMaximumPacketSize_out")	
	protected int datagramMaximumPacketSize_out;
	public int getDatagramMaximumPacketSize_out() {
		return datagramMaximumPacketSize_out;
	}
	public void setDatagramMaximumPacketSize_out(int datagramMaximumPacketSize) {
		this.datagramMaximumPacketSize_out = datagramMaximumPacketSize;
	}



	/* * *
	 *  Constructor
	 */

	public VHostConfigAdv() {
		// default constructor
	}
	
	/**
	 * The name is stored both in the field and in the string key map under a key computed by
	 * Utils.indexOf. The map entry is added before initUrl runs, so it is already present when the
	 * URL is set up.
	 */
	public VHostConfigAdv(String vhostName) {
		this.vhostName = vhostName;
		this.addToStringKeyMap(Utils.indexOf(" ?7*.\u0015=0;", 118), vhostName);
		initUrl();
	}

	/**
	 * For instances created to serve a request, the superclass setup runs first. Then the vhost
	 * key is copied from the request into the string key map, and getFilename reads that entry
	 * later.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// The request attribute name is computed by Severity.getChars from the literal and the
		// number passed.
		this.addToStringKeyMapFromRequest(Severity.getChars(143, "yx~agZt{r"));
	}

	/**
	 * Builds the path from three parts joined in order: the directory VHostsConfig.getVHostDir
	 * returns for the vhost name read from the string key map, a literal computed by
	 * Utils.indexOf, and getXMLFilename(). The key map must already hold the vhost entry, from the
	 * constructor or doInit, before this is called.
	 */
	public String getFilename() {
		String filename = VHostsConfig.getVHostDir(this.getStringVariable(Utils.indexOf("tkkvrIido", 34))) + Utils.indexOf("|7:81w", -45) + getXMLFilename();
		return filename;
	}

	/**
	 * Forwards to ConfigBaseAdv without adding any vhost-specific checks.
	 */
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	/**
	 * Forwards to ConfigBaseAdv, so validation follows the base rules.
	 */
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	/**
	 * Forwards to ConfigBaseAdv for loading.
	 */
	public boolean loadObject() {
		return super.loadObject();
	}

	/**
	 * Builds the REST URL from a key computed by Utils.indexOf, the vhost name and this class,
	 * then fetches through VHostConfig.getObjectFromREST. If the returned object is not a
	 * VHostConfigAdv, the cast throws ClassCastException.
	 */
	public static VHostConfigAdv getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity) {
		String url = ConfigBaseAdv.getUrl(Utils.indexOf("snh{}Djah", 5), vhostName, VHostConfigAdv.class);
		return (VHostConfigAdv) VHostConfig.getObjectFromREST(url, VHostConfigAdv.class, clientSecurity);
	}

	/**
	 * Same as the two-argument overload, but it can append a query string before fetching.
	 */
	public static VHostConfigAdv getObjectFromREST(String vhostName, String params, WMSClientSecurity clientSecurity) {
		String url = ConfigBaseAdv.getUrl(Utils.indexOf("=$\"=;\u001e0?6", 1643), vhostName, VHostConfigAdv.class);
		// A null or empty params leaves the URL unchanged. Any other value is appended as given
		// after a question mark, so "a=1" yields url + "?a=1", and this method does no encoding.
		if (params != null && !params.isEmpty())
			url += "?" + params;
		return (VHostConfigAdv) VHostConfig.getObjectFromREST(url, VHostConfigAdv.class, clientSecurity);
	}

}
