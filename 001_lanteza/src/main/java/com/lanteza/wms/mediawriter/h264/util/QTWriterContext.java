package com.lanteza.wms.mediawriter.h264.util;

public class QTWriterContext
{
}
