/*
 * Reads one media's timed text file. init names the application, stream, base path, media name and
 * extension. Properties and the media reader item can then be set, and the file checked, opened
 * and closed. Its contents come back as a timed text representation.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

public interface ITimedTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void setProperties(WMSProperties properties);

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);

	public boolean exists();

	public void open();

	public void close();

	public boolean isOpen();

	public String getPath();

	public String getMediaExtension();

	public boolean hasValidContents();

	public TimedTextRepresentation getTimedText();
}
