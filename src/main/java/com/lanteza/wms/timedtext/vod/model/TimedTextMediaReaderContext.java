/*
 * Bundles, as public fields set once in the constructor, what a VOD timed text provider needs to
 * read captions for one media file. That covers the media reader and random access reader class,
 * the application instance, the media path parts, the stream and the caption request.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

/**
 * The media reader and media file a VOD timed text provider reads captions for.
 */
public class TimedTextMediaReaderContext implements ITimedTextContext
{
	public IMediaReader mediaReader;
	public String randomAccessReaderClass;
	public IApplicationInstance appInstance;
	/**
	 * basePath, mediaName and mediaExtension together locate the media file whose captions are
	 * read.
	 */
	public String basePath;
	public String mediaName;
	public String mediaExtension;
	public IMediaStream stream;
	/**
	 * The timed text the client asked for, such as the caption languages.
	 */
	public TimedTextRequest captionRequest;

	public TimedTextMediaReaderContext(IMediaReader mediaReader, String randomAccessReaderClass, IApplicationInstance appInstance, String basePath, String mediaName, String mediaExtension, IMediaStream stream, TimedTextRequest captionRequest)
	{
		this.mediaReader = mediaReader;
		this.randomAccessReaderClass = randomAccessReaderClass;
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.stream = stream;
		this.captionRequest = captionRequest;
	}

	/**
	 * Satisfies ITimedTextContext, so this context can be passed wherever a converter expects one.
	 */
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
