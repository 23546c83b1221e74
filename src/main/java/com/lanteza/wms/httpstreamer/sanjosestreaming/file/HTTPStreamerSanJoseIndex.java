/*
 * Builds and serves per-rendition index data for an on-demand HTTP stream. init either wraps the
 * requested file in one HTTPStreamerSanJoseIndexItem or, when the reader content type is 2, parses
 * a media list into one item per qualifying rendition. Items are kept in insertion order in a list
 * and, for media lists, also keyed by bitrate string, with both collections guarded by the items
 * map's monitor. Open, close and file indexing fan out to every item; getABSTData serializes an
 * item's fragment timing into a binary bootstrap buffer, getPlaylistStr builds the text manifest
 * that embeds those buffers, and getChunk routes chunk requests to one item.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Bitrate string (the rendition's total bitrate plus "") to item; only indexPlaylist fills it,
	 * so for a single file it stays empty. Its monitor also guards order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Items in the order they were added; this sets manifest order and segment ids. A duplicate
	 * bitrate adds a second entry here while replacing the earlier one in items.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	
	public HTTPStreamerSanJoseIndex()
	{
	}
	
	/**
	 * The base init must run first because appInstance and the stored play parameters read below
	 * come from it. A detached stream is created and named from the extension and stream name, and
	 * that naming step needs the session to be set up.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerApplication,IHTTPStreamerSession httpStreamerSession,String filePrefix,String streamName,String extension,long startTime, long duration, long offset, TimedTextRequest timedTextRequest, String queryStr)
	{
		super.init(httpStreamerApplication, httpStreamerSession, filePrefix, streamName, extension, startTime, duration, offset, timedTextRequest, queryStr);
		
		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(extension, null, streamName, null, 0.0, -1.0, 1);  			
		stream.setHTTPStreamerSession(httpStreamerSession);	
		
		// Content type 2 goes down the media list path, which may yield several items. Any other
		// value yields exactly one item built from the request's own play start, duration, seek
		// and transcode group.
		int contentType = appInstance.getMediaReaderContentType(streamName);
		
		if (contentType == 2)
			indexPlaylist();
		else
		{
			HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
			indexItem.setStreamName(streamName+""+extension);
			indexItem.setPlayStart(getPlayStart());
			indexItem.setPlayDuration(getPlayDuration());
			indexItem.setPlaySeek(getPlaySeek());
			indexItem.setVODTranscodeNGRP(getVODTranscodeNGRP());
			// Only order gets the single item, so lookups by bitrate string find nothing and
			// callers fall back on the single-entry case.
			synchronized(items)
			{
				order.add(indexItem);
			}
		}
	}
	
	/**
	 * Returns names exactly as stored, one per item, in order. Iterating a snapshot lets the lock
	 * be released before each item is called.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem indexItem : getOrderSnapshot())
		{
			streamNames.add(indexItem.getStreamName());
		}
		return streamNames;
	}

	/**
	 * Drops any item whose adjusted name is null, so the result can be shorter than getBitrates
	 * and its positions need not line up with it.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem indexItem : getOrderSnapshot())
		{
			String adjustedStreamName = adjustStreamName(indexItem.getStreamName());
			if (adjustedStreamName != null)
				streamNames.add(adjustedStreamName);
		}
		return streamNames;
	}

	/**
	 * One entry per item in order. For a single-file index, nothing here sets the bitrate, so it
	 * is whatever the item reports.
	 */
	@Override
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for(HTTPStreamerSanJoseIndexItem indexItem : getOrderSnapshot())
		{
			bitrates.add(new Long(indexItem.getBitrate()));
		}
		return bitrates;
	}

	/**
	 * Exact match on the bitrate string, e.g. "800000". For a single-file index the map is empty,
	 * so this returns null.
	 */
	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized(items)
		{
			indexItem = items.get(bitrateStr);
		}
		if (indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());

		return streamName;
	}
	
	/**
	 * On failure this leaves reloadMediaList true and adds no items. It is cleared only once a
	 * first segment with at least one rendition is found.
	 */
	@SuppressWarnings("unchecked")
	public void indexPlaylist()
	{
		// Identifies the application, instance, extension and stream in every log line below.
		String context = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.getChars("", 84 + 87)+context+Base64.lastIndexOf(33 * 3, ""));
				return;
			}

			// get first segment
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.lastIndexOf(39 - 41, "")+context+JSON.getChars("", 1324 / 192));
				return;
			}

			// get segment renditions
			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.lastIndexOf(17 - -31, "")+context+JSON.getChars("", 11 * 31));
				return;
			}
			
			// Cleared before filtering, so a list whose renditions are all skipped still counts as
			// loaded and yields zero items.
			reloadMediaList = false;
			
			// build index of renditions
			for(MediaListRendition rendition : renditions)
			{
				// Keeps only renditions whose type is 9 and that are not flagged audio-only.
				if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
					continue;
				
				String streamName = rendition.getName();
				long bitrate = rendition.getBitrateTotal();
				
				HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
				indexItem.setStreamName(streamName);
				indexItem.setBitrate(bitrate);
				indexItem.setResolvePlayAlias(true);
				// A request-level value above zero overrides the rendition's own value. For
				// example, a request start of 0 with a rendition start of 5000 gives 5000.
				indexItem.setPlayStart(getPlayStart()>0?getPlayStart():rendition.getPlayStart());
				indexItem.setPlayDuration(getPlayDuration()>0?getPlayDuration():rendition.getPlayDuration());
				indexItem.setPlaySeek(getPlaySeek()>0?getPlaySeek():rendition.getPlaySeek());
				indexItem.setVODTranscodeNGRP(getVODTranscodeNGRP());
				
				// Added to both collections under one lock, so a snapshot never sees an item in
				// one collection but not the other.
				synchronized(items)
				{
					items.put(bitrate+"", indexItem);
					order.add(indexItem);
				}			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.getChars("", -8 - 2)+context+Base64.lastIndexOf(63 * 35, ""), e);
		}
	}

	/**
	 * Each item is indexed in turn. An exception from one item is logged and the rest still run.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		for(HTTPStreamerSanJoseIndexItem indexItem : getOrderSnapshot())
		{
			String context = appInstance.getContextStr()+""+indexItem.getStreamName();
			try
			{
				indexItem.indexFile(httpSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.lastIndexOf(-16 + 65, "")+context+JSON.getChars("", 92 + 33), e);
			}
		}
	}

	/**
	 * Copies order under the lock so callers can iterate and call into items without holding it.
	 * Items added later do not appear in a copy already taken.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> getOrderSnapshot()
	{
		List<HTTPStreamerSanJoseIndexItem> orderSnapshot = new ArrayList<HTTPStreamerSanJoseIndexItem>();			
		synchronized(items)
		{
			orderSnapshot.addAll(order);
		}
		return orderSnapshot;
	}

	/**
	 * Like open and indexFile, one item's failure is logged and does not stop the others.
	 */
	@Override
	public void close()
	{
		for(HTTPStreamerSanJoseIndexItem indexItem : getOrderSnapshot())
		{
			String context = appInstance.getContextStr()+""+indexItem.getStreamName();
			try
			{
				indexItem.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.getChars("", 51 * 7)+context+JSON.getChars("", 23 + 11), e);
			}
		}
	}

	@Override
	public void open()
	{
		for(HTTPStreamerSanJoseIndexItem indexItem : getOrderSnapshot())
		{
			String context = appInstance.getContextStr()+""+indexItem.getStreamName();
			try
			{
				indexItem.open();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.getChars("", 31 * 9)+context+Base64.lastIndexOf(19 - 3, ""), e);
			}
		}
	}

	/**
	 * A single item is returned whatever bitrateStr is, even null. With several items an exact key
	 * match is needed, and with no items or no match the result is null.
	 */
	@Override
	public byte[] getABSTData(String bitrateStr)
	{
		init();
		byte[] abstData = null;
		
		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized(items)
		{
			if (order.size() == 1)
				indexItem = order.get(0);
			else if (bitrateStr != null && order.size() > 1)
				indexItem = items.get(bitrateStr);
		}
		if (indexItem != null)
			abstData = getABSTData(indexItem);
		
		return abstData;
	}
	
	
	/**
	 * Returns null when the item is null, has no index entries, or an exception is thrown while
	 * writing. The byte budget is computed first so the buffer can be allocated at its final size.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem indexItem)
	{
		init();
		byte[] abstData = null;
		if (indexItem != null)
		{
			SanJoseRandomAccessBuffer rab = null;
			int size = 0;
			try
			{
				int indexCount = indexItem.getIndexCount();
				if (indexCount > 0)
				{
					String movieIdentifier = "";
					String serverBaseURL = "";
					String movieStr = "";
					String muxTicketsStr = "";
					String drmData = "";
					String fragmentDrmData = "";
					
					int segmentCount = 1;
					// All fragments go in one segment, so one segment entry describes them and
					// every index entry becomes one fragment run entry.
					int fragmentsPerSegment = indexCount;
					
					size = 0;
					
					size += 8; // atom size + type
					size += 4; // vers + flags
					size += 4; // bootstrapInfoVersion
					size += 1; // profile(2) + live(1) + update(1)
					size += 4; // timeScale
					size += 8; // currentMediaTime			
					size += 8; // smpteTimeCodeOffset

					size += SanJoseUtilities.getABSTStringLength(movieIdentifier); // movieIdentifier					
					size += 1;
					size += 1;
					size += 1;
					size += SanJoseUtilities.getABSTStringLength(serverBaseURL); // serverBaseURL
					size += SanJoseUtilities.getABSTStringLength(movieStr); // movieStr
					size += SanJoseUtilities.getABSTStringLength(muxTicketsStr); // muxTicketsStr
					
					size += 1; // segTableCount
					
					size += 8; // segment table atom size + type
					size += 4; // vers + flags		
					size += 1; // drmData flag
					size += SanJoseUtilities.getABSTStringLength(drmData); // drmData					
					size += 4; // qualityEntryCount
					// Each segment entry is 8 bytes (first segment and fragment count, 4 each);
					// with segmentCount 1 that adds 8.
					size += (segmentCount << 3); // segment entries // format is 4 bytes firstSegement followed by 4 bytes fragment per segment
					
					size += 1; // fragTableCount
					size += 8; // fragment table atom size + type
					size += 4; // vers + flags		
					size += 4; // timeScale
					size += 1; // drmData flag
										
					size += SanJoseUtilities.getABSTStringLength(fragmentDrmData); // drmData
					size += 4; // fragmentRunEntryCount
					
					// Each fragment run entry is 16 bytes (4 + 8 + 4), so 3 index entries add 48
					// bytes.
					size += (fragmentsPerSegment << 4); // fragmentRunEntries (4 bytes index, 8 bytes time, 4 bytes duration)
					
					rab = new SanJoseRandomAccessBuffer(size);

					byte[] cbuff4 = new byte[4];
					byte[] cbuff8 = new byte[8];
					
					// The outer atom's start is kept so writeAtomSize can later patch the four
					// zero bytes written here with the finished length.
					long abstLoc1 = rab.getFilePointer();

					rab.write(cbuff4);
					rab.write(Base64.lastIndexOf(71 + 50, "").getBytes());

					// A 1-byte version of 1 followed by 3 bytes of zero flags; the segment and
					// fragment tables repeat this layout.
					BufferUtils.longToByteArray(1, cbuff4, 0, 1);
					rab.write(cbuff4, 0, 1);
					
					BufferUtils.longToByteArray(0, cbuff4, 0, 3);
					rab.write(cbuff4, 0, 3);

					// bootstrapinfo version
					BufferUtils.intToByteArray(1, cbuff4, 0, 4);
					rab.write(cbuff4);

					// profile
					// live
					// update
					int bitnum = 0;							
					// With bitnum 0 all three flags are false, so aav works out to 0 and the byte
					// written is 0.
					boolean bprofile = (bitnum & (1 << 5)) != 0;
					boolean blive = (bitnum & 1) != 0;
					boolean bupdate = (bitnum & 1) != 0;
					
					int aav = (bitnum << 6);
					aav += bprofile?32:0;
					aav += blive?1:0;
					aav += bupdate?1:0;
					
					BufferUtils.intToByteArray(aav, cbuff4, 0, 1);
					rab.write(cbuff4, 0, 1);

					// timeScale
					BufferUtils.longToByteArray(1000, cbuff8, 0, 4);
					// A timescale of 1000 means timecodes below are counted in thousandths of a
					// second.
					rab.write(cbuff8, 0, 4);

					// currentMediaTime
					BufferUtils.longToByteArray(indexItem.getIndexItem(indexCount-1).getStopTimecode(), cbuff8, 0, 8);
					// The current media time is the stop timecode of the last index entry, e.g.
					// 60000 for a stream whose last fragment ends at 60000.
					rab.write(cbuff8);
					
					// smpteTimeCodeOffset
					BufferUtils.longToByteArray(0, cbuff8, 0, 8);
					rab.write(cbuff8);
					
					rab.write(movieIdentifier.getBytes());
					rab.write(0);
					rab.write(1);
					rab.write(0);
					rab.write(1);
					rab.write(serverBaseURL.getBytes()); // serverBaseURL
					rab.write(0);
					rab.write(movieStr.getBytes()); // movieStr
					rab.write(0);
					rab.write(muxTicketsStr.getBytes()); // muxTicketsStr
					rab.write(0);
					
					rab.write(1); // segTableCount

					// The segment table's start is kept for writeAtomSize, which patches its size
					// before the fragment table begins so the two nested sizes do not overlap.
					long segmentTableLoc = rab.getFilePointer();
					rab.write(cbuff4);
					rab.write(Base64.lastIndexOf(43 - 18, "").getBytes());
					
					BufferUtils.longToByteArray(1, cbuff4, 0, 1);
					rab.write(cbuff4, 0, 1);
					
					BufferUtils.longToByteArray(0, cbuff4, 0, 3);
					rab.write(cbuff4, 0, 3);

					// drmData flag
					rab.write(1);
					rab.write(drmData.getBytes());
					rab.write(0);
					
					// qualityEntryCount
					BufferUtils.longToByteArray(segmentCount, cbuff4, 0, 4);
					rab.write(cbuff4);

					// Fragment numbering starts at 1; the single segment entry says segment 1
					// holds fragmentsPerSegment fragments.
					int fid = 1;
					
					// Segment Entries
					for(int i=0; i<segmentCount; i++)
					{
						// First Segement index
						BufferUtils.longToByteArray(fid, cbuff4, 0, 4);
						rab.write(cbuff4);
						
						// Fragments per segment
						BufferUtils.longToByteArray(fragmentsPerSegment, cbuff4, 0, 4);
						rab.write(cbuff4);
						
						fid++;
					}
					
					// Must run after the last segment entry so the patched size covers the whole
					// segment table.
					rab.writeAtomSize(segmentTableLoc);							
					// ---- write fragment table
					rab.write(1); // fragTableCount
					
					long fragmentTableLoc = rab.getFilePointer();
					rab.write(cbuff4);
					rab.write(JSON.getChars("", 23 * 23).getBytes());
					
					BufferUtils.longToByteArray(1, cbuff4, 0, 1);
					rab.write(cbuff4, 0, 1);
					
					BufferUtils.longToByteArray(0, cbuff4, 0, 3);
					rab.write(cbuff4, 0, 3);

					// timeScale
					BufferUtils.longToByteArray(1000, cbuff4, 0, 4);
					rab.write(cbuff4);

					// drmData flag
					rab.write(1);
					rab.write(fragmentDrmData.getBytes());
					rab.write(0);
					
					// fragmentRunEntryCount
					BufferUtils.longToByteArray(fragmentsPerSegment, cbuff4, 0, 4);
					rab.write(cbuff4);

					// fragmentRunEntries
					for(int i=0; i<indexCount; i++)
					{
						// Fragment numbers are 1-based: index entry i is fragment i+1.
						fid = i+1;
						IHTTPStreamerSanJoseIndexItem file = indexItem.getIndexItem(i);
						long ptsHTTP = file.getStartTimecode();
						// Duration is stop minus start; an entry from 4000 to 8000 gives 4000 at
						// timescale 1000. Only the low 4 bytes are written.
						long fragDurMS = file.getStopTimecode()-file.getStartTimecode();
						
						// first fragment
						BufferUtils.longToByteArray(fid, cbuff4, 0, 4);
						rab.write(cbuff4);
						
						// firstFragmentTimestamp
						BufferUtils.longToByteArray(ptsHTTP, cbuff8, 0, 8);
						rab.write(cbuff8);
						
						// fragmentDuration
						BufferUtils.longToByteArray(fragDurMS, cbuff4, 0, 4);
						rab.write(cbuff4);
					}
					
					// Inner table first, then outer atom, so the outer size includes both tables.
					rab.writeAtomSize(fragmentTableLoc);							
					rab.writeAtomSize(abstLoc1);	
			
					rab.close();
					
					// Close comes before toArray so the array holds the finished bytes.
					abstData = rab.toArray();
				}
			}
			catch (Exception e)
			{
				// The error is logged, abstData stays null, and callers treat the item as having
				// no bootstrap data.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(40 + 34, ""), e);				
			}			
		}
		
		return abstData;
	}

	/**
	 * Assembles the manifest in one StringBuffer. An exception in the middle is logged and the
	 * text built so far is still returned.
	 */
	@Override
	public String getPlaylistStr()
	{
		init();
		
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		StringBuffer playlistBuffer = new StringBuffer();		
		// -1 and null mark "not found yet" for the scan that follows.
		int maxWidth = -1;
		int maxHeight = -1;
		long duration = -1;
		String mimeType = null;
		byte[] metaDataBytes = null;
		
		List<HTTPStreamerSanJoseIndexItem> orderSnapshot = getOrderSnapshot();
		
		// look through the index items looking for duration and metadata 
		for(HTTPStreamerSanJoseIndexItem indexItem : orderSnapshot)
		{
			int width = indexItem.getWidth();
			int height = indexItem.getHeight();
			// The maximum is replaced only when width and height both exceed it: 640x360 then
			// 1280x720 gives 1280x720, and a later 1920x700 is ignored because 700 is not above
			// 720.
			if (height > 0 && width > 0 && width > maxWidth && height > maxHeight)
			{
				maxWidth = width;
				maxHeight = height;
			}
			
			// Duration and MIME type come from the first item that has them, in order.
			if (duration < 0)
				duration = indexItem.getTrimmedDuration();
			
			if (mimeType == null)
				mimeType = indexItem.getMimeType();
			
			// Metadata bytes are collected only when a transcoder session exists, since only the
			// transcoder branch below reads them.
			if (transcoderVODSession != null && metaDataBytes == null)
				metaDataBytes = indexItem.getMetaDataBytes();		
		}
		
		// get the max video resolution from the transcoder indexes
		HTTPStreamerSanJoseTranscoderVODIndex transcoderVODIndex = null;
		if (transcoderVODSession != null)
			transcoderVODIndex = (HTTPStreamerSanJoseTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
		
		// When the transcoder index reports a positive size, it replaces the size found from the
		// items.
		if (transcoderVODIndex != null)
		{
			if (transcoderVODIndex.maxWidth > 0 && transcoderVODIndex.maxHeight > 0)
			{
				maxWidth = transcoderVODIndex.maxWidth;
				maxHeight = transcoderVODIndex.maxHeight;
			}
		}
		
		try
		{
			playlistBuffer.append(Base64.lastIndexOf(676 / 173, ""));
			playlistBuffer.append(Base64.lastIndexOf(-45 - -54, ""));
			
			// streamId
			if (streamName != null)
				playlistBuffer.append(JSON.getChars("", 35 * 41) + xmlCleanStr(streamName) + JSON.getChars("", 46 + 86) + "\n");

			// width and height
			if (maxWidth > 0 && maxHeight > 0)
			{
				playlistBuffer.append(Base64.lastIndexOf(544 / 81, "") + maxWidth + Base64.lastIndexOf(15 + 101, "") + "\n");
				playlistBuffer.append(Base64.lastIndexOf(35 * 15, "") + maxHeight + JSON.getChars("", 310 / 80) + "\n");
			}
			
			// duration
			if (duration > 0)
				playlistBuffer.append(JSON.getChars("", 1627 / 246) + (duration / 1000.0) + JSON.getChars("", 64 + 24) + "\n");
			
			// mimeType
			if (mimeType != null)
				playlistBuffer.append(Base64.lastIndexOf(23 - -54, "") + mimeType + JSON.getChars("", 21 - 16) + "\n");
			
			playlistBuffer.append(Base64.lastIndexOf(-31 - -60, ""));
			playlistBuffer.append(Base64.lastIndexOf(18 + 84, ""));

			// Segment ids number the stream entries from 1 across both branches below; when a
			// transcoder session exists the first branch adds none, so destinations start at 1.
			int segmentId = 1;
			
			// atom entries
			Map<String, HTTPStreamerSanJoseIndexBase.ABSTCacheItem> atomMap = new HashMap<String, HTTPStreamerSanJoseIndexBase.ABSTCacheItem>();
			// Each distinct bootstrap buffer gets the next atom id, starting at 1, in order of
			// first appearance.
			int atomId = 1;
			
			for(HTTPStreamerSanJoseIndexItem indexItem : orderSnapshot)
			{
				byte[] abstString = getABSTData(indexItem);
				String abstPrefix = JSON.getChars("", 34 + 68);
	
				int atomIndex = 0;
				
				if (abstString != null)
				{
					// With several items, buffers are matched by CRC32 so identical ones are
					// written once and shared. For example, two renditions with the same fragment
					// timing both point at atom 1.
					if (order.size() > 1)
					{
						Checksum checksum = new CRC32();
						checksum.update(abstString, 0, abstString.length);
						long crc = checksum.getValue();

						ABSTCacheItem abstCacheItem = atomMap.get(abstPrefix+""+crc);
						if (abstCacheItem == null)
						{
							abstCacheItem = new HTTPStreamerSanJoseIndexBase.ABSTCacheItem(atomId, Base64.encodeBytes(abstString, 8));
							atomId++;
							atomMap.put(abstPrefix+""+crc, abstCacheItem);
							
							playlistBuffer.append(JSON.getChars("", -42 - -17) + abstPrefix + JSON.getChars("", -56 - 8) + abstCacheItem.index + Base64.lastIndexOf(-18 - 46, "") + abstCacheItem.name + Base64.lastIndexOf(41 - 15, "") + "\n");								
						}
						atomIndex = abstCacheItem.index;
					}
					else
					{
						// A single item always uses atom 1, and its buffer is written inline
						// without a cache lookup.
						atomIndex = 1;
						playlistBuffer.append(Base64.lastIndexOf(24 + 62, "") + abstPrefix + Base64.lastIndexOf(1 + 43, "") + atomIndex + Base64.lastIndexOf(567 / 126, "") + Base64.encodeBytes(abstString, 8) + Base64.lastIndexOf(432 / 93, "") + "\n");								
					}
				}
				
				if (transcoderVODSession == null)
				{
					// Bitrate falls back from declared to calculated to 125000 when neither is
					// positive.
					long bitrate = indexItem.getBitrate() > 0?indexItem.getBitrate():(indexItem.getCalculatedBitrate()>0?indexItem.getCalculatedBitrate():125000L);
					// Converted to kilo units by dividing by 1024 with a floor of 1; 125000 gives
					// 122 and 500 gives 1.
					long bitrateKb = bitrate / 1024;
					if (bitrateKb <= 0)
						bitrateKb = 1;
					
					String bitrateStr = bitrate+"";
					String bitrateKbStr = bitrateKb+"";
	
					int width = indexItem.getWidth();
					int height = indexItem.getHeight();
					
					String resolutionAttrib = "";
					if (width > 0 && height > 0)
						resolutionAttrib = Base64.lastIndexOf(1180 / 177, "") + width + JSON.getChars("", 25 * 39) + height + JSON.getChars("", -41 - 6);
	
					// The name template has its placeholders replaced by the play start, duration,
					// seek and transcode group when set, or removed when not. The bitrate
					// placeholder is always filled with the full bitrate, not the kilo value.
					String streamName = JSON.getChars("", 341 / 61);
					
					if (playStart > 0)
						streamName = streamName.replace(Base64.lastIndexOf(268 / 65, ""), JSON.getChars("", -34 - 28) + playStart);
					else
						streamName = streamName.replace(JSON.getChars("", 41 - -8), "");
					
					if (playDuration > 0)
						streamName = streamName.replace(Base64.lastIndexOf(-5 - -35, ""), Base64.lastIndexOf(1224 / 196, "") + playDuration);
					else
						streamName = streamName.replace(Base64.lastIndexOf(33 * 53, ""), "");
	
					if (playSeek > 0)
						streamName = streamName.replace(Base64.lastIndexOf(64 + 122, ""), Base64.lastIndexOf(449 / 83, "") + playSeek);
					else
						streamName = streamName.replace(JSON.getChars("", 32 - -21), "");

					if (vodTranscodeNGRP != null)
						streamName = streamName.replace(JSON.getChars("", 51 - -9), JSON.getChars("", 559 / 86) + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
					else
						streamName = streamName.replace(Base64.lastIndexOf(-52 - -35, ""), "");
					
					streamName = streamName.replace(JSON.getChars("", 43 + 21), bitrateStr);
					
					// Each stream entry refers to its bootstrap atom by atomIndex. If the item had
					// no buffer, atomIndex stays 0.
					playlistBuffer.append(JSON.getChars("", -53 - -9) + segmentId + JSON.getChars("", 93 - 41) + atomIndex + JSON.getChars("", 46 - -19) + resolutionAttrib + Base64.lastIndexOf(45 + 75, "") + bitrateKbStr + JSON.getChars("", 4 - 40) + streamName + Base64.lastIndexOf(-4 - 40, "") + "\n");

					String metaData = indexItem.getMetaData();
					if (metaData != null)
						playlistBuffer.append(JSON.getChars("", 43 * 19) + metaData + Base64.lastIndexOf(-42 - 57, "") + "\n");
					
					playlistBuffer.append(JSON.getChars("", 899 / 162));
					
					// Incremented only for entries actually written, so ids have no gaps.
					segmentId++;
				}
			}
			
			if (transcoderVODSession != null)
			{
				// Holds the session's lock while reading the destination order and map, so both
				// are read from the same state.
				synchronized(transcoderVODSession.getLock())
				{
					
					List<String> streamingURLs = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map streamingIndexes = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					
					for(String streamingBaseURL : streamingURLs)
					{
						HTTPStreamerSanJoseTranscoderVODDestinationIndex destinationIndex = (HTTPStreamerSanJoseTranscoderVODDestinationIndex)streamingIndexes.get(streamingBaseURL);
						if (destinationIndex == null)
							continue;
						
						byte[] abstString = null;
						
						// attempt to convert metadata bytes into an amf array we can modify
						AMFDataList metaAMFList = null;
						AMFDataMixedArray metaAMFArray = null;
						// The metadata bytes are parsed again for every destination, so edits made
						// for one destination do not carry into the next.
						if (metaDataBytes != null)
						{
							try
							{
								// Editing goes ahead only when entry 1 is of AMF type 8 (mixed
								// array); otherwise metaAMFArray stays null and no metadata is
								// emitted for this destination.
								metaAMFList = new AMFDataList(metaDataBytes);
								if (metaAMFList != null && metaAMFList.size() >= 2 && metaAMFList.getType(1) == 8)
									metaAMFArray = (AMFDataMixedArray)metaAMFList.get(1);
							}
							catch(Exception e){}
						}

						// if we are transcoding video, then modify the encoder settings
						if (metaAMFArray != null && destinationIndex.isVideoTranscode)
						{
							// Overwrites several video entries in the array with the destination's
							// frame rate, level, profile, width and height; width and height are
							// each written under three keys.
							metaAMFArray.put(JSON.getChars("", 29 * 35), new AMFDataItem(Base64.lastIndexOf(-6 - 22, "")));
							metaAMFArray.put(JSON.getChars("", 50 + 64), new AMFDataItem(destinationIndex.frameRate));
							metaAMFArray.put(Base64.lastIndexOf(473 / 105, ""), new AMFDataItem(destinationIndex.frameRate));
							metaAMFArray.put(JSON.getChars("", 18 - 31), new AMFDataItem(destinationIndex.level));
							metaAMFArray.put(JSON.getChars("", 33 - 19), new AMFDataItem(destinationIndex.profile));
							metaAMFArray.put(Base64.lastIndexOf(-14 - 9, ""), new AMFDataItem(destinationIndex.width));
							metaAMFArray.put(Base64.lastIndexOf(-58 - -37, ""), new AMFDataItem(destinationIndex.height));
							
							metaAMFArray.put(JSON.getChars("", 85 + 2), new AMFDataItem(destinationIndex.width));
							metaAMFArray.put(JSON.getChars("", -4 - 15), new AMFDataItem(destinationIndex.height));

							metaAMFArray.put(JSON.getChars("", -66 - -2), new AMFDataItem(destinationIndex.width));
							metaAMFArray.put(Base64.lastIndexOf(354 / 61, ""), new AMFDataItem(destinationIndex.height));
						}
						
						// Metadata is serialized whenever the array was found, even for
						// destinations without video transcoding, in which case the original
						// values go out unchanged.
						abstString = metaAMFArray==null?null:metaAMFList.serialize();
						String metaString = abstString==null?null:Base64.encodeBytes(abstString, 8);
						
						// Unlike the first branch, the kilo value (bitrate/1024, at least 1) is
						// what the entry carries, and there is no calculated or default fallback.
						long bitrate = destinationIndex.getBitrate();
						long bitrateKb = bitrate / 1024;
						if (bitrateKb <= 0)
							bitrateKb = 1;						
						String bitrateStr = bitrateKb+"";
						
						// atom index
						int atomIndex = 1;
						
						// Every destination entry points at atom 1, and the resolution comes from
						// the destination rather than the source items.
						String resolutionAttrib = "";
						if (destinationIndex.width > 0 && destinationIndex.height > 0)
							resolutionAttrib = Base64.lastIndexOf(701 / 198, "") + destinationIndex.width + Base64.lastIndexOf(31 * 51, "") + destinationIndex.height + Base64.lastIndexOf(11 - -63, "");
		
						String destinationStreamName = Base64.lastIndexOf(3 * 25, "");						
						
						if (playStart > 0)
							destinationStreamName = destinationStreamName.replace(Base64.lastIndexOf(772 / 129, ""), JSON.getChars("", -29 - 29) + playStart);
						else
							destinationStreamName = destinationStreamName.replace(Base64.lastIndexOf(103 - 4, ""), "");
						
						if (playDuration > 0)
							destinationStreamName = destinationStreamName.replace(JSON.getChars("", 31 - 17), JSON.getChars("", 7 * 3) + playDuration);
						else
							destinationStreamName = destinationStreamName.replace(Base64.lastIndexOf(16 + 66, ""), "");
			
						if (playSeek > 0)
							destinationStreamName = destinationStreamName.replace(Base64.lastIndexOf(3 * 33, ""), JSON.getChars("", 37 * 7) + playSeek);
						else
							destinationStreamName = destinationStreamName.replace(JSON.getChars("", -43 - 16), "");

						if (vodTranscodeNGRP != null)
							destinationStreamName = destinationStreamName.replace(Base64.lastIndexOf(26 - 23, ""), Base64.lastIndexOf(30 - -32, "") + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
						else
							destinationStreamName = destinationStreamName.replace(Base64.lastIndexOf(49 - 40, ""), "");
														
						// Same placeholder handling as the first branch, except the last
						// placeholder is filled with the destination's base URL.
						destinationStreamName = destinationStreamName.replace(Base64.lastIndexOf(367 / 104, ""), streamingBaseURL);
						
						
						playlistBuffer.append(JSON.getChars("", -39 - -61) + segmentId + JSON.getChars("", 660 / 148) + atomIndex + Base64.lastIndexOf(118 - 106, "") + resolutionAttrib + JSON.getChars("", 107 + 45) + bitrateStr + Base64.lastIndexOf(657 / 194, "") + destinationStreamName + Base64.lastIndexOf(-54 - -10, "") + "\n");
			
						// add metadata
						if (metaString != null)
							playlistBuffer.append(JSON.getChars("", 1259 / 208) + metaString + JSON.getChars("", 45 * 37) + "\n");
						
						playlistBuffer.append(JSON.getChars("", 301 / 52));
						
						segmentId++;
					}
				}
			}
			
			playlistBuffer.append(Base64.lastIndexOf(26 - -7, ""));
		}
		catch(Exception e)
		{
			// Logged without rethrowing, so a partly built manifest can be returned.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.getChars("", 39 * 47), e);
		}
				
		return playlistBuffer.toString();
	}
	
	/**
	 * A bitrate index of 0 or less gives a null key, which works only when there is exactly one
	 * item. Otherwise the index is used as the key, e.g. 800000 finds "800000", and a miss returns
	 * null.
	 */
	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrateIndex, long timecode)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		String bitrateStr = bitrateIndex>0?(bitrateIndex+""):null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized(items)
		{
			if (order.size() == 1)
				indexItem = order.get(0);
			else if (bitrateStr != null && order.size() > 1)
				indexItem = items.get(bitrateStr);
		}
		
		if (indexItem != null)
			chunk = indexItem.getChunk(timecode, bitrateIndex);			
		
		return chunk;
	}
	
}
