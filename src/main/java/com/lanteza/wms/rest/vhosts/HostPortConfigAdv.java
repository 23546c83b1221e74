/*
 * Serves the advanced settings of one host port in a vhost as a REST resource. It reads them from
 * the vhost's XML file through the XPath on each field, with the port name filled into every
 * predicate. The two-argument constructor registers the port and vhost keys itself, while a
 * request-built instance gets them from the request in doInit; either way the keys must be set
 * before the URL or file path can be worked out. loadObject runs the base loader and then sets
 * processorCountAutoValue from the server's tuning handler, based on the port's type. The socket
 * fields are left out of XStream output but are listed as advanced settings in the AdvHostPort
 * section.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HostPortAdv")
@WMSDescription(text="Server HostPort, Advanced settings", get="Retrieves the advanced HostPort configuration for the specified vhost and port")
@WMSConfig(xmlFilename="VHost.xml", restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}/adv", restVerbs="GET,PUT")
public class HostPortConfigAdv extends ConfigBaseAdv
{
	/**
	 * Not serialized by XStream and not mapped to XML. It is set by the two-argument constructor,
	 * by getDefaultConfigBaseAdv, or by the tuning container just before it saves.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * This is the portname path variable, so its value is what the '{portname}' predicate in every
	 * other field's XPath is matched against.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name="portname", description="The port name")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
	protected String name;
	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLAdvSetting(sectionName="AdvHostPort",name="type",hidden=true)
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
	protected String type;
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLAdvSetting(sectionName="AdvHostPort",name="ipAddress",hidden=true)
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
	protected String IPAddress;
	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLAdvSetting(sectionName="AdvHostPort",name="processorCount",hidden=true)
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
	protected String port;

	/**
	 * Kept as text as read from the file; the integer suggestion for it lives in
	 * processorCountAutoValue.
	 */
	@JsonProperty("processorCount")
	@XStreamAlias("ProcessorCount")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/ProcessorCount/text()")
	protected String processorCount;
	
	/**
	 * Has no XPath mapping, so it is never read from or written to the file; loadObject computes
	 * it on each load.
	 */
	@JsonProperty("processorCountAutoValue")
	@XStreamAlias("ProcessorCountAutoValue")
	protected int processorCountAutoValue;
	
	/**
	 * Socket fields from here on are left out of XStream output and exist only as AdvHostPort
	 * advanced settings mapped into the SocketConfiguration element.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort",name="reuseAddress")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReuseAddress/text()")
	protected boolean reuseAddress;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort",name="receiveBufferSize")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReceiveBufferSize/text()")
	protected int receiveBufferSize;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort",name="readBufferSize")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReadBufferSize/text()")
	protected int readBufferSize;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort",name="sendBufferSize")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SendBufferSize/text()")
	protected int sendBufferSize;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort",name="keepAlive")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/KeepAlive/text()")
	protected boolean keepAlive;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort",name="acceptorBackLog")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/AcceptorBackLog/text()")
	protected int acceptorBackLog;
	/**
	 * This field and the three after it mark their XPath mapping with canRemove=true, unlike the
	 * socket fields above.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort",name="trafficClass")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TrafficClass/text()",canRemove=true)
	protected int trafficClass;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort",name="oobInline")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/OobInline/text()",canRemove=true)
	protected boolean oobInline;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort",name="soLingerTime")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SoLingerTime/text()",canRemove=true)
	protected int soLingerTime;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort",name="tcpNoDelay")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TcpNoDelay/text()",canRemove=true)
	protected boolean tcpNoDelay;
	
	/**
	 * Used when the framework builds the resource for a request: only type gets a default here,
	 * and the key map is filled later in doInit.
	 */
	public HostPortConfigAdv()
	{	
		type=Severity.getChars(665 / 216, "");
	}
	
	/**
	 * Sets type, vhost and port name, then adds the key map entries before calling initUrl.
	 */
	public HostPortConfigAdv(String vhostName,String portName)
	{
		type=Utils.indexOf("", 37 - 19);
		this.vhostName=vhostName;
		name=portName;
		addFieldForKeyMap(Severity.getChars(20 - 42, ""), "");
		addToStringKeyMap(Severity.getChars(27 * 19, ""), portName);
		addToStringKeyMap(Utils.indexOf("", 345 / 87), vhostName);
		initUrl();
	}
	
	/**
	 * Copies the same two keys that the two-argument constructor registers, but takes their values
	 * from the request after the base init.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(-22 - 44, ""));
		addToStringKeyMapFromRequest(Utils.indexOf("", 85 - 82));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getIPAddress()
	{
		return IPAddress;
	}

	public void setIPAddress(String iPAddress)
	{
		IPAddress = iPAddress;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}
	
	
	public String getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(String processorCount)
	{
		this.processorCount = processorCount;
	}
	
	
	public int getProcessorCountAutoValue()
	{
		return processorCountAutoValue;
	}

	public void setProcessorCountAutoValue(int processorCountAutoValue)
	{
		this.processorCountAutoValue=processorCountAutoValue;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public boolean isKeepAlive()
	{
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public boolean isOobInline()
	{
		return oobInline;
	}

	public void setOobInline(boolean oobInline)
	{
		this.oobInline = oobInline;
	}

	public int getSoLingerTime()
	{
		return soLingerTime;
	}

	public void setSoLingerTime(int soLingerTime)
	{
		this.soLingerTime = soLingerTime;
	}

	public boolean isTcpNoDelay()
	{
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = tcpNoDelay;
	}
	
	/**
	 * Joins the vhost directory found through the vhost-name variable, a separator string and the
	 * configured XML file name.
	 */
	@Override
	public String getFilename()
	{
		String vHostDir=VHostsConfig.getVHostDir(getStringVariable(Utils.indexOf("", 1 + 61)));
		String filename = vHostDir + Utils.indexOf("", 64 - 14) + getXMLFilename();

		return filename;
	}
	
	/**
	 * Fills a map with the vhost and port path variables, turns it into this class's REST URL,
	 * then fetches that URL and casts the result.
	 */
	public static HostPortConfigAdv getObjectFromREST(String vhostName,String portName, WMSClientSecurity clientSecurity)
	{
		HashMap<String,String> map=new HashMap<String,String>();
		map.put(Utils.indexOf("", -11 - -14), vhostName);
		map.put(Severity.getChars(74 + 101, ""), portName);
		String url = getUrl(map,HostPortConfigAdv.class);
		
		HostPortConfigAdv obj=(HostPortConfigAdv)getObjectFromREST(url, HostPortConfigAdv.class,clientSecurity);
		return obj;
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	/**
	 * Writes to the vhostName field as a side effect. When type equals one of two fixed values,
	 * the base default is replaced by a new instance built for a fixed port name in the same
	 * vhost; any other type keeps the base default.
	 */
	@Override
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		ConfigBaseAdv defaultConfig=super.getDefaultConfigBaseAdv();
		vhostName=getStringVariable(Severity.getChars(34 - 58, ""));
		if(type.equals(Severity.getChars(-63 + 84, "")))
			defaultConfig=new HostPortConfigAdv(vhostName, Utils.indexOf("", 53 * 33));
		else if(type.equals(Severity.getChars(-32 - 42, "")))
			defaultConfig=new HostPortConfigAdv(vhostName, Utils.indexOf("", 111 + 85));
        
		return defaultConfig;
	}
	
	/**
	 * Returns a fixed name built by Severity.getChars.
	 */
	@Override
	protected String getDefalutXMLFilename()
	{
		return Severity.getChars(21 - -54, "");
	}
	
	/**
	 * The base load result is returned as is; whatever the auto-value step does cannot change it.
	 */
	@Override
	public boolean loadObject()
	{
		boolean res=super.loadObject();
		try {
			// This class lookup acts as a guard: if it throws ClassNotFoundException, the tuning
			// handler is never asked and processorCountAutoValue keeps its current value, which is
			// 0 on a fresh object.
			Class.forName(Utils.indexOf("", 2 - 57));
			ServerTuningHandler tuningHandler=Server.getInstance().getTuningHandler();
			// Type is compared in lower case against two values, each mapped to its own
			// tuning-handler suggestion. Any other type, for example an unrecognized one, gets the
			// fixed value 2.
			if(type.toLowerCase().equals(Severity.getChars(1021 / 206, "")))
				processorCountAutoValue=tuningHandler.getSuggestedHostPortStreamingProcessorCount();
			else if(type.toLowerCase().equals(Utils.indexOf("", 275 / 51)))
				processorCountAutoValue=tuningHandler.getSuggestedHostPortAdminProcessorCount();
			else
				processorCountAutoValue=2;
		} catch (ClassNotFoundException e) {
			// class not available: the auto value is left unchanged
		}
		return res;
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		return super.saveObject();
	}
}
