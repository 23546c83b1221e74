package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/*
 * An MPEG-DASH repeater item in its wire form: a header block and an optional data block, each a slice of a byte array.
 */
public class MPEGDashRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
