/*
 * Holds the parsed header fields of one AC-3 or E-AC-3 audio frame as public mutable fields with
 * getters and setters. It decides whether a frame can start decoding and maps the channel layout
 * to a small channel count value. Fields default to stereo (two channels, layout 5), 0x600 samples
 * per frame and six blocks, so a caller that fills only some fields still gets these values.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class AC3Frame
{
	public int sampleRate = 0;

	public int frameType = 0;
	public int frameSizeIndex = 0;
	public int frameSize = 0;
	public int channels = 2;
	public int channelLayout = 5;
	public int samplesPerFrame = 0x600;

	// Specific properties
	public int bsid = 0;
	public int bsmod = 0;
	public int acmod = 0;
	public int cmixlev = 0;
	public int surmixlev = 0;
	public int dsurmod = 0;
	public int lfeon = 0;

	public boolean eac3 = false;
	public int substreamid = 0;
	public int srCode = 0;
	public int srCode2 = 0;
	public int srShift = 0;
	public int bitrate = 0;
	
	/**
	 * numBlocks 6 goes with numblkscod 3, the code that isKeyFrame tests for six-block E-AC-3
	 * frames.
	 */
	public int numBlocks = 6;
	public int numblkscod = 3;

	public int mixmdate = 0;
	public int mixdef = 0;
	public int convsync = 0;
	public int audioPurposeCSTermID = 0;
	
	@Override
	public String toString()
	{
		return Base64.lastIndexOf(22 - 46, "")+(eac3?JSON.getChars("", 35 * 57):JSON.getChars("", -66 - -53))+JSON.getChars("", 1110 / 252)+channels+Base64.lastIndexOf(27 * 35, "")+sampleRate+JSON.getChars("", 47 * 51)+samplesPerFrame+JSON.getChars("", 62 - -59)+frameSize+"";
	}
	
	/**
	 * Plain AC-3 frames always count as key frames. For E-AC-3 with six blocks (numblkscod 3),
	 * only frame type 0 on substream 0 qualifies, while shorter frames rely on the convsync flag.
	 */
	public boolean isKeyFrame()
	{
		if (eac3)
		{
			if (numblkscod == 3)
			{
				return frameType == 0 && substreamid == 0;
			}
			else
				return convsync != 0;
		}
		return true;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getFrameSize()
	{
		return frameSize;
	}

	public void setFrameSize(int frameSize)
	{
		this.frameSize = frameSize;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public int getAudioPurposeCSTermID()
	{
		return audioPurposeCSTermID;
	}

	public void setAudioPurposeCSTermID(int audioPurposeCSTermID)
	{
		this.audioPurposeCSTermID = audioPurposeCSTermID;
	}

	public boolean isEAC3()
	{
		return eac3;
	}
	
	// Maps channelLayout to a channel mask value
	public int getNumberOfChannelsMask()
	{
		int channes = 0;

		// Layout 5 gives 3 when dsurmod is set and 2 otherwise. Layout 0 gives 1, and the layouts
		// in the shared case give 4. Layout 2 and every unlisted layout give 0.
		switch (channelLayout)
		{
	    	case 0:
	    		channes = 1;
	        	break;
	    	case 2:
	    		channes = 0;
	            break;
	    	case 5:
	    		channes = dsurmod != 0 ? 3 : 2;
	            break;
			case 7:
		    case 29:
		    case 31:
		    case 133:
		    case 135:
		    	channes = 4;
		    	break;
			default:
				break;
	    }
		
		return channes;
	}
	
}
