/*
 * Declares a media reader. It is configured through setProperties, setMediaReaderItem and init,
 * and opened by name and action. It then gives metadata, duration and length, rewinds, seeks, and
 * gets or sets its stream position. Packets are written for playback in normal or fast play, and
 * key frames or zero-length packets can be written as well.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties props);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaStreamType, String basePath, String mediaName);
	public void open(String name, String action);
	public void close();
	public boolean isOpen();
	/**
	 * Declared as a raw List, so this declaration does not fix the element type of the metadata.
	 */
	public List getMetadata();
	public void rewind();
	/**
	 * Seeks to a timecode with an int exactPreSeek setting and reports the outcome as a
	 * PlaylistSeekResult.
	 */
	public PlaylistSeekResult seek(long newTimecode, int exactPreSeek);
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPos);
	public void startPlayback();
	/**
	 * Takes the same stream, packet objects, cursor, write control, results, cid list and
	 * fast-play settings as writePackets, with keyFrameAlwaysPresent in place of
	 * discardBlankAudio.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj packetObj, AMFObj packetObjVideo, AMFObj packetObjAudio, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults streamReaderResults, long[] cidList, FastPlaySettings fastPlaySettings, boolean keyFrameAlwaysPresent);
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj packetObj, AMFObj packetObjVideo, AMFObj packetObjAudio, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults streamReaderResults, long[] cidList, FastPlaySettings fastPlaySettings, boolean discardBlankAudio);
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
	public int sendZeroLengthPacket(int chunkID, int dataType, boolean outBufferAbsTimecode, IMediaStream stream, OutputStream outStream, AMFObj packetObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults streamReaderResults, long[] cidList, boolean sendAbsPacketTC);
	/**
	 * Overload that takes an AMFPacket output list in place of the stream, the OutputStream and
	 * the three AMFObj arguments.
	 */
	public int writePackets(List<AMFPacket> outList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults streamReaderResults, long[] cidList, FastPlaySettings fastPlaySettings);
}
