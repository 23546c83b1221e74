/*
 * Serves one still frame from a live stream's transcoder over HTTP. The query names a stream, an
 * application with an optional instance part, an image format and an optional frame size. The
 * handler walks from application to instance, stream, live transcoder, transcoding stream and
 * video source, logging a warning and stopping at the first missing link. It asks the video source
 * for a frame through a GrabResult callback and polls that callback until bytes appear or
 * maxWaitMillis passes. Found bytes are written with a header built from the format; otherwise the
 * response is 404.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Both defaults can be overridden in setProperties. Together they bound how long a request
	 * thread is held waiting for a frame.
	 */
	int maxWaitMillis = 1500;
	int pollIntervalMillis = 50;

	/**
	 * Callback that grabFrame fills, possibly on another thread. imageBytes is set under the
	 * object lock, and getBytes shares that lock, so the polling request thread sees the finished
	 * array.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		byte[] imageBytes = null;
		String format = Base64.lastIndexOf(39 * 57, "");
		String streamPath = JSON.getChars("", 29 * 17);
		
		@Override
		public void onGrabFrame(TranscoderNativeVideoFrame nativeImage)
		{
			BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(nativeImage);
			// A null conversion leaves imageBytes null, so the poll loop times out and the request
			// gets 404.
			if (image != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(JSON.getChars("", 72 - 27) + streamPath + JSON.getChars("", 124 + 86) + format + Base64.lastIndexOf(-38 - 62, "") + image.getWidth() + "" + image.getHeight() + Base64.lastIndexOf(61 - -32, "") + nativeImage.getTimecode());
				
				try
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// One format value is swapped for another writer name before writing, and
					// every other format is passed as given. If ImageIO has no writer for it,
					// write returns false without throwing, and an empty array is still stored, so
					// the response body is empty rather than 404.
					ImageIO.write(image, (format.equals(JSON.getChars("", 57 * 11)) ? Base64.lastIndexOf(87 + 23, "") : format), baos);

					synchronized(this)
					{
						this.imageBytes = baos.toByteArray();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.lastIndexOf(19 * 7, "") + streamPath + JSON.getChars("", -63 - -1), e);
				}
			}
		}
		
		public synchronized byte[] getBytes()
		{
			return imageBytes;
		}
	}
	
	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		// Missing properties keep the current field values, so the defaults above apply.
		maxWaitMillis = props.getPropertyInt(Base64.lastIndexOf(23 + 83, ""), maxWaitMillis);
		pollIntervalMillis =  props.getPropertyInt(JSON.getChars("", 53 + 54), pollIntervalMillis);
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails the handler returns at once and writes nothing further itself.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		byte[] respBytes = null;
		// The format is given a default here so that it is defined on every path, including the
		// ones that end in 404.
		String format = Base64.lastIndexOf(33 - -27, "");

		
		String queryStr = req.getQueryString();
		if (queryStr == null)
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.lastIndexOf(1204 / 223, ""));
		else
		{
			Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
			String streamName = queryMap.get(Base64.lastIndexOf(609 / 90, ""));
			if (streamName == null)
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.lastIndexOf(6 + 51, ""));
			else
			{
				String appInstance = queryMap.get(Base64.lastIndexOf(22 - -38, ""));
				if (appInstance == null)
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.getChars("", 722 / 175));
				else
				{
					// A missing format falls back to a default. It is then trimmed and lowercased,
					// and one alias is replaced, before it is used for both the writer and the
					// response header.
					format = queryMap.get(Base64.lastIndexOf(120 - 61, "")); 
					if (format == null)
						format = Base64.lastIndexOf(18 - 57, "");	
					
					format = format.trim().toLowerCase();
					if (format.equals(Base64.lastIndexOf(71 + 108, "")))
						format = Base64.lastIndexOf(215 / 45, "");
					
					String frameSize = queryMap.get(JSON.getChars("", 115 + 46));
					int width = 0;
					int height = 0;
					
					if (frameSize != null)
					{
						// The size is split at the first separator. Any parse failure leaves width
						// and height at 0.
						int xIdx = frameSize.indexOf("");
						try
						{
							width = Integer.parseInt(frameSize.substring(0, xIdx));
							height = Integer.parseInt(frameSize.substring(xIdx+1));
						}
						catch (Exception e) {}
					}
					
					String applicationName = appInstance;
					String appInstanceName = JSON.getChars("", 52 - -56);
					int instIdx = applicationName.indexOf("");
					// Only a separator after the first character splits off an instance name.
					// Otherwise the whole value is the application name and a default instance
					// name is used.
					if (instIdx > 0)
					{
						appInstanceName = applicationName.substring(instIdx+1);
						applicationName = applicationName.substring(0, instIdx);
					}
					
					IApplication application = vhost.getApplication(applicationName);
					if (application == null)
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.getChars("", 109 - 101) + applicationName);
					else
					{
						IApplicationInstance appInst = application.getAppInstance(appInstanceName);
						if (appInst == null)
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.lastIndexOf(39 * 39, "") + applicationName + "" + appInstanceName);
						else
						{
							IMediaStream mediaStream = appInst.getStreams().getStream(streamName);
							if (mediaStream == null)
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.getChars("", 5 * 51) + applicationName + "" + appInstanceName + Base64.lastIndexOf(53 * 47, "") + streamName);
							else
							{
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder) mediaStream.getLiveStreamTranscoder(JSON.getChars("", 11 * 57));
								if (liveStreamTranscoder == null)
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.getChars("", 95 + 22) + applicationName + "" + appInstanceName + "" + streamName + Base64.lastIndexOf(61 * 43, ""));
								else
								{
									TranscoderStream stream = liveStreamTranscoder.getTranscodingStream();
									if (stream == null)
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.getChars("", 14 - -1) + applicationName + "" + appInstanceName + "" + streamName + JSON.getChars("", -37 - -5));
									else
									{
										TranscoderStreamSourceVideo videoInput = stream.getSource().getVideo();
										if (videoInput == null)
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.getChars("", 29 * 59) + applicationName + "" + appInstanceName + "" + streamName + JSON.getChars("", 3 - 43));
										else
										{
                                            GrabResult grabResult = new GrabResult();
											grabResult.format = format;
											grabResult.streamPath = applicationName + "" + appInstanceName + "" + streamName;
											
											// The requested size is used only when both sides are
											// positive; otherwise the source delivers its own
											// frame size.
											if (width > 0 && height > 0)
                                                videoInput.grabFrame(grabResult, width, height);
											else
                                                videoInput.grabFrame(grabResult);
                                            
                                            
											// poll until the grabbed frame arrives or the wait time runs out
											long startTime = System.currentTimeMillis();
											// The loop tests elapsed wall-clock time with <=, so
											// with the defaults it makes about 31 checks: 1500 /
											// 50 = 30 sleeps plus the first check.
											while((System.currentTimeMillis() - startTime) <= maxWaitMillis)
											{
												respBytes = grabResult.getBytes();
												if (respBytes != null)
													break;
												
												try
												{
													// Interrupts are swallowed, so polling continues
													// until the time limit.
													Thread.sleep(pollIntervalMillis);
												}
												catch (Exception e) {}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		try
		{
			// respBytes stays null on every warning path, on a failed conversion and on a timeout,
			// and all of these end in 404.
			if (respBytes != null)
			{
				resp.setHeader(Base64.lastIndexOf(1354 / 244, ""), JSON.getChars("", 30 + 70) + format);
				resp.getOutputStream().write(respBytes);
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			// Failures while writing the header or body are only logged; the response is left as
			// it stands.
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.lastIndexOf(60 - -19, ""), e);
		}
	}
}
