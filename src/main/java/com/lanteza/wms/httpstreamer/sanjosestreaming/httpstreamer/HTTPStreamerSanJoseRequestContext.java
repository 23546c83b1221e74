/*
 * Adds nothing to HTTPStreamerRequestContextBase; it only gives HDS requests their own type.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequestContextBase;

public class HTTPStreamerSanJoseRequestContext extends HTTPStreamerRequestContextBase
{
}
