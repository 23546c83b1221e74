/*
 * Callback told when a per-source info entry is added and when one is removed.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheSourceBasicPerSourceInfoListener
{
	public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo info);
	public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo info);
}
