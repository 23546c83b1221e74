package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

public interface IHTTPStreamerMPEGDashIndex
{
}
