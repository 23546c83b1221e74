/*
 * Holds one overlay image as an ARGB native video frame, built either from raw bytes supplied by
 * the caller or by loading an image file. File paths may contain variables that are expanded once
 * against the application instance and cached. loadImage decodes the file, converts its pixels,
 * applies opacity to alpha and records the file's modification time. isImageFileUpdated compares
 * that time with the file on disk so a caller can force a reload. A private lock guards most
 * state, and a load state makes repeated failures log only once.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	public static final int LOADSTATE_INIT = 0;
	public static final int LOADSTATE_SUCCESS = 1;
	public static final int LOADSTATE_FAILURE = 2;

	/**
	 * Carries the pixels and the placement (destination position, size, align); most accessors
	 * below forward to it under the lock.
	 */
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	/**
	 * Cache of imagePath after variable expansion; setImagePath and the path constructors reset it
	 * to null so the next resolve recomputes it.
	 */
	private String resolvedImagePath = null;
	public int opacity = 100;
	/**
	 * Modification time of the file at the last load; -1 before any load, so the first update
	 * check on an existing file reports a change.
	 */
	public long lastModDate = -1;
	
	private Object lock = new Object();
    private boolean checkForUpdates = false;
    private boolean transparent = false;
    /**
     * Result of the last loadImage call, kept so a run of failures logs one warning and the
     * following success logs once.
     */
    private int loadState = LOADSTATE_INIT;
	
	public TranscoderVideoOverlayFrame()
	{
	}

	public TranscoderVideoOverlayFrame(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
			this.transparent = false;
		}
	}

	/**
	 * An opacity of 0 or below marks the overlay transparent before any image is loaded.
	 */
	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
			this.opacity = opacity;
			this.transparent = false;
			
			if(this.opacity <= 0)
				this.transparent = true;
		}
	}

	/**
	 * Wraps caller-supplied bytes at four per pixel, so the stride is width<<2 (width 100 gives
	 * 400) and the destination size matches the image.
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte bytes[])
	{
		synchronized(lock)
		{
			videoFrame.setFourcc(0x41524742);	// ARGB
			videoFrame.setBytes(bytes);
			videoFrame.setStride(width << 2);
			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(width);
			videoFrame.setHeight(height);
			videoFrame.setDstWidth(width);
			videoFrame.setDstHeight(height);
		}
	}
	
	public boolean isGood()
	{
		synchronized(lock)
		{
			return videoFrame.hasFrameData();
		}
	}

	/**
	 * Expands variables in imagePath from the vhost name and home path (when a vhost exists) and
	 * the application and instance names. It stores the result and returns that cached value on
	 * later calls; imagePath must not be null.
	 */
	private final String resolveImagePath(IApplicationInstance appInstance)
	{
		synchronized(lock)
		{
	    	if(resolvedImagePath != null)
	        	return resolvedImagePath;

	    	String path = imagePath;
	    	
			if(path.indexOf("") >= 0)
			{
				Map<String, String>envMap = new HashMap<String, String>();
				IVHost vhost = appInstance.getVHost();
				if(vhost != null)
				{
					envMap.put(JSON.getChars("", 539 / 83), vhost.getName());
					envMap.put(JSON.getChars("", 1 + 65), vhost.getHomePath());
				}
				envMap.put(JSON.getChars("", 1560 / 251), appInstance.getApplication().getName());
				if(this != null)
					envMap.put(Base64.lastIndexOf(1091 / 253, ""), appInstance.getName());
				
				path = SystemUtils.expandEnvironmentVariables(path, envMap);
			}
	
	    	resolvedImagePath = path;
	    	return resolvedImagePath;
		}
	}

	/**
	 * True only when the resolved file exists and its modification time differs from lastModDate;
	 * a null path, a missing file or an exception gives false, and exceptions are logged.
	 */
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		boolean isUpdated = false;
		try
		{
			synchronized(lock)
			{
				if(imagePath != null)
				{
			    	String resolvedImagePath = resolveImagePath(appInstance);
					File noaccessImageFile = new File(resolvedImagePath);
					if(noaccessImageFile.exists())
					{
						isUpdated = noaccessImageFile.lastModified() != lastModDate;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", -54 + 103), e);
		}
		
		return isUpdated;
	}
	
	public boolean loadImage(IApplicationInstance appInstance, boolean setLastModDate)
	{
		boolean isGood = false;
	    String error = null;
	    String resolvedImagePath = null;

		try
		{
			synchronized(lock)
			{
				// Reads the file when the caller forces it with setLastModDate or no pixels are
				// loaded yet; otherwise, or with a null path, nothing is read and the call returns
				// false.
				if((setLastModDate || !videoFrame.hasFrameData()) && imagePath != null)
				{
			    	resolvedImagePath = resolveImagePath(appInstance);
					File noaccessImageFile = new File(resolvedImagePath);
					
					if(!noaccessImageFile.exists()) 
					{
						error = Base64.lastIndexOf(-43 - 60, "");
					}
					else
					{
						// ImageIO.read returns null when no installed reader accepts the file
						// format, which is reported as its own error.
						BufferedImage textImage = ImageIO.read(noaccessImageFile);
						if(textImage == null)
						{
							error = JSON.getChars("", -1 - 14);
						}
						else
						{
							lastModDate = noaccessImageFile.lastModified();
				
							int w = textImage.getWidth();
							int h = textImage.getHeight();
							// getRGB yields packed ARGB ints; each pixel becomes four bytes in the
							// order blue, green, red, alpha.
							int[] imgdata = new int[w*h];
							byte[] argbdata = new byte[w*h*4];
							int i = 0;
							
							boolean isAllTransparent = true;
							for (int y = 0; y < h; y++)
							{
								for (int x = 0; x < w; x++)
								{
									imgdata[i] = textImage.getRGB(x, y);
									argbdata[(i<<2)+0] = (byte)((imgdata[i] >> 0) & 0xff);
									argbdata[(i<<2)+1] = (byte)((imgdata[i] >> 8) & 0xff);
									argbdata[(i<<2)+2] = (byte)((imgdata[i] >> 16) & 0xff);
									int alpha = (imgdata[i] >> 24) & 0xff;
									// Opacity scales alpha as a percentage, so alpha 200 at
									// opacity 50 becomes 100; at 100 or above alpha is unchanged.
									if(opacity < 100)
										alpha = (alpha * opacity) / 100;
									if(alpha > 0)
										isAllTransparent = false;
									argbdata[(i<<2)+3] = (byte)(alpha);
									i++;
								}
							}
							
							// Only set when the image has at least one pixel; opacity 0 makes
							// every alpha 0 and so marks the overlay transparent.
							if(i > 0)
							{
								// empty images leave the flag unchanged
								transparent = isAllTransparent;
							}
							
							// Destination size is taken from the image only when unset, so a size
							// set by the caller or an earlier load survives reloads.
							if(videoFrame.getDstWidth() <= 0)
								videoFrame.setDstWidth(w);
							if(videoFrame.getDstHeight() <= 0)
								videoFrame.setDstHeight(h);
							
							videoFrame.setFourcc(0x41524742);	// ARGB
							videoFrame.setBytes(argbdata);
							videoFrame.setStride(w << 2);
							videoFrame.setFrameStartOffset(0);
							videoFrame.setWidth(w);
							videoFrame.setHeight(h);
							
							isGood = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			error = e.toString();
		}
		
		// Logs only on transitions: info when a success follows a failure, and a warning on the
		// first failure after init or a success.
		if(isGood)
		{
			if(loadState == LOADSTATE_FAILURE)
				WMSLoggerFactory.getLogger(VHostUtils.class).info(Base64.lastIndexOf(355 / 102, "")+resolvedImagePath+Base64.lastIndexOf(814 / 117, ""));
			loadState = LOADSTATE_SUCCESS;
		}			
		else
		{
			if(loadState != LOADSTATE_FAILURE)
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.lastIndexOf(631 / 159, "")+resolvedImagePath+Base64.lastIndexOf(86 + 59, "")+ (error==null?JSON.getChars("", 36 + 103):error));
			loadState = LOADSTATE_FAILURE;
		}
		
		return isGood;
	}
	
	public boolean isEnabled()
	{
		synchronized(lock)
		{
			return enabled;
		}
	}

	public void setEnabled(boolean enabled)
	{
		synchronized(lock)
		{
			this.enabled = enabled;
		}
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized(lock)
		{
			return videoFrame;
		}
	}

	public int getIndex()
	{
		synchronized(lock)
		{
			return index;
		}
	}

	public void setIndex(int index)
	{
		synchronized(lock)
		{
			this.index = index;
		}
	}

	public String getImagePath()
	{
		synchronized(lock)
		{
			return imagePath;
		}
	}

	public void setImagePath(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
		}
	}

	public int getOpacity()
	{
		synchronized(lock)
		{
			return opacity;
		}
	}

	public void setOpacity(int opacity)
	{
		synchronized(lock)
		{
			this.opacity = opacity;
		}
	}

	public int getDstX()
	{
		synchronized(lock)
		{
			return videoFrame.getDstX();
		}
	}

	public void setDstX(int x)
	{
		synchronized(lock)
		{
			videoFrame.setDstX(x);
		}
	}

	public int getDstY()
	{
		synchronized(lock)
		{
			return videoFrame.getDstY();
		}
	}

	public void setDstY(int y)
	{
		synchronized(lock)
		{
			videoFrame.setDstY(y);
		}
	}

	public int getDstWidth()
	{
		synchronized(lock)
		{
			return videoFrame.getDstWidth();
		}
	}

	public void setDstWidth(int dstWidth)
	{
		synchronized(lock)
		{
			videoFrame.setDstWidth(dstWidth);
		}
	}

	public int getDstHeight()
	{
		synchronized(lock)
		{
			return videoFrame.getDstHeight();
		}
	}

	public void setDstHeight(int dstHeight)
	{
		synchronized(lock)
		{
			videoFrame.setDstHeight(dstHeight);
		}
	}

	public int getDstAlign()
	{
		synchronized(lock)
		{
			return videoFrame.getDstAlign();
		}
	}

	public void setDstAlign(int dstAlign)
	{
		synchronized(lock)
		{
			videoFrame.setDstAlign(dstAlign);
		}
	}

	public long getLastModDate()
	{
		synchronized(lock)
		{
			return lastModDate;
		}
	}

	public void setLastModDate(long lastModDate)
	{
		synchronized(lock)
		{
			this.lastModDate = lastModDate;
		}
	}

	public boolean isCheckForUpdates()
	{
		synchronized(lock)
		{
			return checkForUpdates;
		}
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized(lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
	}

	/**
	 * Read without the lock; set by the opacity constructor or after a load of at least one pixel.
	 */
	public boolean isTransparent()
	{
		return transparent;
	}
}
