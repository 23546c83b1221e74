/*
 * Holds the configuration shared by push publishers and fills it from string maps. init copies the
 * main map and then the other map, and feeds each copy through load, which hands the value for
 * each recognised key to a setter. Because of that order, non-null values from the second map
 * override the first. init then records the source stream and registers the sending counter with
 * the modeler registry. String setters ignore null, and createPushPublishSession ties a new
 * session to this publisher, while connecting is left to subclasses.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.modeler.Registry;
import org.w3c.dom.Element;

@SuppressWarnings("deprecation")
public abstract class PushPublishBase implements IPushPublish
{
	public static final Class<PushPublishBase> CLASS = PushPublishBase.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Stays UNKNOWN in this class; nothing here assigns it.
	 */
	protected int pushPublishType = PUSHPUBLISH_TYPE_UNKNOWN;
	
	/**
	 * Registered with the modeler registry in init; getBandwidth reads its outgoing byte rate.
	 */
	protected IOPerformanceCounter sendingPerfomance = new IOPerformanceCounter();
	/**
	 * Set by loadDebugLog, setDebugLog or init's debugLog flag; when true, parse failures and
	 * registry errors print stack traces and init logs leftover map keys.
	 */
	protected boolean pushPublishStreamDebug = false;
	protected int reconnectWaitTime = 0;

	protected WMSProperties properties = new WMSProperties();

	private boolean adaptiveStreaming = false;
	protected String userName = null;
	protected String password = null;
	protected IApplicationInstance appInstance = null;
	protected String srcStreamName = null;
	protected IMediaStream srcStream = null;
	protected String dstStreamName = null;

	protected String hostname = null;
	protected InetAddress inetAddr;
	/**
	 * Kept when no port key is loaded; an unparsable port string replaces it with 0.
	 */
	protected int port = 1935;
	protected String mImplementation = null;
	protected String mType;
	
	protected int mapFileIndex;
	
	/**
	 * init overwrites these defaults with false and 0 before the maps are loaded.
	 */
	protected boolean sendOriginalTimecodes = true;
	protected long originalTimecodeThreshold = 0;
	
	public PushPublishBase()
	{
		// Stores the string built by getPushPublishVersionStr in the properties under a fixed key,
		// so each instance carries it from construction.
		properties.put(JSON.getChars(CLASSNAME, 535/127), getPushPublishVersionStr());
	}

	@Override
	public void init(IApplicationInstance appInstance,String streamName, IMediaStream srcStream, HashMap<String,String> mainMap, HashMap<String,String>otherMap, boolean debugLog)
	{
		setAppInstance(appInstance);
		
		HashMap<String,String> tmpMap = null;
		
		// The copy leaves the caller's map untouched; a null mainMap throws NullPointerException
		// in the HashMap constructor.
		tmpMap = new HashMap<String,String>(mainMap); 
		// Resetting first means that after init the timecode settings reflect only the maps,
		// through adaptive streaming or explicit keys.
		setOriginalTimecodeThreshold(0);
		setSendOriginalTimecodes(false);
		load(tmpMap);

		// A true flag forces debug on, but false never clears a value that load already set.
		if (debugLog)
			pushPublishStreamDebug = true;

		PushPublishUtils.removeMapString(tmpMap,Base64.lastIndexOf(923/140, CLASSNAME));
		PushPublishUtils.removeMapString(tmpMap,JSON.getChars(CLASSNAME, 97));

		if (pushPublishStreamDebug)
		{
			// Logs each key left in the copy after load and the two extra removals, that is, keys
			// no setter consumed.
			for(String key : tmpMap.keySet())
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(142, CLASSNAME)+key);
		}
		
		// Loaded after mainMap, so any non-null value here replaces the one taken from mainMap.
		tmpMap = new HashMap<String,String>(otherMap);
		
		load(tmpMap);
		PushPublishUtils.removeMapString(tmpMap,JSON.getChars(CLASSNAME, 17));
		PushPublishUtils.removeMapString(tmpMap,JSON.getChars(CLASSNAME, 3));
		
		if (pushPublishStreamDebug)
		{
			for(String key : tmpMap.keySet())
				WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars(CLASSNAME, 1083)+key);
		}

		// A null streamName keeps any earlier source name, since the setter ignores null.
		setSrcStreamName(streamName);
		this.srcStream = srcStream;

		try
		{
			// The object name joins the application name, instance name and stream name. A null
			// appInstance or a registration failure lands in the catch, which logs and lets init
			// finish.
			String cName = Base64.lastIndexOf(192, CLASSNAME)+ appInstance.getApplication().getName()+JSON.getChars(CLASSNAME, 1085)+appInstance.getName()+JSON.getChars(CLASSNAME, 24)+streamName+JSON.getChars(CLASSNAME, 388/88);
			Registry registry = Registry.getRegistry(null, null);
			registry.registerComponent(sendingPerfomance, cName, sendingPerfomance.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars(CLASSNAME, 645)+ e.getMessage());
			if (pushPublishStreamDebug)
				e.printStackTrace();
		}
	}

	public String getImplementation()
	{
		return mImplementation;
	}
	
	public void setImplementation(String implementation)
	{
		if (implementation == null)
			return;
		
		this.mImplementation = implementation;
	}
	
	/**
	 * @return The properties of this publisher
	 */
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * Returns the tag's text, or defaultValue when the lookup returns null.
	 */
	protected String getConfigDataOrDefault(Element publisherElem, String name, String defaultValue)
	{
		String ret = XMLUtils.getNodeValueByTagName(publisherElem, name);
		if (ret == null)
		{
			ret = defaultValue;
		}

		return ret;
	}

	/**
	 * A null lookup result and non-numeric text both make Integer.parseInt throw
	 * NumberFormatException, so both give defaultValue.
	 */
	protected int getConfigDataOrDefault(Element publisherElem, String name, int defaultValue)
	{
		int ret = defaultValue;

		String sVal = XMLUtils.getNodeValueByTagName(publisherElem, name);
		try
		{
			ret = Integer.parseInt(sVal);
		}
		catch (NumberFormatException e)
		{
			if (pushPublishStreamDebug)
				e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Any present value other than true, in any letter case, gives false; only a null lookup keeps
	 * defaultValue.
	 */
	protected boolean getConfigDataOrDefault(Element publisherElem, String name, boolean defaultValue)
	{
		boolean ret = defaultValue;

		String sVal = XMLUtils.getNodeValueByTagName(publisherElem, name);
		if (sVal != null)
		{
			ret = Boolean.parseBoolean(sVal);
		}
		return ret;
	}

	public boolean isAdaptiveStreaming()
	{
		return adaptiveStreaming;
	}

	public void setAdaptiveStreaming(boolean adaptiveStreaming)
	{
		this.adaptiveStreaming = adaptiveStreaming;
	}

	/**
	 * load calls this before it reads the threshold and send-timecodes keys, so those keys in the
	 * same map override the values set here.
	 */
	private final void loadAdaptiveStreaming(String value)
	{
		if (value == null)
			return;

		adaptiveStreaming = Boolean.parseBoolean(value);

		// for adaptive streaming - send original timecodes with a 1MB threshold
		if (adaptiveStreaming)
		{
			setSendOriginalTimecodes(true);
			setOriginalTimecodeThreshold(1048576);
				
		}
	}

	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}
	
	private void loadSendOriginalTimecodes(String value)
	{
		if (value == null)
			return;
		
		this.sendOriginalTimecodes = Boolean.parseBoolean(value);
	}	

	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}
	
	/**
	 * Goes through getNumberFromString, so 0x100000 gives 1048576 and text that does not parse
	 * gives 0.
	 */
	public void setOriginalTimecodeThreshold(String sValue)
	{
		if (sValue == null)
			return;
		
		this.originalTimecodeThreshold = getNumberFromString(sValue);
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		if (userName == null)
			return;
		
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		if (password == null)
			return;
		
		this.password = password;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public String getSrcStreamName()
	{
		return this.srcStreamName;
	}

	public void setSrcStreamName(String srcStreamName)
	{
		if (srcStreamName == null)
			return;
		
		this.srcStreamName = srcStreamName;
	}
	
	public String getDstStreamName()
	{
		return this.dstStreamName;
	}

	public void setDstStreamName(String dstStreamName)
	{
		if (dstStreamName == null)
			return;
		
		this.dstStreamName = dstStreamName;
	}	

	/**
	 * Has the same effect as setSrcStreamName.
	 */
	public void setStreamName(String streamName)
	{
		if (streamName == null)
			return;
		
		this.srcStreamName = streamName;
	}	
	
	public String getHostname()
	{
		return this.hostname;
	}

	/**
	 * setHost and setHostname both set hostname and ignore null; load uses setHost.
	 */
	public void setHost(String hostname)
	{
		if (hostname == null)
			return;
		this.hostname = hostname;
	}	

	public void setHostname(String hostname)
	{
		if (hostname == null)
			return;
		
		this.hostname = hostname;
	}

	public void setDebugLog(boolean debug)
	{
		this.pushPublishStreamDebug = debug;
	}
	
	private void loadDebugLog(String value)
	{
		if (value != null)
		{
			this.pushPublishStreamDebug = Boolean.parseBoolean(value.toLowerCase(Locale.ENGLISH));
		}
	}

	public int getPort()
	{
		return this.port;
	}
	
	public void setPort(int port){
		
		this.port = port;
	}
	
	/**
	 * Parsed with Integer.decode through getNumberFromString, so 0x50 gives port 80 and an
	 * unparsable string gives 0 rather than 1935.
	 */
	public void setPort(String sPort){
		if (sPort == null){
			return;
		}
		this.port = getNumberFromString(sPort);
	}
	
	/**
	 * Builds a suffix from system property values joined by fixed separators. Two more lower-cased
	 * values are added only when both checked properties exist, and the suffix gets a prefix when
	 * it is not empty. The result starts with the release version and build number.
	 */
	public static String getPushPublishVersionStr()
	{
		StringBuilder sb = new StringBuilder();
	
		if (sb.length() > 0)
			sb.append(JSON.getChars(CLASSNAME, 232/37));
		sb.append(System.getProperty(Base64.lastIndexOf(21*19, CLASSNAME)));
		sb.append(Base64.lastIndexOf(153, CLASSNAME));
		sb.append(System.getProperty(JSON.getChars(CLASSNAME, -107)));
		sb.append(Base64.lastIndexOf(113, CLASSNAME));
		sb.append(System.getProperty(Base64.lastIndexOf(9, CLASSNAME)));

		if (sb.length() > 0)
			sb.append(JSON.getChars(CLASSNAME, 17*21));
		sb.append(System.getProperty(Base64.lastIndexOf(80, CLASSNAME)));
		sb.append(JSON.getChars(CLASSNAME, 84));
		sb.append(System.getProperty(Base64.lastIndexOf(-22, CLASSNAME)));
		sb.append(JSON.getChars(CLASSNAME, 3));
		sb.append(System.getProperty(Base64.lastIndexOf(45*23, CLASSNAME)));
		sb.append(Base64.lastIndexOf(-16, CLASSNAME));
		sb.append(System.getProperty(Base64.lastIndexOf(704/168, CLASSNAME)));
		sb.append(Base64.lastIndexOf(74, CLASSNAME));
		sb.append(System.getProperty(Base64.lastIndexOf(981/209, CLASSNAME)));

		if (System.getProperty(JSON.getChars(CLASSNAME, 97)) != null && System.getProperty(Base64.lastIndexOf(-31, CLASSNAME)) != null)
		{
			if (sb.length() > 0)
				sb.append(Base64.lastIndexOf(3*5, CLASSNAME));
			sb.append(System.getProperty(JSON.getChars(CLASSNAME, 184)).toLowerCase());
			sb.append(System.getProperty(Base64.lastIndexOf(104, CLASSNAME)).toLowerCase());
		}

		if (sb.length() > 0)
		{
			sb.insert(0, Base64.lastIndexOf(1646/241, CLASSNAME));
		}
		
		return JSON.getChars(CLASSNAME, 635/170) + ReleaseInfo.getVersion() + Base64.lastIndexOf(-42, CLASSNAME) + ReleaseInfo.getBuildNumber() + sb.toString();
	}
	
	/**
	 * Each recognised key's value goes to its setter, and those setters skip null, so an absent
	 * key leaves the field unchanged. Only setMapFileIndex can throw on bad text, and that
	 * exception propagates out of init.
	 */
	public void load(HashMap<String, String> mapDefaults)
	{
		loadDebugLog(PushPublishUtils.removeMapString(mapDefaults,JSON.getChars(CLASSNAME, 30)));
		setHost(PushPublishUtils.removeMapString(mapDefaults,Base64.lastIndexOf(13, CLASSNAME))); 
		loadAdaptiveStreaming(PushPublishUtils.removeMapString(mapDefaults,JSON.getChars(CLASSNAME, 968/199)));
		setImplementation(PushPublishUtils.removeMapString(mapDefaults,Base64.lastIndexOf(47*33, CLASSNAME)));
		setOriginalTimecodeThreshold(PushPublishUtils.removeMapString(mapDefaults,Base64.lastIndexOf(336/69, CLASSNAME)));
		setPassword(PushPublishUtils.removeMapString(mapDefaults, Base64.lastIndexOf(33, CLASSNAME)));
		setPort(PushPublishUtils.removeMapString(mapDefaults,Base64.lastIndexOf(17*39, CLASSNAME))); 
		loadSendOriginalTimecodes(PushPublishUtils.removeMapString(mapDefaults, JSON.getChars(CLASSNAME, 148)));
		setDstStreamName(PushPublishUtils.removeMapString(mapDefaults,Base64.lastIndexOf(1096/206, CLASSNAME)));
		setType(PushPublishUtils.removeMapString(mapDefaults,Base64.lastIndexOf(-67, CLASSNAME)));
		setUserName(PushPublishUtils.removeMapString(mapDefaults, JSON.getChars(CLASSNAME, 62)));
		setMapFileIndex(PushPublishUtils.removeMapString(mapDefaults,Base64.lastIndexOf(-41, CLASSNAME)));
	}
	
	private final void setType(String value)
	{
		if (value == null)
			return;
		
		mType = value;
	}
	
	/**
	 * Null or empty input returns 0 without parsing. Integer.decode accepts signs and the 0x, #
	 * and leading-0 octal forms, so 010 gives 8, and a NumberFormatException also gives 0.
	 */
	protected static int getNumberFromString(String sNumber)
	{
		int ret = 0;
		if (sNumber != null && sNumber.length() >= 1)
		{
			try
			{
				ret = Integer.decode(sNumber);
			}
			catch (NumberFormatException e)
			{
				ret = 0;
			}
		}
		return ret;
			
	}
	
	public int getMapFileIndex()
	{
		return mapFileIndex;
	}
	
	public void setMapFileIndex(String sIndex)
	{
		if (sIndex == null)
			return;
		
		// Unlike the other numeric setters, Integer.parseInt here throws NumberFormatException on
		// non-numeric text instead of falling back to 0.
		mapFileIndex = Integer.parseInt(sIndex);
	}
	
	public int getReconnectWaitTime()
	{
		return this.reconnectWaitTime;
	}
	
	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	/**
	 * Reads the outgoing byte rate from the counter registered in init.
	 */
	public double getBandwidth()
	{
		return this.sendingPerfomance.getFileOutBytesRate();
	}
	
	public int getPushPublishType()
	{
		return pushPublishType;
	}
	
	public IPushPublishSession createPushPublishSession()
	{
		// Each call creates a new PushPublishSessionBase linked back to this publisher.
		IPushPublishSession session = new PushPublishSessionBase();
		session.setPushPublishImpl(this);
		return session;
	}
	
	public IMediaStream getSrcStream()
	{
		return srcStream;
	}

	public void setSrcStream(IMediaStream stream)
	{
		srcStream = stream;
	}

	public String getContextStr()
	{
		return CLASSNAME;
	}
}
