/*
 * Builds the audio and video index entries for a Smooth Streaming playlist source, then hands off
 * to the base class indexing. indexFile parses a media list for the current stream name and
 * extension and reads the renditions of its first segment. It turns each type-8 rendition into an
 * audio entry and each type-9 rendition into a video entry, after resolving each rendition's play
 * alias. It sets reloadMediaList when the list, the segment or the renditions are missing.
 * getStreamNames then reads back the videoEntries and audioEntries maps that these additions fill.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	
	/**
	 * 64 * 1024 + 1024 = 65536 + 1024 = 66560.
	 */
	private long bufferSize = 64 * 1024 + 1024;

	/**
	 * Returns a new list on each call, with video entries scanned before audio entries; contains()
	 * drops repeats, so a name shared by a video and an audio entry appears once, at its first
	 * (video) position.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> entries = videoEntries.values().iterator();
		while(entries.hasNext())
		{
			entry = entries.next();
			
			String streamName = entry.getStreamName();
			if (!streamNames.contains(streamName))
				streamNames.add(streamName);
		}

		entries = audioEntries.values().iterator();
		while(entries.hasNext())
		{
			entry = entries.next();
			
			String streamName = entry.getStreamName();
			if (!streamNames.contains(streamName))
				streamNames.add(streamName);
		}
		
		return streamNames;
	}


	public void indexFile()
	{
		// The key is built from the application, instance, extension and stream name, and it is
		// used only in the log messages below.
		String streamFileKey = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);

			// A missing list, segment or rendition set marks the media list for reload and logs a
			// warning, but control still falls through to super.indexFile() at the end.
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.getChars("", 51 * 55)+streamFileKey+JSON.getChars("", -9 - 20));
			}
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.getChars("", 978 / 159)+streamFileKey+JSON.getChars("", 15 * 19));
				}
				else
				{
					List<MediaListRendition> renditionList = segment.getRenditions();
					if (renditionList.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.lastIndexOf(31 * 41, "")+streamFileKey+Base64.lastIndexOf(103 - 70, ""));
					}
					else
					{
						// The reload flag is cleared only on this path, where at least one
						// rendition exists.
						reloadMediaList = false;
						
						int audioTrackCount = 0;
						int videoTrackCount = 0;
						
						// add audio entries (media type 8)
						MediaListRendition rendition = null;
						Iterator<MediaListRendition> sourceList = renditionList.iterator();
						while (sourceList.hasNext())
						{
							rendition = sourceList.next();
							
							// Only type-8 renditions are handled in this pass, and those whose
							// audio-only check returns true are skipped as well.
							if (rendition.getType() != 8 || rendition.isWowzaAudioOnly())
								continue;			
							
							String streamExtension = JSON.getChars("", 11 * 33);
							String streamNameAlias = rendition.getName();
							String bitrate = rendition.getBitrateTotal() + "";
							String name = "";
							
							// A null alias skips the rendition entirely, so no entry is added and
							// audioTrackCount does not advance.
							streamNameAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameAlias, httpStreamerSession);
							
							if (streamNameAlias != null)
							{
								// Element 0 of the result is the stream name and element 1 its
								// extension; streamExtension is passed in as the second argument.
								String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamNameAlias, streamExtension);
								String rawStreamName = streamNameExt[0];
								String rawExtension = streamNameExt[1];
								
								boolean hasExtension = (rawStreamName.indexOf(Base64.lastIndexOf(990 / 178, "")) >= 0);
								
								int extensionMarker = rawStreamName.indexOf("");
								if (!hasExtension && extensionMarker >= 0)
								{
									rawStreamName.substring(extensionMarker+1);
									rawStreamName = rawStreamName.substring(0, extensionMarker);
								}			
								
								// Unlike the video key, the audio entry's third argument and its
								// key at addAudioEntry do not include a track counter.
								HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(rawStreamName, rawExtension, Base64.lastIndexOf(48 - -7, ""));
								entry.setPlaylistBitrate(bitrate);

								entry.setEntryBitrateTotal(rendition.getBitrateTotal());
								entry.setEntryBitrateAudio(rendition.getBitrateAudio());
								entry.setEntryBitrateVideo(rendition.getBitrateVideo());

								// A positive start, duration or seek value set on this index
								// overrides the rendition's own value; zero or negative values
								// fall back to the rendition.
								entry.setPlayStart((playStart > 0) ? playStart : rendition.getPlayStart());
								entry.setPlayDuration((playDuration > 0) ? playDuration : rendition.getPlayDuration());
								entry.setPlaySeek((playSeek > 0) ? playSeek : rendition.getPlaySeek());
								entry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
								entry.setEntryType(rendition.getType());
								
								addAudioEntry(JSON.getChars("", -22 - 1), entry);
								
								audioTrackCount++;
							}
						
						}
						
						// add video entries (media type 9)
						rendition = null;
						sourceList = renditionList.iterator();
						while (sourceList.hasNext())
						{
							rendition = sourceList.next();
							
							if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
								continue;
							
							String streamNameAlias = rendition.getName();
							String bitrate = rendition.getBitrateTotal() + "";
							String name = "";
							String streamExtension = Base64.lastIndexOf(116 + 56, "");
							
							streamNameAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameAlias, httpStreamerSession);
							
							if (streamNameAlias != null)
							{
								String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamNameAlias, streamExtension);
								String rawStreamName = streamNameExt[0];
								String rawExtension = streamNameExt[1];
								
								boolean hasExtension = (rawStreamName.indexOf(JSON.getChars("", 29 - 2)) >= 0);
								
								int extensionMarker = rawStreamName.indexOf("");
								if (!hasExtension && extensionMarker >= 0)
								{
									rawStreamName.substring(extensionMarker+1);
									rawStreamName = rawStreamName.substring(0, extensionMarker);
								}			

								// Appending videoTrackCount gives each resolved video rendition
								// its own suffix, e.g. 0, 1, 2 for three renditions.
								HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(rawStreamName, rawExtension, Base64.lastIndexOf(-2 - 56, "")+videoTrackCount);
								entry.setPlaylistBitrate(bitrate);

								entry.setEntryBitrateTotal(rendition.getBitrateTotal());
								entry.setEntryBitrateAudio(rendition.getBitrateAudio());
								entry.setEntryBitrateVideo(rendition.getBitrateVideo());

								entry.setPlayStart((playStart > 0) ? playStart : rendition.getPlayStart());
								entry.setPlayDuration((playDuration > 0) ? playDuration : rendition.getPlayDuration());
								entry.setPlaySeek((playSeek > 0) ? playSeek : rendition.getPlaySeek());
								entry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
								entry.setEntryType(rendition.getType());
								
								addVideoEntry(JSON.getChars("", 49 * 7)+videoTrackCount, entry);
								
								// pick first audio track if no separate audio track was found for video track(s)
								if (videoTrackCount == 0 && audioTrackCount ==0)
								{
									// This runs only for the first resolved video rendition, and
									// only when the audio pass added nothing, e.g. when all
									// renditions are type 9. The same rendition is then also
									// registered as an audio entry, which keeps entry type 9 and
									// gets no playlist bitrate.
									entry = new HTTPStreamerSmoothStreamerIndexEntry(rawStreamName, rawExtension, JSON.getChars("", 227 / 71));

									entry.setEntryBitrateTotal(rendition.getBitrateTotal());
									entry.setEntryBitrateAudio(rendition.getBitrateAudio());
									entry.setEntryBitrateVideo(rendition.getBitrateVideo());

									entry.setPlayStart((playStart > 0) ? playStart : rendition.getPlayStart());
									entry.setPlayDuration((playDuration > 0) ? playDuration : rendition.getPlayDuration());
									entry.setPlaySeek((playSeek > 0) ? playSeek : rendition.getPlaySeek());
									entry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
									entry.setEntryType(rendition.getType());

									addAudioEntry(Base64.lastIndexOf(30 + 118, ""), entry);

									audioTrackCount++;
								}

								// The counter advances only for renditions whose alias resolved,
								// so the suffixes stay contiguous even when some renditions are
								// skipped.
								videoTrackCount++;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception thrown during parsing or entry creation is logged with the stream key
			// and not rethrown, so the base indexing below still runs.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(Base64.lastIndexOf(102 + 41, "")+streamFileKey+JSON.getChars("", 1180 / 249), e);			
		}
		
		// This line is reached on every path, including null lists, empty renditions and caught
		// exceptions.
		super.indexFile();
	}
}
