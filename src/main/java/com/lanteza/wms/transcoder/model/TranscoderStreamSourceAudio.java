package com.lanteza.wms.transcoder.model;

/**
 * The audio track of a transcoder source.
 */
public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
