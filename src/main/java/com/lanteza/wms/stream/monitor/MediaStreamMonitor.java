/*
 * Watches a media stream's buffered play packets and sorts its health into one of the MONITORSTATE
 * codes. Each monitor() call scans only packets whose sequence numbers are newer than the last one
 * seen. It checks per-type timecode jumps and audio/video drift, then applies start-up, stall and
 * per-track timeouts measured against wall-clock time. The result is read through
 * getHealthState(), thresholds are changed through the synchronized setters, and reset() returns
 * everything to the not-started state. The scan and state decision share one lock object with the
 * accessors and reset(), and getLock() exposes that lock to callers.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * When true, each monitor() pass logs a summary line at info level; init() turns it on if the
	 * class logger has debug enabled, and nothing in this class turns it off again.
	 */
	public boolean debugLog = false;

	/**
	 * Health codes stored in healthState: 0 is healthy, 1 is the initial and post-reset value, and
	 * 2 through 14 are faults; healthStateToName() maps each code to a display name.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;

	/**
	 * Guards the packet scan and state decision in monitor(), reset(), getHealthState() and every
	 * configuration and counter accessor.
	 */
	protected Object lock = new Object();

	protected IMediaStream stream = null;
	protected int healthState = MONITORSTATE_NOTSTARTED;

	/**
	 * Sequence number of the newest packet already examined, or -1 when none; monitor() uses it to
	 * skip packets handled in earlier passes.
	 */
	protected long lastSeq = -1;
	/**
	 * TC fields hold the last absolute timecode seen per packet type, and RT fields the wall-clock
	 * time of the monitor pass that saw it, not the packet's arrival time; -1 means none yet.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	/**
	 * Wall-clock time of the last pass that found at least one new packet of any type; the stream
	 * stall timeout is measured from it.
	 */
	protected long lastNewPacketsRT = -1;

	/**
	 * Wall-clock times of the first and latest monitor() call; firstMonitorTC is the base for
	 * every start-up timeout.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	/**
	 * Set as soon as a pass finds any buffered packets and kept until reset(); once true the
	 * stream start-up timeout no longer applies.
	 */
	protected boolean isStreamStarted = false;

	/**
	 * Running totals, one per offending packet; they only grow until reset() clears them, and they
	 * count even when the matching Enable flag is off.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;

	/**
	 * Milliseconds, compared against differences of currentTimeMillis; a value of zero or less
	 * disables that timeout.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	
	/**
	 * Per-track timeouts; all are disabled by default because every check requires a value above
	 * zero.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * Each Enable flag only decides whether a violation changes healthState, since deltas are
	 * measured and counted regardless. Pos is the largest allowed forward step between consecutive
	 * timecodes of one type and Neg the most negative allowed step, so with these defaults a step
	 * from 1000 to 4500 (+3500) or to 400 (-600) is out of tolerance.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	
	/**
	 * Largest allowed absolute gap between the latest video and latest audio timecodes.
	 */
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;

	public MediaStreamMonitor()
	{
	}

	/**
	 * Binds the stream whose play packets are scanned and switches on the debug summary when the
	 * class logger is at debug level.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;

		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;		
	}
	
	/**
	 * Returns the object guarding the monitor state, so a caller holding it blocks monitor(),
	 * reset() and the accessors until it is released.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Drops the stream; later passes then find no packets, so a stream that had started reaches
	 * the stream timeout once that period passes without new packets.
	 */
	public void close()
	{
		this.stream = null;
	}

	/**
	 * Forgets the last sequence and per-type timecodes, so the next pass rescans the whole buffer
	 * and does not compare timecodes across a gap; counters and health state are left unchanged.
	 */
	private final void resetTimecodes()
	{
		this.lastSeq = -1;
		this.lastVideoTC = -1;
		this.lastAudioTC = -1;
		this.lastDataTC = -1;
		this.lastVideoRT = -1;
		this.lastAudioRT = -1;
		this.lastDataRT = -1;
		this.lastNewPacketsRT = -1;
	}
	
	/**
	 * Returns to the not-started state and clears counters and timecodes; because firstMonitorTC
	 * is cleared, the next monitor() call restarts every start-up timeout from its own time.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(JSON.getChars("Naaof[}xnm`C`~xf|f;drk|n@", 138 / 36) + getStreamContext() + "]");
		synchronized(lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			resetTimecodes();
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}
	
	/**
	 * Context text used in log lines, with a fixed fallback when no stream is bound.
	 */
	private final String getStreamContext()
	{
		return  stream==null?JSON.getChars("z~z||c{", 59*61):stream.getContextStr();
	}

	/**
	 * One monitoring pass: scan the packets that are new since the previous pass, then pick the
	 * state; monitorat, the gap since the previous pass (0 on the first call), only feeds the
	 * debug line.
	 */
	public void monitor()
	{
        long tcnow = System.currentTimeMillis();
		long monitorat = 0;
		if (lastMonitorTC > 0)
			monitorat = tcnow - lastMonitorTC;

		lastMonitorTC = tcnow;
		
		// Set only on the first pass after construction or reset(), so start-up timeouts count
		// from here.
		if (firstMonitorTC < 0)
			firstMonitorTC = tcnow;

		// First and last sequence numbers handled in this pass, reported only in the debug line.
		long firstSeq = -1;
		long lastCSeq = -1;
		try
		{
			boolean foundPackets = false;
			boolean hasNewPackets = false;
	
			boolean videoTCPosOutOfTolerance = false;
			boolean audioTCPosOutOfTolerance = false;
			boolean dataTCPosOutOfTolerance = false;
			boolean videoTCNegOutOfTolerance = false;
			boolean audioTCNegOutOfTolerance = false;
			boolean dataTCNegOutOfTolerance = false;
			boolean avSyncOutOfTolerance = false;
	
			int numPackets = 0;
			int audioPackets = 0;
			int videoPackets = 0;
			int dataPackets = 0;
	
			long audioTCDelta = 0;
			long videoTCDelta = 0;
			long dataTCDelta = 0;
			
			// Scan and state decision run under the lock so setters and reset() cannot change
			// thresholds or state halfway through a pass.
			synchronized(lock)
			{
				if 	(stream != null)
				{
					List<AMFPacket> amfPackets = stream.getPlayPackets();
					
					if (amfPackets != null)
					{
						int psize = amfPackets.size();
						int startpos = 0;
						
						if (psize > 0)
						{
							foundPackets = true;
							
							// The newest packet's sequence tells how many entries are new:
							// startpos = psize - (newestSeq - lastSeq). With 10 buffered packets,
							// newest seq 105 and lastSeq 100, startpos is 5 and indices 5..9 are
							// scanned; if the newest seq equals lastSeq, startpos is 10 and
							// nothing is scanned. This relies on sequence numbers growing by one
							// per packet.
							AMFPacket apkt = amfPackets.get(psize-1);
							if (lastSeq < 0)
								startpos = 0;
							else
							{
								startpos = (int)(psize-(apkt.getSeq() - lastSeq));
							}
				
							// Example: newest seq 120 with lastSeq 100 and only 10 buffered gives
							// 10 - 20 = -10; timecodes are forgotten so no delta is measured
							// across the missing packets.
							if (startpos < 0)
							{
								// more packets arrived than are buffered: start over
								resetTimecodes();
								startpos = 0;
							}
				
							for(int i=startpos;i<psize;i++)
							{
								apkt = amfPackets.get(i);
								// lastSeq advances per packet, so if an exception interrupts the
								// loop, the packets already handled stay marked as seen.
								lastSeq = apkt.getSeq();
								numPackets++;
								
								int packetType = apkt.getType();
								long pktTC = apkt.getAbsTimecode();
								
								if (firstSeq < 0)
									firstSeq = lastSeq;
								lastCSeq = lastSeq;
								
								// Types 15 and 18 are both handled as data; any other type only
								// updates the sequence bookkeeping and never triggers the A/V sync
								// check.
								switch(packetType)
								{
									case 8: // audio
										// The first audio packet after start or reset only records
										// its timecode. A later delta above the Pos tolerance or
										// below the Neg tolerance sets the flag, keeps the delta
										// for the debug line and adds to the counter; when several
										// packets violate in one pass, the last delta is the one
										// kept.
										if (lastAudioTC >= 0)
										{
											// validate audio timecodes
											if ((pktTC - lastAudioTC) > streamMonitorAudioTCPosTolerance)
											{
												audioTCPosOutOfTolerance = true;
												audioTCDelta = (pktTC - lastAudioTC);
												audioOutOfToleranceCount++;
											}
											else if ((pktTC - lastAudioTC) < streamMonitorAudioTCNegTolerance)
											{
												audioTCNegOutOfTolerance = true;
												audioTCDelta = (pktTC - lastAudioTC);
												audioOutOfToleranceCount++;
											}
										}
										lastAudioTC = pktTC;
										lastAudioRT = tcnow;
										audioPackets++;
										break;
									case 9: // video
										// Same checks as audio, using the video tolerances and
										// counters.
										if (lastVideoTC >= 0)
										{
											// validate video timecodes
											if ((pktTC - lastVideoTC) > streamMonitorVideoTCPosTolerance)
											{
												videoTCPosOutOfTolerance = true;
												videoTCDelta = (pktTC - lastVideoTC);
												videoOutOfToleranceCount++;
											}
											else if ((pktTC - lastVideoTC) < streamMonitorVideoTCNegTolerance)
											{
												videoTCNegOutOfTolerance = true;
												videoTCDelta = (pktTC - lastVideoTC);
												videoOutOfToleranceCount++;
											}
										}
										lastVideoTC = pktTC;
										lastVideoRT = tcnow;
										videoPackets++;
										break;
									case 15: // data
									case 18:
										// Same checks with the data tolerances; data timecodes
										// take no part in A/V sync.
										if (lastDataTC >= 0)
										{
											// validate data timecodes
											if ((pktTC - lastDataTC) > streamMonitorDataTCPosTolerance)
											{
												dataTCPosOutOfTolerance = true;
												dataTCDelta = (pktTC - lastDataTC);
												dataOutOfToleranceCount++;
											}
											else if ((pktTC - lastDataTC) < streamMonitorDataTCNegTolerance)
											{
												dataTCNegOutOfTolerance = true;
												dataTCDelta = (pktTC - lastDataTC);
												dataOutOfToleranceCount++;
											}
										}
										lastDataTC = pktTC;
										lastDataRT = tcnow;
										dataPackets++;
										break;
								}
				
								// Runs after each audio or video packet once both tracks have a
								// timecode; for example video 10000 and audio 8200 differ by 1800,
								// above the default 1500, so each such packet adds one to the
								// count.
								if (lastVideoTC >= 0 && lastAudioTC >= 0)
								{
									if ((packetType == 9 || packetType == 8) && Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
									{
										avSyncOutOfTolerance = true;
										avSyncOutOfToleranceCount++;
									}
								}
							}
					        // Packets can be buffered with none new; then foundPackets is true but
					        // hasNewPackets false, which is what lets the stall timeout run.
					        if (numPackets > 0)
								hasNewPackets = true;
						}
					}
				}
				
				// -1 means no fault found yet. Stages run in priority order and each stage only
				// runs while no earlier one chose a state, except within the tolerance stage,
				// where later checks overwrite earlier ones: A/V sync beats data, data beats
				// audio, and audio beats video.
				int newState = -1;
	
				// Before any packets, with the default 20000, a stream that stays empty for more
				// than 20 s after the first pass gets STREAMSTARTUPTIMEOUT. Finding buffered
				// packets starts the stream even if none of them are new.
				if (!isStreamStarted)
				{
					if (foundPackets)
						isStreamStarted = true;
					else if (((tcnow - firstMonitorTC) > streamMonitorStreamStartTimeout) && streamMonitorStreamStartTimeout > 0)
						newState = MONITORSTATE_STREAMSTARTUPTIMEOUT;	// stream never started if no packets have arrived
				}
	
				// The pass that starts the stream scans the buffer from index 0 because lastSeq is
				// -1, so it also sets lastNewPacketsRT and gives the stall timeout its base.
				if (isStreamStarted && newState < 0)
				{
					if (hasNewPackets)
						lastNewPacketsRT = tcnow;
					else if (((tcnow - lastNewPacketsRT) > streamMonitorStreamTimeout) && streamMonitorStreamTimeout > 0)
						newState = MONITORSTATE_STREAMTIMEOUT;
					
					if (newState < 0)
					{
						
						// Start-up checks count from the first monitor pass, not from stream
						// start; stall checks count from the last pass that saw that track and
						// fire only when the current pass saw none of it.
						if (lastVideoTC < 0)
						{
							// check if the stream has failed to start video
							if (streamMonitorVideoStartTimeout > 0 && (tcnow - firstMonitorTC) > streamMonitorVideoStartTimeout)
								newState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else
						{
							// check if we no longer have video packets
							if (videoPackets <= 0 && streamMonitorVideoTimeout > 0 && (tcnow - lastVideoRT) > streamMonitorVideoTimeout)
								newState = MONITORSTATE_VIDEOTIMEOUT;
						}
	
						if (newState < 0)
						{
							if (lastAudioTC < 0)
							{
								// check if the stream has failed to start audio
								if (streamMonitorAudioStartTimeout > 0 && (tcnow - firstMonitorTC) > streamMonitorAudioStartTimeout)
									newState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							else
							{
								// check if we no longer have audio packets
								if (audioPackets <= 0 && streamMonitorAudioTimeout > 0 && (tcnow - lastAudioRT) > streamMonitorAudioTimeout)
									newState = MONITORSTATE_AUDIOTIMEOUT;
							}
		
							// Flags from the scan only matter here if the matching Enable setting
							// is on.
							if (newState < 0)
							{
								// check if video ts is out of tolerance
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (videoTCNegOutOfTolerance)
										newState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (videoTCPosOutOfTolerance)
										newState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
					
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (audioTCNegOutOfTolerance)
										newState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (audioTCPosOutOfTolerance)
										newState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
					
								if (streamMonitorDataTCToleranceEnable)
								{
									if (dataTCNegOutOfTolerance)
										newState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (dataTCPosOutOfTolerance)
										newState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (avSyncOutOfTolerance)
										newState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}
	
				// A fault replaces the state; with no fault only NOTSTARTED moves to HEALTHY, so a
				// fault stays reported until a later fault replaces it or reset() runs.
				if (newState >= 0)
					healthState = newState;
				else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
					healthState = MONITORSTATE_HEALTHY;
				
				// Summary of interval, sequence range, current state, packet counts by type and
				// per-type counters with their enable flags and last deltas.
				if (debugLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.lastIndexOf(320 / 50, "Kbl`kXx\u007fkn}\\}}}aye6tuuuiqm[") + getStreamContext() + JSON.getChars("\u0013u", 48 - -62));
					sb.append(Base64.lastIndexOf(15 - -64, "o9?1i") + monitorat);
					sb.append(JSON.getChars("&uigmn6", 738 / 114) + firstSeq + "-" + lastCSeq + ":" + lastSeq);	
					sb.append(Base64.lastIndexOf(195 / 51, "#wqgsm3") + healthState);
					sb.append(JSON.getChars("5b8y6l4x'", 31 * 43) + numPackets + "/" + audioPackets + "/" + videoPackets + "/" + dataPackets);
					sb.append(JSON.getChars("?!\u0015-/~", 39 * 41) + audioOutOfToleranceCount + ":" + streamMonitorAudioTCToleranceEnable + ":" + audioTCDelta);
					sb.append(JSON.getChars("w.\r57f", 12 - 21) + videoOutOfToleranceCount + ":" + streamMonitorVideoTCToleranceEnable + ":" + videoTCDelta);
					sb.append(Base64.lastIndexOf(15 * 57, "w<\r57f") + dataOutOfToleranceCount + ":" + streamMonitorDataTCToleranceEnable + ":" + dataTCDelta);
					sb.append(JSON.getChars("%uSge0", 1140 / 227) + avSyncOutOfToleranceCount + ":" + streamMonitorAVSyncToleranceEnable);
		
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the pass after logging; changes already made, such as lastSeq,
			// timecodes or counters, are kept and healthState is not updated.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.lastIndexOf(56-16, "Elnbm^z}up\u007f^{{\u007fcwk4vsswk/3b"), e);
		}
	}

	/**
	 * Latest state decided by monitor(), read under the lock.
	 */
	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}

	/**
	 * Maps a health code to a display name; codes outside 0 to 14 return the default value
	 * assigned first.
	 */
	public static String healthStateToName(int healthState)
	{
		String ret = Base64.lastIndexOf(33*13, "x`d~~e}");
		switch (healthState)
		{
			case MONITORSTATE_HEALTHY:
				ret = Base64.lastIndexOf(59*55, "ekn|ezj");
				break;
			case MONITORSTATE_NOTSTARTED:
				ret = Base64.lastIndexOf(843/219, "mkq&t|hx\u007fii");
				break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
				ret = Base64.lastIndexOf(963/160, "uszlkf,~znbegc4a\u007fz}voo");
				break;
			case MONITORSTATE_STREAMTIMEOUT:
				ret = Base64.lastIndexOf(60-38, "ecj|{v<iwrenww");
				break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				ret = JSON.getChars("pnlle+cxz/\u007fw2}qr6cwu\u007fi}s}z", 550/85);
				break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				ret = JSON.getChars("{gku~2|aa6x~9jto=jp,$0\"*&#", -56-27);
				break;
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				ret = Base64.lastIndexOf(-1 - -10, "h\u007foeb.`ee2|r5xr\u007f9ntpxl~nbg");
				break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				ret = Base64.lastIndexOf(59 - -44, "&=-#$l\";;p>4s$:%w,66>.<0<e");
				break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				ret = Base64.lastIndexOf(372/77, "`drf(f\u007f\u007f,bh/~tu3`zzrjxtxy");
				break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				ret = Base64.lastIndexOf(105-99, "bf|h*dyy.`v1b|g5bxt|hzr~{");
				break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				ret = JSON.getChars("gq{pdh,b{{0~t3`zzrjxtxy", 1151/189);
				break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				ret = Base64.lastIndexOf(1363/241, "socmf*xxl|{ea2g}xsxmm");
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				ret = Base64.lastIndexOf(51*7, "3/#-&j?% + %%");
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				ret = Base64.lastIndexOf(19*51, "(?/%\"n<$0 '!%v#14?4))");
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				ret = Base64.lastIndexOf(28+42, "'2, %k8$#*?$&");
				break;
		}
		return ret;
	}

	/**
	 * Configuration accessors take the lock, so a change takes effect between passes rather than
	 * midway through one.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	public void setStreamMonitorStreamStartTimeout(int timeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = timeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int timeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamTimeout = timeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}
	
	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}
	
	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}
	
	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}
	
	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}
	
	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}
	
	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}
	
	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}
	
	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}
	
	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}
	
	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}
	
	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}
	
	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}
	
	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}
	
	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Wall-clock time of the first pass, or -1 before any pass and after reset().
	 */
	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}

	/**
	 * Cumulative counts since construction or the last reset(), one per out-of-tolerance packet.
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}
	
	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Swaps the stream under the lock without clearing timecodes, sequence tracking or health
	 * state.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}		
	}

	/**
	 * Video and audio per-track timeouts in milliseconds; zero or less disables the matching
	 * check.
	 */
	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
