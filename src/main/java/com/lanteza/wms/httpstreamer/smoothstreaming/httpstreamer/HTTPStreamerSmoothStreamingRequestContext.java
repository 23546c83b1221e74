/*
 * Adds nothing to HTTPStreamerRequestContextBase; it only gives Smooth Streaming requests their
 * own type.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequestContextBase;

public class HTTPStreamerSmoothStreamingRequestContext extends HTTPStreamerRequestContextBase
{
}
