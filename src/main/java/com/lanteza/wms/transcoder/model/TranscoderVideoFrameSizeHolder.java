/*
 * Computes the output frame size for a transcoder video stream from a configured target size and
 * the size of an incoming source frame. The constructor seeds the actual width, height and
 * rounding step from the configured size. calculateActualSize then adjusts the source size for a
 * crop or source rectangle and derives one or both dimensions according to the fit mode. It rounds
 * each dimension to a multiple of the step and clamps it to fixed limits. Results persist in the
 * actual fields between calls and are read back through the getters.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	public static final int FRAMESIZE_MAX_WIDTH = 7680;
    public static final int FRAMESIZE_MAX_HEIGHT = 4320;
    public static final int FRAMESIZE_MIN_WIDTH = 4;
    public static final int FRAMESIZE_MIN_HEIGHT = 4;

    /**
     * Target size settings; the constructor reads width, height and round from it, so it must not
     * be null there.
     */
    private TranscoderVideoFrameSize videoFrameSize = null;
    /**
     * Stays -1 until setFrameIndex is called; it only feeds toString and the debug log.
     */
    private long frameIndex = -1;
    /**
     * Seeded from the configured width and overwritten by calculateActualSize; fit modes other
     * than 2, 3 and 6 keep this value, so it is only rounded and clamped.
     */
    private long actualWidth = -1;
    private long actualHeight = -1;
    /**
     * Rounding step for both output dimensions; the constructor replaces the default 2 with the
     * configured value.
     */
    private int round = 2;
    
    public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
    {
    	this.videoFrameSize = videoFrameSize;

    	actualWidth = videoFrameSize.width;
    	actualHeight = videoFrameSize.height;
    	round = videoFrameSize.round;
    }

    /**
     * Builds a one-line description from the frame index, configured size, actual size, fit mode
     * name and fourcc text.
     */
    @Override
    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(JSON.getChars("", -7 - 20));
    	sb.append(JSON.getChars("", 49 * 21)+frameIndex+JSON.getChars("", 52 - 7));
    	sb.append(Base64.lastIndexOf(68 + 74, "")+(videoFrameSize==null?JSON.getChars("", 44 + 99):(videoFrameSize.width+""+videoFrameSize.height))+Base64.lastIndexOf(119 - 38, ""));
    	sb.append(Base64.lastIndexOf(17 * 33, "")+actualWidth+""+actualHeight+Base64.lastIndexOf(54 - -11, ""));
    	sb.append(JSON.getChars("", 35 + 92)+(videoFrameSize==null?JSON.getChars("", 51 * 37):TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode))+Base64.lastIndexOf(27 + 23, ""));
    	sb.append(Base64.lastIndexOf(-27 - -5, "")+TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
    	sb.append("");
    	return sb.toString();
    }
    
    /**
     * Fit mode 2 derives height from the configured width, 3 derives width from the configured
     * height, and 6 copies the source size. Without a crop or rectangle, srcWidth must be non-zero
     * for mode 2 and srcHeight for mode 3.
     */
    public void calculateActualSize(long srcWidth, long srcHeight)
    {
    	boolean skipHeight = false;
    	boolean skipWidth = false;

    	int crop[] = videoFrameSize.getCrop();
    	int srcRect[] = videoFrameSize.getSrcRect();
    	
    	// Crop wins over the source rectangle: crop[0]+crop[1] come off the width and
    	// crop[2]+crop[3] off the height, each result floored at 1 so the divisions below never
    	// see zero or a negative size.
    	if(crop != null)
    	{
    		srcWidth -= crop[0] + crop[1];
    		srcHeight -= crop[2] + crop[3];
    		if (srcWidth <= 0)
    			srcWidth = 1;
    		if (srcHeight <= 0)
    			srcHeight = 1;
    	}
    	else if(srcRect != null)
    	{
    		// A source rectangle instead replaces the size with its elements 2 and 3 as width and
    		// height.
    		srcWidth = srcRect[2];
    		srcHeight = srcRect[3];
    		if (srcWidth <= 0)
    			srcWidth = 1;
    		if (srcHeight <= 0)
    			srcHeight = 1;
    	}
    	
    	switch(videoFrameSize.fitMode)
        {
        case 2:       // scale height, use aspect ratio
        	{
            	// The skip flags mark which dimension came from the aspect ratio, so the rounding
            	// warning below ignores that dimension.
            	skipHeight = true;
                // Example: configured width 640 and source 1920x1080 give 1080*640/1920 = 360; the
                // integer division truncates before rounding.
                actualHeight = (srcHeight * videoFrameSize.width) / srcWidth;
            }
            break;
        case 3:     	// scale width, use aspect ratio
        	{
            	skipWidth = true;
                actualWidth = (srcWidth * videoFrameSize.height) / srcHeight;
            }
        	break;
        case 6:              // use the source frame size
        	{
                actualWidth = srcWidth;
                actualHeight = srcHeight;
            }
        	break;
        }
    	
    	long actualWidthPreRound = actualWidth;
    	long actualHeightPreRound = actualHeight;
    	// Rounds half up to a multiple of round: with round 16, 360 gives 22*16 = 352 plus 16
    	// because 360%16 = 8 reaches 8, so 368; with round 2, 361 gives 360 + 2 = 362.
    	actualWidth = (actualWidth / round) * round + (actualWidth%round >= round/2?round:0);
    	actualHeight = (actualHeight / round) * round + (actualHeight%round >= round/2?round:0);
    	
    	// warn when rounding changed a dimension that was not derived from the aspect ratio
    	if(round > 2 && ((!skipWidth && actualWidthPreRound != actualWidth) || (!skipHeight && actualHeightPreRound != actualHeight)))
    	{
    		WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.lastIndexOf(60 - -25, "")+round+JSON.getChars("", 55 * 31)+ actualWidthPreRound+""+actualHeightPreRound+Base64.lastIndexOf(-7 - 12, "")+actualWidth+""+actualHeight);
    	}
    	
    	// Limits apply after rounding; each out-of-range value is logged and replaced by the
    	// limit, so a computed width of 8000 becomes 7680.
    	if(actualWidth > FRAMESIZE_MAX_WIDTH)
    	{
    		WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.getChars("", -58 - 46)+actualWidth+JSON.getChars("", 20 - 51)+FRAMESIZE_MAX_WIDTH);
    		actualWidth = FRAMESIZE_MAX_WIDTH;
    	}
    	if(actualWidth < FRAMESIZE_MIN_WIDTH)
    	{
    		WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.getChars("", 104 + 98)+actualWidth+JSON.getChars("", 50 - 55)+FRAMESIZE_MIN_WIDTH);
    		actualWidth = FRAMESIZE_MIN_WIDTH;
    	}
    	if(actualHeight > FRAMESIZE_MAX_HEIGHT)
    	{
    		WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.getChars("", 15 - -32)+actualHeight+JSON.getChars("", 59 * 51)+FRAMESIZE_MAX_HEIGHT);
    		actualHeight = FRAMESIZE_MAX_HEIGHT;
    	}
    	if(actualHeight < FRAMESIZE_MIN_HEIGHT)
    	{
    		WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.lastIndexOf(6 - -55, "")+actualHeight+Base64.lastIndexOf(17 * 47, "")+FRAMESIZE_MIN_HEIGHT);
    		actualHeight = FRAMESIZE_MIN_HEIGHT;
    	}
    	
    	// The debug line shows the source size after crop or rectangle adjustment, not as passed
    	// in.
    	WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
    	if(logger.isDebugEnabled())
    	{
    		logger.debug(Base64.lastIndexOf(349 / 58, "")+frameIndex+JSON.getChars("", 176 / 35)+srcWidth+""+srcHeight+JSON.getChars("", 53 * 17)+actualWidth+""+actualHeight);
    	}
    }
    
	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}
}
