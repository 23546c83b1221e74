package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/*
 * A Smooth Streaming repeater item in its wire form: the same header and data blocks as the DVR repeater's.
 */
public class SmoothStreamingRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
