/*
 * A CEA-608 decoder tied to one media stream, with a set of caption listeners that callers can add
 * to and remove from.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.stream.IMediaStream;

public interface ICEA608Decoder
{
	public IMediaStream getStream();

	public void addCaptionListener(ICEA608CaptionListener listener);

	public void removeCaptionListener(ICEA608CaptionListener listener);
}
