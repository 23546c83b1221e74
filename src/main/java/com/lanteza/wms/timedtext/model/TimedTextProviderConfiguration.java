/*
 * Holds the vhost's timed text definitions in five name-keyed maps, one per kind of definition.
 * The whole-map getters return the maps themselves rather than copies, so definitions are added or
 * changed through them.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The timed text definitions of a vhost (from its TimedTextProviders config): timed text types,
 * output types, VOD providers, live providers and live ingest types, each by name.
 */
public class TimedTextProviderConfiguration
{
	/**
	 * Keyed by definition name; a later put under the same name replaces the earlier definition.
	 */
	private Map<String, TimedTextTypeItem> timedTextTypeDefs = new HashMap<String, TimedTextTypeItem>();
	private Map<String, TimedTextOutputTypeItem> timedTextOutputTypeDefs = new HashMap<String, TimedTextOutputTypeItem>();
	private Map<String, VODTimedTextProviderItem> vodTimedTextProviderDefs = new HashMap<String, VODTimedTextProviderItem>();
	private Map<String, LiveTimedTextProviderItem> liveTimedTextProviderDefs = new HashMap<String, LiveTimedTextProviderItem>();
	private Map<String, TimedTextLiveIngestTypeItem> timedTextLiveIngestTypeDefs = new HashMap<String, TimedTextLiveIngestTypeItem>();

	public Map<String, TimedTextTypeItem> getTimedTextTypeDefs()
	{
		return timedTextTypeDefs;
	}

	public TimedTextTypeItem getTimedTextTypeDef(String name)
	{
		// Null when no type has that name.
		return timedTextTypeDefs.get(name);
	}

	public Map<String, TimedTextOutputTypeItem> getTimedTextOutputTypeDefs()
	{
		return timedTextOutputTypeDefs;
	}

	public TimedTextOutputTypeItem getTimedTextOutputTypeDef(String name)
	{
		return timedTextOutputTypeDefs.get(name);
	}

	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs()
	{
		return vodTimedTextProviderDefs;
	}

	public VODTimedTextProviderItem getVODTimedTextProviderDef(String name)
	{
		// Null when no VOD provider has that name; containsVODTimedTextProviderDef tells the two
		// cases apart when needed.
		return vodTimedTextProviderDefs.get(name);
	}

	public boolean containsVODTimedTextProviderDef(String name)
	{
		return vodTimedTextProviderDefs.containsKey(name);
	}

	public Map<String, LiveTimedTextProviderItem> getLiveTimedTextProviderDefs()
	{
		return liveTimedTextProviderDefs;
	}

	public LiveTimedTextProviderItem getLiveTimedTextProviderDef(String name)
	{
		// Null when no live provider has that name.
		return liveTimedTextProviderDefs.get(name);
	}

	public Map<String, TimedTextLiveIngestTypeItem> getTimedTextLiveIngestTypeDefs()
	{
		// No lookup by name is offered for ingest types, so callers search this map themselves.
		return timedTextLiveIngestTypeDefs;
	}
}
