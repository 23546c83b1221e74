/*
 * Builds and queries the per-stream list of video-on-demand timed text providers, and picks one
 * provider per caption language. initializeTimedTextProviders runs three stages. It creates the
 * providers named in the application's provider list when the subclass's
 * shouldCreateTimedTextProvider agrees. It keeps those that support the interface given to init,
 * then those that can provide timed text. The result replaces the shared providers list. init must
 * run first, since every stage reads mediaReader, ctx and supportedInterface.
 * determineCaptionLanguages later maps language IDs to providers from that list, preferring
 * explicit requests, then configured defaults, then each provider's first language.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base class for delegates that support multiple languages and more than one timed text provider. This class doesn't
 * know about any provider types; a concrete derived class decides which providers get created.
 */
public abstract class VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private final static Class<VODTimedTextDelegateBase> loggerClass = VODTimedTextDelegateBase.class;

	/**
	 * Current provider list; it starts empty, is replaced wholesale by setTimedTextProviders, and
	 * is the object the reading methods synchronize on.
	 */
	protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
	protected IMediaReader mediaReader;
	protected TimedTextMediaReaderContext ctx;
	/**
	 * Language IDs used when a request names none; an empty value means fall back to each
	 * provider's first language, and any other value is parsed by
	 * TimedTextRequest.parseTimedTextLanguageIDs.
	 */
	protected String captionDefaultLanguages = "";
	/**
	 * Upper bound on entries in a language selection; with the default of 1, each selection
	 * returns at most one language.
	 */
	protected int maximumLanguagesSupported = 1;
	/**
	 * These two flags turn on info logging for language selection and for provider discovery; the
	 * returned results don't depend on them.
	 */
	protected boolean debugLanguageSelection = false;
	protected boolean debugProviderDetermination = false;
	/**
	 * Interface a provider must support to pass the second filtering stage; it stays null unless
	 * init receives one or a subclass assigns it.
	 */
	protected Class<?> supportedInterface = null;
	
	public VODTimedTextDelegateBase()
	{
	}
	
	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface)
	{
		this.mediaReader = mediaReader;
		this.ctx = ctx;
		// set supportedInterface if passed in, otherwise keep the field's initial value.
		if (null != supportedInterface)
			this.supportedInterface = supportedInterface; 
	}

 	@Override
	public void initializeTimedTextProviders()
	{
		// Starts empty, so a null or empty result at any stage still ends in an empty list being
		// set rather than null.
		List<IVODTimedTextProvider> compatibleProviders = new ArrayList<IVODTimedTextProvider>();
		List<IVODTimedTextProvider> foundProviders = findAvailableProviders();
		if (null != foundProviders && !foundProviders.isEmpty())
		{
			// Each later stage only runs on non-empty input from the stage before it.
			List<IVODTimedTextProvider> supportedProviders = findProvidersThatSupportInterface(foundProviders);
			if (null != supportedProviders && !supportedProviders.isEmpty())
				compatibleProviders = narrowAndOrderProviders(supportedProviders);
		}
		
		setTimedTextProviders(compatibleProviders); // note: must set even if list is empty.
	}

	/**
	 * Creates providers in the order their names appear in the application's provider list. A name
	 * is skipped when it is blank after trimming, has no definition in the virtual host's timed
	 * text configuration, is rejected by shouldCreateTimedTextProvider, or the factory returns
	 * null. An exception is logged as a warning, and the providers created before it are still
	 * returned.
	 */
	protected List<IVODTimedTextProvider> findAvailableProviders()
	{
		List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
		
		try
		{
			String providerList = null;
			// The assignment inside the condition reads the list once; a missing context,
			// application instance or list, or an empty list, leaves the result empty.
			if (null != ctx && null != ctx.appInstance && null != (providerList = ctx.appInstance.getVODTimedTextProviderList()) && providerList.length() > 0)
			{
				IVHost vhost = ctx.appInstance.getVHost();
				if (null != vhost)
				{
					TimedTextProviderConfiguration providerConfig = vhost.getTimedTextProviderConfig();
					String strippedProviderList = providerList.replace("", "").replace("", "");
					// Each piece is trimmed below, so whitespace around a name does not affect the
					// lookup.
					String providerArray[] = strippedProviderList.split(JSON.getChars("", 267 / 74));
					String name;
					VODTimedTextProviderItem providerItem;
					IVODTimedTextProvider ttProvider;
					
					for (int i = 0; i < providerArray.length; i++)
					{
						name = providerArray[i].trim();
						if (name.length() > 0)
						{
							// An unknown name produces no provider and no log entry.
							providerItem = providerConfig.getVODTimedTextProviderDef(name);
							if (null != providerItem)
							{
								// the derived delegate decides whether this provider gets created
								if (shouldCreateTimedTextProvider(name, providerItem))
								{
									ttProvider = VODTimedTextProviderFactory.createInstance(mediaReader, ctx, providerItem);
									if (null != ttProvider)
										providers.add(ttProvider);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.getChars("", 1 + 98), e);
		}		
		
		if (debugProviderDetermination)
		{
			if (providers.isEmpty())
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 109 - 66), JSON.getChars("", 15 * 31), getContext()));
			else
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(-72 + 100, ""), Base64.lastIndexOf(23 * 59, ""), getContext(), describeProviders(providers)));
		}
		
		return providers;
	}
	
	protected String getContext()
	{
		return (null != ctx && null != ctx.stream) ? ctx.stream.getContextStr() : "";
	}
	
	/**
	 * Keeps, in input order, each provider whose supportsInterface accepts supportedInterface; the
	 * input list is left unmodified.
	 */
	protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> providers /* input */)
	{
		IVODTimedTextProvider provider;
		List<IVODTimedTextProvider> compatibleProviders = new ArrayList<IVODTimedTextProvider>();	// output
		
		for (Iterator<IVODTimedTextProvider> i = providers.iterator(); i.hasNext();)
		{
			provider = i.next();
			if (provider.supportsInterface(supportedInterface))
				compatibleProviders.add(provider);
		}
		
		if (debugProviderDetermination)
		{
			if (compatibleProviders.isEmpty())
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(22 - -43, ""), Base64.lastIndexOf(45 + 39, ""), getContext(), supportedInterface.getName()));
			else
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 21 * 63), Base64.lastIndexOf(43 + 78, ""), getContext(), supportedInterface.getName(), describeProviders(compatibleProviders)));
		}
		
		return compatibleProviders;
	}
	
	/**
	 * Last stage: keeps, in input order, only the providers whose canProvideTimedText returns
	 * true. The list set by initializeTimedTextProviders therefore holds only providers that
	 * passed all three checks.
	 */
	protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> providers /* input */)
	{
		IVODTimedTextProvider provider;
		List<IVODTimedTextProvider> timedTextProviders = new ArrayList<IVODTimedTextProvider>();	// output
	
		for (Iterator<IVODTimedTextProvider> i = providers.iterator(); i.hasNext();)
		{
			provider = i.next();
			if (provider.canProvideTimedText())
				timedTextProviders.add(provider);
		}
	
		if (debugProviderDetermination)
		{
			if (timedTextProviders.isEmpty())
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 25 - -54), Base64.lastIndexOf(41 * 57, ""), getContext()));
			else
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 873 / 134), JSON.getChars("", 59 * 23), getContext(), describeProviders(timedTextProviders)));
		}
		
		return timedTextProviders;
	}
	
	/**
	 * Implemented by derived delegates.
	 * @return true if the provider should be created.
	 */
	protected abstract boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem providerItem);
	
	/**
	 * Asks each current provider, in list order, to build its index; an exception from one is
	 * logged with the stream context, and the remaining providers are still indexed.
	 */
	@Override
	public void indexTimedText()
	{
		synchronized (providers)
		{
			if (null == providers || providers.isEmpty())
				return;
			
			for (IVODTimedTextProvider itr : providers)
			{
				try
				{
					itr.indexTimedText();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(641 / 186, ""), JSON.getChars("", 664 / 174), getContext(), ex.getMessage()), ex);
				}
			}
		}
	}
	
	/**
	 * Copies the given list into a fresh ArrayList, so later changes to the caller's list don't
	 * alter the delegate's providers; passing null makes addAll throw.
	 */
	@Override
	public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> providers)
	{
		this.providers = new ArrayList<IVODTimedTextProvider>();
		this.providers.addAll(providers);
	}
	
	/**
	 * Returns the internal list rather than a copy; a later setTimedTextProviders installs a new
	 * list, which references obtained earlier won't reflect.
	 */
	@Override
	public synchronized List<IVODTimedTextProvider> getTimedTextProviders()
	{
		return providers;
	}
	
	/**
	 * Returns a new list of the providers that are instances of forInterface, in provider order;
	 * no match gives an empty list.
	 */
	@Override
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> forInterface)
	{
		List<IVODTimedTextProvider> includedProviders = new ArrayList<IVODTimedTextProvider>();
		
		synchronized(providers)
		{
			for (IVODTimedTextProvider itr : providers)
			{
				if (forInterface.isInstance(itr))
					includedProviders.add(itr);
			}
		}
	
		return includedProviders;
	}

	/**
	 * Like the one-argument overload, but a provider must also report support for langID; the
	 * order of this result decides which provider selectProvidersByLanguage picks.
	 */
	@Override
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> forInterface, String langID)
	{
		List<IVODTimedTextProvider> includedProviders = new ArrayList<IVODTimedTextProvider>();
		
		synchronized(providers)
		{
			for (IVODTimedTextProvider itr : providers)
			{
				if (forInterface.isInstance(itr) && itr.supportsLanguage(langID))
					includedProviders.add(itr);
			}
		}
		
		return includedProviders;
	}
	
	/**
	 *  Selects a timed text provider per language from the providers that implement the interface passed in.
	 *  Derived delegates may override this for more control over language selection.
	 */
	@Override
	public Map<String,IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest requestedTimedText, Class<?> forInterface)
	{
		// LinkedHashMap keeps insertion order, so in the first-language path the map follows
		// provider order.
		Map<String,IVODTimedTextProvider> timedTextInfo = new LinkedHashMap<String,IVODTimedTextProvider>();
		
		List<IVODTimedTextProvider> timedTextProvider = getTimedTextProviders(forInterface);

		// With no provider of the requested interface, an empty map is returned before any
		// language logic runs.
		if (null == timedTextProvider || timedTextProvider.isEmpty())
		{
			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(24 - 11, ""), JSON.getChars("", 51 * 3), getContext()));
			return timedTextInfo;
	    }
		
		if (debugLanguageSelection)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 121 - 2), Base64.lastIndexOf(37 * 57, ""), getContext(), describeProviders(timedTextProvider)));
		
		// obtain list of requested language ID's
		if (null == requestedTimedText || CollectionUtils.isEmpty(requestedTimedText.getLanguageIDs()))
		{
			// no default languages configured: use the first language of each provider
			if ("".equals(captionDefaultLanguages))
			{
				List<String> langIDs;
				String langID;
	
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 93 + 22), JSON.getChars("", -49 - -13), getContext(), captionDefaultLanguages));
	
				// Takes only each provider's first supported language; a provider whose first
				// language is already mapped is skipped, even if it lists others. Example with
				// maximumLanguagesSupported 2: A supports [en, fr], B supports [en], C supports
				// [de]; this gives en→A, skips B, maps de→C, then stops.
				for (IVODTimedTextProvider itr : timedTextProvider)
				{
					langIDs = itr.getSupportedLanguageIDs();
					if (null == langIDs || langIDs.isEmpty())
					{
						if (debugLanguageSelection)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", -61 - -33), Base64.lastIndexOf(30 + 9, ""), getContext(), itr.getName()));
						continue;
					}
	
					if (debugLanguageSelection)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(1118 / 207, ""), JSON.getChars("", 51 - 43), getContext(), itr.getName(), StringUtils.toStringList(langIDs)));
	
					langID = langIDs.get(0);
					if (!timedTextInfo.containsKey(langID))
					{
						timedTextInfo.put(langID, itr);
						if (debugLanguageSelection)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(49 * 49, ""), Base64.lastIndexOf(38 - 4, ""), getContext(), langID, itr.getName()));
						// Checked only after a new entry, so the map never exceeds a limit of 1 or
						// more.
						if (timedTextInfo.size() >= maximumLanguagesSupported)
						{
							if (debugLanguageSelection)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 812 / 143), JSON.getChars("", 5 + 102), getContext()));
							break;
						}
					}
					else
					{
						if (debugLanguageSelection)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(85 + 57, ""), Base64.lastIndexOf(-16 - 63, ""), getContext(), langID, itr.getName()));
					}
				}
			}
			else if (org.apache.commons.lang.StringUtils.isNotEmpty(captionDefaultLanguages))
			{
				// Once parsed into a list of IDs, configured defaults follow the same route as an
				// explicit request.
				List<String> langs = TimedTextRequest.parseTimedTextLanguageIDs(captionDefaultLanguages);
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(228 / 43, ""), Base64.lastIndexOf(45 * 57, ""), getContext(), captionDefaultLanguages, StringUtils.toStringList(langs)));
				timedTextInfo = selectProvidersByLanguage(langs, forInterface);
			}
			else
			{
				// Reached only when captionDefaultLanguages is null, since the empty and non-empty
				// cases are handled above.
				return timedTextInfo; // no default languages set.
			}
		}
		else // languages requested explicitly.
		{
			List<String> langIDs = requestedTimedText.getLanguageIDs();
			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 317 / 59), Base64.lastIndexOf(51 * 7, ""), getContext(), requestedTimedText.getLanguageUrlRequestName(), requestedTimedText.getLanguageRequestStr(), requestedTimedText));
			timedTextInfo = selectProvidersByLanguage(langIDs, forInterface);
		}
		
		return timedTextInfo;
	}
	
	/**
	 * Maps each requested language to the first provider that implements forInterface and supports
	 * it, visiting languages in request order. Languages with no provider, and repeated languages,
	 * are skipped. The loop stops once the map holds maximumLanguagesSupported entries. The
	 * TreeMap iterates in language-ID order: with a limit of 3, the request [fr, en, fr] maps fr
	 * then en, skips the second fr, and iterates as en, fr.
	 */
	private final Map<String,IVODTimedTextProvider> selectProvidersByLanguage(List<String> langIDs, Class<?> forInterface)
	{
		Map<String,IVODTimedTextProvider> timedTextInfo = new TreeMap<String,IVODTimedTextProvider>();	// output

		for (String langID : langIDs)
		{
			List<IVODTimedTextProvider> providersForLang = getVODTimedTextProviders(forInterface, langID);
			if (null == providersForLang || providersForLang.isEmpty())
			{
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(-62 - 21, ""), JSON.getChars("", 15 * 41), getContext(), langID));
				continue;
			}
	
			if (timedTextInfo.containsKey(langID))
			{
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(1043 / 166, ""), JSON.getChars("", 52 + 80), getContext(), langID));
				continue;
			}
	
			// only the first matching provider is used
			Iterator<IVODTimedTextProvider> itr = providersForLang.iterator();
			if (itr.hasNext())
			{
				IVODTimedTextProvider provider = itr.next();
			    timedTextInfo.put(langID, provider);
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(-24 - -41, ""), JSON.getChars("", 97 + 2), getContext(), langID, provider.getName()));
			}
	
			// A non-empty providersForLang always leads to a put above, so this check runs after
			// each newly mapped language.
			if (timedTextInfo.size() >= maximumLanguagesSupported)
			{
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(68 - 66, ""), JSON.getChars("", 50 + 53), getContext()));
				break;
			}
		}

		return timedTextInfo;
	}
	
    /**
     * Builds the provider-name text for the debug messages; null and empty lists get fixed
     * messages instead of a list of names.
     */
    private final String describeProviders(List<IVODTimedTextProvider> providers)
    {
        if (providers == null)
            return JSON.getChars("", 236 / 78);
        else if (providers.size() == 0)
            return JSON.getChars("", 59 + 107);

        // Names are collected in list order before being formatted.
        String[] providerNames = new String[providers.size()];
        for (int i = 0; i < providers.size(); i++)
            providerNames[i] = providers.get(i).getName();

        return "" + StringUtils.toStringList(providerNames) + "";
    }
}
