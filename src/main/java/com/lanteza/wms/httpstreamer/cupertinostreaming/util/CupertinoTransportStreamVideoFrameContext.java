/*
 * Per-stream settings that prepareVideoFrame reads: an optional sample encryptor, the H.264 and
 * H.265 parameter sets, and whether to rewrite the SPS profile to Baseline.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class CupertinoTransportStreamVideoFrameContext
{
	public boolean forceH264BaselineProfile = false;
	public ICupertinoEncryptor encryptor = null;
	public H264CodecConfigParts h264CodecConfigPart = null;
	public H265CodecConfigParts h265CodecConfigPart = null;
	public CodecConfigInfoVideoBase h26xCodecConfigInfo = null;
}
