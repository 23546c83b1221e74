/*
 * Manages one transcoder output destination. The constructor splits the configured stream name
 * into a name and an extension. init creates and publishes an output stream through a Publisher;
 * reset, close and shutdown tear it down to different degrees. updateEncodeCodecInfoVideo,
 * updateEncodeCodecInfoAudio and updateOnMetadata store their input and call
 * updateWaitingOnMetadata, which rebuilds an AMF metadata list and queues it as pendingOnMetadata;
 * sendOnMetadataUpdate later serializes that queued list and hands it to the session's data
 * encoder worker. Getters, setters and the update methods all synchronize on one lock object,
 * which getLock also gives to callers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;

public class TranscoderSessionDestination
{
	private String destinationName = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
    private String dstStreamName = null;
	private String dstStreamExt = null;
    private String srcStreamName = null;
	private Publisher publisher = null;
	/**
	 * Single monitor for this destination's mutable state; getLock hands out this same object, so
	 * a caller holding it blocks every synchronized method here.
	 */
	private Object lock = new Object();
    private MediaCodecInfoVideo videoCodecInfo = null;
    private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Raw bytes of the most recent incoming metadata packet. Every rebuild parses them again, so a
	 * later codec-info update still starts from the source metadata.
	 */
	private byte[] onMetadataData = null;
	/**
	 * Bytes that sendOnMetadataUpdate last serialized, taken before any leading item is added;
	 * updateWaitingOnMetadata compares against them to skip unchanged rebuilds.
	 */
	private byte[] lastSerializedMetadata = null;
	/**
	 * Rebuilt list waiting to be sent. updateWaitingOnMetadata sets it and sendOnMetadataUpdate
	 * consumes and clears it.
	 */
	private AMFDataList pendingOnMetadata = null;
	/**
	 * Timecode given to the queued metadata packet; stays -1 until a rebuild is first queued.
	 */
	private long absTimecode = -1;
    /**
     * True only after a non-pass-through updateOnMetadata. While false, sendOnMetadataUpdate
     * prepends one extra string item before sending.
     */
    private boolean hasDataFrameHeader = false;
    
    /**
     * Both start true and are set back to true by reset and close; otherwise only the setters
     * change them.
     */
    private boolean sendPublisherCodecConfigVideo = true;
    private boolean sendPublisherCodecConfigAudio = true;
    /**
     * Read-and-clear flags: getAndClearLogEncoderStart* returns true once, then false until the
     * setter re-arms it.
     */
    private boolean logEncoderStartAudio = true;
    private boolean logEncoderStartVideo = true;

    /**
     * Only records configuration; no publisher exists until init is called.
     */
    public TranscoderSessionDestination(TranscoderSession session,TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.destinationName = destination.getName();

		// Element 0 of the decoded array is used as the destination stream name and element 1 as
		// the file extension handed to the publisher in init.
		String decodedStreamName[] = ModuleUtils.decodeStreamExtension(destination.getStreamName(),JSON.getChars("",25-27));
        dstStreamName = decodedStreamName[0];
        dstStreamExt = decodedStreamName[1];
	}
	
	/**
	 * Lets callers group several calls on this object under the same monitor that its methods use.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}

	/**
	 * Resolves the destination name from the source stream, then builds a new Publisher outside
	 * the lock and swaps it in under the lock. Calling init again replaces the current publisher.
	 */
	public void init(IMediaStream stream)
	{
        synchronized (lock)
        {
            srcStreamName = stream.getName();
            
            HashMap<String, String> customStringMap = new HashMap<>();
            
            // Maps one fixed key to the source stream name so the expansion below can substitute
            // it into the destination name.
            customStringMap.put(JSON.getChars("",1639/254), srcStreamName);

            // Expansion overwrites dstStreamName. A second init therefore works on the already
            // expanded name, not on the configured template.
            dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, customStringMap);
        }

        IApplicationInstance appInstance = stream.getStreams().getAppInstance();

        WMSLoggerFactory.getLogger(TranscoderSession.class).debug(JSON.getChars("",108-37)+appInstance.getContextStr()+""+stream.getName()+Base64.lastIndexOf(47*41,"")+dstStreamName); 
		
		Publisher tmpPublisher = null;
		try
		{
			// Extension and stream type are set before createStream, and getStream is read only
			// after createStream has run.
			tmpPublisher = Publisher.createInstance(appInstance); 
			tmpPublisher.setFileExtension(dstStreamExt);
			tmpPublisher.setStreamType(appInstance.getStreamType());
			tmpPublisher.createStream();
			
			IMediaStream stream2 =tmpPublisher.getStream();
			stream2.setTranscodeResult(true);
			
			// Takes the two's-complement byte form of the BigInteger that sinfo returns for this
			// lookup.
			byte[] sinfo = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			// The input bytes are the extension, the name, the hex of those bytes and a fixed
			// suffix, encoded with the platform default charset.
			byte[] sstr = (dstStreamExt+""+dstStreamName+""+BufferUtils.encodeHexString(sinfo)+Base64.lastIndexOf(-36-63,"")).getBytes();
		    // Starts from 0x7FFFFFFF. The shifts 1, 4, 7, 8 and 24 give 2+16+128+256+16777216 =
		    // 16777618, and adding temp itself means each step multiplies temp by 16777619 with
		    // int wrap-around.
		    int temp = 0x7FFFFFFF;
		    for(int i=0;i<sstr.length;i++)
		    {
		    	// Because + binds tighter than ^, each byte is XORed into the result after the
		    	// multiply, not into the shifted sum.
		    	temp =  temp + ((temp << 1) + (temp << 4) + (temp << 7) + (temp << 8) + (temp << 24)) ^ sstr[i];
		    }
			((MediaStream)stream2).setTss(temp  & 0x7FFFFFFF);

			tmpPublisher.publish(dstStreamName);
			appInstance.getStreams().addLicense(stream2,2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.getChars("",1302/245)+appInstance.getContextStr()+""+stream.getName()+Base64.lastIndexOf(-32-61,"")+dstStreamName+Base64.lastIndexOf(24+67,""),e); 			
		}

		synchronized(lock)
		{
			// The old publisher is replaced only when createInstance returned an instance; if
			// createInstance itself threw, the existing publisher stays in place.
			if (tmpPublisher != null)
			{
				// The old publisher is unpublished and closed before the new one is stored. A
				// failure there is logged and the new publisher is still installed.
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();	// close mapped stream
						publisher.close();	// close mapped stream
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(110+104,"")+dstStreamName+Base64.lastIndexOf(35+52,""),e); 			
					}
				}				
				
				publisher = tmpPublisher;
			}				
		}
			
	}

	/**
	 * Re-arms both codec-config flags and resets timecodes on the output stream when that stream
	 * supports it. The publisher stays published.
	 */
	public void reset()
	{
		synchronized(lock)
		{
            sendPublisherCodecConfigVideo = true;
            sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
	                IMediaStream pstream = publisher.getStream();
                    if (pstream != null && pstream instanceof IMediaStreamTimecodeControl)
                    	((IMediaStreamTimecodeControl)pstream).resetTimecodes();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(33*13,"")+dstStreamName+Base64.lastIndexOf(1311/214,""),e); 			
				}
			}				
		}
	}

	/**
	 * Re-arms both codec-config flags and closes the publisher's stream, but keeps the publisher
	 * object, unlike shutdown.
	 */
	public void close()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if (publisher != null)
			{
				try
				{
	                IMediaStream pstream = publisher.getStream();
	                if (pstream != null)
	                {
	                	pstream.close();
	                	pstream.setOpen(true);
	                }
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(38-39,"")+dstStreamName+Base64.lastIndexOf(-55-45,""),e); 			
				}
			}				
		}
	}

	/**
	 * Fully releases the output. Afterwards getPublisher returns null until init runs again.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();	// close mapped stream
					publisher.close();	// close mapped stream
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.getChars("",3+61)+dstStreamName+Base64.lastIndexOf(-47- -58,""),e); 			
				}
			}				
			// Cleared even when unpublish or close threw, so a failed shutdown is not retried by a
			// later shutdown.
			publisher = null;
		}
	}
	

    public String getName()
    {
        synchronized(lock)
        {
            return destinationName;
        }
    }
    
    public void setName(String destinationName)
    {
        synchronized(lock)
        {
            this.destinationName = destinationName;
        }
    }
    
    public TranscoderStreamDestination getDestination()
    {
        synchronized(lock)
        {
            return destination;
        }
    }

    public void setDestination(TranscoderStreamDestination destination)
    {
        synchronized(lock)
        {
            this.destination=destination;
        }
    }

    public String getSrcStreamName()
    {
        synchronized(lock)
        {
            return srcStreamName;
        }
    }

	public String getDstStreamExt()
	{
        synchronized(lock)
        {
    		return dstStreamExt;
        }
	}
	
	public String getDstStreamName()
	{
        synchronized(lock)
        {
            return dstStreamName;
        }
	}

	/**
	 * The lock is released before updateWaitingOnMetadata takes it again, so the rebuild uses
	 * whatever codec info is current at that moment, even if another thread replaced it in
	 * between.
	 */
	public void updateEncodeCodecInfoVideo(long absTimecode, MediaCodecInfoVideo videoCodecInfo)
	{
        synchronized(lock)
        {
            this.videoCodecInfo = videoCodecInfo;
        }
        updateWaitingOnMetadata(absTimecode, false);
	}
	
	public void updateEncodeCodecInfoAudio(long absTimecode, MediaCodecInfoAudio audioCodecInfo)
	{
        synchronized(lock)
        {
            this.audioCodecInfo = audioCodecInfo;
        }
        updateWaitingOnMetadata(absTimecode, false);
	}

	/**
	 * The packet bytes are kept as-is. For a non-pass-through packet, the flag passed on is true,
	 * so the rebuilt list is queued even when its bytes equal the last sent ones.
	 */
	public void updateOnMetadata(AMFPacket metadataPacket, long absTimecode, boolean isPassThru)
	{
        synchronized(lock)
        {
			onMetadataData = metadataPacket.getData();
            hasDataFrameHeader = !isPassThru;
        }
		updateWaitingOnMetadata(absTimecode, !isPassThru);
	}

	/**
	 * Rebuilds the whole metadata list from onMetadataData plus the current codec info and
	 * destination settings, then queues it. It parses the source list or creates a fresh one,
	 * normalizes the track array, strips and re-adds video and audio entries for transcoded
	 * renditions, and optionally adds transcoder settings. Nothing is sent here;
	 * sendOnMetadataUpdate must run afterwards.
	 */
	public void updateWaitingOnMetadata(long absTimecode, boolean isPassThru)
	{
        synchronized(lock)
        {
            // decode the data
            AMFDataList var_metaData = null;
            AMFData var_metaDataItem = null;
            AMFDataArray var_metaDataTracks = null;
            if (onMetadataData != null)
            {
                // Any parse error is logged and leaves var_metaData null, so a fresh list is built
                // below instead.
                try
                {
                    byte[] buffer = onMetadataData;
                    if (onMetadataData.length > 0)
                    {
	                    int offset = 0;						
	                    // A single leading zero byte is skipped. For example, a 50-byte buffer
	                    // starting with 0x00 is parsed as 49 bytes from offset 1.
	                    if (buffer[0] == 0x00)								
	                        offset+=1;
	    				AMFDataList extractedMetaData = new AMFDataList(buffer, offset, buffer.length - offset);
	                    // Needs at least two items with a string first; otherwise the parsed data
	                    // is ignored.
	                    if (extractedMetaData != null	&&
	                        extractedMetaData.size()>1 &&
	                        extractedMetaData.get(0).getType()==AMFData.DATA_TYPE_STRING )
	                    {
	                        int metaDataLocation = 0;
	                        String metaDataType1 = extractedMetaData.getString(metaDataLocation);
	                        // If the first string equals one fixed value, the name is looked for
	                        // one slot later. For example, in [A, B, obj] with A matching, B at
	                        // index 1 is checked.
	                        if (metaDataType1.equals(JSON.getChars("",59*11)))
	                            metaDataLocation++;
							if (extractedMetaData.size()>(metaDataLocation+1) &&
	                            extractedMetaData.get(metaDataLocation).getType()==AMFData.DATA_TYPE_STRING )
	                        {
	                            String metaDataType = extractedMetaData.getString(metaDataLocation);
	                            if (metaDataType.equalsIgnoreCase(JSON.getChars("",-10- -8)))
	                            {
	                            	// The parsed list is adopted only when the string at that slot
	                            	// matches a second fixed value; otherwise var_metaData stays
	                            	// null.
	                            	var_metaData = extractedMetaData;
	                                if (var_metaData.size()>1)
	                                    var_metaDataItem = (AMFData)(IAMFDataObj)var_metaData.get(1);
	                            }
	                        }
	                    }    
                    }
                }
                catch (Exception e)
                {
        			WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.lastIndexOf(39+28,"")+destinationName+Base64.lastIndexOf(256/39,""),e); 
                }
            }
            
            // create metadata items
            if (var_metaDataItem==null)
            	var_metaDataItem = new AMFDataMixedArray();
            // A fresh list has a fixed string item followed by the metadata object, which is
            // either the parsed one or a new empty mixed array.
            if (var_metaData==null)
            {
				var_metaData = new AMFDataList();
				var_metaData.add(new AMFDataItem(JSON.getChars("",49*7)));
				var_metaData.add(var_metaDataItem);
            }
            if (var_metaDataItem != null)
            {
                try
                {
                    // transform metadata if needed
	                AMFData amfItem = ((IAMFDataObj)var_metaDataItem).get( Base64.lastIndexOf(780/148,""));
	                // A mixed-array track list is copied element by element, in index order, into
	                // a new AMFDataArray that is stored in the metadata object. A plain array is
	                // used in place, so later adds and removes change the parsed object directly.
	                if (amfItem instanceof AMFDataMixedArray)
	                {
	                    var_metaDataTracks = new AMFDataArray();
	                    ((IAMFDataObj)var_metaDataItem).put(Base64.lastIndexOf(39*39,""), var_metaDataTracks);
	                    
	                    AMFDataMixedArray var_metaDataTracksSource = (AMFDataMixedArray)amfItem;
	                    int lc=var_metaDataTracksSource.size();
	                    for(int i=0;i<lc;i++)
	                        var_metaDataTracks.add(var_metaDataTracksSource.get(i));
	                }
	                else if (amfItem instanceof AMFDataArray)
	                {
	                	var_metaDataTracks = (AMFDataArray)amfItem;
	                }                
                }
                catch (Exception e)
                {
                	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.lastIndexOf(7+23,"")+destinationName+"",e);
                }
            }
            // Covers a missing tracks entry, an entry of another type, or a failed read: an empty
            // array is stored so the track additions below always have a target.
            if (var_metaDataTracks == null)
            {
                var_metaDataTracks = new AMFDataArray();
                ((IAMFDataObj)var_metaDataItem).put( Base64.lastIndexOf(73+42,""), var_metaDataTracks);
            }
            
            // strip video
            if (!destination.isVideoPassThru())
            {
                ((IAMFDataObj)var_metaDataItem).remove(JSON.getChars("",241/68));
                ((IAMFDataObj)var_metaDataItem).remove(Base64.lastIndexOf(49-37,""));
                ((IAMFDataObj)var_metaDataItem).remove(JSON.getChars("",49*63));
                ((IAMFDataObj)var_metaDataItem).remove(JSON.getChars("",47+114));
                ((IAMFDataObj)var_metaDataItem).remove(JSON.getChars("",960/246));
                ((IAMFDataObj)var_metaDataItem).remove(Base64.lastIndexOf(596/153,""));
                ((IAMFDataObj)var_metaDataItem).remove(JSON.getChars("",9+100));
                ((IAMFDataObj)var_metaDataItem).remove(Base64.lastIndexOf(45+115,""));
                ((IAMFDataObj)var_metaDataItem).remove(JSON.getChars("",23- -46));
                ((IAMFDataObj)var_metaDataItem).remove(JSON.getChars("",72-33));
                ((IAMFDataObj)var_metaDataItem).remove(JSON.getChars("",66-12));
                // Scans from the last track backwards and removes only the last track whose type
                // matches. Earlier matching tracks remain.
                if (var_metaDataTracks != null)
                {
                    for(int i=var_metaDataTracks.size() - 1;i>=0;i--)
                    {
                        AMFDataObj track = (AMFDataObj)var_metaDataTracks.get(i);
                        String type = track.getString(JSON.getChars("",39*45));
                        if (type != null && type.equalsIgnoreCase(JSON.getChars("",28+2)))
                        {
                            var_metaDataTracks.remove(i);
                            break;
                        }
                    }
                }
                
                // Video entries are re-added only once encoder video info has arrived; until then,
                // the stripped keys simply stay absent.
                if (videoCodecInfo != null)
                {
                    // Output and stream sizes both start from the frame size in the codec info,
                    // and display size from its display fields.
                    int outWidth = videoCodecInfo.getVideoWidth();
                    int outHeight = videoCodecInfo.getVideoHeight();
	                int streamWidth = videoCodecInfo.getVideoWidth();
	                int streamHeight = videoCodecInfo.getVideoHeight();
	                int displayWidth = videoCodecInfo.getDisplayWidth();
	                int displayHeight = videoCodecInfo.getDisplayHeight();
	                // Stays 0.0 when there is no codec config or the codec is neither case below,
	                // so no frame-rate key is written.
	                double frameRate = 0.0;
                    
                    AMFDataObj videoDataItem = new AMFDataObj();
                    videoDataItem.put(JSON.getChars("",23-52), "");
                    
                    byte[] videoCodecConfig = videoCodecInfo.getCodecConfig();
                    
                    // Without codec config, the track gets none of the parameter fields, but the
                    // codec string and any sizes are still written.
                    if (videoCodecConfig != null)
                    {
                        switch (videoCodecInfo.getCodecId())
                        {
                        case 7: // H.264
                            try
                            {
	                            // override width/height
	                            H264CodecConfigParts h264Parts = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);
	                            // breakApartAVCC and decodeAVCC each parse the same config
	                            // independently; a null from either only skips that part.
	                            if (h264Parts != null)
	                            {
	                                String fmtp = h264Parts.getProfileLevelIdStr();
	                                String fmtp2 = h264Parts.getSpropParameterSetsStr();
	                                videoDataItem.put(Base64.lastIndexOf(85-25,""), fmtp);
	                                videoDataItem.put(JSON.getChars("",385/72), fmtp2);
	                            }

	                            H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(videoCodecConfig);
	                            if (h264ConfigInfo != null)
	                            {
                                    videoDataItem.put(Base64.lastIndexOf(190/63,""), h264ConfigInfo.toString());
                                    
                                    AMFDataArray parameterSetsArray = new AMFDataArray();
                                    AMFDataObj parameterSet = new AMFDataObj();
                                    parameterSet.put(JSON.getChars("",39*15), "");
                                    parameterSetsArray.add(parameterSet);
                                    videoDataItem.put(Base64.lastIndexOf(17+2,""), parameterSetsArray);

                                    int profile = h264ConfigInfo.getProfile();
                                    if (profile > 0)
                                        ((IAMFDataObj)var_metaDataItem).put(JSON.getChars("",533/96), new AMFDataItem(profile));
                                    int level = h264ConfigInfo.getLevel();
                                    if (level > 0)
                                        ((IAMFDataObj)var_metaDataItem).put(Base64.lastIndexOf(7*41,""), new AMFDataItem(level));
                                    
                                    // Decoded sizes are used only when both codec-info width and
                                    // height are at most 0. For example, a decoded 1920x1088 frame
                                    // with a 1920x1080 display gives stream size 1920x1088 and
                                    // output and display size 1920x1080.
                                    if (outWidth <= 0 && outHeight <= 0)
                                    {
                                        outWidth = h264ConfigInfo.displayWidth;
                                        outHeight = h264ConfigInfo.displayHeight;
                                        streamWidth = h264ConfigInfo.width;
                                        streamHeight = h264ConfigInfo.height;
                                        displayWidth = h264ConfigInfo.displayWidth;
                                        displayHeight = h264ConfigInfo.displayHeight;
                                    }
                                    // Frame rate comes from the decoded config even when the
                                    // codec-info sizes were kept.
                                    frameRate = h264ConfigInfo.frameRate;
	                            }
                            }
                            catch (Exception e)
                            {
                            	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.getChars("",1140/177)+destinationName+JSON.getChars("",41*17),e);
                            }
                            break;
                            
                        case 12: // H.265
	                            try
	                            {
		                            // override width/height
		                            H265CodecConfigParts h265Parts = H265Utils.breakApartHVCC(videoCodecConfig, 0, videoCodecConfig.length);
		                            // Same pattern as H.264: a parts split for the parameter
		                            // strings, then a full decode for sizes and frame rate.
		                            if (h265Parts != null)
		                            {
	                                    videoDataItem.put(JSON.getChars("",-41-39), h265Parts.getSpropVPS());
	                                    videoDataItem.put(JSON.getChars("",-1- -8), h265Parts.getSpropSPS());
	                                    videoDataItem.put(Base64.lastIndexOf(616/120,""), h265Parts.getSpropPPS());
		                            }
	
	                                H265CodecConfigInfo h265ConfigInfo = H265Utils.decodeHVCC(videoCodecConfig);
		                            if (h265ConfigInfo != null)
		                            {
	                                    videoDataItem.put(Base64.lastIndexOf(1384/214,""), h265ConfigInfo.toString());
	                                    
	                                    AMFDataArray parameterSetsArray = new AMFDataArray();
	                                    AMFDataObj parameterSet = new AMFDataObj();
	                                    parameterSet.put(JSON.getChars("",918/214), "");
	                                    parameterSetsArray.add(parameterSet);
	                                    videoDataItem.put(JSON.getChars("",27*61), parameterSetsArray);
	
		                                // As in the H.264 case, the frame dimensions become the
		                                // stream size, and the display dimensions become both the
		                                // output and display size.
		                                if (outWidth <= 0 && outHeight <= 0)
		                                {
		                                    outWidth = h265ConfigInfo.getDisplayWidth();
		                                    outHeight = h265ConfigInfo.getDisplayHeight();
		                                    streamWidth = h265ConfigInfo.getFrameWidth();
		                                    streamHeight = h265ConfigInfo.getFrameHeight();
		                                    displayWidth = h265ConfigInfo.getDisplayWidth();
		                                    displayHeight = h265ConfigInfo.getDisplayHeight();
		                                }
		                                frameRate = h265ConfigInfo.getFrameRate();
		                            }
	                            }
	                            catch (Exception e)
	                            {
	                            	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.lastIndexOf(31*5,"")+destinationName+Base64.lastIndexOf(3*51,""),e);
	                            }
	                            break;
                        }
                    }
                    
                    // The codec string is written whether or not the config could be decoded.
                    String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId());
                    ((IAMFDataObj)var_metaDataItem).put(Base64.lastIndexOf(49*17,""), videoCodecStr);
                    
                    // All six size keys are written together, and only if both output dimensions
                    // are positive. For example, 1280x0 writes none of them.
                    if (outWidth > 0 && outHeight > 0)
                    {
                        ((IAMFDataObj)var_metaDataItem).put(Base64.lastIndexOf(9*5,""), new AMFDataItem(outWidth));
                        ((IAMFDataObj)var_metaDataItem).put(Base64.lastIndexOf(9+43,""), new AMFDataItem(outHeight));
                        
                        ((IAMFDataObj)var_metaDataItem).put(Base64.lastIndexOf(126+69,""), new AMFDataItem(streamWidth));
                        ((IAMFDataObj)var_metaDataItem).put(Base64.lastIndexOf(37*43,""), new AMFDataItem(streamHeight));
                        ((IAMFDataObj)var_metaDataItem).put(Base64.lastIndexOf(1256/214,""), new AMFDataItem(displayWidth));
                        ((IAMFDataObj)var_metaDataItem).put( JSON.getChars("",60+48), new AMFDataItem(displayHeight));
                    }
                    if( frameRate > 0.0 )
                        ((IAMFDataObj)var_metaDataItem).put( JSON.getChars("",113-69), new AMFDataItem(frameRate));
                    
                    TranscoderStreamDestinationVideo videoInfo = destination.getVideo();
                    if (videoInfo != null)
                    {
                        int videoBitrate = videoInfo.getBitrate();
                        // Integer division by 1024; for example, 800000 becomes 781.
                        if (videoBitrate > 0 )
                            ((IAMFDataObj)var_metaDataItem).put(JSON.getChars("",798/217), new AMFDataItem(videoBitrate/1024));
                    }
                    
                    // The new video track is appended after the old one was removed, so it ends up
                    // after any remaining tracks.
                    var_metaDataTracks.add(videoDataItem);
                }
            }
            
            // Mirrors the video branch: strip fixed audio keys and the last audio track, then
            // rebuild them from encoder audio info if present.
            if(!destination.isAudioPassThru())
            {
                ((IAMFDataObj)var_metaDataItem).remove(JSON.getChars("",45+38));
                ((IAMFDataObj)var_metaDataItem).remove(Base64.lastIndexOf(441/110,""));
                ((IAMFDataObj)var_metaDataItem).remove(Base64.lastIndexOf(19+83,""));
                ((IAMFDataObj)var_metaDataItem).remove(Base64.lastIndexOf(61*35,""));
                if (var_metaDataTracks != null)
                {
                    // Backwards scan again removes only the last matching audio track.
                    for(int i=var_metaDataTracks.size() - 1;i>=0;i--)
                    {
                        AMFDataObj track = (AMFDataObj)var_metaDataTracks.get(i);
                        String type = track.getString( Base64.lastIndexOf(25-30,""));
                        if (type != null && type.equalsIgnoreCase(JSON.getChars("",49*21)))
                        {
                            var_metaDataTracks.remove(i);
                            break;
                        }
                    }
                }
                
                if (audioCodecInfo != null)
                {
                    AMFDataObj audioDataItem = new AMFDataObj();
                    audioDataItem.put(Base64.lastIndexOf(124-67,""), "");
                    // The track's sample-rate item is built from the codec-info value before any
                    // AAC decode. A successful decode changes only the top-level channel and rate
                    // keys, not this track item.
                    int outChannels = audioCodecInfo.getAudioChannels();
                    int outSampleRate = audioCodecInfo.getAudioSampleFrequency();
                    AMFDataItem audioSampleRateItem = new AMFDataItem(outSampleRate);
                    audioDataItem.put(JSON.getChars("",-57-27), audioSampleRateItem);
                    
                    byte[] audioCodecConfig = audioCodecInfo.getCodecConfig();
                    // Without config bytes, the track has no hex config or decoded fields, and
                    // channels and rate stay at the codec-info values.
                    if(audioCodecConfig != null)
                    {
                        audioDataItem.put( JSON.getChars("",920/210), BufferUtils.encodeHexString(audioCodecConfig));
                        
                        switch (audioCodecInfo.getCodecId())
                        {
                        case 10: // AAC
                            try
                            {
			                    AACFrame frame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
			                    if (frame != null)
			                    {
			                        audioDataItem.put(JSON.getChars("",53*31), frame.toString());			                        
			                        // Decoded channel count and sample rate replace the codec-info
			                        // values for the top-level keys.
			                        outChannels = frame.getChannels();
			                        outSampleRate = frame.getSampleRate();
                                    
				                    AMFDataArray parameterSetsArray = new AMFDataArray();
				                    AMFDataObj parameterSet = new AMFDataObj();
				                    parameterSet.put(JSON.getChars("",730/219), "");
				                    parameterSetsArray.add(parameterSet);
				                    audioDataItem.put(Base64.lastIndexOf(45- -48,""), parameterSetsArray);
			                    }
                            }
                            catch (Exception e)
                            {
                            	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.getChars("",19-8)+destinationName+JSON.getChars("",20- -11),e);
                            }
                            break;
                        }
                    }

                    String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
                    ((IAMFDataObj)var_metaDataItem).put(Base64.lastIndexOf(18+46,""), new AMFDataItem(outChannels));
                    ((IAMFDataObj)var_metaDataItem).put(Base64.lastIndexOf(-64- -57,""), new AMFDataItem(outSampleRate));
                    ((IAMFDataObj)var_metaDataItem).put(Base64.lastIndexOf(45*49,""), new AMFDataItem(audioCodecStr));
                    
                    TranscoderStreamDestinationAudio audioInfo = destination.getAudio();
                    if (audioInfo != null)
                    {
                        int audioBitrate = audioInfo.getBitrate();
                        // Same integer division by 1024 as for video; for example, 128000 becomes
                        // 125.
                        if (audioBitrate > 0 )
                            ((IAMFDataObj)var_metaDataItem).put(Base64.lastIndexOf(11*51,""), new AMFDataItem(audioBitrate/1024));
                    }       
                     
                    // Appended after removal of the old audio track, like the video track above.
                    var_metaDataTracks.add(audioDataItem);
                }
            }
            
            //add transcoder specific properties to onMetaData
            if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
            {
                // Collects the destination's audio and then video settings into one object. It is
                // stored only if at least one entry was added; a destination with neither audio
                // nor video settings adds nothing.
                AMFDataObj amfObj = new AMFDataObj();
                TranscoderStreamDestinationAudio audio = destination.getAudio();
                if (audio != null)
                {
	            	// Pass-through stores an empty string; otherwise the configured codec name is
	            	// stored.
	            	if (audio.isPassThrough())
	            		amfObj.put(Base64.lastIndexOf(-5- -43,""), "");
	            	else
	            		amfObj.put(JSON.getChars("",168/40), FLVUtils.audioCodecToString(audio.getCodec()));
	            	// The bitrate string form is preferred; the numeric bitrate is used only when
	            	// no string is set.
	            	if (audio.getBitrateStr() != null)
	            		amfObj.put(JSON.getChars("",97+24), audio.getBitrateStr());
	            	else
	            		amfObj.put(JSON.getChars("",-49-32), audio.getBitrate());
	            	// Records only whether any extra encoding parameters exist, not their values.
	            	if (!audio.isPassThrough())
	            		amfObj.put(JSON.getChars("",463/125), audio.getEncodingParameters().size() > 0);
                }
                TranscoderStreamDestinationVideo video = destination.getVideo();
                if (video != null)
                {
	            	if (video.isPassThrough())
	            		amfObj.put(JSON.getChars("",31*11), "");
	            	else
	            		amfObj.put(JSON.getChars("",486/160), FLVUtils.videoCodecToString(video.getCodec()));
	            	if (video.getBitrateStr() != null)
	            		amfObj.put(JSON.getChars("",31*37), video.getBitrateStr());
	            	else
	            		amfObj.put(JSON.getChars("",53*19), video.getBitrate());
	            	if (!video.isPassThrough())
	            	{
	            		amfObj.put(Base64.lastIndexOf(53*11,""), TranscoderStreamUtils.videoEncoderImplementationIdToString(video.getCodec(), video.getImplementation()));
	            		amfObj.put(JSON.getChars("",122/33), video.getProfile().toUpperCase());
	            		amfObj.put(Base64.lastIndexOf(-59- -61,""), TranscoderStreamUtils.frameSizeFitModeToString(video.getFrameSizeFitMode()));
	            		amfObj.put(JSON.getChars("",25*37), video.getFrameSizeWidth());
	            		amfObj.put(JSON.getChars("",57+84), video.getFrameSizeHeight());
	            		amfObj.put(Base64.lastIndexOf(57*11,""), video.isKeyFrameIntervalFollowSource());
	            		// The interval is written only when the key frame interval does not follow
	            		// the source.
	            		if (video.isKeyFrameIntervalFollowSource() == false)
	            			amfObj.put(JSON.getChars("",-39- -58), video.getKeyFrameIntervalInterval());
	            		amfObj.put(JSON.getChars("",1162/168), video.getEncodingParameters().size() > 0);
	            	}
                }

                if (amfObj.size() > 0)
	                ((IAMFDataObj)var_metaDataItem).put(Base64.lastIndexOf(-29- -48,""), amfObj);
            }
            
            // serialize the modified onMetaData and queue it if it changed
            byte[] newMetadataData = null; 
            // A serialization failure is logged and leaves newMetadataData null, so nothing is
            // queued and any earlier pending list stays.
            try
            {
            	newMetadataData = var_metaData.serialize();
			}
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.getChars("",7*45)+destinationName+Base64.lastIndexOf(41*29,""),e);
			}
            
            if (newMetadataData != null)
            {
            	// Compares with what sendOnMetadataUpdate last serialized, not with the pending
            	// list. A later changed rebuild overwrites an unsent pending list and its
            	// timecode.
            	if (isPassThru || !Arrays.equals(newMetadataData, lastSerializedMetadata))
            	{
                    pendingOnMetadata = var_metaData;
                    this.absTimecode = absTimecode;
            	}
            }
        }
	}

	/**
	 * Consumes the pending list under the lock, then builds and hands off the packet outside it.
	 * Has no effect when nothing is pending.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] newMetadataData = null;

        synchronized(lock)
        {
            if (pendingOnMetadata != null)
            {
                try
                {
                    newMetadataData = pendingOnMetadata.serialize();
					// Stored before the extra leading item is added, so it matches the form that
					// updateWaitingOnMetadata serializes for comparison.
					lastSerializedMetadata = newMetadataData;
                    if (!hasDataFrameHeader)
                    {
	                    // Prepends one fixed string item and serializes again. If that second
	                    // serialization fails, the bytes from the first serialization are sent
	                    // without the item.
	                    pendingOnMetadata.add(0,new AMFDataItem(Base64.lastIndexOf(77+4,"")));
	                	newMetadataData = pendingOnMetadata.serialize();
                    }
                }
                catch (Exception e)
                {
                	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.lastIndexOf(491/73,"")+destinationName+Base64.lastIndexOf(59*49,""),e);
                }
                // Cleared even after a failure, so a failed list is dropped rather than retried;
                // only the next update queues another.
                pendingOnMetadata  = null;
            }
        }

		if (newMetadataData != null)
		{
		    // Message type 18 is the RTMP AMF0 data message. The payload length is set up front
		    // and then filled in one addData call.
		    AMFPacket packet = new AMFPacket(18, 0, newMetadataData.length);
            packet.setAbsTimecode(absTimecode);
            packet.addData(newMetadataData,0, newMetadataData.length);
            // The worker is looked up by destination name on every send. If none is registered,
            // the packet is dropped.
            TranscoderWorkerDataEncoder dataWorker = session.getDataEncoderWorker(destinationName);
            if (dataWorker != null)
            	dataWorker.addPassThroughOnMetadataUpdate(packet);			
		}
	}

    /**
     * Starts true and is set true again by reset and close; callers clear it through the setter.
     */
    public boolean isSendPublisherCodecConfigVideo()
    {
        synchronized(lock)
        {
        	return sendPublisherCodecConfigVideo;
        }
    }

    public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
    {
        synchronized(lock)
        {
            this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
        }
    }

    public boolean isSendPublisherCodecConfigAudio()
    {
        synchronized(lock)
        {
        	return sendPublisherCodecConfigAudio;
        }
    }

    public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
    {
        synchronized(lock)
        {
            this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
        }
    }
    
    public boolean isLogEncoderStartAudio()
    {
        synchronized(lock)
        {
            return logEncoderStartAudio;
        }
    }
    
    /**
     * Reads and clears under one lock hold, so of several concurrent callers only one sees true.
     * For example, the first call returns true and later calls return false until
     * setLogEncoderStartAudio(true).
     */
    public boolean getAndClearLogEncoderStartAudio()
    {
        synchronized(lock)
        {
        	boolean b = logEncoderStartAudio;
            logEncoderStartAudio = false;
            return b;
        }
    }
    
    public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
    {
        synchronized(lock)
        {
            this.logEncoderStartAudio = logEncoderStartAudio;
        }
    }
    
    public boolean isLogEncoderStartVideo()
    {
        synchronized(lock)
        {
            return logEncoderStartVideo;
        }
    }
    
    /**
     * Same read-and-clear behavior as the audio variant, for the video flag.
     */
    public boolean getAndClearLogEncoderStartVideo()
    {
        synchronized(lock)
        {
        	boolean b = logEncoderStartVideo;
            logEncoderStartVideo = false;
            return b;
        }
    }
    
    public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
    {
        synchronized(lock)
        {
            this.logEncoderStartVideo = logEncoderStartVideo;
        }
    }

}
