/*
 * Holds the video settings of one transcoder output: encoder fourcc, frame size and fit mode,
 * crop, padding, source and destination rectangles, key-frame interval limits, and a free-form map
 * of encoding parameters. init reads three options from the destination's properties and derives
 * the fourcc from the codec. The object is also a hand-off point between threads: callers queue
 * overlay frames and frame-grab requests, and a consumer drains them with the getAndClear methods.
 * One lock object guards the queues, the overlay image map, the four rectangle arrays, the two
 * change flags, the frame size index and the caption flag; all other fields are read and written
 * without it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the overlay, overlay-image and frame-grab provider interfaces by storing requests in
 * maps and a list that a consumer later drains.
 */
public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	private int fourcc = 842094169;
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	private long frameSizeIndex = -1;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	/**
	 * Set by every setPadding call, even with the same or a null array, and reset only by
	 * checkAndClearDidPaddingChange.
	 */
	private boolean didPaddingChange = false;
	private int[] dstRect = null;
	private boolean didDstRectChange = false;
	private String profile = Base64.lastIndexOf(-53 - 62, "");
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	private int skipFrameCount = 0;
	/**
	 * A repeated key replaces its earlier value; getEncodingParameters hands out this map itself,
	 * so changes made through it are seen here.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	/**
	 * Keyed by overlay index; entries stay until replaced under the same index, since nothing in
	 * this class removes them.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * A null value for an index marks a request to clear that overlay, as opposed to an absent
	 * index, which means no change.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean copyCEA608CaptionsFromSourceStream = true;
	private long scaleMode = 1L;
	
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	/**
	 * Picks the fourcc from the codec alone: codec 8 gets its own value and every other codec,
	 * including -1, gets the same default the fourcc field starts with. For example,
	 * encoderToFourcc(8, 0) returns 808596553 and encoderToFourcc(7, 0) returns 842094169.
	 */
	public static int encoderToFourcc(int codec, int encoder)
	{
		int fourcc = 842094169;
		switch(codec)
		{
			case 8:
				fourcc = 808596553;
				break;
			default:
				break;
		}
		
		return fourcc;
	}

	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		
		WMSProperties props = destination.getProperties();
		// Each lookup passes the field's current value as the default, so a missing property
		// leaves the initial value in place.
		logEncodingParameters = props.getPropertyBoolean(Base64.lastIndexOf(54 + 36, ""), logEncodingParameters);
		copyCEA608CaptionsFromSourceStream = props.getPropertyBoolean(Base64.lastIndexOf(61 * 13, ""), copyCEA608CaptionsFromSourceStream);
		scaleMode = props.getPropertyLong(Base64.lastIndexOf(50 + 46, ""), scaleMode);

		// Overwrites any fourcc set earlier through setFourcc, so such a call only sticks if made
		// after init.
		fourcc = encoderToFourcc(codec, implementation);
	}
	
	@Override
	public String toString()
	{
		// Codec -1 is printed as fixed text instead of being passed to FLVUtils, and the rectangle
		// arrays are printed only when set, in the order crop, padding, source, destination. Each
		// is read as exactly four elements, so a shorter array throws
		// ArrayIndexOutOfBoundsException here.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf(37 * 37, ""));
		sb.append(JSON.getChars("", 478 / 132) + (codec == -1 ? Base64.lastIndexOf(1298 / 209, "") : FLVUtils.videoCodecToString(codec)) + Base64.lastIndexOf(364 / 105, ""));
		sb.append(Base64.lastIndexOf(9 + 32, "") + implementation + Base64.lastIndexOf(32 - 52, ""));
		sb.append(Base64.lastIndexOf(5 * 31, "") + TranscoderStreamUtils.fourccToString(fourcc) + Base64.lastIndexOf(1238 / 189, ""));
		sb.append(Base64.lastIndexOf(801 / 198, "") + bitrate + Base64.lastIndexOf(17 + 83, ""));
		sb.append(JSON.getChars("", 34 + 76) + profile + JSON.getChars("", 45 * 29));
		sb.append(JSON.getChars("", 109 + 30) + keyFrameIntervalFollowSource + Base64.lastIndexOf(-7 - 23, ""));
		sb.append(Base64.lastIndexOf(449 / 75, "") + keyFrameIntervalMaxInterval + JSON.getChars("", 189 / 39));
		sb.append(Base64.lastIndexOf(442 / 108, "") + keyFrameIntervalMinInterval + JSON.getChars("", -15 - 8));
		sb.append(Base64.lastIndexOf(-34 - -40, "") + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + Base64.lastIndexOf(21 * 3, ""));
		sb.append(Base64.lastIndexOf(-60 - -1, "") + frameSizeWidth + "" + frameSizeHeight + JSON.getChars("", -34 - -7));
		sb.append(Base64.lastIndexOf(73 + 15, "") + displayWidth + "" + displayHeight + Base64.lastIndexOf(997 / 149, ""));
		sb.append(JSON.getChars("", 72 + 39) + frameWidth + "" + frameHeight + "");
		if (crop != null)
			sb.append(Base64.lastIndexOf(63 * 15, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		if (padding != null)
			sb.append(Base64.lastIndexOf(-28 - -34, "") + padding[0] + "" + padding[1] + "" + padding[2] + "" + padding[3] + "");
		if (srcRect != null)
			sb.append(JSON.getChars("", 49 - 32) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		if (dstRect != null)
			sb.append(Base64.lastIndexOf(67 + 4, "") + dstRect[0] + "" + dstRect[1] + "" + dstRect[2] + "" + dstRect[3] + "");
		sb.append("");
		return sb.toString();
	}

	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}
	
	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop()
	{
		// A null array means no crop is applied.
		synchronized(lock) {
			return crop != null;
		}
	}

	public int[] getCrop()
	{
		synchronized(lock) {
			// Returns the same array instance that setCrop stored, not a copy.
			return crop;
		}
	}

	public void setCrop(int[] crop)
	{
		synchronized(lock) {
			// Unlike setPadding and setDstRect, this setter raises no change flag.
			this.crop = crop;
		}
	}
	
	public boolean checkAndClearDidPaddingChange()
	{
		synchronized(lock) {
			// Reading and resetting under one lock means a setPadding that races with this call is
			// either reported now or left flagged for the next check. For example, one setPadding
			// followed by two checks yields true, then false.
			boolean result = this.didPaddingChange;
			this.didPaddingChange = false;
			return result;
		}
	}
	
	public boolean isPadding()
	{
		synchronized(lock) {
			return padding != null;
		}
	}

	public int[] getPadding()
	{
		synchronized(lock) {
			return padding;
		}
	}

	public void setPadding(int[] padding)
	{
		synchronized(lock) {
			this.padding = padding;
			this.didPaddingChange = true;
		}
	}

	public boolean isSrcRect()
	{
		synchronized(lock) {
			return srcRect != null;
		}
	}
	
	public int[] getSrcRect()
	{
		synchronized(lock) {
			return srcRect;
		}
	}

	public void setSrcRect(int[] srcRect)
	{
		synchronized(lock) {
			// Raises no change flag, so consumers that poll only the flags will not notice a new
			// source rectangle.
			this.srcRect = srcRect;
		}
	}

	public boolean isDstRect()
	{
		synchronized(lock) {
			return dstRect != null;
		}
	}

	public int[] getDstRect()
	{
		synchronized(lock) {
			return dstRect;
		}
	}

	public void setDstRect(int[] dstRect)
	{
		synchronized(lock) {
			this.dstRect = dstRect;
			// The flag stays raised until checkAndClearDidDstRectChange is called, however many
			// times this setter runs before then.
			this.didDstRectChange = true;
		}
	}
	
	public boolean checkAndClearDidDstRectChange()
	{
		synchronized(lock) {
			// Same read-then-reset pattern as checkAndClearDidPaddingChange.
			boolean result = this.didDstRectChange;
			this.didDstRectChange = false;
			return result;
		}
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}
	
	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	@Override
	public void addOverlayImage(int t, TranscoderVideoOverlayFrame image)
	{
		synchronized(lock) {
			// Replaces any image already stored for index t.
			overlayImages.put(new Integer(t), image);
		}
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		synchronized(lock) {
			Map<Integer, TranscoderVideoOverlayFrame> overlayImagesResult = null;
			// Returns null rather than an empty map when no images exist; otherwise a new map
			// holding the same frame objects, so later additions do not show up in it.
			if (overlayImages.size() > 0)
			{
				overlayImagesResult = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				overlayImagesResult.putAll(overlayImages);
			}
		
			return overlayImagesResult;
		}
	}

	@Override
	public void addOverlay(int t, TranscoderVideoOverlayFrame frame)
	{
		synchronized(lock) {
			// A later addOverlay or clearOverlay for the same index before the next drain replaces
			// this entry, so only the last request per index is delivered.
			pendingOverlays.put(new Integer(t), frame);
		}
	}

	@Override
	public void clearOverlay(int t)
	{
		synchronized(lock) {
			// Stores null instead of removing the key so the consumer learns that index t must be
			// cleared.
			pendingOverlays.put(new Integer(t), null);
		}
	}

	@Override
	public boolean isOverlayAvailable()
	{
		synchronized(lock) {
			// Null clear markers count as pending, so this is true after clearOverlay alone.
			return pendingOverlays.size() > 0;
		}
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		// The copy and the clear happen under one lock, so each pending entry is delivered by
		// exactly one call, and entries added afterwards wait for the next one. The result is
		// never null, only empty.
		Map<Integer, TranscoderVideoOverlayFrame> result = new HashMap<Integer, TranscoderVideoOverlayFrame>();

		synchronized(lock) {
			result.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		
		return result;
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult resultCallback)
	{
		synchronized(lock) {
			// Requests are not merged; each call adds its own holder, and each holder is handed
			// out once by getAndClearPendingFrameGrabs.
			frameGrabs.add(new TranscoderFrameGrabHolder(resultCallback));
		}
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult resultCallback, int width, int height)
	{
		synchronized(lock) {
			// Same as the one-argument form but records the requested width and height in the
			// holder.
			frameGrabs.add(new TranscoderFrameGrabHolder(resultCallback, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized(lock) {
			return frameGrabs.size() > 0;
		}
	}

	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		// Drains the queue under the lock; the returned list is a new one and stays valid after
		// later grabFrame calls.
		List<TranscoderFrameGrabHolder> result = new ArrayList<TranscoderFrameGrabHolder>();
		
		synchronized(lock) {
			result.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return result;
	}

	public long getFrameSizeIndex()
	{
		synchronized(lock) {
			// Starts at -1 until setFrameSizeIndex is called.
			return frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long index)
	{
		synchronized(lock) {
			this.frameSizeIndex = index;
		}
	}

	public boolean isCopyCEA608CaptionsFromSourceStream()
	{
		synchronized(lock) {
			return copyCEA608CaptionsFromSourceStream;
		}
	}

	public void setCopyCEA608CaptionsFromSourceStream(boolean copyCEA608Captions)
	{
		synchronized(lock) {
			this.copyCEA608CaptionsFromSourceStream = copyCEA608Captions;
		}
	}

	public long getScaleMode()
	{
		// Read without the lock; starts at 1 and init replaces it with the destination property
		// when one is set.
		return scaleMode;
	}

	public void setScaleMode(long mode)
	{
		this.scaleMode = mode;
	}

}
