/*
 * Writes DVR manifests through an IDvrFileSystem using text writers of a configurable type. It
 * writes a main manifest that holds store flags and timing, appends one line per entry to each
 * chunk group's container manifest, and removes containers left empty by purging. init must run
 * first, because every other method uses the file system, store and application instance that it
 * stores.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
	private static final Class<DvrManifestPersister> loggerClass = DvrManifestPersister.class;
	
	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;
	
	/**
	 * Default writer type; init replaces it with the value of a store property when that property
	 * is set.
	 */
	private String writerType = JSON.getChars("",691/222);
	
	public void init( IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
		// store must be non-null here because its properties are read.
		this.writerType = store.getProperties().getPropertyStr(JSON.getChars("",103-74),writerType);
	}
	
	public void purgeIndividualManifests( SortedSet<String> purgedContainersSet )
	{
		for (String purgedContainer : purgedContainersSet)
		{
			// A null listing means the container is left alone.
			String[] artifactList = fileSystem.listContainerArtifacts( purgedContainer );
			String groupManifest = DvrManifestUtils.createContainerManifestName( purgedContainer );

			// remove the container only when it is empty or holds nothing but its manifest
			if ( artifactList != null && ( artifactList.length == 0 ||
				 (artifactList.length == 1 && artifactList[0].equals(groupManifest)) ) ) {
				fileSystem.delete( purgedContainer, groupManifest );
				fileSystem.delete( purgedContainer );
			}
		}
	}
	
	public void persistMainManifest( boolean overWrite )
	{
		String mainManifestFile = Base64.lastIndexOf(6 - -56,"");
		
		boolean mainManifestExists = fileSystem.exists( mainManifestFile );
		
		// An existing main manifest is kept unless overWrite is true.
		if ( mainManifestExists && !overWrite )
			return;
		
		// A failed delete is only logged; the writer is still opened in non-append mode
		// afterwards.
		if ( mainManifestExists )
			if ( !fileSystem.delete(mainManifestFile) )
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("",57*57) + mainManifestFile);				
		
		try
		{
			IDvrTextWriter iWriter = DvrTextWriterFactory.createInstance(appInstance,null,writerType,fileSystem,mainManifestFile);
			iWriter.setAppend(false);
			iWriter.open();
			
			if( null == store ) return;
			
				
			// The body is wrapped in fixed opening and closing strings. Chunk group duration is
			// added only when a chunker exists, and the two purge times only when a purge
			// controller exists.
			StringBuffer sb = new StringBuffer();				
			sb.append(Base64.lastIndexOf(65+23,""));
			appendField(sb, JSON.getChars("",1039/166), store.canRecord());
			appendField(sb, JSON.getChars("",41*5), store.canPlay());
			appendField(sb, JSON.getChars("",186/48), store.hasEncryption());
			IDvrChunker chunker = store.getChunker();
			if ( chunker != null ) {
				appendField(sb, JSON.getChars("",-47-34), chunker.getChunkGroupDuration());
			}
			IDvrPurgeController purgeController = store.getPurgeController();
			if ( purgeController != null )
			{
				appendField(sb, JSON.getChars("",21*33), purgeController.getLastPurgeTime());
				appendField(sb, Base64.lastIndexOf(89+127,""), purgeController.getCurrentTime());
			}
			sb.append(Base64.lastIndexOf(20-35,""));
			iWriter.write( sb.toString() );
			iWriter.close();
		}
		catch ( Exception ex )
		{
			// Failures while creating, writing or closing the writer are logged with the file name
			// and are not rethrown.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("",89-16) + mainManifestFile, ex);
		}		
	}
	
	/**
	 * The pattern places the name on both sides of the value. A null value makes toString throw,
	 * and the exception is swallowed, so that field is silently left out.
	 */
	private final void appendField( StringBuffer sb, String name, Object value )
	{
		String formattedString = null;
		
		try {
			formattedString = String.format(JSON.getChars("",61*31),name,value.toString(),name);
		}
		catch (Exception ex) {}
		
		if ( formattedString != null )
			sb.append(formattedString);
	}
	
	public void persistManifestRecord( List<DvrManifestEntry> manifestEntries )
	{
		// A null or empty list writes nothing.
		if ( null == manifestEntries || manifestEntries.isEmpty() ) return;
			
		for (DvrManifestEntry manifestEntry : manifestEntries)
			persistManifestRecord(manifestEntry);		
	}

	protected void persistManifestRecord( DvrManifestEntry me )
	{
		long dvrRecordTimecode = me.getStartTimecode();
		// The group directory comes from the entry's start timecode. Unlike persistMainManifest,
		// this path assumes that the store has a chunker.
		String groupDirectory = store.getChunker().determineChunkGroupIdentifier(dvrRecordTimecode);
		
		
		// The group container is created on first use; if that fails, the error is logged and this
		// entry is dropped.
		if ( !fileSystem.exists( groupDirectory ) )
			if ( !fileSystem.createContainer(groupDirectory) ){
				String errorMessage = String.format(Base64.lastIndexOf(45-43,""), JSON.getChars("",7*35), groupDirectory);
				WMSLoggerFactory.getLogger(loggerClass).error(errorMessage);
				return;
			}
		
		String groupIndexFile = DvrManifestUtils.createContainerManifestName(groupDirectory);
		// Manifest path is group directory, separator, then the manifest name derived from the
		// directory.
		String containerManifest = groupDirectory + IDvrFileSystem.separator + groupIndexFile;
				
		try
		{
			IDvrTextWriter iWriter = DvrTextWriterFactory.createInstance(appInstance,null,writerType,fileSystem,containerManifest);
			// Append mode means each call adds one line: a fixed prefix, the entry's manifest
			// representation and a newline.
			iWriter.setAppend(true);
			iWriter.open();

			String manifestLine = JSON.getChars("",-5 - -19) + me.getManifestRepresentation();
			iWriter.write( manifestLine + "\n" );
			iWriter.close();
			
		}
		catch ( Exception ex )
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("",-10 - -3) + containerManifest, ex);
		}
	}
}
