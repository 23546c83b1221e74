package com.lanteza.wms.mediacache.model;

public class MediaCacheSourceFilter
{
}
