package com.lanteza.wms.amf;

/**
 * A piece of data that travels with a media packet (AMFPacket.putAllExtraData), keyed by name.
 */
public interface IAMFPacketExtraData
{
}
