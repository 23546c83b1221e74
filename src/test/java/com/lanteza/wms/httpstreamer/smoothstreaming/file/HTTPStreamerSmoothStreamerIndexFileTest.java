package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.module.ModuleFunctions;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Test;

/**
 * VOD: the manifest of an MP4's index. The reader's MP4 parsing stops at hidden atom names in this build, so the
 * index entries are filled here the way MediaReaderH264SmoothStreamer.indexEntry fills them (H.264 320x240, 3 s, a key
 * frame each second); the index keys them by bitrate, drops the track that is not there and writes the manifest.
 */
public class HTTPStreamerSmoothStreamerIndexFileTest
{
	static final byte[] AVCC = {1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 8, 0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4, 1, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80};

	static class MP4Index extends HTTPStreamerSmoothStreamerIndexFile
	{
		protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
		{
			// After setAudio(false), returning true lets indexing go on; the index then drops the
			// audio entry, as checked below.
			if (!entry.isVideo())
			{
				entry.setAudio(false);	// the file has no audio track
				return true;
			}
			SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
			for (int i = 0; i < 3; i++)
				frags.put(i * 10000000L, new SmoothStreamerIndexVideoFrag(i * 10000000L, i * 10));
			entry.setVideoFrags(frags);
			SmoothStreamingMediaInfoVideo info = entry.getMediaInfoVideo();
			info.setVideoBitrate(1920);
			// 30,000,000 × 100 ns = 3 s.
			info.setVideoTrackDuration(30000000L);
			info.setVideoWidth(320);
			info.setVideoHeight(240);
			// The codec private data is the AVCC's parts, each behind a 00 00 00 01 start code, as
			// the last manifest check expects.
			info.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(H264Utils.breakApartAVCC(AVCC, 0, AVCC.length)));
			entry.setEntryBitrateVideo(1920);
			return true;
		}
	}

	/**
	 * Every method is answered by its name alone, whatever the arguments.
	 */
	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answers)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> answers.apply(m.getName()));
	}

	@Test
	public void manifestListsTheFragmentsOfTheVideoTrack()
	{
		IApplication app = proxy(IApplication.class, n -> "vod");
		ModuleFunctions modFunctions = new ModuleFunctions();
		IApplicationInstance ai = proxy(IApplicationInstance.class, n -> {
			switch (n)
			{
				case "getName": return "_definst_";
				case "getContextStr": return "vod/_definst_";
				case "getApplication": return app;
				case "getModFunctions": return modFunctions;
				case "getStreamKeyPath": return System.getProperty("java.io.tmpdir");
				// Any getter ending in Properties gets a fresh, empty WMSProperties; all other
				// methods get null.
				default: return n.endsWith("Properties") ? new WMSProperties() : null;
			}
		});
		// An anonymous subclass is used so that its instance initializer can assign appInstance.
		HTTPStreamerApplicationContextSmoothStreamer appContext = new HTTPStreamerApplicationContextSmoothStreamer()
		{
			{
				this.appInstance = ai;
			}
		};
		HTTPStreamerSessionSmoothStreamer session = new HTTPStreamerSessionSmoothStreamer();
		MP4Index index = new MP4Index();
		index.init(session, appContext, "mp4", "clip.mp4", 0, -1, 0, null);
		index.indexFile();

		// the video track is keyed by its bitrate, the missing audio track is dropped
		assertEquals(Set.of("1920"), index.videoEntries.keySet());
		assertTrue(index.audioEntries.isEmpty());
		// hidden tag texts leave the manifest's values, one element a line
		String[] lines = index.getPlaylistStr().split("\n");
		// The first line ends with the track duration, 30000000.
		assertTrue(lines[0], lines[0].endsWith("30000000"));
		assertTrue(lines[1], lines[1].startsWith("31320240"));	// 3 chunks, 1 quality level, 320x240
		assertTrue(lines[2], lines[2].startsWith("01920") && lines[2].endsWith(BufferUtils.encodeHexString(new byte[] {0, 0, 0, 1, 0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4, 0, 0, 0, 1, 0x68, (byte)0xCE, 0x3C, (byte)0x80})));
		assertEquals(Arrays.asList("10000000", "10000000", "10000000"), Arrays.asList(lines).subList(3, 6));
	}
}
