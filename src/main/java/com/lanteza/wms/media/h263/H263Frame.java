package com.lanteza.wms.media.h263;

/**
 * Picture header fields of one H.263 (or Sorenson H.263) frame, as H263Utils reads and writes them.
 */
public class H263Frame
{
	/**
	 * Plain public fields with no checks; each starts at 0 until set.
	 */
	public int escape_code_type = 0;
	public int timeStamp = 0;
	public int format = 0;
	public int width = 0;
	public int height = 0;
	// 1 key, 2 inter, 3 disposable
	public int frameType = 0;
	public int qscale = 0;
	public int unrestrictedMotionVector = 0;
	public int aspect_ratio_info = 0;
	public int aspect_ratio_num = 0;
	public int aspect_ratio_den = 0;
	public int time_base_num = 0;
	public int time_base_den = 0;

	public H263Frame()
	{
	}

	public String toString()
	{
		return "{H263Frame: size:" + width + "x" + height + " frameType:" + frameType + " qscale:" + qscale + " timeStamp:" + timeStamp + "}";
	}
}
