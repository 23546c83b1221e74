/*
 * Overlay images kept by index; adding at an index sets the image for that index.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Map;

public interface ITranscoderOverlayImages
{
	public void addOverlayImage(int index, TranscoderVideoOverlayFrame image);

	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages();
}
