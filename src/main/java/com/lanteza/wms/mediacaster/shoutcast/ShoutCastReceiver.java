/*
 * Pulls an HTTP audio stream from a remote server and republishes it as a live, clientless media
 * stream on the server. `init` creates and publishes the stream and resolves the stream name to a
 * source URL, which queues a `Reconnector` on the virtual host's thread pool to open a session.
 * Bytes from that session reach `onData`, which feeds a `ShoutCastDecoder`; the decoder calls back
 * into `FrameReceiver` for each MP3 or AAC frame and each metadata block. `FrameReceiver` derives
 * timecodes from cumulative sample counts and writes audio and data packets into the stream, and
 * it keeps timed metadata packets so that `MetaDataProvider` can hand the latest title to players
 * that join later. The watchdog detects a stalled stream and forces a reconnect; stream state is
 * guarded by the inherited `lock`, and reconnect bookkeeping by `reconnectLock`.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{

	/**
	 * Logger key for the error messages written from the inner classes and the connection paths.
	 */
	private static final Class receiverClass = ShoutCastReceiver.class;
	
	public static final int DEFAULT_SHOUTCASTMP3GROUPCOUNT = 1;
	public static final int DEFAULT_SHOUTCASTAACGROUPCOUNT = 1;
	
	public static final String DEFAULT_CHARACTERENCODING = "";

	public static final boolean DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK = false;

	/**
	 * Keeps the low 40 bits of the millisecond wall clock when timecodes are seeded from the
	 * system clock: 0xFFFFFFFFFF is 1,099,511,627,775 ms, about 34.8 years, before the value
	 * wraps.
	 */
	public static final long SYSTEMCLOCK_TIMECODEMASK = 0x000000FFFFFFFFFFL;
	
	/**
	 * Called when a player starts. It hands over the stored header metadata and the newest timed
	 * metadata packet at or before the player's start time, so a late joiner still sees the
	 * current title; it also prunes old timed packets.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{	
    	@Override
    	@SuppressWarnings("unchecked")
		public void onStreamStart(List list,long startTimecode)
    	{
			// The header packet is added first so that it reaches the player ahead of any timed
			// metadata; reading it needs no lock because the field is an AtomicReference.
			AMFPacket headerMDP = headerMetaDataPacket.get();
			if (headerMDP != null)
				list.add(headerMDP);
			
			synchronized(lock)
			{
				AMFPacket prevPacket = null;
				long prevTimecode = -1;
	
				// The scan relies on the packets being in ascending absolute-timecode order and
				// stops at the first one newer than the start. Example: packets at 1000, 5000 and
				// 9000 with startTimecode 6000 leave prevPacket at 5000.
				for (AMFPacket packet : metaDataPackets)
				{
					if (startTimecode < packet.getAbsTimecode())
						break;
					prevPacket = packet;
					prevTimecode = prevPacket.getAbsTimecode();
				}
										
				if (prevPacket != null)
				{
					list.add(prevPacket);
					
                    // Pruning runs only when a packet was found. It drops packets from the head
                    // while they are more than 600000 ms older than the start, and it stops at the
                    // packet just handed out. Example: start 700000 and packets at 50000, 90000
                    // and 650000; the first two are removed (650000 and 610000 ms old) and the
                    // loop stops at 650000.
                    Iterator<AMFPacket> it = metaDataPackets.iterator();
                    while (it.hasNext())
                    {
                    	AMFPacket packet = it.next();
                    	long timecode = startTimecode - packet.getAbsTimecode();
						if (packet.getAbsTimecode() == prevTimecode || timecode <= 600000)	// remove packets older than 10 min
						{
                            break;
						}
                        it.remove();
                    }						
				}
			}

    	}
    }

    /**
     * Remembers the format of the last grouped frame; -1 means not yet known. The MP3 grouping
     * path compares it with the current format so that a format change flushes the frames already
     * buffered.
     */
    class PacketInfo
    {
    	// mp3 info
    	
    	int mp3Frequency = -1;
    	int mp3SamplesPerFrame = -1;
    	int mp3Channels = -1;

    	// aac info
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;

		public boolean isSet()
		{
			// Becomes true once either codec's frequency has been recorded, so the first grouped
			// frame never triggers a format-change flush.
			return mp3Frequency != -1 || aacFrequency != -1;
		}

		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
    	{
    		return 	aacFrequency == frequency &&
    				aacSamplesPerFrame == samplesPerFrame &&
    				aacChannels == channels;
    	}
    	
    	public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
    	{
    		return 	mp3Frequency == frequency &&
    				mp3SamplesPerFrame == samplesPerFrame &&
    				mp3Channels == channels;
    	}
    	
    	// MP3 values
    	
    	public int getMP3frequency()
		{
			return mp3Frequency;
		}
		
		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}
		
		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}
		
		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}
		
		public int getMP3channels()
		{
			return mp3Channels;
		}
		
		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}
		
		// AAC values
		
		public int getAACfrequency()
		{
			return aacFrequency;
		}
		
		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}
		
		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}
		
		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}
		
		public int getAACchannels()
		{
			return aacChannels;
		}
		
		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}
    }
    
    /**
     * Gathers several MP3 frames (with their trailers) into one audio packet and writes a single
     * packetHeader in front of the whole group at flush time.
     */
    class PacketBuffer
    {
    	byte[] buffer = null;
    	int bufferedLength = 0;
    	int packetCount = 0;
    	long timecode = 0;
    	int groupCount = 0;
    	
    	/**
    	 * pendingTimecode holds the timecode of the first frame in the current group (-1 while
    	 * empty); lastFlushTimecode is that value from the previous flush and is used to compute
    	 * the next delta.
    	 */
    	long pendingTimecode = -1;
    	long lastFlushTimecode = -1;
    	
		public PacketBuffer(int groupCount)
    	{
    		this.groupCount = groupCount;
    	}
    	
		/**
		 * The first flush writes an absolute timecode of 0; later flushes write the delta between
		 * group start times. Example: groups starting at 0, 78 and 156 ms give 0 (absolute), then
		 * 78 and 78. The counters are reset even when nothing was buffered.
		 */
		public void flush(IMediaStream stream, byte[] packetHeader)
		{
			if (buffer != null && bufferedLength > 0)
			{
				if (lastFlushTimecode < 0)
				{
					stream.setAudioTC(0,true);
				}
				else
				{
					stream.setAudioTC(pendingTimecode - lastFlushTimecode,false);
				}

				lastFlushTimecode = pendingTimecode;

				// Clearing this lets the next setTimecode capture the first frame of the following
				// group.
				pendingTimecode = -1;
				
				int dataLength = packetHeader.length + bufferedLength;
		    	stream.setAudioSize(dataLength);
		    	stream.startAudioPacket();       			
		 		stream.addAudioData(packetHeader, 0, packetHeader.length);       			
	    		stream.addAudioData(buffer, 0, bufferedLength);
			}
			
			bufferedLength = 0;
			packetCount = 0;
		}

		public void setTimecode(long nowTimecode)
		{
			// Only the first frame of a group sets the timecode; later frames in the same group
			// are ignored until flush resets it to -1.
			if (pendingTimecode < 0)
				pendingTimecode = nowTimecode;
		}

		public void setSize(int packetLength)
		{
			// Sized once and never grown: `*` binds tighter than `<<`, so the size is max(length,
			// 512) × groupCount × 2. Example: a 418-byte frame with groupCount 4 gives 418 × 4 × 2
			// = 3344 bytes.
			if (buffer == null)
				buffer = new byte[Math.max(packetLength, 512)* groupCount << 1];
		}
    	
    	public void inc() {
    		packetCount++;
    	}
    	
    	public void add(byte[] bytes, int offset, int length)
    	{
    		// Allocates lazily with the same formula when setSize was not called first; data is
    		// appended at bufferedLength.
    		if (buffer == null)
    			buffer = new byte[Math.max(length, 512)* groupCount << 1];
			System.arraycopy(bytes, offset, buffer, bufferedLength, length);
			bufferedLength += length;
    	}
    }
    
    
	/**
	 * Callback target of the decoder. It turns decoded frames and metadata into stream packets,
	 * and it computes each timecode from the running sample count rather than from arrival time,
	 * so jitter in network delivery does not show up in the timecodes.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
	    /**
	     * `timecode` is the absolute ms of the last frame sent and is shared by the MP3 and AAC
	     * paths; `sampleCounter` counts samples since the last format change or since the first
	     * frame.
	     */
	    long aacTimecodeBase = 0;
	    long sampleCounter = 0;
	    long timecode = 0;
		int frameCount = 0;

	    int mp3Frequency = -1;
	    int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		/**
		 * Timecode at the last MP3 format change; after a change, durations are measured from this
		 * point with a fresh sample count.
		 */
		long mp3TimecodeBase = 0;

		int aacFrequency = -1;
	    int aacSamplesPerFrame = -1;
	    int aacChannels = -1;
        /**
         * AAC counterpart of mp3TimecodeBase: the timecode at which the AAC sample count last
         * restarted.
         */
        long aacTimecodeOffset = 0;

	    PacketInfo packetInfo = new PacketInfo();
	    PacketBuffer packetBuffer = null;
	    
	    /**
	     * Integer division truncates. Because it is applied to the total sample count, the
	     * rounding never builds up: 1152-sample frames at 44100 Hz give 26, 52, ... 208, 235 ms,
	     * so most deltas are 26 and one in a while is 27.
	     */
	    private final long durationMillis(long sampleCount, int sampleRate)
	    {
	    	return (sampleCount * 1000) / (long)sampleRate;
	    }

		/**
		 * Builds an AMF data message (type 18) whose body is the title string followed by a mixed
		 * array holding every map entry. Four specific keys are parsed as integers and stored as
		 * numbers; every other value is stored as a string. Debug logging happens only when that
		 * logger has debug enabled.
		 */
		private final AMFPacket buildMetaDataPacket(Map<String, String> map, String title, int channelId)
		{
			AMFDataList amfList = new AMFDataList();
			AMFDataMixedArray streamMetaData = new AMFDataMixedArray();
			
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger  = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);	
			if (logger != null)
				logger.debug( String.format("%s", (String)Base64.lastIndexOf(43*19, "")) );
		
			Iterator<String> it = map.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next();
				String val = map.get(key);
				if (logger != null)
					logger.debug( String.format("%s%s%s%s", (String)JSON.getChars("", 29*25), key, (String)JSON.getChars("", 16+1),val) );
				if (key.equals(JSON.getChars("", 8 - -36)))
				{
					int iVal = 0;
					// A value that does not parse as an integer is stored as the number 0.
					try {iVal = Integer.parseInt(val);} catch(Exception x) {}
					streamMetaData.put(key, new AMFDataItem((double)iVal));
				}
				else if (key.equals(Base64.lastIndexOf(900/162, "")))
				{
					int iVal = 0;
					try {iVal = Integer.parseInt(val);} catch(Exception x) {}
					streamMetaData.put(key, new AMFDataItem((double)iVal));
				}
				else if (key.equals(Base64.lastIndexOf(238/78, "")))
				{
					int iVal = 0;
					try {iVal = Integer.parseInt(val);} catch(Exception x) {}
					streamMetaData.put(key, new AMFDataItem((double)iVal));
				}
				else if (key.equals(JSON.getChars("", -50-22)))
				{
					int iVal = 0;
					try {iVal =Integer.parseInt(val);	} catch(Exception x) {}
					streamMetaData.put(key, new AMFDataItem((double)iVal));
				}
				else 
				{
					streamMetaData.put(key, new AMFDataItem(val));
				}
			}
			
			amfList.add(new AMFDataItem(title));
			amfList.add(streamMetaData);

			byte[] data = amfList.serialize();
			int len = data.length;

			// RTMP message type 18 is the AMF0 data message; channelId is the stream's source id
			// passed in by the caller.
			AMFPacket amfPacket = new AMFPacket(18, channelId, len);
			amfPacket.addData(data, 0, data.length);

			return amfPacket;
		}
		

		
		@Override
		public void onMetaData(Map<String, String> map)
		{
			// Listeners are notified before the stream is touched; an exception from a listener is
			// logged and does not stop the packet from being written.
			try { notifyMetaDataMetaData(map); }
			catch (Exception x)
			{ 
				WMSLoggerFactory.getLogger(receiverClass).error(String.format(JSON.getChars("", 9*45), (String)Base64.lastIndexOf(545/95, ""), getContextStr(), x.toString()), x );
			}
			
			synchronized(lock)
			{
				// only forward metadata when onMetaData events are enabled
				IMediaStream stream = getStream();
				// Two packets are built from the same map with different titles. The first is
				// timestamped and kept for late joiners through MetaDataProvider; the second is
				// written into the stream now.
				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket prevPacket = null;
	
					// Metadata takes the timecode of the last audio frame sent, which places it in
					// line with the audio at the point it arrived.
					long absTC =  timecode;
					prevPacket = buildMetaDataPacket(map, (String)Base64.lastIndexOf(43*7, ""), stream.getSrc());
					prevPacket.setAbsTimecode(absTC);
	
	    			metaDataPackets.add(prevPacket);
	    			
					AMFPacket amfPacket = buildMetaDataPacket(map, (String)JSON.getChars("", -49-30), stream.getSrc());
					
					AMFDataList amfList = new AMFDataList(amfPacket.getData());
	    			        			
		    		stream.setDataType(18);
		    		// Sent as an absolute timecode because absTC comes straight from the audio
		    		// clock rather than being a delta.
		    		stream.setDataTC(absTC,true);
		    		stream.setDataSize(amfPacket.getSize());
		    		stream.startDataPacket();
		    		stream.addDataData(amfPacket.getData(),0,amfPacket.getSize());
				}
			}
		}

		@Override
		public void onHeaderData(Map<String, String> map)
		{
			// Header data is only stored: it replaces any previous header packet and reaches each
			// player when playback starts, through MetaDataProvider.
			try { notifyMetaDataHeaderData(map); }
			catch (Exception x) 
			{ 
				WMSLoggerFactory.getLogger(receiverClass).error(String.format(Base64.lastIndexOf(721/191, ""), (String)JSON.getChars("", 29 - -21), getContextStr(), x.toString()), x );
			}

			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket prevPacket = buildMetaDataPacket(map, (String)JSON.getChars("", 3+83), stream.getSrc());
					headerMetaDataPacket.set(prevPacket);       
				}
			}
		}
		
		/**
		 * Writes the AAC sequence header, whose timecode is absolute 0. Under the FLV audio tag
		 * layout, 0xAF marks AAC and packet type 0x00 marks the configuration record; the 2-byte
		 * AudioSpecificConfig follows at offset 2.
		 */
		@Override
		public void onCodecConfigAAC(AACFrame frame, byte[] data, long tc)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					stream.setAudioTC(0, true);
					
					int rateIndex = frame.getRateIndex();
					int chanIndex = frame.getChannelIndex();
									
					byte configs[] = new byte[4];
					configs[0] = (byte)0xAF;
					configs[1] = (byte)0x00;
					AACUtils.encodeAACCodecConfig(frame, configs, 2);
		
					stream.setAudioSize(configs.length);
					stream.startAudioPacket();
					stream.addAudioData(configs, 0, configs.length);
				}			
			}
		}
		
		/**
		 * Writes one raw AAC frame (packet type 0x01) and drops the frame's first 7 bytes, the
		 * size of a CRC-less ADTS header. Example: a 371-byte frame produces an audio packet of 2
		 * + 371 − 7 = 366 bytes.
		 */
		@Override
		public void onFrameAAC(AACFrame frame, byte[] data, long byteCount)
		{
			synchronized(lock)
	    	{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int sampleCount = frame.getSampleCount();
					int sampleRate = frame.getSampleRate();
					int channels = frame.getChannels();

					// The first AAC frame records the format and tells listeners about it.
					if (aacFrequency == -1)
					{
						aacFrequency = sampleRate;
						aacChannels = channels;
						aacSamplesPerFrame = sampleCount;
						notifyAACEncodeInfo(sampleRate, channels, sampleCount);
					}
					
					// On a format change the sample count restarts and aacTimecodeOffset is set to
					// the current timecode, so durations count on from the switch. Example: a
					// switch at 90000 ms followed by one 1024-sample frame at 48000 Hz gives 90000
					// + 21 ms.
					if (aacFrequency != sampleRate || aacSamplesPerFrame != sampleCount || aacChannels != channels)
					{
						aacFrequency = sampleRate;
						aacSamplesPerFrame = sampleCount;
						aacChannels = channels;
						notifyAACEncodeInfo(sampleRate, channels, sampleCount);
						aacTimecodeOffset = timecode;
						sampleCounter = 0;
					}

					// absolute timecode on the first frame, delta to the previous frame afterwards
					long timecodeDelta;
		        	// The first frame starts at 0, or at the masked wall clock when system-clock
		        	// mode is on, and sampleCounter is seeded to match. Example: T = 5000 ms at
		        	// 44100 Hz seeds 220500 samples; the next 1024-sample frame gives 221524 →
		        	// 5023 ms, a delta of 23.
		        	if (firstFrame)
					{
		        		long aacTimecode = 0;
		        		
						if (setTimecodesBasedOnSystemClock) {
							aacTimecode = System.currentTimeMillis()&SYSTEMCLOCK_TIMECODEMASK;
						}
			   			sampleCounter = (aacTimecode * aacFrequency)/1000;
		        		timecode = aacTimecode;
		        		timecodeDelta = aacTimecode;
		        	}
		        	else
		        	{
		        		sampleCounter += sampleCount;
		        		long aacTimecode = aacTimecodeOffset + durationMillis(sampleCounter, sampleRate);
		        		timecodeDelta = aacTimecode - timecode;
			   			timecode += timecodeDelta; 
		        	}
	
		        	// The flag marks the first value as absolute; every later value is a delta
		        	// from the previous frame.
		        	stream.setAudioTC(timecodeDelta,firstFrame);
	
					byte inHeader[] = new byte[2];
					inHeader[0] = (byte)0xAF;
					inHeader[1] = (byte)0x01;
					
					int dataLength = (inHeader.length+frame.getSize()) - 7;
					
		        	stream.setAudioSize(dataLength);
		        	stream.startAudioPacket();
		        	stream.addAudioData(inHeader, 0, inHeader.length);
		    		stream.addAudioData(data, (int)byteCount+7, frame.getSize()-7);
		    		
		    		firstFrame = false;
				}
	    	}
		}
		
		@Override
		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] data, byte[] packetHeader, byte[] packetTrailer)
		{
			synchronized (lock) {
				// Unlike the AAC path, MP3 format tracking runs even when no stream is attached,
				// so listener notifications happen without a stream.
				if (mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
				}
		
				// A format change restarts the sample count from the current timecode, in the same
				// way as the AAC path.
				if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
					mp3TimecodeBase = timecode;
					sampleCounter = 0;
				}
	
				IMediaStream stream = getStream();
				if (stream != null)
				{
					// absolute timecode on the first frame, delta to the previous frame afterwards
					long timecodeDelta;
	
					if (firstFrame)
					{
						long mp3Timecode = 0;
						if (setTimecodesBasedOnSystemClock) {
							mp3Timecode = System.currentTimeMillis()&SYSTEMCLOCK_TIMECODEMASK;
						}
			   			sampleCounter = (mp3Timecode * mp3Frequency)/1000;
						timecode = mp3Timecode;
						timecodeDelta = mp3Timecode;
					}
					else
					{
						sampleCounter += samplesPerFrame;
						long mp3Timecode = mp3TimecodeBase + durationMillis(sampleCounter, frequency);
						timecodeDelta = mp3Timecode - timecode;
						timecode += timecodeDelta;
					}
	
					// With grouping on, the timecode written to the stream comes from PacketBuffer
					// (group start times); the per-frame timecodeDelta is used only on the direct
					// path.
					if (mp3GroupCount > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(mp3GroupCount);
	
						// packetInfo still holds the previous frame's format here, so a mismatch
						// means the buffered frames belong to the old format and are written
						// before this frame is added.
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
							packetBuffer.flush(stream,packetHeader);
	
						packetBuffer.setTimecode(timecode);
	
						int packetLength = data.length + packetTrailer.length;
						packetBuffer.setSize(packetLength);
	
						packetBuffer.add(data, 0, data.length);
						packetBuffer.add(packetTrailer, 0, packetTrailer.length);
	
						packetBuffer.inc();
	
						// Example with mp3GroupCount 3: frames 1 and 2 are buffered, and frame 3
						// triggers one packet holding a single header plus all three frames and
						// their trailers.
						if (packetBuffer.packetCount >= mp3GroupCount)
							packetBuffer.flush(stream,packetHeader);
	
						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
	
					}
					else
					{
						// Direct path: one packet per frame, laid out as header, frame data,
						// trailer.
						stream.setAudioTC(timecodeDelta,firstFrame);
	
						stream.setAudioSize(data.length + packetHeader.length + packetTrailer.length);
						stream.startAudioPacket();
						stream.addAudioData(packetHeader, 0, packetHeader.length);
						stream.addAudioData(data, 0, data.length);
						stream.addAudioData(packetTrailer, 0, packetTrailer.length);
					}
	
					firstFrame = false;
				}
			}
		}

		@Override
		public void onTrim()
		{
			// Called by the decoder; the trim is done under lock so that it does not interleave
			// with packet writes.
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}
		}
		
	}
	
	// Retries the connection until it succeeds or reconnecting is no longer wanted
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver mediaCaster = null;
		
		public Reconnector(ShoutCastReceiver mediaCaster)
		{
			this.mediaCaster = mediaCaster;
		}
		
		@Override
		public void run()
		{
			try
			{
				// The decoder and frame receiver state are cleared and stream timecodes are reset,
				// so the next connection starts a fresh timeline.
				resetStream();
				resetStreamTimecodes();
				
				synchronized(lock)
				{
					setStreamRunning(false);
				}
				
				while (true)
				{
					long nowTime = System.currentTimeMillis();
					// The wait before each attempt is at least 100 ms, whatever getReconnectDelay
					// returns.
					int delay = Math.max(getReconnectDelay(nowTime), 100);
					WMSLoggerFactory.getLogger(null).debug((String)Base64.lastIndexOf(53 - -60, "") + delay);
					
					if (delay > 0)
						Thread.sleep(delay);
					
					synchronized(reconnectLock)
					{
						// While the watchdog runs, no attempt is made; the loop waits another
						// delay and checks again.
						if (watchdogRunning)
							continue;
					}
					
					boolean isValid = getMediaCasterStreamItem().isValid();
					long connectTime = System.currentTimeMillis();
					setConnectLastAttempt(connectTime);
					resetStreamTimeout();
					
					synchronized(lock)
					{
						// Stops for good when the URL was cleared (stopStream), reconnecting was
						// turned off, or the stream item is no longer valid, and clears the
						// pending flag so a later scheduleReconnect can start over.
						if (sourceUrl == null || !shouldReconnect || !isValid)
						{
							synchronized(reconnectLock)
							{
								reconnectPending = false;
							}
							return;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(mediaCaster);
						
						IoSession session = connectSession();
						if (session != null)
						{
							setConnectLastSuccess(connectTime);
							// A connected session is registered as current before the pending flag
							// is cleared, so sessionClosed can match it and trigger the next
							// reconnect.
							addSession(session);
							synchronized(reconnectLock)
							{
								reconnectPending = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(mediaCaster);
							return;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(mediaCaster);
					}
				}
			}
			catch (Exception x)
			{
				WMSLoggerFactory.getLogger(receiverClass).error(String.format(Base64.lastIndexOf(-5 - -3, ""), JSON.getChars("", 49*11), getContextStr(), x.toString()), x );
				// Any exception ends this reconnector; clearing the flag lets a later close or
				// reset schedule a new one.
				synchronized(reconnectLock)
				{
					reconnectPending = false;
				}
			}
		}
	}
	
	
	/**
	 * Recreated lazily in onData after each connect, because connectSession sets it to null.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Survives reconnects unless resetStream clears it; clearing it restarts timecodes through the
	 * firstFrame path.
	 */
	private FrameReceiver frameReceiver = null;
	private ShoutCastURL sourceUrl = null;
	/**
	 * Set by doRedirect; when present, connectSession uses it in place of sourceUrl.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	
	private boolean shouldReconnect = false;
	/**
	 * reconnectPending and watchdogRunning are read and written only under reconnectLock; together
	 * they keep the watchdog and the reconnector from acting at the same time.
	 */
	private boolean reconnectPending = false;
	private boolean watchdogRunning = false;
	private Object reconnectLock = new Object();

	private AtomicReference<AMFPacket> headerMetaDataPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Timed metadata packets in ascending timecode order, guarded by lock; MetaDataProvider reads
	 * and prunes them.
	 */
	private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();
	
	private String characterEncoding = Base64.lastIndexOf(181/32, "");
	private int mp3GroupCount = DEFAULT_SHOUTCASTMP3GROUPCOUNT;
	private int aacGroupCount = DEFAULT_SHOUTCASTAACGROUPCOUNT;
	
	/**
	 * Guarded by its own monitor; the notify methods copy it before calling out.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	
	private boolean sendOnMetaDataEvents = true;

	private boolean setTimecodesBasedOnSystemClock = DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK;

	private boolean icyMetaDataEnabled = true;
	
	public ShoutCastReceiver()
	{
		super();
		
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(String.format("%s", (String)Base64.lastIndexOf(61 + 53, "")));		
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.MediaCaster#init(com.lanteza.wms.mediacaster.MediaCasterStreamItem, com.lanteza.wms.mediacaster.MediaCasterItem, com.lanteza.wms.application.IApplicationInstance, java.lang.String, java.lang.String)
	 */
	@Override
	public void init(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		// Settings are applied in this order: the base init, then the stream properties, then the
		// ICY flag. resolveStreamUrl runs last, and JSON alias settings applied there override the
		// property values.
		super.init(streamItem, mediaCasterItem, appInstance, streamName, streamExt);
		
   		ShoutCastStreamContext streamContext = new ShoutCastStreamContext();
   		streamContext.loadSettings(getProperties());	
		applyStreamContext(streamContext);
		
		icyMetaDataEnabled = getProperties().getPropertyBoolean(JSON.getChars("", 79+106), icyMetaDataEnabled);
	    
		MediaStreamMap streams = appInstance.getStreams();
		// The stream is clientless: no player connection owns it, and this caster publishes into
		// it.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterItem.getStreamType());
		
		WMSLoggerFactory.getLogger(null).info((String)null, stream, (String)JSON.getChars("", 15+121), (String)"", 200, null);

		String nameId = mediaCasterItem.idStringToName(streamName);
		
		boolean record = false;
		boolean append = stream.isAppend();
		
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(record);
		stream.setAppend(append);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");

		// Players that start later get their metadata through this provider.
		stream.setMetaDataProvider(new MetaDataProvider());

		streams.notifyPlayPublish(stream);

		stream.startPublishing();
		
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 29*63), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", -2 - -11), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue((String)Base64.lastIndexOf(410/68, ""), appInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info((String)null, stream, (String)JSON.getChars("", 66-21), (String)"", 200, streamName);

		stream.notifyActionPublish(streamName, record, append);

		
		// Must come before resolveStreamUrl, because scheduleReconnect reaches the thread pool
		// through getStream().
		setStream(stream);		
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(String.format("%s%d", JSON.getChars("", 561/178), mp3GroupCount));	

		resolveStreamUrl(nameId);
	}
	
	/**
	 * Each setting's get takes the current value as its default, so a setting that is absent
	 * leaves the field unchanged.
	 */
	private final void applyStreamContext(ShoutCastStreamContext streamContext)
	{
		setCharacterEncoding(streamContext.characterEncoding.get(getCharacterEncoding()));
		mp3GroupCount = streamContext.mp3GroupCount.get(mp3GroupCount);
		aacGroupCount = streamContext.aacGroupCount.get(aacGroupCount);
		setTimecodesBasedOnSystemClock = streamContext.setTimecodesBasedOnSystemClock.get(setTimecodesBasedOnSystemClock);
		
		setStreamTimeout(streamContext.streamTimeout.get(streamTimeout).intValue());
		setReconnectWaitTime(streamContext.reconectWaitTime.get(reconnectWaitTime).intValue());		
	}
	
	/**
	 * Returns the new session, or null when no URL is set or the connect throws. It runs entirely
	 * under lock.
	 */
	private final IoSession connectSession()
	{
		synchronized(lock)
		{
			if (sourceUrl == null)
				return null;
			
			ShoutCastURL url = redirectUrl == null ? sourceUrl : redirectUrl;

			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(String.format("%s%s", JSON.getChars("", 11+75), url.toLogString()));
	
			// Metadata from the previous connection is discarded so that players starting later
			// are not given stale titles.
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();
			
			MediaCasterConnection mediaCasterConnection = ((VHost)getStream().getStreams().getVHost()).getMediaCasterConnection();
			sessionHandler.setICYMetadata(this.icyMetaDataEnabled);
			sessionHandler.setPath(url.getPathWithQuery());
			sessionHandler.setAuthority(url.getAuthority());
			// Forces onData to build a new decoder for the new session, so no partial frame from
			// the old connection is carried over.
			decoder = null;
			
			IoSession connectResult = null;
			int connectTimeout = getMediaCasterDef().getConnectionTimeout();
	
			try
			{
				connectResult = mediaCasterConnection.connect(sessionHandler, url.getIp(), url.getPort(), connectTimeout);
			}
			catch (Exception x)
			{
				WMSLoggerFactory.getLogger(receiverClass).error(String.format(JSON.getChars("", 938/194), JSON.getChars("", 995/191), contextStr, x.toString()), x );
			}
			
			return connectResult;
		}
	}

	/**
	 * Returns null when the string does not parse as a URI or has no host. A missing port becomes
	 * 80 and a missing path becomes empty. Example: a URL with host h, port 8000, path /live and
	 * query a=1 yields those values, with the query set separately.
	 */
	private final ShoutCastURL parseUrl(String urlStr)
	{
		URI uri = null;
		String host = null;
		int port = -1;
		String path = null;
		String query = null;
		String authority = null;
		
		try
		{
			uri = new URI(urlStr);
			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
			
			String authStr = uri.getAuthority();
			if (authStr != null)
			{
				int pos = authStr.indexOf("");
				if (pos >= 0)
					authority = authStr.substring(0, pos);
			}
		}
		catch(Exception ex)
		{
			host = null;
			WMSLoggerFactory.getLogger(receiverClass).error(String.format(JSON.getChars("", 51*11), (String)Base64.lastIndexOf(24-22, ""), contextStr, urlStr, ex.toString()), ex );
		}
		
		if (port == -1)
		{
			port = 80;
		}
		
		if (path == null)
		{
			path = "";
		}
		else if (path.length() == 0)
		{
			path = "";
		}
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(String.format("%s%s%s%s%s%d%s%s", JSON.getChars("", 25*31), urlStr, JSON.getChars("", 275/48), host, (String)Base64.lastIndexOf(93+96, ""), port, (String)Base64.lastIndexOf(9+115, ""), path));

		if (host != null)
		{
			ShoutCastURL url = new ShoutCastURL(host,port,path,authority);
			if (query != null)
				url.setQuery(query);
			return url;
		}
		return null;
	}
	
	/**
	 * The check-and-set under reconnectLock means at most one Reconnector is queued or running at
	 * any time.
	 */
	private final void scheduleReconnect()
	{
		boolean doReconnect = false;
		synchronized(reconnectLock)
		{
			if (!reconnectPending)
			{
				reconnectPending = true;
				doReconnect = true;
			}
		}
		
		if (doReconnect)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));				
	}
	
	/**
	 * Resolves the name through the application's stream alias hook; the result may be JSON
	 * carrying a URI and extra settings. It returns true only when a source URL was parsed, and
	 * only in that case is a reconnect scheduled.
	 */
	private final boolean resolveStreamUrl(String streamName)
	{
		boolean result = false;
		
		synchronized (lock)
		{
			String urlData = streamName;
			
			urlData = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);

			if (urlData != null && urlData.trim().startsWith(""))
			{
				try 
				{
					String jsonStr = urlData;
					JSON json = new JSON(urlData);
					// A JSON alias must yield a URI; settings from the same JSON are applied only
					// when it does.
					urlData = ShoutCastStreamContext.getURI(json);
					if (urlData == null)
	   				{
						WMSLoggerFactory.getLogger(receiverClass).error( String.format(Base64.lastIndexOf(80+46, ""), JSON.getChars("", 507/75), contextStr, jsonStr) );
	   				}
	   				else
	   				{
	   		    		ShoutCastStreamContext streamContext = new ShoutCastStreamContext();
	   		    		streamContext.loadSettings(json);
	   					applyStreamContext(streamContext);
	   				}
				}
				catch (Exception x)
				{
					WMSLoggerFactory.getLogger(receiverClass).error(String.format(Base64.lastIndexOf(55+113, ""), JSON.getChars("", 74-1), contextStr, x.toString()), x );
					urlData = null;
				}
			}
			
			if (urlData != null)
			{
				sourceUrl = parseUrl(urlData);				
				
				if (sourceUrl != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug((String)Base64.lastIndexOf(23*55, "") + sourceUrl.toLogString());
					shouldReconnect = true;
					result = true;
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug((String)Base64.lastIndexOf(340/110, ""));
					shouldReconnect = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn((String)Base64.lastIndexOf(-2 - -54, "") + streamName);
				shouldReconnect = true;
			}
		}
		
		return result;
	}
	
	/**
	 * The URL and shouldReconnect are cleared first, so the sessionClosed caused by
	 * session.close() does not schedule a reconnect, and a running Reconnector exits on its next
	 * check.
	 */
	private final void stopStream()
	{
		synchronized(lock)
    	{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(String.format("%s%s", JSON.getChars("", 19*27), sourceUrl));		

    		sourceUrl = null;
			redirectUrl = null;
			shouldReconnect = false;	
			setStreamRunning(false);
			
	    	IoSession session = this.getLastSession();
	    	if (session != null)
	    	{
	    	    // The session is removed before it is closed, so sessionClosed sees it as not
	    	    // current.
	    	    this.removeSession(session);
	

				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(String.format("%s", JSON.getChars("", 25+119)));
				
	    	    session.close();
	    	}

	    	IMediaStream stream = getStream();
	    	
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				int streamId = getStream().getSrc();
		
				try 
				{
					IApplicationInstance appi = getAppInstance();
					if (appi != null)
					{
						WMSLoggerFactory.putGlobalLogValue((String)Base64.lastIndexOf(25*57, ""), appi.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", -38 - -36), appi.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 106-28), appi.getName());
					}

					WMSLoggerFactory.getLogger(ModuleCore.class).info((String)null, stream, (String)JSON.getChars("", 589/160), (String)"", 200, stream.getName());
					
					// The stream is closed and unpublished; errors are logged and removal from the
					// stream map still happens.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				
				catch (Exception x) 
				{ 
					WMSLoggerFactory.getLogger(receiverClass).error(String.format(JSON.getChars("", 117+106), JSON.getChars("", 20 - -25), contextStr, x.toString()), x );
				}
	
		    	streams.removeStream(streamId);
				setStream(null);
			}		
    	}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.IMediaCasterDataReceiver#onData(org.apache.mina.common.ByteBuffer)
	 */
	@Override
	public void onData(ByteBuffer data)
	{
		synchronized(lock)
		{
			// A new decoder reuses the existing frameReceiver, so timecodes continue across
			// reconnects unless resetStream cleared it.
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			byte bytes[] = null;
			int avail = data.limit();
			try
			{
				// The buffer's backing array is used directly when it has one; otherwise the bytes
				// are copied out. avail is taken from the limit in both cases.
				bytes = data.array();
			}
			catch (Exception x) {}
			
			if (bytes == null)
			{
				bytes = new byte[data.limit()];
				data.get(bytes);
			}
			
			decoder.addData(bytes, 0, avail);
			
			IMediaStream stream = getStream();
			// Received bytes are counted once per call, as one message, in both the stream's and
			// the application's counters.
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(avail, 1);
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				appInstance.getIOPerformanceCounter().incrementMessagesIn(avail, 1);
			}
		}
	}	

	/* (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.IMediaCasterDataReceiver#sessionOpened(org.apache.mina.common.IoSession)
	 */
	@Override
	public void sessionOpened(IoSession session)
	{
	}
	
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			// Only streams that expose timecode control can be reset; for others a warning is
			// logged.
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(JSON.getChars("", 46-62));
				IMediaStreamTimecodeControl tcStream = (IMediaStreamTimecodeControl)stream;
				tcStream.resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(JSON.getChars("", -34+103));
			}
		}
	}

	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		// Clearing the receiver makes the next frame take the firstFrame path; the watchdog
		// markers are reset so it does not see a stall carried over from the old connection.
		frameReceiver = null;
		streamMissingTime = -1;
		streamLastSeq = -1;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.IMediaCasterDataReceiver#sessionClosed(org.apache.mina.common.IoSession)
	 */
	@Override
	public void sessionClosed(IoSession session)
	{
		boolean wasCurrentSession = false;

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(String.format("%s", JSON.getChars("", 29*29)));
		
		synchronized(lock)
		{
			wasCurrentSession = isCurrentSession(session);
			removeSession(session);

			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info((String)Base64.lastIndexOf(19 - -1, "") + wasCurrentSession + (String)Base64.lastIndexOf(47*11, "") + shouldReconnect);

			// Only the close of the current session triggers a reconnect. Closes started by
			// stopStream or resetConnection remove the session first, and those paths decide on
			// reconnecting themselves.
			if (wasCurrentSession && shouldReconnect)
			{
				scheduleReconnect();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.IMediaCasterDataReceiver#shutdown(boolean)
	 */
	@Override
	public void shutdown(boolean shouldShutdownEarly)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(String.format("%s%s", JSON.getChars("", 941/137), sourceUrl));
		stopStream();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.IMediaCasterDataReceiver#registerPlayer(com.lanteza.wms.stream.IMediaStreamPlay)
	 */
	@Override
	public void registerPlayer(IMediaStreamPlay player)
	{
		
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.IMediaCasterDataReceiver#unregisterPlayer(com.lanteza.wms.stream.IMediaStreamPlay)
	 */
	@Override
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void resetConnection()
	{
		synchronized(lock)
		{
			// Closes the current session and, if reconnecting is wanted, schedules a fresh
			// attempt; because the session is removed first, its sessionClosed does not schedule a
			// second one.
			setStreamRunning(false);
			
			IoSession session = this.getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.getChars("", 71-55) + session);			
			if (session != null)
			{
			    this.removeSession(session);
				session.close();
			}
			
			if (shouldReconnect)
			{
				scheduleReconnect();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.MediaCaster#forceReset()
	 */
	@Override
	public void forceReset()
	{
		this.resetConnection();
	}
		
	public void doRedirect(String location)
	{
		synchronized (lock)
		{
			// An unparsable location gives null, which makes the next connect fall back to
			// sourceUrl.
			redirectUrl = parseUrl(location);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(String.format("%s%s", JSON.getChars("", 63*37), redirectUrl));
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.MediaCaster#doWatchdog()
	 */
	@Override
	public boolean doWatchdog()
	{
		// Skipped while a reconnect is pending. The watchdogRunning flag makes Reconnector hold
		// off its attempts until the check ends; the result is always false because
		// doWatchdogInternal returns false on every path.
		synchronized(reconnectLock)
		{
			if (reconnectPending)
				return false;
			watchdogRunning = true;
		}
		
		boolean res = false;
		
		try
		{
    		res = doWatchdogInternal();    			
		}
		catch (Exception x)
		{
			WMSLoggerFactory.getLogger(receiverClass).error(String.format(JSON.getChars("", -1 - -26), JSON.getChars("", 25*41), contextStr, x.toString()), x );
		}
		
		synchronized(reconnectLock)
		{
			watchdogRunning = false;
		}
		
		return res;
	}	
	
	/**
	 * Records a reason code for each check: 1 when timeouts are off, 2 with no session, 4 with no
	 * stream, 100 when healthy, 101 when stalled. A stall is either no play packets or an
	 * unchanged sequence number on the last packet since the previous check.
	 */
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
    	{
    		boolean shouldTimeout = false;
    		boolean streamInvalid = false;
    		long nowTime = System.currentTimeMillis();
    		int streamTimeoutReason;
    		
    		if (streamTimeout <= 0)
    		{
    			streamTimeoutReason = 1;    			
    		}
    		else
    		{
    			synchronized(lock)
    			{
    				IoSession session = this.getLastSession();
    				if (session == null)
    				{
    					streamTimeoutReason = 2;
    				}
    				else
    				{
    		    		IMediaStream stream = getStream();
    					if (stream == null)
    					{
    		    			streamTimeoutReason = 4;    		    				
    					}
    					else
    					{
    						streamTimeoutReason = 100;

    						List<AMFPacket> packets = stream.getPlayPackets();
    						if (packets.size() == 0)
    						{
    			    			streamInvalid = true;
    						}
    						else
    						{
    							AMFPacket lastPacket = packets.get(packets.size()-1);
    							
    							long seq = lastPacket.getSeq();
    							
    							if (seq == streamLastSeq)
    							{
    				    			streamInvalid = true;
    							}
    							else
    							{
    				    			streamLastSeq = seq;	
    							}
    						}
    				    				    			
    		    			if (streamInvalid)
    		    			{
        		    			streamTimeoutReason = 101;    		    				
        		    			
    		        			// The stall timer starts at the first stalled check. Example with
    		        			// streamTimeout 12000: stalls seen at 0, 10000 and 15000 ms time
    		        			// out at 15000, since 15000 > 12000.
    		        			if (streamMissingTime == -1)
    		        			{
    		        				streamMissingTime = nowTime;
    		        			}
    		        			else if ((nowTime - streamMissingTime) > streamTimeout)
    		        			{
    		        				shouldTimeout = true;
    		        			}
    		    			}
    		    			else
    		    			{
    		    				streamMissingTime = -1;
    		    			}
    		    			
    		        		if (shouldTimeout)
    		        		{
    		        			setStreamRunning(false);
    		        			resetStreamTimeout();
    		            		
    		        			// The connection is reset only when resetMediaCaster allows it;
    		        			// otherwise the stream is just marked as not running.
    		        			if (resetMediaCaster())
    		        			{
    		        				setStreamTimeoutLastReset(nowTime);   
    		    	    			    		
	    		        			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(String.format("%s%s%s", (String)Base64.lastIndexOf(-50 - -49, ""), sourceUrl, JSON.getChars("", 32-13)));
	    		        			
    		        				forceReset();
    		        			}
    		        		}
    		        		else if (!streamInvalid)
    		        		{
    		        			// The stream is marked running only when fresh packets were seen
    		        			// on this check.
    		        			setStreamRunning(true);
    		        		}
    					}
    				}
    			}
    		}

    		setStreamTimeoutReason(streamTimeoutReason);
    		setStreamTimeoutLastTime(nowTime);
    	}

		return false;
	}
	
	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}
	
	@Override
	public void addMetaDataListener(IShoutCastMetaDataNotify notify) 
	{
		synchronized(this.metaDataListeners)
		{
			metaDataListeners.add(notify);
		}
	}
	
	@Override
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify notify) 
	{
		synchronized(this.metaDataListeners)
		{
			return metaDataListeners.remove(notify);
		}
	}
	
	public void notifyMetaDataHeaderData(Map<String, String> map)
	{
		// The listener set is copied under its monitor and the listeners are called outside it, so
		// a listener may add or remove listeners during the callback. The encode-info calls from
		// FrameReceiver still run while lock is held.
		List<IShoutCastMetaDataNotify> notifyList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(this.metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}
		
		Iterator<IShoutCastMetaDataNotify> it = notifyList.iterator();
		while(it.hasNext())
		{
			IShoutCastMetaDataNotify notify = it.next();
			notify.onHeaderData(this, map);
		}
	}

	public void notifyMetaDataMetaData(Map<String, String> map)
	{
		List<IShoutCastMetaDataNotify> notifyList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(this.metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}
		
		Iterator<IShoutCastMetaDataNotify> it = notifyList.iterator();
		while(it.hasNext())
		{
			IShoutCastMetaDataNotify notify = it.next();
			notify.onMetaData(this, map);
		}
	}
	
	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> notifyList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(this.metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}
		
		Iterator<IShoutCastMetaDataNotify> it = notifyList.iterator();
		while(it.hasNext())
		{
			IShoutCastMetaDataNotify notify = it.next();
			notify.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}

	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> notifyList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(this.metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}
		
		Iterator<IShoutCastMetaDataNotify> it = notifyList.iterator();
		while(it.hasNext())
		{
			IShoutCastMetaDataNotify notify = it.next();
			notify.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}
    
	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}
	
	/**
	 * Externally added packets are read by MetaDataProvider, whose scan expects ascending absolute
	 * timecodes.
	 */
	public void addPacketToMetaDataPackets(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			metaDataPackets.add(amfPacket);
		}
	}
    
	/**
	 * Replaces the header packet sent to every player at start; null stops sending one.
	 */
	public void setHeaderMetaDataPacket(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			headerMetaDataPacket.set(amfPacket);
		}
	}

	public boolean isSetTimecodesBasedOnSystemClock() 
	{
		return setTimecodesBasedOnSystemClock;
	}

	/**
	 * Affects only the first frame after a reset, where the starting timecode is chosen.
	 */
	public void setSetTimecodesBasedOnSystemClock(boolean setTimecodesBasedOnSystemClock) 
	{
		this.setTimecodesBasedOnSystemClock = setTimecodesBasedOnSystemClock;
	}
}
