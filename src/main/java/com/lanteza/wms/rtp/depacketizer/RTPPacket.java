/*
 * Parses a video, audio or data payload held as a list of byte fragments and forwards it to a
 * media stream as a tag: a header built from codec, frame type and time offset, followed by the
 * payload bytes. For H.264 and H.265 video, write walks the 4-byte length-prefixed NAL units to
 * pick the frame type and to skip packets that carry no picture data. For H.264 it also collects
 * SPS and PPS units to update the track's codec configuration. Before parsing,
 * repairWrappedFragments and the start-code converters may rewrite the fragment list. The size
 * field must match the fragment list whenever toArray, getBytes or write run.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPPacket
{
	/**
	 * Ordered byte ranges that make up the payload; write may replace this list with a filtered
	 * one, and clone shares the fragment objects themselves.
	 */
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	protected long seq = 0;
	/**
	 * Kept for cloning and debug logging only; write sends the timestamp argument to the stream,
	 * not this value.
	 */
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	/**
	 * Written into the video tag header as a 24-bit value, so only its low 24 bits reach the
	 * stream.
	 */
	protected long timeoffset = 0;
	/**
	 * Must equal the sum of the fragment lengths: toArray and h264StartCodesToLengths allocate
	 * exactly this many bytes and copy every fragment into them.
	 */
	protected int size = 0;

    /**
     * Copies the first min(needlen, size) payload bytes into a new array, or returns null when
     * that count is zero or negative.
     */
    public byte[] getBytes(int needlen) {
        byte[] buffer = null;
        int len = Math.min(needlen, size);

        if (len > 0) {
            buffer = new byte[len];
            int pos = 0;
            for (IPacketFragment fragment : fragments) {
                // Takes whatever of the request is still left, capped at this fragment's length;
                // with fragments of 3 and 5 bytes and needlen 4, it copies 3 bytes and then 1.
                int fraglen = len - pos;

                if (fraglen > fragment.getLen())
                    fraglen = fragment.getLen();

                System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, pos, fraglen);

                pos += fraglen;
                // Stops once the requested count is reached; when needlen exceeds size, later
                // fragments add 0 bytes each until the list ends.
                if (pos >= needlen)
                    break;
            }
        }
        return buffer;
    }

    @Override
    public RTPPacket clone()
	{
		// The new fragment list holds the same fragment objects, so changing a fragment's buffer
		// through the clone also changes it for this packet.
		RTPPacket r = new RTPPacket();
		r.seq = seq;
		r.timecode = timecode;
		r.timecodeMillis = timecodeMillis;
		r.timeoffset = timeoffset;
		r.size = size;
		r.type = type;
		r.codec = codec;
		r.frameType = frameType;
		r.debugLog = debugLog;
		r.isRTPPacketDebug = isRTPPacketDebug;
		r.nalUnitFilter = nalUnitFilter;
		r.isISliceKey = isISliceKey;
		r.isAllISliceKey = isAllISliceKey;
		r.getProperties = getProperties;
		r.fixH264WrappingProblems = fixH264WrappingProblems;
		r.fragments.addAll(fragments);
		return r;
	}
	// packet type: 9 = video, 8 = audio, 18/15 = data
	protected int type = 9;
	// codec id: 7 = H.264, 12 = H.265
	protected int codec = 7;
	// frame type: 1 = key frame, 2 = inter frame, 3 = disposable inter frame
	protected int frameType = 0;
	
	/**
	 * Makes write log each NAL unit and each send, at debug level unless isRTPPacketDebug raises
	 * them to info.
	 */
	protected boolean debugLog = false;
	protected boolean isRTPPacketDebug = false;
	/**
	 * A NAL type threshold; when above 0, write drops every NAL unit whose type is at or above it.
	 * applyStreamProperties replaces the -1 with the stream property or 0.
	 */
	protected int nalUnitFilter = -1;
	protected boolean isISliceKey = true;
	/**
	 * Forces key frame status for every type-1 slice, whatever its slice type.
	 */
	protected boolean isAllISliceKey = false;
	/**
	 * One-shot flag: applyStreamProperties reads the stream properties only while this is true,
	 * then clears it.
	 */
	protected boolean getProperties = true;
	/**
	 * Lets the parsers call repairWrappedFragments before walking the NAL units.
	 */
	protected boolean fixH264WrappingProblems = true;
	/**
	 * When true, write sends a changed H.264 decoder configuration to the stream, not only a first
	 * one.
	 */
	protected boolean sendCodecConfigChanges = false;

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public RTPPacket()
	{
    }

	public RTPPacket(long seq, long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}

	/**
	 * Returns the live list; callers that add to it directly must adjust size with incSize or
	 * setSize.
	 */
	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * Returns null when the packet has no fragments.
	 */
	public IPacketFragment getFirstFragment()
	{
		if (fragments.size() > 0)
		{
			return fragments.get(0);
		}
		return null;
	}

	public IPacketFragment getLastFragment()
	{
		int len = fragments.size();
		if (len > 0)
		{
			return fragments.get(len - 1);
		}
		return null;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
	/**
	 * Adds a delta to the byte count, for callers that change fragments without going through
	 * addFragment.
	 */
	public void incSize(int size)
	{
		this.size += size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	/**
	 * Keeps size in step with the list by adding the new fragment's length.
	 */
	public void addFragment(PacketFragment fragment)
	{
		fragments.add(fragment);
		this.size += fragment.getLen();
	}

	public void addFragment(int index, PacketFragment fragment)
	{
		fragments.add(index, fragment);
		this.size += fragment.getLen();
	}

	/**
	 * Resetting size together with the list keeps the size invariant when the packet is reused.
	 */
	public void clearFragments()
	{
		fragments.clear();
		this.size=0;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}


	/**
	 * Always writes to the stream, because isCacheOnly is passed as false.
	 */
	public void write(RTPTrack track, long timestamp)
	{
		write(track, timestamp, false);
	}
	
	/**
	 * Returns the whole payload as one array, or null when there are no fragments.
	 */
	public byte[] toArray()
	{
        int fragmentCount = fragments.size();
        if (fragmentCount <= 0)
            return null;

		byte[] buffer = null;
        // A single fragment that starts at offset 0 is returned as its own backing array, so
        // writing to the result changes that fragment.
        if(fragmentCount == 1) {
            IPacketFragment fragment = fragments.get(0);
            if(fragment.getOffset() == 0)
                buffer = fragment.getBuffer();
        }

        if (buffer == null) {
            buffer = new byte[size];
            int offset = 0;
            for (IPacketFragment fragment : fragments) {
                System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, offset, fragment.getLen());
                offset += fragment.getLen();
            }
        }
        return buffer;
    }

    /**
     * Detects a payload that has a 4-byte length prefix covering the rest of the packet but holds
     * start-code-delimited NAL units, and rewrites it into length-prefixed form. It returns true
     * if it rewrote the fragments. It reads from fragList, so callers must build a new reader
     * afterwards.
     */
    private final boolean repairWrappedFragments(RTPTrack track, PacketFragmentListReader fragList) {
        boolean ret = false;
        byte[] header = new byte[5];
        int pktSize = this.getSize();
        // Needs more than two 4-byte words, because the check reads the outer length and then the
        // first four body bytes.
        if(fragList.remaining() > 8) {
            try {
                // Check for a length prefix that wraps start code delimited NAL units
                fragList.get(header, 0, 4);
                int nalSize = BufferUtils.byteArrayToInt(header, 0, 4);

                fragList.get(header, 0, 4);
                // The outer length must equal the packet size minus its own 4 bytes, and a 4-byte
                // start code must follow. For 16 bytes 00000000C 00000001 AA 00000001 BB (lengths
                // shown loosely), the outer length 12 equals 16 - 4.
                if(nalSize == pktSize - 4 && header[0] == 0x00 && header[1] == 0x00 && header[2] == 0x00 && header[3] == 0x01) {
                    byte[] pktBytes = this.toArray();

                    int prevTC = -1;
                    // Overwrites each 4-byte start code with the length of the NAL unit before the
                    // next one. In the 16-byte example, the codes at 4 and 10 become lengths
                    // 10-4-4=2 and then, after the loop, 16-10-4=2.
                    for(int tc = 4; tc < pktBytes.length - 4; tc++) {
                        if(pktBytes[tc] == 0x00 && pktBytes[tc+1] == 0x00 && pktBytes[tc+2] == 0x00 && pktBytes[tc+3] == 0x01) {
                            if (prevTC >= 0) {
                                BufferUtils.intToByteArray(tc - prevTC - 4, pktBytes, prevTC, 4);
                            }
                            prevTC = tc;
                        }
                    }
                    if(prevTC >=0) {
                        BufferUtils.intToByteArray(pktBytes.length - prevTC - 4, pktBytes, prevTC, 4);
                    }

                    fragments.clear();
                    // Offset 4 drops the outer length prefix, which no longer describes the
                    // rewritten contents.
                    fragments.add(new PacketFragment(pktBytes, 4, pktBytes.length - 4));
                    this.size = pktBytes.length - 4;

                    ret = true;
                }

                // header[0] now holds the first byte after the outer length, taken as the first
                // NAL unit's type byte.
                int codecType = header[0] & 0x1F;
                // A missing track info value counts as empty, so the fallback below applies only
                // when the track has no value for this key.
                String trackVideoCodec = track.getTrackInfo(Base64.lastIndexOf(52 + 56, ""));
                if(trackVideoCodec == null)
                    trackVideoCodec = "";

                // Without track codec info, replace the start codes by length prefixes in place
                if (!ret && trackVideoCodec.equals("") && nalSize == pktSize - 4 && codecType != 1 && codecType != 5) {
                    byte[] pktBytes = this.toArray();

                    // Starting prevTC at 0 makes the first start code found rewrite the outer
                    // prefix. With 67 AA 00000001 68 BB behind the prefix, 12 bytes in all,
                    // position 0 gets 6-0-4=2 and position 6 gets 12-6-4=2.
                    int prevTC = 0;
                    for(int tc = 4; tc < pktBytes.length - 4; tc++) {
                        if (    pktBytes[tc] == 0x00 &&
                                pktBytes[tc + 1] == 0x00 &&
                                pktBytes[tc + 2] == 0x00 &&
                                pktBytes[tc + 3] == 0x01)
                        {
                            if (prevTC >= 0) {
                                BufferUtils.intToByteArray(tc - prevTC - 4, pktBytes, prevTC, 4);
                            }
                            prevTC = tc;
                        }
                    }
                    if (prevTC >= 0) {
                        BufferUtils.intToByteArray(pktBytes.length - prevTC - 4, pktBytes, prevTC, 4);
                    }

                    fragments.clear();
                    // The buffer keeps offset 0 because the rewritten outer prefix now serves as
                    // the first NAL unit's length.
                    fragments.add(new PacketFragment(pktBytes, 0, pktBytes.length));
                    this.size = pktBytes.length;

                    ret = true;
                }
            }
            catch (Exception e) {
                // Ignore exceptions
            }
        }
        return ret;
    }


	/**
	 * Walks the length-prefixed NAL units for SPS, PPS and access unit delimiters and returns them
	 * as a config object. Missing parts are filled from the track, and the result is null unless
	 * both an SPS and at least one PPS are known. It may also set frameType to 1 and rewrite the
	 * fragments.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack track)
	{
		RTPPacketCodecConfigInfo info = null;

        byte[] header = new byte[5];
		int pktSize = this.getSize();

        PacketFragmentListReader fragList = new PacketFragmentListReader(fragments, pktSize);

        // The repair step consumes the reader and may replace the fragments, so size and the
        // reader are both rebuilt from the new list.
        if(fixH264WrappingProblems) {
            this.repairWrappedFragments(track, fragList);
            pktSize = this.getSize();
            fragList = new PacketFragmentListReader(fragments, pktSize);
        }

        // Each step reads 5 bytes: a 4-byte NAL length and the NAL header byte, whose low 5 bits
        // give the type.
        while(fragList.remaining() >= 5) {
            fragList.get(header);

            int nalSize = BufferUtils.byteArrayToInt(header, 0, 4);
            int packetType = (header[4]) & 0x1f;
            int outBufIn = 0;

            // 7 = SPS, 8 = PPS
            if (nalSize > 1 && (packetType == 7 || packetType == 8)) {
                // Only a fully present unit is copied; otherwise outBufIn stays 0 and the break
                // test below ends the walk.
                if (fragList.remaining() >= (nalSize - 1 - outBufIn)) {
                    byte[] nalBytes = new byte[nalSize];
                    nalBytes[0] = header[4];
                    // outBufIn counts body bytes already read past the header byte, so the skip
                    // below lands on the next length prefix.
                    outBufIn = nalSize - 1;
                    fragList.get(nalBytes, 1, outBufIn);
                    if (info == null)
                        info = new RTPPacketCodecConfigInfo();
                    if (packetType == 7) {
                        info.sps = nalBytes;
                    } else if (packetType == 8) {
                        if (info.ppss == null) {
                            info.ppss = new ArrayList<byte[]>();
                        }
                        info.ppss.add(nalBytes);
                    }
                }
            } else if (nalSize > 1 && (packetType == 9)) { // access unit delimiter
                if (fragList.remaining() >= (nalSize - 1 - outBufIn)) {
                    byte[] nalBytes = new byte[nalSize];
                    nalBytes[0] = header[4];
                    outBufIn += nalSize - 1;
                    fragList.get(nalBytes, 1, outBufIn);
                    // The delimiter's payload is searched from index 3 for embedded start-code
                    // units, which can flag a key frame or carry SPS and PPS that replace any
                    // collected so far.
                    AudDecode audDecode = decodeAud(nalBytes, 3, nalBytes.length - 3);
                    if (audDecode.isKeyFrame)
                        frameType = 1;

                    if (audDecode.codecConfigInfo != null)
                        info = audDecode.codecConfigInfo;
                }
            }
            // Stops on a truncated unit instead of skipping past the end. For example, nalSize 10
            // after a consumed SPS gives a skip of 10-1-9=0, and an unparsed unit skips 9.
            if(fragList.remaining() < (nalSize - 1 - outBufIn))
                break;
            fragList.skip(nalSize - 1 - outBufIn);
            if(fragList.remaining() == 0)
                break;
        }

		// Parts absent from the packet come from the track, and a null track leaves them missing.
		if (info != null)
		{
			if (info.vps == null && track != null)
				info.vps = track.getVPS();
			if (info.sps == null && track != null)
				info.sps = track.getSPS();
			if (info.psps == null && track != null)
				info.psps = track.getSPSMulti();
			if (info.ppss == null && track != null)
				info.ppss = track.getPPS();

			if (info.sps == null || info.ppss == null)
				info = null;
		}

		return info;
	}

	/**
	 * Does the same walk as the H.264 variant for H.265 types: VPS, SPS and PPS are collected and
	 * access unit delimiters are decoded. The same track fallback and null result apply.
	 */
	public RTPPacketCodecConfigInfo getH265CodecConfigInfo(RTPTrack track)
	{
		RTPPacketCodecConfigInfo info = null;

        byte[] header = new byte[5];
        int pktSize = this.getSize();

        PacketFragmentListReader fragList = new PacketFragmentListReader(fragments, pktSize);

        if(fixH264WrappingProblems) {
            this.repairWrappedFragments(track, fragList);
            pktSize = this.getSize();
            fragList = new PacketFragmentListReader(fragments, pktSize);
        }

        // Requires 6 bytes, one more than the 5 read per step, because H.265 NAL headers are two
        // bytes long.
        while(fragList.remaining() >= 6) {
            fragList.get(header);

            int nalSize = BufferUtils.byteArrayToInt(header, 0, 4);
            // The H.265 type is bits 1–6 of the first header byte; for example 0x42 gives
            // (0x42>>1)&0x3f = 33, an SPS.
            int packetType = (header[4] >> 1) & 0x3f;
            int outBufIn = 0;

            // 33 = SPS, 34 = PPS, 32 = VPS
            if (nalSize > 1 && (packetType == 33 || packetType == 34 || packetType == 32))
            {
                if (fragList.remaining() >= (nalSize - 1 - outBufIn))
                {
                    byte[] nalBytes = new byte[nalSize];
                    nalBytes[0] = header[4];
                    outBufIn = nalSize - 1;
                    fragList.get(nalBytes, 1, outBufIn);
                    if (info == null)
                        info = new RTPPacketCodecConfigInfo();
                    if (packetType == 33) {
                        info.sps = nalBytes;
                    } else if (packetType == 34) {
                        if (info.ppss == null) {
                            info.ppss = new ArrayList<byte[]>();
                        }
                        info.ppss.add(nalBytes);
                    } else if (packetType == 32)
                    {
                        info.vps = nalBytes;
                    }
                }
            } else if (nalSize > 1 && (packetType == 35)) { // access unit delimiter
                if (fragList.remaining() >= (nalSize - 1 - outBufIn)) {
                    byte[] nalBytes = new byte[nalSize];
                    nalBytes[0] = header[4];
                    outBufIn += nalSize - 1;
                    fragList.get(nalBytes, 1, outBufIn);
                    // decodeAud classifies the embedded units with the H.264 5-bit type rules.
                    AudDecode audDecode = decodeAud(nalBytes, 3, nalBytes.length - 3);
                    if (audDecode.isKeyFrame)
                        frameType = 1;

                    if (audDecode.codecConfigInfo != null)
                        info = audDecode.codecConfigInfo;
                }
            }

            if(fragList.remaining() < (nalSize - 1 - outBufIn))
                break;
            fragList.skip(nalSize - 1 - outBufIn);
            if(fragList.remaining() == 0)
                break;
        }


		if (info != null)
		{
			if (info.vps == null && track != null)
				info.vps = track.getVPS();
			if (info.sps == null && track != null)
				info.sps = track.getSPS();
			if (info.psps == null && track != null)
				info.psps = track.getSPSMulti();
			if (info.ppss == null && track != null)
				info.ppss = track.getPPS();

			if (info.sps == null || info.ppss == null)
				info = null;
		}

		return info;
	}
	
	/**
	 * Result holder for decodeAud: a key frame flag and any SPS or PPS found, both filled in by
	 * decodeAudNALUnit.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}
	
	/**
	 * Classifies one NAL unit, starting with its header byte, and adds what it finds to audDecode.
	 * Type 5 sets the key flag, types 7 and 8 are copied into the config, and type 1 is parsed for
	 * its slice type.
	 */
	public void decodeAudNALUnit(AudDecode audDecode, byte[] bytes, int offset, int len)
	{
		// Empty units are ignored, since there is no header byte to read.
		if (len < 1)
			return;
		
        int packetType = (bytes[offset]) & 0x1f;
        if (packetType == 5)
        {
			audDecode.isKeyFrame = true;
        }
        else if (packetType == 7 || packetType == 8)
        {
			if (audDecode.codecConfigInfo == null)
				audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();
			
			byte[] nalBytes = new byte[len];
			System.arraycopy(bytes, offset, nalBytes, 0, len);
			if (packetType == 7)
			{
				audDecode.codecConfigInfo.sps = nalBytes;
			}
			else
			if (packetType == 8)
			{
				if (audDecode.codecConfigInfo.ppss == null)
					audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
				audDecode.codecConfigInfo.ppss.add(nalBytes);
			}
        }        
        else if (packetType == 1)
        {
        	// strip emulation prevention bytes from the start of the slice header
        	byte[] bytes2 = new byte[20];
        	int bytesi2 = 0;
        	// Copies at most 20 bytes after the header byte, enough to reach the slice type, and
        	// fewer if the unit is shorter.
        	for(int i=1;i<bytes2.length+1 && i<len;i++)
        	{
        		// Drops a 0x03 that follows two zero bytes of the source. The i < 2 test keeps the
        		// first byte and avoids reading before the offset.
        		if (i < 2 || (bytes[offset+i] != 0x03 || bytes[offset+i-1] != 0x00 || bytes[offset+i-2] != 0x00))
        		{
        			bytes2[bytesi2] = bytes[offset+i];
        			bytesi2++;
        		}
        	}
        	
        	BitReader bitReader = new BitReader(bytes2,bytesi2);
        	bitReader.readExpGolomb();
        	int sliceType = bitReader.readExpGolomb();
        	if (sliceType == 2 || sliceType == 7)
        	{
        		audDecode.isKeyFrame = true;
        	}
        }
	}
	
	
	/**
	 * Splits the range at 3-byte start codes 00 00 01 and passes each unit between them to
	 * decodeAudNALUnit.
	 */
	public AudDecode decodeAud(byte[] bytes, int offset, int len)
	{
		AudDecode audDecode = new AudDecode();
		
		int cs = 0;
		int prevTC = -1;
		// Stops 3 bytes short of the end so the three-byte comparison stays inside the range.
		for(int i=0;i<len-3;i++)
		{
			if (bytes[offset+i] == 0 && bytes[offset+i+1] == 0 && bytes[offset+i+2] == 1)
			{
				
				if (prevTC >= 0)
				{
					cs++;
					decodeAudNALUnit(audDecode, bytes, offset+prevTC, i - prevTC);
				}

				// prevTC points just past the start code. For 00 00 01 09 10 00 00 01 67 AA, the
				// units at 3 (length 2) and 8 (length 2) are decoded.
				prevTC = i + 3;
			}
		}

		// The last unit runs to the end of the range; when no start code was found, nothing is
		// decoded.
		if (prevTC > 0)
		{
			cs++;
			decodeAudNALUnit(audDecode, bytes, offset+prevTC, len - prevTC );
		}

        return audDecode;
	}
	
	
	
	/**
	 * Loads the filter, key-frame and debug options from the stream properties on the first call
	 * only, so property changes made later are not seen by this packet or by its clones.
	 */
	private final void applyStreamProperties(IMediaStream stream)
	{
		if (getProperties && stream != null)
		{
			// With no property set, the filter becomes 0, which turns NAL filtering off.
			nalUnitFilter = stream.getProperties().getPropertyInt(Base64.lastIndexOf(21 + 53, ""),0);
			isISliceKey = stream.getProperties().getPropertyBoolean(Base64.lastIndexOf(37 - -61, ""),isISliceKey);
			isAllISliceKey = stream.getProperties().getPropertyBoolean(Base64.lastIndexOf(5 * 11, ""),isAllISliceKey);
			sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(JSON.getChars("", 76 + 116), sendCodecConfigChanges);
			isRTPPacketDebug = stream.getProperties().getPropertyBoolean(JSON.getChars("", 209 / 53), isRTPPacketDebug);
			// The packet debug option also turns on the general debug logging.
			if (isRTPPacketDebug)
				debugLog = true;
			getProperties = false;
		}
	}
	
	/**
	 * H.265 start codes have the same byte layout, so the H.264 conversion is reused.
	 */
	public void h265StartCodesToLengths()
	{
		h264StartCodesToLengths();
	}
	
	/**
	 * Flattens the fragments and replaces start codes with 4-byte lengths; a payload that starts
	 * with neither start code is left unchanged.
	 */
	public void h264StartCodesToLengths()
	{		
		int pktSize = this.getSize();
		
		byte[] bytes = new byte[pktSize];
		int offset = 0;
        for (IPacketFragment fragment : fragments) {
            System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, offset, fragment.getLen());
            offset += fragment.getLen();
        }


		
		if (pktSize >= 4)
		{
			// A 4-byte start code can be overwritten in place by a 4-byte length. For 00000001 67
			// AA 00000001 68 BB, positions 0 and 6 become 2 and 2, and a single fragment replaces
			// the list.
			if (bytes[0] == 0x00 && bytes[1] == 0x00 && bytes[2] == 0x00 && bytes[3] == 0x01)
			{
				int prevTC = 0;
				// In this branch only 4-byte start codes after the first one split units.
				for(int tc=4;tc<bytes.length - 4;tc++)
				{
					if (bytes[tc] == 0x00 && bytes[tc+1] == 0x00 && bytes[tc+2] == 0x00 && bytes[tc+3] == 0x01)
					{
						if (prevTC >= 0)
						{
							BufferUtils.intToByteArray(tc - prevTC - 4, bytes, prevTC, 4);
						}
						
						prevTC = tc;
					}
				}
				
				if (prevTC >= 0)
				{
					BufferUtils.intToByteArray(bytes.length - prevTC - 4, bytes, prevTC, 4);
				}
				
				fragments.clear();
				fragments.add(new PacketFragment(bytes, 0, bytes.length));
				this.size = bytes.length;					
			}
			else if (bytes[0] == 0x00 && bytes[1] == 0x00 && bytes[2] == 0x01)
			{
				// A 3-byte code is one byte short of a length, so the list is rebuilt as pairs of
				// fragments: a new 4-byte length array and a slice of the flattened bytes.
				fragments.clear();
				this.size = 0;
				int prevTC = 0;
				
				// For 00 00 01 67 AA 00 00 01 68 BB, the match at 5 adds length 5-0-3=2 with bytes
				// 3–4. The tail adds 10-5-3=2 with bytes 8–9, so size becomes 12.
				for(int tc=3;tc<bytes.length - 3;tc++)
				{
					if (bytes[tc] == 0x00 && bytes[tc+1] == 0x00 && bytes[tc+2] == 0x01)
					{
						if (prevTC >= 0)
						{
							int nalSize = tc - prevTC - 3;
							byte[] head = BufferUtils.intToByteArray(nalSize, 4);
							fragments.add(new PacketFragment(head,0,head.length));
							fragments.add(new PacketFragment(bytes, prevTC+3, nalSize));
							this.size += head.length + nalSize;
						}
						
						prevTC = tc;
					}
				}
				
				if (prevTC >= 0)
				{
					int nalSize = bytes.length - prevTC - 3;
					byte[] head = BufferUtils.intToByteArray(nalSize, 4);
					fragments.add(new PacketFragment(head,0,head.length));
					fragments.add(new PacketFragment(bytes, prevTC+3, nalSize));
					this.size += head.length + nalSize;
				}
			}
		}
	}
	
	/**
	 * Builds the tag header, parses video NAL units to set frameType, filter units and update
	 * codec config, then streams the header and fragments. Nothing is sent when no picture-bearing
	 * H.264 unit is found or the stream is null. Every exception is logged and swallowed.
	 */
	public void write(RTPTrack track, long timestamp, boolean isCacheOnly)
	{
		if (isCacheOnly)
			return;
		
		try 
		{
	        byte[] decoderConfig = null;

	        // The stream may be null: applyStreamProperties then does nothing, and the send step
	        // returns before writing.
	        IMediaStream stream = track.getRTPStream().getStream();

	        boolean sendTrack = true;
	        
			applyStreamProperties(stream);
	        
	        if (type == 9)
	        {
	        	if (codec == 7)
	        	{
	        		byte[] header = new byte[5];
                    byte[] bytes2 = new byte[20];
                    byte[] bytes3 = new byte[20];

	        		// Inter frame is the default; the NAL walk can raise it to key (1) or lower it
	        		// to disposable (3).
	        		frameType = 2;
                    int pktSize = this.getSize();
                    PacketFragmentListReader fragList = new PacketFragmentListReader(fragments, pktSize);
                    // As in the config parsers, a repair invalidates the reader and size, so both
                    // are rebuilt.
                    if(fixH264WrappingProblems) {
                        this.repairWrappedFragments(track, fragList);
                        pktSize = this.getSize();
                        fragList = new PacketFragmentListReader(fragments, pktSize);
                    }
	        		RTPPacketCodecConfigInfo info = null;

	        	    boolean isNALUFilterMatch = false;
	        	    
	        	    List<IPacketFragment> filteredFragments = null;
	        	    // A non-null list turns on filtering; it collects the kept units as offset and
	        	    // length pairs.
	        	    if (nalUnitFilter > 0)
	        	    {
	        	    	filteredFragments = new ArrayList<IPacketFragment>();
	        	    }

	        	    // only slice, IDR and AUD NAL units mark the packet for sending
	        	    sendTrack = false;
	        		
                    while(true) {
                        // Fewer than 5 bytes cannot hold another prefix and type byte, so the
                        // fragments are trimmed to the reader's count, the bytes of whole units
                        // walked so far, and a warning is logged.
                        if (fragList.remaining() < 5) {
                            int newSize = fragList.count();
                            if(newSize < 0)
                                newSize = 0;
                            if(newSize > 0)
                                PacketFragmentListReader.trim(fragments, newSize);
                            this.size = newSize;
                            if (!isCacheOnly)
                                WMSLoggerFactory.getLogger(RTPPacket.class).warn(JSON.getChars("", 9 - -23));
                            break;
                        }

                        // Records where this unit's length prefix starts, so the filter can cut it
                        // from the flattened payload later.
                        int offset = fragList.count();

                        fragList.get(header);

                        int nalSize = BufferUtils.byteArrayToInt(header, 0, 4);
                        int packetType = (header[4]) & 0x1f;

                        // A negative length or a body longer than what remains ends the walk
                        // without trimming.
                        if (nalSize - 1 > fragList.remaining() || nalSize < 0) {
                            break;
                        }

                        // The unit's full span, including its 4-byte prefix.
                        int nalLen = nalSize + 4;

                        if (this.debugLog)
                        {
                            String msg = JSON.getChars("", 118 + 48) + Integer.toHexString(header[4] & 0xff) +
                                    Base64.lastIndexOf(27 - 54, "") + nalSize + "" + pktSize + Base64.lastIndexOf(1125 / 219, "") + H264Utils.nalUnitTypeToStr(packetType);
                            if (this.isRTPPacketDebug) {
                                WMSLoggerFactory.getLogger(RTPPacket.class).info(msg);
                            } else {
                                WMSLoggerFactory.getLogger(RTPPacket.class).debug(msg);
                            }
                        }

                        int outBufIn = 0;

                        if (packetType == 5) // IDR slice
                        {
                            frameType = 1;
                            sendTrack = true;
                        }
                        else if (packetType == 9) // access unit delimiter
                        {
                            sendTrack = true;
                            // Delimiter units are decoded just as in getH264CodecConfigInfo, so
                            // embedded SPS and PPS can set info.
                            if (fragList.remaining() >= (nalSize - 1 - outBufIn)) {
                                byte[] nalBytes = new byte[nalSize];
                                nalBytes[0] = header[4];
                                outBufIn += nalSize - 1;
                                fragList.get(nalBytes, 1, outBufIn);
                                AudDecode audDecode = decodeAud(nalBytes, 3, nalBytes.length - 3);
                                if (audDecode.isKeyFrame)
                                    frameType = 1;

                                if (audDecode.codecConfigInfo != null)
                                    info = audDecode.codecConfigInfo;
                            }
                        }
                        else if (packetType == 7 || packetType == 8) // SPS or PPS
                        {
                            // SPS and PPS alone do not set sendTrack, so a packet that holds only
                            // config units updates the codec config but is not forwarded.
                            if (fragList.remaining() >= (nalSize - 1 - outBufIn)) {
                                byte[] nalBytes = new byte[nalSize];
                                nalBytes[0] = header[4];
                                outBufIn += nalSize - 1;
                                fragList.get(nalBytes, 1, outBufIn);
                                if (info == null)
                                    info = new RTPPacketCodecConfigInfo();
                                if (packetType == 7) {
                                    info.sps = nalBytes;
                                } else if (packetType == 8) {
                                    if (info.ppss == null) {
                                        info.ppss = new ArrayList<byte[]>();
                                    }
                                    info.ppss.add(nalBytes);
                                }
                            }
                        }
                        else if (packetType == 1)
                        {
                            // Reads only the slice header prefix, up to 20 bytes, and counts it in
                            // outBufIn so the skip below covers the rest.
                            sendTrack = true;
                            outBufIn = bytes2.length;
                            if (outBufIn > fragList.remaining())
                                outBufIn = fragList.remaining();
                            if (outBufIn > nalSize - 1)
                                outBufIn = nalSize - 1;

                            fragList.get(bytes2, 0, outBufIn);

                            int bytesi2 = 0;
                            // Source bytes are tested for emulation prevention, the i < 2 guard
                            // avoiding negative indexes, and only kept bytes go to bytes3.
                            for (int i = 0; i < outBufIn; i++) {
                                if (i < 2 || (bytes2[i] != 0x03 || bytes2[i - 1] != 0x00 || bytes2[i - 2] != 0x00)) {
                                    bytes3[bytesi2] = bytes2[i];
                                    bytesi2++;
                                }
                            }

                            BitReader bitReader = new BitReader(bytes3, bytesi2);
                            bitReader.readExpGolomb();
                            int sliceType = bitReader.readExpGolomb();
                            if (sliceType == 2 || sliceType == 7) {
                                frameType = isISliceKey ? 1 : 2;
                            } else if (sliceType == 1 || sliceType == 6) {
                                frameType = 3;
                            }
                            if (isAllISliceKey)
                                frameType = 1;

                            if (this.debugLog) {
                                String msg = Base64.lastIndexOf(1062 / 204, "") + sliceType + JSON.getChars("", 85 - 22) + frameType + "" + FLVUtils.frameTypeToString(frameType) + JSON.getChars("", 3 - -17) + isISliceKey + Base64.lastIndexOf(59 * 7, "") + isAllISliceKey;
                                if (this.isRTPPacketDebug) {
                                    WMSLoggerFactory.getLogger(RTPPacket.class).info(msg);
                                } else {
                                    WMSLoggerFactory.getLogger(RTPPacket.class).debug(msg);
                                }
                            }
                        }
                        else
                        if (packetType <= 6)
                        {
                            // Remaining types 0, 2, 3, 4 and 6 still count as picture-bearing for
                            // sending.
                            sendTrack = true;
                        }

                        if (filteredFragments != null)
                        {
                            // Units whose type is below the threshold are kept with a null buffer
                            // and their packet offset; the buffer is filled in after the loop.
                            if (packetType < nalUnitFilter)
                            {
                                filteredFragments.add(new PacketFragment(null,offset,nalLen));
                            }
                            else
                            {
                                isNALUFilterMatch = true;
                            }
                        }

                        if (fragList.remaining() < (nalSize - 1 - outBufIn)) {
                            // A truncated body trims the packet back to this unit's start by
                            // removing the 5 header bytes and any slice bytes read; for example, a
                            // count of 105 with outBufIn 0 trims to 100.
                            int newSize = fragList.count() - 5 - outBufIn;
                            if(newSize < 0)
                                newSize = 0;
                            if(newSize > 0)
                                PacketFragmentListReader.trim(fragments, newSize);
                            this.size = newSize;
                            if (!isCacheOnly)
                                WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.lastIndexOf(502 / 109, ""));
                            break;
                        }
                        fragList.skip(nalSize - 1 - outBufIn);
                        if(fragList.remaining() == 0)
                            break;
                    }

	        	    // The payload is rebuilt only if some unit met the threshold, because
	        	    // otherwise every unit was kept anyway.
	        	    if (filteredFragments != null && isNALUFilterMatch)
	        	    {
                        int size = this.getSize();
                        if (size >= 0)
                        {
                            // The kept fragments point into this one flattened copy, so their
                            // recorded offsets must be packet offsets measured after any repair.
                            byte[] bytes = new byte[size];
                            int pos = 0;
                            for (IPacketFragment fragment : fragments)
                            {
                                int fraglen = fragment.getLen();
                                System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, pos, fraglen);
                                pos += fraglen;
                            }
                            this.size = 0;
                            for(IPacketFragment fragment : filteredFragments) {
                                fragment.setBuffer(bytes);
                                this.size += fragment.getLen();
                            }

                            // The packet now holds only the kept units, and size equals the sum of
                            // their lengths.
                            fragments = filteredFragments;
                        }
	        	    }
	        	    
	        		// info comes only from this packet's units; unlike the config getters, no
	        		// track fallback applies.
	        		if (info != null)
	        		{
	        		    boolean isCodecChange = false;
                        boolean isWriteCodecConfig = false;
                        decoderConfig = null;
		        				        					        			
	        			if (info.sps != null && info.ppss != null)
	        			{
                            byte[] profileLevelIdBytes = track.getProfileLevelIdBytes();
		        			// Combines the SPS, the PPS list and the track's profile-level bytes
		        			// into decoder config bytes.
		        			decoderConfig = RTPUtils.formatH264CodecConfig(info.sps, info.ppss, profileLevelIdBytes);
	        				if (decoderConfig != null)
	        				{
	        					byte[] configBytes = track.getCodecConfig();
	        					// With no stored config, the new one is both saved on the track
	        					// and written to the stream.
	        					if (configBytes == null)
	        					{
	        		        	    isCodecChange = true;
	        					    isWriteCodecConfig = true;
	        					}
	        					else
	        					{
	        						if (this.isRTPPacketDebug)
	        						{
	        							H264CodecConfigInfo avcc = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(info));
                                        H264CodecConfigParts parts = H264Utils.breakApartAVCC(decoderConfig, 0, decoderConfig.length);
                                        String msg = "";
                                        if (parts != null) {
                                            String profileLevelIdStr = parts.getProfileLevelIdStr();
                                            if (profileLevelIdStr.length() > 0) {
                                                msg += Base64.lastIndexOf(68 - 35, "") + profileLevelIdStr.toUpperCase();
                                            }
                                            String sprops = parts.getSpropParameterSetsStr();
                                            if (sprops.length() > 0) {
                                                msg += Base64.lastIndexOf(17 - 7, "") + sprops;
                                            }
                                        }
                                        WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.getChars("", 19 * 35) + msg);
                                        WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.lastIndexOf(42 - 24, "") + BufferUtils.encodeHexString(info.sps));
                                        WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.getChars("", 2 + 56) + BufferUtils.encodeHexString(info.ppss.get(0)));
                                        WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.lastIndexOf(719 / 104, "") + avcc.toString());
                                    }
	        				            
                                    // A change is always stored on the track but sent to the
                                    // stream only when sendCodecConfigChanges is set.
                                    isCodecChange = !Arrays.equals(configBytes,decoderConfig);
	        				        if (this.sendCodecConfigChanges)
	        				            isWriteCodecConfig = !Arrays.equals(configBytes,decoderConfig);
	        					}
	        				}
	        			}

	        			if (isCodecChange)
		        			track.setCodecConfig(decoderConfig);

	        			if (isWriteCodecConfig)
			        	    RTPUtils.writeCodecConfig(track, timestamp, decoderConfig);
			        	
	        		}
	        	}
	        	else if (codec == 12)
	        	{
	        		// H.265 has no repair, filtering or config collection, and sendTrack stays
	        		// true, so every H.265 packet is sent.
	        		byte[] header = new byte[5];
                    byte[] bytes2 = new byte[20];
                    byte[] bytes3 = new byte[20];
	        		frameType = 2;
                    int pktSize = this.getSize();
                    PacketFragmentListReader fragList = new PacketFragmentListReader(fragments, pktSize);
                    while(fragList.remaining() >= 5) {
                        fragList.get(header);
                        int nalSize = BufferUtils.byteArrayToInt(header, 0, 4);
                        int packetType = (header[4] >> 1) & 0x3f;
                        int outBufIn = 0;

                        if (nalSize - 1 > fragList.remaining() || nalSize < 0) {
                            break;
                        }

                        // IDR types 19 and 20 are key frames; a delimiter's third byte selects key
                        // (16) or disposable (80) frame.
                        switch (packetType) {
                            case 19: // IDR_W_RADL
                            case 20: // IDR_N_LP
                                frameType = 1;
                                break;
                            case 35: // access unit delimiter

                                if (nalSize >= 3 && fragList.remaining() >= (nalSize - 1 - outBufIn)) {
                                    byte[] nalBytes = new byte[nalSize];
                                    nalBytes[0] = header[4];

                                    outBufIn += nalSize - 1;
                                    fragList.get(nalBytes, 1, outBufIn);
                                    if (nalBytes[2] == 16) // 0x10
                                        frameType = 1;
                                    else if (nalBytes[2] == 80) //0x50
                                        frameType = 3;
                                }
                                break;
                            default:
                                break;
                        }

                        if (fragList.remaining() < (nalSize - 1 - outBufIn)) {
                            break;
                        }
                        fragList.skip(nalSize - 1 - outBufIn);
                        if(fragList.remaining() == 0)
                            break;
                    }

                }


	        	// decoderConfig is now reused for the tag header, so the codec config bytes built
	        	// above are not sent with the packet.
	        	switch(codec)
	        	{
	        	case 7:
	        	case 8:
	        	case 10:
	        	case 11:
                case 12:
        			decoderConfig = new byte[5];
        			// The FLV video tag header puts the frame type in the high nibble and the
        			// codec in the low one; for example, a key H.264 frame gives 0x17, then byte 1
        			// is 1 and bytes 2–4 hold timeoffset, so 0x012345 becomes 01 23 45.
        			decoderConfig[0] = (byte)(codec+(frameType << 4));
        			decoderConfig[1] = 1;
        			decoderConfig[2] = (byte)((timeoffset >> 16) & 0xFF);
        			decoderConfig[3] = (byte)((timeoffset >> 8) & 0xFF);
        			decoderConfig[4] = (byte)(timeoffset & 0xFF);
	        		break;
	        	default:	        		
					// Other video codecs get only the one-byte frame type and codec header.
					decoderConfig = new byte[1];
					decoderConfig[0] = (byte)(codec+(frameType << 4));
	        		break;
	        	}

	        	
	        }
			else if (type == 8)
			{
				// Audio puts the codec in the high nibble and takes the low nibble from frameType;
				// codec 10 with frameType 15 gives 0xAF, followed here by 1.
				switch(codec)
				{
				case 10:
					decoderConfig = new byte[2];
					decoderConfig[0] = (byte)((codec << 4) + frameType);
					decoderConfig[1] = 1;
					break;
				default:	        		
					decoderConfig = new byte[1];
					decoderConfig[0] = (byte)((codec << 4) + frameType);
	        		break;
				}
			}
				
			// Data types 18 and 15 get no header and pass straight to the send step.
			if (!sendTrack || stream == null)
				return;
			
			// The declared size must equal what is appended below: the header plus every fragment
			// of positive length, skipped the same way in both loops.
			int pktLen = 0;
			
			if (decoderConfig != null)
				pktLen += decoderConfig.length;
			
			if (fragments != null)
            {
				for(IPacketFragment fragment : fragments)
				{
					int fragmentLen = fragment.getLen();
					if(fragmentLen <= 0)
						continue;
					pktLen += fragmentLen;
				}		
            }

			if (pktLen > 0)
			{
		        // The stream calls run in order: timecode, total size, packet start, then the
		        // header and fragment bytes.
		        track.checkSendMetadata(timestamp);

		        if (this.debugLog) 
		        {
		        	
		            String msg = Base64.lastIndexOf(75 - 43, "") + (this.type == 9 ? Base64.lastIndexOf(17 * 45, "") : Base64.lastIndexOf(22 - -35, "")) +
		            	JSON.getChars("", -57 - -7)+pktLen+Base64.lastIndexOf(127 + 74, "")+timestamp+""+timecode+""+System.currentTimeMillis()+""+this.timeoffset + (this.type == 9 ? Base64.lastIndexOf(5 - 47, "")+(frameType == 1):"");

		            if (this.isRTPPacketDebug)
		            {
		            	WMSLoggerFactory.getLogger(RTPPacket.class).info(msg);
		            }
		            else
		            {
		            	WMSLoggerFactory.getLogger(RTPPacket.class).debug(msg);
		            }
		        }
		        
				if (type == 9)
				{
				    stream.setVideoTC(timestamp, true);
					stream.setVideoSize(pktLen);
		            stream.startVideoPacket();

		            if (decoderConfig != null)
	                    stream.addVideoData(decoderConfig, 0, decoderConfig.length);
				}
				else 
				if (type == 8)
				{
				    stream.setAudioTC(timestamp, true);
					stream.setAudioSize(pktLen);
		            stream.startAudioPacket();

                    if (decoderConfig != null)
                        stream.addAudioData(decoderConfig, 0, decoderConfig.length);
				}
				else
				if (type == 18 || type == 15)
				{
				    stream.setDataType(type);
				    stream.setDataTC(timestamp, true);
					stream.setDataSize(pktLen);
		            stream.startDataPacket();
                    if (decoderConfig != null)
                        stream.addDataData(decoderConfig, 0, decoderConfig.length);
				}
				
				if (fragments != null)
				{
					for(IPacketFragment fragment : fragments)
					{
						int fragmentLen = fragment.getLen();
						if(fragmentLen <= 0)
							continue;
						
						if (type == 9)
						{
							stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
						else 
						if (type == 8)
						{
							stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
						else
						if (type == 18 || type == 15)
						{
							stream.addDataData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
						
					}
				}
			}
		}
        catch(Exception e)
        {
        	// Errors from parsing or streaming are logged, and the packet is dropped without being
        	// rethrown.
        	WMSLoggerFactory.getLogger(RTPPacket.class).error(Base64.lastIndexOf(528 / 151, ""),e);
        }
	}

	public boolean isFixH264WrappingProblems() {
		return fixH264WrappingProblems;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems) {
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	public long getTimecodeMillis() {
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis) {
		this.timecodeMillis = timecodeMillis;
	}
}
