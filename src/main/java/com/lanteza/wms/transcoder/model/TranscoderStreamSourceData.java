package com.lanteza.wms.transcoder.model;

/**
 * The data track of a transcoder source.
 */
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
