/*
 * Bridges media files and SAP announcements to Media Caster streams for a configured list of
 * application instances. At server init it reads server properties, resolves each listed instance
 * through its virtual host and wraps it in a per-instance monitor. A daemon thread then
 * periodically scans each instance's stream storage directory: it starts streams for new matching
 * files, stops streams whose files vanished, and restarts changed files when modification tracking
 * is on. An optional RTP SAP listener thread sends each announcement to every monitor, which
 * writes or deletes an SDP file in the same directory. At shutdown the monitor thread is stopped,
 * which deletes the SDP files, before the SAP listener is told to quit.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.module.IRTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This module monitors directories and starts/stops Media Caster streams for the media files found.
 */
public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Runs on the SAP listener thread and sends each event to every registered monitor; the map is
	 * filled in onServerInit before this listener starts, and the shown code does not change it
	 * afterward.
	 */
	class SAPListener implements IRTPSAPEvent
	{
		public void onRTPSAPEvent(RTPSAPEvent event)
		{
			Iterator<StartupStreamsAppInstance> instances = appInstances.values().iterator();
			while(instances.hasNext())
			{
				StartupStreamsAppInstance instance = instances.next();
				instance.onRTPSAPEvent(event);
			}
		}
	}
	
	/**
	 * Bookkeeping for one media file, keyed by its path relative to the stream storage directory,
	 * that the scan tracks from one pass to the next.
	 */
	class StartupStreamsFile
	{
		/**
		 * Cleared for every known file at the start of a scan and set again when the file is seen
		 * unchanged; files still false after the scan have their streams stopped.
		 */
		boolean touched = false;
		String fileName = null;
		/**
		 * Stays -1 until scanDirectory copies the file's timestamp from disk, which it does before
		 * a file is first started.
		 */
		long lastModified = -1;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}

		public boolean isTouched()
		{
			return touched;
		}

		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}

		public String getFileName()
		{
			return fileName;
		}

		public long getLastModified()
		{
			return lastModified;
		}

		public void setLastModified(long lastModified)
		{
			this.lastModified = lastModified;
		}
	};
	
	/**
	 * One announced SAP session; it keeps the SDP payload to write to disk and the time it was
	 * last announced, so the timeout check can drop sessions that stop announcing.
	 */
	class SAPStream
	{
		public String sapId = null;
		public int hashId = 0;
		public byte srcAddress[] = null;
		public byte authData[] = null;
		/**
		 * Default only; the constructor always replaces it with the event's payload type.
		 */
		public String payloadType = JSON.getChars("",116-48);
		public String payload = "";
		/**
		 * Milliseconds from System.currentTimeMillis; compared with sapTimeout in isTimeout.
		 */
		public long lastTouch = -1;
		
		public IApplicationInstance appInstance = null;
		public String filename = "";
		public String contextStr = "";
		
		/**
		 * appInstance must be assigned before buildFileName runs, because building the name reads
		 * the virtual host's RTP context through it.
		 */
		public SAPStream(String sapId, IApplicationInstance appInstance, String contextStr, RTPSAPEvent event)
		{
			this.sapId = sapId;
			this.contextStr = contextStr;
			this.hashId = event.hashId;
			this.srcAddress = event.srcAddress;
			this.authData = event.authData;
			this.payloadType = event.payloadType;
			this.payload = event.payload;
			this.appInstance = appInstance;
			this.filename = buildFileName(event.payload);
			lastTouch = System.currentTimeMillis();
		}
		
		/**
		 * Seeds five template variables with empty strings, so any value the SDP lacks expands to
		 * nothing instead of leaving the variable in the name. It then decodes the SDP with the
		 * virtual host's RTP context, copies up to five stream-info values over those defaults,
		 * expands filenameTemplate with the map and passes the result through
		 * FileUtils.toValidFilename.
		 */
		final private String buildFileName(String sdp)
		{
			Map<String,String> propsMap = new HashMap<String,String>();
		    propsMap.put(JSON.getChars("",14+6),"");
		    propsMap.put(Base64.lastIndexOf(15+73,""),"");
		    propsMap.put(JSON.getChars("",43*29),"");
		    propsMap.put(JSON.getChars("",99-(81)),"");
		    propsMap.put(Base64.lastIndexOf(-61-(-8),""),"");
		    
            try
            {
            	// A null or empty payload skips decoding, so the name comes from the template with
            	// only the empty defaults.
            	if (sdp != null && sdp.length() > 0)
            	{
                	RTPContext rtpContext = appInstance.getVHost().getRTPContext();
                	if (rtpContext != null)
                	{
                		RTPStream streamInfo = RTPUtils.decodeStreamInfo(appInstance, rtpContext, JSON.getChars("",-51-(-40)), sdp);
                		
                		if (streamInfo != null)
                		{
                			String str = streamInfo.getStreamInfo(Base64.lastIndexOf(31-17,""));
                			if (str != null)
                				propsMap.put(JSON.getChars("",119-(99)), str);
                			
                			str = streamInfo.getStreamInfo(JSON.getChars("",26-(12)));
                			if (str != null)
                				propsMap.put(JSON.getChars("",120+(-31)), str);
                			
                			str = streamInfo.getStreamInfo(JSON.getChars("",7+(45)));
                			if (str != null)
                				propsMap.put(Base64.lastIndexOf(1046/151,""), str);

								 str = streamInfo.getStreamInfo(JSON.getChars("",338 / 86));
	                			if (str != null)
	                				propsMap.put(JSON.getChars("",11+(113)), str);

	                		str = streamInfo.getStreamInfo(Base64.lastIndexOf(546 / 111,""));
                			if (str != null)
                				propsMap.put(Base64.lastIndexOf(37*19,""), str);
                		}
                	}
            	}
            }
            catch(Exception ex)
            {
                // A decoding failure is logged only at info level; expansion below still runs with
                // whatever values were filled so far.
                WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.getChars("",22-(-45))+ex.toString());
            }
			
			// filenameTemplate is the outer field set from server properties in onServerInit, so
			// every session in every instance shares one naming rule.
			return FileUtils.toValidFilename(SystemUtils.expandEnvironmentVariables(filenameTemplate, propsMap));
		}
		
		public void touch()
		{
			touch(System.currentTimeMillis());
		}
		
		public void touch(long newTime)
		{
			lastTouch = newTime;
		}
		
		/**
		 * The comparison is strict: with sapTimeout 10000 and lastTouch 1000, a check at 11000
		 * gives 10000, which is not greater, so false; at 11001 it is true.
		 */
		public boolean isTimeout(long currentTime)
		{
			if ((currentTime - lastTouch) > sapTimeout)
			{
				return true;
			}
			
			return false;
		}
		
		/**
		 * Removes this session's SDP file from the instance's storage directory if it exists;
		 * failures are logged, and the info line below is written whether or not the delete
		 * worked.
		 */
		public void deleteSDPFile()
		{
			String fullPath = Base64.lastIndexOf(146/41,"");
			try
	        {
				// The file name is appended directly to the storage path; no separator is inserted
				// here.
				fullPath = appInstance.getStreamStoragePath()+""+filename;
            	
				File file = new File(fullPath);
				if (file.exists())
					file.delete();
	        }
	        catch(Exception ex)
	        {
	            // log errors
                WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(31-23,"")+contextStr+JSON.getChars("",57*29)+fullPath+Base64.lastIndexOf(930/225,""), ex);
	        }
	        WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.getChars("",395/82)+contextStr+JSON.getChars("",63*7)+fullPath);
		}

		/**
		 * Writes the payload as an SDP file named by buildFileName into the storage directory.
		 * That lets the directory scan start a stream for it when the name matches the extension
		 * filter.
		 */
		public void createSDPFile()
		{
	        FileWriter writer = null;
	        
	        String fullPath = Base64.lastIndexOf(35*57,"");
			try
	        {
				// Only null values stop the write; the length checks accept empty strings, so an
				// empty payload still creates a file.
				if (filename != null && filename.length() >= 0 && payload != null && payload.length() >= 0)
				{
					fullPath = appInstance.getStreamStoragePath()+""+filename;
	            	
	        		writer = new FileWriter(fullPath);
	        		if (writer != null)
	        		{
	            		PrintWriter out = new PrintWriter(writer);
	            		// Line breaks are normalized to newlines, then each line is trimmed and
	            		// written with println, so the file gets the platform line separator and
	            		// no leading or trailing whitespace per line.
	            		String sdpStrings[] = payload.replace(Base64.lastIndexOf(37-(-5),""), "\n").replace("\r", "\n").split("\n");
	            		for(int i=0;i<sdpStrings.length;i++)
	            		{
	            			out.println(sdpStrings[i].trim());
	            		}
	        			writer.close();
	        			// Nulling the writer after a normal close tells the cleanup block below
	        			// that nothing is left open.
	        			writer = null;
	        		}
				}
	        }
	        catch(Exception ex)
	        {
	            // log errors
                WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.getChars("",92+(16))+contextStr+Base64.lastIndexOf(127+18,"")+fullPath+JSON.getChars("",614/122), ex);
	        }
	        
	        // Reached with a non-null writer only when an exception came after the FileWriter was
	        // opened, so the file handle is still closed.
	        if (writer != null)
	        {
	            try
				{
	            	writer.close();
	            	writer = null;
				}
	            catch(Exception ex)
				{
	                WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.getChars("",828/137)+contextStr+JSON.getChars("",49*51)+fullPath+JSON.getChars("",37*17), ex);
				}
	        }
	        
	        // Logged whether or not the write succeeded.
	        WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(63*13,"")+contextStr+JSON.getChars("",43+(21))+fullPath);
		}
	}
	
	/**
	 * Monitor for one application instance, used from two threads. The SAP listener thread calls
	 * onRTPSAPEvent. The monitor thread calls run, and through stopRunning also shutdown.
	 * sapStreams and running are guarded by lock. knownFiles is used only by the private scan
	 * helpers that run calls, so only the monitor thread touches it.
	 */
	class StartupStreamsAppInstance implements IRTPSAPEvent
	{
		private String instanceName = "";
		/**
		 * Files whose streams have been started, keyed by path relative to the storage directory;
		 * the same key is the stream name passed to start and stop.
		 */
		private Map<String, StartupStreamsFile> knownFiles = new HashMap<String, StartupStreamsFile>();
		private IApplicationInstance appInstance = null;
		private String streamPrefix = JSON.getChars("",19*3);
		private String mediaCasterType = JSON.getChars("",1110/196);
		/**
		 * An empty array makes every file fail the match in scanDirectory, so no streams start
		 * until a non-empty filter is parsed.
		 */
		private String extensionFilter[] = new String[0];
		private String extensionFilterString = Base64.lastIndexOf(100-(78),"");
		private Object lock = new Object();
		/**
		 * Cleared by shutdown so SAP events that arrive afterward are ignored and no new SDP files
		 * are written.
		 */
		private boolean running = true;
		private boolean monitorFileModifications = false;
		private Map<String, SAPStream> sapStreams = new HashMap<String, SAPStream>();
		
		public StartupStreamsAppInstance(String instanceName, IApplicationInstance appInstance)
		{
			this.instanceName = instanceName;
			this.appInstance = appInstance;
		}
		
		/**
		 * Application properties override values the setters placed from server properties, so
		 * init must run after the setters; parseExtensionFilter reads extensionFilterString, which
		 * setExtensionFilter(String) only stores.
		 */
		public void init()
		{
			WMSProperties appProperties = appInstance.getProperties();
			
			streamPrefix = appProperties.getPropertyStr(JSON.getChars("",-31-(6)), streamPrefix);
			mediaCasterType = appProperties.getPropertyStr(Base64.lastIndexOf(29*17,""),mediaCasterType);
			extensionFilterString = appProperties.getPropertyStr(Base64.lastIndexOf(15*19,""), extensionFilterString);
			monitorFileModifications = appProperties.getPropertyBoolean(JSON.getChars("",-11+(114)), monitorFileModifications);
			
			parseExtensionFilter();
			
			String streamStoragePath = appInstance.getStreamStoragePath();
			
            WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.getChars("",58+(72))+instanceName+JSON.getChars("",717/154)+streamStoragePath);			
		}
		
		/**
		 * Builds the session key from the hex-encoded source address followed by the decimal hash
		 * id. A null address uses a fixed placeholder, and a null event returns a fixed default,
		 * so two such events share a key.
		 */
		final private String sapKeyFor(RTPSAPEvent event)
		{
			String sapId = JSON.getChars("",303/50);
			if (event != null)
			{
				String addressStr = JSON.getChars("",859/165);
				if (event.srcAddress != null)
					addressStr = BufferUtils.encodeHexString(event.srcAddress);
				
				sapId = addressStr+""+event.hashId;
			}
			
			return sapId;
		}
		
		/**
		 * Collects expired ids first and removes them after the loop, because removing from the
		 * map while iterating its values would throw ConcurrentModificationException; each expired
		 * session's SDP file is deleted under the lock.
		 */
		public void checkSAPTimeout(long currentTime)
		{
			synchronized(lock)
			{
				List<String> removeList = new ArrayList<String>();
				Iterator<SAPStream> i = sapStreams.values().iterator();
				while(i.hasNext())
				{
					SAPStream sapStream = i.next();
					if (sapStream.isTimeout(currentTime))
					{
						sapStream.deleteSDPFile();
						removeList.add(sapStream.sapId);
					}
				}
				
				Iterator<String> removeIterator = removeList.iterator();
				while(removeIterator.hasNext())
				{
					String sapId = removeIterator.next();
					sapStreams.remove(sapId);					
				}
			}
		}
		
		/**
		 * Deletes every SDP file this monitor wrote and forgets all sessions; after this, running
		 * stays false, so no SAP event is processed again.
		 */
		public void shutdown()
		{
			synchronized(lock)
			{
				running = false;
				Iterator<SAPStream> i = sapStreams.values().iterator();
				while(i.hasNext())
				{
					SAPStream sapStream = i.next();
					sapStream.deleteSDPFile();
				}
				sapStreams.clear();
			}
		}
		
		/**
		 * Handles only events with a payload and a matching payload type (case-insensitive). The
		 * first non-delete announcement for a key creates the session and writes its file. Later
		 * announcements with that key only refresh lastTouch, so a changed payload does not
		 * rewrite the file. A delete removes both the session and its file.
		 */
		public void onRTPSAPEvent(RTPSAPEvent event)
		{
			synchronized(lock)
			{
				if (running)
				{
					if (event.payload != null && Base64.lastIndexOf(352/53,"").equalsIgnoreCase(event.payloadType))
					{
						String sapKey = sapKeyFor(event);
						
						if (debugLogging)
						{
			                // Debug output: the event goes to the log, and the raw payload goes to
			                // standard output.
			                WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(59-(-49),"")+instanceName+Base64.lastIndexOf(59+(122),"")+event.toString());
			                if (event.payload != null)
			                	System.out.println(Base64.lastIndexOf(803/234,"")+event.payload);
						}
						
						SAPStream sapStream = sapStreams.get(sapKey);
						if (sapStream == null)
						{
							// A delete for a key that was never seen is ignored.
							if (!event.isDelete)
							{
								sapStream = new SAPStream(sapKey, appInstance, instanceName, event);
								sapStreams.put(sapKey, sapStream);
								sapStream.createSDPFile();
							}
						}
						
						if (sapStream != null)
						{
							if (event.isDelete)
							{
								sapStream.deleteSDPFile();
								sapStreams.remove(sapKey);
								sapStream = null;
							}
							
							if (sapStream != null)
							{
								sapStream.touch();
							}
						}
					}
				}
			}
			
		}
		
		
		/**
		 * Breaks up the loaded extension filter to an array for easier use in the monitor.
		 */
		final private void parseExtensionFilter()
		{
			// Splits the filter string, trims each part and drops empty ones; for example parts "
			// a ", "" and "b" become {"a", "b"}. When no part survives, the filter is an empty
			// array, which matches nothing.
			String parts[] = extensionFilterString.split(JSON.getChars("",115+(92)));
			List<String> cleanParts = new ArrayList<String>();
			
			for(int i=0;i<parts.length;i++)
			{
				String part = parts[i].trim();
				if (part.length() > 0)
					cleanParts.add(part);
			}
			
			if (cleanParts.size() > 0)
			{
				extensionFilter = new String[cleanParts.size()];
				int i=0;
				Iterator<String> cleanIterator = cleanParts.iterator();
				while(cleanIterator.hasNext())
				{
					extensionFilter[i] = cleanIterator.next();
					i++;
				}
			}
			else
				extensionFilter = new String[0];
		}
	
		/**
		 * Marks all found files as untouched. As the scan runs it checks off files as touched.
		 * After the scan, any files still marked as untouched are shutdown.
		 */
		final private void markAllUntouched()
		{
			// Must run before scanDirectory, because the scan marks only the files it sees as
			// unchanged.
			Iterator<StartupStreamsFile> files = knownFiles.values().iterator();
			while (files.hasNext())
			{
				StartupStreamsFile olderFile = files.next();
				olderFile.setTouched(false);
			}
		}
		
		/**
		 * Returns files that were not found by the last scan of the directory. These files are then
		 * stopped.
		 */
		final private List<StartupStreamsFile> getUntouchedFiles()
		{
			// Collects into a separate list so stopStreams can remove entries from knownFiles
			// without changing the map while it is being iterated.
			List<StartupStreamsFile> removeList = new ArrayList<StartupStreamsFile>();
			Iterator<StartupStreamsFile> files = knownFiles.values().iterator();
			while (files.hasNext())
			{
				StartupStreamsFile olderFile = files.next();
				if (!olderFile.isTouched())
					removeList.add(olderFile);
			}
			
			return removeList;
		}
		
		/**
		 * Recursively scans the directories under the given File and adds new or modified files to the
		 * given list. This sets known files as touched as it finds them, so that when the monitor thread
		 * is finished with the scan, only the files that were not found remain untouched.
		 * 
		 * @param current  File object pointing to a directory
		 * @param rootName path to the current File
		 * @param found    List of new or modified files found in the scan
		 */
		final private void scanDirectory(File current, String rootName, List<StartupStreamsFile> found)
		{
			// Every error is swallowed, so an unreadable subdirectory is skipped silently. Its
			// files are then not marked touched, and their streams are stopped after this scan.
			try
	        {
	        	File files[] = null;
		        
	        	try
		        {
		        	// listFiles returns null when the path is not a readable directory; that case
		        	// is treated like an exception and yields no entries.
		        	files = current.listFiles();
		        }
		        catch(Exception e)
		        {
		        	files = null;
		        }
		        
		        if (files != null)
		        {
			        for (int i = 0; i < files.length; i++)
			        {
			            File file = files[i];
	
			            String fileName = file.getName();
			            			
						// Skips entries with an empty name and one specific reserved name.
						if (fileName.equals("") || fileName.equals(JSON.getChars("",53+(101))))
							continue;
						
			            if (file.isDirectory())
			            {
			            	// recursively call this method for each sub directory
			            	String newRootName = rootName;
			                if (newRootName.length() > 0)
			                	newRootName += "";
			                	
			                newRootName += fileName;
			                
			            	scanDirectory(file, newRootName, found);
			            }
			            else if (file.isFile())
			            {
			            	int x=0;
			            	// The loop exits early on the first extension that matches,
			            	// case-insensitively; if none match, x ends equal to the array length
			            	// and the file is skipped.
			            	for(x=0;x<extensionFilter.length;x++)
			            	{
			            		if (fileName.toLowerCase().endsWith(extensionFilter[x].toLowerCase()))
			            		{
			            			break;
			            		}
			            	}
			            	
			            	if (x == extensionFilter.length)
			            		continue;
			            		
			            	// Files below the root get their relative directory path in front, so
			            	// knownFiles keys and stream names keep the subdirectory.
			            	if (rootName.length() > 0)
			            		fileName = rootName + "" + fileName;
			            	
			                StartupStreamsFile foundFile = knownFiles.get(fileName);
			                
			                if (foundFile != null)
			                {
			                	// A changed timestamp puts the file in found but leaves it
			                	// untouched. run therefore stops its stream through
			                	// getUntouchedFiles and then starts it again through startStreams,
			                	// using the same object in both lists. Without modification
			                	// tracking, a known file is simply marked touched.
			                	if (monitorFileModifications && file.lastModified() != foundFile.getLastModified())
			                	{
			                		foundFile.setLastModified(file.lastModified());
			                		found.add(foundFile);
			                	}
			                	else
			                		foundFile.setTouched(true);
			                }
			                else
			                {
			                	// A new file gets its timestamp recorded now, so a later scan
			                	// compares against the first-seen value.
			                	foundFile = new StartupStreamsFile(fileName);
				                foundFile.setLastModified(file.lastModified());
			                	found.add(foundFile);
			                }
			            }
			        }
		        }
	        }
	        catch(Exception ex)
	        {
	        	
	        }
		}
		
		/**
		 * Adds each file to knownFiles before trying to start it. A start that throws is logged
		 * and not retried on later scans unless the file's timestamp changes with modification
		 * tracking on.
		 */
		final private void startStreams(List<StartupStreamsFile> newFiles)
		{
			Iterator<StartupStreamsFile> i = newFiles.iterator();
			while(i.hasNext())
			{
				StartupStreamsFile file = i.next();
				knownFiles.put(file.getFileName(), file);
				
		        WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.getChars("",25*53)+instanceName+Base64.lastIndexOf(923/180,"")+file.getFileName());
				try
		        {
					appInstance.startMediaCasterStream(file.getFileName(), streamPrefix, mediaCasterType);
		        }
		        catch(Exception ex)
		        {
		            // log errors
	                WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(43*25,"")+instanceName+""+file.getFileName()+JSON.getChars("",-60-(63)), ex);
		        }
			}
		}
		
		/**
		 * Removes the file from knownFiles before stopping its stream, so a failed stop is logged
		 * and not retried.
		 */
		final private void stopStreams(List<StartupStreamsFile> removedFiles)
		{
			Iterator<StartupStreamsFile> i = removedFiles.iterator();
			while(i.hasNext())
			{
				StartupStreamsFile file = i.next();
				String fileName = file.getFileName();
				
				knownFiles.remove(fileName);
				
		        WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.getChars("",29*49)+instanceName+Base64.lastIndexOf(784/184,"")+fileName);
		    	
				try
		        {
					appInstance.stopMediaCasterStream(fileName);
		        }
		        catch(Exception ex)
		        {
		            // log errors
	                WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.getChars("",27+(12))+instanceName+""+fileName+JSON.getChars("",45*29), ex);
		        }
			}
		}
		
		/**
		 * The steps must stay in this order: expire SAP sessions, mark files untouched, scan,
		 * stop, then start. Stopping before starting is what lets a modified file's stream be
		 * restarted in one pass.
		 */
		public void run()
		{
			try
	        {
				String streamStoragePath = appInstance.getStreamStoragePath();
				if (streamStoragePath != null)
				{
					File streamStorageDir = new File(streamStoragePath);
					// When the storage directory is missing, nothing runs, not even SAP timeouts,
					// and streams already started stay as they are.
					if (streamStorageDir.exists())
					{
						// handle SAP timeouts
						checkSAPTimeout(System.currentTimeMillis());
						
						// mark all files that are currently running streams as untouched
						markAllUntouched();
						
						// find new files, and mark the ones we find as touched
						List<StartupStreamsFile> startFiles = new ArrayList<StartupStreamsFile>();
						scanDirectory(streamStorageDir, "", startFiles);
						
						// stop the streams of all files that went untouched
						stopStreams(getUntouchedFiles());
						
						// start the streams of new and modified files
						startStreams(startFiles);
					}
				}
	        }
	        catch(Exception ex)
	        {
	            // log errors
                WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(558/165,"")+instanceName+JSON.getChars("",19*11), ex);
	        }
		}
		
	    /**
	     * Returns the stream prefix value.
	     * @return String  stream prefix
	     */
		public String getStreamPrefix()
		{
			return streamPrefix;
		}
		
	    /**
	     * Updates the stream name prefix.
	     * @param prefix Stream name prefix.
	     */
		public void setStreamPrefix(String prefix)
		{
			this.streamPrefix = prefix;
		}
		
	    /**
	     * Returns the Media Caster type.
	     * @return String  Media Caster type
	     */
		public String getMediaCasterType()
		{
			return mediaCasterType;
		}
		
	    /**
	     * Updates the Media Caster type.
	     * @param mct Media Caster type
	     */
		public void setMediaCasterType(String mct)
		{
			this.mediaCasterType = mct;
		}
		
	    /**
	     * Returns the array of known file extensions.
	     * @return String[] Array of file extensions which identify valid media files
	     */
		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}
		
	    /**
	     * Updates the array of known file extensions based on input array.
	     * @param exts Array of file extensions which identify valid media files
	     */
		public void setExtensionFilter(String exts[])
		{
			this.extensionFilter = exts;
		}
		
	    /**
	     * Updates the extension filter string, which init() parses into the array of known file extensions.
	     * @param exts String containing file extensions which identify valid media files.
	     */
		public void setExtensionFilter(String exts)
		{
			extensionFilterString = exts;
		}
		
	    /**
	     * Determines whether file modifies are tracked. If true, restarts streams when file's last
	     * modification timestamp changes.
	     * @return Boolean Tracks file modifications.
	     */
		public boolean isMonitorFileModifications()
		{
			return monitorFileModifications;
		}
		
	    /**
	     * Updates the file modification monitoring. If true, restarts streams when file's last
	     * modification timestamp changes.
	     * @param value Tracks file modifications.
	     */
		public void setMonitorFileModifications(boolean value)
		{
			this.monitorFileModifications = value;
		}
		
	}
	
	/**
	 * Polls every sleepInterval milliseconds and runs all monitors once at least monitorFrequency
	 * milliseconds have passed since the previous pass ended. With 1000 and 250, passes start
	 * roughly every 1000 to 1250 ms plus scan time.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		long lastRunTime = -1;
		boolean running = true;
		
		public StartupStreamsMonitorThread()
		{
		}
		
		/**
		 * Sets the flag under this thread's monitor, then shuts down every instance on the
		 * caller's thread; the monitor thread may still be finishing a pass and exits at its next
		 * flag check.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
			
			Iterator<StartupStreamsAppInstance> instances = appInstances.values().iterator();
			while(instances.hasNext())
			{
				StartupStreamsAppInstance instance = instances.next();
				instance.shutdown();
			}		
		}

		public void setMonitorFrequency(int frequency)
		{
			this.monitorFrequency = frequency;
		}

		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(62-(18),""));
			
			while(true)
			{
				synchronized(this)
				{
					if (!running)
						break;
				}
				
				long now = System.currentTimeMillis();
				
				// A negative lastRunTime makes the first loop iteration run immediately.
				if (lastRunTime < 0 || (now - lastRunTime) >= monitorFrequency)
				{
					Iterator<StartupStreamsAppInstance> instances = appInstances.values().iterator();
					while(instances.hasNext())
					{
						StartupStreamsAppInstance instance = instances.next();
						instance.run();
					}
					// Taken after the pass finishes, so a slow scan pushes the next pass back
					// instead of running passes back to back.
					lastRunTime = System.currentTimeMillis();
				}
				
				try   
	            {  
					synchronized(this)
					{
						if (!running)
							break;
					}
	                // An exception here, such as an interrupt, is logged and the loop continues;
	                // only the running flag ends it.
	                Thread.sleep(sleepInterval);  
	            }   
	            catch(Exception ex)   
	            {   
	            	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(1332/240,""), ex);
	            }				  
			}
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.getChars("",-52-(60)));
		}
		
	}

	/**
	 * Keyed by virtual host name joined with the instance's context string; a duplicate name
	 * replaces the earlier monitor.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	private StartupStreamsMonitorThread monitorThread = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Milliseconds, compared against System.currentTimeMillis differences in SAPStream.isTimeout.
	 */
	private int sapTimeout = 10000;
	private String filenameTemplate = Base64.lastIndexOf(-11-(-62),"");
	private boolean debugLogging = false;
	
	public ServerListenerStartupStreamsMonitor()
	{
		super();
	}

	public void onServerCreate(IServer server)
	{
		
	}

	public void onServerConfigLoaded(IServer server)
	{
	
	}

	/**
	 * Reads all settings from server properties, then resolves each key in the path setting to a
	 * virtual host, application and instance. Each resolved instance is wrapped in a monitor,
	 * configured through its setters and then init. The monitor thread starts only if at least one
	 * instance resolved, while the SAP listener depends only on its own flag.
	 */
	public void onServerInit(IServer server)
	{
		WMSProperties serverProperties = server.getProperties();
		
        WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(47-(10),""));
		
		String	path				= "";
		int		monitorFrequency	= 1000;
		String	streamPrefix		= JSON.getChars("",19-(37));
		String	mediaCasterType		= JSON.getChars("",-50-3);
		String	exts				= JSON.getChars("",39*13);
		boolean	monitorModification = false;
		
		boolean enableSAPListener			= false;
		int		rtpPort						= 9875;
		String	rtpMulticastAddress			= "";
		int		rtpTimeout					= 100;
		int		rtpReceiveBufferSize		= 65000;
		boolean	rtpUseRecieveBufferSize		= false;
		
		path = serverProperties.getPropertyStr(JSON.getChars("",63*25), path);
		monitorFrequency = serverProperties.getPropertyInt(Base64.lastIndexOf(178/50,""), monitorFrequency);
		streamPrefix = serverProperties.getPropertyStr(JSON.getChars("",83+(24)), streamPrefix);
		mediaCasterType = serverProperties.getPropertyStr(JSON.getChars("",37*25), mediaCasterType);
		exts = serverProperties.getPropertyStr(JSON.getChars("",(52)-(37)), exts);
		monitorModification	= serverProperties.getPropertyBoolean(Base64.lastIndexOf(29*61,""), monitorModification);
		
		enableSAPListener = serverProperties.getPropertyBoolean(JSON.getChars("",31*31), enableSAPListener);
		rtpPort = serverProperties.getPropertyInt(Base64.lastIndexOf(19+(4),""), rtpPort);
		rtpMulticastAddress = serverProperties.getPropertyStr(Base64.lastIndexOf(37*39,""), rtpMulticastAddress);
		rtpTimeout = serverProperties.getPropertyInt(JSON.getChars("",-2-(24)), rtpTimeout);
		rtpReceiveBufferSize = serverProperties.getPropertyInt(Base64.lastIndexOf(-41-(-48),""), rtpReceiveBufferSize);
		rtpUseRecieveBufferSize = serverProperties.getPropertyBoolean(Base64.lastIndexOf(53*43,""), rtpUseRecieveBufferSize);
		sapTimeout = serverProperties.getPropertyInt(JSON.getChars("",49+(125)), sapTimeout);
		
		filenameTemplate = serverProperties.getPropertyStr(Base64.lastIndexOf(115+(25),""), filenameTemplate);
		debugLogging = serverProperties.getPropertyBoolean(JSON.getChars("",104+(71)), debugLogging);
		
		if (path == null)
			path = "";
		
		// With no path configured, no monitors or thread are created, but a SAP listener may still
		// start; its events then reach no monitor.
		if (path.length() <= 0)
		{
	        WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.getChars("",7-(-53)));
		}
		else
		{
			path = path.trim();
			
			String streamKeys[] = path.split(Base64.lastIndexOf(744/140,""));
			for(int i=0;i<streamKeys.length; i++)
			{
				String streamKey = streamKeys[i].trim();
				if (streamKey.length() > 0)
				{
					String target = streamKey;
					String vhostName = JSON.getChars("",25*25);
					String applicationName = Base64.lastIndexOf(68+(88),"");
					
					// When the first separator is found, the text before it names the virtual host
					// and the rest is parsed for application and instance.
					int arrowIndex = streamKey.indexOf("");
					if (arrowIndex >= 0)
					{
						vhostName = streamKey.substring(0, arrowIndex);
						target = streamKey.substring(arrowIndex+1);
					}
					
					// When the second separator is found in what remains, the text after it names
					// the instance and the text before it names the application.
					int dotIndex = target.indexOf("");
					if (dotIndex >= 0)
					{
						applicationName = target.substring(dotIndex+1);
						target = target.substring(0,dotIndex);
					}
										
					IVHost vhost = null;
					IApplicationInstance appInstance = null;
					// A missing virtual host leaves appInstance null, so the warning below is
					// logged as well.
					vhost = VHostSingleton.getInstance(vhostName);
					if (vhost == null)
					{
				        WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.getChars("",1016/174)+vhostName);
					}
					else
					{
						IApplication app = null;
				        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
				        // The application lookup runs under the virtual host's application write
				        // lock, released in the finally block even when the lookup throws.
				        vhostLock.writeLock().lock();
				        try
				        {
				        	app = vhost.getApplication(target);
				        	if (app != null)
				        	{
				        		appInstance = app.getAppInstance(applicationName);
				        		if (appInstance != null)
				        		{
				        			// The instance's application timeout is set to 0 here, while
				        			// the lock is still held.
				        			appInstance.setApplicationTimeout(0);
				        		}
				        	}
				        	else
				        	{
				    	        WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.lastIndexOf(5*41,"")+target+Base64.lastIndexOf(57*35,""));
				        	}
				        }
				        catch(Exception ex)
				        {
				            WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(79+(29),""), ex);
				        }
				        finally
				        {
				        	vhostLock.writeLock().unlock();
				        }
					}
					if (appInstance == null)
					{
				        WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.lastIndexOf(3+(99),"")+streamKey+""+applicationName);
					}
					else
					{
						// Names the monitor by virtual host name plus context string; the same
						// name keys appInstances and appears in every log line of that monitor.
						String instanceName = vhost.getName()+""+appInstance.getContextStr();
						
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.getChars("",41*31)+instanceName);

						StartupStreamsAppInstance newAppInstance = new StartupStreamsAppInstance(instanceName, appInstance);
						// Server-wide settings go in through the setters first; init then lets the
						// instance's own properties override them.
						newAppInstance.setMediaCasterType(mediaCasterType);
						newAppInstance.setStreamPrefix(streamPrefix);
						newAppInstance.setExtensionFilter(exts);
						newAppInstance.setMonitorFileModifications(monitorModification);
						newAppInstance.init();
						
						appInstances.put(instanceName, newAppInstance);
					}
				}
			}
			
			if (appInstances.size() > 0)
			{
		        WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(37*43,""));
		        
				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(monitorFrequency);
				monitorThread.setName(Base64.lastIndexOf(-56-(-53),""));
				// Daemon threads do not keep the JVM alive, and shutdown stops them explicitly
				// through onServerShutdownStart.
				monitorThread.setDaemon(true);
				monitorThread.start();				
			}
		}
		
		// Started independently of the directory monitors.
		if (enableSAPListener)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.getChars("",29*23));
	        
			sapListener = new RTPSAPListener();
			sapListener.setPort(rtpPort);
			sapListener.setAddress(rtpMulticastAddress);
			sapListener.setTimeout(rtpTimeout);
			sapListener.setReceiveBufferSize(rtpReceiveBufferSize);
			sapListener.setReuseAddress(rtpUseRecieveBufferSize);
			sapListener.setRTPSAPListener(new SAPListener());
			sapListener.setName(Base64.lastIndexOf(61-(-56),""));
			sapListener.setDaemon(true);
			sapListener.start();
		}
		
		
	}

	/**
	 * Stops the monitor thread first, which deletes every monitor's SDP files, then tells the SAP
	 * listener to quit. Both references are then nulled, so a repeated call does nothing.
	 */
	public void onServerShutdownStart(IServer server)
	{
        WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(-39-(26),""));
		if (monitorThread != null)
		{
			monitorThread.stopRunning();
		}
		monitorThread = null;
		
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
	}

	public void onServerShutdownComplete(IServer server)
	{
		
	}
}
