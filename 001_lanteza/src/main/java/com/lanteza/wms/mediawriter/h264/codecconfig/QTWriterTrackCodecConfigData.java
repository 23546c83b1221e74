package com.lanteza.wms.mediawriter.h264.codecconfig;

public class QTWriterTrackCodecConfigData
{
}
