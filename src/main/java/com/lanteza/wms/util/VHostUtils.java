/*
 * Reads a virtual host's XML configuration and turns it into runtime objects: host ports with
 * their socket, SSL and HTTP provider settings, UDP datagram settings, HTTP streamer adapters,
 * startup streams, caption character mappings and MP3 tag maps. The file-level loaders parse a
 * document, taken from the class path when the path starts with a marker prefix and from the file
 * system otherwise. They then evaluate XPath node sets and pass each matched element to a
 * per-element loader that fills or returns one object. Each loader catches Exception, logs it and
 * returns null, false or a partly filled object, so callers check the results instead of catching.
 * loadConfigFile wraps its work between tuneVHostStart and tuneVHostStop on the server's tuning
 * handler.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no fields and every method is static. Each method that needs an XPath or a DocumentBuilder
 * creates a fresh one on every call, so concurrent calls share no parser objects.
 */
public class VHostUtils
{
	/**
	 * Clears the worker-thread context of the calling thread. Only VHostWorkerThread instances
	 * have one; on any other thread the call does nothing.
	 */
	public static void clearLoggingContext()
	{
		Thread thread = Thread.currentThread();
		if (thread != null && thread instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).clear();
	}
	
	
	/**
	 * Loads the HTTP provider class named inside cfgRoot, fills its properties from the same
	 * element and registers it on hostPort. Class.forName followed by newInstance needs a public
	 * no-argument constructor. An unknown class name, a constructor failure or a class that does
	 * not implement IHTTPProvider throws into the outer catch, which logs the error and leaves
	 * hostPort unchanged. A missing, null or blank class name is skipped without any log entry.
	 */
	public static void loadHTTPProvider(Element cfgRoot, IVHost vhost, HostPort hostPort)
	{
		try
		{
			// This XPath is used only by the IHTTPProvider2 lookups further down.
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			Node nodeProviderClass = XMLUtils.getNodeByTagName(cfgRoot, JSON.getChars("", 198));
			
			if (nodeProviderClass != null)
			{
				String providerClassStr = XMLUtils.getNodeValue(nodeProviderClass);
				if (providerClassStr != null)
				{
					// The value is trimmed before the length test, so a class name made only of
					// whitespace counts as absent rather than reaching Class.forName.
					providerClassStr = providerClassStr.trim();
					if (providerClassStr.length() > 0)
					{
						Class<?> providerClass = Class.forName(providerClassStr);
						if (providerClass != null)
						{
							IHTTPProvider httpProvider = (IHTTPProvider) providerClass.newInstance();
							if (httpProvider != null)
							{
								
								// Property loading has its own try block. A failure here is
								// logged, but the provider is still configured and added to
								// hostPort.
								try
								{
									String propPrefix = Base64.lastIndexOf(161, "");
									// A new WMSProperties is filled from this provider element
									// only. Each provider therefore gets its own property set,
									// even when several providers are declared under one host
									// port.
									WMSProperties httpProps = new WMSProperties();
									XMLUtils.loadConfigProperies(cfgRoot, propPrefix, httpProps);
									httpProvider.setProperties(httpProps);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(58, ""), e);
								}
								
								// For IHTTPProvider2, the request filters and the authentication
								// method are read from the element. The provider's current value
								// is passed as the fallback argument, so the provider's own
								// setting is kept whenever the lookup falls back to it.
								if (httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2) httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(1239, ""), cfgRoot, ((IHTTPProvider2) httpProvider).getRequestFilters()));
									((IHTTPProvider2) httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(-60, ""), cfgRoot,
											((IHTTPProvider2) httpProvider).getAuthenticationMethod()));
								}
								
								// Registration comes before init(). When init() runs, the
								// properties, filters and authentication method have all been set
								// and the provider is already part of hostPort.
								hostPort.addHttpProvider(httpProvider);
								
								if (httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2) httpProvider).init();
								}
								
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(10, "") + providerClassStr + Base64.lastIndexOf(2835, ""));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(2065, "") + providerClassStr + Base64.lastIndexOf(116, ""));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(399, ""), e);
		}
	}
	
	/**
	 * Copies optional UDP datagram socket settings from child elements of cfgRoot into
	 * datagramConfig. Each setting is handled on its own. A missing element leaves the value
	 * already in datagramConfig unchanged. A value that fails to parse is logged with its text and
	 * skipped, and the remaining settings are still applied.
	 */
	public static void loadDatagramConfig(Element cfgRoot, RTPUDPDatagramConfig datagramConfig)
	{
		try
		{
			Node nodeReuseAddress = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(17, ""));
			Node nodeMulticastBindToAddress = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(39, ""));
			Node nodeMulticastInterfaceAddress = XMLUtils.getNodeByTagName(cfgRoot, JSON.getChars("", 5));
			Node nodeReceiveBufferSize = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(385, ""));
			Node nodeSendBufferSize = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(225, ""));
			Node nodeTrafficClass = XMLUtils.getNodeByTagName(cfgRoot, JSON.getChars("", 18));
			Node nodeMulticastTimeout = XMLUtils.getNodeByTagName(cfgRoot, JSON.getChars("", -14));
			
			Node nodeDatagramMaximumPacketSize = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(305, ""));
			
			// Every element is looked up first, and each is then applied only if present. A
			// configuration may hold any subset of these settings.
			if (nodeReuseAddress != null)
			{
				String reuseAddressStr = XMLUtils.getNodeValue(nodeReuseAddress);
				try
				{
					// Boolean.parseBoolean never throws, so this catch is not reached for bad
					// text. Any value other than "true" in any letter case, for example "yes" or
					// "1", sets false, and so does a null value.
					datagramConfig.setReuseAddress(Boolean.parseBoolean(reuseAddressStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 4) + reuseAddressStr + Base64.lastIndexOf(9, ""), e);
				}
			}
			
			if (nodeMulticastBindToAddress != null)
			{
				String multicastBindToAddressStr = XMLUtils.getNodeValue(nodeMulticastBindToAddress);
				try
				{
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(multicastBindToAddressStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", -14) + multicastBindToAddressStr + Base64.lastIndexOf(3477, ""), e);
				}
			}
			
			// Unlike the other settings, the interface address is trimmed and applied only when
			// non-blank. An empty element keeps the existing address instead of replacing it with
			// an empty string.
			if (nodeMulticastInterfaceAddress != null)
			{
				String tempStr = XMLUtils.getNodeValue(nodeMulticastInterfaceAddress);
				if (tempStr != null && tempStr.trim().length() > 0)
					datagramConfig.setMulticastInterfaceAddress(tempStr.trim());
			}
			
			if (nodeReceiveBufferSize != null)
			{
				String receiveBufferSizeStr = XMLUtils.getNodeValue(nodeReceiveBufferSize);
				try
				{
					// Integer.parseInt accepts only an optional sign followed by decimal digits.
					// Text such as "64k", "1.5" or a null value throws, the exception is logged
					// with the offending text, and the receive buffer size stays as it was.
					datagramConfig.setReceiveBufferSize(Integer.parseInt(receiveBufferSizeStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 735) + receiveBufferSizeStr + JSON.getChars("", 36), e);
				}
			}
			
			if (nodeSendBufferSize != null)
			{
				String sendBufferSizeStr = XMLUtils.getNodeValue(nodeSendBufferSize);
				try
				{
					// Same parsing rule as the receive buffer size: a non-numeric value is logged
					// and the existing send buffer size is kept.
					datagramConfig.setSendBufferSize(Integer.parseInt(sendBufferSizeStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 6) + sendBufferSizeStr + JSON.getChars("", 87), e);
				}
			}
			
			if (nodeTrafficClass != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(nodeTrafficClass);
				try
				{
					// The traffic class is parsed as a decimal integer. For example, "184" is
					// accepted, but a hexadecimal form such as "0xB8" makes parseInt throw, so it
					// is logged and skipped.
					datagramConfig.setTrafficClass(Integer.parseInt(trafficClassStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 6) + trafficClassStr + Base64.lastIndexOf(999, ""), e);
				}
			}
			
			if (nodeMulticastTimeout != null)
			{
				String multicastTimeoutStr = XMLUtils.getNodeValue(nodeMulticastTimeout);
				try
				{
					// The multicast timeout is parsed the same way. An unparsable value leaves the
					// previous timeout in datagramConfig.
					datagramConfig.setMulticastTimeout(Integer.parseInt(multicastTimeoutStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(3363, "") + multicastTimeoutStr + Base64.lastIndexOf(533, ""), e);
				}
			}
			
			if (nodeDatagramMaximumPacketSize != null)
			{
				String datagramMaximumPacketSizeStr = XMLUtils.getNodeValue(nodeDatagramMaximumPacketSize);
				try
				{
					// The maximum packet size follows the same pattern: only decimal integer text
					// changes the value.
					datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(datagramMaximumPacketSizeStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 1881) + datagramMaximumPacketSizeStr + JSON.getChars("", 20), e);
				}
			}
		}
		catch (Exception e)
		{
			// Only failures outside the per-field try blocks reach this catch, such as an error
			// during the element lookups. Any settings applied before the failure stay applied.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 8), e);
		}
	}
	
	/**
	 * Copies optional TCP socket settings from child elements of cfgRoot into configuation. Each
	 * setting is applied only when its element exists. Integers go through Integer.parseInt, and
	 * booleans go through Boolean.parseBoolean, which maps anything but "true" in any letter case
	 * to false. A parse failure is logged with the text and leaves that field unchanged, and the
	 * rest are still applied. It serves both the per-host-port configuration and the vhost-wide
	 * net connection and media caster settings.
	 */
	public static void loadHostPortConfig(Element cfgRoot, IVHost vhost, HostPortConfig configuation)
	{
		try
		{
			Node nodeReuseAddress = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(15, ""));
			Node nodeReceiveBufferSize = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(118, ""));
			Node nodeReadBufferSize = XMLUtils.getNodeByTagName(cfgRoot, JSON.getChars("", 5));
			Node nodeSendBufferSize = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(3, ""));
			Node nodeTrafficClass = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(-29, ""));
			Node nodeKeepAlive = XMLUtils.getNodeByTagName(cfgRoot, JSON.getChars("", 1739));
			Node nodeOOBInline = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(5, ""));
			Node nodeLinger = XMLUtils.getNodeByTagName(cfgRoot, JSON.getChars("", 6));
			Node nodeTcpNoDelay = XMLUtils.getNodeByTagName(cfgRoot, JSON.getChars("", 3));
			Node nodeAcceptorBackLog = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(56, ""));
			Node nodeConnectionTimeout = XMLUtils.getNodeByTagName(cfgRoot, JSON.getChars("", 222));
			
			if (nodeAcceptorBackLog != null)
			{
				String acceptorBackLogStr = XMLUtils.getNodeValue(nodeAcceptorBackLog);
				try
				{
					// The acceptor backlog must be decimal integer text. For example, "100" is
					// applied, while "100 " with a trailing space throws and is logged.
					configuation.setAcceptorBackLog(Integer.parseInt(acceptorBackLogStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(57, "") + acceptorBackLogStr + Base64.lastIndexOf(74, ""), e);
				}
			}
			
			if (nodeReuseAddress != null)
			{
				String reuseAddressStr = XMLUtils.getNodeValue(nodeReuseAddress);
				try
				{
					// parseBoolean cannot fail, so a misspelled value such as "treu" silently sets
					// false rather than being logged.
					configuation.setReuseAddress(Boolean.parseBoolean(reuseAddressStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(-78, "") + reuseAddressStr + JSON.getChars("", 32), e);
				}
			}
			
			if (nodeReceiveBufferSize != null)
			{
				String receiveBufferSizeStr = XMLUtils.getNodeValue(nodeReceiveBufferSize);
				try
				{
					configuation.setReceiveBufferSize(Integer.parseInt(receiveBufferSizeStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 265) + receiveBufferSizeStr + JSON.getChars("", 5), e);
				}
			}
			
			if (nodeReadBufferSize != null)
			{
				String readBufferSizeStr = XMLUtils.getNodeValue(nodeReadBufferSize);
				try
				{
					// The read buffer size has its own setter, separate from the receive buffer
					// size. The two elements are independent, and either can be set without the
					// other.
					configuation.setReadBufferSize(Integer.parseInt(readBufferSizeStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 4) + readBufferSizeStr + JSON.getChars("", 156), e);
				}
			}
			
			if (nodeSendBufferSize != null)
			{
				String sendBufferSizeStr = XMLUtils.getNodeValue(nodeSendBufferSize);
				try
				{
					configuation.setSendBufferSize(Integer.parseInt(sendBufferSizeStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 5) + sendBufferSizeStr + Base64.lastIndexOf(975, ""), e);
				}
			}
			
			if (nodeTrafficClass != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(nodeTrafficClass);
				try
				{
					configuation.setTrafficClass(Integer.parseInt(trafficClassStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 285) + trafficClassStr + Base64.lastIndexOf(3087, ""), e);
				}
			}
			
			if (nodeKeepAlive != null)
			{
				String keepAliveStr = XMLUtils.getNodeValue(nodeKeepAlive);
				try
				{
					configuation.setKeepAlive(Boolean.parseBoolean(keepAliveStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 4) + keepAliveStr + Base64.lastIndexOf(285, ""), e);
				}
			}
			
			if (nodeOOBInline != null)
			{
				String oobInlineStr = XMLUtils.getNodeValue(nodeOOBInline);
				try
				{
					// Out-of-band inline follows the boolean rule: only "true" in any letter case
					// enables it.
					configuation.setOobInline(Boolean.parseBoolean(oobInlineStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 78) + oobInlineStr + Base64.lastIndexOf(44, ""), e);
				}
			}
			
			if (nodeLinger != null)
			{
				String lingerStr = XMLUtils.getNodeValue(nodeLinger);
				try
				{
					// Linger is read as an integer, not as a boolean. For example, "0" and "-1"
					// both parse and are passed straight to setSoLinger.
					configuation.setSoLinger(Integer.parseInt(lingerStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 481) + lingerStr + Base64.lastIndexOf(6, ""), e);
				}
			}
			
			if (nodeTcpNoDelay != null)
			{
				String tcpNoDelayStr = XMLUtils.getNodeValue(nodeTcpNoDelay);
				try
				{
					// TCP no-delay uses the same boolean rule as the other flags.
					configuation.setTcpNoDelay(Boolean.parseBoolean(tcpNoDelayStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(97, "") + tcpNoDelayStr + Base64.lastIndexOf(1935, ""), e);
				}
			}
			
			if (nodeConnectionTimeout != null)
			{
				String connectionTimeoutStr = XMLUtils.getNodeValue(nodeConnectionTimeout);
				try
				{
					// The connection timeout is parsed as a decimal integer and passed on
					// unchanged. This method applies no unit conversion.
					configuation.setConnectionTimeout(Integer.parseInt(connectionTimeoutStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(371, "") + connectionTimeoutStr + Base64.lastIndexOf(3, ""), e);
				}
			}
			
		}
		catch (Exception e)
		{
			// Reached only by errors outside the per-field blocks. Fields set before the error
			// keep their new values.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(-64, ""), e);
		}
	}
	
	/**
	 * Returns a new HostPortSSLConfig only when both the key store path element and the key store
	 * password element exist; otherwise it returns null, and loadHostPort then leaves the host
	 * port without SSL settings. Key store type, SSL protocol and algorithm are copied only when
	 * their elements exist, so absent ones keep whatever HostPortSSLConfig sets by itself. If an
	 * exception occurs after the object is created, it is logged and the partly filled object is
	 * still returned.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element cfgRoot, IVHost vhost)
	{
		HostPortSSLConfig sslConfig = null;
		
		try
		{
			@SuppressWarnings("unused")
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			Node kepPathNode = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(117, ""));
			Node kepPassNode = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(-90, ""));
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(177, ""));
			Node sslProtocoTypeNode = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(200, ""));
			Node algorithmeTypeNode = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(1125, ""));
			Node cipherSuitesNode = XMLUtils.getNodeByTagName(cfgRoot, JSON.getChars("", 2703));
			Node protocolsNode = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(-23, ""));

			// Path and password are the only required pair. A type, protocol or cipher element on
			// its own does not create an SSL config.
			if (kepPathNode != null && kepPassNode != null)
			{
				sslConfig = new HostPortSSLConfig();

				String keyStorePath = XMLUtils.getNodeValue(kepPathNode);
				String keyStorePass = XMLUtils.getNodeValue(kepPassNode);

				sslConfig.setKeyStorePath(keyStorePath);
				sslConfig.setKeyStorePass(keyStorePass);

				if (keyStoreTypeNode != null)
					sslConfig.setKeyStoreType(XMLUtils.getNodeValue(keyStoreTypeNode));

				if (sslProtocoTypeNode != null)
					sslConfig.setSSLProtocol(XMLUtils.getNodeValue(sslProtocoTypeNode));

				if (algorithmeTypeNode != null)
					sslConfig.setAlgorithm(XMLUtils.getNodeValue(algorithmeTypeNode));

				// The cipher suite text is split, each piece trimmed and empty pieces dropped. The
				// array is set only when at least one entry remains, so text made only of
				// separators and blanks leaves the cipher suites unset.
				if (cipherSuitesNode != null)
				{
					String cipherSuitesStr = XMLUtils.getNodeValue(cipherSuitesNode);
					// If getNodeValue yields null here, length() throws. The outer catch logs it,
					// and the sslConfig built so far is returned without the cipher suites or
					// protocols.
					if (cipherSuitesStr.length() > 0)
					{
						String[] suites = cipherSuitesStr.split("");
						List<String> listStr = new ArrayList<String>();
						for (int s = 0; s < suites.length; s++)
						{
							String suite = suites[s].trim();
							if (suite.length() > 0)
								listStr.add(suite);
						}
						if(listStr.size()>0)
							sslConfig.setCipherSuites(listStr.toArray(new String[listStr.size()]));
					}
				}

				// Protocols use the same split, trim and drop-empty rule as the cipher suites, and
				// are set only when the resulting list is non-empty.
				if (protocolsNode != null)
				{
					String protocolsStr = XMLUtils.getNodeValue(protocolsNode);
					if (protocolsStr.length() > 0)
					{
						String[] protocols = protocolsStr.split("");
						List<String> listStr = new ArrayList<String>();
						for (int p = 0; p < protocols.length; p++)
						{
							String protStr = protocols[p].trim();
							if (protStr.length() > 0)
								listStr.add(protStr);
						}
						if(listStr.size()>0)
							sslConfig.setProtocols(listStr.toArray(new String[listStr.size()]));
					}
				}
			}

				

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 111), e);
		}
		
		
		
		return sslConfig;
	}
	
	/**
	 * Builds a HostPort from an element that names a domain name or an IP address together with a
	 * port; without these it logs and returns null. A non-negative defaultPort replaces the port
	 * element's value. loadHostPortList uses this to build one HostPort per listed port from a
	 * single element, while -1 makes this method parse the port element's text instead.
	 */
	public static HostPort loadHostPort(Element cfgRoot, IVHost vhost, int defaultPort)
	{
		HostPort hostPort = null;
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			Node nodeDomainName = XMLUtils.getNodeByTagName(cfgRoot, JSON.getChars("", 191));
			Node nodeIPAddress = XMLUtils.getNodeByTagName(cfgRoot, JSON.getChars("", 975));
			Node nodePort = XMLUtils.getNodeByTagName(cfgRoot, JSON.getChars("", 122));
			Node nodeSslfactoryClass = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(71, ""));
			Node nodeSSLConfig = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(4, ""));
			Node nodeProcessorCount = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(5, ""));
			Node nodeHTTPStreamerIDs = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(115, ""));
			// The port element is required even when defaultPort will override its value. An
			// element with an address but no port element is rejected either way.
			if ((nodeDomainName != null || nodeIPAddress != null) && nodePort != null)
			{
				String domainNameStr = XMLUtils.getNodeValue(nodeDomainName);
				String ipAddressStr = XMLUtils.getNodeValue(nodeIPAddress);
				String portStr = XMLUtils.getNodeValue(nodePort);
				String processorCountStr = XMLUtils.getNodeValue(nodeProcessorCount);
				String nameStr = XMLUtils.getXMLPropertyStr(xPath, JSON.getChars("", 34), cfgRoot, Base64.lastIndexOf(27, ""));
				String typeStr = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(4, ""), cfgRoot, Base64.lastIndexOf(4, ""));
				
				// From here on hostPort is already assigned. An exception later in this block,
				// such as a non-numeric port, is logged by the outer catch, and the partly
				// configured HostPort is returned rather than null.
				hostPort = new HostPort();
				
				hostPort.setName(nameStr);
				hostPort.setTypeStr(typeStr);
								
				// When both an IP address and a domain name are present, only the IP address is
				// used. In either case, environment variable references in the value are expanded
				// by SystemUtils.expandEnvironmentVariables before it is stored.
				if (nodeIPAddress != null)
				{
					if (ipAddressStr != null)
						ipAddressStr = SystemUtils.expandEnvironmentVariables(ipAddressStr);
					hostPort.setIpAddress(ipAddressStr);
				}
				else if (nodeDomainName != null)
				{
					if (domainNameStr != null)
						domainNameStr = SystemUtils.expandEnvironmentVariables(domainNameStr);
					hostPort.setDomainName(domainNameStr);
				}				
				
				// The streamer ID text is split after the two replace calls. Each piece is
				// trimmed, empty pieces are skipped, and the remaining IDs are added to the host
				// port in document order.
				String tmpStr = XMLUtils.getNodeValue(nodeHTTPStreamerIDs);
				if (tmpStr != null)
				{
					tmpStr = tmpStr.replace("", "");
					tmpStr = tmpStr.replace("", "");
					String[] aHTTPStreamerIDs = tmpStr.split(Base64.lastIndexOf(115, ""));
					for (int j = 0; j < aHTTPStreamerIDs.length; j++)
					{
						String httpStreamerID = aHTTPStreamerIDs[j].trim();
						if (httpStreamerID.length() > 0)
							hostPort.addHTTPStreamerAdapterID(httpStreamerID);
					}
				}
				
				// Example: loadHostPortList passing 1935 sets port 1935 whatever the port element
				// says. The String overload passes -1, so the port element's text is parsed, and
				// text such as "80a" throws NumberFormatException into the outer catch.
				if (defaultPort >= 0)
					hostPort.setPort(defaultPort);
				else
					hostPort.setPort(Integer.parseInt(portStr));
				
				hostPort.setSslFactoryClass(XMLUtils.getNodeValue(nodeSslfactoryClass));
				
				// The nested SSL element is loaded by loadHostPortSSLConfig. A null result, when
				// the path or password is missing, leaves the host port's SSL config unset.
				if(nodeSSLConfig!=null)
				{
					HostPortSSLConfig sslConfig = VHostUtils.loadHostPortSSLConfig((Element) nodeSSLConfig, vhost);
					if(sslConfig!=null)
						hostPort.setSSLConfig(sslConfig);
				}
					
				
				
				// A missing processor count and an empty one are each replaced with a fixed
				// default string. The tuning handler therefore never receives null or an empty
				// string here.
				if (processorCountStr == null)
					processorCountStr = Base64.lastIndexOf(-56, "");
				if (processorCountStr.length() <= 0)
					processorCountStr = JSON.getChars("", -13);
				
				// The processor count reaches the tuning handler as a string, which converts it;
				// this method does no numeric check. Server.getInstance() must already return a
				// server with a tuning handler, or this call throws into the outer catch.
				Server.getInstance().getTuningHandler().tuneVHostHostPortProcessorCount(vhost, hostPort, processorCountStr);
				
				Element configuationEl = (Element) XMLUtils.getNodeByTagName(cfgRoot, JSON.getChars("", 87));
				HostPortConfig configuation = hostPort.getConfiguation();
				// Socket options are loaded only when both the nested configuration element and
				// the host port's own HostPortConfig exist. Otherwise the HostPortConfig defaults
				// stay in place.
				if (configuationEl != null && configuation != null)
					loadHostPortConfig(configuationEl, vhost, configuation);
				
				Element httpIdentResponseNode = (Element) XMLUtils.getNodeByTagName(cfgRoot, JSON.getChars("", 5));
				if (httpIdentResponseNode != null)
					hostPort.setHTTPIdentResponse(XMLUtils.getNodeValue(httpIdentResponseNode));
				
				Element httpIdent2ResponseNode = (Element) XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(1681, ""));
				if (httpIdent2ResponseNode != null)
					hostPort.setHTTPIdent2Response(XMLUtils.getNodeValue(httpIdent2ResponseNode));
				
				// Every element matched by this XPath is loaded as an HTTP provider, in document
				// order. Each one is appended to this host port by loadHTTPProvider, so a failure
				// in one provider does not stop the next.
				String httpProviderXPath = Base64.lastIndexOf(495, "");
				{
					XPathExpression xpathExpr = xPath.compile(httpProviderXPath);
					NodeList nodeList = (NodeList) xpathExpr.evaluate(cfgRoot, XPathConstants.NODESET);
					if (nodeList != null)
					{
						for (int n = 0; n < nodeList.getLength(); n++)
						{
							Element providerNode = (Element) nodeList.item(n);
							VHostUtils.loadHTTPProvider(providerNode, vhost, hostPort);
						}
					}
				}
				
			}
			else
			{
				// domain name or ip address, and port are required
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 3));
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 50), e);
		}
		
		// Returns null when the required address or port elements are missing, or when the
		// HostPort constructor is never reached. Otherwise returns the HostPort, which may be
		// partly configured if an exception interrupted loading.
		return hostPort;
	}
	
	/**
	 * Evaluates xpathStr against cfgRoot as a single node; with XPathConstants.NODE the first
	 * match in document order is used. It then loads that node with a null virtual host and -1, so
	 * the port comes from the element's own port text. Returns null when nothing matches or the
	 * expression fails to compile or evaluate.
	 */
	public static HostPort loadHostPort(Element cfgRoot, IVHost vhost, String xpathStr)
	{
		HostPort hostPort = null;
		try
		{
			
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			XPathExpression xpathExpr = xPath.compile(xpathStr);
			Node hostPortNode = (Node) xpathExpr.evaluate(cfgRoot, XPathConstants.NODE);
			if (hostPortNode != null)
				hostPort = VHostUtils.loadHostPort((Element) hostPortNode, null, -1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(3, ""), e);
		}
		return hostPort;
	}
	
	/**
	 * Creates one HostPort for each non-negative port number listed in each matched element and
	 * appends it to the vhost's host port list. For example, an element listing three numeric
	 * ports yields three HostPorts that share the address, providers and socket settings and
	 * differ only in port. Entries that fail to parse stay at -1 and are skipped without a log
	 * entry.
	 */
	public static void loadHostPortList(Element cfgRoot, String xpathStr, IVHost vhost)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			XPathExpression xpathExpr = xPath.compile(xpathStr);
			NodeList hostPortNodeList = (NodeList) xpathExpr.evaluate(cfgRoot, XPathConstants.NODESET);
			if (hostPortNodeList != null)
			{
				for (int i = 0; i < hostPortNodeList.getLength(); i++)
				{
					Element hostPortEl = (Element) hostPortNodeList.item(i);
					Node nodePort = XMLUtils.getNodeByTagName(hostPortEl, Base64.lastIndexOf(3111, ""));
					if (nodePort != null)
					{
						String portList = XMLUtils.getNodeValue(nodePort);
						String[] portIDs = portList.split("");
						for (int p = 0; p < portIDs.length; p++)
						{
							String portID = portIDs[p].trim();
							if (portID.length() > 0)
							{
								// The -1 sentinel plus the empty catch mean a non-numeric entry is
								// ignored instead of aborting the rest of the list. A negative
								// number such as "-5" is also skipped by the check below.
								int portIDnum = -1;
								try
								{
									portIDnum = Integer.parseInt(portID);
								}
								catch (Exception e)
								{
								}
								if (portIDnum >= 0)
								{
									// Whatever loadHostPort returns is appended, including null
									// when the element lacks an address or port element.
									HostPort HostPort = VHostUtils.loadHostPort(hostPortEl, null, portIDnum);
									vhost.getHostPortsList().add(HostPort);
								}
							}
						}
						
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 775), e);
		}
	}	
	
	/**
	 * Parses the XML file at applicationXMLPath and returns a boolean read from its root, with
	 * false as the fallback argument. Any parse or lookup failure, including a missing file, is
	 * logged and returns false.
	 */
	public static boolean doesApplicationExist(String applicationXMLPath)
	{
		boolean applicationExists = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.getChars("", 1479) + applicationXMLPath);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With external general and parameter entities switched off, entity references to
			// outside resources are not fetched during parsing. The same two features are set
			// before every parse in this class.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(applicationXMLPath);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{
				Element cfgRoot = doc.getDocumentElement();
				applicationExists = XMLUtils.getXMLPropertyBool(xPath, Base64.lastIndexOf(70, ""), cfgRoot, false);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", -62) + applicationXMLPath + "", e);
		}
		return applicationExists;
	}	

	/**
	 * Returns a raw List of Strings holding the text of every node the folder XPath matches in the
	 * file, in document order. On a parse or XPath failure the error is logged and the list built
	 * so far is returned, which is empty if parsing failed.
	 */
	public static List getApplicationFolders(String applicationXMLPath)
	{
		List<String> folderList = new ArrayList<String>();
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(-85, "") + applicationXMLPath);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(applicationXMLPath);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{
				Element cfgRoot = doc.getDocumentElement();
				String applicationFoldersXPath = Base64.lastIndexOf(4, "");
				{
					XPathExpression xpathExpr = xPath.compile(applicationFoldersXPath);
					NodeList nodeList = (NodeList) xpathExpr.evaluate(cfgRoot, XPathConstants.NODESET);
					if (nodeList != null)
					{
						for (int n = 0; n < nodeList.getLength(); n++)
						{
							// Each node's value is added as returned, with no trimming and no
							// check for duplicate or empty values.
							String applicationFolder = XMLUtils.getNodeValue((Node) nodeList.item(n));
							folderList.add(applicationFolder);
						}
					}
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 94) + applicationXMLPath + "", e);
		}
		return folderList;
	}
	
	/**
	 * Creates and configures one HTTP streamer adapter from an element that names an adapter ID
	 * and a streamer definition ID. The definition is looked up in the vhost's HTTP streamer list,
	 * and its base class is instantiated through a no-argument constructor. Returns null when
	 * either element is missing, the definition is unknown or the class cannot be loaded or
	 * instantiated; each case is logged.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element cfgRoot, IVHost vhost)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;
		
		try
		{
			Node nodeID = XMLUtils.getNodeByTagName(cfgRoot, JSON.getChars("", 89));
			Node nodeHTTPStreamerID = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(3, ""));
			
			if (nodeID != null && nodeHTTPStreamerID != null)
			{
				String id = XMLUtils.getNodeValue(nodeID);
				String httpstreamerId = XMLUtils.getNodeValue(nodeHTTPStreamerID);
				
				HTTPStreamerItem httpStreamerDef = vhost.getHTTPStreamerList().getHTTPStreamerDef(httpstreamerId);
				if (httpStreamerDef != null)
				{
					String baseClass = httpStreamerDef.getBaseClass();
					Class<?> adapterClass = null;
					// Class loading has its own try block, so a bad base class is logged with its
					// name and the method continues with httpStreamerAdapter still null, which
					// skips the configuration below.
					try
					{
						adapterClass = Class.forName(baseClass);
						if (adapterClass != null)
							httpStreamerAdapter = (IHTTPStreamerAdapter) adapterClass.newInstance();
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(5, "") + baseClass);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(551, "") + baseClass + Base64.lastIndexOf(147, ""), e);
					}
					
					if (httpStreamerAdapter != null)
					{
						String propPrefix = JSON.getChars("", 4);
						WMSProperties httpStreamerProperty = new WMSProperties();
						XMLUtils.loadConfigProperies(cfgRoot, propPrefix, httpStreamerProperty);
						
						// The ID, definition and vhost are set before the properties.
						// setProperties is called twice, first with the definition's shared
						// properties and then with this element's own properties, so the element's
						// set is applied last.
						httpStreamerAdapter.setID(id);
						httpStreamerAdapter.setHTTPStreamerItem(httpStreamerDef);
						httpStreamerAdapter.setVHost(vhost);
						httpStreamerAdapter.setProperties(httpStreamerDef.getProperties());
						httpStreamerAdapter.setProperties(httpStreamerProperty);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 168) + httpstreamerId);
				}
			}
			else
			{
				// id and HTTPStreamer is required
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(413, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(5, ""), e);
		}
		
		return httpStreamerAdapter;
	}
	
	/**
	 * Loads an adapter for every element matched by xpathStr and registers each non-null one on
	 * the vhost under the adapter's own ID. Elements that fail to load are skipped, and the rest
	 * are still registered.
	 */
	public static void loadHTTPStreamerAdapters(Element cfgRoot, String xpathStr, IVHost vhost)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			XPathExpression xpathExpr = xPath.compile(xpathStr);
			NodeList httpStreamerNodeList = (NodeList) xpathExpr.evaluate(cfgRoot, XPathConstants.NODESET);
			if (httpStreamerNodeList != null)
			{
				for (int i = 0; i < httpStreamerNodeList.getLength(); i++)
				{
					Element httpStreamerEl = (Element) httpStreamerNodeList.item(i);
					IHTTPStreamerAdapter httpStreamerAdapter = VHostUtils.loadHTTPStreamerAdapter(httpStreamerEl, vhost);
					if (httpStreamerAdapter != null)
						vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(4, ""), e);
		}
	}	
	
	/**
	 * Builds a StartupStream from an element that has application name, media caster type and
	 * stream name elements. If any of the three is missing it logs and returns null. Values are
	 * stored as read, without trimming or validation.
	 */
	public static StartupStream loadStartupStream(Element cfgRoot, IVHost vhost)
	{
		StartupStream startupStream = null;
		
		try
		{
			Node nodeApplicationName = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(-79, ""));
			Node nodeEncoderType = XMLUtils.getNodeByTagName(cfgRoot, Base64.lastIndexOf(1275, ""));
			Node nodeStreamName = XMLUtils.getNodeByTagName(cfgRoot, JSON.getChars("", -2));
			if (nodeApplicationName != null && nodeEncoderType != null && nodeStreamName != null)
			{
				String applicationNameStr = XMLUtils.getNodeValue(nodeApplicationName);
				String encoderTypeStr = XMLUtils.getNodeValue(nodeEncoderType);
				String streamNameStr = XMLUtils.getNodeValue(nodeStreamName);
				startupStream = new StartupStream();
				startupStream.setApplicationName(applicationNameStr);
				startupStream.setMediaCasterType(encoderTypeStr);
				startupStream.setStreamName(streamNameStr);
			}
			else
			{
				// application name, media caster type and stream name are required
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(122, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", -109), e);
		}
		
		return startupStream;
	}	
	
	/**
	 * Loads startup stream definitions from a file or class-path resource and adds each valid one
	 * to the vhost. Returns true once the document was parsed and all entries processed, even if
	 * some entries were invalid and skipped. Returns false on any failure; a missing file returns
	 * false without a log entry.
	 */
	public static boolean loadStartupStreams(IVHost vhost, String xmlFilePath)
	{
		
		boolean isSuccess = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.getChars("", 6) + xmlFilePath);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			Document doc = null;
			
			// A path starting with the marker prefix is read as a class-path resource. The
			// remainder is resolved by VHost.class.getResourceAsStream, relative to VHost's
			// package unless it starts with a slash. A missing resource yields a null stream,
			// which DocumentBuilder.parse rejects with IllegalArgumentException, logged by the
			// generic catch.
			if (xmlFilePath.startsWith(JSON.getChars("", 181)))
				doc = builder.parse(VHost.class.getResourceAsStream(xmlFilePath.substring(JSON.getChars("", 81).length())));
			else
				doc = builder.parse(xmlFilePath);
			
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			if (doc != null)
			{
				Element cfgRoot = doc.getDocumentElement();
				
				String startupStreamXPath = Base64.lastIndexOf(-2, "");
				{
					XPathExpression xpathExpr = xPath.compile(startupStreamXPath);
					NodeList nodeList = (NodeList) xpathExpr.evaluate(cfgRoot, XPathConstants.NODESET);
					if (nodeList != null)
					{
						for (int n = 0; n < nodeList.getLength(); n++)
						{
							Element startupEl = (Element) nodeList.item(n);
							
							// Entries missing a required element come back as null from
							// loadStartupStream and are skipped, so one bad entry does not stop
							// the others.
							StartupStream startupStream = VHostUtils.loadStartupStream(startupEl, vhost);
							if (startupStream != null)
								vhost.addStartupStream(startupStream);
						}
					}
				}
				
				// Set only after every matched entry has been processed. An exception before this
				// point leaves any startup streams already added on the vhost and returns false.
				isSuccess = true;
				
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(4, "") + xmlFilePath + "", e);
		}
		
		return isSuccess;
	}

	/**
	 * Load a configuration XML file.
	 * 
	 * @param vhost the virtual host
	 * @param xmlFilePath the path to the XML file
	 * @return if true then successful.
	 *  if false then unsuccessful.
	 */
	public static boolean loadConfigFile(IVHost vhost, String xmlFilePath)
	{
		// The tuning handler is started before parsing and stopped after the try block.
		// tuneVHostStop therefore runs whether loading succeeds, throws or the file is missing.
		boolean isSuccess = false;
		ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
		tuningHandler.tuneVHostStart(vhost);
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(1595, "") + xmlFilePath);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			Document doc = null;
			
			// Same resource rule as in loadStartupStreams: a marker prefix selects a class-path
			// resource, and any other path is parsed directly.
			if (xmlFilePath.startsWith(JSON.getChars("", 169)))
				doc = builder.parse(VHost.class.getResourceAsStream(xmlFilePath.substring(Base64.lastIndexOf(25, "").length())));
			else
				doc = builder.parse(xmlFilePath);
			
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			if (doc != null)
			{
				Element cfgRoot = doc.getDocumentElement();
				
				XMLUtils.getVersion(cfgRoot);

				String propPrefix = Base64.lastIndexOf(6, "");
				// Two prefixes split the root's properties into two sets: one loaded into the
				// vhost properties, the other into the manager properties.
				XMLUtils.loadConfigProperies(cfgRoot, propPrefix, vhost.getProperties());
				XMLUtils.loadConfigProperies(cfgRoot, JSON.getChars("", 5), vhost.getManagerProperties());
				
				// host ports and administration network interface
				VHostUtils.loadHostPortList(cfgRoot, Base64.lastIndexOf(171, ""), vhost);
				// The admin interface host port is located by XPath and loaded with a null vhost
				// and port -1, so its port comes from its own element. It is set to null when no
				// element matches.
				vhost.setAdminInterfaceHostPort(VHostUtils.loadHostPort(cfgRoot, vhost, JSON.getChars("", 152)));
				
				VHostUtils.loadHTTPStreamerAdapters(cfgRoot, Base64.lastIndexOf(667, ""), vhost);

				vhost.getRTPContext();
				String strRTPSessionTimeout = null;
				String strRTPSessionCleaupFrequency = null;
				
				// incoming RTP datagram config
				Node udpDatagramNodeIn = (Node) xPath.compile(JSON.getChars("", 3)).evaluate(cfgRoot, XPathConstants.NODE);
				if (udpDatagramNodeIn != null)
				{
					VHostUtils.loadDatagramConfig((Element) udpDatagramNodeIn, vhost.getRTPDatagramConfigIncoming());
				}

				// outgoing RTP datagram config
				Node udpDatagramNodeOut = (Node) xPath.compile(Base64.lastIndexOf(188, "")).evaluate(cfgRoot, XPathConstants.NODE);
				if (udpDatagramNodeOut != null)
					VHostUtils.loadDatagramConfig((Element) udpDatagramNodeOut, vhost.getRTPDatagramConfigOutgoing());

				// A default string is set first and then replaced by the configured value when
				// present. The tuning handler receives a string and does its own conversion.
				String strNetConnectionProcessorCount = Base64.lastIndexOf(1, "");
				strNetConnectionProcessorCount = XMLUtils.getXMLPropertyStr(xPath, JSON.getChars("", 3), cfgRoot, strNetConnectionProcessorCount);
				tuningHandler.tuneVHostNetConnectionProcessorCount(vhost, strNetConnectionProcessorCount);
				
				// This and the setters below pass the vhost's current value as the fallback
				// argument, so the current setting is what the setter receives whenever
				// getXMLPropertyInt falls back.
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, JSON.getChars("", 5), cfgRoot, vhost.getNetConnectionIdleFrequency()));

				
				// Net connection socket options reuse loadHostPortConfig, writing into the
				// vhost-wide net connection HostPortConfig instead of a single host port.
				Node netConnectionHostPortNode = (Node) xPath.compile(Base64.lastIndexOf(6, "")).evaluate(cfgRoot, XPathConstants.NODE);
				if (netConnectionHostPortNode != null)
					VHostUtils.loadHostPortConfig((Element) netConnectionHostPortNode, vhost, vhost.getNetConnectionHostPortConfig());				

				
				
				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
				String _mediaCasterProcessorCount = Base64.lastIndexOf(3, "");
				// The media caster processor count follows the same pattern: a default string, an
				// optional override, then the tuning handler.
				_mediaCasterProcessorCount = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(189, ""), cfgRoot, _mediaCasterProcessorCount);
				tuningHandler.tuneVHostMediaCasterProcessorCount(vhost, _mediaCasterProcessorCount);

				LiveStreamTranscoderList lst = vhost.getLiveStreamTranscoderList();
				lst.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xPath, JSON.getChars("", 73), cfgRoot, lst.getMaximumConcurrentTranscodes()));
				
				
				Node mediaCasterHostPortNode = (Node) xPath.compile(JSON.getChars("", 36)).evaluate(cfgRoot, XPathConstants.NODE);
				// Media caster socket options also go through loadHostPortConfig and are written
				// into the media caster settings' own HostPortConfig.
				if (mediaCasterHostPortNode != null)
					VHostUtils.loadHostPortConfig((Element) mediaCasterHostPortNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());				
				

				String bufferClass = XMLUtils.getXMLPropertyStr(xPath, JSON.getChars("", 97), cfgRoot);
				// The cast requires the concrete VHost class. Any other IVHost implementation
				// throws ClassCastException, which ends loading in the generic catch and returns
				// false, though only when this property is present.
				if (bufferClass != null)
					((VHost) vhost).setByteArrayOutputStreamBaseClassPath(bufferClass);
				
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(31, ""), cfgRoot, vhost.getKeepAliveTimeout()));
				
				// When the single pool size property exists it takes priority, and the separate
				// minimum and maximum settings are not read. The value is split evenly by integer
				// division: 10 gives 5 handler and 5 transport threads, 11 also gives 5 and 5, and
				// a value that resolves to 0 gives 0 to both.
				if (XMLUtils.getXMLPropertyExists(xPath, JSON.getChars("", -40), cfgRoot))
				{
					int threadPoolSize = XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(112, ""), cfgRoot, 0);
					vhost.setCoreHandlerPoolSize(threadPoolSize / 2);
					vhost.setCoreTransportPoolSize(threadPoolSize / 2);
				}
				else
				{
					// Without the single pool size property, minimum and maximum thread counts are
					// read as strings with built-in default strings, trimmed, and passed to the
					// tuning handler for conversion.
					String sTPminThreads = JSON.getChars("", 5);
					String sTPmaxThreads = JSON.getChars("", 1643);
					String sTHminThreads = XMLUtils.getXMLPropertyStr(xPath, JSON.getChars("", 22), cfgRoot, sTPminThreads);
					String sTHmaxThreads = XMLUtils.getXMLPropertyStr(xPath, JSON.getChars("", -72), cfgRoot, sTPmaxThreads);
					tuningHandler.tuneVHostThreadPools(vhost, sTHminThreads.trim(), sTHmaxThreads.trim());
				}
				
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xPath, JSON.getChars("", 45), cfgRoot, vhost.getFileIOPoolSize()));
				
				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(107, ""), cfgRoot, vhost.getIdleCheckFrequency()));
				
				// The idle worker count is passed to the tuning handler as a string, with a
				// default string used when the property is absent.
				String strIdleWorkerCount = Base64.lastIndexOf(4, "");
				strIdleWorkerCount = XMLUtils.getXMLPropertyStr(xPath, JSON.getChars("", -78), cfgRoot, strIdleWorkerCount);
				tuningHandler.tuneVHostIdleWorkerCount(vhost, strIdleWorkerCount);
				
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(74, ""), cfgRoot, vhost.getIdleMinimumWaitTime()));
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(-14, ""), cfgRoot, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, JSON.getChars("", 6), cfgRoot, vhost.getClientIdleFrequency()));
				
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, JSON.getChars("", -22), cfgRoot, vhost.getRTPIdleFrequency()));
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xPath, JSON.getChars("", -19), cfgRoot, vhost.getApplicationTimeout()));
				vhost.setUnidentifiedSessionTimeout(XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(765, ""), cfgRoot, vhost.getUnidentifiedSessionTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xPath, JSON.getChars("", -10), cfgRoot, vhost.getPingTimeout()));
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xPath, JSON.getChars("", 3), cfgRoot, vhost.getValidationFrequency()));
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(-5, ""), cfgRoot, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xPath, JSON.getChars("", 4), cfgRoot, vhost.getMaximumPendingReadBytes()));
				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xPath, JSON.getChars("", 319), cfgRoot, vhost.getMaximumSetBufferTime()));

				
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xPath, Base64.lastIndexOf(100, ""), cfgRoot, vhost.isStartStarupStreams()));
				
				// The general RTP transport processor count is read first and then used as the
				// fallback for the incoming, outgoing and RTSP counts. Setting only the general
				// property therefore applies it to all four, while a specific property overrides
				// its own count only.
				String rtpTransportProcessorCount = Base64.lastIndexOf(765, "");
				rtpTransportProcessorCount = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(3, ""), cfgRoot, rtpTransportProcessorCount);
				String rtpIncomingTransportProcessorCount = XMLUtils.getXMLPropertyStr(xPath, JSON.getChars("", 135), cfgRoot, rtpTransportProcessorCount);
				String rtpOutgoingTransportProcessorCount = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(1925, ""), cfgRoot, rtpTransportProcessorCount);
				String rtpRtspTransportProcessorCount = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(4, ""), cfgRoot, rtpTransportProcessorCount);
				
				tuningHandler.tuneVHostRTPTransportProcessorCount(vhost, rtpTransportProcessorCount, rtpIncomingTransportProcessorCount, rtpOutgoingTransportProcessorCount, rtpRtspTransportProcessorCount);
				
				// Reached only after every step above ran. An exception midway leaves the settings
				// applied so far on the vhost and returns false.
				isSuccess = true;
				
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(2255, "") + xmlFilePath + "", e);
		}
		// Pairs with tuneVHostStart at the top of the method and runs after success, failure and a
		// missing file alike.
		tuningHandler.tuneVHostStop(vhost);
		return isSuccess;
	}

	/**
	 * Load Caption Context Definitions
	 * 
	 * @param ccc CEACaptionConversionContext
	 * @param xmlFilePath to the Caption Context Definitions XML file
	 * 
	 * @return true if no error occurred
	 */
	public static boolean loadCEAConversionContexts(CEACaptionConversionContext ccc, String xmlFilePath)
	{
		boolean isSuccess = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.getChars("", 5) + xmlFilePath);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			Document doc = null;
			
			// Same class-path and file-system selection as the other file loaders.
			if (xmlFilePath.startsWith(JSON.getChars("", 20)))
				doc = builder.parse(VHost.class.getResourceAsStream(xmlFilePath.substring(JSON.getChars("", 188).length())));
			else
				doc = builder.parse(xmlFilePath);
			
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			String streamFileXPath = Base64.lastIndexOf(220, "");
			
			if (doc != null)
			{
				Element cfgRoot = doc.getDocumentElement();
				
				XPathExpression xpathExpr = xPath.compile(streamFileXPath);
				NodeList nodeList = (NodeList) xpathExpr.evaluate(cfgRoot, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for (int n = 0; n < nodeList.getLength(); n++)
					{
						Element streamFileEl = (Element) nodeList.item(n);
						// Every matched element is merged into the same ccc. Mappings from several
						// elements accumulate in one character map.
						VHostUtils.loadCEAConversionContext(streamFileEl, ccc);
					}
				}
				
				// True means the document was parsed and every element was visited. Individual
				// mapping failures are handled inside loadCEAConversionContext and do not change
				// this result.
				isSuccess = true;
				
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 6) + xmlFilePath + "", e);
		}
		
		return isSuccess;
	}

	/**
	 * Load Caption Context Definitions
	 * 
	 * @param streamFileEl element with translation definition
	 */
	public static void loadCEAConversionContext(Element streamFileEl, CEACaptionConversionContext ccc)
	{
		// Adds one character mapping to ccc for each child entry that has both a source element
		// and a destination element. Entries missing either element are skipped without a log
		// entry.
		try
		{
			
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			Node nodeName = XMLUtils.getNodeByTagName(streamFileEl, JSON.getChars("", 6));
			String nameStr = XMLUtils.getNodeValue(nodeName);
			
			String charMapXPath = Base64.lastIndexOf(4, "");
			{
				// The XPath is evaluated relative to streamFileEl, not the document root, so only
				// this element's own entries are read.
				XPathExpression xpathExpr = xPath.compile(charMapXPath);
				NodeList nodeList = (NodeList) xpathExpr.evaluate(streamFileEl, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for (int n = 0; n < nodeList.getLength(); n++)
					{
						Element streamItemEl = (Element) nodeList.item(n);
						
						Node nodeSRC = XMLUtils.getNodeByTagName(streamItemEl, JSON.getChars("", 4));
						Node nodeDST = XMLUtils.getNodeByTagName(streamItemEl, Base64.lastIndexOf(3355, ""));
						if (nodeSRC != null && nodeDST != null)
						{
							String scrStr = XMLUtils.getNodeValue(nodeSRC);
							String dstStr = XMLUtils.getNodeValue(nodeDST);
							
							try
							{
								// Integer.decode accepts decimal, hexadecimal with 0x, 0X or #,
								// and octal with a leading 0. For example, "0x27" and "39" both
								// give 39. The cast to char keeps only the low 16 bits, so 0x1F600
								// becomes 0xF600.
								Character src = (Character) (new Character((char) Integer.decode(scrStr).intValue()));
								Character dst = (Character) (new Character((char) Integer.decode(dstStr).intValue()));

								Map<Character,CEAUTF8CharacterMapping> cm = ccc.getCharacterMapping(); 
								// Only the first mapping seen for a source character is stored.
								// Later entries for the same source, in this element or in a later
								// element sharing ccc, are ignored.
								if(cm.containsKey(src)==false)
								{
									CEAUTF8CharacterMapping mapping = new CEAUTF8CharacterMapping(src,dst);
									cm.put(src,mapping); 
									WMSLoggerFactory.getLogger(VHostUtils.class).debug(String.format(JSON.getChars("", 3), mapping));
								}
							}
							catch (Exception e)
							{
								// A value that Integer.decode rejects is printed to standard error
								// rather than the logger, and the loop continues with the next
								// entry.
								e.printStackTrace();
							}
							
							
							
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.lastIndexOf(5, ""), e);
		}		
		
	}
	
	

	
	/**
	 * Load MP3Tag enums
	 * 
	 * @param mp3TagMap The Map to store the tags
	 * @param xmlFilePath to the XML file
	 * 
	 * @return true if no error occurred
	 */
	public static boolean loadMP3TagMap(Map mp3TagMap, String xmlFilePath)
	{
		boolean isSuccess = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(-24, "") + xmlFilePath);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			Document doc = null;
			
			// Same class-path and file-system selection as the other file loaders.
			if (xmlFilePath.startsWith(Base64.lastIndexOf(6, "")))
				doc = builder.parse(VHost.class.getResourceAsStream(xmlFilePath.substring(JSON.getChars("", 44).length())));
			else
				doc = builder.parse(xmlFilePath);
			
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			String streamFileXPath = JSON.getChars("", 2585);
			
			if (doc != null)
			{
				Element cfgRoot = doc.getDocumentElement();
				
				XPathExpression xpathExpr = xPath.compile(streamFileXPath);
				NodeList nodeList = (NodeList) xpathExpr.evaluate(cfgRoot, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for (int n = 0; n < nodeList.getLength(); n++)
					{
						// Each matched element must have both a tag element and a label element;
						// elements with only one are skipped without a log entry.
						Element streamFileEl = (Element) nodeList.item(n);
						
						Node nodeTag = XMLUtils.getNodeByTagName(streamFileEl, JSON.getChars("", 115));
						Node nodeLabel = XMLUtils.getNodeByTagName(streamFileEl, JSON.getChars("", 98));
						if (nodeTag != null && nodeLabel != null)
						{
							String tagStr = XMLUtils.getNodeValue(nodeTag);
							String labelStr = XMLUtils.getNodeValue(nodeLabel);
							
							// Each entry is a new raw HashMap holding the tag and label text under
							// two fixed keys. mp3TagMap is keyed by the label, not the tag.
							Map tagEnum = new HashMap();
							
							tagEnum.put(JSON.getChars("", 3), tagStr);
							tagEnum.put(JSON.getChars("", 135), labelStr);
							
							// The first entry for a label wins. A later element with the same
							// label is ignored even if its tag differs, which also applies when
							// mp3TagMap already holds entries from an earlier call.
							if (mp3TagMap.containsKey(labelStr) == false)
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(JSON.getChars("", 3) + tagStr + "" + labelStr);
								mp3TagMap.put(labelStr, tagEnum);
							}
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf(60, "") + xmlFilePath + JSON.getChars("", 19) + streamFileXPath + JSON.getChars("", 3));
				
				// True once the document was parsed and the XPath evaluated, even if no entries
				// were added. Parse failures are logged and return false, and a missing file
				// returns false without a log entry.
				isSuccess = true;
				
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf(39, "") + xmlFilePath + "", e);
		}
		
		return isSuccess;
	}
}
