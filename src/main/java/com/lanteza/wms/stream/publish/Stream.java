/*
 * Drives a server-side playlist that republishes a sequence of live streams and media files under
 * one publish name. A createInstance factory obtains a Publisher, and initialize publishes the
 * name right away; play or addToPlaylist then fill the playlist and start one worker thread the
 * first time. The worker runs run(), which picks the current item, builds a publishing provider
 * for it in startItem, and calls the provider's play repeatedly until it reports the item
 * finished. It then advances, wrapping to the start when repeat is set, and fires stop and start
 * events to listeners. Playlist, item, provider and publisher state is guarded by lock; close only
 * sets a flag, and the worker then closes the provider and unpublishes.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream
    implements Runnable
{

	/**
	 * When true, startItem logs each item switch at info level.
	 */
	private boolean switchLog = true;
	private Publisher publisher = null;
	private IPublishingProvider provider = null;
	private String publishName = null;
	private boolean closed = false;
	private Thread thread = null;
	private boolean running = false;
	/**
	 * Each item's stored index is kept equal to its list position after every insert and removal,
	 * because the worker, the navigation methods and the removal methods look items up by
	 * getIndex. The worker sets this to null when it exits.
	 */
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	/**
	 * The item whose provider is active; nextItem is a jump requested by play(int), next or
	 * previous, which the worker consumes at the top of its loop.
	 */
	private PlaylistItem currentItem = null;
	private PlaylistItem nextItem = null;
	private boolean repeat = true;
	/**
	 * Milliseconds the worker sleeps between provider play calls and while idle; initialize may
	 * replace it with a stream property value.
	 */
	private int pollingInterval = 75;
	/**
	 * Guards the playlist, items, provider, publisher and the closed and running flags; listeners
	 * use their own list as monitor.
	 */
	private Object lock = new Object();
    private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();

    /**
     * Lets item 0 start once even when repeat is false. It is cleared after the worker starts an
     * item and set again when play clears the list.
     */
    private boolean firstItemPending = true;

	private boolean sendOnMetadata = false;
	private boolean timesInMilliseconds = false;
	/**
	 * Passed to each live provider created in startItem.
	 */
	private long startLiveOnPreviousBufferTime = 4100;
	private boolean startLiveOnPreviousKeyFrame = false;
	/**
	 * Added to the publisher's maximum timecode when a new item starts, but only if that timecode
	 * is already positive.
	 */
	private int timeOffsetBetweenItems = 0;
	private boolean moveToNextIfLiveStreamMissing = true;
	private boolean unpublishOnEnd = false;
	private double vodSpeed = 1.0;
	
	/**
	 * Wall-clock time of the last wrap back to item 0, or -1 before the first wrap; used to
	 * throttle rapid wrapping.
	 */
	private long lastSwitchTime = -1;
    
    public static Stream createInstance(IVHost vhost, String applicationName, String sourceStreamName)
    {
    	// Delegates to the four-argument overload, passing a computed application instance string.
    	return Stream.createInstance(vhost, applicationName, com.lanteza.util.JSON.getChars("",35*37), sourceStreamName);
    }

	/**
	 * Returns null when no Publisher could be created; otherwise the returned stream is already
	 * publishing, even before it has any playlist item.
	 */
	public static Stream createInstance(IVHost vhost, String applicationName, String applicationInstance, String sourceStreamName)
    {
		Stream newInstance = null;
    	Publisher publisherInstance = Publisher.createInstance(vhost, applicationName, applicationInstance);
		if (publisherInstance != null)
		{
			newInstance = new Stream();
			newInstance.initialize(publisherInstance, sourceStreamName);
		}
        return newInstance;        
    }
	
	/**
	 * Exposes the internal monitor so callers can hold it across several calls to this stream.
	 */
	public Object getLock()
	{
		return lock;
	}
    
	public static Stream createInstance(IApplicationInstance appInstance, String sourceStreamName)
	{
		Stream newInstance = null;
		Publisher publisherInstance = Publisher.createInstance(appInstance);
		if (publisherInstance != null)
		{
			newInstance = new Stream();
			newInstance.initialize(publisherInstance, sourceStreamName);
		}
		return newInstance;
	}
	
	/**
	 * The polling interval comes from the application instance's stream properties, with the
	 * current value of 75 as the default.
	 */
	private final void initialize(Publisher publisherInstance, String sourceStreamName)
	{
		pollingInterval = publisherInstance.getAppInstance().getStreamProperties().getPropertyInt(JSON.getChars("",75+40), pollingInterval);
		publishName = sourceStreamName;
		publisher = publisherInstance;
		publisher.publish(publishName);
	}
	
	@Override
	public void run()
	{
		try
		{
			PlaylistItem playlistItem = null;
			PlaylistItem previousItem = null;

			// Each pass chooses an item under lock, notifies and starts it outside the lock, then
			// drives the active provider once.
			while(true)
			{
				playlistItem = null;
				previousItem = null;
				boolean nextItemReady = true; 
				synchronized(lock)
				{
					// A pending jump takes priority over normal sequencing, and the item it
					// replaces receives a stop event.
					if (nextItem != null)
					{
						playlistItem = nextItem;
						previousItem = currentItem;
						currentItem = playlistItem;
						nextItem = null;							
					}
					else if (currentItem == null)
					{
						int size = playlist.size();
						if (size > 0)
						{
							// With nothing current, item 0 starts only for the first run or when
							// repeat is on; otherwise the worker idles until play clears the list
							// or a jump is requested.
							if (firstItemPending || repeat)
							{
								playlistItem = playlist.get(0);		
								previousItem = currentItem;
								currentItem = playlistItem;
							}
							else
							{
								nextItemReady = false;
							} 
						}
						else
						{
							nextItemReady = false;
						}
					}
				}
				
				// Listeners are called without holding lock, so other threads are not blocked
				// while callbacks run.
				if (previousItem != null)
					notifyItemStop(previousItem);				
				
				if (!closed)
				{
					if (!nextItemReady)
					{
		                Thread.sleep(pollingInterval);
						continue;
					}
					
					if (playlistItem != null)
						startItem(playlistItem);

					// Once an item has started, reaching the end of a non-repeating list leaves
					// currentItem null and the worker idle instead of restarting.
					firstItemPending = false;
				}
				
				// exit loop once closed.
				IPublishingProvider currentProvider = null; 
				Publisher currentPublisher = null; 
				synchronized(lock)
				{
					// The loop ends only here, after a close, or on interruption.
					if (closed)
						break;
					
					currentProvider = this.provider;
					currentPublisher = publisher;
				}

				// No provider exists until startItem has run with a publisher present; until then
				// the worker just polls.
				if (currentPublisher != null && currentProvider != null)
				{
					// A false return means the item has finished; queued direct messages are sent
					// after every play call either way.
					boolean isPlaying = currentProvider.play(currentPublisher);
					((MediaStream)currentPublisher.getStream()).processSendDirectMessages();
					if(!isPlaying)
					{
						playlistItem = null;
						previousItem = null; 
						synchronized(lock)
						{
							if (currentItem != null)
							{
								long sleepTime = 0;
								long curSwitchTime = System.currentTimeMillis();	
								
								// Advances by stored index. Example: with 3 items and current
								// index 2, nextItemIndex is 3, which is not below the size. The
								// worker then wraps to item 0 if repeat is set; otherwise it
								// clears the current item and idles, or closes when unpublishOnEnd
								// is set.
								int nextItemIndex = currentItem.getIndex() + 1;
								if (nextItemIndex >= playlist.size())
								{
									if (playlist.size() > 0 && repeat)
									{
										// If the previous wrap happened less than one polling
										// interval ago, as when every item ends at once, the
										// worker sleeps one interval before restarting item 0.
										// This keeps it from spinning; the sleep happens while
										// lock is held.
										if (lastSwitchTime >= 0 && curSwitchTime-lastSwitchTime < pollingInterval)
											sleepTime = pollingInterval;
										lastSwitchTime = curSwitchTime;
										playlistItem = playlist.get(0);
										previousItem = currentItem;
										currentItem = playlistItem;
									}
									else
									{
										previousItem = currentItem;
										currentItem = null;
										if (unpublishOnEnd)
											closed = true;
									}
								}
								else
								{
									playlistItem = playlist.get(nextItemIndex);
									previousItem = currentItem;
									currentItem = playlistItem;
								}
								if(sleepTime > 0)
									Thread.sleep(sleepTime);
							}
						}
						
						if (previousItem != null)
							notifyItemStop(previousItem);		
						if (playlistItem != null)
							startItem(playlistItem);
					}
					else
					{
						// The item is still playing, so the worker waits one polling interval
						// before the next play call.
						Thread.sleep(pollingInterval);			
					}
				}
				else
				{
	                Thread.sleep(pollingInterval);				
				}
			}
		} catch (InterruptedException e) {
			// An interrupt is handled like close and falls through to teardown.
			closed = true;
		}
		
		// State is detached under lock, then the provider and publisher are closed outside it.
		// Setting running to false is what lets closeAndWait return.
		IPublishingProvider currentProvider = null; 
		Publisher currentPublisher = null; 
		synchronized(lock)
		{
			currentProvider = provider;
			currentPublisher = publisher;
			playlist.clear();
			
			provider = null;
			publisher = null;
			playlist = null;
			running = false;
		}
		
		if (currentProvider != null)
			currentProvider.close();
		if (currentPublisher != null)
		{
			currentPublisher.unpublish();
			currentPublisher.close();
		}
	}

	public List<PlaylistItem> getPlaylist()
	{
		// Returns a new list, so callers can change it without affecting the playlist; the
		// PlaylistItem objects themselves are shared.
		List<PlaylistItem> ret = new ArrayList<PlaylistItem>();
		synchronized (lock)
		{
			ret.addAll(playlist);
		}
		return ret;
	}

	public PlaylistItem getCurrentItem()
	{
		PlaylistItem ret = null;
		synchronized (lock)
		{
			ret = currentItem;
		}
		return ret;
	}
	
	/**
	 * Appends an item and returns false once closed. With clearList set, the list is emptied and
	 * the current item dropped, so the worker starts the new item 0; startItem then closes the old
	 * provider. The dropped item's stop event is sent after the lock is released.
	 */
	public boolean play(String name, int startTime, int length, boolean clearList)
	{
		PlaylistItem currentItem = null;
		
		boolean startThread = false;
		synchronized (lock)
		{
			if (closed)
				return false;
			
			if (clearList)
			{
				playlist.clear();
				currentItem = this.currentItem;
				this.currentItem = null;
				this.firstItemPending = true;
			}
			int i = playlist.size();
			playlist.add(new PlaylistItem(name, startTime, length, i));
			// The worker thread is created only once per stream. running is set before start so
			// closeAndWait waits even if the thread has not run yet.
			if (thread == null)
			{
				thread = new Thread(this);
				running = true;
				startThread = true;
			}			
		}
		
		if (currentItem != null)
			notifyItemStop(currentItem);
			
		if (startThread)
			thread.start();
		
	
		return true;
	}
	
	public boolean addToPlaylist(int index, String name, int startTime, int length)
	{
		boolean startThread = false;
	
		synchronized (lock)
		{
			if (closed)
				return false;
	
			// Out-of-range positions are clamped rather than rejected. Example: with 2 items,
			// index 5 becomes 2 and the item is appended; -3 becomes 0.
			if (index < 0)
				index = 0;
			else if (index > playlist.size())
				index = playlist.size();
				
			playlist.add(index, new PlaylistItem(name, startTime, length, index));
			
			int size = playlist.size();
			// Items from the insertion point onward shift by one, so their stored indexes are
			// rewritten.
			for(int i = index; i < size; i++)
				playlist.get(i).setIndex(i);
			
			if (thread == null)
			{
				thread = new Thread(this);
				running = true;
				startThread = true;
			}
		}
		
		if (startThread)
			thread.start();
			
		return true;
	}
	
	/**
	 * Inserts directly after the first item named prevName and returns false, adding nothing, when
	 * no item has that name.
	 */
	public boolean addToPlaylist(String prevName, String name, int startTime, int length)
	{
		boolean startThread = false;
		boolean didadd = false;
	
		synchronized (lock)
		{
			int size = playlist.size();
			int i = 0;
			for(; i < size; i++)
			{
				if (playlist.get(i).getName().equals(prevName))
					break;
			} 

			if (i < size)
			{
				i++;
				playlist.add(i, new PlaylistItem(name, startTime, length, i));
				didadd = true;
				
				for(int j = i; j < playlist.size(); j++)
					playlist.get(j).setIndex(j);
				
				if (thread == null)
				{
					thread = new Thread(this);
					running = true;
					startThread = true;
				}
			}		
		}
		
		if (startThread)
			thread.start();
		
		return didadd;
	}
	
	/**
	 * Refuses to remove the current item or a pending jump target, logging a warning instead.
	 * After a removal, the later items are renumbered down by one.
	 */
	public boolean removeFromPlaylist(int index)
	{
		boolean didremove = false;
		
		synchronized(lock)
		{
			int currentItemIndex = currentItem == null ? -1 : currentItem.getIndex();
			int nextItemIndex = nextItem == null ? -1 : nextItem.getIndex();
		
			if (index < playlist.size())
			{
				PlaylistItem playlistItem = playlist.get(index);
				if (index != currentItemIndex && index != nextItemIndex)
				{
					playlist.remove(index);
					didremove = true;
				}
				else
				{
					WMSLoggerFactory.getLogger(Stream.class).warn(com.lanteza.util.Base64.lastIndexOf(53*33,"") + index + com.lanteza.util.JSON.getChars("",20+44) + playlistItem.getName());
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(com.lanteza.util.Base64.lastIndexOf(-55-22,"") + index + com.lanteza.util.JSON.getChars("",1399/202) + playlist.size());
			}
		
			if (didremove)
			{
				int size = playlist.size();
				for(int i = index; i < size; i++)
					playlist.get(i).setIndex(i);
			}
		
		}
		
		return didremove;
	}
	
	/**
	 * Removes every item with the given name except the current item and a pending jump target.
	 * Matches are collected first and removed afterwards, so the list is not changed while it is
	 * being iterated. Because matches may be anywhere, the whole list is renumbered.
	 */
	public boolean removeFromPlaylist(String name)
	{
		boolean didremove = false;
		
		synchronized(lock)
		{
			int currentItemIndex = currentItem == null ? -1 : currentItem.getIndex();
			int nextItemIndex = nextItem == null ? -1 : nextItem.getIndex();

			List<PlaylistItem> itemsToRemove = new ArrayList<PlaylistItem>();
			for(PlaylistItem playlistItem: playlist)
			{
				if (playlistItem.getName().equals(name))
				{
					int index = playlistItem.getIndex(); 
					if (index != currentItemIndex && index != nextItemIndex)
					{
						itemsToRemove.add(playlistItem);
						didremove = true;
					}
					else
						WMSLoggerFactory.getLogger(Stream.class).warn(com.lanteza.util.Base64.lastIndexOf(9*29,"") + index + com.lanteza.util.Base64.lastIndexOf(534/78,"") + playlistItem.getName());
				}
			}
		
			if (didremove)
			{
				playlist.removeAll(itemsToRemove);
				
				int size = playlist.size();
				for(int i = 0; i < size; i++)
					playlist.get(i).setIndex(i);
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(com.lanteza.util.JSON.getChars("",13*23) + name);
			}
		
		}
		
		return didremove;
	}
	
	/**
	 * Loads a playlist from an XML file. A root attribute can switch repeat on or off, compared
	 * without regard to case; any other value leaves it unchanged. Each matching element supplies
	 * a name, a start (default 0) and a length (default -1, no limit), and the element at position
	 * 0 clears the existing list. Any exception returns false, and items added before the failure
	 * stay in place.
	 */
	public boolean play(String filename)
	{
		try
		{
			File file = new File(filename);
			DocumentBuilderFactory dbf= DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db= dbf.newDocumentBuilder();
			Document doc= db.parse(file);
			doc.getDocumentElement().normalize();
			
			String repeatAttr = doc.getDocumentElement().getAttribute(com.lanteza.util.Base64.lastIndexOf(21*57, ""));
			if (repeatAttr.length() > 0)
			{
				synchronized(lock)
				{
					if (repeatAttr.equalsIgnoreCase(com.lanteza.util.JSON.getChars("",59*29)))
						repeat = true;
					else if (repeatAttr.equalsIgnoreCase(com.lanteza.util.Base64.lastIndexOf(246/52, "")))
						repeat = false;
				}
			}
			
			NodeList nodeList = doc.getElementsByTagName(com.lanteza.util.Base64.lastIndexOf(12+62, ""));
			// Returns false when no matching elements exist, though the repeat attribute may
			// already have been applied.
			if (nodeList.getLength() == 0)
				return false;
			
	        for (int i = 0; i < nodeList.getLength(); i++)
	        {
	            Node node = nodeList.item(i);
	            if (node.getNodeType() == Node.ELEMENT_NODE)
	            {
	            	Element element = (Element)node;
	            	String uri = element.getAttribute(com.lanteza.util.Base64.lastIndexOf(550/160, ""));
	            	String startattr = element.getAttribute(com.lanteza.util.Base64.lastIndexOf(3*17, ""));
	            	String lengthattr = element.getAttribute(com.lanteza.util.JSON.getChars("",380/118));
	            	
	            	int start = 0;
	            	if (startattr.length() > 0)
	            		start = Integer.parseInt(startattr);
	            
	            	int length = -1;
	            	if (lengthattr.length() > 0)
	            		length = Integer.parseInt(lengthattr);
	            	
	            	if (! play(uri, start, length, i == 0))
	            		return false;
	            }	
	        }			
	        return true;
		}
		catch (Exception e)
		{
		}
		
		return false;
	}
	
	/**
	 * Returns without waiting; the worker exits at its next check of closed, normally within one
	 * polling interval unless it is blocked inside a provider call.
	 */
	public void close()
	{
		synchronized(lock)
		{
			closed = true;
		}
	}
	
	/**
	 * Waits up to 3000 ms, checking every millisecond, for the worker to clear running. It returns
	 * at once if no worker was ever started.
	 */
	public void closeAndWait()
	{
		boolean isrunning = false;
		synchronized(lock)
		{
			closed = true;
			isrunning = running;
		}
		long timeoutAt = System.currentTimeMillis() + 3000;
		while(isrunning)
		{
			synchronized(lock)
			{
				isrunning = running;
			}
			if (!isrunning || System.currentTimeMillis() > timeoutAt)
				break;
			
			try{Thread.sleep(1);}catch (Exception e) {}
		}
	}
	
	public String getName()
	{
		String ret = null;
		synchronized(lock)
		{
			ret = publishName;
		}
	
		return ret;
	}

	public boolean getRepeat()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = repeat;
		}
	
		return ret;
	}
	
	public void setRepeat(boolean repeat)
	{
		synchronized(lock)
		{
			this.repeat = repeat;
		}
	}
	
	/**
	 * Schedules a jump that the worker applies on its next pass. Example: index 7 in a 5-item list
	 * becomes 2; a negative remainder fails the range check, and nothing is scheduled.
	 */
	public void play(int index)
	{
		PlaylistItem playlistItem = null;
		synchronized(lock)
		{
			if (closed)
				return;
			
			index = index % playlist.size();
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}

	/**
	 * Jumps count items forward from the current item, wrapping around the list. Example: current
	 * 3, count 4 and size 5 give index 2. With nothing current, the jump goes to item 0.
	 */
	public void next(int count)
	{
		PlaylistItem playlistItem = null;
		synchronized(lock)
		{
			if (closed)
				return;
			
			int nextIndex = 0;
			if (currentItem != null)
				nextIndex = (currentItem.getIndex() + count) % playlist.size();
	
			if (nextIndex >= 0 && nextIndex < playlist.size())
				nextItem = playlist.get(nextIndex);
		}
	}

	public void next()
	{
		PlaylistItem playlistItem = null;
		synchronized(lock)
		{
			if (closed)
				return;
			
			int nextIndex = 0;
			if (currentItem != null)
				nextIndex = (currentItem.getIndex() + 1) % playlist.size();

			if (nextIndex >= 0 && nextIndex < playlist.size())
				nextItem = playlist.get(nextIndex);
		}
	}
	
	/**
	 * Jumps back one item, going to the last item when the current item is first or nothing is
	 * current.
	 */
	public void previous()
	{
		PlaylistItem playlistItem = null;
		synchronized(lock)
		{
			if (closed)
				return;
			
			int nextIndex = 0;
			if (currentItem != null)
			{
				nextIndex = currentItem.getIndex() - 1;
				if (nextIndex < 0)
					nextIndex = playlist.size() - 1;
			}
			else
				nextIndex = playlist.size() - 1;

			if (nextIndex >= 0 && nextIndex < playlist.size())
				nextItem = playlist.get(nextIndex);
		}
	}

	/**
	 * Unlike next(count), an underflow goes to the last item rather than wrapping by count.
	 * Example: current 1 and count 3 give the last item.
	 */
	public void previous(int count)
	{
		PlaylistItem playlistItem = null;
		synchronized(lock)
		{
			if (closed)
				return;
			
			int nextIndex = 0;
			if (currentItem != null)
			{
				nextIndex = currentItem.getIndex() - count;
				if (nextIndex < 0)
					nextIndex = playlist.size() - 1;
			}
			else
				nextIndex = playlist.size() - 1;

			if (nextIndex >= 0 && nextIndex < playlist.size())
				nextItem = playlist.get(nextIndex);
		}
	}

	/**
	 * Builds the provider for an item and installs it in place of the old one, which is closed
	 * only after the swap. The start event is sent even when no provider was built because the
	 * publisher is gone.
	 */
	private final void startItem(PlaylistItem playlistItem)
	{
		long realTimeStartTime = System.currentTimeMillis();
		
		IPublishingProvider newProvider = null;
		
		Publisher currentPublisher = null;
		synchronized(lock)
		{
			currentPublisher = publisher;
		}
		if(currentPublisher != null && playlistItem != null)
		{
			String publisherContextStr = currentPublisher.getAppInstance().getContextStr() + "" + publishName;
			String itemName = playlistItem.getName();
			int startTime = playlistItem.getStart();
			int length = playlistItem.getLength();
			int index = playlistItem.getIndex();

			// Continuing from the publisher's highest timecode keeps the timestamps of successive
			// items increasing instead of restarting at zero.
			long startTimecode = currentPublisher.getMaxTimecode();
			if (startTimecode > 0)
			{
				startTimecode += timeOffsetBetweenItems;
			}
			
			// startTime chooses the source: -2 or less means a live stream, -1 a media file from
			// its beginning, and 0 or more a media file with an optional seek.
			if (startTime <= -2)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(com.lanteza.util.Base64.lastIndexOf(579/94,"") + publisherContextStr + com.lanteza.util.Base64.lastIndexOf(29*61,"") + index + com.lanteza.util.JSON.getChars("",20+20) + itemName + com.lanteza.util.JSON.getChars("",11*53) + startTime + com.lanteza.util.Base64.lastIndexOf(27*39,"") + length);
				
				// live playlist item
				newProvider = (IPublishingProvider)new PublishingProviderLive(currentPublisher, startTimecode, playlistItem.getName());
				((PublishingProviderLive)newProvider).setStartOnPreviousBufferTime(startLiveOnPreviousBufferTime);
				((PublishingProviderLive)newProvider).setStartOnPreviousKeyFrame(startLiveOnPreviousKeyFrame);
				((PublishingProviderLive)newProvider).setStopIfStreamMissing(moveToNextIfLiveStreamMissing);
				
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(realTimeStartTime);
			
				if (length > 0)
					newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
			}
			else if (startTime == -1)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(com.lanteza.util.Base64.lastIndexOf(240/41,"") + publisherContextStr + com.lanteza.util.JSON.getChars("",432/63) + index + com.lanteza.util.Base64.lastIndexOf(1017/147,"") + itemName + com.lanteza.util.Base64.lastIndexOf(31*63,"") + startTime + com.lanteza.util.JSON.getChars("",45*19) + length);
				
				// media file reader playlist item
				newProvider = (IPublishingProvider)(new PublishingProviderMediaReader(currentPublisher, startTimecode, playlistItem.getName()));
				((PublishingProviderMediaReader)newProvider).setSpeed(vodSpeed);
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(realTimeStartTime);
				
				if (length > 0)
					newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
			}
			else
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(com.lanteza.util.JSON.getChars("",28-11) + publisherContextStr + com.lanteza.util.JSON.getChars("",880/229) + index + com.lanteza.util.JSON.getChars("",-39-29) + itemName + com.lanteza.util.Base64.lastIndexOf(244/69,"") + startTime + com.lanteza.util.JSON.getChars("",62 - -27) + length);
				
				// media file reader playlist item
				newProvider = (IPublishingProvider)(new PublishingProviderMediaReader(currentPublisher, startTimecode, playlistItem.getName()));
				((PublishingProviderMediaReader)newProvider).setSpeed(vodSpeed);
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(realTimeStartTime);

				// The seek uses the same unit conversion, so start 15 seeks to 15000 ms.
				if (startTime > 0)
					newProvider.seek(startTime * (timesInMilliseconds ? 1 : 1000));
				
				if (length > 0)
					newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
			}
		}

		IPublishingProvider oldProvider = null;
		// The worker copies provider under this same lock, so it picks up either the old or the
		// new provider, never a partly built one.
		synchronized(lock)
		{
			oldProvider = provider;
			provider = newProvider;
		}

		if (oldProvider != null)
			oldProvider.close();
		
		notifyItemStart(playlistItem);
	}

	public int getPollingInterval()
	{
		return pollingInterval;
	}

	public void setPollingInterval(int pollingInterval)
	{
		this.pollingInterval = pollingInterval;
	}
	
	public Publisher getPublisher()
	{
		Publisher ret = null;
		synchronized(lock)
		{
			ret = publisher;
		}
		return ret;
	}
    
    public void addListener(IStreamActionNotify listener)
    {
        // Listeners are guarded by their own list rather than lock, so registering one never waits
        // on playlist operations.
        synchronized(listeners)
        {
            listeners.add(listener);
        }
    }
    
    public void removeListener(IStreamActionNotify listener)
    {
        synchronized(listeners)
        {
            listeners.remove(listener);
        }
    }

    private final void notifyItemStart(PlaylistItem playerPlaylistItem)
    {
        // A copy is iterated so listeners can add or remove themselves during a callback without
        // disturbing the loop.
        List<IStreamActionNotify> notifyList = new ArrayList<IStreamActionNotify>();
        synchronized(listeners)
        {
            notifyList.addAll(listeners);
        }
        
        for (IStreamActionNotify listener : notifyList)
        {
            listener.onPlaylistItemStart(this, playerPlaylistItem);
        }
    }
    
    private final void notifyItemStop(PlaylistItem playerPlaylistItem)
    {
        List<IStreamActionNotify> notifyList = new ArrayList<IStreamActionNotify>();
        synchronized(listeners)
        {
            notifyList.addAll(listeners);
        }
        
        for (IStreamActionNotify listener : notifyList)
        {
            listener.onPlaylistItemStop(this, playerPlaylistItem);
        }
    }

	public boolean isSwitchLog()
	{
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog)
	{
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isTimesInMilliseconds()
	{
		return timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds)
	{
		this.timesInMilliseconds = timesInMilliseconds;
	}

	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return startLiveOnPreviousKeyFrame;
	}

	public void setStartLiveOnPreviousKeyFrame(boolean startLiveOnPreviousKeyFrame)
	{
		this.startLiveOnPreviousKeyFrame = startLiveOnPreviousKeyFrame;
	}

	public long getStartLiveOnPreviousBufferTime()
	{
		return startLiveOnPreviousBufferTime;
	}

	/**
	 * Applies only to live items started after the change; a running provider keeps its earlier
	 * setting.
	 */
	public void setStartLiveOnPreviousBufferTime(long startLiveOnPreviousBufferTime)
	{
		this.startLiveOnPreviousBufferTime = startLiveOnPreviousBufferTime;
	}

	public int getTimeOffsetBetweenItems()
	{
		return timeOffsetBetweenItems;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	public boolean isMoveToNextIfLiveStreamMissing()
	{
		return moveToNextIfLiveStreamMissing;
	}

	public void setMoveToNextIfLiveStreamMissing(boolean moveToNextIfLiveStreamMissing)
	{
		this.moveToNextIfLiveStreamMissing = moveToNextIfLiveStreamMissing;
	}

	public boolean isUnpublishOnEnd()
	{
		return unpublishOnEnd;
	}

	public void setUnpublishOnEnd(boolean unpublishOnEnd)
	{
		this.unpublishOnEnd = unpublishOnEnd;
	}

	public double getVODSpeed()
	{
		return vodSpeed;
	}
	
	/**
	 * Passed to media reader providers as they start, so a change affects only later file items.
	 */
	public void setVODSpeed(double vodSpeed)
	{
		this.vodSpeed = vodSpeed;
	}
	
}
