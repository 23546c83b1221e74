package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

/*
 * WebM streaming packet handling: no part of this build holds a WebM packetizer; WebMUtils logs under this name.
 */
public class WebMStreamingPacketHandler
{
}
