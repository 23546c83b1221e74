/*
 * Turns H.265 video packets (a five-byte header, then NAL units each preceded by a length field)
 * into RTP payloads, and builds the SDP description for the track. handleAMFPacket reads one
 * stream property on its first call, then passes every packet to
 * handleAMFPacketSingleOptimization. That method caches the parsed codec configuration from config
 * packets. For frame packets it queues pending blocks and writes them with writePendingBlocks. The
 * cached configuration gives the size of the length field, so it defaults to four bytes until a
 * config packet has been seen. getDescribeInfo parses a config packet on its own to fill the SDP
 * attributes.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFCXXXXH265 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	public static final Class<RTPPacketizerRFCXXXXH265> CLASS = RTPPacketizerRFCXXXXH265.class;
	public static final String CLASSNAME = "";

	// payload header types: aggregation packet and fragmentation unit
	public static final int PAYLOADHEADERTYPE_MULTI = 48; // HEVC 0x30
	public static final int PAYLOADHEADERTYPE_FRAG = 49; // HEVC 0x31
	
	/**
	 * Largest RTP payload in bytes, not counting the 12-byte RTP header; a longer NAL unit is
	 * split into fragments of up to maxPacketSize - 3 data bytes, e.g. 1357.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;

	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Presentation time of the latest frame in RTP clock ticks; -1 until the first frame.
	 */
	protected long lastTimecode = -1;
	protected boolean singleOptimization = true;
	/**
	 * Guards the one-time property read in handleAMFPacket.
	 */
	protected boolean inited = false;
	
	/**
	 * Both set only from config packets whose second byte is 0; h265CodecConfigInfo supplies the
	 * NAL length-field size used when parsing frames.
	 */
	protected H265CodecConfigParts h265CodecConfigPart = null;
	protected H265CodecConfigInfo h265CodecConfigInfo = null;
	
	public RTPPacketizerRFCXXXXH265()
	{
		// Payload type used in the SDP lines and passed to writePendingBlocks; 97 lies in the
		// dynamic RTP range 96 to 127.
		sdpTypeId = 97;		
	}
	
	@Override
	public int handleAMFPacket(OutputStream rtpStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		// Runs once: inited is set even when stream is null, so a later stream's properties are
		// never consulted.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					singleOptimization = props.getPropertyBoolean(Base64.lastIndexOf(70 + 4, ""), singleOptimization); 
			}
			inited = true;
		}		
		
		return handleAMFPacketSingleOptimization(rtpStream, stream, rtpTrack, amfPacket, timecode);
	}
	
	@Override
	public int flushPackets(OutputStream rtpStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Nothing carries over between calls, because each frame's blocks are written before
		// handleAMFPacketSingleOptimization returns.
		return 0;
	}
	
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket metaData, AMFPacket firstVideo, int bitRate, int clockRate)
	{
		StringBuffer sdpStr = new StringBuffer();
		
		// A non-positive clock rate falls back to 90000, the standard RTP video clock.
		if (clockRate <= 0)
			clockRate = 90000;
		
		try
		{
			String strProfileSpace = "";
			String strProfileId = "";
			String strInteropConstraints = "";
			String strProfileCompat = "";
			String strTierFlag = "";
			String strLevelId = "";
			String strSPropVPS = "";
			String strSPropSPS = "";
			String strSPropPPS = "";
			
			String frameSize = null;
			String encoderVUI = null;
			double frameRate = 0;
			
			boolean preferDisplaySize = false;
			
			if (rtpTrack != null)
			{
				RTPStream rtpStream = rtpTrack.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
						preferDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(JSON.getChars("", 40 - 36), preferDisplaySize);  
				}
			}
			
			long absTimecode = metaData == null ? 0 : metaData.getAbsTimecode();
			
			// A config packet needs its five header bytes plus at least two bytes of HVCC data
			// before parsing is tried.
			if (firstVideo != null && firstVideo.getSize() >= 7)
			{
				byte[] codecConfig = firstVideo.getData();
				int dataOffset = 5;
				H265CodecConfigParts parts = H265Utils.breakApartHVCC(codecConfig, dataOffset, firstVideo.getSize()-dataOffset);
				
				if (parts != null)
				{
					// A decode failure is swallowed, so the sprop parameter sets below are still
					// added, and the frame size comes from the track instead.
					try
					{
						H265CodecConfigInfo configInfo = H265Utils.decodeHVCC(codecConfig, dataOffset);
						if (configInfo != null)
						{
							frameRate = configInfo.frameRate;
							
							if (preferDisplaySize)
							{
								frameSize = configInfo.displayWidth + "" + configInfo.displayHeight;
								encoderVUI = JSON.getChars("", 63 * 59) + configInfo.displayHeight + "" + configInfo.displayWidth;
							}
							else
							{
								frameSize = configInfo.getFrameWidth() + "" + configInfo.getFrameHeight();
								encoderVUI = Base64.lastIndexOf(457 / 103, "") + configInfo.getFrameHeight() + "" + configInfo.getFrameWidth();
							}
							
							strProfileSpace = JSON.getChars("", 507 / 112) + configInfo.getProfileSpace(-1);
							strProfileId = JSON.getChars("", 124 + 55) + configInfo.getProfileId(-1);
							strTierFlag = Base64.lastIndexOf(-63 + 71, "") + configInfo.getTierFlag(-1);
							strLevelId = JSON.getChars("", 41 + 79) + configInfo.getLevelId(-1);
							int[] iconstraints = configInfo.getInteropConstraints(-1);
							strInteropConstraints = JSON.getChars("", -62 - 28);
							// Each constraint value is masked to one byte and added as lowercase
							// hex, e.g. 144 becomes "90".
							for(int n=0;n<iconstraints.length;n++)
							{
								String h = Integer.toHexString(iconstraints[n] & 255);
								if (h.length() < 2)
									h = "" + h;
								strInteropConstraints += h;
							}
							int[] prof = configInfo.getProfileCompatibilityFlag(-1);
							strProfileCompat = JSON.getChars("", 824 / 139);
							for(int n=0;n<prof.length;n++)
							{
								String h = Integer.toHexString(prof[n] & 255);
								if (h.length() < 2)
									h = "" + h;
								strProfileCompat += h;
							}
						}
					}
					catch (Exception e)
					{
						
					}
					
					// Each parameter-set attribute is added only when its string is non-empty.
					String spropVPS = parts.getSpropVPS();
					if (spropVPS.length()>0)
					{
						strSPropVPS = Base64.lastIndexOf(989 / 185, "") + spropVPS;
					}

					String spropSPS = parts.getSpropSPS();
					if (spropSPS.length()>0)
					{
						strSPropSPS =  Base64.lastIndexOf(59 * 57, "") + spropSPS;
					}

					String spropPPS = parts.getSpropPPS();
					if (spropPPS.length()>0)
					{
						strSPropPPS =  Base64.lastIndexOf(29 * 61, "") + spropPPS;
					}
				}
			}
            
			// Falls back to the track's stored VUI string and dimensions when the config packet
			// was missing, too short or undecodable.
			if (encoderVUI == null || frameSize == null)
			{
	            if (stream != null)
	            {
	            	RTPStream rtpStream = stream.getRTPStream();
	                if (rtpStream != null)
	                {
	                	RTPTrack videoTrack = rtpStream.getVideoTrack();
	                	if (videoTrack != null)
	                	{
	                        if (encoderVUI == null)
	                        {
	                        	String encoderVUIStr = videoTrack.getTrackInfo(Base64.lastIndexOf(-29 - 17, ""));
								if (encoderVUIStr != null)
									encoderVUI = encoderVUIStr;
	                        }
	                        
	                        if (frameSize == null)
	                        {
	                			int width = videoTrack.getFrameWidth();
	                			int height = videoTrack.getFrameHeight();
	            				if (preferDisplaySize)
	            				{
	            					width = videoTrack.getDisplayWidth();
	            					height = videoTrack.getDisplayHeight();
	            				}
	                			
	                			// A zero or negative dimension leaves frameSize null, so no
	                			// frame-size line is written.
	                			if (width>0 && height>0)
	                				frameSize = width + "" + height;
	                        }
	                	}
	                }
	            }
			}
			
			// The fmtp list is built in this fixed order: profile space, profile id, tier, level,
			// interop constraints, compatibility flags, then VPS, SPS, PPS.
			String fmtpParams = strProfileSpace + strProfileId + strTierFlag + strLevelId + strInteropConstraints + strProfileCompat + strSPropVPS + strSPropSPS + strSPropPPS;
			if (fmtpParams.startsWith(""))
				fmtpParams = fmtpParams.substring(1);
			
			int xSdpTypeId = sdpTypeId;
			// The first line carries the payload type and clock rate; the second carries the
			// payload type and the fmtp list.
			sdpStr.append(Base64.lastIndexOf(13 * 15, "") + xSdpTypeId + Base64.lastIndexOf(33 - -34, "") + clockRate + JSON.getChars("", 48 + 94));
			sdpStr.append(JSON.getChars("", 55 - -50) + xSdpTypeId + " " + fmtpParams + Base64.lastIndexOf(17 * 5, ""));
			if (encoderVUI != null)
			{
				sdpStr.append(JSON.getChars("", 292 / 56) + encoderVUI + JSON.getChars("", 13 * 5));
			}
			if (frameSize != null)
			{
				sdpStr.append(JSON.getChars("", 115 / 32) + xSdpTypeId + " " + frameSize + Base64.lastIndexOf(126 + 7, ""));
			}
			if (frameRate > 0)
			{
				sdpStr.append(JSON.getChars("", 548 / 172) + frameRate + JSON.getChars("", 23 + 78));
			}
		}
		catch (Exception e)
		{
			// On error, the describe info below still holds whatever SDP text was built before the
			// exception.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", -53 - 59), e);
		}
				
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(clockRate);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}	
	
    /**
     * Packs several small NAL units into one aggregation packet; otherwise sends each
     * NAL unit on its own, splitting those larger than maxPacketSize into fragmentation units.
     */
    public int handleAMFPacketSingleOptimization(OutputStream rtpStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
    {
    	int bytesSent = 0;
    	// RTCP gets a chance on every packet, including ones rejected below, and its byte count is
    	// included in the total.
    	bytesSent += rtcpSender.sendRTCP(rtpStream, this, stream, rtpTrack, amfPacket, timecode);
		try
		{
			// Nine bytes is the five-byte header plus one four-byte length field; anything shorter
			// sends nothing beyond RTCP.
			if (amfPacket.getSize() < 9)
				return bytesSent;
			
			byte[] buf = amfPacket.getData();
			int bufLen = amfPacket.getSize();		
			int videoCodecId = amfPacket.getFirstByte();
			int videoFrameType = amfPacket.getSecondByte(); 
			FLVUtils.getVideoCodec(videoCodecId);
			
			if (FLVUtils.isVideoCodecConfig(videoCodecId, videoFrameType))
			{
				// Only a second byte of 0 replaces the cached configuration.
				if (videoFrameType == 0)
				{
					h265CodecConfigPart  = H265Utils.breakApartHVCC(buf, 5, bufLen - 5);
					h265CodecConfigInfo  = H265Utils.decodeHVCC(buf, 5);
									
				}				
			}
			else
			{
				if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int clockRate = rtpTrack.getTimescale();
					
					long tcOffset = FLVUtils.getVideoTimecodeOffset(buf);
					long ptsTimecode = (timecode + tcOffset);
					// Composition offset is added to the decode time, then milliseconds become
					// clock ticks, e.g. (1000 + 40) * 90000 / 1000 = 93600.
					ptsTimecode = ptsTimecode * clockRate / 1000;
					lastTimecode = ptsTimecode;
					int frameSize = 0;
					int NALUnits = 0;
					boolean multipleNALU = false;
					boolean fIsSet = false;
					int NALLayerID = 0x7FFFFFFF;
					// Both start at the maximum int so the scan keeps the minimum layer id and
					// temporal id over all units.
					int NUHTempID = 0x7FFFFFFF;
					
					
					//--Get FrameSize And NALUNits && Layer_ID && TID --//
					
	        		int pos = 5;
	        		int NALULenSize = 4; if (h265CodecConfigInfo!=null) NALULenSize = h265CodecConfigInfo.getNALUnitLen();
					int remainSize = bufLen - pos;
					// First pass copies nothing: it counts units, sums their aggregated size and
					// merges header fields, stopping at a length of 2 or less or one that overruns
					// the buffer.
					while(remainSize >= NALULenSize) 
					{
						int NALULen = BufferUtils.byteArrayToInt(buf, pos, NALULenSize);		
						pos += NALULenSize;
						remainSize -= NALULenSize;
						if (NALULen>2 && remainSize >= NALULen && NALULen>0) 
						{			
							int NALheader = BufferUtils.byteArrayToInt(buf, pos, 2);							
					        // Header bits: 15 is F, 9 to 14 the type, 3 to 8 the layer id, 0 to 2
					        // the temporal id; e.g. 0x4001 gives type 32, layer 0, TID 1.
					        boolean F = ((NALheader >> 15) & 0x01) == 0x01;
					        int Layer_ID = (NALheader >> 3) & 0x3F;
							int TID = (NALheader) & 0x07;
								
							if (F) fIsSet = true;
              				if (Layer_ID < NALLayerID) NALLayerID = Layer_ID;
							if (TID < NUHTempID) NUHTempID = TID;
								
							NALUnits++;
							// Each unit adds its length plus its two-byte length prefix inside an
							// aggregation packet.
							frameSize += NALULen + 2;
							if (NALULen > maxPacketSize) multipleNALU = true;
							
							remainSize -= NALULen;
							pos += NALULen;
							if (pos >= bufLen) break;
	        			}	
	        			else break;
					}
					
					// E.g. units of 20, 30 and 40 bytes give 90 + 6 + 2 = 98.
					frameSize += 2; // AP NALU header

					//--Aggregation packet || one packet or fragments per NAL unit
					if (!multipleNALU && (NALUnits>1 && frameSize<=maxPacketSize))
					{
						// Aggregation is used only for two or more units that together fit
						// maxPacketSize; the first 12 bytes are left for the RTP header.
						int RTPTotalSize = 12 + frameSize;
						byte[] rtpData = new byte[RTPTotalSize];			
						RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(rtpData, RTPTotalSize, ptsTimecode);
						addPendingBlock(pendingBlock);
						
						int pos2 = 0;
						//Write AP-HEADER
				        int NALheader = 0x0000;
						// The aggregation header keeps F if any unit set it, carries type 48, and
						// uses the smallest layer id and temporal id found.
						NALheader |= (fIsSet) ? 32768 : 0; //1bit
						NALheader |= 0x6000; //6bit type
						NALheader |= (NALLayerID << 3); //6bit layer
						NALheader |= (NUHTempID); //3bit TEMP
						BufferUtils.intToByteArray(NALheader, rtpData, 12 + pos2, 2);
						pos2+=2;

						pos = 5;
						remainSize = bufLen - pos;
						while(remainSize >= NALULenSize) 
						{
							int NALULen = BufferUtils.byteArrayToInt(buf, pos, NALULenSize);		
							pos += NALULenSize;
							remainSize -= NALULenSize;
							if (NALULen > 0 && remainSize >= NALULen) 
							{		
								// Two bytes hold the length because every unit here is at most
								// maxPacketSize.
								BufferUtils.intToByteArray((int)NALULen, rtpData, 12 + pos2, 2);
								pos2+=2;
								
								System.arraycopy(buf, pos, rtpData, 12+pos2, NALULen);
								pos2+=NALULen;
								
								remainSize -= NALULen;
								pos += NALULen;
								if (pos >= bufLen) break;
							}	
							else break;
						}						
					}
					else
					{
						// Otherwise each unit travels alone, or as fragments when it exceeds
						// maxPacketSize.
						pos=5;
						remainSize = bufLen - pos;
						while(remainSize >= NALULenSize) 
						{
							int NALULen = BufferUtils.byteArrayToInt(buf, pos, NALULenSize);		
							pos += NALULenSize;
							remainSize -= NALULenSize;
							if (NALULen > 0 && remainSize >= NALULen) 
							{								
								if (NALULen <= maxPacketSize)
								{
				        			int RTPTotalSize = 12 + NALULen;
				        			byte[] rtpData = new byte[RTPTotalSize];			
				        			RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(rtpData, RTPTotalSize, ptsTimecode);
				        			addPendingBlock(pendingBlock);
				        			
				        			// A unit that fits is copied whole, its own NAL header
				        			// included, directly after the RTP header space.
				        			System.arraycopy(buf, pos, rtpData, 12, NALULen);
								}
								else
								{
									int pos2 = 0;
									
									// The original two-byte header is not copied into any
									// fragment: pos2 starts at 2, so fragments carry only the
									// unit's body.
									int nh = BufferUtils.byteArrayToInt(buf, pos+pos2, 2);
									pos2+=2;
									int naluStart = 1;
									int naluType = (nh >> 9) & 0x3F;
									
									// replace the NAL unit type with the fragmentation unit type (49)
									nh = nh & ~32256; //0111111000000000
									// The mask 32256 clears only the type bits, so F, layer id and
									// temporal id carry over unchanged.
									nh = nh | 25088;
									
									// 0x80 is the start flag; it goes only on the first fragment
									// because nhS is cleared after each one.
									int nhS = (naluStart << 7); //0x00 or 0x80
									
									boolean endFragment = false;
									
									while (!endFragment) {
										
										int chunkSize = 0;
										// Three bytes per fragment go to the payload header and
										// the FU header; e.g. a 3000-byte unit at 1360 gives
										// chunks of 1357, 1357 and 284.
										if (pos2+(maxPacketSize-3) > NALULen)
											chunkSize = NALULen-pos2;
										else
											chunkSize = maxPacketSize-3;
						        			
					        			int RTPTotalSize = 12 + 2 + 1 + chunkSize;
					        			byte[] rtpData = new byte[RTPTotalSize];			
					        			RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(rtpData, RTPTotalSize, ptsTimecode);
					        			addPendingBlock(pendingBlock);
					        			
				        				BufferUtils.intToByteArray(nh, rtpData, 12, 2);
					        			// The FU header is start flag | end flag 0x40 (set when
					        			// this chunk reaches the unit's end) | the original type.
					        			rtpData[12+2] = (byte) (nhS | (((pos2+chunkSize) < NALULen) ? 0x00 : 0x40) | (naluType & 0x3F));
					        			System.arraycopy(buf, pos+pos2, rtpData, 12+3, chunkSize);
					        			nhS = 0; 
					        			
					        			pos2+=chunkSize;
					        			
					        			endFragment = pos2>=NALULen;								
									}
								}
								
								remainSize -= NALULen;
								pos += NALULen;
								if (pos >= bufLen) break;
							}	
							else break;
						}												
					}
					
					// All blocks of the frame share ptsTimecode and are written together.
					bytesSent += writePendingBlocks(rtpStream, rtpTrack, sdpTypeId);
				}
				
			}
		}
		catch (Exception e)
        {
        	// After an error, only the bytes already counted are returned.
        	WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(106 + 86, ""), e);
        }    	
        
        return bytesSent;
    }	
    
}
