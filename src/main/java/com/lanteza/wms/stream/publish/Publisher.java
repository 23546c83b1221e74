/*
 * Lets server-side code push audio, video and data packets into a stream that has no client
 * connection. A factory method makes an instance and registers it with an application instance
 * while holding the vhost application write lock. publish(name) then lazily creates the stream,
 * configures it and starts publishing, and publish(null) or unpublish stops it. The add, start and
 * Inc methods feed packet bytes under a shared monitor and record the highest timecode overall and
 * the last timecode per track. close removes the stream from the stream map and unregisters the
 * publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.Map;

public class Publisher
{	
	/**
	 * Default extension used when decoding a published name; each publish with a name overwrites
	 * it with the decoded extension, so it carries into later publishes.
	 */
	private String fileExtension = MediaStream.BASE_STREAM_EXT;
    /**
     * Created lazily by createStream and set back to null by close; every media method logs an
     * error and returns while it is null.
     */
    private IMediaStream stream = null;
    private String streamType = Base64.lastIndexOf(986 / 161, "");
    private IApplicationInstance appInstance = null;
	/**
	 * Monitor guarding the stream and timecode state; it is separate from the vhost application
	 * lock used for registration.
	 */
	private Object lock = new Object();
	/**
	 * Largest timecode seen across all three tracks; for example, video at 400 followed by audio
	 * at 380 leaves it at 400.
	 */
	private long maxTimecode = 0;
	/**
	 * A value of -1 means no packet of this kind has been started yet; the same holds for the next
	 * two fields.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean publishDataEvents = true;
	/**
	 * State for assembling one data packet from pieces: startDataData sizes dataBuffer,
	 * addDataDataInc fills it from dataBufferPos, and the completed packet is sent with the codec
	 * id and timecode recorded at the start.
	 */
	private int dataBufferPos = 0;
	private int dataCodecId = 18;
	private long dataTimecode = 0;
	private byte dataBuffer[] = null;

	public static Publisher createInstance(IVHost host, String applicationName)
	{		
		return createInstance(host, applicationName, JSON.getChars("", 246 / 36));		
	}
	
	/**
	 * Looks up the application and its instance while the write lock is held. Returns null if the
	 * application or instance is missing, or if lookup or registration throws; any exception is
	 * logged, not rethrown.
	 */
	public static Publisher createInstance(IVHost host, String applicationName, String appInstanceName)
	{	
		Publisher stream = null;
		IApplication app = null;
		IApplicationInstance appInstance = null;
		
		// Hold the application write lock while registering the publisher
		WMSReadWriteLock lock = host.getApplicationLock();
		lock.writeLock().lock();
	
		try {
			
			app = host.getApplication(applicationName);
			if (app != null)
				appInstance = app.getAppInstance(appInstanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.getChars("", 19 * 3) + applicationName + JSON.getChars("", -48 - 5)); 
			
			if (appInstance != null)
			{
				stream = new Publisher();
				stream.appInstance = appInstance;
				appInstance.addPublisher(stream);
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(JSON.getChars("", 44 + 83),e); 
		} finally {
			// Released in finally so a failing lookup cannot leave the vhost lock held.
			lock.writeLock().unlock();
		}
					
		return stream;
	}
	
	/**
	 * Registers with an application instance the caller already has; returns null if registration
	 * throws.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{		
		Publisher stream = null;

		// Hold the application write lock while registering the publisher
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
	
		try {
			
			if (appInstance != null)
			{
				stream = new Publisher();
				stream.appInstance = appInstance;
				appInstance.addPublisher(stream);
			}	
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(JSON.getChars("", -49 - -31),e); 
		} finally {
			lock.writeLock().unlock();
		}
					
		return stream;
	}
	
	/**
	 * Private, so instances come only from createInstance, which sets appInstance and registers
	 * them.
	 */
	private Publisher()
    {    	
    }

	/**
	 * retrieves the instance of IMediaStream being published. This value may be null if a publisher is initialized but prior to publish() being called.
	 */
	public IMediaStream getStream()
	{
		synchronized (lock)
		{
			// Read under the monitor so the caller sees the reference as publish or close last
			// left it.
			return stream;
		}
    }
    
	/**
	 * getStreamType() - returns the current stream type
	 */
    public String getStreamType()
	{
		return streamType;
	}

	/**
	 * Only affects a stream created after this call, because createStream reads the type once,
	 * when the stream is first made.
	 */
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
    
	/**
	 * The <code>publish</code> method begins the streaming session.
	 * 
	 * @param name Set the name for the stream.
	 * 
	 * <p>Using <code>publish()</code> with a valid name sets up the stream and allows broadcasting to start.</p>
	 * 
	 * <p>If <code>null</code> is used in place of the stream name, the method unpublishes the stream.</p>
	 */
	public void publish(String name)
	{
		publish(name, JSON.getChars("", 57 * 25));
	}
	
	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Clears the stream's timecode tracking only when it implements IMediaStreamTimecodeControl,
	 * so a later publish on the reused stream starts from fresh timecodes; other stream types are
	 * left untouched.
	 */
	private final void resetTimecodeControl()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(JSON.getChars("", 39 - 53));
			IMediaStreamTimecodeControl tcControl = (IMediaStreamTimecodeControl)stream;
			tcControl.resetTimecodes();
		}
	}
	
	/**
	 * @see #publish(String, String)
	 */
	public void unpublish()
	{
		publish(null, null);
	}
	
	/**
	 * Allocates a clientless stream at the map's next index with the current stream type. Does
	 * nothing if a stream already exists, so one stream object is reused across publish and
	 * unpublish cycles until close drops it.
	 */
	public void createStream()
	{
		MediaStreamMap streams = this.appInstance.getStreams();			
		// Create stream
		if (stream == null)
		{
			stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
			stream.setMergeOnMetadata(false);
			stream.setPublisherStream(true);
			WMSLoggerFactory.getLogger(null).info(null, stream, JSON.getChars("", 33 * 35), "", 200, null);
		}
	}
	
	/**
	 * The <code>publish</code> method begins the streaming session.
	 * 
	 * @param name Set the name for the stream.
	 * @param fileMode the publish mode; selects whether the stream is recorded to a file or appended to it.
	 * 
	 * <p>Using <code>publish()</code> with a valid name sets up the stream and allows broadcasting to start.</p>
	 * 
	 * <p>If <code>null</code> is used in place of the stream name, the method unpublishes the stream.</p>
	 */
	public void publish(String name, String fileMode)
	{
		// The whole publish or unpublish sequence runs under the monitor, so media methods cannot
		// interleave with the state changes.
		synchronized (lock)
		{
			String streamName = "";
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(JSON.getChars("", 682 / 102));
				return;
			}
			
			MediaStreamMap streams = appInstance.getStreams();			
			// Runs for both branches, so the unpublish path below also has a stream to act on.
			createStream();
			
			// Unpublish order: close the stream, notify the map, notify listeners, stop
			// publishing, then clear the name from the map. Logging and notifyActionUnPublish then
			// use stream.getName().
			if (name == null)
			{
				// Unpublish
				stream.close();
				
				streams.notifyPlayUnpublish(stream);
			
				// Notify to the listeners
				stream.publish();
			
				// Stop publishing from the stream
				stream.stopPublishing();

				streams.clearStreamName(stream.getName(), stream);
			
				if (stream.isRecord() == true)
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.lastIndexOf(1533 / 239, ""), "", 200, stream.getName());
				
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.lastIndexOf(29 * 25, ""), "", 200, stream.getName());
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());

				// Reset last, after all unpublish notifications, so a later publish on the same
				// stream starts from fresh timecodes.
				resetTimecodeControl();
			}
			else
			{
				String queryStr = "";
				// Splits the requested name into a base name and an extension, with the current
				// fileExtension as the default.
				String[] decodedName = ModuleUtils.decodeStreamExtension(name, fileExtension);
				streamName = decodedName[0];
				fileExtension = decodedName[1];
				
				// When the name contains the marker tested here, the query split below is skipped
				// and the name is kept whole.
				boolean fromLive = streamName.indexOf(Base64.lastIndexOf(486 / 103, ""))>=0?true:false;
				int qIdx = streamName.indexOf("");
				// Otherwise, text after the split index becomes queryStr and the name is cut
				// before it; for example, a split index of 5 in a ten-character name leaves
				// characters 0 to 4 as the name and 6 to 9 as the query.
				if (fromLive == false && qIdx >= 0)
				{
					queryStr = streamName.substring(qIdx+1);
					streamName = streamName.substring(0, qIdx);
				}
				
				boolean record = false;
				// Append starts from the stream's current flag and can only be switched on below,
				// never off; record is true only for either of the first two mode strings.
				boolean append = stream.isAppend();
				
				if (fileMode != null)
				{
					if (fileMode.compareToIgnoreCase(JSON.getChars("", 51 - -4))==0	|| fileMode.compareToIgnoreCase(JSON.getChars("", 24 - 3))==0)
					{
						record = true;
					}
					
					if (fileMode.compareToIgnoreCase(JSON.getChars("", -11 - 9))==0)
					{
						append = true;
					}
				}				
				
				// An existing stream with the same name only produces a warning; publishing
				// continues.
				if (streams.getStream(streamName) != null)
					WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.lastIndexOf(35 * 43, "") + streamName);

				// All stream properties are set before startPublishing and before the
				// notifications that follow it.
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(record);
				stream.setAppend(append);
				stream.setName(streamName);
				stream.setExt(fileExtension);
				stream.setQueryStr(queryStr);
				stream.startPublishing();

				streams.notifyPlayPublish(stream);
				
                stream.notifyActionPublish(streamName, record, append);

				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.getChars("", 19 * 17), "", 200, streamName);
				
				if (record)
				{
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.lastIndexOf(42 + 61, ""), "", 200, streamName);
				}
			}
		}
	}
	
	/**
	 * Convenience overloads use offset 0; this one sends the whole array and the next one sends
	 * the first length bytes.
	 */
	public void addVideoData(byte data[], long timecode)
	{
		addVideoData(data, 0, data.length, timecode);
	}
	
	public void addVideoData(byte data[], int length, long timecode)
	{
		addVideoData(data, 0, length, timecode);
	}
	
	public void addVideoData(byte data[], int offset, int length, long timecode)
	{
		addVideoData(data, offset, length, timecode, null);
	}

	
	/**
	 * Sends one complete video packet: sets its timecode and size, attaches any extra data, starts
	 * the packet and appends the bytes, counting the length toward media-in bytes.
	 */
	public void addVideoData(byte data[], int offset, int length, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(-65 - -48, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(length);
			if (extraData != null)
				stream.addVideoExtraData(extraData);
			stream.startVideoPacket();
			stream.addVideoData(data, offset, length);
			stream.incrementMediaInBytes(length);
			// maxTimecode spans all tracks, while lastVideoTimecode takes this call's value, so an
			// earlier timecode lowers the last value but not the maximum.
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}

	}
	
	public void startVideoData(int length, long timecode)
	{
		startVideoData(length, timecode, null);
	}
	
	/**
	 * Starts a video packet of the declared total length without payload; its bytes follow through
	 * addVideoDataInc, and timecodes are updated here rather than per piece.
	 */
	public void startVideoData(int length, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(43 * 63, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(length);
			if (extraData != null)
				stream.addVideoExtraData(extraData);
			stream.startVideoPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}

	}

	/**
	 * Appends one piece to the packet opened by startVideoData; it changes no timecode or size,
	 * only the byte count.
	 */
	public void addVideoDataInc(byte data[], int offset, int length)
	{	
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.getChars("", 96 + 89));
			return;
		}
		
		synchronized(lock)
		{
			stream.addVideoData(data, offset, length);
			stream.incrementMediaInBytes(length);
		}
	}
	
	public void startAudioData(int length, long timecode)
	{
		startAudioData(length, timecode, null);
	}
	
	/**
	 * Audio counterpart of startVideoData; the pieces follow through addAudioDataInc.
	 */
	public void startAudioData(int length, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(13 * 45, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(length);
			if (extraData != null)
				stream.addAudioExtraData(extraData);
			stream.startAudioPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}
	
	/**
	 * Appends one piece to the audio packet opened by startAudioData.
	 */
	public void addAudioDataInc(byte data[], int offset, int length)
	{	
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.getChars("", 990 / 232));
			return;
		}
		
		synchronized(lock)
		{
			stream.addAudioData(data, offset, length);
			stream.incrementMediaInBytes(length);
		}
	}
	
	public void addAudioData(byte data[], long timecode)
	{
		addAudioData(data, 0, data.length, timecode);
	}

	public void addAudioData(byte data[], int length, long timecode)
	{
		addAudioData(data, 0, length, timecode);
	}
	
	public void addAudioData(byte data[], int offset, int length, long timecode)
	{
		addAudioData(data, offset, length, timecode, null);
	}

	/**
	 * Audio counterpart of the full-packet video method, updating lastAudioTimecode instead.
	 */
	public void addAudioData(byte data[], int offset, int length, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{	
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.getChars("", 1202 / 202));
			return;
		}
		
		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(length);
			if (extraData != null)
				stream.addAudioExtraData(extraData);
			stream.startAudioPacket();
			stream.addAudioData(data, offset, length);
			stream.incrementMediaInBytes(length);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}
	
	public void addDataData(byte data[], long timecode)
	{
		addDataData(data, 0, data.length, timecode);
	}

	public void addDataData(byte data[], int length, long timecode)
	{
		addDataData(data, 0, length, timecode);
	}
	
	/**
	 * Forwards to the MediaStream data callback. Any exception, including a failed cast for
	 * another stream type, is logged and swallowed, so the packet already added to the stream
	 * stands.
	 */
	private final void sendDataToCallback(int dataCodecId, long timecode, byte[] buffer, int pos, int len)
	{
		try {
			((MediaStream)stream).sendDataToCallback(dataCodecId, timecode, buffer, pos, len);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.getChars("", 23 * 35), e);
		}
		
	}
	
	public void addDataData(byte data[], int offset, int length, long timecode)
	{
		addDataData(data, offset, length, timecode, null);
	}

	/**
	 * Sends a whole data packet under codec id 18, then hands the same bytes to the callback if
	 * data events are enabled.
	 */
	public void addDataData(byte data[], int offset, int length, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.getChars("", -18 - 7));
			return;
		}
		
		int codecId = 18;
		synchronized(lock)
		{
			stream.setDataType(codecId);
			stream.setDataTC(timecode, true);
			stream.setDataSize(length);
			if (extraData != null)
				stream.addDataExtraData(extraData);
			stream.startDataPacket();
			stream.addDataData(data, offset, length);
			stream.incrementMediaInBytes(length);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
		
		// The callback runs after the monitor is released, so callback code does not hold the
		// publisher lock.
		if (publishDataEvents)
			sendDataToCallback(codecId, timecode, data, offset, length);
	}
	
	public void startDataData(int length, long timecode)
	{
		startDataData(length, timecode, null);
	}
	
	/**
	 * Opens a data packet and, if data events are enabled, allocates a fresh assembly buffer of
	 * the declared length; any partly filled buffer is discarded.
	 */
	public void startDataData(int length, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(33 + 57, ""));
			return;
		}
		
		int codecId = 18;
		synchronized(lock)
		{
			stream.setDataType(codecId);
			stream.setDataTC(timecode, true);
			stream.setDataSize(length);
			if (extraData != null)
				stream.addDataExtraData(extraData);
			stream.startDataPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
		
		if (publishDataEvents)
		{
			dataBufferPos = 0;
			dataCodecId = codecId;
			dataTimecode = timecode;
			// For example, a length of 100 gives a 100-byte buffer; pieces of 60 and 40 fill it,
			// and the second piece triggers the callback.
			dataBuffer = new byte[length];
		}
	}


	public void addDataDataInc(byte data[], int offset, int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.getChars("", 15 * 37));
			return;
		}
		
		synchronized(lock)
		{
			stream.addDataData(data, offset, length);
			stream.incrementMediaInBytes(length);
		}
		
		if (publishDataEvents)
		{
			// With no buffer, or a piece that would overrun it, the bytes still reach the stream
			// but are left out of assembly, and the position is unchanged; for example, position
			// 60 plus length 50 exceeds 100, so that piece is skipped.
			if (dataBuffer == null || (dataBufferPos+length) > dataBuffer.length)
				return;
			
			// Collect the packet pieces and hand the full packet to the callback once complete
		    System.arraycopy(data, offset, dataBuffer, dataBufferPos, length);
		    dataBufferPos += length;
		    // Once the buffer is full, the whole packet goes out with the codec id and timecode
		    // from startDataData, and the buffer is cleared, so later pieces are ignored until the
		    // next start.
		    if (dataBufferPos >= dataBuffer.length)
		    {
				sendDataToCallback(dataCodecId, dataTimecode, dataBuffer, 0, dataBuffer.length);
				dataBufferPos = 0;
				dataBuffer = null;
		    }
		}
	}

	/**
	 * Flushes under the monitor; does nothing when no stream exists.
	 */
	public void flush()
	{
		synchronized(lock)
		{
			if (stream != null)
				stream.flush();
		}
	}
	/**
	 * Removes the stream from the map by its source and drops the reference, then unregisters the
	 * publisher under the vhost write lock. The monitor is released before the vhost lock is
	 * taken, so the two are never held together.
	 */
	public void close()
	{
		synchronized(lock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					appInstance.getStreams().removeStream(stream.getSrc());
				}
				
				stream = null;
			}
		}
		
		// Hold the application write lock while unregistering the publisher
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		
		try {	
			appInstance.removePublisher(this);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(-28 - 56, ""),e); 
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Timecode getters read under the monitor; the per-track values stay -1 until the first packet
	 * of that kind.
	 */
	public long getMaxTimecode()
	{
		synchronized(lock)
		{
			return maxTimecode;
		}
	}
	
	public long getLastAudioTimecode()
	{
		synchronized(lock)
		{
			return lastAudioTimecode;
		}
	}
	
	public long getLastVideoTimecode()
	{
		synchronized(lock)
		{
			return lastVideoTimecode;
		}
	}
	
	public long getLastDataTimecode()
	{
		synchronized(lock)
		{
			return lastDataTimecode;
		}
	}
	
	public boolean isPublishDataEvents()
	{
		return publishDataEvents;
	}

	/**
	 * Checked at each data call, so turning it off mid-packet stops assembly, and no callback is
	 * sent for that packet.
	 */
	public void setPublishDataEvents(boolean publishDataEvents)
	{
		this.publishDataEvents = publishDataEvents;
	}
}
