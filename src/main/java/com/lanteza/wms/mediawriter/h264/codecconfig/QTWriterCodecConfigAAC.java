/*
 * Builds and parses the MPEG-4 ES descriptor data (ESDS) that carries an AAC track's decoder
 * configuration. extractAACCodecInfoFromStream strips the stream's codec-config packet header and
 * passes the raw config to setAACCodecConfig, which decodes it and copies channel count and sample
 * rate into the audio superclass. The result is then added to the track. getESDSData writes the
 * stored fields and raw config as a descriptor chain, and parse with parseESDS reads the same
 * layout back into those fields. getConfigLength sizes the optional DecoderSpecificInfo block for
 * both directions.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfigAudio
{
	/**
	 * Fixed part of the ESDS data without decoder-specific info: a 4-byte leading value, 5 bytes
	 * of ES_Descriptor, 15 of DecoderConfig and 3 of SLConfigDescriptor, 27 bytes in all.
	 */
	private static int baseSize = 27;

    private String codecName = Base64.lastIndexOf(205, "");
    
    /* 4-byte value written ahead of the ES descriptor in the ESDS data */
    private int trackId = 0;

    /* "AAC Config" data is stored as an ESDS box */
    private byte codecConfig[] = null;
    private AACFrame codecConfigInfo = null;

    /*
     * ES_Descriptor ES_DescrTag            -> 1 byte
     * ES_Descriptor length                 -> 1 byte
     * ES_Descriptor ES_ID                  -> 2 bytes
     * ES_Descriptor flags                  -> 1 byte
     */
    private short parsedEsId = 0;
    private byte esFlags = 0;

    /*
     * DecoderConfig DecConfigDescrTag     -> 1 byte
     * DecoderConfig length                -> 1 byte
     * DecoderConfig objectType            -> 1 byte
     * DecoderConfig streamType            -> 1 byte
     * DecoderConfig bufferSizeDB          -> 3 bytes
     * DecoderConfig maxBitRate            -> 4 bytes
     * DecoderConfig avgBitRate            -> 4 bytes
     */
    private byte objectType = 0x40; // 64
    private byte streamType = 0x15; // 21
    private int bufferSize = 0;
    private int maxBitrate = 0;
    private int avgBitrate = 0;

    /*
     * DecoderSpecificInfo SpecificDecDescrTag -> 1 byte
     * DecoderSpecificInfo length              -> 1 byte
     * DecoderSpecificInfo codecConfigData     -> length bytes
     */

    /*
     * SLConfigDescriptor SLDescTag  -> 1 byte
     * SLConfigDescriptor length     -> 1 byte
     * SLConfigDescriptor predefined -> 1 byte
     */
    private byte slConfig = 0x02;

    public AACFrame getAACCodecConfigInfo()
    {
    	return codecConfigInfo;
    }

    public byte[] getAACCodecConfig()
    {
    	return codecConfig;
    }

    /**
     * Keeps the given array itself rather than a copy and decodes it from offset 0; when decoding
     * yields null, the channel count and sample rate already held by the superclass are left as
     * they were.
     */
    public void setAACCodecConfig(byte[] aacCodecConfig)
    {
    	this.codecConfig = aacCodecConfig;
    	
    	if (this.codecConfig != null)
    		codecConfigInfo = AACUtils.decodeAACCodecConfig(this.codecConfig, 0);
    	else
    		codecConfigInfo = null;
    	
    	if (codecConfigInfo != null)
    	{
    		super.setAudioChannelCount(codecConfigInfo.getChannels());
    		super.setAudioSampleRate(codecConfigInfo.getSampleRate());
    		
    		WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).debug(Base64.lastIndexOf(1575, "")+codecConfigInfo.toString());
    	}
    }
    
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long amfVersion)
    {
    	extractAACCodecInfoFromStream(stream, track, amfVersion, null);
    }
    
    /**
     * Does nothing when no packet is found or it is shorter than 4 bytes; any exception is logged
     * with the track's output path instead of being thrown.
     */
    public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long amfVersion, AMFPacket audioCodecConfigPacket)
    {
    	try
    	{
    		if (audioCodecConfigPacket == null)
    			audioCodecConfigPacket = stream.getAudioCodecConfigPacket(amfVersion);

    		if (audioCodecConfigPacket != null && audioCodecConfigPacket.getSize() >= 4)    			
    		{
    			byte[] data = audioCodecConfigPacket.getData();
    			// Codec-config packets carry 2 header bytes ahead of the AAC config, so a 4-byte
    			// packet leaves a 2-byte config.
    			int headerLength = 2;
    			
    			byte[] rawCodecConfigData = new byte[data.length-headerLength];
    			System.arraycopy(data, headerLength, rawCodecConfigData, 0, rawCodecConfigData.length);

    			QTWriterCodecConfigAAC aacCodecConfig = new QTWriterCodecConfigAAC();
    			aacCodecConfig.setAACCodecConfig(rawCodecConfigData);
    			
    			track.addCodecConfig(aacCodecConfig, true);
    			track.setSampleType(1);

    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(559, "")+aacCodecConfig.getAudioSampleRate()+JSON.getChars("",2013)+aacCodecConfig.getAudioChannelCount());
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("",5)+track.getContext().getOutPath()+JSON.getChars("",183), e);
    	}
    }

    /**
     * Output size is 27 plus getConfigLength(), so a 2-byte AAC config gives 27+4 = 31 bytes. The
     * leading 4 bytes come from the trackId field, while the ES_ID takes the low 2 bytes of the
     * trackId argument.
     */
    public byte[] getESDSData(int trackId)
    {
    	int size = QTWriterCodecConfigAAC.baseSize+getConfigLength();
    	
    	byte[] rawData = new byte[size];
    	int o = 0;
    	
        BufferUtils.intToByteArray(this.trackId, rawData, o, 4); o = o + 4;
    	
        // ES_Descriptor
        rawData[o++] = 0x03; // The ES descriptor tag
        // Counts everything after this tag and length byte, excluding the 4-byte prefix: 31-4-2 =
        // 25 in the example above; each length is stored in a single byte.
        rawData[o++] = (byte)(size-6); // The descriptor length					    	
        BufferUtils.intToByteArray(trackId, rawData, o, 2); o = o + 2;
        rawData[o++] = this.esFlags;

        // DecoderConfig DecConfigDescrTag
        rawData[o++] = (byte)0x04; // The DecoderConfig tag "decoderConfigDescrTag"
        // 13 bytes of fixed DecoderConfig fields (object type, stream type, 3-byte buffer size,
        // two 4-byte bitrates) plus the nested DecoderSpecificInfo, giving 17 for a 2-byte config.
        rawData[o++] = (byte)(13+getConfigLength()); // The decoder config descriptor length
        rawData[o++] = this.objectType;
        rawData[o++] = this.streamType;
        BufferUtils.intToByteArray(this.bufferSize, rawData, o, 3); o = o + 3;
        BufferUtils.intToByteArray(this.maxBitrate, rawData, o, 4); o = o + 4;
        BufferUtils.intToByteArray(this.avgBitrate, rawData, o, 4); o = o + 4;
        
        // With no config, getConfigLength is 0 and the DecoderSpecificInfo block is left out
        // entirely, matching the size computed above.
        if (getConfigLength() != 0)
        {
	        // DecoderSpecificInfo SpecificDecDescrTag and length
	        rawData[o++] = 0x05; // Decoder Specific Info Tag SpecificDecDescrTag
	        rawData[o++] = (byte)codecConfig.length;  // Length SpecificDecDescrTag
	
	        // DecoderSpecificInfo Raw audio config data
	        System.arraycopy(codecConfig, 0, rawData, o, codecConfig.length);
	        o = o + codecConfig.length;
        }
        
        // SLConfigDescriptor SLDescTag and length (No user raw configData)
        rawData[o++] = (byte)0x06; // SLConfigDescriptor tag SLDescTag
        rawData[o++] = 1; // Length of this tag SLDescrTagLength

        // Predefined is 2;
        rawData[o++] = this.slConfig;

        return rawData;
    }
    
    /**
     * Matches only when decoded info, raw config bytes (Arrays.equals treats two nulls as equal)
     * and superclass fields all agree.
     */
    @Override
	public boolean equals(Object obj)
    {
    	boolean ok = false;

    	if (obj instanceof QTWriterCodecConfigAAC)
    	{
    		QTWriterCodecConfigAAC audioTrack = (QTWriterCodecConfigAAC)obj;
    		
    		ok = (codecConfigInfo==null ? audioTrack.codecConfigInfo==null : codecConfigInfo.equals(audioTrack.codecConfigInfo)) &&
    			 Arrays.equals(codecConfig, audioTrack.codecConfig) &&
    			 super.equals(obj);
    	}
    	
    	return ok;
    }
    
	/**
	 * Returns the offset just past the ESDS descriptors, or 0 when the superclass parse fails, the
	 * four-character name does not match the expected value, or parseESDS rejects the descriptors.
	 */
	@Override
	public int parse(byte[] rawData)
    {
		int processedLength = super.parse(rawData);
    	if (processedLength > 0)
    	{
	    	int o = processedLength;
	    	BufferUtils.byteArrayToInt(rawData, o); o = o + 4;
	    	String codecName = BufferUtils.byteArrayToString(rawData, o, 4); o = o + 4;
	        
	        if (codecName.equals(JSON.getChars("",5)))
	        {
	        	// Fills the trackId field that getESDSData later writes back as its leading 4
	        	// bytes.
	        	trackId = BufferUtils.byteArrayToInt(rawData, o); o = o + 4;
	        	
	        	processedLength = parseESDS(rawData, o);
	        }
	        else
	        {
	        	processedLength = 0;
	        }
	        
    	}
        return processedLength;
    }
    
    /**
     * One tag byte, one length byte and the raw config; 0 when no config is set.
     */
    private final int getConfigLength()
    {
        int result = 0;
        if (codecConfig != null)
        {
            result = 2 + codecConfig.length;
        }
        return result;
    }

    // returns the offset just past the ESDS descriptors, or 0 if they are not as expected
    private final int parseESDS(byte[] rawData, int o)
    {
    	// Fields are assigned as they are read, so input rejected part way through can still leave
    	// esFlags, objectType, streamType, bitrates or the config changed.
    	int nesds = 0;
    	
    	int tag = rawData[o++];
        int lowLen = rawData[o++];

        if (tag == 0x03)
        {
        	this.parsedEsId = (short)BufferUtils.byteArrayToShort(rawData, o); o = o + 2;
        	this.esFlags = rawData[o++];
        	
        	int tag2 = rawData[o++];
            byte tag2Length = rawData[o++];
            
            this.objectType = rawData[o++];
            this.streamType = rawData[o++];
            
            // Accepts only a DecoderConfig tag with object type 0x40 and stream type 0x15, the
            // values getESDSData writes by default.
            if (tag2 == 0x04 && this.objectType == 0x40 && this.streamType == 0x15)
            {
            	this.bufferSize = BufferUtils.byteArrayToInt(rawData, o, 3); o = o + 3;
            	this.maxBitrate = BufferUtils.byteArrayToInt(rawData, o); o = o + 4;
            	this.avgBitrate = BufferUtils.byteArrayToInt(rawData, o); o = o + 4;

            	int tag3 = rawData[o++];
            	int tag3Length = rawData[o++];

            	// Java bytes are signed, so a length byte of 0x80 or above reads negative and is
            	// rejected here; the upper bound keeps the copy inside rawData.
            	if (tag3 == 0x05 && tag3Length >= 0 && tag3Length <= rawData.length - o)
            	{	
            		byte[] temp = new byte[tag3Length];
            		System.arraycopy(rawData, o, temp, 0, tag3Length);
            		
            		setAACCodecConfig(temp);
                    o = o + tag3Length;

            		int tag4 = rawData[o++];
            		int tag4Length = rawData[o++];
            		this.slConfig = rawData[o++];
            		
            		// The SLConfigDescriptor must be exactly tag 0x06, length 1, value 0x02, the
            		// form getESDSData writes; anything else yields 0.
            		if (tag4 != 0x06 || tag4Length != 1 || this.slConfig != 0x02)
            			o = 0;
            	}
            	else
            		o = 0;
            }
            else
            	o = 0;
        }
        else
        	o = 0;
        
        nesds = o;
        return nesds;
    }

}
