package com.lanteza.wms.pushpublish.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The playlists of one source stream shared through the push publish context by the publishers of
 * that stream (e.g. a redundancy pair); valid while a builder owns it.
 */
public class PushPublishHTTPPlaylistMap implements IPushPublishCrossSession
{
	public Map<Integer, PushPublishHTTPPlaylistList> map = new HashMap<Integer, PushPublishHTTPPlaylistList>();
	/**
	 * -1 until the first update.
	 */
	public long lastUpdate = -1;
	private Object builder = null;

	public Object getBuilder()
	{
		return builder;
	}

	/**
	 * Setting null makes isSessionValid return false.
	 */
	public void setBuilder(Object builder)
	{
		this.builder = builder;
	}

	public boolean isSessionValid()
	{
		return builder != null;
	}
}
