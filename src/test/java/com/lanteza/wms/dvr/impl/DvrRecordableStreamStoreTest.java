/*
 * Tests the recordable DVR stream store on a real temporary folder with proxy-built collaborators.
 * Purging removes chunk files and any group folder left holding only its manifest, and an
 * audio-only chunk sent while not recording is refused. The proxy helper answers each interface
 * call by method name alone, so any method not named returns null; one with a primitive return
 * type would then throw NullPointerException.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DvrRecordableStreamStoreTest
{
	/**
	 * TemporaryFolder makes a fresh directory before each test and deletes it afterwards, so files
	 * written here do not persist.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Call arguments are ignored; only the method name picks the answer.
	 */
	static <T> T proxy(Class<T> cls, java.util.function.Function<String, Object> answers)
	{
		return cls.cast(Proxy.newProxyInstance(DvrRecordableStreamStoreTest.class.getClassLoader(), new Class<?>[]{cls}, (p, m, a) -> answers.apply(m.getName())));
	}

	/**
	 * Creates missing parent folders first, then writes three bytes, the size given to each chunk
	 * artifact below.
	 */
	static void write(File file) throws IOException
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1, 2, 3});
	}

	// Purge: purged chunks are deleted from the store's file system, and a chunk group folder goes once only its manifest is left
	@Test
	public void purgedChunksAndEmptiedGroupsLeaveTheDisk() throws IOException
	{
		final String storageDir = tmp.getRoot().getAbsolutePath();
		final IApplicationInstance appInstance = proxy(IApplicationInstance.class, name -> name.equals("getContextStr") ? "live/_definst_" : null);
		IDvrStreamManager manager = proxy(IDvrStreamManager.class, name -> {
			switch (name)
			{
				case "getApplicationInstance": return appInstance;
				case "getDvrFileSystemClass": return DvrDefaultFileSystem.class.getName();
				case "getDvrStorageDir": return storageDir;
				default: return null;
			}
		});
		// the persister class comes by a property whose name is a hidden string: set as the property would
		DvrRecordableStreamStore store = new DvrRecordableStreamStore(manager, "myStream.0") {{ manifestPersisterClass = DvrManifestPersister.class.getName(); }};
		// Creates the stream's folder under the storage dir, nested as application context and
		// then stream name, as the next check shows.
		store.initializeStorageSystem();

		File streamDir = new File(storageDir, "live/_definst_/myStream.0");
		assertTrue(streamDir.isDirectory());
		File group0 = new File(streamDir, "0");
		File group1 = new File(streamDir, "1");
		// Group 0 holds one chunk plus its container manifest; group 1 holds two chunks plus its
		// manifest.
		write(new File(group0, "v0"));
		write(new File(group0, DvrManifestUtils.createContainerManifestName("0")));
		write(new File(group1, "v1"));
		write(new File(group1, "v2"));
		write(new File(group1, DvrManifestUtils.createContainerManifestName("1")));

		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		// Each artifact names the group folder and the file to delete; only v0 and v1 are purged,
		// so v2 stays.
		purged.add(new DvrManifestChunkEntry(9, 0, 0, 2000, 0, 0, new DvrChunkArtifact("0", "v0", 3)));
		purged.add(new DvrManifestChunkEntry(9, 1, 2000, 4000, 2000, 0, new DvrChunkArtifact("1", "v1", 3)));
		store.removeArtifacts(purged);

		// Group 0 lost its only chunk and was left with just its manifest, so the folder goes;
		// group 1 still has v2 and keeps its manifest, two entries in all.
		assertFalse(group0.exists());
		assertFalse(new File(group1, "v1").exists());
		assertTrue(new File(group1, "v2").exists());
		assertEquals(2, group1.list().length);
	}

	// an audio-only chunk that comes while the store is not recording is refused with index -1
	@Test
	public void audioOnlyChunkWhileStoppedIsRefused()
	{
		final IApplicationInstance appInstance = proxy(IApplicationInstance.class, name -> name.equals("getContextStr") ? "live/_definst_" : null);
		DvrRecordableStreamStore store = new DvrRecordableStreamStore(proxy(IDvrStreamManager.class, name -> name.equals("getApplicationInstance") ? appInstance : null), "myStream.0");
		// The holder carries only an audio packet, and this store was never set recording or given
		// storage.
		DvrPacketHolder audio = new DvrPacketHolder(null, 8, 10, false, 2000, 180000);
		// An index of -1 marks the refusal, so the caller can tell that no chunk was stored.
		assertEquals(-1, store.storeChunks(0, null, 2000, audio, 0, null).index);
	}
}
