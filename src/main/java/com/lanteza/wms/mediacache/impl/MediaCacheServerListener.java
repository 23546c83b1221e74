/*
 * Subclass with no members of its own, so it behaves exactly like MediaCacheServerListener2.
 */
package com.lanteza.wms.mediacache.impl;

public class MediaCacheServerListener extends MediaCacheServerListener2
{
}
