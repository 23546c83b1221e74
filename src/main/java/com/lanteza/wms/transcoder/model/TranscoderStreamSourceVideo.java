/*
 * Video side of a transcoder source: keeps decoding settings such as the fourcc, GPU id,
 * deinterlace flags and a name-to-value parameter map, and queues work for the video pipeline.
 * Overlays, overlay images, frame grab requests and per-frame info keyed by timestamp are all
 * guarded by one lock. Producers can therefore add entries while the pipeline drains them with the
 * getAndClear methods. Parameters should be added before init, since init reads the parameter map
 * to settle the double-rate deinterlace flag.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	private int fourcc;
	private int gpuId;
	private Map<String, String> encodingParameters;
	private boolean logDecodingParameters;
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages;
	private Map<Integer, TranscoderVideoOverlayFrame> overlays;
	private Object lock;
	private List<TranscoderFrameGrabHolder> frameGrabs;
	private boolean deinterlace;
	private boolean deinterlaceDoubleRate;
	
	/**
	 * Frame info lives in a map for lookup by timestamp, plus a list that records insertion order
	 * for trimming.
	 */
	private Map<Long, TranscoderVideoFrameInfo> frameInfoByTimestamp= new HashMap<Long, TranscoderVideoFrameInfo>();
	private List<Long> frameInfoTimestamps = new ArrayList<Long>();
	/**
	 * The upper bound that trimFrameInfo enforces; putFrameInfo never trims, so the store grows
	 * until trimFrameInfo is called.
	 */
	private int frameInfoCount = 100;			
	
	public void putFrameInfo(long timeCode, TranscoderVideoFrameInfo phases)
	{
		Long tCode = new Long(timeCode);
		synchronized(lock)
		{
			frameInfoByTimestamp.put(new Long(timeCode),phases);
			// A repeated timestamp replaces the map value but adds a second list entry, so
			// trimming the older entry also removes the newer info.
			frameInfoTimestamps.add(tCode);
		}
	}
	
	public TranscoderVideoFrameInfo getFrameInfo(long timestamp)
	{
		TranscoderVideoFrameInfo ret = null;
		synchronized(lock)
		{
			ret = frameInfoByTimestamp.get(new Long(timestamp));
		}
		return ret;
	}
	
	public void trimFrameInfo()
	{
		synchronized(lock)
		{		
			// Removes the oldest first; e.g. with 103 recorded timestamps and a count of 100, the
			// first 3 are dropped from both structures.
			while (frameInfoTimestamps.size() > frameInfoCount)
			{
				Long tCode = frameInfoTimestamps.remove(0);
				frameInfoByTimestamp.remove(tCode);
			}
		}
	}
	
	public int getFrameInfoCount()
	{
		return frameInfoCount;
	}
	
	public void setFrameInfoCount(int frameInfoCount)
	{
		this.frameInfoCount = frameInfoCount;
	}
	
	public TranscoderStreamSourceVideo()
	{
		fourcc = 842094169;
		// -1 is the GPU id until setGPUID is called.
		gpuId = -1;
		encodingParameters = new HashMap<String, String>();
		logDecodingParameters = false;
		overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		lock = new Object();
		frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		deinterlace=false;
		deinterlaceDoubleRate=false;
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		super.init(liveStreamTranscoder, transcoderStream);

		WMSProperties properties = transcoderStream.getSource().getProperties();

		// A default entry is added only when neither of the two checked keys is present, so a
		// caller-supplied value is never overwritten.
		if (!encodingParameters.containsKey(JSON.getChars("", -50 - -2)) && !encodingParameters.containsKey(Base64.lastIndexOf(101 - 35, "")))
			encodingParameters.put(JSON.getChars("", -64 - -30), deinterlace?"":"");

		// The first of the two keys that has a value is used. A positive number turns double-rate
		// deinterlacing on, 0 turns it off, and a missing, negative or unparsable value leaves the
		// field as it was; e.g. "2" gives true, "0" gives false and "x" leaves it unchanged.
		long dir = -1;
		String paramValue = null;
		if (paramValue == null)
			paramValue = encodingParameters.get(JSON.getChars("", 559 / 105));
		if (paramValue == null)
			paramValue = encodingParameters.get(Base64.lastIndexOf(-34 - 35, ""));
		if (paramValue != null)
		{
			try { dir = Long.parseLong(paramValue); } catch (Exception e) { dir = -1; }
		}
		if (dir >= 0)
			deinterlaceDoubleRate = (dir > 0);
		
		// The properties value wins when present; otherwise the current flag is kept.
		logDecodingParameters = properties.getPropertyBoolean(JSON.getChars("", 1149 / 193), logDecodingParameters);
	}
	
	public void addEncodingParameter(String paramName, String paramValue)
	{
		encodingParameters.put(paramName, paramValue);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		// Returns the live map itself, so changes made by the caller affect what init reads.
		return encodingParameters;
	}
	
	public int getFourcc()
	{
		return fourcc;
	}
	
	public void setFourcc(int fourCC)
	{
		this.fourcc = fourCC;
	}
	
	public int getGPUID()
	{
		return gpuId;
	}
	
	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}

	public void addOverlayImage(int overlayId, TranscoderVideoOverlayFrame image)
	{
		synchronized(lock)
		{
			overlayImages.put(new Integer(overlayId), image);
		}
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> overlayImages2 = null;
		synchronized(lock)
		{
			// Returns null rather than an empty map when no images are registered, and otherwise a
			// copy taken under the lock.
			if (overlayImages.size() > 0)
			{
				overlayImages2 = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				overlayImages2.putAll(this.overlayImages);
			}
		}
		return overlayImages2;
	}

	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame overlay)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(overlayId), overlay);
		}
	}

	public void clearOverlay(int overlayId)
	{
		synchronized(lock)
		{
			// A cleared overlay stays in the map as a null value, so it still counts for
			// isOverlayAvailable and is delivered as null by getAndClearPendingOverlays.
			overlays.put(new Integer(overlayId), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = overlays.size() > 0;
		}
		return ret;
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> overlayCopy = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			// Copying and clearing under one lock hands each pending overlay to exactly one
			// caller; entries added afterward wait for the next call.
			overlayCopy.putAll(overlays);
			overlays.clear();
		}
		return overlayCopy;
	}

	public void grabFrame(ITranscoderFrameGrabResult result)
	{
		synchronized(lock) 
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(result));
		}
	}

	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height)
	{
		synchronized(lock) 
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(result, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return frameGrabs.size() > 0;
		}
	}

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> frameGrabsCopy = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			// The same swap as for overlays: each queued grab request is returned once, in the
			// order it was added.
			frameGrabsCopy.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return frameGrabsCopy;
	}
	
	public boolean isDeinterlace() 
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace) 
	{
		this.deinterlace = deinterlace;
	}

	public boolean isDeinterlaceDoubleRate() 
	{
		return deinterlaceDoubleRate;
	}

	public void setDeinterlaceDoubleRate(boolean deinterlaceDoubleRate)
	{
		this.deinterlaceDoubleRate = deinterlaceDoubleRate;
	}
}
