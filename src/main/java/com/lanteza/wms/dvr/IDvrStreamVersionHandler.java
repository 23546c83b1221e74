/*
 * Declares the choices made for a base stream name: its archive strategy and which existing store
 * to record into or play from. For an archived stream, given its sorted archive numbers and
 * manifest holder, it decides whether to handle or load it, and for a store, whether to delete it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager manager, String streamBaseName);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager manager, String streamBaseName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager manager, String streamBaseName);
	public boolean handleArchivedStream(IDvrStreamManager manager, String streamBaseName, String archiveName, SortedSet<Integer> sortedArchives, DvrManifestHolder manifestHolder);
	public boolean shouldLoadArchivedStream(IDvrStreamManager manager, String streamBaseName, String archiveName, SortedSet<Integer> sortedArchives, DvrManifestHolder manifestHolder);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager manager, IDvrStreamStore store);
}
