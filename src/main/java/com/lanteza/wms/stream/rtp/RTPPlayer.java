/*
 * Feeds an RTSP client's RTP tracks from play, which does nothing without an RTPStream or while
 * that stream is paused. A live source is read from its play packet list, skipping by sequence
 * number what was already looked at and anything before the start point. A VOD source is read
 * ahead from the media reader into a buffer and released at wall clock pace from the play start
 * timecode. Every packet goes through sendPacket to its track's packetizer, and each track used is
 * flushed at the end of the pass. All mutable state is guarded by lock.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.live.NullLivePlayer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays a stream out over RTP to an RTSP client: on each idle pass of the RTPStream it hands the
 * audio and video packets of the live source (from the packets the RTP-Info named on) or of the
 * VOD media reader (in real time from the play start) to the packetizers of the session's tracks.
 */
public class RTPPlayer extends NullLivePlayer
{
	/**
	 * Every method that touches state synchronizes on whichever object this is at that moment;
	 * replacing it while another thread holds the old one leaves the two threads unsynchronized.
	 */
	protected Object lock = new Object();
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;

	/**
	 * Highest live packet sequence already looked at; -1 means the live start point is not chosen
	 * yet, and a reset in play sets it back to -1.
	 */
	protected long lastSeq = -1;
	/**
	 * Sequence numbers the live start should begin at; playLive consumes them once, copying them
	 * to the start fields and setting them back to -1.
	 */
	protected long targetAudioSeq = -1;
	protected long targetVideoSeq = -1;
	/**
	 * Per type, live packets with a lower sequence are skipped; -1 lets every packet of that type
	 * after lastSeq through.
	 */
	protected long startAudioSeq = -1;
	protected long startVideoSeq = -1;

	/**
	 * VOD packets read from the media reader but not sent yet, in the order the reader appended
	 * them.
	 */
	protected List<AMFPacket> vodPackets = new ArrayList<AMFPacket>();
	protected PlaylistCursor vodCursor = new PlaylistCursor();
	protected long[] vodReadStats = new long[8];
	/**
	 * maxTC of the last read; a read to the same or a lower timecode is skipped, and vodHitEnd
	 * stops all further reads until a reset.
	 */
	protected long vodReadTC = -1;
	protected boolean vodHitEnd = false;
	/**
	 * throttleTC is the media timecode that matches wall clock time throttleTime; a throttleTime
	 * of -1 makes playVOD restart pacing at the VOD start timecode.
	 */
	protected long throttleTC = 0;
	protected long throttleTime = -1;

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		this.parent = stream;
		this.streams = streamMap;
	}

	public void setTargetAudioSeq(long seq)
	{
		synchronized (lock)
		{
			this.targetAudioSeq = seq;
		}
	}

	public void setTargetVideoSeq(long seq)
	{
		synchronized (lock)
		{
			this.targetVideoSeq = seq;
		}
	}

	/**
	 * A single stream track, when the RTPStream has one, takes every packet; otherwise type 9 goes
	 * to the video track and any other type to the audio track.
	 */
	protected RTPTrack getTrack(RTPStream rtpStream, int type)
	{
		RTPTrack track = rtpStream.getStreamTrack();
		if (track == null)
			track = type == 9 ? rtpStream.getVideoTrack() : rtpStream.getAudioTrack();
		return track;
	}

	/**
	 * Falls back to 1 when there is no parent, RTPStream, track or packetizer to ask.
	 */
	protected int getNextSequence(int type)
	{
		RTPStream rtpStream = parent == null ? null : parent.getRTPStream();
		RTPTrack track = rtpStream == null ? null : getTrack(rtpStream, type);
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}

	public int getNextVideoSequence()
	{
		return getNextSequence(9);
	}

	public int getNextAudioSequence()
	{
		return getNextSequence(8);
	}

	/**
	 * Restarts the real time pacing of VOD packets at timecode (milliseconds) from now.
	 */
	public void resetVODThrottling(long timecode)
	{
		synchronized (lock)
		{
			this.throttleTC = timecode;
			this.throttleTime = System.currentTimeMillis();
		}
	}

	/**
	 * @return the VOD packets read ahead and not sent yet, after reading the media on to readAheadMS past the last sent timecode
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int readAheadMS)
	{
		synchronized (lock)
		{
			// Reads through the same cursor and buffer that playVOD sends from, so peeked packets
			// are later sent by playVOD. The returned list is a copy. For example, a last VOD time
			// of 40000 with readAheadMS 3000 reads on to 43000.
			IMediaReader mediaReader = rtpStream.getMediaReader();
			if (mediaReader != null)
				readVODPackets(mediaReader, rtpStream.getVODLastTimeTC() + readAheadMS);
			return new ArrayList<AMFPacket>(vodPackets);
		}
	}

	protected void readVODPackets(IMediaReader mediaReader, long maxTC)
	{
		// Nothing to do once the reader has hit the end, or when the media is already read to
		// maxTC.
		if (vodHitEnd || maxTC <= vodReadTC)
			return;
		vodCursor.getWriteControl().setMaxTC(maxTC);
		// Results are reset so that isHitEnd reflects only this read; vodReadTC records maxTC even
		// if fewer packets were there.
		vodCursor.getWriteResults().reset();
		mediaReader.writePackets(vodPackets, vodCursor, vodCursor.getWriteControl(), vodCursor.getWriteResults(), vodReadStats, null);
		vodHitEnd = vodCursor.getWriteResults().isHitEnd();
		vodReadTC = maxTC;
	}

	public int play(OutputStream outStream, AMFObj currentAudio, AMFObj currentVideo, AMFObj currentData, long[] bw)
	{
		RTPStream rtpStream = parent == null ? null : parent.getRTPStream();
		if (rtpStream == null)
			return 0;
		synchronized (lock)
		{
			if (rtpStream.isPaused())
				return 0;
			// On a reset request, live and VOD state go back to the start: the next live pass
			// picks a new start point, and the next VOD pass restarts pacing from a fresh cursor
			// and an empty buffer.
			if (rtpStream.isResetPlayStream())
			{
				rtpStream.setResetPlayStream(false);
				lastSeq = -1;
				vodPackets.clear();
				vodCursor.reset();
				vodReadTC = -1;
				vodHitEnd = false;
				throttleTime = -1;
			}
			// Tracks that received a packet in this pass; only these are flushed, after all
			// packets are handed over.
			Set<RTPTrack> tracks = new HashSet<RTPTrack>();
			int len = 0;
			try
			{
				len = rtpStream.isLive() ? playLive(rtpStream, outStream, tracks) : playVOD(rtpStream, outStream, tracks);
				for (RTPTrack track : tracks)
					len += track.getRTPPacketizer().flushPackets(outStream, parent, track);
			}
			catch (Exception e)
			{
				// The exception is logged, not rethrown; len stays 0 if it came from playLive or
				// playVOD, and keeps the sum so far if it came from a flush.
				WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.play: " + parent.getContextStr(), e);
			}
			return len;
		}
	}

	protected int playLive(RTPStream rtpStream, OutputStream outStream, Set<RTPTrack> tracks)
	{
		IMediaStream source = streams == null ? null : streams.getStream(rtpStream.getStreamName());
		List<AMFPacket> packets = source == null ? null : source.getPlayPackets();
		if (packets == null || packets.isEmpty())
			return 0;
		int len = 0;
		if (lastSeq < 0)
		{
			// start at the packets the RTP-Info named, else at the last key frame
			startAudioSeq = targetAudioSeq;
			startVideoSeq = targetVideoSeq;
			targetAudioSeq = -1;
			targetVideoSeq = -1;
			AMFPacket keyFrame = source.getLastKeyFrame();
			// With no target set, the last key frame starts both types: key frame seq 110 gives
			// 110. With no key frame and a last packet seq of 120 the start is 121, so only later
			// packets go out.
			if (startAudioSeq < 0 && startVideoSeq < 0)
				startVideoSeq = startAudioSeq = keyFrame != null ? keyFrame.getSeq() : packets.get(packets.size() - 1).getSeq() + 1;
			// lastSeq is one below the lower start that is set. For example, an audio target of
			// 105 and a video target of -1 give lastSeq 104, and video is then not filtered by a
			// start at all.
			lastSeq = Math.min(startAudioSeq < 0 ? Long.MAX_VALUE : startAudioSeq, startVideoSeq < 0 ? Long.MAX_VALUE : startVideoSeq) - 1;
			long startTC = keyFrame != null ? keyFrame.getAbsTimecode() : 0;
			// Codec config packets for the key frame's timecode (0 without a key frame) go out
			// before any media packet; sendPacket drops a null config.
			len += sendPacket(rtpStream, outStream, source, source.getAudioCodecConfigPacket(startTC), tracks);
			len += sendPacket(rtpStream, outStream, source, source.getVideoCodecConfigPacket(startTC), tracks);
		}
		for (AMFPacket packet : packets)
		{
			long seq = packet.getSeq();
			if (seq <= lastSeq)
				continue;
			// lastSeq moves on even for packets the start filter skips, so later passes do not
			// look at them again.
			lastSeq = seq;
			if (seq < (packet.getType() == 9 ? startVideoSeq : startAudioSeq))
				continue;
			len += sendPacket(rtpStream, outStream, source, packet, tracks);
		}
		return len;
	}

	protected int playVOD(RTPStream rtpStream, OutputStream outStream, Set<RTPTrack> tracks)
	{
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null)
			return 0;
		// The first VOD pass after creation or a reset pins pacing to the VOD start timecode.
		if (throttleTime < 0)
			resetVODThrottling(rtpStream.getVODStartTimeTC());
		// For example, a start of 30000 and 2500 ms later gives sendTC 32500; while vodReadTC is
		// at or below that, the media is read on to 33500, one second ahead.
		long sendTC = throttleTC + (System.currentTimeMillis() - throttleTime);
		if (vodReadTC <= sendTC)
			readVODPackets(mediaReader, sendTC + 1000);
		long playLen = rtpStream.getVODPlayLen();
		int len = 0;
		while (!vodPackets.isEmpty() && vodPackets.get(0).getAbsTimecode() <= sendTC)
		{
			AMFPacket packet = vodPackets.remove(0);
			// A playLen above 0 caps the absolute timecode; the first packet past it is dropped
			// with the rest of the buffer, and vodHitEnd stops further reads.
			if (playLen > 0 && packet.getAbsTimecode() > playLen)
			{
				vodPackets.clear();
				vodHitEnd = true;
				break;
			}
			// the packetizers look the codec configs up on the stream they are handed
			if (FLVUtils.isAudioCodecConfig(packet))
				parent.addAudioCodecConfigPacket(packet.getAbsTimecode(), packet);
			else if (FLVUtils.isVideoCodecConfig(packet))
				parent.addVideoCodecConfigPacket(packet.getAbsTimecode(), packet);
			len += sendPacket(rtpStream, outStream, parent, packet, tracks);
			// Records the timecode last sent, which peekVODPackets reads ahead from.
			rtpStream.setVODLastTimeTC(packet.getAbsTimecode());
		}
		return len;
	}

	protected int sendPacket(RTPStream rtpStream, OutputStream outStream, IMediaStream srcStream, AMFPacket packet, Set<RTPTrack> tracks)
	{
		// Only audio (8) and video (9) packets are sent; null and any other type give 0.
		if (packet == null || (packet.getType() != 8 && packet.getType() != 9))
			return 0;
		RTPTrack track = getTrack(rtpStream, packet.getType());
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		if (packetizer == null)
			return 0;
		// Remembers the track so play flushes it after the pass.
		tracks.add(track);
		return packetizer.handleAMFPacket(outStream, srcStream, track, packet, packet.getAbsTimecode());
	}
}
