package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/*
 * An HDS repeater item in its wire form: a header block and an optional data block, each a slice of a byte array.
 */
public class SanJoseRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
