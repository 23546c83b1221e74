/*
 * MPEG-DASH request context that adds nothing to HTTPStreamerRequestContextBase.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequestContextBase;

public class HTTPStreamerMPEGDashRequestContext extends HTTPStreamerRequestContextBase
{
}
