/*
 * Builds a bitrate-keyed list of renditions for one HTTP streaming request from a parsed media
 * list, rather than from packetized media. init sets up a stream object for the request and, when
 * the query string's content type is 2, calls indexPlaylist to fill the index. The map and the
 * ordered list are both guarded by the lock on items. The stream-name, bitrate and lookup methods
 * read those two collections, while the chunk, playlist and ABST methods return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase {
	/**
	 * Keyed by the decimal string of each rendition's total bitrate. Two renditions with the same
	 * bitrate leave only the later one here, while both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Renditions in media-list order, for the list-returning accessors. Always changed together
	 * with items under the items lock.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext httpContext, IHTTPStreamerSession httpSession, String extension, String qs, String pathInfo, long firstFile, long lastFile, long endNumber, TimedTextRequest ttRequest, String URL) {
		super.init(httpContext, httpSession, extension, qs, pathInfo, firstFile, lastFile, endNumber, ttRequest, URL);

		MediaStreamMap mediaStreamMap = this.appInstance.getStreams();
		// A new stream object is built for the request and registered against the instance's
		// stream map with empty properties. It is then named from the request path and query
		// string, and the session is attached before any indexing.
		this.stream = new MediaStreamDisconnected();
		this.stream.init(mediaStreamMap, 0, new WMSProperties());
		this.stream.setName(pathInfo, null, qs, null, 0.0, -1.0, 1);

		this.stream.setHTTPStreamerSession(httpSession);

		// content type 2 denotes a media list
		if (this.appInstance.getMediaReaderContentType(qs) == 2)
			indexPlaylist();
	}

	public void indexPlaylist() {
		// Joins application, instance, extension and stream name with no separator. Used only in
		// log messages.
		String streamKey = this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + this.streamExt + "" + this.streamName;
		try {
			MediaList mediaList = MediaListUtils.parseMediaList(this.appInstance, this.streamName, this.streamExt, this.httpStreamerSession);
			// A missing media list, a missing first segment or an empty rendition list each set
			// reloadMediaList, log a warning and add nothing.
			if (mediaList == null) {
				this.reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.lastIndexOf(125 + 96, "") + streamKey + JSON.getChars(
						"", 1024 / 226));
			} else {
				MediaListSegment mediaSegment = mediaList.getFirstSegment();
				if (mediaSegment == null) {
					this.reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.getChars("", 15 + 108) + streamKey + JSON.getChars("",
							11 * 41));
				} else {
					List<MediaListRendition> renditions = mediaSegment.getRenditions();
					if (renditions.size() <= 0) {
						this.reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.getChars("", 45 * 15) + streamKey
								+ Base64.lastIndexOf(42 - 17, ""));
					} else {
						// Cleared whenever renditions exist, even if the filter below rejects
						// every one and the index stays empty.
						this.reloadMediaList = false;

						for (MediaListRendition renditionStr : renditions) {
							// only video renditions (type 9) that are not audio-only
							if (renditionStr.getType() != 9 || renditionStr.isWowzaAudioOnly())
								continue;

							String streamName = renditionStr.getName();
							long bitrate = renditionStr.getBitrateTotal();

							HTTPStreamerSanJoseLiveIndexItem sjItem = new HTTPStreamerSanJoseLiveIndexItem(this);
							sjItem.setStreamName(streamName);
							sjItem.setBitrate(bitrate);

							// Both collections are updated under one lock, so a snapshot never
							// sees an item in one but not the other.
							synchronized (this.items) {
								// For example, a bitrate of 800000 is stored under "800000", the
								// exact string bitrateStrToStreamName must be given.
								this.items.put(bitrate + "", sjItem);
								this.order.add(sjItem);
							}
						}
					}
				}
			}

		} catch (Exception ex) {
			// Any failure is logged with the stream key, and items added before it stay in the
			// index.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.lastIndexOf(409 / 95, "") + streamKey
					+ Base64.lastIndexOf(14 + 59, ""), ex);
		}
	}

	/**
	 * open, indexFile and close do nothing, and getChunk returns no chunk, since this index only
	 * describes renditions.
	 */
	@Override
	public void open() {}

	@Override
	public void indexFile(IHTTPStreamerSession httpSession) {}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int requestNumber, long chunkDuration) {
		return null;
	}

	@Override
	public void close() {}

	@Override
	public List<String> getStreamNamesRaw() {
		List<String> v = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> orderSnapshot = snapshotOrder();
		for (HTTPStreamerSanJoseLiveIndexItem sjItem : orderSnapshot) {
			v.add(sjItem.getStreamName());
		}
		return v;
	}

	@Override
	public List<String> getStreamNames() {
		List<String> v = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> orderSnapshot = snapshotOrder();
		for (HTTPStreamerSanJoseLiveIndexItem sjItem : orderSnapshot) {
			String streamName = adjustStreamName(sjItem.getStreamName());
			if (streamName != null)
				v.add(streamName);
		}
		return v;
	}

	/**
	 * Copies order under the lock so callers iterate outside it and are not disturbed by a
	 * concurrent indexPlaylist.
	 */
	private final List<HTTPStreamerSanJoseLiveIndexItem> snapshotOrder() {
		List<HTTPStreamerSanJoseLiveIndexItem> orderSnapshot = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		synchronized (this.items) {
			orderSnapshot.addAll(this.order);
		}
		return orderSnapshot;
	}

	@Override
	public String getPlaylistStr() {
		return null;
	}

	@Override
	public List<Long> getBitrates() {
		List<Long> v = new ArrayList<Long>();
		List<HTTPStreamerSanJoseLiveIndexItem> orderSnapshot = snapshotOrder();
		for (HTTPStreamerSanJoseLiveIndexItem sjItem : orderSnapshot)
			v.add(new Long(sjItem.getBitrate()));

		return v;
	}

	@Override
	public String bitrateStrToStreamName(String sBitrate) {
		String streamName = null;
		HTTPStreamerSanJoseLiveIndexItem bitrateItem = null;
		synchronized (this.items) {
			bitrateItem = this.items.get(sBitrate);
		}
		if (bitrateItem != null)
			streamName = adjustStreamName(bitrateItem.getStreamName());

		return streamName;
	}

	@Override
	public byte[] getABSTData(String qs) {
		return null;
	}
}
