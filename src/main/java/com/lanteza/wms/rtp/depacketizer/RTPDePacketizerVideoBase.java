/*
 * Converts a finished RTP frame into a track write. The frame is held back until RTCP time sync is
 * ready for its timecode, and for codecs 7, 12 and 8 also until codec config is known. For codecs
 * 7 and 12 the config can be rebuilt from parameter sets carried in the packet itself when the
 * subclass hook reports none. The first packet that passes these gates writes the codec config
 * once, at its converted timecode, before the frame itself.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared only after a packet has actually been written, so the config lands at the first
	 * accepted frame's timecode, not the first received one.
	 */
	protected boolean isFirstPacket = true;

	public RTPDePacketizerVideoBase()
	{
	}

	public void init(RTPContext context, RTPDePacketizerItem dpItem)
	{
		super.init(context, dpItem);
	}

	/**
	 * The default hook reports no known config, so the packet's own parameter sets are tried;
	 * subclasses override it together with getCodecConfig.
	 */
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}

	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}

	protected void sendPacket(RTPTrack track, RTPPacket currentPacket, boolean forceInOrder)
	{
		try
		{
			int timeScale = track.getTimescale();

			boolean isV = isCodecConfig(track);

			// Without RTCP sync the packet is dropped below, since its timecode cannot be
			// converted to milliseconds.
			boolean isSync = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());

			if (currentPacket.getCodec() == 7)
			{
				if (!isV)
				{
					RTPPacketCodecConfigInfo codecConfigInfo = currentPacket.getH264CodecConfigInfo(track);
					if (codecConfigInfo != null)
					{
						byte[] profileLevelIdBytes = track.getProfileLevelIdBytes();
						// Builds H.264 config from the in-band SPS and PPS sets plus the track's
						// profile-level bytes, which lets this packet pass the gate below.
						track.setCodecConfig(RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes));
						isV = true;
					}
				}
			}
			else if (currentPacket.getCodec() == 12)
			{
				if (!isV)
				{
					RTPPacketCodecConfigInfo codecConfigInfo = currentPacket.getH265CodecConfigInfo(track);
					if (codecConfigInfo != null)
					{
						track.getProfileLevelIdBytes();
						track.setCodecConfig(H265Utils.codecConfigInfoToHVCC(codecConfigInfo));
						isV = true;
					}
				}
			}

			if (!isSync)
			{
				checkRTCPMissingWarning();
			}

			// packets with codec 7, 12 or 8 are only written once the codec config is known
			if (isSync && ((currentPacket.getCodec() != 7 && currentPacket.getCodec() != 12 && currentPacket.getCodec() != 8) || isV))
			{
				long timecodeMS = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timeScale);

				if (isFirstPacket)
				{
					if (currentPacket.getCodec() == 7 || currentPacket.getCodec() == 12)
					{
						byte[] codecConfig = getCodecConfig(track);
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(
									Base64.lastIndexOf(275, "") + (codecConfig == null ? JSON.getChars("", 10) : DebugUtils.formatBytes(codecConfig)));
						if (codecConfig != null)
							RTPUtils.writeCodecConfig(track, timecodeMS, codecConfig);
					}
					else if (currentPacket.getCodec() == 8)
					{
						byte[] codecConfig = getCodecConfig(track);
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(
									Base64.lastIndexOf(343, "") + (codecConfig == null ? JSON.getChars("", 44) : DebugUtils.formatBytes(codecConfig)));

						if (codecConfig != null)
							RTPUtils.writeCodecConfig(track, timecodeMS, codecConfig, currentPacket.getCodec());
					}

					isFirstPacket = false;
				}

				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(track, timecodeMS, forceInOrder);
			}
		}
		catch (Exception e)
		{
			// Any failure only logs; this packet is lost but later packets are still handled.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf(3, ""), e);
		}
	}

}
