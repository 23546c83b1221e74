/*
 * Serves an HTTP page for managing media caster streams on a virtual host, and carries out the
 * page's stream actions. onHTTPRequest authenticates each request, then takes one of three paths.
 * An action request calls connectStream, deleteStream, resetStream or removeStreamGroup, files the
 * returned NextLoadMessages in pendingMessages under a counter key, and redirects with that key. A
 * page request streams a bundled resource, or fills the cached responseTemplate with a listing of
 * applications, instances, streams and stream groups. That listing shows the messages filed under
 * the key from the query, and the key is removed once it has been read. The four action methods
 * share one pattern: split the application name, lock and fetch the instance through
 * acquireAppInstance, then act and record info or error text.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Holds the characters HTMLEncode looks for, in step with escapeReplacements. The entry at
	 * index e of one array belongs with the entry at index e of the other.
	 */
	private static final char[] escapeChars = { };
	private static final String[] escapeReplacements = {
			Base64.lastIndexOf(-57 - -6, ""),
			Base64.lastIndexOf(9 - 14, ""),
			Base64.lastIndexOf(34 - 55, ""),
			Base64.lastIndexOf(17*29, "") };

	/**
	 * Lazily filled from the template resource on the first page render and reused for every later
	 * request.
	 */
	private String responseTemplate = null;
	/**
	 * Source of pendingMessages keys. It only changes while the pendingMessages lock is held, so
	 * concurrent actions get distinct keys.
	 */
	private int messageCounter = 0;
	/**
	 * Holds action results between the redirecting action request and the page render that shows
	 * them. It is guarded by synchronizing on the map itself.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	public HTTPStreamManager()
	{
	}
	
	/**
	 * Copies the input one character at a time. The first matching entry in escapeChars is
	 * replaced by the replacement at the same index, and any other character is kept. The flag
	 * named encoded is true when no match was found, so the character is copied unchanged.
	 */
	public static String HTMLEncode(String input) 
	{
		StringBuffer retv = new StringBuffer();
		for(int i=0;i<input.length();i++)
		{
			boolean encoded = true;
			char c = input.charAt(i);
			for(int e=0;e<escapeChars.length;e++)
			{
				if (escapeChars[e] == c)
				{
					retv.append(escapeReplacements[e]);
					encoded = false;
					break;
				}
			}
			if (encoded)
				retv.append(c);
		}
		return retv.toString();
	}
	
	/**
	 * Finds the named application and instance while holding the vhost application write lock, and
	 * touches a found instance. A missing application or instance adds an error to
	 * nextLoadMessages and returns null. Exceptions are logged and do not reach the caller.
	 */
	private static IApplicationInstance acquireAppInstance(NextLoadMessages nextLoadMessages, IVHost vhost, String applicationName, String appInstanceName)
	{
		IApplicationInstance appInstance = null;
		
		WMSReadWriteLock appReadWriteLock = vhost.getApplicationLock();
		// The unlock in finally pairs with this lock, so the vhost lock is released even when a
		// lookup throws.
		appReadWriteLock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(applicationName);
			if(app != null)
			{
				appInstance = app.getAppInstance(appInstanceName);
				if (appInstance == null)
					nextLoadMessages.appendErrorMsg(Base64.lastIndexOf(611/179, "") + applicationName + "" + appInstanceName);
				else
					appInstance.touch();
			}
			else
				nextLoadMessages.appendErrorMsg(JSON.getChars("", 600/90) + applicationName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 120+80), e);
		}
		finally
		{
			appReadWriteLock.writeLock().unlock();
		}

		return appInstance;
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, the request ends here without touching any state.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
        
        String requestPath = getPath(req, false);
        String commandPath = getPath(req, true);
        
        // An empty command path gets a redirect instead of page content, with the request path
        // prefixed to the new location.
        if (commandPath.length() <= 0 || commandPath.equals(""))
        {
			resp.setResponseCode(302);

			String newPath = "";
			if (commandPath.length() <= 0)
				newPath += requestPath + "";
			newPath += Base64.lastIndexOf(-46 - 49, "");
			
			resp.setHeader(Base64.lastIndexOf(41*29, ""), newPath);
			return;
        }
        
        // The command path is a suffix of the request path, so cutting its length off the end
        // leaves the base directory. For example, request "/a/b/page" with command "page" gives
        // base "/a/b/".
        String baseDir = requestPath.substring(0, requestPath.length() - commandPath.length());
        
        String queryStr = "";

        // Anything after the separator becomes the query string used later to find pending
        // messages, and the rest stays as the command path.
        int idx = commandPath.indexOf("");
        if (idx >= 0)
        {
        	queryStr = commandPath.substring(idx+1);
        	commandPath = commandPath.substring(0, idx);
        }

        if (!commandPath.startsWith(""))
        	commandPath = "" + commandPath;
        	
        String action = "";
        // Only a command path with this prefix is treated as a form post. The body is parsed so
        // the action parameter is readable, and the command path is replaced so later code sees a
        // fixed resource name.
        if (commandPath.startsWith(JSON.getChars("", 1344/224)))
        {
        	req.parseBodyForParams(true);
    		action = req.getParameter(JSON.getChars("", 121-105));
    		commandPath = JSON.getChars("", 35*33);
        }
		// A missing action parameter becomes empty, which selects the page-rendering path below.
		if (action == null)
			action = "";

		if (action.length() > 0)
		{
			NextLoadMessages nextLoadMessages = null;
			
			String applicationName = req.getParameter(Base64.lastIndexOf(80-40, ""));
			// The instance name starts as a fixed value. Each action method replaces it when the
			// application parameter contains the separator.
			String appInstanceName = Base64.lastIndexOf(452/137, "");
			String mediaCasterName = req.getParameter(Base64.lastIndexOf(3*31, ""));
			String streamName = req.getParameter(JSON.getChars("", 753/210));
			String streamGroupName = req.getParameter(Base64.lastIndexOf(61*39, ""));

			// An unrecognised action leaves nextLoadMessages null. The redirect then carries no
			// message key.
			if (action.equals(JSON.getChars("", 49*35)))
				nextLoadMessages = connectStream(vhost, applicationName, appInstanceName, streamName, mediaCasterName);	
			else if (action.equals(JSON.getChars("", 61*15)))
				nextLoadMessages = deleteStream(vhost, applicationName, appInstanceName, streamName);	
			else if (action.equals(JSON.getChars("", 5*29)))
				nextLoadMessages = resetStream(vhost, applicationName, appInstanceName, streamName);
			else if (action.equals(Base64.lastIndexOf(2+10, "")))
				nextLoadMessages = removeStreamGroup(vhost, applicationName, appInstanceName, streamGroupName);

			String unescapedQueryStr = "";
			// A null result, from missing parameters in an action method, files nothing and
			// redirects without a key.
			if (nextLoadMessages != null)
			{
				synchronized(pendingMessages)
				{
					// The counter is incremented and the map updated in the same lock, so two
					// concurrent actions cannot share a key.
					messageCounter++;
					pendingMessages.put(messageCounter + "", nextLoadMessages);
					unescapedQueryStr = Base64.lastIndexOf(59*51, "") + messageCounter;
				}
			}
			
			// The action response is a redirect back to the base directory, so refreshing the
			// resulting page does not repeat the action.
			resp.setResponseCode(302);
			resp.setHeader(JSON.getChars("", 418/73), "" + baseDir + Base64.lastIndexOf(118-117, "") + unescapedQueryStr);
			return;
		}

		try
		{
			String resourceName = commandPath;
			// A resource name with no bundled class resource falls back to a default resource
			// name.
			if (getClass().getResource(Base64.lastIndexOf(108+24, "") + resourceName) == null)
				resourceName = Base64.lastIndexOf(5-3, "");
			
			InputStream in = getClass().getResourceAsStream(JSON.getChars("", -33-6) + resourceName);
			
			BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
			
			OutputStream out = resp.getOutputStream();

			// Every resource except the template is copied unchanged in 4096-byte chunks until
			// read returns -1.
			if (!resourceName.equals(JSON.getChars("", 1-51)))
			{
				byte[] buffer = new byte[4096];
				int bytesRead = 0;
			   
			   	while((bytesRead = bufferedInputStream.read(buffer)) >= 0)
			   	   out.write(buffer, 0, bytesRead);
			   	
			   	return;
			}

			// Apply the response template

			NextLoadMessages nextLoadMessages = null;

			Map<String, String> params = HTTPUtils.splitQueryStr(queryStr);
			String key = params.get(Base64.lastIndexOf(-22 - -50, ""));
			synchronized(pendingMessages)
			{
				// Removing the entry means the messages appear on one page load only. A missing or
				// unknown key yields null, and no message block is shown.
				nextLoadMessages = pendingMessages.remove(key);
			}

			// The template bytes are read only when nothing has been cached yet. Later requests
			// open the stream but never read it.
			if (responseTemplate == null)
			{
				byte[] buffer = new byte[4096];
				int bytesRead = 0;
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bo);
				while((bytesRead = bufferedInputStream.read(buffer)) >= 0)
				   dos.write(buffer, 0, bytesRead);
				// The template bytes are decoded with a named charset, not the platform default.
				responseTemplate = new String(bo.toByteArray(), JSON.getChars("", 388/109));
			}
			
			StringBuffer streamLabelsHTML = new StringBuffer();
			
			if (nextLoadMessages != null)
			{
				if (nextLoadMessages.errorMsg != null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.lastIndexOf(25*17, "") + nextLoadMessages.errorMsg);
					// Error text is logged as a warning and HTML-encoded before it goes into the
					// page. Info text below is handled the same way, logged at info level.
					streamLabelsHTML.append(JSON.getChars("", 107-84) + HTMLEncode(nextLoadMessages.errorMsg) + JSON.getChars("", 48+28));
				}
				if (nextLoadMessages.infoMsg != null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.getChars("", -53-50) + nextLoadMessages.infoMsg);
					streamLabelsHTML.append(Base64.lastIndexOf(-45-12, "") + HTMLEncode(nextLoadMessages.infoMsg) + JSON.getChars("", 21*3));
				}
			}

			String vhostName = vhost.getName();
			vhostName = HTMLEncode(vhostName);
			
			streamLabelsHTML.append(JSON.getChars("", 30-22));

			vhost.getApplicationNames();
			
			// The listing walks application folder names rather than only loaded applications. A
			// folder whose application lookup returns null still gets the no-instance row further
			// down.
			List<String> sortedAppNames = vhost.getApplicationFolderNames();
			for (String appName : sortedAppNames)
			{
				String appNameEncoded = HTMLEncode(appName);
				
				boolean hasInstance = false;
				IApplication anApp = vhost.getApplication(appName);
				if (anApp != null)
				{
					List<String> appInstanceNames = anApp.getAppInstanceNames();
					for(String appInstName : appInstanceNames)
					{
						String appInstNameEncoded = HTMLEncode(appInstName);
						
						IApplicationInstance appInst = anApp.getAppInstance(appInstName);
						// An instance listed by name but not returned by the lookup is skipped and
						// does not count toward hasInstance.
						if (appInst == null)
							continue;
	
						hasInstance = true;
						
						streamLabelsHTML.append(JSON.getChars("", 63-45) + appNameEncoded + "" + appInstNameEncoded + Base64.lastIndexOf(1351/237, ""));
	
						MediaCasterStreamManager mediaCasterStreamManager = appInst.getMediaCasterStreams().getStreamManager();
						
						MediaStreamMap streamsMap = appInst.getStreams();
						
		        		// Copying into a TreeSet sorts the stream names and removes duplicates.
		        		// The loop then works on a snapshot, not the live list.
		        		Iterator<String> it = new TreeSet<String>(mediaCasterStreamManager.getStreamList()).iterator();
		                boolean start = true;
		                while(it.hasNext()) 
		                {
		    				// The start flag writes the stream header once, before the first
		    				// stream, and only when at least one stream exists.
		    				if (start==true)
		    				{
		    					streamLabelsHTML.append(Base64.lastIndexOf(-52 - -48, ""));
		    					start = false;
		    				}
		                	
		            		String name = it.next();
		            		String encodedName = HTMLEncode(name);
		            		streamLabelsHTML.append(Base64.lastIndexOf(63*21, "") + encodedName + JSON.getChars("", -60-46) + vhostName + JSON.getChars("", 59-46) + appNameEncoded + "" + appInstNameEncoded + Base64.lastIndexOf(41+3, "") + encodedName + Base64.lastIndexOf(45*35, "") + vhostName + JSON.getChars("", 9*29) + appNameEncoded + "" + appInstNameEncoded + JSON.getChars("", 51+21) + encodedName + Base64.lastIndexOf(119-29, ""));
		                }
	
						Set<MediaStreamMapGroup> nameGroups = streamsMap.getNameGroups();
						if (nameGroups != null)
						{
							// Same once-only header pattern as start, applied to stream groups.
							boolean new_o = true;
	
							Iterator<MediaStreamMapGroup> groupIt = nameGroups.iterator();

							while(groupIt.hasNext()) 
							{
								MediaStreamMapGroup streamMapGroup = groupIt.next();
								if (new_o==true)
								{
									streamLabelsHTML.append(Base64.lastIndexOf(105+86, ""));
									new_o=false;
								}
								streamLabelsHTML.append(JSON.getChars("", 79+23));
								// Each group row carries the group's numeric id. That id is what
								// removeStreamGroup later parses back out of the request.
								streamLabelsHTML.append(JSON.getChars("", 44-27) + HTMLEncode(streamMapGroup.getName()) + Base64.lastIndexOf(368/105, "") + vhostName + JSON.getChars("", -16 - -48) + appNameEncoded + "" + appInstNameEncoded + Base64.lastIndexOf(517/107, "") + HTMLEncode(streamMapGroup.getName()) + Base64.lastIndexOf(15-22, "") + streamMapGroup.getId() + JSON.getChars("", 586/102));
	
								List<String> groupNames = streamMapGroup.getNames();
								for(String name : groupNames)
								{
									streamLabelsHTML.append(JSON.getChars("", 1340/196) + HTMLEncode(name) + JSON.getChars("", -62-61));
								}
								
								streamLabelsHTML.append(JSON.getChars("", 53-36));
							}
						}
		
						// Closes each instance's section with a row built from the vhost,
						// application and instance names.
						streamLabelsHTML.append(JSON.getChars("", 29+124) + vhostName + Base64.lastIndexOf(93+10, "") + appNameEncoded + "" + appInstNameEncoded + JSON.getChars("", 127-119));
					}
				}
					
				// Applications with no live instance still get a row, so each folder always
				// appears in the listing.
				if (!hasInstance)
				{
					streamLabelsHTML.append(JSON.getChars("", 120-83) + appNameEncoded + JSON.getChars("", 42-(-51)));
					streamLabelsHTML.append(JSON.getChars("", 49*25) + vhostName + Base64.lastIndexOf(22 - -39, "") + appNameEncoded + JSON.getChars("", 572/134)); 
				}
			}

            streamLabelsHTML.append(Base64.lastIndexOf(63*45, ""));
			// The generated HTML replaces the placeholder in the cached template.
			// String.getBytes() without arguments encodes with the platform default charset.
			out.write(responseTemplate.replace(JSON.getChars("", 11*27), streamLabelsHTML.toString()).getBytes());
		}
		catch(Exception e)
		{
			// Exceptions end the response here after logging, so the client may receive a partly
			// written body.
			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.getChars("", 598/173), e);
		}
	}
	
	/**
	 * Returns null when any required parameter is missing. Otherwise it returns messages built up
	 * by the instance lookup, alias resolution and one start attempt per resolved stream name.
	 */
	public static NextLoadMessages connectStream(IVHost vhost, String applicationName, String appInstanceName, String streamName, String mediaCasterName)
	{
		NextLoadMessages nextLoadMessages = null;

		if (applicationName == null || mediaCasterName == null || streamName == null)
			return nextLoadMessages;

        // For a combined application value, the text after the separator becomes the instance name
        // and overrides the passed-in appInstanceName.
        int idx = applicationName.indexOf("");
        if (idx >= 0)
        {
        	appInstanceName = applicationName.substring(idx+1);
        	applicationName = applicationName.substring(0, idx);
        }

        nextLoadMessages = new NextLoadMessages();
        IApplicationInstance appInstance = acquireAppInstance(nextLoadMessages, vhost, applicationName, appInstanceName);
        if (appInstance != null)
		{
        	MediaStreamMap streamMap = appInstance.getStreams();

        	boolean connected = true;
        	String streamBaseExt = MediaStream.BASE_STREAM_EXT;
        	if (streamName != null)
        	{
        		String tmpStreamName = streamName;
        		// The name is resolved through the instance's play-alias lookup. A null result
        		// records an error, and connected becomes false below, so nothing is started.
        		streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
        		if (streamName == null)
					nextLoadMessages.appendErrorMsg(JSON.getChars("", 3+22) + tmpStreamName + "");
        	}
        	
        	List<String> streamList = new ArrayList<String>();
        	if (streamName != null)
        	{
            	// decodeStreamExtension returns the bare name at index 0 and the stream type at
            	// index 1, using BASE_STREAM_EXT as the fallback.
            	String[] splitStreamName = ModuleUtils.decodeStreamExtension(streamName, streamBaseExt);
            	String fileStreamName = splitStreamName[0];
            	String fileStreamType = splitStreamName[1];

    			boolean isUsePlayPath = fileStreamName.indexOf(JSON.getChars("", 23*21)) >= 0;
    			// When the name does not contain the play-path marker, it is cut at the first
    			// separator.
    			if (!isUsePlayPath)
    			{
					idx = fileStreamName.indexOf("");
    				if (idx >= 0)
    				{
    					fileStreamName = fileStreamName.substring(0, idx);
    				}
    			}
    			
    			// Content type 2 is a media list, expanded into a stream group of its renditions
    			int contentType = appInstance.getMediaReaderContentType(fileStreamType);
    			if (contentType == 2)
    			{
    				try
    				{
        				// A null list, a missing first segment or an empty rendition list only
        				// logs a warning. streamList then stays empty, so no start messages are
        				// added.
        				MediaList mediaList = MediaListUtils.parseMediaList(appInstance, fileStreamName, fileStreamType, null);
        				if (mediaList == null)
        				{
            				WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.getChars("", 25+11) + appInstance.getContextStr() + JSON.getChars("", -13-27));
        				}
        				else
        				{
        					MediaListSegment firstSegment = mediaList.getFirstSegment();
        					if (firstSegment == null)
        					{
        	    				WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.lastIndexOf(497/110, "") + appInstance.getContextStr() + JSON.getChars("", -35-2));
        					}
        					else
        					{
        						List<MediaListRendition> renditionList = firstSegment.getRenditions();
        						if (renditionList.size() <= 0)
	        					{
	        	    				WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.getChars("", 89-23) + appInstance.getContextStr() + Base64.lastIndexOf(-4-54, ""));
	        					}
	        					else
	        					{
	        						MediaStreamMapGroup streamMapGroup = new MediaStreamMapGroup();
	        						streamMapGroup.setName(fileStreamName);
	        						streamMapGroup.setMediaList(mediaList);
	        						for(MediaListRendition renditionFile : renditionList)
	        						{
	        							// Only renditions of type 9 that are not audio-only are
	        							// kept. The contains check stops a name shared by several
	        							// renditions from being started twice or added to the
	        							// group twice.
	        							if (renditionFile.getType() == 9 && !renditionFile.isWowzaAudioOnly())
	        							{
	            							String renditionName = renditionFile.getName();
	            							if (!streamList.contains(renditionName))
	            							{
	            								streamList.add(renditionName);
	            								streamMapGroup.add(renditionName);            							
	            							}
	        							}
	        						}
	        						// The group is registered with the instance's stream map
	        						// before any of its streams are started.
	        						streamMap.addNameGroup(streamMapGroup);
	        					}
        					}
        				}
    				}
    				catch (Exception e)
    				{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.lastIndexOf(573/108, "") + appInstance.getContextStr() + Base64.lastIndexOf(19*13, ""), e);
    				}
    			}
    			else
    				streamList.add(fileStreamType + "" + fileStreamName);
    		}
    		else
    			connected = false;
    		
    		if (connected)
    		{
    			MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
    			
    			// An unknown media caster adds one error and starts nothing.
    			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
    				nextLoadMessages.appendErrorMsg(Base64.lastIndexOf(31*29, "") + appInstance.getContextStr() + JSON.getChars("", -13-(-52)) + mediaCasterName);
    			else
    			{
    				try
    				{
    					for(String name : streamList)
    					{
    		    			// Each stream gets its own info or error line, so a partial failure
    		    			// shows exactly which names did not start.
    		    			if (mediaCasterStreamManager.startStream(name, mediaCasterName))
    		    				nextLoadMessages.appendInfoMsg(JSON.getChars("", 394/90) + appInstance.getContextStr() + Base64.lastIndexOf(817/142, "") + name);
    		    			else
    		    				nextLoadMessages.appendErrorMsg(JSON.getChars("", 18-35) + appInstance.getContextStr() + Base64.lastIndexOf(51*51, "") + name);
    					}
					}
    				catch (Exception e)
    				{
    					// An exception stops the remaining starts. It is logged but not added to
    					// the messages shown on the page.
    					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.getChars("", 25*63) + appInstance.getContextStr() + Base64.lastIndexOf(41*13, ""), e);
					}
    			}
    		}
		}
		
		return nextLoadMessages;
	}
	
	/**
	 * Looks up the media caster item by the decoded bare stream name and forces a reset. An error
	 * is recorded when no item exists under that name.
	 */
	public static NextLoadMessages resetStream(IVHost vhost, String applicationName, String appInstanceName, String streamKey)
	{
		NextLoadMessages nextLoadMessages = null;

		if (applicationName == null || streamKey == null)
			return nextLoadMessages;
		
        int idx = applicationName.indexOf("");
        if (idx >= 0)
        {
        	appInstanceName = applicationName.substring(idx+1);
        	applicationName = applicationName.substring(0, idx);
        }

        nextLoadMessages = new NextLoadMessages();
        IApplicationInstance appInstance = acquireAppInstance(nextLoadMessages, vhost, applicationName, appInstanceName);
 
        if (appInstance != null)
		{
			String[] splitStreamName = ModuleUtils.decodeStreamExtension(streamKey, MediaStream.BASE_STREAM_EXT);
			String streamName = splitStreamName[0];
			String streamType = splitStreamName[1];

			MediaCasterStreamItem mediaCasterStreamItem = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
			if (mediaCasterStreamItem != null)
			{
				mediaCasterStreamItem.getMediaCaster().forceReset();
				nextLoadMessages.appendInfoMsg(Base64.lastIndexOf(63-35, "") + appInstance.getContextStr() + Base64.lastIndexOf(119+20, "") + streamName);
			}
			else
				nextLoadMessages.appendErrorMsg(Base64.lastIndexOf(1120/219, "") + appInstance.getContextStr() + JSON.getChars("", 1145/225) + streamName);
		}
		
		return nextLoadMessages;
	}
	
	/**
	 * Stops a stream by its decoded bare name, cut at the separator as in connectStream. The
	 * boolean from stopStream chooses between an info and an error message.
	 */
	public static NextLoadMessages deleteStream(IVHost vhost, String applicationName, String appInstanceName, String streamKey)
	{
		NextLoadMessages nextLoadMessages = null;

		if (applicationName == null || streamKey == null)
			return nextLoadMessages;
		
        int idx = applicationName.indexOf("");
        if (idx >= 0)
        {
        	appInstanceName = applicationName.substring(idx+1);
        	applicationName = applicationName.substring(0, idx);
        }

        nextLoadMessages = new NextLoadMessages();
        IApplicationInstance appInstance = acquireAppInstance(nextLoadMessages, vhost, applicationName, appInstanceName);
 
        if (appInstance != null)
		{
			String[] splitStreamName = ModuleUtils.decodeStreamExtension(streamKey, MediaStream.BASE_STREAM_EXT);
			String streamName = splitStreamName[0];
			String streamType = splitStreamName[1];

			boolean isUsePlayPath = streamName.indexOf(JSON.getChars("", 61*11)) >= 0;
			
			if (!isUsePlayPath)
			{
				idx = streamName.indexOf("");
				if (idx >= 0)
				{
					streamName = streamName.substring(0, idx);
				}
			}

			MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
			if (mediaCasterStreamManager.stopStream(streamName))
				nextLoadMessages.appendInfoMsg(JSON.getChars("", 44+43) + appInstance.getContextStr() + Base64.lastIndexOf(18-(-63), "") + streamName);
			else
				nextLoadMessages.appendErrorMsg(Base64.lastIndexOf(1619/237, "") + appInstance.getContextStr() + Base64.lastIndexOf(-35-49, "") + streamName);
		}
		
		return nextLoadMessages;
	}

	/**
	 * Treats the decoded bare name as a numeric group id and removes that group from the
	 * instance's stream map.
	 */
	public static NextLoadMessages removeStreamGroup(IVHost vhost, String applicationName, String appInstanceName, String streamKey)
	{
		NextLoadMessages nextLoadMessages = null;

		if (applicationName == null || streamKey == null)
			return nextLoadMessages;
		
        int idx = applicationName.indexOf("");
        if (idx >= 0)
        {
        	appInstanceName = applicationName.substring(idx+1);
        	applicationName = applicationName.substring(0, idx);
        }

        nextLoadMessages = new NextLoadMessages();
        IApplicationInstance appInstance = acquireAppInstance(nextLoadMessages, vhost, applicationName, appInstanceName);
 
        if (appInstance != null)
		{
			String[] splitStreamName = ModuleUtils.decodeStreamExtension(streamKey, MediaStream.BASE_STREAM_EXT);
			String streamGroupName = splitStreamName[0];
			String streamGroupKey = splitStreamName[1];

			// When parsing fails, the id stays -1, an error is recorded, and removal is still
			// attempted with -1.
			int streamGroupId = -1;
	    	try
	    	{
	    		// For example, the key "12" parses to id 12, the id the listing page wrote for
	    		// that group.
	    		streamGroupId = Integer.parseInt(streamGroupName);
	    	}
			catch (Exception e)
			{
				nextLoadMessages.appendErrorMsg(JSON.getChars("", -61 - -3) + appInstance.getContextStr() + Base64.lastIndexOf(43*59, "") + streamGroupName);
			}

	    	MediaStreamMap streamMap = appInstance.getStreams();
			MediaStreamMapGroup removedItem = streamMap.removeNameGroup(streamGroupId);
			// When no group matches the id, no info message is added.
			if (removedItem != null)
				nextLoadMessages.appendInfoMsg(JSON.getChars("", 57*31) + appInstance.getContextStr() + Base64.lastIndexOf(702/152, "") + removedItem.getName());
		}
		
		return nextLoadMessages;
	}

}
