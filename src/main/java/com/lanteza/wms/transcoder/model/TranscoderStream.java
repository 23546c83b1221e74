/*
 * Models one transcoded stream as a single source, a map of destinations keyed by encode id, and a
 * set of name groups. Destinations are added, looked up and removed under a lock on the map. The
 * list and set getters return copies, so callers can iterate without holding that lock. The count
 * methods walk the destinations and sort each audio or video part into pass-through or real
 * encode, skipping parts that are absent. init sets up the name groups only for transcoder type 1,
 * but shutdown always forwards to them; the class also holds shared constants for placeholders,
 * codec markers, implementations, fit modes, pixel formats and scaler flags.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * Plain HashMap, not thread-safe: the accessors below synchronize on the map itself, and new
	 * code touching it should do the same.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
	
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	
	/**
	 * These expand to literal tokens such as "${SourceStreamName}", built from the matching
	 * *_PLACEHOLDERNAME constants above.
	 */
	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";

	/**
	 * Negative codec markers that are checked instead of a real codec: -1 passes the track through
	 * unchanged and -2 disables it. TranscoderStreamDestination compares getCodec() against these.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;
	
	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_IMPLEMENTATION_DEFAULT = 0;
	
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVENC = 6;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_X264 = 7;
	
	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	
	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	
	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	/**
	 * Each FOURCC packs four ASCII characters with the first one in the lowest byte. For example,
	 * 0x32315659 read from the low byte up is 0x59 'Y', 0x56 'V', 0x31 '1', 0x32 '2'.
	 */
	public static final int FOURCC_YV12 = 0x32315659; //YV12
	public static final int FOURCC_I420 = 0x30323449; //I420
	public static final int FOURCC_NV12 = 0x3231564E; //NV12
	public static final int FOURCC_ARGB = 0x42475241;
	public static final int FOURCC_BGRA = 0x41524742;	
	/**
	 * Built the same way with shifts: 'V' in bits 0–7, 'U' in 8–15, 'Y' in 16–23 and 'A' in 24–31.
	 */
	public static final int FOURCC_VUYA   = ( (byte)'V' | ((byte)'U' << 8 ) | ((byte)'Y' << 16 ) | ((byte)'A' << 24 ) );

	/**
	 * The low bits select the scaling method as a small number, so NEIGHBOUR is 0 and POLYPHASE8
	 * is 3. Values are compared rather than tested bit by bit, and the flags further down are ORed
	 * on top.
	 */
	public static final long SCALER_MODE_NEIGHBOUR  = 0;          // Nearest neighbour (zero order polynomial)
	public static final long SCALER_MODE_BEST       = ( 1<<0 );   // Best method
	public static final long SCALER_MODE_BILINEAR   = ( 1<<1 );   // Bi-linear (first order polynomial)
	public static final long SCALER_MODE_POLYPHASE8 = 3;          // 8-taps polyphase

	public static final long SCALER_MODE_INTERLACED 			= ( 1<<8 );
	public static final long SCALER_MODE_HOR_PIN_BEG			= ( 1<<12 );   // Horizontal pinning
	public static final long SCALER_MODE_HOR_PIN_END			= ( 1<<13 );   // Horizontal pinning
	public static final long SCALER_MODE_VERT_PIN_BEG			= ( 1<<14 );   // Vertical pinning
	public static final long SCALER_MODE_VERT_PIN_END			= ( 1<<15 );   // Vertical pinning
	public static final long SCALER_MODE_INP_ITU601			= ( 1<<24 );   // Declare input pixel data range/space
	public static final long SCALER_MODE_INP_ITU709			= ( 1<<25 );   // Declare input pixel data range/space
	public static final long SCALER_MODE_OUT_ITU601			= ( 1<<28 );   // Declare output pixel data range/space
	public static final long SCALER_MODE_OUT_ITU709			= ( 1<<29 );   // Declare output pixel data range/space
	
	/**
	 * Bit 20 turns on bicubic scaling, and the variant sits in the two-bit field at bits 21–22.
	 * B-spline is value 0 there, so it is what results when no variant is ORed in.
	 */
	public static final long SCALER_MODE_BICUBIC    = ( 1<<20 );  // Bi-cubic
	public static final long SCALER_MODE_B_SPLINE   = ( 0<<21 );  // B-Spline
	public static final long SCALER_MODE_NOTCH      = ( 1<<21 );  // Notch
	public static final long SCALER_MODE_CATMULL_ROM= ( 2<<21 );  // Catmull-Rom
	public static final long SCALER_MODE_MITCHELL   = ( 3<<21 );  // Mitchell 
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// For other transcoder types the name groups stay exactly as constructed.
		if (liveStreamTranscoder.getTranscoderType() == 1)
			nameGroups.init(liveStreamTranscoder,transcoderStream);
	}
	
	/**
	 * Only destinations count here; a stream with a source but no destinations is still empty.
	 */
	public boolean isEmpty()
	{
		if (destinations.size() > 0)
			return false;
		return true;
	}
	
	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}

	public int getCountOfPassThroughAudioEncodes() {
		int c = 0;
		synchronized(destinations){
			Iterator<TranscoderStreamDestination> i = destinations.values().iterator();
			while(i.hasNext()){
				TranscoderStreamDestination vb = i.next();
				TranscoderStreamDestinationAudio audioEncode = vb.getAudio();		
				if (audioEncode == null)
					continue;
				if (audioEncode.isPassThrough())
					c++;		
			}
		}
		return c;		
	}

	/**
	 * Excludes both pass-through and disabled parts. Take three destinations whose audio is
	 * pass-through, disabled and encoded: this returns 1, and the pass-through count also returns
	 * 1. A destination with no audio object counts in neither.
	 */
	public int getCountOfTrueAudioEncodes() {
		int c = 0;
		synchronized(destinations){
			Iterator<TranscoderStreamDestination> i = destinations.values().iterator();
			while(i.hasNext()){
				TranscoderStreamDestination vb = i.next();
				TranscoderStreamDestinationAudio audioEncode = vb.getAudio();		
				if (audioEncode == null)
					continue;
				if (!audioEncode.isPassThrough() && !audioEncode.isDisable())
					c++;		
			}
		}
		return c;		
	}

	/**
	 * Applies the same rules as the audio counts, but to each destination's video part.
	 */
	public int getCountOfPassThroughVideoEncodes() {
		int c = 0;
		synchronized(destinations){
			Iterator<TranscoderStreamDestination> i = destinations.values().iterator();
			while(i.hasNext()){
				TranscoderStreamDestination vb = i.next();
				TranscoderStreamDestinationVideo videoEncode = vb.getVideo();		
				if (videoEncode == null)
					continue;
				if (videoEncode.isPassThrough())
					c++;		
			}
		}
		return c;		
	}

	public int getCountOfTrueVideoEncodes() {
		int c = 0;
		synchronized(destinations){
			Iterator<TranscoderStreamDestination> i = destinations.values().iterator();
			while(i.hasNext()){
				TranscoderStreamDestination vb = i.next();
				TranscoderStreamDestinationVideo videoEncode = vb.getVideo();		
				if (videoEncode == null)
					continue;
				if (!videoEncode.isPassThrough() && !videoEncode.isDisable())
					c++;		
			}
		}
		return c;		
	}
	
	public TranscoderStreamSource getSource() {
		return source;
	}

	/**
	 * Any destination already stored under the same id is replaced without notice.
	 */
	public void putDestination(String videoEncodeId,TranscoderStreamDestination transcoderStreamDestination) {
		synchronized(destinations){
			destinations.put(videoEncodeId,transcoderStreamDestination);
		}
	}
	
	public TranscoderStreamDestination getDestination(String videoEncodeId) {
		synchronized(destinations){
			return destinations.get(videoEncodeId);
		}
	}

	/**
	 * Returns the removed destination, or null if none was stored under that id.
	 */
	public TranscoderStreamDestination removeDestination(String videoEncodeId) {
		synchronized(destinations){
			return destinations.remove(videoEncodeId);
		}
	}
	
	/**
	 * The copy is taken under the lock, so later changes to the map do not show in it, and callers
	 * may modify it freely.
	 */
	public Set<String> getDestinationNames(){
		Set<String> allKeys = new HashSet<String>();
		synchronized(destinations){
			allKeys.addAll(destinations.keySet());			
		}
		return allKeys;		
	}

	/**
	 * Order follows HashMap iteration, not insertion order. The list is a snapshot, but the
	 * destination objects in it are the live ones.
	 */
	public List<TranscoderStreamDestination> getDestinations(){
		List<TranscoderStreamDestination> allDestinations = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations){
			allDestinations.addAll(destinations.values());
		}
		return allDestinations;		
	}
	
	@SuppressWarnings("unused")
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf(21 * 51, ""));
		// Places the source's text between two fixed fragments.
		sb.append(JSON.getChars("", -57 - -46)+source.toString()+JSON.getChars("", 31 - -58));
		sb.append(Base64.lastIndexOf(87 + 11, ""));
		int idx = 0;
		// Iterates over the copy from getDestinations, so the map lock is not held while each
		// destination renders itself.
		Iterator<TranscoderStreamDestination> i = getDestinations().iterator();
		while(i.hasNext()){
			// The separator goes only before the second and later entries, so a single destination
			// produces no separator.
			if (idx > 0)
				sb.append(Base64.lastIndexOf(-41 - 6, ""));

			TranscoderStreamDestination vb = i.next();
			sb.append(vb.toString());
	
			idx++;
		}
		sb.append("}");
		
		return sb.toString();
	}
	
	public TranscoderStreamNameGroups getNameGroups() {
		return nameGroups;
	}

}
