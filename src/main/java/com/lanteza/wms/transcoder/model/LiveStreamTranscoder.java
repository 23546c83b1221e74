/*
 * Runs the transcoding for one live stream. At init it resolves a transcoder template and loads it
 * into a TranscoderStream. The template comes from a direct location, a file under the expanded
 * template directory, or a URL built from Bootstrap's config URL. Item properties then override
 * the tuning fields, and a TranscoderSession is initialized against the loaded stream. Packets and
 * metadata reach that session only while the LicenseHolder reports valid. Registered listeners
 * hear of each lifecycle and encoder step through notify methods that iterate over a snapshot of
 * the listener set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Created eagerly, so getTranscodingSession never returns null, but it is only wired to this
	 * transcoder and the stream once init calls its init.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * Filled by the first template that loads in init; while no template has loaded it stays empty
	 * and isTemplateLoaded returns false.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();
	
	/**
	 * The four buffer counts keep these defaults unless init finds overriding properties or a
	 * setter replaces them.
	 */
	private int videoDecodingBuffers = 2;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	
	/**
	 * Overridable only through the item properties in init; there is no setter, just
	 * getStreamNameGroupDelayStartTimeout.
	 */
	private long streamNameGroupDelayStartTimeout = 5000L; 
	
	/**
	 * The sorting switch, buffer size and flush interval each start from these defaults and may
	 * each be replaced from properties in init.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	
	/**
	 * Overwritten in init from the application context, then split into candidate template names
	 * that are tried in order.
	 */
	private String templateName = null;
	/**
	 * Overwritten in init from the application context and then expanded against a table of vhost
	 * and application values.
	 */
	private String templateDir = null;
	
	/**
	 * A HashSet, so registering the same listener twice keeps one entry and the notification order
	 * is unspecified; every access locks on the set itself.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();

	/**
	 * Both frame-rate values are defaults that init may replace from properties.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80.0;
	
	/**
	 * Consulted on every packet and metadata call; while it reports invalid, input is silently
	 * dropped.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();

	/**
	 * Assigned in init and by setStream; kept here in addition to whatever the base class stores.
	 */
	private IMediaStream stream = null;
	
	/**
	 * Both flags start true and may be overridden from properties in init.
	 */
	private boolean addTranscoderInfoToOnMetadata = true;
	private boolean extractSEIDataFromDecodedStream = true;
	
	/**
	 * Only stored and returned in this class; nothing here reads it.
	 */
	private int transcoderType = 1;
	
	/**
	 * Refuses to build an instance unless a licence check passes. A string is derived from two
	 * entries of MediaStreamBase.sinfo through RTMPRequestAdapter.fS, and two composite values
	 * built from further sinfo entries must both occur in it. Any miss ends in LicensingException.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		try
		{
			String sKey = (String)MediaStreamBase.sinfo.get("");
			String sKeyPart = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sKey);
			// indexOf below zero means the required value is absent, which fails the check.
			if (sKeyPart.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.getChars("", 4)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}

			if (sKeyPart.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.getChars("", 59)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
			// Both checks passed, so construction completes normally.
			return;
		}
		catch (Exception e)
		{
			// This also catches the LicensingExceptions thrown inside the try and any failure
			// while reading sinfo, such as a missing entry or a wrong cast. Each becomes a fresh
			// LicensingException with the same message.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Same check as the one-argument form, always logging a warning when the transcoder is
	 * unavailable.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Decides availability from two JVM system properties: an enable flag and an operating-system
	 * name. It returns true only when both are present and each equals one of a few fixed strings.
	 */
	public static boolean isTranscoderAvailable(boolean warn)
	{
		boolean transcoderAvailable = false;
		String wowzaTranscoderEnabled = System.getProperty(Base64.lastIndexOf(81,""));
		String osName = System.getProperty(Base64.lastIndexOf(-71,""));
		// When the OS property is unset, the name falls back to a fixed string chosen by the
		// commons-lang OS flags. On a platform that is none of these three, it stays null and
		// availability is false.
		if (osName == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				osName = Base64.lastIndexOf(495,"");
			else if (SystemUtils.IS_OS_LINUX)
				osName = Base64.lastIndexOf(667,"");
			else if (SystemUtils.IS_OS_MAC_OSX)
				osName = Base64.lastIndexOf(1755,"");
		}
		
		// A missing enable flag or an unresolved OS name means unavailable, whatever the other
		// value is.
		if(wowzaTranscoderEnabled == null || osName == null)
			transcoderAvailable = false;
		else if((osName.equals(Base64.lastIndexOf(5,"")) || osName.equals(Base64.lastIndexOf(98,""))) && wowzaTranscoderEnabled.equals(Base64.lastIndexOf(5,"")))
			transcoderAvailable = true;

		// Only the unavailable case is logged, and the warning carries both raw values, either of
		// which may be null.
		if(warn && transcoderAvailable == false)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 6) + osName + Base64.lastIndexOf(295,"") + wowzaTranscoderEnabled);
		}	
		return transcoderAvailable;
	}

	/**
	 * Order matters here. Listeners hear init-start before the base class is initialized. The
	 * template directory is resolved and expanded before any template is looked up. Properties are
	 * applied only after the template loads, and the session and stream are initialized last. Any
	 * getter they call on this object therefore sees the final values.
	 */
	@Override
	public void init(String streamName, IMediaStream stream, String sessionName, IApplicationInstance appInstance, LiveStreamTranscoderItem streamTranscoder)
	{
		notifyInitStart(streamName, sessionName, appInstance, streamTranscoder);

		super.init(streamName, stream, sessionName, appInstance, streamTranscoder);
		
		this.stream = stream;
		
		LiveStreamTranscoderApplicationContext appContext = appInstance.getTranscoderApplicationContext();
		templateName = appContext.getTemplateName();
		templateDir = appContext.getTemplateDir();

		IVHost vhost = appInstance.getVHost();
		
		// Values substituted into environment-style variables in the template directory path: the
		// vhost name, vhost home path, application name and application instance name.
		Map<String, String> lookupTable = new HashMap<String, String>();
		lookupTable.put(JSON.getChars("", 795), vhost.getName());
		lookupTable.put(Base64.lastIndexOf(18,""), vhost.getHomePath());
		lookupTable.put(Base64.lastIndexOf(52,""), appInstance.getApplication().getName());
		lookupTable.put(Base64.lastIndexOf(5,""), appInstance.getName());
			
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, lookupTable);
		
		notifyInitBeforeLoadTemplate();
		
		// Each entry is a candidate template; they are tried in order until one loads.
		String templateNameList[] = templateName.split("");
		for(int i=0;i<templateNameList.length;i++)
		{
			String templateSettingsName = templateNameList[i].trim();
			// Entries that are blank after trimming are skipped.
			if (templateSettingsName.length() == 0)
				continue;
			
			// A placeholder in the template name is replaced with this stream's name, so one
			// configured name can select a per-stream template.
			templateSettingsName = templateSettingsName.replace(JSON.getChars("", -4), streamName);
			
			String settingsFile = null;
			
			if(settingsFile == null)
			{
				// A name containing this substring is used unchanged as the settings location.
				// Otherwise the name is appended to the template directory and accepted only if
				// that file exists, converted to a file URL.
				if(templateSettingsName.indexOf(Base64.lastIndexOf(36,"")) >= 0)
					settingsFile = templateSettingsName;
				else
				{
					String settingsPath = templateDir + "" + templateSettingsName;
					if(new File(settingsPath).exists())
						settingsFile = URLUtils.pathToFileURL(settingsPath);
				}
			}

			// The remote fallback applies only when no local location was found and Bootstrap has
			// a config URL. Its existence check and its fetch URL both encode the vhost name, the
			// application name and the template name.
			if(settingsFile == null)
			{
				String configUrl = Bootstrap.getConfigURL();
				if (configUrl != null)
				{
					String appName = appInstance.getApplication().getName();
					String checkFileParams = JSON.getChars("", 165) + URLUtils.encodeValue(vhost.getName()) + Base64.lastIndexOf(16,"") + URLUtils.encodeValue(JSON.getChars("", 5)) + JSON.getChars("", 181) + URLUtils.encodeValue(appName) + JSON.getChars("", -55) + URLUtils.encodeValue(templateSettingsName);
					if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(configUrl, checkFileParams)))
					{
						String configParams = Base64.lastIndexOf(805,"") + URLUtils.encodeValue(vhost.getName()) + JSON.getChars("", 194) + URLUtils.encodeValue(Base64.lastIndexOf(55,"")) + Base64.lastIndexOf(144,"") + URLUtils.encodeValue(appName) + JSON.getChars("", 3) + URLUtils.encodeValue(templateSettingsName);
						settingsFile = URLUtils.appendParamsToUrl(configUrl, configParams);
					}
				}
			}
			
			if(settingsFile != null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.getChars("", 1323) + appInstance.getContextStr() + "" + streamName + JSON.getChars("", 65) + settingsFile);
				
				// A successful load ends the search. A failed load falls through to the next
				// candidate. If none loads, transcodingStream stays empty.
				if(TranscoderStreamUtils.loadTemplate(this, transcodingStream, settingsFile))
					break;
			}
		}
		

		notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The full transcodingStream dump is built only when debug logging is on, which avoids the
		// toString cost otherwise.
		if (logger.isDebugEnabled())
			logger.debug(JSON.getChars("", 6) + appInstance.getContextStr() + "" + streamName + JSON.getChars("", -9) + transcodingStream.toString());
		
		
		// Each setting is read with the field's current value as default. A missing property keeps
		// the built-in default or a value set earlier through a setter.
		videoDecodingBuffers	= super.properties.getPropertyInt(Base64.lastIndexOf(5,""), videoDecodingBuffers);
		videoEncodingBuffers	= super.properties.getPropertyInt(JSON.getChars("", 162), videoEncodingBuffers);
		audioDecodingBuffers	= super.properties.getPropertyInt(Base64.lastIndexOf(-14,""), audioDecodingBuffers);
		audioEncodingBuffers	= super.properties.getPropertyInt(JSON.getChars("", 5), audioEncodingBuffers);
		sortPackets				= super.properties.getPropertyBoolean(Base64.lastIndexOf(3,""), sortPackets);
		sortBufferSize			= super.properties.getPropertyInt(Base64.lastIndexOf(867,""), sortBufferSize);
		sortFlushInterval		= super.properties.getPropertyInt(Base64.lastIndexOf(1295,""), sortFlushInterval);
		streamNameGroupDelayStartTimeout      = super.properties.getPropertyLong(JSON.getChars("", 3), streamNameGroupDelayStartTimeout);
		sourceStreamFrameRate	= super.properties.getPropertyDouble(Base64.lastIndexOf(-41,""), sourceStreamFrameRate);
		sourceStreamMaxFrameRate	= super.properties.getPropertyDouble(JSON.getChars("", 90), sourceStreamMaxFrameRate);
		addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(Base64.lastIndexOf(4,""), addTranscoderInfoToOnMetadata);
		extractSEIDataFromDecodedStream = super.properties.getPropertyBoolean(JSON.getChars("", 4), extractSEIDataFromDecodedStream);
		
		// The session and stream are set up only after template and properties are final; calling
		// these earlier would let them see default values.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
		
		notifyInitStop();
	}
	
	
	public boolean isTemplateLoaded()
	{
		// True once any template has populated the stream; false if every candidate in init failed
		// or init has not run.
		return !transcodingStream.isEmpty();
	}
	
	public String getContextStr()
	{
		// Joins the vhost name, the application instance's own context string and the stream name
		// into one identifier.
		return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName();
	}

	/**
	 * Picks the audio decoder implementation. The template's source-audio setting is the default,
	 * and a property whose key embeds the codec's FLVUtils name overrides it. With no such
	 * property, the template value is returned.
	 */
	public int getDecoderAudioImplementation(int audioCodec)
	{
		int defaultCodec = 0;
		TranscoderStreamSourceAudio inputAudio = transcodingStream.getSource().getAudio();
		defaultCodec = inputAudio.getImplementation();
		String audioCodecName = JSON.getChars("", 8) + FLVUtils.audioCodecToString(audioCodec) + Base64.lastIndexOf(3,"");
		return super.properties.getPropertyInt(audioCodecName, defaultCodec);
	}

	/**
	 * Same lookup as the audio version, but the default comes from the template's source-video
	 * setting and the key embeds the video codec's FLVUtils name.
	 */
	public int getDecoderVideoImplementation(int videoCodec)
	{
		int defaultCodec = 0;
		TranscoderStreamSourceVideo inputVideo = transcodingStream.getSource().getVideo();
		defaultCodec = inputVideo.getImplementation();
		String videoCodecName = Base64.lastIndexOf(3,"") + FLVUtils.videoCodecToString(videoCodec) + JSON.getChars("", 47);
		return super.properties.getPropertyInt(videoCodecName, defaultCodec);
	}

	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}
	
	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}

	/**
	 * Packets are forwarded only while the licence is valid; otherwise they are discarded without
	 * error or log.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (licenseHolder.isValid())
			transcodingSession.handlePacket(stream, packet);
	}

	/**
	 * Metadata follows the same licence gate as packets before reaching the session.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long pos, boolean pub)
	{
		if (licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, packet, pos, pub);
	}
	
	/**
	 * Listeners are told before the session resets, so they still see the pre-reset state.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}

	/**
	 * Closes the template stream before the session. Unlike shutdown, it sends no listener
	 * notifications.
	 */
	@Override
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}

	/**
	 * Listeners bracket the shutdown: start before the stream and session are shut down, stop
	 * after both return.
	 */
	@Override
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}
	
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}
	
	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}
	
	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}
	
	public String getTemplateName()
	{
		return templateName;
	}

	/**
	 * Only init reads templateName, and init first overwrites it from the application context; a
	 * value set here does not reload an already loaded template.
	 */
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	/**
	 * Init overwrites this from the application context before using it, so only a change made
	 * after init is kept, and it affects no template already loaded.
	 */
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	/**
	 * Adding a listener already present has no effect because the backing set ignores duplicates.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionListener)
	{
		synchronized(this.actionListeners)
		{
			this.actionListeners.add(actionListener);
		}
	}
	
	/**
	 * Returns false when the listener was not registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionListener)
	{
		synchronized(this.actionListeners)
		{
			return this.actionListeners.remove(actionListener);
		}
	}
	
	/**
	 * Takes a snapshot under the set's lock and returns null, not an empty list, when nothing is
	 * registered; callers check for null. Callbacks then run outside the lock, so a listener can
	 * add or remove listeners without blocking or breaking the iteration.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> copyList = null;
		synchronized (this.actionListeners)
		{
		    if (this.actionListeners.size() > 0)
		    {
		    	copyList = new ArrayList<ILiveStreamTranscoderActionNotify>();
		    	copyList.addAll(this.actionListeners);
		    }
		}
		return copyList;
	}

	/**
	 * Runs before super.init, so listeners receive the raw init arguments before any base or
	 * template state is set.
	 */
	public void notifyInitStart(String streamName, String sessionId, IApplicationInstance appInstance, LiveStreamTranscoderItem streamTranscoder)
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		// Every notify method wraps each callback like this: a listener's exception is
        		// logged as a warning and the remaining listeners are still called.
        		try
        		{
        			listener.onInitStart(this, streamName, sessionId, appInstance, streamTranscoder);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(1365,""), e);
        		}
        	}
        }
	}

	/**
	 * Fired at the end of init, after session and stream initialization.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onInitStop(this);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(627,""), e);
        		}
        	}
        }
	}

	/**
	 * Fired by shutdown before anything is torn down.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onShutdownStart(this);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(6,""), e);
        		}
        	}
        }
	}

	/**
	 * Fired by shutdown after both the stream and the session have shut down.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onShutdownStop(this);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(9,""), e);
        		}
        	}
        }
	}
	
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onResetStream(this);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(183,""), e);
        		}
        	}
        }
	}
	
	/**
	 * Fired in init after the template directory is expanded and before the first candidate
	 * template is tried.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onInitBeforeLoadTemplate(this);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 783), e);
        		}
        	}
        }
	}

	/**
	 * Fired in init after the template search ends, whether or not any template loaded.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onInitAfterLoadTemplate(this);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(1767,""), e);
        		}
        	}
        }
	}
	
	/**
	 * Passes a computed source bitrate to listeners; the value is forwarded unchanged.
	 */
	public void notifyCalculateSourceVideoBitrate(long videoBitrateIn)
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onCalculateSourceVideoBitrate(this, videoBitrateIn);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(4,""), e);
        		}
        	}
        }
	}
	
	public void notifyCalculateSourceAudioBitrate(long audioBitrateIn)
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onCalculateSourceAudioBitrate(this, audioBitrateIn);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(455,""), e);
        		}
        	}
        }
	}
	
	/**
	 * The create, init and setup notifications for destinations and encoders are invoked by other
	 * code; this class only relays them.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination sessionDest)
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onSessionDestinationCreate(this, sessionDest);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 5), e);
        		}
        	}
        }
	}

	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode sessionEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onSessionVideoEncodeCreate(this, sessionEncode);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", -25), e);
        		}
        	}
        }
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode sessionEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onSessionAudioEncodeCreate(this, sessionEncode);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 6), e);
        		}
        	}
        }
	}

	
	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode sessionEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onSessionDataEncodeCreate(this, sessionEncode);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(3,""), e);
        		}
        	}
        }
	}


	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode sessionEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onSessionVideoEncodeInit(this, sessionEncode);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 57), e);
        		}
        	}
        }
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode sessionEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onSessionAudioEncodeInit(this, sessionEncode);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(3,""), e);
        		}
        	}
        }
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode sessionEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onSessionDataEncodeInit(this, sessionEncode);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(3,""), e);
        		}
        	}
        }
	}
	
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode sessionEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onSessionVideoEncodeSetup(this, sessionEncode);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 51), e);
        		}
        	}
        }
	}
		
	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode sessionEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onSessionAudioEncodeSetup(this, sessionEncode);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(205,""), e);
        		}
        	}
        }
	}
	
	/**
	 * Codec-info notifications carry the encoder and its codec details to each listener unchanged.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode sessionEncode, MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onSessionVideoEncodeCodecInfo(this, sessionEncode, codecInfo);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 80), e);
        		}
        	}
        }
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode sessionEncode, MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onSessionAudioEncodeCodecInfo(this, sessionEncode, codecInfo);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 50), e);
        		}
        	}
        }
	}
	
	/**
	 * Decode-side codec-info notifications carry no session object, only the codec details.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onSessionVideoDecodeCodecInfo(this, codecInfo);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 3), e);
        		}
        	}
        }
	}
	
	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onSessionAudioDecodeCodecInfo(this, codecInfo);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 4), e);
        		}
        	}
        }
	}
	

	/**
	 * Register and unregister notifications for stream-name groups pass the group itself to
	 * listeners.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onRegisterStreamNameGroup(this, streamNameGroup);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 188), e);
        		}
        	}
        }
	}
	
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> copyList = copyActionListeners();
        if (copyList != null)
        {
        	for(ILiveStreamTranscoderActionNotify listener: copyList)
        	{
        		try
        		{
        			listener.onUnregisterStreamNameGroup(this, streamNameGroup);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", -77), e);
        		}
        	}
        }
	}
	
	/**
	 * Returns the default or the property value read in init; nothing else in this class changes
	 * it.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return this.streamNameGroupDelayStartTimeout;
	} 

	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
	/**
	 * Delegates entirely to the session's check of the given session number.
	 */
	public boolean isTranscoderActive(long sessionNumber)
	{
		return this.transcodingSession.isSessionActive(sessionNumber);
	}
	
	public IMediaStream getStream()
	{
		return this.stream;
	}
	
	/**
	 * Replaces the stream set by init; the session and template stream keep whatever they were
	 * given earlier.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return this.addTranscoderInfoToOnMetadata;
	}
	
	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}
	
	public int getTranscoderType()
	{
		return this.transcoderType;
	}
	
	public void setTranscoderType(int transcoderType)
	{
		this.transcoderType = transcoderType;
	}
	
	public boolean isExtractSEIDataFromDecodedStream()
	{
		return this.extractSEIDataFromDecodedStream;
	}
	
	public void setExtractSEIDataFromDecodedStream(boolean extractSEIDataFromDecodedStream)
	{
		this.extractSEIDataFromDecodedStream = extractSEIDataFromDecodedStream;
	}
	
	/**
	 * Returns what the session reports, without copying it here.
	 */
	public List<Publisher>  getPublishers()
	{
		return this.transcodingSession.getPublishers();
	}
}
