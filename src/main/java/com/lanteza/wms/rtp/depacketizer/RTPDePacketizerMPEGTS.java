/*
 * Turns an MPEG-2 transport stream, arriving either as RTP packets or as raw blocks, into timed
 * audio and video packets on tracks of the source stream. handleRTPPacket strips a 12-byte RTP
 * header, its padding and extensions when a sync byte follows it, then handleTransportStreamBlock
 * feeds the bytes into an MPEG2MPTS parser that calls back into this class as tables and payloads
 * are found. patAvailable picks one program, and pmtAvailable picks one video and one audio PID,
 * creates their output tracks and starts descriptor-bearing PIDs. videoAvailable groups payload
 * into frames by PES timestamp, and flushVideoFrame converts start codes to length prefixes and
 * writes codec config before frames. audioAvailable collects one PES packet at a time, which
 * flushAudioFrames splits into AAC, MP3 or AC3 frames, advancing each frame's timecode by its
 * sample count.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.LanguageDescriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.RegistrationDescriptor;
import com.lanteza.wms.util.RTPUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider, IMPEG2StreamListener
{	
	// Default property values
	public static final boolean DEFAULT_VIDEOISALIGNED = false;
	public static final boolean DEFAULT_AUDIOISALIGNED = false;
	public static final boolean DEFAULT_LOGINCOMPLETEVIDEOFRAMES = false;
	public static final boolean DEFAULT_DROPINCOMPLETEVIDEOFRAMES = true;
	public static final boolean DEFAULT_MAPTIMETOSYSTEMTIME = false;
	public static final boolean DEFAULT_IMPORTAC3 = false;
	public static final boolean DEFAULT_ADJUSTBFRAMETIMECODES = false;
	public static final boolean DEFAULT_REMOVEREPEATSTARTCODES = false;

    /**
     * Cached prefix for every log line, built by logPrefix() once a source track is known.
     */
    private String logPrefix = null;
    /**
     * Transport stream parser, created on the first block and kept for the life of this object;
     * its listener is this class.
     */
    private MPEG2MPTS transportStream = null;
    /**
     * Program entry whose PMT is currently being read; patAvailable replaces it when the PAT
     * changes.
     */
    private ProgramAssociationTable.ProgramEntry selectedProgram = null;
    /**
     * Track of the most recent incoming block, reassigned on every block and used as the parent of
     * the audio and video tracks.
     */
    private RTPTrack sourceTrack = null;
    /**
     * PIDs started because their PMT entry carried tag 138 or 82 descriptors, kept so that later
     * PMTs can stop the PIDs that no longer carry them.
     */
    private Map<Integer, ArrayList<Descriptor>> pidDescriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();
    private boolean loggedVideoStart = false;
    private boolean loggedAudioStart = false;
    private boolean removeRepeatStartCodes = false;
    
    /**
     * Returns "" without caching while no source track is known, so early lines carry no prefix
     * and later lines carry the application, instance and stream names.
     */
    private final String logPrefix()
    {
    	if (logPrefix == null)
    	{
   	    	if (sourceTrack == null)
    			return "";
   	    	logPrefix = ""+sourceTrack.getStream().getAppName()+""+sourceTrack.getStream().getAppInstanceName()+""+sourceTrack.getStream().getStreamName()+Base64.lastIndexOf(3 * 33, "");
    	}
    	
    	return logPrefix;
    }

    @Override
    public boolean logThrottleDoLog()
    {
    	return logThrottle.doLog();
    }
    
    @Override
    public void logFatal(String logText)
    {
    	// Each line of a multi-line message is logged on its own with the prefix, splitting on a
    	// line-separator system property.
    	for(String line : logText.split(System.getProperty(Base64.lastIndexOf(55 * 25, ""))))
    		WMSLoggerFactory.getLogger(null).fatal(logPrefix()+line);
    }
    
    @Override
    public void logError(String logText)
    {
    	for(String line : logText.split(System.getProperty(Base64.lastIndexOf(67 + 123, ""))))
    		WMSLoggerFactory.getLogger(null).error(logPrefix()+line);
    }
    
    /**
     * The exception is attached only to the last line, so its stack trace is printed once, after
     * the whole message.
     */
    @Override
    public void logError(String logText, Exception ex)
    {
    	String[] lines = logText.split(System.getProperty(Base64.lastIndexOf(45 - 25, "")));
    	for(int i = 0; i < lines.length; i++)
    	{
    		// For a one-line message the first line is also the last, so the exception is always
    		// logged.
    		if (i == lines.length-1)
    			WMSLoggerFactory.getLogger(null).error(logPrefix()+lines[i], ex);
    		else
    			WMSLoggerFactory.getLogger(null).error(logPrefix()+lines[i]);
    	}
    }
    
    @Override
    public void logWarn(String logText)
    {
    	for(String line : logText.split(System.getProperty(Base64.lastIndexOf(690 / 193, ""))))
    		WMSLoggerFactory.getLogger(null).warn(logPrefix()+line);
    }
    
    @Override
    public void logInfo(String logText)
    {
    	for(String line : logText.split(System.getProperty(Base64.lastIndexOf(20 + 5, ""))))
    		WMSLoggerFactory.getLogger(null).info(logPrefix()+line);
    }
    
    @Override
    public void logDebug(String logText)
    {
    	for(String line : logText.split(System.getProperty(JSON.getChars("", 52 - 58))))
    		WMSLoggerFactory.getLogger(null).debug(logPrefix()+line);
    }
    
	/**
	 * Called by the parser for each PAT; selects the first program that matches programFilter and
	 * starts reading its PMT, or stops everything when no program matches.
	 */
	@Override
	public void patAvailable(ProgramAssociationTable pat)
	{
		logInfo(JSON.getChars("", 956 / 209));
		logInfo(pat.toString());
		ProgramAssociationTable.ProgramEntry foundProgram = null;
		
		for (ProgramAssociationTable.ProgramEntry pe : pat.programs.values())
		{						
			// Program number 0 in a PAT points at network information rather than a program, so it
			// is never selected.
			if (pe.programNo != 0)
			{
				// A negative programFilter accepts any program. Example: filter 3 with programs 1
				// and 3 logs 1 as skipped and selects 3.
				if (programFilter >= 0 && pe.programNo != programFilter)
					logInfo(JSON.getChars("", 613 / 200)+pe.programNo+Base64.lastIndexOf(377 / 105, "")+programFilter);
				else
				{
					foundProgram = pe;
					break;
				}
			}
		}
		
		// No matching program but one was running: its PMT, video, audio and descriptor PIDs are
		// all stopped and the audio and video PIDs reset to -1.
		if (foundProgram == null && selectedProgram != null)
		{
			logInfo(JSON.getChars("", 113 + 74));
			transportStream.stopStreamPMT(selectedProgram);
			if (videoPid != -1)
			{
				transportStream.stopStream(videoPid);
				videoPid = -1;
			}
			if (audioPid != -1)
			{
				transportStream.stopStream(audioPid);
				audioPid = -1;
			}
			if (pidDescriptors.size() != 0)
			{
			    for (int pid : pidDescriptors.keySet())
			    {
			    	transportStream.stopStream(pid);
			    }
			}
		} 
		else 
		{
			// The previous program's PMT is stopped only when a different program was found, so an
			// unchanged PAT keeps the same PMT stream running.
			if (selectedProgram != null && !selectedProgram.equals(foundProgram))
				transportStream.stopStreamPMT(selectedProgram);

			if (foundProgram != null)
			{
				transportStream.startStreamPMT(foundProgram);
				selectedProgram = foundProgram;
			}
		}
	}

	/**
	 * Called for each PMT of the selected program; chooses the video and audio elementary streams,
	 * creating the output tracks on first use and switching PIDs on later changes, then starts or
	 * stops descriptor PIDs.
	 */
	@Override
	public void pmtAvailable(ProgramMapTable pmt)
	{
		logInfo(JSON.getChars("", 22 - -13));
		logInfo(pmt.toString());
		boolean isHEVCStream = false;
		LinkedHashMap<Integer, ArrayList<Descriptor>> nSCTEDescriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();

		// Registration descriptors (program descriptor tag 5) are scanned only when the
		// registration check is enabled; any one with the fixed format identifier below marks the
		// program for descriptor collection.
		if (this.checkRegistrationDescriptor & pmt.programDescriptors.size() > 0)		
		{
			// registration descriptors
			ArrayList<Descriptor> registrationDescriptors = pmt.programDescriptors.get(5);
			if(registrationDescriptors.size()!=0)
			{
				for (Descriptor desc : registrationDescriptors)
				{
					RegistrationDescriptor rd = (RegistrationDescriptor)desc;
					isHEVCStream = isHEVCStream || rd.formatIdentifier == 0x43554549;
				}
			}
			
			if (isHEVCStream)
			{
				logInfo(Base64.lastIndexOf(33 * 13, ""));
			}
		}
		
		// The PMT's PCR PID is passed to the parser for program clock handling.
		transportStream.setPCRPid(pmt.PCR_PID);

		boolean hasVideo = false;
		boolean hasAudio = false;
		
		// Stream descriptors are only collected when the registration descriptor matched
		boolean getDescriptiors = this.checkRegistrationDescriptor && isHEVCStream;
		
		// Streams are visited in the table's order; only the first accepted video and the first
		// accepted audio stream are used.
		for (ProgramMapTable.StreamInfo si : pmt.streams.values())
		{	
			if (si.isVideoStreamType() && !hasVideo)
			{
				int sVideoCodecId = si.getVideoCodec();	
				// if video PID doesn't match
				if (videoPidFilter != -1 && si.PID != videoPidFilter)
				{
					// A stream rejected by the video PID filter is skipped, and a later video
					// stream may still be chosen.
					logInfo(String.format(JSON.getChars("", 20 - 16), si.PID, videoPidFilter));
					continue;
				}
				
				// A video PID was already running and the PMT now names another one, so the old
				// PID is stopped and the new one started on the existing track.
				if (videoPid >= 0 && videoPid != si.PID)
				{
					if (videoPid >= 0)
					{
						transportStream.stopStream(videoPid);
					}
					transportStream.startStreamVideo(si.PID, videoCodecId);
					logInfo(Base64.lastIndexOf(-65 - -58, "")+Integer.toHexString(programFilter)+Base64.lastIndexOf(796 / 195, "")+Integer.toHexString(si.PID)+JSON.getChars("", 11 + 66)+(videoPidFilter>=0?Base64.lastIndexOf(36 + 121, "")+Integer.toHexString(videoPidFilter):JSON.getChars("", 61 * 63))+Base64.lastIndexOf(28 - -40, "")+FLVUtils.videoCodecToString(sVideoCodecId)+""+si.streamType);
					sourceTrack.getStream().setMPEGTSVideoPID(videoPid);
					videoPid = si.PID;
				}
				else if (videoPid == -1)
				{
					// First video stream: records its codec, creates the video track (type 9, the
					// same value used for video packets) on the source stream and sets the packet
					// codec.
					logInfo(JSON.getChars("", 1588 / 247)+Integer.toHexString(programFilter)+JSON.getChars("", 1339 / 228)+Integer.toHexString(si.PID)+Base64.lastIndexOf(52 - -57, "")+(videoPidFilter>=0?Base64.lastIndexOf(-45 - -38, "")+Integer.toHexString(videoPidFilter):JSON.getChars("", 526 / 97))+JSON.getChars("", 21 + 53)+FLVUtils.videoCodecToString(sVideoCodecId)+""+si.streamType);
					videoCodecId = sVideoCodecId;
					sourceTrack.getStream().setMPEGTSVideoPID(videoPid);
					videoPid = si.PID;
					videoTrack = new RTPTrack(Base64.lastIndexOf(1454 / 234, ""));
					sourceTrack.getStream().addTrackInternal(videoTrack);
					videoTrack.setStream(sourceTrack.getStream());
					videoTrack.setTrackType(9);
					setVideoCodecId(sourceTrack, videoCodecId);
					videoPacket.setCodec(videoCodecId);
					
					// Copy the track info
					RTPTrack inputTrack = sourceTrack.getStream().getTrack(Base64.lastIndexOf(-12 - -55, ""));
					// Track info of the input track is copied so a codec config carried there is
					// already on the video track; flushVideoFrame checks the track's config before
					// deriving one from frame data.
					if (inputTrack != null)
					{
						for(String key : inputTrack.getTrackInfoKeys())
						{
							String value = inputTrack.getTrackInfo(key);
							videoTrack.addTrackInfo(key, value);
						}
						videoTrack.extractCodecConfigFromTrackInfo();
					}
					
					// The parser is told to deliver this PID only after the track and packet are
					// ready, because videoAvailable writes to them.
					transportStream.startStreamVideo(si.PID, videoCodecId);
				}
				hasVideo = true;
			}
			else if (si.isAudioStreamType() && !hasAudio)
			{
				// Audio is accepted only if it passes, in order, the language filter, the PID
				// filter and the AC3 setting.
				int sAudioCodecId = si.getAudioCodec();	
				// Get audio languages
				boolean matchesLanguage = false;				
				String languages = null;
				// Tag 10 descriptors are language descriptors; every language code is joined into
				// one string for logging.
				ArrayList<Descriptor> dlist = si.descriptors.get(10);
				if(dlist!=null)
				{
					for(Descriptor desc : dlist)
					{
						for(LanguageDescriptor.LanguageCode labg : ((LanguageDescriptor)desc).codes.values())
						{							
							if (languages == null)
								languages = labg.code;
							else
								languages += ""+labg.code;
							
							// A null filter matches any code; otherwise the comparison ignores
							// case, so "ENG" matches "eng".
							if (audioLanguageFilter == null || labg.code.toLowerCase().equals(audioLanguageFilter.toLowerCase()))
								matchesLanguage = true;
						}
					}
				}					
				// default language if none is specified
				if (dlist == null || languages == null)
					languages = Base64.lastIndexOf(108 + 12, "");
				
				// if audio has language tag but it doesn't match the filter
				if (audioLanguageFilter != null && !matchesLanguage)
				{
					logInfo(Base64.lastIndexOf(70 + 23, "")+si.PID+Base64.lastIndexOf(347 / 64, "")+audioLanguageFilter);
					continue;
				}
				// if audio PID doesn't match
				if (audioPidFilter != -1 && audioPidFilter != si.PID)
				{
					logInfo(JSON.getChars("", 18 - 56)+si.PID+JSON.getChars("", 19 - -16)+audioPidFilter);
					continue;
				}
				// AC3 is only imported when enabled
				if (sAudioCodecId == 1 && !importAC3)
				{
					logInfo(JSON.getChars("", -10 - -48)+si.PID+JSON.getChars("", 24 + 17));
					continue;
				}
				
				// Audio PID changed in a later PMT: the old PID is stopped and the new one started
				// on the existing audio track.
				if (audioPid >= 0 && audioPid != si.PID)
				{
					if (audioPid >= 0)
					{
						transportStream.stopStream(audioPid);
					}
					transportStream.startStreamAudio(si.PID, audioCodecId);
					logInfo(JSON.getChars("", 1027 / 252)+Integer.toHexString(selectedProgram.programNo)+Base64.lastIndexOf(-23 - 61, "")+Integer.toHexString(si.PID)+JSON.getChars("", 1267 / 203)+(audioPidFilter>=0?Base64.lastIndexOf(59 * 25, "")+Integer.toHexString(audioPidFilter):(audioLanguageFilter != null?Base64.lastIndexOf(42 - 4, "")+audioLanguageFilter:JSON.getChars("", 68 + 80)))+Base64.lastIndexOf(-14 - -23, "")+FLVUtils.audioCodecToString(sAudioCodecId)+""+si.streamType+Base64.lastIndexOf(1096 / 191, "")+languages);
					sourceTrack.getStream().setMPEGTSAudioPID(audioPid);
					audioPid = si.PID;
				}
				else if (audioPid == -1)
				{
					// First audio stream: creates the audio track (type 8, the value used for
					// audio packets), sets its codec and copies the input track's info as for
					// video.
					logInfo(JSON.getChars("", 57 * 25)+Integer.toHexString(selectedProgram.programNo)+JSON.getChars("", 16 + 27)+Integer.toHexString(si.PID)+JSON.getChars("", -37 - -19)+(audioPidFilter>=0?Base64.lastIndexOf(27 * 63, "")+Integer.toHexString(audioPidFilter):(audioLanguageFilter != null?JSON.getChars("", -48 - 50)+audioLanguageFilter:Base64.lastIndexOf(1304 / 236, "")))+JSON.getChars("", 1042 / 213)+FLVUtils.audioCodecToString(sAudioCodecId)+""+si.streamType+JSON.getChars("", 35 + 82)+languages);
					audioCodecId = sAudioCodecId;
					sourceTrack.getStream().setMPEGTSAudioPID(audioPid);
					audioPid = si.PID;
					audioTrack = new RTPTrack(JSON.getChars("", 62 + 5));
					sourceTrack.getStream().addTrackInternal(audioTrack);
					audioTrack.setStream(sourceTrack.getStream());
					audioTrack.setTrackType(8);
					setAudioCodecId(sourceTrack, audioCodecId);
					audioPacket.setCodec(audioCodecId);

					// Copy the track info
					RTPTrack inputTrack = sourceTrack.getStream().getTrack(Base64.lastIndexOf(27 * 63, ""));
					if (inputTrack != null)
					{
						for(String key : inputTrack.getTrackInfoKeys())
						{
							String value = inputTrack.getTrackInfo(key);
							audioTrack.addTrackInfo(key, value);
						}
						audioTrack.extractCodecConfigFromTrackInfo();
					}
					
					transportStream.startStreamAudio(si.PID, audioCodecId);
				}
				hasAudio = true;
			}
			else if (getDescriptiors)
			{
				for(Descriptor d1 : si.descriptors.get(138))
				{
					// The list for a PID is created on first use and stored again after each add,
					// so both descriptor tags end up in the same list.
					ArrayList<Descriptor> dlist = nSCTEDescriptors.get(si.PID);
					if(dlist == null)
					{
						dlist = new ArrayList<Descriptor>();
					}
					dlist.add(d1);
					nSCTEDescriptors.put(si.PID, dlist);
					logInfo(Base64.lastIndexOf(-30 - 23, "")+si.PID);
				}
				
				for(Descriptor d1 : si.descriptors.get(82))
				{
					ArrayList<Descriptor> dlist = nSCTEDescriptors.get(si.PID);
					if(dlist == null)
					{
						dlist = new ArrayList<Descriptor>();
					}
					dlist.add(d1);
					nSCTEDescriptors.put(si.PID, dlist);
				}

				if (nSCTEDescriptors.containsKey(si.PID))
				{
					transportStream.startStreamSCTE(si.PID);
				}
			}

			// The loop ends early once audio and video are chosen, unless descriptors are being
			// collected, which needs every stream visited.
			if (hasVideo && hasAudio && !getDescriptiors)
				break;
		}
		
		// The running video PID is missing from this PMT, so it is stopped and cleared.
		if (hasVideo == false && videoPid != -1)
		{
			logInfo(JSON.getChars("", 44 - -23)+videoPid+JSON.getChars("", -44 - 55));
			transportStream.stopStream(videoPid);
			videoPid = -1;		
		}

		// Same for audio: a PID absent from the new table is stopped.
		if (hasAudio == false && audioPid != -1)
		{
			logInfo(Base64.lastIndexOf(1371 / 202, "")+audioPid+JSON.getChars("", 37 * 41));
			transportStream.stopStream(audioPid);
			audioPid = -1;		
		}			
		
		// New descriptor PIDs are merged in first, then any PID not in this PMT's set is stopped
		// and removed. Example: running {0x101, 0x102}, new {0x102, 0x103}: after the merge 0x101
		// is stopped and dropped, leaving {0x102, 0x103}.
		if (nSCTEDescriptors.size() > 0)
		{
			this.pidDescriptors.putAll(nSCTEDescriptors);
			// stop stream that had descriptor avail. and no longer do
			Iterator<Integer> pids = pidDescriptors.keySet().iterator();
			while (pids.hasNext())
			{
				int pid = pids.next();
		    	if (!nSCTEDescriptors.containsKey((Integer)pid)) 
		    	{
		    	    transportStream.stopStream(pid);
		    	    pids.remove();
		    	}
			}
		}
		else if (pidDescriptors.size() > 0)
		{
			// stop stream that had a descriptor and no longer does
			Iterator<Integer> pids = pidDescriptors.keySet().iterator();
			while (pids.hasNext())
			{
				int pid = pids.next();
		    	transportStream.stopStream(pid);
		    	pids.remove();
			}
		}
	}

	/**
	 * Splice information tables are only logged; no cue is acted on here.
	 */
	@Override
	public void sitAvailable(SpliceInformationTable sit)
	{
		logInfo(Base64.lastIndexOf(11 * 57, "")+sit.toString());		
	}

	/**
	 * Adaptation fields are delivered by the parser but not used.
	 */
	@Override
	public void adaptationFieldAvailable(AdaptationField af)
	{
	}

	/**
	 * Called for each TS packet of the video PID; peshHeader is non-null only on packets that
	 * start a PES packet.
	 */
	@Override
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet tsPacket, int len, MPEG2PESPacket.PESHeader peshHeader)
	{
		if (!loggedVideoStart)
		{
			logInfo(JSON.getChars("", -27 - 20));
			loggedVideoStart = true;
		}
		
		// Fragment continuity check
		if (tsPacket.continuityCounter >= 0)
		{
			// The counter holds the next expected value. Example: first CC 14 stores 15; a packet
			// with CC 15 matches; the next expected 16 masks to 0, matching the wrap to CC 0. A
			// mismatch marks the frame incomplete until flushVideoFrame resets the counter to -1.
			if (this.videoContinuityCounter >= 0)
			{
				if ((this.videoContinuityCounter & 0xF) != tsPacket.continuityCounter)
					this.videoContinuityOk = false;				
				this.videoContinuityCounter++;
			}
			else
			{
				this.videoContinuityCounter = tsPacket.continuityCounter+1;
				this.videoContinuityOk = true;
			}
		}
		
		// Ignore data until the system time window is mapped
		if (mapTimeToSystemTime && !systemTimeMapped)
		{
			if (peshHeader == null || !isWithinSystemTimeWindow(peshHeader.PTS, peshHeader.DTS))
				return;
		}
		
		// The TS payload is read into a new array of exactly len bytes before it is appended or
		// buffered.
		byte[] payload = new byte[len];
		tsPacket.payloadRead(payload, 0, payload.length);
		
		// currentVideoPts keeps its previous value when a PES header has no PTS, so such a packet
		// compares equal to lastVideoPts below and extends the current frame.
		if (peshHeader != null && peshHeader.PTS >= 0)
			currentVideoPts = peshHeader.PTS;
		
		// Frame size information is provided
		if (videoIsAligned)
		{
			if (peshHeader != null)
			{
				// Same PTS - extend the current video frame
				if (videoFrameCount <= videoExtensionCountMax && lastVideoPts == currentVideoPts)
				{
					if (videoFramePending)
						addPendingVideoBytes(sourceTrack, peshHeader.length);
					videoFrameCount++;
				}
				// Start of a video frame at the first PTS
				else
				{
					// A new PTS flushes the pending frame first, so the new frame's state is not
					// mixed with the old one.
					if (videoFramePending)
						flushVideoFrame(sourceTrack);
					startVideoFrame(sourceTrack, peshHeader.length, peshHeader.PTS, peshHeader.DTS);
					videoFramePending = true;
					lastVideoPts = currentVideoPts;
					videoFrameCount = 0;
				}
			}
			
			// Append the NAL bytes
			appendVideoData(sourceTrack, tsPacket.continuityCounter, payload, 0, len);
		}
		// Frame size information should be calculated from the NAL start codes
		// Handle MPEG-TS packets that provide a partial NAL
		else if (pendingVideoBuffer != null)
		{
			// The 1024-byte buffer holds the two payloads, since a TS packet carries at most 184
			// payload bytes.
			System.arraycopy(payload, 0, pendingVideoBuffer, pendingVideoLength, payload.length);
			pendingVideoLength += payload.length;
			pendingVideoCount++;
			
			if (pendingVideoCount >= 2)
			{
				// Find the first start code 0x00 (00 00 00) 1
				int i = 0;
				// Scans for 00 00 01; the loop stops two bytes early so the three-byte check stays
				// inside the buffered length.
				for(; i < pendingVideoLength-2; i++)
				{
					if (pendingVideoBuffer[i+0] == 0 && pendingVideoBuffer[i+1] == 0 && pendingVideoBuffer[i+2] == 1)
						break;
				}
			
				if (i < pendingVideoLength-2)
				{
					// A zero just before the match is taken as part of a four-byte start code.
					// Example: AA BB 00 00 00 01 matches at 3, then moves back to 2, so AA BB goes
					// to the previous frame and the new frame starts with 00 00 00 01.
					if (i > 0 && pendingVideoBuffer[i-1] == 0)
						i--;

					// Append the NAL bytes of the previous frame
					if (i > 0 && videoFramePending)
						appendVideoData(sourceTrack, -1, pendingVideoBuffer, 0, i);

					// Flush the previous video frame
					if (videoFramePending)
						flushVideoFrame(sourceTrack);

					// Start a new video frame
					startVideoFrame(sourceTrack, 0, pendingVideoPts, pendingVideoDts);
					videoFramePending = true;
					
					// Append the NAL bytes of the new frame
					appendVideoData(sourceTrack, -1, pendingVideoBuffer, i, pendingVideoLength-i);
				}
				
				// Mark the pending buffer as used
				pendingVideoBuffer = null;
				pendingVideoCount = 0;
				pendingVideoLength = 0;
			}
		}
		else
		{
			// Same-PTS extension adds 0 expected bytes here, since in this mode frame sizes come
			// from start codes, not PES lengths.
			if (peshHeader != null)
			{
				// Same PTS - extend the current video frame
				if (videoFrameCount <= videoExtensionCountMax && lastVideoPts == currentVideoPts)
				{
					if (videoFramePending)
						addPendingVideoBytes(sourceTrack, 0);
					videoFrameCount++;
				}
				// Start of a video frame at the first PTS
				else
				{
					// A new PTS begins buffering rather than emitting: the payload is stored with
					// the PES timestamps, which startVideoFrame uses once the start code is
					// located.
					pendingVideoHeaderLength = peshHeader.length;
					pendingVideoPts = peshHeader.PTS;
					pendingVideoDts = peshHeader.DTS;
					pendingVideoBuffer = new byte[1024];
					pendingVideoCount = 0;
					pendingVideoLength = 0;
					
					System.arraycopy(payload, 0, pendingVideoBuffer, pendingVideoLength, payload.length);
					pendingVideoLength += payload.length;
					pendingVideoCount++;
					
					lastVideoPts = currentVideoPts;
					videoFrameCount = 0;
				}
			}

			// Append the NAL bytes to an existing video frame
			if (pendingVideoBuffer == null)
			{
				appendVideoData(sourceTrack, -1, payload, 0, len);
			}
		}
	}
	
	/**
	 * Called for each TS packet of the audio PID; a PES header closes the previous audio frame and
	 * starts a new one with the PES length and timestamp.
	 */
	@Override
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet tsPacket, int len, MPEG2PESPacket.PESHeader peshHeader)
	{
		if (!loggedAudioStart)
		{
			logInfo(Base64.lastIndexOf(120 + 60, ""));
			loggedAudioStart = true;
		}
		
		// Ignore data until the system time window is mapped
		if (mapTimeToSystemTime && !systemTimeMapped)
		{
			if (peshHeader == null || !isWithinSystemTimeWindow(peshHeader.PTS, peshHeader.DTS))
				return;
		}
		
		if (peshHeader != null)
		{
			// Flushing writes the previous PES only if it was completely filled; otherwise its
			// bytes are discarded by the reset at the end of flushAudioFrames.
			flushAudioFrames(sourceTrack);
			startAudioFrame(sourceTrack, peshHeader.length, peshHeader.PTS, peshHeader.DTS);
		}
		
		byte[] payload = new byte[len];
		tsPacket.payloadRead(payload, 0, payload.length);
		// appendAudioData may itself flush when the PES is full, before the next header arrives.
		appendAudioData(sourceTrack, tsPacket.continuityCounter, payload, 0, len);
	}
	
	/**
	 * Feeds one block of TS packets to the parser, creating the parser on first use; parse
	 * failures are logged through the throttle and never thrown, so later blocks are still
	 * processed.
	 */
	protected void handleTransportStreamBlock(SocketAddress addr, RTPTrack track, byte[] buf, int off, int len)
	{	
		// On the first block only, the sender's IP address is stored on the session; any failure
		// while doing so is ignored.
		if (sourceTrack == null)
		{
			InetSocketAddress inetSocketAddr = null;
			String remoteHost = null;
			if (addr instanceof InetSocketAddress)
			{
				inetSocketAddr = (InetSocketAddress) addr;
				try
				{
					remoteHost = inetSocketAddr.getAddress().getHostAddress();
					RTPStream stream = track.getStream();
					if(stream!=null)
					{
						RTPSession session = stream.getSession();
						if(session!=null)
						{
							session.setIp(remoteHost);
						}
					}
				}
				catch(Exception ex) {}
			}
		}
		
	 	sourceTrack = track;
		
    	// The parser registers this object as listener and starts on the PAT, from which the
    	// program, PMT and elementary PIDs are found in turn.
    	if (transportStream == null)
		{
			logInfo(JSON.getChars("", 46 + 46));
			transportStream = new MPEG2MPTS();
			transportStream.listen(this);
			transportStream.startStreamPAT();
		}
		
	    try
	    {
			transportStream.processNewBuffer(buf, off, len);
		} 
	    catch (IllegalArgumentException ex) 
	    {
	    	if (this.logThrottleDoLog())
	    		logWarn(JSON.getChars("", 34 - -60)+ex.toString());
		} 
	    catch (IOException ex) 
		{
	    	if (this.logThrottleDoLog()) 
	    		logWarn(JSON.getChars("", 48 - -60)+ex.toString());
		} catch (Exception ex)
		{
	    	if (this.logThrottleDoLog()) 
				logError(JSON.getChars("", 22 - 10)+ex.toString());
		}
	}

	/**
	 * Two-second window, in milliseconds, around the 33-bit timestamp wrap in which mapping is
	 * refused.
	 */
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000;	// +/- 2 seconds
	/**
	 * Low 33 bits, the width of MPEG PTS and DTS values.
	 */
	public static final long SYSTEMTIME_ROLLOVERMASK = 0x1FFFFFFFFL;
	/**
	 * Selects bits 33 to 43, the part above the 33-bit timestamp that mapping transfers to the
	 * timestamp holders.
	 */
	public static final long SYSTEMTIME_HIGHMASK = 0xFFE00000000L;
	/**
	 * Decides whether a PES timestamp can be placed against the wall clock, and on success stores
	 * the clock's high bits in all four timestamp holders so later values continue from system
	 * time.
	 */
	private final boolean isWithinSystemTimeWindow(long PTS, long DTS) 
	{
		// Calculate the system time
		long calTimeInMS = System.currentTimeMillis();
		// Milliseconds times 90 gives 90 kHz ticks, the PTS clock rate.
		long systemTimecode = calTimeInMS * 90l;
		long lowSystemTimecode = systemTimecode & SYSTEMTIME_ROLLOVERMASK;
		
		// Prefer DTS vs PTS
		long compareableSrcTimecode = DTS >= 0 ? DTS : PTS;
		// Replaces the low 33 bits of the system tick count with the stream timestamp, keeping the
		// system time's high part.
		long compareableStreamTimecode = (systemTimecode + (compareableSrcTimecode - lowSystemTimecode));
		long lowCompareableStreamTimecode = compareableStreamTimecode & SYSTEMTIME_ROLLOVERMASK;
		// Window in ticks: the default 2000 ms gives 180000 ticks.
		long compareableRolloverWindowTimecode = mapTimeToSystemTimeWindow * 90; 
		
		// No usable timecode
		if (compareableSrcTimecode < 0)
			return false;
		
		// Too close to the rollover boundary
		if (compareableSrcTimecode < compareableRolloverWindowTimecode || compareableSrcTimecode > (SYSTEMTIME_ROLLOVERMASK - compareableRolloverWindowTimecode))
			return false;
		if (lowCompareableStreamTimecode < compareableRolloverWindowTimecode || lowCompareableStreamTimecode > (SYSTEMTIME_ROLLOVERMASK - compareableRolloverWindowTimecode))
			return false;
		if (lowSystemTimecode < compareableRolloverWindowTimecode || lowSystemTimecode > (SYSTEMTIME_ROLLOVERMASK - compareableRolloverWindowTimecode))
			return false;

		// The system time is within the window
		systemTimeMapped = true;
		long newHighMask = SYSTEMTIME_HIGHMASK & compareableStreamTimecode;
		logInfo(JSON.getChars("", -48 - -9)+Long.toHexString(newHighMask));
		audioTimestamp.setHighBits(newHighMask);
		videoTimestamp.setHighBits(newHighMask);
		videoPtsRollover.setHighBits(newHighMask);
		videoDtsRollover.setHighBits(newHighMask);
		return true;
	}
	
	// Constants
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";
	/**
	 * A TS packet is 188 bytes; 12 is the fixed RTP header length; 0x47 is the TS sync byte.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	public static final int TS_CONTINUITYOFFSET = 3;
	/**
	 * Stream type value for H.265 video in a PMT.
	 */
	public static final int STREAMTYPE_VIDEO_HEVC = 0x24;
		
	// Declare state variables
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;
	/**
	 * PTS of the frame being built; equal PTS on a later PES means the same frame continues.
	 */
	private long lastVideoPts = -1;
	private long currentVideoPts = -1;
	/**
	 * Codec id of the selected audio stream: 10 AAC, 2 MP3 and 1 AC3 are handled in
	 * flushAudioFrames.
	 */
	private int audioCodecId  = -1;
	/**
	 * Length from the current audio PES header and the bytes copied so far; the frame is processed
	 * only when the two are equal.
	 */
	private int audioFrameLength = -1;
	private int bytesFilled = 0;
	/**
	 * In aligned mode audio is held back until this is cleared, which for AAC needs a codec config
	 * on the track.
	 */
	private boolean awaitingCodecConfig = true;
	/**
	 * Timestamp of the current audio PES, built with 33, the PTS bit width.
	 */
	private RolloverLong audioTimestamp = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * Header bytes still to strip from aligned AAC data: 7 for an ADTS header, 9 when a CRC
	 * follows it.
	 */
	private int headerSkip = 0;
	/**
	 * Sample rate and channel indexes of the last AAC config sent; -1 until the first frame, and a
	 * change triggers a new config.
	 */
	private int aacRateIndex = -1;
	private int aacChannelIndex = -1;
	private boolean codecConfigDirty = false;
	/**
	 * 0 until known; 1 means the PES holds more than one frame and is buffered and split; -1 means
	 * one frame per PES, added as fragments directly.
	 */
	private int frameSizeState = 0;
	private boolean audioIsAligned = false;
	private boolean videoIsAligned = false;
	private int videoFrameCount = 0;
	/**
	 * Most same-PTS PES packets merged into one video frame before a new one is forced.
	 */
	private int videoExtensionCountMax = 30;
	private boolean videoFramePending = false;
	/**
	 * Start of a video frame held until its first start code is found; null when nothing is
	 * pending.
	 */
	private byte[] pendingVideoBuffer = null;
	private int pendingVideoLength = 0;
	private int pendingVideoCount = 0;
	private long pendingVideoPts = 0;
	private long pendingVideoDts = 0;
	private int pendingVideoHeaderLength = 0;
	/**
	 * Whole audio PES for frame splitting, with room at the front for leftover bytes carried from
	 * the previous PES.
	 */
	private byte[] audioBuffer = null;
	private byte[] leftoverAudioBuffer = null;
	/**
	 * Largest audio frame seen, used to limit how many trailing bytes are kept as leftover.
	 */
	private int maxFrameSize = -1;
	private boolean loggedStartCode = false;
	private int audioContinuityCounter = -1;
	private boolean audioContinuityOk = true;
	/**
	 * Next expected continuity counter for the video frame in progress, -1 before its first
	 * packet.
	 */
	private int videoContinuityCounter = -1;
	private boolean videoContinuityOk = true;
	/**
	 * Frames with broken continuity are dropped when set; logging of dropped frames is a separate
	 * switch.
	 */
	private boolean dropIncompleteVideoFrames = DEFAULT_DROPINCOMPLETEVIDEOFRAMES;
	private boolean logIncompleteVideoFrames = DEFAULT_LOGINCOMPLETEVIDEOFRAMES;
    private int videoCodecId = -1;
	/**
	 * Byte count promised by PES headers for the current frame, -1 or 0 when unknown, compared to
	 * videoBytesReceived on flush.
	 */
	private int expectedVideoSize = -1;
	private int videoBytesReceived = 0;
	/**
	 * Stays true until a codec config has been written; frames are not written before that.
	 */
	private boolean codecConfigPending = true;
	private RolloverLong videoTimestamp = new RolloverLong(33);
	/**
	 * PTS and DTS of the current frame and whether each was present; with both, the PTS minus DTS
	 * gap becomes the frame's time offset.
	 */
	private RolloverLong videoPtsRollover = new RolloverLong(33);
	private boolean hasVideoPts = false;
	private RolloverLong videoDtsRollover = new RolloverLong(33);
	private boolean hasVideoDts = false;
	private RTPPacket videoPacket = new RTPPacket();
	
	private int fragmentCount = 0;
	
	/**
	 * Chunk state reset at the start and end of every video frame.
	 */
	class PendingFragment
	{
		public byte bytes[] = null;
		public int offset = 0;
		public int len = 0;
		public int count = 0;
		
		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			count = 0;
		}
	}
	private PendingFragment pendingChunk = new PendingFragment();
	private PacketFragment currentFragment = null;
	private int pendingChunkBytes = 0;
	private boolean pendingFlag = false;

	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkCount = 0;

	private boolean adjustBFrameTimecodes = DEFAULT_ADJUSTBFRAMETIMECODES;
	private RTPPacket bFramePacket = null;
	private long lastOutputTimecode = -1;

	/**
	 * One AC3 frame parsed from a PES buffer and waiting to be grouped with the frames up to the
	 * next key frame.
	 */
	class AC3Holder
	{
		PacketFragment fragment = null;
		/**
		 * Only the first frame parsed from each PES buffer has a timecode; the rest hold -1.
		 */
		long timecode = -1;
		/**
		 * Set on the key frame that starts the next group, from the timecode of the group just
		 * written, for use when no other timecode is known.
		 */
		long nextTimecode = -1;
		boolean keyFrame = false;
		int samplesPerFrame = -1;
		int sampleRate = -1;
	}
	
	private List<AC3Holder> ac3Holders = null;
	/**
	 * True until the warning has been logged once; each is cleared after its first use.
	 */
	private boolean warnedAc3Overflow = true;
	private boolean warnedAc3Holders = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * While -1, getAdjTimecode reports no adjusted timecode.
	 */
	private long syncTimecode = -1;
	/**
	 * PIDs being read; -1 means none selected.
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	/**
	 * Filters from settings; -1 or null accepts any PID, program or language.
	 */
	private int videoPidFilter = -1;
	private int audioPidFilter = -1;
    private String audioLanguageFilter = null;
	private int programFilter = -1;
    private boolean checkRegistrationDescriptor = false;
    private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
    private MP3HeaderData mp3HeaderData = null;
	private byte[] mp3HeaderBytes = null;
	/**
	 * When set, audio and video are discarded until a PES timestamp can be mapped onto system
	 * time.
	 */
	private boolean mapTimeToSystemTime = DEFAULT_MAPTIMETOSYSTEMTIME;
	private long mapTimeToSystemTimeWindow = SYSTEMTIME_ROLLOVERWINDOW;
	private boolean systemTimeMapped = false;	
	private boolean importAC3 = DEFAULT_IMPORTAC3;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		// The base class init runs first so debugLog and the properties used by startup are set.
		super.init(rtpContext, dePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(94 + 12, ""));
	}

    /**
     * Loads settings and filters, sets the fixed types of the reused packets and registers for
     * RTCP events; must run before packets arrive.
     */
    @Override
	public void startup(RTPTrack track)
	{
    	RTPDePacketizerMPEGTSContext dePacketizerContext = new RTPDePacketizerMPEGTSContext();
    	dePacketizerContext.loadSettings(properties);
    	// Settings from properties are applied first, and stream settings below override them.
    	applySettings(dePacketizerContext);
    	checkRegistrationDescriptor = properties.getPropertyBoolean(JSON.getChars("", 99 - 94), checkRegistrationDescriptor);
    	
    	RTPStream stream = track.getRTPStream();
    	try
    	{
			RTPDePacketizerMPEGTSContext streamPropertyContext = stream.getRTPStreamContext().getDePacketizerMPEGTSContext();
	    	applySettings(streamPropertyContext);
	    	// Each filter takes the stream context's value, or the stream's own value when the
	    	// context has none.
	    	audioPidFilter = streamPropertyContext.audioPIDFilter.get(stream.getMPEGTSAudioPID());
	        videoPidFilter = streamPropertyContext.videoPIDFilter.get(stream.getMPEGTSVideoPID());
	        programFilter = streamPropertyContext.programIDFilter.get(stream.getMPEGTSProgramID());
	        audioLanguageFilter = streamPropertyContext.audioLanguageFilter.get(stream.getMPEGTSAudioLanguage());
    	}
    	catch(Exception ex)
    	{ 
    		if (stream != null)
    		{ 
    			audioPidFilter = stream.getMPEGTSAudioPID();
    			videoPidFilter = stream.getMPEGTSVideoPID();
    			programFilter = stream.getMPEGTSProgramID();
    			audioLanguageFilter = stream.getMPEGTSAudioLanguage();
    		}
    	}

    	if (audioIsAligned)
			WMSLoggerFactory.getLogger(null).info(JSON.getChars("", -46 - -29)+audioIsAligned);
		
    	if (videoIsAligned)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(100 + 30, "")+videoIsAligned);

    	if (this.adjustBFrameTimecodes)
    		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(7 * 39, "")+adjustBFrameTimecodes);
       	
    	if (dropIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(JSON.getChars("", 53 * 55));
    	
    	if (logIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(11 * 15, ""));
    	
    	if (removeRepeatStartCodes)
    		WMSLoggerFactory.getLogger(null).info(JSON.getChars("", 1137 / 182));
    	
    	// Setup the packets that we will reuse
    	audioPacket.setType(8);
    	audioPacket.setCodec(10);
    	audioPacket.setFrameType(15);
    	audioPacket.setDebugLog(debugLog);
    	
    	videoPacket.setType(9);
    	videoPacket.setCodec(7);
    	videoPacket.setDebugLog(debugLog);
    	
    	// This object supplies timecodes to the RTCP event handler through getAdjTimecode.
    	rtcpEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventHandler);
        
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
    
    /**
     * Each get takes the current value as its default, so an unset setting keeps the earlier
     * value; called twice, later calls override earlier ones.
     */
    private final void applySettings(RTPDePacketizerMPEGTSContext settings)
    {
    	audioIsAligned = settings.audioIsAligned.get(audioIsAligned);
    	videoIsAligned = settings.videoIsAligned.get(videoIsAligned);
    	adjustBFrameTimecodes = settings.adjustBFrameTimecodes.get(adjustBFrameTimecodes);
    	dropIncompleteVideoFrames = settings.dropIncompleteVideoFrames.get(dropIncompleteVideoFrames);
    	logIncompleteVideoFrames = settings.logIncompleteVideoFrames.get(logIncompleteVideoFrames);
    	videoExtensionCountMax = settings.videoExtensionCountMax.get(videoExtensionCountMax);
    	mapTimeToSystemTime = settings.mapTimeToSystemTime.get(mapTimeToSystemTime);
    	mapTimeToSystemTimeWindow = settings.mapTimeToSystemTimeWindow.get(mapTimeToSystemTimeWindow);
    	importAC3 = settings.importAC3.get(importAC3);
    	removeRepeatStartCodes = settings.removeRepeatStartCodes.get(removeRepeatStartCodes);
    }

	/**
	 * Accepts only tracks whose sample type starts with one of two fixed prefixes, compared in
	 * lower case with an English locale so the default locale does not change the result.
	 */
	@Override
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		if (sampleType == null || (!sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.getChars("", 61 + 38)) && !sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.getChars("", 1401 / 216))))
			return false;
				
		return true;
	}
	
	/**
	 * Converts the sync timecode to the track's timescale only when it is set and the RTCP handler
	 * reports time sync ready; otherwise -1.
	 */
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		}
		return -1;
	}

	@Override					
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] buf, int off, int len)
	{
		super.handleRTCPPacket(addr, track, buf, off, len);
	}

    @Override
	public void shutdown(RTPTrack track)
	{
    }
    
	/**
	 * Accepts either RTP-wrapped TS or bare TS; the block is treated as RTP only when its first
	 * byte is not a sync byte and byte 12 is.
	 */
	@Override					
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] buf, int off, int len)
	{	
		super.handleRTPPacket(addr, track, buf, off, len);
		
    	// 200 bytes is the 12-byte RTP header plus one 188-byte TS packet, the least an
    	// RTP-wrapped block can carry.
    	if (buf[off] != TS_SYNCBYTE && len >= 200 && buf[off+TS_RTPHEADER] == TS_SYNCBYTE)
    	{
    		// Remove the padding from the RTP packet
    		int newLen = removeRTPPadding(buf, off, len);
    		
    		// Skip the extensions (if any) in the RTP packet
    		int extenSize = skipRTPExtensions(buf, off, newLen, TS_RTPHEADER);
    		// The offset moves past the header and any extensions, and the length shrinks by the
    		// same amount after padding is removed.
    		off += extenSize;
    		len = newLen - extenSize;
    		
    		if (!loggedStartCode)
    		{
				logInfo(JSON.getChars("", 6 - -29));
    			loggedStartCode = true;
    		}
    	}

	 	handleTransportStreamBlock(addr, track, buf, off, len);
	}		
	
	/**
	 * Processes a completed audio PES: buffered data is split into codec frames and written, or
	 * aligned fragments are written as one packet; state is always reset afterwards.
	 */
	private final void flushAudioFrames(RTPTrack track)
	{
		try
		{
			// An unfilled PES skips all processing and falls through to the reset, so its bytes
			// are dropped.
			if (audioFrameLength > 0 && bytesFilled == audioFrameLength)
			{
				int timeScale = track.getTimescale();
				// Timestamp ticks to milliseconds. Example: 180000 ticks at a 90000 timescale
				// gives 2000 ms.
				long timecodeMS = Math.round((audioTimestamp.get()*1000.0)/timeScale);
				
				// Audio frame boundaries are not aligned - try to find the boundaries
				if (!audioIsAligned && audioBuffer != null)
				{
					if (leftoverAudioBuffer != null)
					{
						try
						{
							// appendAudioData reserved exactly this many bytes at the front, so
							// the previous PES's trailing bytes join the new data.
							System.arraycopy(leftoverAudioBuffer, 0, audioBuffer, 0, leftoverAudioBuffer.length);
						}
						catch(Exception ex) {}
						leftoverAudioBuffer = null;
					}

					int bestAACOffset = 0;
					long compareClock = audioTimestamp.get();
					// AAC: a decoded ADTS header is accepted only if the byte after its frame
					// starts another sync word, so a false match is skipped one byte at a time.
					if (this.audioCodecId == 10) // AAC
					{
						int pos = 0;
						int nFrames = 0;
						while(pos < audioBuffer.length - 7)
						{
							AACFrame frame = AACUtils.decodeFrame(audioBuffer, pos);
							if (frame == null)
							{
								pos++;
								continue;
							}
							
							int fsize = frame.getSize();
							if (fsize <= 0)
							{
								pos++;
								continue;
							}
							
							int nextPos = pos + fsize;
							// A frame whose successor is not in the buffer is not written; it
							// stays behind as leftover for the next PES.
							if (nextPos+2 >= audioBuffer.length)
								break;
							
							// The next frame must start with a sync word
							if ((audioBuffer[nextPos + 0] & 0xFF) == 0xFF && (audioBuffer[nextPos + 1] & 0xF0) == 0xF0)
							{
								boolean newParams = false;
								if (aacRateIndex >= 0)
								{
									if (!AACUtils.compareFrameParams(audioBuffer, pos, aacRateIndex, aacChannelIndex))
										newParams = true;
								}
								else
									newParams = true;
								
								// ADTS header is 7 bytes, or 9 when error bits are present, and is
								// not included in the written payload.
								int headerSize = 7;
								if (!frame.isErrorBitsAbsent())
									headerSize += 2;
								
								// A change of rate or channel index rebuilds the two-byte AAC
								// config and resets the stream's metadata flag so it is sent
								// again.
								if (newParams)
								{
									aacRateIndex = frame.getRateIndex();
									aacChannelIndex = frame.getChannelIndex();
					
									byte[] codecBytes = new byte[2];
									AACUtils.encodeAACCodecConfig(frame, codecBytes, 0);
									audioTrack.setCodecConfig(codecBytes);
									track.getStream().resetSentMetadataFlag();
									this.codecConfigDirty = true;													
								}

	    						timecodeMS = Math.round((compareClock*1000.0)/timeScale);

								// Send out the codec config
								if (codecConfigDirty)
								{
									if (audioCodecId == 10)
									{
										byte[] codecConfig = audioTrack.getCodecConfig();
										if (debugLog)
											logDebug(Base64.lastIndexOf(-14 - -31, "")+DebugUtils.formatBytesShort(codecConfig));
										RTPUtils.writeCodecConfig(audioTrack, timecodeMS, codecConfig);
									}
									
									codecConfigDirty = false;
								}
								
								// Send out the ac/dc data
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeMS);
								PacketFragment fragment = new PacketFragment(audioBuffer, pos+headerSize, fsize-headerSize);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecodeMS);

	    						// The clock advances by one frame's duration in ticks. Example:
	    						// 1024 samples at 48000 Hz on a 90000 timescale adds 1920.
	    						int sampleRate = frame.getSampleRate();
	    						if (sampleRate > 0)
	    							compareClock += frame.getSampleCount() * timeScale / sampleRate;
	    						else
	    							compareClock += frame.getSampleCount();

								pos += fsize;
								// bestAACOffset marks the end of the last frame written; bytes
								// after it become leftover.
								bestAACOffset = pos;
								
								maxFrameSize = Math.max(maxFrameSize, fsize);
								nFrames++;
							}
							else
								pos++;

							if (pos >= audioBuffer.length - 7)
								break;
						}
					}
					else if (this.audioCodecId == 2) // MP3
					{	
						int pos = 0;
                        int nFrames = 0;
                        while(true)
                        {					
							if (pos+4 >= audioBuffer.length)
								break;
								
							if (mp3HeaderData == null)
							{
								mp3HeaderData = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}
							
							try {System.arraycopy(audioBuffer, pos, mp3HeaderBytes, 0, mp3HeaderBytes.length);}catch(Exception ex) {}
							
							int syncErr = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
							if (syncErr == 0) 
							{
								pos++;
								continue;
							}
							
							MP3BufferedDecoder.decodeHeader(syncErr, 0, mp3HeaderData);
							int size = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
							if (size <= 0)
							{
								pos++;
								continue;
							}
							
							// A frame running past the buffer ends the scan once a frame has been
							// written; before the first frame it is taken as a false sync and the
							// scan moves on.
							if (pos+size+4 > audioBuffer.length)
							{
								if (nFrames > 0)
									break;
								else
								{
									pos++;
									continue;
								}
							}
							
							timecodeMS = Math.round((compareClock*1000.0)/timeScale);
							
							audioPacket.clearFragments();
							audioPacket.setTimecode(timecodeMS);
							PacketFragment fragment = new PacketFragment(audioBuffer, pos, size+4);
							audioPacket.addFragment(fragment);
							audioPacket.write(audioTrack, timecodeMS);

							int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);
							int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
							// Example: 1152 samples at 44100 Hz on a 90000 timescale adds 2351
							// ticks, the integer division dropping the fraction.
							if (frequency > 0)
								compareClock += (long)(samplesPerFrame * timeScale / frequency);
							else
								compareClock += (long)samplesPerFrame;
							
							pos += size + 4;
							bestAACOffset = pos;
							maxFrameSize = Math.max(maxFrameSize, size);
							nFrames++;
                        }
					}					
					else if (this.audioCodecId == 1) // AC3
					{					
						boolean state = true;
						int pos = 0;
						int nFrames = 0;
						while(pos+8 < audioBuffer.length)
						{
							AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, pos, audioBuffer.length - pos);
							if (frame == null)
							{
								pos++;
								continue;
							}
								
							int size = frame.getFrameSize();
							if (size <= 0)
							{
								pos++;
								continue;
							}
							
							if (pos+size > audioBuffer.length)
							{
								if (nFrames > 0)
									break;
								else
								{
									pos++;
									continue;
								}
							}
							
							timecodeMS = Math.round((compareClock*1000.0)/timeScale);
							
							AC3Holder holder = new AC3Holder();
							holder.fragment = new PacketFragment(audioBuffer, pos, size);
							// state is true only for the first frame of this buffer, so only that
							// holder gets the PES-based clock.
							holder.timecode = state ? compareClock : -1;
							holder.keyFrame = frame.isKeyFrame();
							holder.samplesPerFrame = frame.getSamplesPerFrame();
							holder.sampleRate = frame.getSampleRate();
							state = false;
							
							if (this.ac3Holders == null)
								this.ac3Holders = new ArrayList<AC3Holder>();
							this.ac3Holders.add(holder);

							int sampleRate = frame.getSampleRate();
							int samplesPerFrame = frame.getSamplesPerFrame();
							if (sampleRate > 0)
								compareClock += (long)(samplesPerFrame * timeScale / sampleRate);
							else
								compareClock += (long)samplesPerFrame;
							
							pos += size;
							bestAACOffset = pos;
							maxFrameSize = Math.max(maxFrameSize, size);
							nFrames++;
                        }
						
						long keyTimecode = -1;
						long prevTimecode = -1;
						// Groups are formed only while more than 7 frames wait; each group needs
						// the following key frame to be present, so the last group waits for the
						// next PES.
						while(this.ac3Holders.size() > 7)
						{
							// Skip to the first key frame
							AC3Holder holder = this.ac3Holders.get(0);
							// Non-key frames ahead of the first key frame are discarded; the end
							// time of the first timed one is kept as a fallback timecode.
							while(!holder.keyFrame)
							{
								if (this.ac3Holders.size() <= 0)
									break;
								if (keyTimecode < 0 && holder.timecode >= 0)
									keyTimecode = holder.timecode + (long)(holder.samplesPerFrame * timeScale / holder.sampleRate);
								this.ac3Holders.remove(0);
								if (this.ac3Holders.size() <= 0)
								{
									holder = null;
									break;
								}
								holder = this.ac3Holders.get(0);
							}
							
							if (holder == null)
								break;

							if (prevTimecode < 0 && holder.timecode >= 0)
								prevTimecode = holder.timecode;
							
							// Find the next key frame
							int j;
							// j ends at the next key frame; the first timecode found among frames
							// 0 to j-1 becomes prevTimecode.
							for(j = 1; j < this.ac3Holders.size(); j++)
							{
								AC3Holder holder2 = this.ac3Holders.get(j);
								if (holder2.keyFrame)
									break;
								if (prevTimecode < 0 && holder2.timecode >= 0)
									prevTimecode = holder2.timecode;
							}
								
							if (j >= this.ac3Holders.size())
								break;
							
							AC3Holder keyframeHolder = this.ac3Holders.get(j);
							
							// Timecode choice in order: a timecode inside the group, the end of a
							// discarded timed frame, then the nextTimecode left on this key frame
							// by the previous group.
							long searchForTimecode = -1;
							if (searchForTimecode < 0 && prevTimecode >= 0)
								searchForTimecode = prevTimecode;
							if (searchForTimecode < 0 && keyTimecode >= 0)
								searchForTimecode = keyTimecode;
							if (searchForTimecode < 0 && holder.nextTimecode >= 0)
								searchForTimecode = holder.nextTimecode;
							
							if (searchForTimecode >= 0)
							{
								timecodeMS = Math.round((searchForTimecode*1000.0)/timeScale);
								
								audioPacket.clearFragments();
                                audioPacket.setTimecode(timecodeMS);
                                // Send out the ac/dc data
                                for (int k = 0; k < j; k++)
        						{
        							AC3Holder holder2 = this.ac3Holders.get(k);
        							audioPacket.addFragment(holder2.fragment);
        						}
        						audioPacket.write(audioTrack, timecodeMS);
        						
                                // The next group's fallback adds one frame's duration, from the
                                // group's first frame. Example: 1536 samples at 48000 Hz on a
                                // 90000 timescale adds 2880.
                                keyframeHolder.nextTimecode = searchForTimecode + (long)(holder.samplesPerFrame * timeScale / holder.sampleRate);
                            }
                            else
                            {
    	    					if (warnedAc3Holders)
    	    					{
    	    						this.logWarn(Base64.lastIndexOf(4 + 29, ""));
    	    						warnedAc3Holders = false;
    	    					}
                            }

							// Frames 0 to j-1 leave the list whether written or not, so the next
							// key frame moves to the front.
							for(int p = 0; p < j; p++)
								this.ac3Holders.remove(0);							
						}
						
						// At most 50 frames are kept; the oldest are dropped beyond that.
						while(this.ac3Holders.size() > 50)
						{
							this.ac3Holders.remove(0);
							if (warnedAc3Overflow)
							{
								this.logWarn(JSON.getChars("", 7 * 53));
								warnedAc3Overflow = false;
							}
						}
					}
					
					// Keep the unused bytes for the next frame
					int leftover = audioBuffer.length - bestAACOffset;
					if (leftover > 0 && (maxFrameSize <= 0 || leftover <= maxFrameSize * 3))
					{
						leftoverAudioBuffer = new byte[leftover];
						try {System.arraycopy(audioBuffer, bestAACOffset, leftoverAudioBuffer, 0, leftoverAudioBuffer.length);}catch(Exception ex) {}
					}
					
					// Mark the audio buffer as used
					audioBuffer = null;
				}
				
				// Non-AAC codecs never wait; AAC waits until the audio track has a codec config.
				if (awaitingCodecConfig)
				{
					if (audioCodecId != 10 || audioTrack.isCodecConfig())
						awaitingCodecConfig = false;
				}

				// Send out the codec config
				if (codecConfigDirty)
				{
					if (audioCodecId == 10)
					{
						byte[] codecConfig = audioTrack.getCodecConfig();
						if (debugLog)
							logDebug(Base64.lastIndexOf(27 * 35, "")+DebugUtils.formatBytesShort(codecConfig));
						RTPUtils.writeCodecConfig(audioTrack, timecodeMS, codecConfig);
					}
					
					codecConfigDirty = false;
				}

				// Aligned output: a buffered PES (frameSizeState 1) is split frame by frame,
				// otherwise the fragments added in appendAudioData form one packet.
				if (!awaitingCodecConfig && audioIsAligned)
				{
					if (audioBuffer != null)
					{
						long compareClock = audioTimestamp.get();
						int pos = 0;
						int used = bytesFilled;
						if (this.audioCodecId == 10) // AAC
						{
							// Each step reads a 7-byte header and needs the rest of the frame
							// present. Example: a 371-byte frame without CRC writes 364 bytes
							// starting 7 past the header.
							while(used > 7)
							{
								timecodeMS = Math.round((compareClock*1000.0)/timeScale);
								
								AACFrame frame = AACUtils.decodeFrame(audioBuffer, pos);
								if (frame == null)
									break;
								
								used -= 7;
								pos += 7;
								
								int fsize = frame.getSize();
								if (fsize <= 7 || used < fsize - 7)
								{
									break;
								}

								if (debugLog)
									logDebug(JSON.getChars("", 271 / 73)+timecodeMS);
								
								int headerSize = 0;
								if (!frame.isErrorBitsAbsent())
									headerSize += 2;
								
								// Send out the ac/dc data
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeMS);
								PacketFragment fragment = new PacketFragment(audioBuffer, pos+headerSize, fsize-7-headerSize);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecodeMS);
								
								used -= fsize-7;
								pos += fsize-7;
								
								// The clock is advanced only after a frame that leaves more data,
								// so it is not moved past the last frame.
								if (used <= 0)
									break;
								
								int sampleRate = frame.getSampleRate();
								if (sampleRate > 0)
									compareClock += frame.getSampleCount() * timeScale / sampleRate;
								else
									compareClock += frame.getSampleCount();
							}
						}
						else if (this.audioCodecId == 2) // MP3
						{
							// MP3 and AC3 here stop at the first position that is not a valid
							// header, since aligned data should start every frame on a boundary.
							while(true)
							{
								if (pos+4 >= audioBuffer.length)
									break;
								
								if (mp3HeaderData == null)
								{
									mp3HeaderData = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}
								
								try {System.arraycopy(audioBuffer, pos, mp3HeaderBytes, 0, mp3HeaderBytes.length);}catch(Exception ex) {}
								
								int syncErr = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
								if (syncErr == 0) 
									break;
								
								MP3BufferedDecoder.decodeHeader(syncErr, 0, mp3HeaderData);
								int size = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
								if (size <= 0)
									break;
								
								if (pos+size+4 > audioBuffer.length)
									break;
								
								timecodeMS = Math.round((compareClock*1000.0)/timeScale);
																
								audioPacket.clearFragments();
	                            audioPacket.setTimecode(timecodeMS);
								PacketFragment fragment = new PacketFragment(audioBuffer, pos, size+4);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecodeMS);
	
								int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								if (frequency > 0)
									compareClock += (long)(samplesPerFrame * timeScale / frequency);
								else
									compareClock += (long)samplesPerFrame;
								
								used -= size+4;
								pos += size+4;
								if (used <= 0)
									break;
							}
						}
						else if (this.audioCodecId == 1) // AC3
						{
							while(true)
							{
								if (pos+8 >= audioBuffer.length)
									break;
								
								AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, pos, audioBuffer.length - pos);
								if (frame == null)
									break;
								
								int size = frame.getFrameSize();
								if (size <= 0)
									break;
								
								if (pos+size > audioBuffer.length)
									break;
								
								timecodeMS = Math.round((compareClock*1000.0)/timeScale);
								
								audioPacket.clearFragments();
                                audioPacket.setTimecode(timecodeMS);
								PacketFragment fragment = new PacketFragment(audioBuffer, pos, size);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecodeMS);								
								
								int sampleRate = frame.getSampleRate();
								int samplesPerFrame = frame.getSamplesPerFrame();
								if (sampleRate > 0)
									compareClock += (long)(samplesPerFrame * timeScale / sampleRate);
								else
									compareClock += (long)samplesPerFrame;
								
								used -= size;
								pos += size;
								if (used <= 0)
									break;
                            }
						}
					}
					else
					{
						if (debugLog)
							logDebug(JSON.getChars("", 6 + 113)+timecodeMS);
						audioPacket.setTimecode(timecodeMS);
						audioPacket.write(audioTrack, timecodeMS);
					}
				}
			}
		} catch (Exception ex) {}

		audioFrameLength = -1;
		bytesFilled = 0;
		audioPacket.clearFragments();
	    frameSizeState = 0;
	    audioBuffer = null;
		audioContinuityCounter = -1;
		audioContinuityOk = true;
	}

	/**
	 * Writes the collected video frame, or drops it when its byte count or continuity is wrong;
	 * codec config is written before the first frame, and state is reset in every case.
	 */
	private final void flushVideoFrame(RTPTrack track)
	{ 
		try
		{
			// Example: PES headers promised 5000 bytes but 4812 arrived, so the frame is dropped;
			// logging happens only when enabled.
			if ((expectedVideoSize > 0 && videoBytesReceived != expectedVideoSize) || (this.dropIncompleteVideoFrames && this.videoContinuityOk == false))
			{
				if (this.logIncompleteVideoFrames)
				{
					logWarn(Base64.lastIndexOf(855 / 129, "")+videoBytesReceived+""+expectedVideoSize+""+videoContinuityOk+Base64.lastIndexOf(466 / 93, "")+videoTimestamp.get());
				}	
			}
			else
			{
				int timeScale = track.getTimescale();
				// DTS-based time when both stamps exist, with the PTS gap as offset. Example at
				// 90000: PTS 183003 and DTS 180000 give 2000 ms and an offset of 33 ms.
				long timecodeMS = Math.round((videoTimestamp.get()*1000.0)/timeScale);
				long timeoffsetMS = 0;
				
				if (hasVideoPts && hasVideoDts)
				{
					long timecodeMS2 = Math.round((videoPtsRollover.get()*1000.0)/timeScale);
					timecodeMS = Math.round((videoDtsRollover.get()*1000.0)/timeScale);
					timeoffsetMS = timecodeMS2 - timecodeMS;
				}
				
				// Convert the NAL start codes to length prefixes (H.264 / H.265)
	            if (videoCodecId == 7 || videoCodecId == 12)
	            {
	            	this.removeRepeatStartCodes(videoPacket);
	            }
				
				// Configure and/or send out the codec config
				if (codecConfigPending)
				{
					byte[] codecConfig = null;
					
					// Config sources: for H.264 and H.265 the track's config first, else SPS/PPS
					// (and VPS for H.265) found in this frame; MPEG-4 and MPEG-2 extract it from
					// the frame; other codecs have none.
					switch(videoCodecId)
					{
						case 7: // H.264
						{
							codecConfig = videoTrack.getCodecConfig();
							if (codecConfig == null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = videoPacket.getH264CodecConfigInfo(videoTrack);
								if (codecConfigInfo != null)
								{
									byte[] profileIdBytes = track.getProfileLevelIdBytes();									
									codecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileIdBytes);
									if (debugLog)
										this.logWarn(JSON.getChars("", 126 + 57)+DebugUtils.formatBytesShort(codecConfig));
								}
							}
							
							break;
						}
						case 10: // MPEG-4
						{
							codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
							break;
						}
						case 11: // MPEG-2
						{
							codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
							break;
						}
						case 12: // H.265
						{	
							codecConfig = videoTrack.getCodecConfig();
							if (codecConfig == null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = videoPacket.getH265CodecConfigInfo(videoTrack);
								if (codecConfigInfo != null)
								{
									track.getProfileLevelIdBytes();
									codecConfig = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
									if (debugLog)
										this.logWarn(JSON.getChars("", 728 / 111)+DebugUtils.formatBytesShort(codecConfig));
								}
							}
							
							break;
						}
						default:
						{
							// no codec config available
						}
					}

					// The config is stored, metadata is marked for resending, and a separate
					// config packet goes out before this frame at the same timecode.
					if (codecConfig != null)
					{
						// Save the config on the track object
						videoTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();
						
						// Create a packet that is dedicated to the codec config and send it out
						RTPUtils.writeCodecConfig(videoTrack, videoCodecId, timecodeMS, codecConfig);

						// Codec config has been sent
						codecConfigPending = false;
					}
				}

				// Until a config is found no frame is written, so a stream's first frames are lost
				// until one carries parameter sets.
				if (!codecConfigPending)
				{
					if (debugLog)
						logInfo(Base64.lastIndexOf(20 + 96, "")+timecodeMS);
					
					videoPacket.setTimecode(timecodeMS);
					videoPacket.setTimeoffset(timeoffsetMS);
					
					boolean sendOutPacket = true;
					if(videoCodecId == 7 || videoCodecId == 12)
					{
						// Buffer B-Frames so the timeoffset are set properly
						if (adjustBFrameTimecodes)
						{
							if (bFramePacket != null)
							{
								long bFrameTimecodeMS = bFramePacket.getTimecode();
								if (timecodeMS < bFrameTimecodeMS)
								{
									long timecodeMS3 = (timecodeMS + lastOutputTimecode) / 2;
									long timeoffsetMS3 = bFrameTimecodeMS - timecodeMS3;
									
									bFramePacket.setTimecode(timecodeMS3);
									bFramePacket.setTimeoffset(timeoffsetMS3);
								}		
								lastOutputTimecode = Math.max(lastOutputTimecode, bFramePacket.getTimecode());
								bFramePacket.write(videoTrack, bFramePacket.getTimecode());
							}
							// A clone is held because videoPacket is cleared and refilled for the
							// next frame.
							bFramePacket = (RTPPacket) videoPacket.clone();
							sendOutPacket = false;
						}
					}
					
					if (sendOutPacket)
					{
						videoPacket.setTimecodeMillis(timecodeMS);
						// used by mpeg2 to store additional timecodes								
						List<RTPPacket> videoPacketList = null;
						
						boolean needToWrite = true;
						// MPEG-4 formatting can report that nothing should be written; MPEG-2 may
						// produce several packets, each with its own timecode, and an empty list
						// writes nothing.
						switch(videoCodecId)
						{
							case 10: // MPEG-4
							{
								needToWrite = MPEG4Utils.formatPacket(videoPacket, null);
								break;
							}
							case 11: // MPEG-2
							{
								videoPacketList = MPEG2Utils.formatPacket(videoPacket, timecodeMS);
								
								if (videoPacketList.size() > 0)
								{
									needToWrite = true;
								}
								else
								{
									needToWrite = false;
								}
								
								break;
							}
							default:
							{
							}
						}
						
						if (needToWrite)
						{
							if (videoPacketList != null)
							{
								for(RTPPacket pkt : videoPacketList)
								{
									pkt.setFixH264WrappingProblems(false);
									pkt.write(videoTrack, pkt.getTimecodeMillis());								
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());				
							}
						}
					}
				}
			}
		} 
		catch (Exception ex) 
		{
			if (logThrottle.doLog()) 
				logError(JSON.getChars("", -26 - -29)+track.getTrackId()+Base64.lastIndexOf(55 - -57, ""),ex);
		}
		
		// Reset for the next frame, including the continuity tracking that videoAvailable restarts
		// on the next packet.
		expectedVideoSize = -1;
		videoBytesReceived = 0;
		fragmentCount = 0;
		videoPacket.clearFragments();
		pendingChunk.clear();
		currentFragment = null;
		pendingFlag = false;
		pendingChunkBytes = 0;
		tempChunks.clear();
		tempChunkCount = 0;
		videoContinuityCounter = -1;
		videoContinuityOk = true;
	}

	/**
	 * Starts collecting a PES of len bytes; AAC gets a 7-byte header skip, and the timestamp
	 * prefers DTS over PTS.
	 */
	private final void startAudioFrame(RTPTrack track, int len, long PTS, long DTS)
	{ 
		audioFrameLength = len;
		bytesFilled = 0;
		headerSkip = 0;
		if (audioCodecId == 10)
			headerSkip += 7;
		audioPacket.clearFragments();
		audioTimestamp.set(DTS >= 0 ? DTS : PTS);
	    frameSizeState = 0;
	    audioBuffer = null;
	}
	
	/**
	 * Adds the length of a same-PTS PES to the expected frame size.
	 */
	private final void addPendingVideoBytes(RTPTrack track, int len)
	{ 
		expectedVideoSize += len;
	}
	
	/**
	 * Resets frame state for a new frame of len expected bytes; when both timestamps are negative
	 * the previous frame's timestamp is kept.
	 */
	private final void startVideoFrame(RTPTrack track, int len, long PTS, long DTS)
	{ 
		expectedVideoSize = len;
		videoBytesReceived = 0;
		videoPacket.clearFragments();
		fragmentCount = 0;
		if (DTS >= 0 || PTS >= 0)
			videoTimestamp.set(DTS >= 0 ? DTS : PTS);
		hasVideoPts = false;
		if (PTS >= 0)
		{
			videoPtsRollover.set(PTS);
			hasVideoPts = true;
		}
		hasVideoDts = false;
		if (DTS >= 0)
		{
			videoDtsRollover.set(DTS);
			hasVideoDts = true;
		}
		pendingChunk.clear();
		currentFragment = null;
		pendingFlag = false;
		pendingChunkBytes = 0;
		tempChunks.clear();
		tempChunkCount = 0;
	}
	
	/**
	 * Adds one TS payload to the current audio PES, tracking continuity as for video, and flushes
	 * when the PES is full.
	 */
	private final void appendAudioData(RTPTrack track, int continuityCount, byte[] buf, int off, int len)
	{
		if (continuityCount >= 0)
		{
			if (this.audioContinuityCounter >= 0)
			{
				if ((this.audioContinuityCounter & 0xF) != continuityCount)
					this.audioContinuityOk = false;				
				this.audioContinuityCounter++;
			}
			else
			{
				this.audioContinuityCounter = continuityCount+1;
				this.audioContinuityOk = true;
			}
		}
		
		// Data is ignored until an audio track exists and a PES has started.
		if (audioTrack != null && audioFrameLength >= 0)
		{
			// Only use the number of bytes required to fill up the TS audio frame
			if (bytesFilled + len > audioFrameLength)
				len = audioFrameLength - bytesFilled;

			int bytesLen = len;
			int bytesOff = off;				

			if (audioIsAligned)
			{
				if (this.audioCodecId == 10) // AAC
				{
					boolean newParams = false;
					AACFrame frame = null;
					// Detect audio frame boundaries for AAC
					if (bytesFilled == 0 && bytesLen >= 7)
					{
						frame = AACUtils.decodeFrame(buf, bytesOff);
						if (aacRateIndex >= 0)
						{
							if (!AACUtils.compareFrameParams(buf, bytesOff, aacRateIndex, aacChannelIndex))
								newParams = true;
						}
						else
							newParams = true;
						headerSkip = 7;
						
						if (frame != null)
						{
							if (!frame.isErrorBitsAbsent())
								headerSkip += 2;
						}
					}
						
					// Example: a 1500-byte PES with a 371-byte frame sets state 1, so the PES is
					// buffered and split; equal sizes set -1 and the data is added directly.
					if (frameSizeState == 0 && frame != null)
						frameSizeState = (audioFrameLength > frame.getSize() ? 1 : -1);

					if (newParams && frame != null)
					{
						aacRateIndex = frame.getRateIndex();
						aacChannelIndex = frame.getChannelIndex();
		
						byte[] codecBytes = new byte[2];
						AACUtils.encodeAACCodecConfig(frame, codecBytes, 0);
						audioTrack.setCodecConfig(codecBytes);
						track.getStream().resetSentMetadataFlag();
						this.codecConfigDirty = true;
					}
				}
				else if (this.audioCodecId == 2) // MP3
				{
					// Detect frame boundaries for MP3
					if (bytesFilled == 0 && bytesLen >= 4)
					{
						if (mp3HeaderData == null)
						{
							mp3HeaderData = new MP3HeaderData();
							mp3HeaderBytes = new byte[4];
						}
						
						try {System.arraycopy(buf, bytesOff, mp3HeaderBytes, 0, mp3HeaderBytes.length);}catch(Exception ex) {}
						
						int syncErr = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
						if (syncErr != 0) 
						{
							MP3BufferedDecoder.decodeHeader(syncErr, 0, mp3HeaderData);
							int size = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
							
							// MP3 compares the PES length with the frame size plus the 4 header
							// bytes.
							frameSizeState = (audioFrameLength > size+4 ? 1 : -1);
						}
					}
				}
				else if (this.audioCodecId == 1) // AC3
				{
					// Detect frame boundaries for AC3
					if (bytesFilled == 0 && bytesLen >= 8)
					{
						AC3Frame frame = AC3Utils.decodeAC3Frame(buf, bytesOff, bytesLen - bytesOff);
						if (frame != null)
						{
							frame.getFrameSize();
							// AC3 PES data is always buffered and split once a frame decodes.
							frameSizeState = 1;
						}
					}
				}
			}
			
			// Copy the audio header data to the audio frame buffer
			if (audioIsAligned && frameSizeState <= 0)
			{
				if (headerSkip > 0)
				{
					if (headerSkip <= bytesLen)
					{
						bytesLen -= headerSkip;
						bytesOff += headerSkip;
						headerSkip = 0;
					}
					else
					{
						headerSkip -= bytesLen;
						bytesOff += bytesLen;
						bytesLen = 0;
					}
				}
				
				if (bytesLen > 0)
				{
					PacketFragment fragment = new PacketFragment(buf, bytesOff, bytesLen);
					audioPacket.addFragment(fragment);
				}
			}
			// Append audio data to the audio buffer
			else
			{
				int leftoverByteCount = leftoverAudioBuffer != null ? leftoverAudioBuffer.length : 0;
				if (audioBuffer == null)
					audioBuffer = new byte[audioFrameLength+leftoverByteCount];
				try {System.arraycopy(buf, off, audioBuffer, leftoverByteCount + bytesFilled, len);}catch(Exception ex) {}
			}
			
			bytesFilled += len;
			
			if (bytesFilled == audioFrameLength)
			{
				flushAudioFrames(track);
			}			
		}
	}
	
	/**
	 * Checks for 00 00 01 at offset; callers keep offset+2 inside the fragment.
	 */
	private final boolean isStartCodeAt(byte[] buf, int offset)
	{
		boolean result = false;
		if (buf[offset] == 0 && buf[offset+1] == 0 && buf[offset+2] == 1)
			result = true;
		return result;
	}
	
	/**
	 * Turns Annex B start codes into 4-byte lengths in place: a 3-byte code gets a zero inserted
	 * and a 4-byte code is reused, and each length is written once the next code or the end is
	 * reached.
	 */
	private final void removeRepeatStartCodes(RTPPacket videoPacket)
	{
		int totalOffset = 0;
		int lastNALIndex = -1;
		int lastNALLength = -1;
		int lastNALLengthBufferOffset = -1;
		byte[] lastNALLengthBuffer = null;
		
		for(IPacketFragment fragment : videoPacket.getFragments())
		{
            boolean fragmentModified = false;
            
			byte[] fragmentBuffer = fragment.getBuffer();
			int fragmentOffset = fragment.getOffset();
			int fragmentLen = fragment.getLen();
			
			// Stepping by 3 still finds every start code: any 00 00 01 puts one of its bytes on a
			// visited position, and the walk back covers up to two earlier bytes.
			for(int i = 0; i < fragmentLen; i += 3)
			{
				if ((fragmentBuffer[fragmentOffset + i] & 0xff) > 0x01)
					continue;
				
				// Find start code
				int startCodeIndex = i;
				boolean foundStartCode = false;
				int startCodeFill = 0;
				// Moves back over bytes of 0 or 1, at most two, looking for the first byte of a
				// start code.
				while((fragmentBuffer[fragmentOffset + i] & 0xff) <= 0x01)
				{
					if (i < fragmentLen-2)
					{
						if (isStartCodeAt(fragmentBuffer, fragmentOffset+i))
						{
							foundStartCode = true;
							break;
						}
					}
					
					// Max number of preceding fill bytes
					if (++startCodeFill > 2)
						break;

					if (i > 0)
						i--;
					else
						break;
				}
				
				// No start code here, so the scan resumes from where it was.
				if (!foundStartCode)
				{
					i = startCodeIndex;
					continue;
				}
				
				// A zero before 00 00 01 makes a 4-byte code whose bytes can hold the length as
				// they are.
				boolean prependFill = false;
				if (i > 0 && fragmentBuffer[fragmentOffset + i - 1] == 0)
				{
					i--;
					prependFill = true;
				}

				// Check for a second start code
				if (this.removeRepeatStartCodes)
				{
					int startCodeLen = prependFill ? 4 : 3;
					if ((fragmentBuffer.length > fragmentOffset + i + startCodeLen) && isStartCodeAt(fragmentBuffer, fragmentOffset + i + startCodeLen + (prependFill ? 1 : 0)))
					{
						// Get rid of the start code
						byte[] newBuffer = new byte[fragmentLen - startCodeLen];
						int newBufferOffset = 0;
						if (i > 0)
						{
							try {System.arraycopy(fragmentBuffer, fragmentOffset, newBuffer, newBufferOffset, i);}catch(Exception ex) {}
							newBufferOffset += i;
						}
						try {System.arraycopy(fragmentBuffer, fragmentOffset + i + startCodeLen, newBuffer, newBufferOffset, fragmentLen - i - startCodeLen);}catch(Exception ex) {}
						newBufferOffset += fragmentLen - i - startCodeLen;
						fragmentBuffer = newBuffer;
						fragmentOffset = 0;
						fragmentLen -= startCodeLen;
						fragmentModified = true;
					}
				}				
				
				// Save the location of the last start code and the last NAL length
				if (lastNALIndex >= 0)
				{
					// Length of the previous NAL: from the end of its 4-byte field to the start of
					// this one. Example: fields at 0 and 104 give 100.
					int lastLen = totalOffset + i - (lastNALIndex + lastNALLength) - 4;
					BufferUtils.intToByteArray(lastLen, lastNALLengthBuffer, lastNALLengthBufferOffset + lastNALLength, 4);
				}
				
				// Make room for a 4 byte length
				if (!prependFill)
				{
					byte[] newBuffer = new byte[fragmentLen + 1];
					int newBufferOffset = 0;
					if (i > 0)
					{
						try {System.arraycopy(fragmentBuffer, fragmentOffset, newBuffer, newBufferOffset, i);}catch(Exception ex) {}
						newBufferOffset += i;
					}
					newBuffer[newBufferOffset] = 0;
					newBufferOffset++;
					try {System.arraycopy(fragmentBuffer, fragmentOffset + i, newBuffer, newBufferOffset, fragmentLen - i);}catch(Exception ex) {}
					newBufferOffset += fragmentLen - i;
					fragmentBuffer = newBuffer;
					fragmentOffset = 0;
					fragmentLen += 1;
					fragmentModified = true;
				}
				
				// Records where this length field lies: the fragment's position in the packet, its
				// index in the fragment, and the array to write into later, which may belong to an
				// earlier fragment.
				lastNALIndex = totalOffset;
				lastNALLength = i;
				lastNALLengthBufferOffset = fragmentOffset;
				lastNALLengthBuffer = fragmentBuffer;				
				
				// Together with the loop step this moves past the 4-byte field.
				i += 2;
			}
			
			// Update the fragment
			if (fragmentModified)
			{
				// The fragment gets the rebuilt array only when a code was removed or a byte
				// inserted.
				fragment.setBuffer(fragmentBuffer);
				fragment.setOffset(fragmentOffset);
				fragment.setLen(fragmentLen);
			}
			// Running total of fragment lengths after edits, so length fields across fragments are
			// measured in packet positions.
			totalOffset += fragmentLen;
		}
		
		// Save the last NAL length
		if (lastNALIndex >= 0)
		{
			// The last NAL runs to the end of the packet.
			int lastLen = totalOffset - (lastNALIndex + lastNALLength) - 4;
			BufferUtils.intToByteArray(lastLen, lastNALLengthBuffer, lastNALLengthBufferOffset + lastNALLength, 4);
		}
		
		// The packet size is set to the total after all insertions and removals.
		videoPacket.setSize(totalOffset);
	}
	
	/**
	 * Appends video bytes as a new fragment, unless the last fragment ends in a byte that could
	 * begin a start code.
	 */
	private final void appendVideoData(RTPTrack track, int continuityCount, byte[] buf, int off, int len)
	{
		// Find the last fragment
		IPacketFragment lastFragment = videoPacket.getLastFragment();
		if (lastFragment != null)
		{
			byte[] lastBytes = lastFragment.getBuffer();
			int lastLen = lastFragment.getLen();
			int lastOffset = lastFragment.getOffset();
			
			// If the last fragment ends with a possible partial start code, merge the new data into it
			if (lastLen > 0 && (lastBytes[lastOffset + (lastLen-1)] & 0xFF) <= 0x01)
			{
				byte newBytes[] = new byte[lastLen + len];
				int newBytesOffset = 0;
				
				// Copy the old fragment data
				try {System.arraycopy(lastBytes, lastOffset, newBytes, newBytesOffset, lastLen);}catch(Exception ex) {}
				newBytesOffset += lastLen;
				
				// Copy the new fragment data
				try {System.arraycopy(buf, off, newBytes, newBytesOffset, len);}catch(Exception ex) {}
				newBytesOffset += len;

				// Update the last fragment with the new byte set
				lastFragment.setBuffer(newBytes);
				lastFragment.setOffset(0);
				lastFragment.setLen(newBytesOffset);
				
				// Update the video packet internal byte count
				videoBytesReceived += len;
				videoPacket.incSize(len);
				
				// All done
				return;
			}
		}
		
		// Add a normal fragment
		videoPacket.addFragment(new PacketFragment(buf, off, len));
		videoBytesReceived += len;
	}
}
