package com.lanteza.wms.httpstreamer.model;

public abstract class MediaReaderH264HTTPBase
{
}
