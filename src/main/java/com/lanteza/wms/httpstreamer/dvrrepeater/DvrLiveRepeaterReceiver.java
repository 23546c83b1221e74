/*
 * Receives repeater control messages that travel in the video channel of a live stream and applies
 * them to a DVR stream manager on an edge. Video bytes arrive in pieces and are gathered into one
 * buffer whose size is given by availableToRead. When the buffer is full, the message is decoded
 * by DvrRepeaterHolder and dispatched by its repeater type. Audio and data pieces are only counted
 * and never kept. A reset from close sets a flag under lock, so the next video piece drops any
 * partial buffer and rebuilds the live packetizer before dispatching.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> selfClass = DvrLiveRepeaterReceiver.class;

	private boolean debugLogging = false;
	private IMediaStream stream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private boolean needsBufferReset = true;
	private boolean showEncryptionError = true;
	
	/**
	 * Guards needsBufferReset, videoBuffer and videoLevel, which are shared between the video
	 * path, getVideoMissing and internalResetStream.
	 */
	private Object lock = new Object();
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);	
		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		// The default passed is the field's current value, false, so a missing property leaves
		// debug logging off.
		this.debugLogging = appInstance.getDvrProperties().getPropertyBoolean(JSON.getChars("", 9*15), this.debugLogging);

		this.streamName = this.stream.getName();
		String idStr = MediaCasterItem.parseIdString(this.streamName).getName();
		if (idStr.indexOf(JSON.getChars("", 35+52)) >= 0)
		{
			String encodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(idStr);
			if (encodedStreamName != null)
				this.streamName = encodedStreamName;
		}
		else
			this.streamName = idStr;
		
		// Together with streamName, this keys packetizer removal and rebuild and the stream
		// manager lookup.
		this.packetizerName = this.stream.getLiveStreamPacketizer();
		if (this.debugLogging)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.getChars("", 107-52), Base64.lastIndexOf(19*21, ""), getContextStr(), this.streamName, this.packetizerName));
	}

	/**
	 * Builds the prefix used in log lines. Before init sets appInstance, it falls back to a fixed
	 * prefix plus the stream name.
	 */
	public String getContextStr()
	{
		String out;
		if (appInstance != null)
			out = appInstance.getApplication().getName()+""+appInstance.getName()+""+this.streamName;
		else
			out = Base64.lastIndexOf(88+34, "")+this.streamName;
			
		return out;
	}
	
	/**
	 * Only sets the flag. The buffer drop and packetizer rebuild happen on the next addVideoData
	 * call.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(selfClass).info(Base64.lastIndexOf(-2-(-40), "")+getContextStr()+""+this.packetizerName+"");
		synchronized(lock)
		{
			needsBufferReset = true;
		}
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.getChars("", 473/138), JSON.getChars("", 117-116), getContextStr()));
		// The packetizer is removed before the reset flag is set, so any video that arrives
		// afterward creates a fresh packetizer through rebuildPacketizer.
		stream.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerName);
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.getChars("", 255/43), JSON.getChars("", -62-(-63)), getContextStr()));
	}

	/**
	 * Remove and re-fetch happen under the map's packetizer lock, so no other thread sees the gap
	 * between them. Failures are logged and not rethrown, so video handling goes on.
	 */
	private final void rebuildPacketizer()
	{
		MediaStreamMap streams = this.stream.getStreams();
		WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(25*45, ""), Base64.lastIndexOf(624/146, ""), getContextStr(), this.streamName, this.packetizerName));
		try
		{
			synchronized(streams.getLiveStreamPacketizerLock())
			{
				streams.removeLiveStreamPacketizer(this.streamName, this.packetizerName);
				ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
				packetizer.setRepeaterEdge(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(259/44, "") + e.toString());
		}
	}

	/**
	 * Returns the bytes still needed to complete the current message; for example, availableToRead
	 * 100 with audioLevel 40 gives 60.
	 */
	public int getAudioMissing(int availableToRead)
	{
		return availableToRead - super.audioLevel;
	}
	
	public int getDataMissing(int availableToRead)
	{
		return availableToRead - super.dataLevel;
	}

	public int getVideoMissing(int availableToRead)
	{
		synchronized(lock)
		{
			return availableToRead - super.videoLevel;
		}
	}

	/**
	 * Audio is counted only. The level wraps to 0 once it reaches the total: pieces of 60 and 40
	 * against 100 reach 100 and reset.
	 */
	public void addAudioData(byte[] data, int offset, int length, int availableToRead, long ts)
	{
		super.audioLevel += length;
		if (super.audioLevel >= availableToRead)
		{
			super.audioLevel = 0;
		}
	}
	
	public void addDataData(byte[] data, int offset, int length, int availableToRead, long ts)
	{
		super.dataLevel += length;
		if (super.dataLevel >= availableToRead)
		{
			super.dataLevel = 0;
		}
	}

	public void addVideoData(byte[] data, int offset, int length, int availableToRead, long ts)
	{
		byte[] vData = null;
		boolean rebuild = false;
		
		synchronized(lock)
		{
			// The reset flag is consumed once. It drops any partial buffer and defers the rebuild
			// until the lock is released.
			if (this.needsBufferReset)
			{
				rebuild = true;
				this.videoBuffer = null;
				this.needsBufferReset = false;
			}
			
			// allocate buffer if needed
			if (videoBuffer == null)
			{
				// The buffer is sized from the first piece's availableToRead, and later pieces of
				// the same message are expected to report the same total.
				this.videoBuffer = new byte[availableToRead];
				super.videoLevel = 0;
			}
				
			try
			{
				// A failed copy, such as a piece that overruns the buffer, is only logged, and the
				// level below is still advanced.
				System.arraycopy(data, offset, this.videoBuffer, super.videoLevel, length);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(58-18, "")+getContextStr()+""+this.packetizerName+"", e);
			}

			super.videoLevel += length;
			// With a total of 100 and pieces of 30, 30 and 40, the level goes 30, 60, 100. The
			// full buffer then moves to vData and the next piece starts a new buffer.
			if (super.videoLevel >= availableToRead)
			{
				vData = this.videoBuffer;
				super.videoLevel = 0;
				this.videoBuffer = null;
			}
		}
		
		// Runs outside the lock, so packetizer work does not block getVideoMissing or a reset.
		if (rebuild)
			rebuildPacketizer();

		try
		{
			if (vData != null)
			{
				IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(this.appInstance, this.packetizerName, this.streamName, true);
				// Only a DvrStreamManagerBase gets messages; any other result, or null, drops the
				// completed buffer.
				if (streamManager != null && streamManager instanceof DvrStreamManagerBase)
				{
					streamManager.touch(System.currentTimeMillis());

					String encryptionRepeaterSharedSecret = streamManager.getEncryptionRepeaterSharedSecret();
					String encryptionRepeaterURLArgs = streamManager.getApplicationInstance().getProperties().getPropertyStr(Base64.lastIndexOf(542/158, ""), null);
					
					// An encrypted payload with no shared secret is dropped. The error is logged
					// once per receiver, then showEncryptionError silences it.
					if (DvrRepeaterHolder.sniffForEncryption(vData, 0, vData.length) && StringUtils.isEmpty(encryptionRepeaterSharedSecret)) 
					{
						if(showEncryptionError)
						{
							WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.getChars("", -18-34), Base64.lastIndexOf(109-42, ""), getContextStr(), Base64.lastIndexOf(-24-(-50), "")));
							showEncryptionError = false;
						}
					}
					else
					{
						DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.deserialize(vData, 0, vData.length, encryptionRepeaterSharedSecret, encryptionRepeaterURLArgs);
						// A null result means the message could not be decoded and is ignored.
						if (repeaterHolder != null)
						{
							String versionedStreamName = repeaterHolder.getVersionedStreamName();
	
							if (this.debugLogging)
								WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.getChars("", 500/127), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), repeaterHolder));
							MediaStreamMap streams = this.stream.getStreams();
							
							// Type 1 does nothing, and unknown types are logged in the default
							// branch.
							switch (repeaterHolder.getRepeaterType())
							{
								case 1:
									break;
								case 3:
									if (this.debugLogging)
										WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.getChars("", 44-32), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType())));
									streamManager.resetStream();
									break;
								case 4:
									streamManager.initialManifest(versionedStreamName, repeaterHolder.getManifest());
									break;
								case 8:
									streamManager.initialManifestEnd(versionedStreamName);
									break;
								case 9:
									streamManager.initialAttributes(versionedStreamName, repeaterHolder.getDVRWindow());
									break;
								case 5:
									streamManager.addManifestEntries(versionedStreamName, repeaterHolder.getManifestEntries(), repeaterHolder.getOriginRepeaterContext());
									break;
								case 6:
									DvrManifestEntryRangeGroup ranges = repeaterHolder.getEntryRanges();
									if (this.debugLogging)
										WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(27+5, ""), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), ranges));
									streamManager.purgeManifestEntries(versionedStreamName, ranges);
									break;
								case 10:
									if (this.debugLogging)
										WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.getChars("", 40+45), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType())));
									streamManager.removeStreamStore(versionedStreamName);
									break;
								case 7:
									if (this.debugLogging)
										WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(-53-(-61), ""), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), repeaterHolder.getState()));
									streamManager.stateChange(versionedStreamName, repeaterHolder.getState());
									break;
								case 100:
									String msgStr = repeaterHolder.getRepeaterMessage();
									// Type 100 carries text. One value rebuilds the packetizer
									// inline, another records a heartbeat, and any other text is
									// ignored.
									if (msgStr.equals(Base64.lastIndexOf(61*25, "")))
									{
										synchronized(streams.getLiveStreamPacketizerLock())
										{
											streams.removeLiveStreamPacketizer(this.streamName, this.packetizerName);
											ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
											packetizer.setRepeaterEdge(true);
											// the cast fails if the new packetizer is not a DVR stream manager
											IDvrStreamManager packetizerManager = (IDvrStreamManager)packetizer;
										}
									}
									else if (msgStr.equals(JSON.getChars("", 42-(-62))))
									{
										streamManager.addRepeaterHeartBeatItem();
									}
									break;
								default:
									WMSLoggerFactory.getLogger(selfClass).error(JSON.getChars("", 208/67)+repeaterHolder.getRepeaterType()+""+getContextStr()+""+this.packetizerName+"");
									break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure in dispatch is logged here. The buffer has already been released, so the
			// next message starts clean.
			WMSLoggerFactory.getLogger(selfClass).error(JSON.getChars("", 260/59)+getContextStr()+JSON.getChars("", 338/52), e);
		}
	}
}
