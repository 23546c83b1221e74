package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.impl.DvrStartDurationPlaylistRequestDelegate;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.dvr.model.DvrStoreItem;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class DvrPlaylistWindowTest
{
	static final long UTC0 = 1500000000000L;

	// six 2 s video chunks; the packet clock jumps to 50000 when DVR time reaches 6000, UTC skips a second
	static DvrInternalManifest recording()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), 0, 0, 10000, UTC0, new TimeMapRecord(0, 10000, UTC0)));
		entries.add(new DvrManifestTimeMapEntry(1, 3, 6000, 50000, UTC0 + 7000, new TimeMapRecord(6000, 50000, UTC0 + 7000)));
		for (int i = 0; i < 6; i++)
		{
			long dvr = i * 2000L;
			long pt = i < 3 ? 10000 + dvr : 50000 + dvr - 6000;
			long utc = i < 3 ? UTC0 + dvr : UTC0 + 7000 + dvr - 6000;
			entries.add(new DvrManifestChunkEntry(9, i, dvr, dvr + 2000, pt, utc, new DvrChunkArtifact("c0", "v" + i, 1000)));
		}
		manifest.addToManifest(entries);
		return manifest;
	}

	// a stored (not live) stream store over the manifest, with the given purge controller and window
	static IDvrStreamStore store(final IDvrManifest manifest, final IDvrPurgeController purge, final int windowSeconds)
	{
		final IDvrStreamManager manager = (IDvrStreamManager)Proxy.newProxyInstance(DvrPlaylistWindowTest.class.getClassLoader(), new Class<?>[]{IDvrStreamManager.class}, (p, m, a) -> null);
		return (IDvrStreamStore)Proxy.newProxyInstance(DvrPlaylistWindowTest.class.getClassLoader(), new Class<?>[]{IDvrStreamStore.class}, (p, m, a) -> {
			switch (m.getName())
			{
				case "getManifest": return manifest;
				case "getDvrManager": return manager;
				case "getPurgeController": return purge;
				case "getDvrStorageWindowSeconds": return windowSeconds;
				case "getClosestStartTime": return manifest.getClosestStartTime((Integer)a[0], (Long)a[1]);
				case "purgeEntries": manifest.purgeEntries((DvrManifestEntryRangeGroup)a[0]); return null;
				case "getContextStr": return "test";
				case "isLoaded": case "hasVideo": return true;
				case "isLive": case "hasAudio": return false;
				default: return null;
			}
		});
	}

	static List<Integer> indexes(List<DvrManifestEntry> entries)
	{
		List<Integer> ret = new ArrayList<Integer>();
		for (DvrManifestEntry entry : entries)
			ret.add(entry.getIndex());
		return ret;
	}

	// A playlist request in packet or UTC time reaches the chunks through the time map, across a clock jump
	@Test
	public void playerAdapterMapsPacketAndUtcRequestsToChunks()
	{
		DvrPlayerAdapterBase adapter = new DvrPlayerAdapterBase() {};
		IDvrStreamStore store = store(recording(), null, 0);

		DvrPlaylistRequest byPacketTime = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.PACKET_TIME);
		byPacketTime.setPlaylistStart(12000);
		assertEquals(List.of(1, 2, 3, 4, 5), indexes(adapter.getEntries(9, store, byPacketTime, false)));

		// after the jump packet time 50200 is DVR time 6200: expanded, the chunk holding it is included
		byPacketTime.setPlaylistStart(50200);
		assertEquals(List.of(4, 5), indexes(adapter.getEntries(9, store, byPacketTime, false)));
		assertEquals(List.of(3, 4, 5), indexes(adapter.getEntries(9, store, byPacketTime, true)));

		DvrPlaylistRequest byUtc = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
		byUtc.setPlaylistStart(UTC0 + 8000);
		byUtc.setPlaylistEnd(UTC0 + 11000);
		assertEquals(List.of(4), indexes(adapter.getEntries(9, store, byUtc, false)));
		assertTrue(adapter.isPlaylistReady(store, byUtc));

		byUtc.setPlaylistStart(UTC0 + 60000);
		byUtc.setPlaylistEnd(UTC0 + 70000);
		assertTrue(!adapter.isPlaylistReady(store, byUtc));
	}

	// UTC times in the gap between two mappings go to the nearer mapped edge
	@Test
	public void utcInGapMapsToNearestEdge()
	{
		IDvrTimeMap timeMap = recording().getTimeMap();
		DvrPlaylistRequest r = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
		r.setPlaylistStart(UTC0 + 6200);
		assertEquals(6000, DvrTimeScaleUtils.convertToDvrTimeScale(timeMap, r).getPlaylistStart());
		r.setPlaylistStart(UTC0 + 6900);
		assertEquals(6000, DvrTimeScaleUtils.convertToDvrTimeScale(timeMap, r).getPlaylistStart());
		r.setPlaylistStart(UTC0 - 5000);
		assertEquals(0, DvrTimeScaleUtils.convertToDvrTimeScale(timeMap, r).getPlaylistStart());
		assertNull(DvrTimeScaleUtils.convertToDvrTimeScale(timeMap, null));
	}

	// the DVR window: purging moves the live start, and a playlist start before the window is clamped to it
	@Test
	public void windowPurgesLiveEntriesAndClampsStart()
	{
		DvrInternalManifest manifest = recording();
		DvrPurgeControllerBase purge = new DvrPurgeControllerBase();
		IDvrStreamStore store = store(manifest, purge, 4);
		purge.init(store);

		purge.setCurrentDvrTime(5000);
		assertEquals(List.of(0, 1, 2, 3, 4, 5), indexes(manifest.getLiveEntries(9, 0)));

		purge.setCurrentDvrTime(12000);
		assertEquals(12000, purge.getCurrentTime());
		assertEquals(List.of(3, 4, 5), indexes(manifest.getLiveEntries(9, 0)));
		// recorded entries stay for players still behind the window
		assertEquals(6, manifest.getRecordedEntries(9).size());

		DvrPlayerAdapterBase adapter = new DvrPlayerAdapterBase() {};
		assertEquals(8000, adapter.determineDvrStartTime(9, 0, store));
		assertEquals(10000, adapter.determineDvrStartTime(9, 10500, store));
	}

	// the origin sends the manifest without its entries; the edge keeps the channel state and next indexes
	@Test
	public void manifestHeaderRoundTrip()
	{
		DvrInternalManifest origin = recording();
		DvrInternalManifest edge = new DvrInternalManifest();
		edge.deserialize(origin.serialize(true));
		assertEquals(6, edge.getNextChunkIndex());
		assertEquals(2, edge.getNextTimeMapIndex());
		assertTrue(edge.getRecordedEntries(9).isEmpty());

		edge = new DvrInternalManifest();
		edge.deserialize(origin.serialize(false));
		assertEquals(List.of(0, 1, 2, 3, 4, 5), indexes(edge.getRecordedEntries(9)));
		assertEquals(6200, edge.getTimeMap().ptToDvr(50200));
	}

	// a file system class that cannot be made leaves the stream without storage and without archives, instead of failing
	@Test
	public void fileSystemClassThatCannotBeMadeGivesNoStorage()
	{
		final IApplicationInstance app = (IApplicationInstance)Proxy.newProxyInstance(DvrPlaylistWindowTest.class.getClassLoader(), new Class<?>[]{IApplicationInstance.class}, (p, m, a) -> m.getName().equals("getContextStr") ? "live/_definst_" : null);
		DvrStreamManagerBase manager = new DvrStreamManagerBase()
		{
			{ appInstance = app; dvrStoreItem = new DvrStoreItem("store"); dvrFileSystemClass = "missing.DvrFileSystem"; isRecorder = true; }
			protected IDvrStreamStore constructStreamStore(String name) { return null; }
		};
		manager.initStorage();
		assertFalse(manager.hasStorage);

		IDvrStreamManager mgr = (IDvrStreamManager)Proxy.newProxyInstance(DvrPlaylistWindowTest.class.getClassLoader(), new Class<?>[]{IDvrStreamManager.class}, (p, m, a) -> {
			switch (m.getName())
			{
				case "getApplicationInstance": return app;
				case "getStreamBaseName": return "myStream";
				case "getDvrFileSystemClass": return "missing.DvrFileSystem";
				default: return null;
			}
		});
		DvrRecordingsLoader loader = new DvrRecordingsLoader();
		loader.init(mgr);
		assertTrue(loader.discoverStreams().isEmpty());
	}

	// an edge whose stream store cannot be made skips the origin's manifest instead of failing
	@Test
	public void repeaterManifestWithoutStoreIsSkipped()
	{
		DvrStreamManagerBase manager = new DvrStreamManagerBase() { protected IDvrStreamStore constructStreamStore(String name) { throw new IllegalStateException(); } };
		manager.initialManifest("myStream.0", recording());
		assertNull(manager.getStreamStore("myStream.0"));
	}

	// a store whose manifest is not there yet gives the start/duration delegate no default request: it falls back instead of failing
	@Test
	public void startDurationRequestWithoutManifestFallsBack()
	{
		DvrPlaylistRequest request = new DvrStartDurationPlaylistRequestDelegate().getDvrPlaylistRequest(null, store(null, null, 0), new HashMap<String, String>());
		assertEquals(0, request.getPlaylistStart());
		assertEquals(0, request.getPlaylistEnd());
	}

	// ranges that do not overlap have an empty intersection
	@Test
	public void disjointRangesIntersectEmpty()
	{
		assertTrue(IndexRange.intersection(new IndexRange(0, 2), new IndexRange(5, 8)).isEmpty());
		assertEquals(5, IndexRange.intersection(new IndexRange(0, 6), new IndexRange(5, 8)).getStartIndex());
	}
}
