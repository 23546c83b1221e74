/*
 * Minimal view of one source's per-source state, exposing only its name.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheSourceBasicPerSourceInfo
{
	public String getName();
}
