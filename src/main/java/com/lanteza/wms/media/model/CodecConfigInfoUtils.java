/*
 * Picks a video config decoder by numeric codec id and returns whatever that decoder builds.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;

public class CodecConfigInfoUtils
{
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] configData)
	{
		ICodecConfigInfoVideo videoConfig = null;
		// Ids other than 7, 8, 10, 11 and 12 return null. The cases for 8, 10 and 11 read
		// configData.length, so a null array throws there.
		switch(codecId)
		{
			case 7:
				videoConfig = H264Utils.decodeAVCC(configData);
				break;
			case 12:
				videoConfig = H265Utils.decodeHVCC(configData);
				break;
			case 8:
				videoConfig = WebMUtils.webmTrackToVideoCodecConfig(configData, 0, configData.length);
				break;
			case 10:
				videoConfig = MPEG4Utils.decodeConfigBytes(configData, 0, configData.length);
				break;
			case 11:
				videoConfig = MPEG2Utils.decodeConfigBytes(configData, 0, configData.length);
				break;
		}
		
		return videoConfig;
	}
}
