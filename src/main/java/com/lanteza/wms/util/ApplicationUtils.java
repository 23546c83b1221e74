/*
 * Loads an application instance's settings from its XML configuration file and also runs a console
 * prompt that collects a key and stores it in a file. loadConfigFile parses the file and fills the
 * instance's property containers. It then calls loadModules and loadAccessSettings on the root
 * element, and after that reads scalar settings, cache filters, RTP port filters, the media caster
 * validator, and transcoder and DVR values, in that fixed order. gs reads standard input until
 * Server.decodeSS accepts an entry, then writes that entry under the server home; every
 * System.exit call it makes uses status 10.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.MediaCasterStreamValidator;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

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
 * Stateless holder of static helpers; every method works only on its arguments and on static state
 * owned by other classes.
 */
public class ApplicationUtils
{
	/**
	 * True only when MediaStreamBase.sinfo currently holds a non-null value for the looked-up
	 * entry; nothing here stores that value.
	 */
	public static boolean isGood()
	{
		return MediaStreamBase.sinfo.get("") != null;
	}

	// Prompts on the console until a valid key is entered, then writes it to the key file
	public static void gs(String message)
	{
		String sKey = "";
		// The server home must resolve to an existing path before any prompting; a null result and
		// a missing directory each log an error naming the key file and end the process with
		// status 10.
		String homeDir = Bootstrap.getServerHome(2);
		if (homeDir == null)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(32 - -60, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + JSON.getChars("", 53 * 7));
			System.exit(10);
		}
		else if (!new File(homeDir).exists())
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1330 / 192, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.lastIndexOf(7 * 17, ""));
			System.exit(10);
		}

		// The key file sits in a subdirectory of the server home, and its file name comes from the
		// same RTMPRequestAdapter.fN(ModuleConnect.getN(0)) call used in the error messages above,
		// so the logged name matches the file that is written.
		String path = homeDir + File.separatorChar + Base64.lastIndexOf(228 / 41, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));

		File key = new File(path);

		try
		{
			// In service run mode the prompt is never shown: the method prints, logs and exits
			// with status 10 before reading any input.
			if (Bootstrap.isRunModeService())
			{
				System.out.println(Base64.lastIndexOf(-61 - 20, ""));
				WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 941 / 182));
				System.exit(10);
			}
			
			// An existing key file that cannot be written stops the process before the user is
			// asked for anything, so no key is entered that could not be saved; the file path is
			// printed to help locate it.
			if (key.exists() && !key.canWrite())
			{
				System.out.println(Base64.lastIndexOf(35 - 21, ""));
				System.out.println(JSON.getChars("", 33 * 39) + key.getPath());
				System.out.println(JSON.getChars("", 41 * 9));
				WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 33 + 66));
				System.exit(10);
			}
			
			// A fresh reader over System.in is wrapped on each pass; the loop ends only through
			// the break on an accepted key or through an exception thrown while reading.
			while (true)
			{
				InputStreamReader inputReader = new InputStreamReader(System.in);
				BufferedReader inputBuffer = new BufferedReader(inputReader);

				// An empty message suppresses the extra line; after a rejected attempt, message
				// holds the rejected text, so it is shown on the next prompt.
				if (message.length() > 0)
					System.out.println(Base64.lastIndexOf(37 - 19, "") + message);
				System.out.println(JSON.getChars("", 31 * 39));
				System.out.println(Base64.lastIndexOf(723 / 133, ""));
				sKey = inputBuffer.readLine();
				// Both conditions must hold and are checked left to right, so decodeSS is never
				// called for entries shorter than 35 characters; for example, a 34-character entry
				// is rejected at once and the prompt repeats.
				if (sKey.length() >= 35 && Server.decodeSS(sKey))
					break;
				message = sKey;
			}
		}
		catch (Exception e)
		{
			// A failure while prompting is only logged; control still reaches the write step below
			// with whatever sKey holds at that moment.
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", -54 - 24), e);
		}

		try
		{
			// Only a non-empty key is written; the PrintWriter opened on the file replaces any
			// earlier contents with the single line holding the key.
			if (sKey.length() > 0)
			{
				PrintWriter p = new PrintWriter(key);
				p.println(sKey);
				p.close();
			}
		}
		catch (Exception e)
		{
			// When writing fails, the path is printed and the method waits ten seconds before
			// logging and exiting with status 10, so the printed lines stay on screen for that
			// time.
			System.out.println(JSON.getChars("", -44 - -62));
			System.out.println(JSON.getChars("", -24 - 4) + key.getPath());
			System.out.println(JSON.getChars("", -37 - -14));
			try
			{
				Thread.sleep(10000);
			}
			catch (Exception e2)
			{
			}
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 7 * 43));
			System.exit(10);
		}

	}

	/**
	 * Registers each module element found under appElem with the instance. Elements without a name
	 * or class child are skipped. Any exception, including a matched node that is not an Element,
	 * ends the whole loop; the exception is logged and the caller carries on.
	 */
	private static void loadModules(IApplicationInstance instance, Element appElem)
	{
		try
		{
			ModuleList modList = null;
			String loadModuleXPath = Base64.lastIndexOf(1181 / 191, "");
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression moduleExpression = xpath.compile(loadModuleXPath);
			// The XPath is evaluated relative to appElem as a node set, so only module entries
			// inside this configuration are visited, in document order.
			NodeList moduleNodes = (NodeList) moduleExpression.evaluate(appElem, XPathConstants.NODESET);

			if (moduleNodes != null)
			{
				Element modElem;
				Node menameNode;
				Node meclassNode;
				Node medescNode;
				Node mecompNode;
				for (int l = 0; l < moduleNodes.getLength(); ++l)
				{
					modElem = (Element) moduleNodes.item(l);
					menameNode = XMLUtils.getNodeByTagName(modElem, JSON.getChars("", 65 - 35));
					meclassNode = XMLUtils.getNodeByTagName(modElem, JSON.getChars("", -40 - 60));
					medescNode = XMLUtils.getNodeByTagName(modElem, Base64.lastIndexOf(45 - 9, ""));
					mecompNode = XMLUtils.getNodeByTagName(modElem, Base64.lastIndexOf(-39 - 6, ""));
					// The module list is fetched again on every pass, and entries added in earlier
					// passes are visible to the duplicate-name check below.
					modList = instance.getModuleList();
					if (menameNode != null && meclassNode != null)
					{
						String mname = XMLUtils.getNodeValue(menameNode);
						String mclass = XMLUtils.getNodeValue(meclassNode);
						String mdesc = null;
						if (medescNode != null)
							mdesc = XMLUtils.getNodeValue(medescNode);
						String mcomp = null;
						if (mecompNode != null)
							mcomp = XMLUtils.getNodeValue(mecompNode);

						// A duplicate name gets a counter appended, starting at 1, and the first
						// free candidate is used; if "m" and "m1" are both registered, the new
						// module becomes "m2".
						if (modList.exists(mname))
						{
							int count = 1;
							while (true)
							{
								String newname = mname + "" + count + "";
								if (!modList.exists(newname))
								{
									mname = newname;
									break;
								}
								count++;
							}
						}

						Object moduleClassInstance = null;
						// Without a component value the module is added directly and the returned
						// object is kept on the list entry; with a component it goes through
						// addComponentModuleToApp, and the entry's instance stays null.
						if (mcomp == null)
						{
							moduleClassInstance = ModuleUtils.addModuleToApp(instance, mname, mclass);
						}
						else
						{
							ModuleUtils.addComponentModuleToApp(instance, mcomp, mname, mclass);
						}

						ModuleItem modEntry = new ModuleItem(mname, mclass);
						if (mdesc != null)
							modEntry.setDescription(mdesc);
						if (mcomp != null)
							modEntry.setComponent(mcomp);
						modEntry.setInstance(moduleClassInstance);

						// The entry is stored under the final, possibly renamed, name, so the list
						// key always matches the name given to the module utilities above.
						modList.put(mname, modEntry);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.lastIndexOf(48 - -15, "") + loadModuleXPath + Base64.lastIndexOf(549 / 109, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.lastIndexOf(272 / 47, ""), e);
		}
	}

	/**
	 * accessKey is an XPath expression, not a tag name; it is compiled and evaluated against
	 * appElem, and only the first matching node is used. Nothing changes when no node matches.
	 */
	private static void loadAccessSettings(IApplicationInstance instance, Element appElem, String accessKey)
	{
		try
		{
			Node accessNode = null;

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression accessExpression = xpath.compile(accessKey);
			accessNode = (Node) accessExpression.evaluate(appElem, XPathConstants.NODE);

			if (accessNode != null)
			{
				String access;
				Element accessElement = (Element) accessNode;

				// Each of the six access values is optional: a setter runs only when its child
				// element yields a non-null value, so values already on the instance stay for any
				// element that is absent.
				access = XMLUtils.getNodeValueByTagName(accessElement, Base64.lastIndexOf(13 * 29, ""));
				if (access != null)
					instance.setSharedObjectReadAccess(access);

				access = XMLUtils.getNodeValueByTagName(accessElement, JSON.getChars("", -38 - -10));
				if (access != null)
					instance.setSharedObjectWriteAccess(access);

				access = XMLUtils.getNodeValueByTagName(accessElement, JSON.getChars("", 39 * 7));
				if (access != null)
					instance.setStreamReadAccess(access);

				access = XMLUtils.getNodeValueByTagName(accessElement, Base64.lastIndexOf(9 * 45, ""));
				if (access != null)
					instance.setStreamWriteAccess(access);

				access = XMLUtils.getNodeValueByTagName(accessElement, Base64.lastIndexOf(224 / 36, ""));
				if (access != null)
					instance.setStreamAudioSampleAccess(access);

				access = XMLUtils.getNodeValueByTagName(accessElement, Base64.lastIndexOf(58 - -56, ""));
				if (access != null)
					instance.setStreamVideoSampleAccess(access);

				// The debug lines print the values now held by the instance, whether they were
				// just set here or left from before.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(-10 - 31, "") + instance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(1007 / 159, "") + instance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(61 * 29, "") + instance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.getChars("", 116 + 84) + instance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(-29 - 58, "") + instance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.getChars("", -36 - -45) + instance.getStreamVideoSampleAccess());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.getChars("", 45 * 33), e);
		}
	}

	/**
	 * Applies one XML file to the instance in a fixed sequence; a failure at any step is logged
	 * with the file path, and settings already applied before the failure stay on the instance.
	 */
	public static void loadConfigFile(IApplicationInstance instance, String xmlFullPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(50 + 18, "") + xmlFullPath);
		try
		{

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved when parsing the config file
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// The String overload of DocumentBuilder.parse treats its argument as a URI, so the
			// path must resolve as one; a parse error jumps to the final catch and nothing below
			// runs.
			Document doc = docBuilder.parse(xmlFullPath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{
				String xpathStr;
				Element doce = doc.getDocumentElement();
				XMLUtils.getVersion(doce);

				// Each loadConfigProperies call targets a separate property container owned by the
				// instance; the containers are filled in place rather than replaced.
				XMLUtils.loadConfigProperies(doce, Base64.lastIndexOf(9 * 51, ""), instance.getProperties());
				XMLUtils.loadConfigProperies(doce, Base64.lastIndexOf(61 - -10, ""), instance.getStreamProperties());
				XMLUtils.loadConfigProperies(doce, JSON.getChars("", 110 - 59), instance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(doce, JSON.getChars("", 39 - -27), instance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(doce, JSON.getChars("", 55 * 23), instance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(doce, JSON.getChars("", 7 * 17), instance.getRTPProperties());
				XMLUtils.loadConfigProperies(doce, Base64.lastIndexOf(9 + 99, ""), instance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(doce, Base64.lastIndexOf(1472 / 249, ""), instance.getHTTPStreamerProperties());
				XMLUtils.loadConfigProperies(doce, Base64.lastIndexOf(5 + 107, ""), instance.getManagerProperties());

				// Modules and access settings are loaded before the scalar settings, so those two
				// helpers see the instance as it was before the rest of this file is applied.
				loadModules(instance, doce);
				loadAccessSettings(instance, doce, JSON.getChars("", 59 * 51));

				// Each scalar setting follows one pattern: the instance's current value is passed
				// as the fallback argument and the result is written straight back through the
				// matching setter.
				int iv = XMLUtils.getXMLPropertyInt(xpath, JSON.getChars("", 94 + 37), doce, instance.getClientIdleFrequency());
				instance.setClientIdleFrequency(iv);

				String sv = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 58 - 38), doce, instance.getStreamType());
				instance.setStreamType(sv);

				sv = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(87 + 124, ""), doce, instance.getHTTPStreamerList());
				instance.setHTTPStreamerList(sv);

				sv = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 7 * 47), doce, instance.getLiveStreamPacketizerList());
				instance.setLiveStreamPacketizerList(sv);

				sv = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(34 + 64, ""), doce, instance.getLiveStreamTranscoderList());
				instance.setLiveStreamTranscoderList(sv);

				iv = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(59 - 30, ""), doce, instance.getMaxStorageDirDepth());
				instance.setMaxStorageDirDepth(iv);

				sv = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", -24 - 58), doce, instance.getStreamStorageDir());
				instance.setStreamStorageDir(sv);

				sv = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 103 + 30), doce, instance.getStreamKeyDir());
				instance.setStreamKeyDir(sv);

				sv = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 114 - 31), doce, instance.getRsoStorageDir());
				instance.setRsoStorageDir(sv);

				boolean bv;
				bv = XMLUtils.getXMLPropertyBool(xpath, JSON.getChars("", 19 * 31), doce, instance.isAcceptConnection());
				instance.setAcceptConnection(bv);

				iv = XMLUtils.getXMLPropertyInt(xpath, JSON.getChars("", 281 / 77), doce, instance.getApplicationTimeout());
				instance.setApplicationTimeout(iv);

				iv = XMLUtils.getXMLPropertyInt(xpath, JSON.getChars("", 818 / 149), doce, instance.getPingTimeout());
				instance.setPingTimeout(iv);

				iv = XMLUtils.getXMLPropertyInt(xpath, JSON.getChars("", -11 - -3), doce, instance.getValidationFrequency());
				instance.setValidationFrequency(iv);

				iv = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(-63 - 23, ""), doce, instance.getMaximumPendingWriteBytes());
				instance.setMaximumPendingWriteBytes(iv);

				iv = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(37 - -24, ""), doce, instance.getMaximumPendingReadBytes());
				instance.setMaximumPendingReadBytes(iv);

				iv = XMLUtils.getXMLPropertyInt(xpath, JSON.getChars("", 1132 / 223), doce, instance.getMaximumSetBufferTime());
				instance.setMaximumSetBufferTime(iv);

				sv = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 1003 / 221), doce, instance.getRepeaterOriginUrl());
				instance.setRepeaterOriginUrl(sv);

				sv = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", -27 - -30), doce, instance.getRepeaterQueryString());
				instance.setRepeaterQueryString(sv);

				iv = XMLUtils.getXMLPropertyInt(xpath, JSON.getChars("", 123 + 126), doce, instance.getRTPMaxRTCPWaitTime());
				instance.setRTPMaxRTCPWaitTime(iv);

				iv = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(87 + 107, ""), doce, instance.getRTPIdleFrequency());
				instance.setRTPIdleFrequency(iv);

				iv = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(43 * 21, ""), doce, instance.getRTSPSessionTimeout());
				instance.setRTSPSessionTimeout(iv);

				iv = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(15 + 32, ""), doce, instance.getRTSPMaximumPendingWriteBytes());
				instance.setRTSPMaximumPendingWriteBytes(iv);

				sv = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 63 * 35), doce, instance.getRTSPBindIpAddress());
				instance.setRTSPBindIpAddress(sv);

				sv = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 61 * 41), doce, instance.getRTSPConnectionIpAddress());
				instance.setRTSPConnectionIpAddress(sv);

				sv = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(5 * 61, ""), doce, instance.getRTSPConnectionAddressType());
				instance.setRTSPConnectionAddressType(sv);

				sv = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 68 - 48), doce, instance.getRTSPOriginIpAddress());
				instance.setRTSPOriginIpAddress(sv);

				sv = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(94 + 83, ""), doce, instance.getRTSPOriginAddressType());
				instance.setRTSPOriginAddressType(sv);

				// The fallback here is null, so an absent element is detected by a null result and
				// the filter list is left as it is.
				sv = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 1254 / 186), doce, null);
				if (sv != null)
				{
					List<MediaCacheSourceFilter> proceducreExceptionFilters = instance.getMediaCacheFilters();

					sv = sv.replace("", "");
					// The value is split into tokens; each token is trimmed, blank ones are
					// dropped, and the rest are appended to the instance's existing filter list,
					// which is not cleared first.
					String[] allArray = sv.split(Base64.lastIndexOf(80 + 124, ""));
					for (int i = 0; i < allArray.length; i++)
					{
						String concatstr = allArray[i].trim();
						if (concatstr.length() > 0)
							proceducreExceptionFilters.add(new MediaCacheSourceFilter(concatstr));
					}
				}

				sv = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 391 / 97), doce, null);
				if (sv != null)
				{
					// Matching is case-insensitive and by prefix; the first matching branch sets
					// transport mode 2, 1 or 3, and an unmatched value only logs a warning and
					// leaves the mode unchanged.
					sv = sv.toLowerCase();
					if (sv.startsWith(JSON.getChars("", -65 + 78)))
						instance.setMediacasterRTPRTSPRTPTransportMode(2);
					else if (sv.startsWith(Base64.lastIndexOf(55 * 9, "")) || sv.startsWith(JSON.getChars("", 342 / 86)))
						instance.setMediacasterRTPRTSPRTPTransportMode(1);
					else if (sv.startsWith(JSON.getChars("", 29 * 59)) || sv.startsWith(JSON.getChars("", 6 + 87)))
						instance.setMediacasterRTPRTSPRTPTransportMode(3);
					else
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.lastIndexOf(35 * 61, "") + xmlFullPath + Base64.lastIndexOf(-5 - 3, "") + sv);
				}

				// The validator is built only when this flag is present and true, because the
				// fallback is false.
				bv = XMLUtils.getXMLPropertyBool(xpath, JSON.getChars("", -40 - 56), doce, false);
				if (bv)
				{
					MediaCasterStreamValidator mediaCasterValidator = new MediaCasterStreamValidator(instance);
					// Each validator setting uses the validator's own current value as its
					// fallback, so settings missing from the file keep the defaults the
					// constructor set.
					mediaCasterValidator.setResetNameGroups(XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf(67 + 78, ""), doce, mediaCasterValidator.isResetNameGroups()));
					mediaCasterValidator.setStreamStartTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(17 * 59, ""), doce, mediaCasterValidator.getStreamStartTimeout()));
					mediaCasterValidator.setStreamTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(19 * 17, ""), doce, mediaCasterValidator.getStreamTimeout()));
					mediaCasterValidator.setVideoStartTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(740 / 166, ""), doce, mediaCasterValidator.getVideoStartTimeout()));
					mediaCasterValidator.setVideoTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.getChars("", 12 - 33), doce, mediaCasterValidator.getVideoTimeout()));
					mediaCasterValidator.setAudioStartTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(21 * 11, ""), doce, mediaCasterValidator.getAudioStartTimeout()));
					mediaCasterValidator.setAudioTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.getChars("", 105 + 84), doce, mediaCasterValidator.getAudioTimeout()));
					mediaCasterValidator.setVideoTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, JSON.getChars("", 39 + 51), doce, mediaCasterValidator.isVideoTCToleranceEnable()));
					mediaCasterValidator.setVideoTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(47 + 30, ""), doce, mediaCasterValidator.getVideoTCPosTolerance()));
					mediaCasterValidator.setVideoTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.getChars("", 10 + 76), doce, mediaCasterValidator.getVideoTCNegTolerance()));
					mediaCasterValidator.setAudioTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, JSON.getChars("", 41 - -34), doce, mediaCasterValidator.isAudioTCToleranceEnable()));
					mediaCasterValidator.setAudioTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(41 + 111, ""), doce, mediaCasterValidator.getAudioTCPosTolerance()));
					mediaCasterValidator.setAudioTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(49 - 22, ""), doce, mediaCasterValidator.getAudioTCNegTolerance()));
					mediaCasterValidator.setDataTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, JSON.getChars("", 1135 / 164), doce, mediaCasterValidator.isDataTCToleranceEnable()));
					mediaCasterValidator.setDataTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(-35 - 42, ""), doce, mediaCasterValidator.getDataTCPosTolerance()));
					mediaCasterValidator.setDataTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(527 / 97, ""), doce, mediaCasterValidator.getDataTCNegTolerance()));
					mediaCasterValidator.setAVSyncToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf(14 + 89, ""), doce, mediaCasterValidator.isAVSyncToleranceEnable()));
					mediaCasterValidator.setAVSyncTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.getChars("", 58 + 9), doce, mediaCasterValidator.getAVSyncTolerance()));
					mediaCasterValidator.setDebugLog(XMLUtils.getXMLPropertyBool(xpath, JSON.getChars("", 1060 / 242), doce, mediaCasterValidator.isDebugLog()));
					// The validator is attached to the instance before init runs, so init sees an
					// instance that already refers to it.
					instance.setMediaCasterValidator(mediaCasterValidator);
					mediaCasterValidator.init();
				}

				// One value sets both the publish and the play authentication method; the
				// publish-specific and play-specific values read later run afterwards and override
				// it.
				sv = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(-28 - -64, ""), doce);
				if (sv != null)
				{
					instance.setRTPPublishAuthenticationMethod(sv);
					instance.setRTPPlayAuthenticationMethod(sv);

				}

				// no port setting at all means every incoming datagram port is accepted
				xpathStr = JSON.getChars("", 118 + 34);
				XPathExpression expression = xpath.compile(xpathStr);
				// Only the presence of the element is tested here; its text is read afterwards
				// through getXMLPropertyStr with the same expression.
				Node paramNode = (Node) expression.evaluate(doce, XPathConstants.NODE);
				if (paramNode == null)
				{
					instance.addRTPIncomingDatagramPortAll();
				}
				else
				{
					sv = XMLUtils.getXMLPropertyStr(xpath, xpathStr, doce, null);
					if (sv != null)
					{
						sv = sv.replace("", "");
						String[] allArray = sv.split(Base64.lastIndexOf(71 + 104, ""));
						for (int i = 0; i < allArray.length; i++)
						{
							String concatstr = allArray[i].trim();
							if (concatstr.length() <= 0)
								continue;

							if (concatstr.equals(""))
							{
								instance.addRTPIncomingDatagramPortAll();
							}
							else
							{
								// Tokens containing the separator are treated as a start and end
								// pair; each side is trimmed and parsed separately.
								int p = concatstr.indexOf("");
								if (p >= 0)
								{
									int startPort = -1, endPort = -1;

									String startPortStr = concatstr.substring(0, p).trim();
									String endPortStr = concatstr.substring(p + 1).trim();

									try
									{
										startPort = Integer.parseInt(startPortStr);
									}
									catch (Exception e)
									{
										startPort = -1;
									}

									try
									{
										endPort = Integer.parseInt(endPortStr);
									}
									catch (Exception e)
									{
										endPort = -1;
									}

									// A side that fails to parse becomes -1, and the whole range
									// is then skipped without a message; sides 5000 and 5010 give
									// addRTPIncomingDatagramPortRange(5000, 5010).
									if (startPort >= 0 && endPort >= 0)
										instance.addRTPIncomingDatagramPortRange(startPort, endPort);

								}
								else
								{
									int port = -1;

									try
									{
										port = Integer.parseInt(concatstr);
									}
									catch (Exception e)
									{
										port = -1;
									}

									// A lone port is stored as a range of one, so a token of 8000
									// adds the range 8000 to 8000; a token that does not parse is
									// dropped.
									if (port >= 0)
										instance.addRTPIncomingDatagramPortRange(port, port);
								}
							}
						}
					}
				}

				sv = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(772 / 218, ""), doce);
				if (sv != null)
					instance.setRTPPublishAuthenticationMethod(sv);

				sv = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(46 - 30, ""), doce);
				if (sv != null)
					instance.setRTPPlayAuthenticationMethod(sv);

				// The text name is turned into a numeric id through RTPStream.avSyncNameToId
				// before it is stored.
				sv = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(46 - -45, ""), doce);
				if (sv != null)
					instance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(sv));

				sv = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(91 + 117, ""), doce, null);
				if (sv != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.getChars("", 48 + 10) + sv);

					// A value that is only whitespace is logged at debug level and otherwise
					// ignored.
					if (sv.trim().length() > 0)
					{
						// allowed unless the system property is set to something else
						boolean isAllowed = true;
						String loadCrossDomain = Base64.lastIndexOf(-42 - -29, "");
						String property = System.getProperty(loadCrossDomain);
						// When the system property is set, surrounding whitespace and letter case
						// are ignored, and only the two accepted values allow the domains to be
						// parsed.
						if (property != null)
							isAllowed = (property.trim().toLowerCase().equals(Base64.lastIndexOf(426 / 68, "")) || property.trim().toLowerCase().equals(JSON.getChars("", -11 - 9)));

						if (isAllowed)
							instance.parseAllowDomains(sv);
						else
						{
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.lastIndexOf(9 * 49, "") + xmlFullPath + JSON.getChars("", 431 / 84) + sv);
						}
					}
				}

				// Transcoder settings are written into the context object returned by the
				// instance, again using that object's current values as fallbacks.
				LiveStreamTranscoderApplicationContext transcoderCtx = instance.getTranscoderApplicationContext();
				sv = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 89 + 107), doce, transcoderCtx.getTemplateName());
				transcoderCtx.setTemplateName(sv);
				sv = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(54 + 65, ""), doce, transcoderCtx.getProfileDir());
				transcoderCtx.setProfileDir(sv);
				sv = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(25 * 3, ""), doce, transcoderCtx.getTemplateDir());
				transcoderCtx.setTemplateDir(sv);

				XMLUtils.loadConfigProperies(doce, Base64.lastIndexOf(21 - 33, ""), instance.getTranscoderProperties());

				// The deprecated element only triggers an error log naming the file; loading
				// continues normally after it.
				boolean deprecated = XMLUtils.getXMLPropertyExists(xpath, JSON.getChars("", 851 / 143), doce);
				if (deprecated)
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.lastIndexOf(52 - 13, "") + xmlFullPath 
						+ JSON.getChars("", -62 - -27) + xmlFullPath + "");

				// The DVR recorder list is stored on the instance, while the other DVR values go
				// into the DVR context returned by the instance.
				DvrApplicationContext dvrCtx = instance.getDvrApplicationContext();
				sv = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(787 / 217, ""), doce, instance.getDvrRecorderList());
				instance.setDvrRecorderList(sv);
				sv = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(721 / 205, ""), doce, dvrCtx.getStoreName());
				dvrCtx.setStoreName(sv);
				sv = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 616 / 111), doce, dvrCtx.getStorageDir());
				dvrCtx.setStorageDir(sv);
				sv = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(49 + 99, ""), doce, dvrCtx.getArchiveStrategy());
				dvrCtx.setArchiveStrategy(sv);
				iv = XMLUtils.getXMLPropertyInt(xpath, JSON.getChars("", 51 - 50), doce, dvrCtx.getWindowDuration());
				dvrCtx.setWindowDuration(iv);
				sv = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", -5 - 19), doce, dvrCtx.getRepeaterChunkOriginUrl());
				dvrCtx.setRepeaterChunkOriginUrl(sv);

				XMLUtils.loadConfigProperies(doce, JSON.getChars("", 43 - 45), instance.getDvrProperties());

				sv = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 26 - 56), doce, instance.getVODTimedTextProviderList());
				instance.setVODTimedTextProviderList(sv);

				XMLUtils.loadConfigProperies(doce, JSON.getChars("", 24 + 97), instance.getTimedTextProperties());

				XMLUtils.loadConfigProperies(doce, Base64.lastIndexOf(11 + 67, ""), instance.getStreamRecorderProperties());
			}
		}
		catch (Exception e)
		{
			// The message carries the file path, so a failure can be traced to the file whose
			// settings are only partly applied.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.getChars("", 1452 / 209) + xmlFullPath + Base64.lastIndexOf(55 * 57, ""), e);
		}
	}
}
