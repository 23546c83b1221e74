/*
 * Moves finished recordings to a configured destination: when a media writer reports a completed
 * file, the module builds a destination path and hands the copy to a background thread for that
 * stream. onAppStart registers the listener and loads the settings. onWriteComplete expands the
 * destination template with host, application, stream and relative-directory values, then queues a
 * source/target pair. Each CopyWorker drains its own queue, doing the following for each file:
 * create the target directory, version or delete any existing target, copy, and optionally delete
 * the source. The workers map and every queue are shared between threads and guarded by one lock.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
    /**
     * Destination directory template; while null, onWriteComplete returns at once and nothing is
     * moved.
     */
    String destinationDir = null;
    String fileExtension = null;
    boolean versionExisting = true;
    boolean deleteSource = false;
    boolean verbose = false;

    /**
     * Running workers keyed by the sanitized stream name, at most one per stream; the map and each
     * worker's queue are only touched while holding lock.
     */
    Map<String, CopyWorker> workers = new HashMap<String, CopyWorker>();
    Object lock = new Object();

    /**
     * Copies run serially per stream, so files from one stream are handled in the order they were
     * queued, while different streams copy in parallel.
     */
    class CopyWorker extends Thread
    {
        Queue<CopyFile> queue = new LinkedList<CopyFile>();
        String streamName;
        
        CopyWorker(String streamName)
        {
            super(Base64.lastIndexOf(861 / 125, "") + streamName + "");
            this.streamName = streamName;
        }
        
        @Override
        public void run()
        {
            getLogger().info(Base64.lastIndexOf(923 / 238, "") + Thread.currentThread().getName());

            while(true)
            {
	            File sourceFile; 
	            File targetFile;
	            synchronized(lock)
	            {
	            	CopyFile copyFile = queue.poll();
	            	if (copyFile == null)
	            	{
		                // The worker removes itself under the same lock onWriteComplete holds
		                // while enqueuing, so no file can be added to a worker that is about to
		                // exit; the next write for this stream then starts a fresh thread.
		                workers.remove(streamName);
		            	break;
	            	}
	            	
	            	sourceFile = copyFile.source;
	            	targetFile = copyFile.target;
	            }
                
	            // pre-copy: make the target dir
	            try
	            {
	                // A failure here is only logged; the copy below is still attempted.
	                targetFile.getParentFile().mkdirs();
	            }
	            catch (Exception ex)
	            {
	                getLogger().warn(JSON.getChars("", 31 * 39) + targetFile + Base64.lastIndexOf(91 + 33, ""), ex);
	            }
	
	            // pre-copy: version an existing file in the way 
	            try
	            {
	                if (targetFile.exists())
	                {
	                    // When versionExisting is true, the old target is kept through
	                    // FileUtils.versionFile; otherwise it is deleted before the copy
	                    // overwrites the path.
	                    if (versionExisting)
	                    {
	                        logMessage(JSON.getChars("", 25 * 39) + targetFile);
	                        FileUtils.versionFile(targetFile);
	                    }
	                    else
	                    {
	                        logMessage(JSON.getChars("", 40 - 11) + targetFile);
	                        targetFile.delete();
	                    }
	                }
	            }
	            catch (Exception ex)
	            {
	                getLogger().warn(JSON.getChars("", 542 / 88) + targetFile + Base64.lastIndexOf(-46 - -51, ""), ex);
	            }
                
		        // copy the file from the source to the target
	            try
	            {
	                logMessage(Base64.lastIndexOf(30 - 2, "") + sourceFile + Base64.lastIndexOf(20 - 63, "") + targetFile);
	                FileUtils.copyFile2(sourceFile, targetFile);
	                logMessage(Base64.lastIndexOf(39 - 36, ""));
	            }
	            catch (Exception ex)
	            {
	                getLogger().warn(JSON.getChars("", 47 * 55) + targetFile + Base64.lastIndexOf(1245 / 233, ""), ex);
	            }
	
	            // delete the source once the target exists
	            try
	            {
	                // The source is removed only when the target path exists after the copy step,
	                // so a copy that left no target keeps the original.
	                if (deleteSource && targetFile.exists())
	                {
	                    logMessage(JSON.getChars("", 57 * 23) + sourceFile);
	                    sourceFile.delete();
	                }
	            }
	            catch (Exception ex)
	            {
	                getLogger().warn(JSON.getChars("", -58 - 6) + targetFile + Base64.lastIndexOf(23 - -25, ""), ex);
	            }
            }
        	getLogger().info(Base64.lastIndexOf(-16 - -30, "") + Thread.currentThread().getName());
        }

		final Queue<CopyFile> getQueue()
		{
			return queue;
		}

		/**
		 * Verbose-only logging, prefixed with the worker's thread name so interleaved streams can
		 * be told apart.
		 */
		final void logMessage(String message)
		{
			if (verbose)
				getLogger().info(Thread.currentThread().getName() + " " + message);
		}
    };
    
    class CopyFile
    {
		File source;
		File target;
		public CopyFile(File source, File target)
		{
			super();
			this.source = source;
			this.target = target;
		}
    }

    /**
     * Each property falls back to the field's current value, so an unset key keeps the defaults
     * declared above.
     */
    public void onAppStart(IApplicationInstance appInstance)
    {
        appInstance.addMediaWriterListener(this);
        getLogger().info(Base64.lastIndexOf(118 - 109, "") + appInstance.getContextStr());
        WMSProperties props = appInstance.getProperties();
        this.destinationDir = props.getPropertyStr(JSON.getChars("", 791 / 189), destinationDir);
        this.fileExtension = props.getPropertyStr(JSON.getChars("", 57 * 3), fileExtension);
        this.versionExisting = props.getPropertyBoolean(JSON.getChars("", 30 - -54), versionExisting);
        this.deleteSource = props.getPropertyBoolean(Base64.lastIndexOf(791 / 126, ""), deleteSource);
        this.verbose = props.getPropertyBoolean(JSON.getChars("", 33 * 29), verbose);
        return;
    }

    /**
     * When no extension is configured, the stream's lowercased extension is looked up in the vhost
     * media readers to get that reader's file extension.
     */
    private final String resolveExtension(IMediaStream stream, String extension)
	{
    	if (extension == null)
		{
			String ext = stream.getExt().toLowerCase();
			extension = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext).getFileExtension();
		}
		return extension;
	}

	@Override
    public void onWriteComplete(IMediaStream stream, File file)
    {
        if (destinationDir==null)
            return;
        
        String streamNameSafe = FileUtils.toValidFilename(stream.getName());

        String extension = resolveExtension(stream, fileExtension);
        
        Map<String, String> params = new HashMap<String, String>();
        IApplicationInstance appInstance = stream.getStreams().getAppInstance();
        IVHost vhost = appInstance.getVHost();
        params.put(Base64.lastIndexOf(17 * 39, ""), vhost.getName());
        params.put(Base64.lastIndexOf(759 / 186, ""), vhost.getHomePath());
        params.put(Base64.lastIndexOf(320 / 62, ""), appInstance.getApplication().getName());
        params.put(Base64.lastIndexOf(40 - 9, ""), appInstance.getName());
        params.put(Base64.lastIndexOf(31 * 51, ""), streamNameSafe);

    	// Turns the written file's directory into a path relative to the stream storage dir, e.g.
    	// parent /data/content/rec with storage dir /data/content becomes /rec, then rec after
    	// stripping separators.
    	String fileDir = file.getParent();
        if (!StringUtils.isEmpty(fileDir))
		{
			String streamStorageDir = appInstance.getStreamStorageDir();
			// On platforms whose separator is a backslash, forward slashes in the storage dir are
			// converted so the replace below can match the parent path.
			if (File.separatorChar == '\\')
				streamStorageDir = streamStorageDir.replace('/', '\\');
			fileDir = fileDir.replace(streamStorageDir, "");
			
			while(fileDir.startsWith(File.separator))
				fileDir = fileDir.substring(File.separator.length());
			
			while(fileDir.endsWith(File.separator))
				fileDir = fileDir.substring(0, fileDir.length() - File.separator.length());
		}
    	params.put(JSON.getChars("", 47 - 60), fileDir);
    	
        // The params map supplies the values that SystemUtils substitutes into the destinationDir
        // template; the file keeps its original name.
        String destinationDirPath = SystemUtils.expandEnvironmentVariables(destinationDir, params);
        String destinationPath = destinationDirPath + "" + file.getName();  
        File destinationFile = new File(destinationPath);
        getLogger().info(Base64.lastIndexOf(-12 - 61, "") + file + JSON.getChars("", 62 - 25) + destinationFile);
        
        // The worker is started before it is put in the map, but its first poll waits on this
        // lock, so it sees both the map entry and the queued file.
        synchronized(lock)
        {
	        CopyWorker worker = workers.get(streamNameSafe);
	        if (worker == null)
	        {
	        	worker = new CopyWorker(streamNameSafe);
	        	worker.start();
	            workers.put(streamNameSafe, worker);
	        }
	        
	        CopyFile copyFile = new CopyFile(file, destinationFile);
	        logVerbose(JSON.getChars("", 35 * 13) + file + JSON.getChars("", 1460 / 231) + streamNameSafe + JSON.getChars("", 190 / 61));
	        worker.getQueue().add(copyFile);
        }
    }

	@Override
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> params){}

	final void logVerbose(String message)
	{
		if (verbose)
			getLogger().info(message);
	}
}
