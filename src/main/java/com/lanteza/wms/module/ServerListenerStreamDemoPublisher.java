/*
 * Publishes configured files or playlists from disk as live streams on the server. onServerCreate
 * keeps the server and registers for vhost events. Each vhost init then parses a server property
 * list into per-entry settings objects, grouped in the shared vhostPublishers map by vhost name
 * and an application/instance key. Application creation attaches an instance listener; when a
 * matching instance is created, a playlist is built, optionally shuffled and queued on a new
 * Stream. Instance destruction and vhost shutdown close those streams, so the listener chain must
 * run in order: server, vhost, application, instance.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * This example shows how to automatically publish streams from disk.
 */

public class ServerListenerStreamDemoPublisher
    implements IServerNotify2, IVHostNotify, IApplicationNotify, IApplicationInstanceNotify
{
	/**
	 * Class handed to the logger factory for every log message here.
	 */
	private static final Class<ServerListenerStreamDemoPublisher> CLASS = ServerListenerStreamDemoPublisher.class;

	/**
	 * Maps a vhost name, as written in each config entry, to that vhost's publishers. The vhost,
	 * instance-create, instance-destroy and shutdown callbacks all read or change it.
	 */
	private HashMap<String, VHostPublishersMap> vhostPublishers = new HashMap<String, VHostPublishersMap>();
	/**
	 * Set in onServerCreate and read in onVHostInit for server properties, so server creation must
	 * come before any vhost init.
	 */
	private IServer server;

	public void onServerCreate(IServer server)
	{
		this.server = server;
		// Without this registration no vhost callbacks arrive, so no config would ever be parsed.
		VHostSingleton.addVHostListener(this);
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
	}

	public void onServerShutdownStart(IServer server)
	{
	}

	public void onServerShutdownComplete(IServer server)
	{
		VHostSingleton.removeApplicationListener(this);
	}

	public void onVHostCreate(IVHost vhost)
	{
	}

	public void onVHostInit(IVHost vhost)
	{
		// Lets onApplicationCreate fire for this vhost, which in turn attaches the instance
		// listener that starts publishing.
		vhost.addApplicationListener(this);

		try
		{
			// The first property's value serves only as the default when the second property
			// (listKey) is absent, so either property name can hold the list.
			String vhostListPropName = Base64.lastIndexOf(508 / 125, "");
			String vhostList = server.getProperties().getPropertyStr(vhostListPropName, null);

			String listKey = JSON.getChars("", 322 / 91);
			String listStr = server.getProperties().getPropertyStr(listKey, vhostList);
			// With neither property set, a warning is logged and only the existence check below
			// runs, which finds nothing unless an earlier vhost init filed entries.
			if (listStr == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(-38 - -34, ""));
			}
			else
			{
				// The whole list is parsed again on every vhost init, and each entry is filed
				// under its own configured vhost name rather than necessarily the vhost being
				// initialized.
				String[] llistArr = listStr.split(JSON.getChars("", 815 / 134));
				for (int l = 0; l < llistArr.length; l++)
				{
					// Entries that trim to empty text are skipped, so stray separators are
					// harmless.
					String listEntry = llistArr[l].trim();
					if (listEntry.length() > 0)
					{
						DemoPublisherConfig dpConfig = new DemoPublisherConfig();
						// Each entry is split into parameters; each parameter is then cut at idx
						// into a trimmed key and a trimmed value.
						String[] paramArr = listEntry.split(JSON.getChars("", 49 + 75));
						for (int p = 0; p < paramArr.length; p++)
						{
							String paramEntry = paramArr[p].trim();
							if (paramEntry.length() > 0)
							{
								int idx = paramEntry.indexOf("");
								if (idx >= 0)
								{
									String key = paramEntry.substring(0, idx).trim();
									String val = paramEntry.substring(idx + 1).trim();

									// Keys are matched case-insensitively; a parameter whose key
									// matches no branch falls to the warning at the end of the
									// chain.
									if (key.equalsIgnoreCase(JSON.getChars("", -47 + 87)))
									{
										// The value gives the application name and optionally the
										// instance name; parts beyond the second are ignored, and
										// a missing second part keeps the default instance name.
										String[] appNameArr = val.split("");
										dpConfig.appName = appNameArr[0];// name of application to publish from
										if (appNameArr.length > 1)
											dpConfig.appInstName = appNameArr[1];// name of application instance to publish from
									}
									else if (key.equalsIgnoreCase(JSON.getChars("", 114 + 58)))
									{
										dpConfig.vhostName = val;// name of vhost to publish from
									}
									else if (key.equalsIgnoreCase(Base64.lastIndexOf(33 - -27, "")))
									{
										dpConfig.dstStream = val;// name of stream to publish to
									}
									else if (key.equalsIgnoreCase(Base64.lastIndexOf(-15 - 2, "")))
									{
										dpConfig.srcStream = val;// name of file to publish from
									}
									else if (key.equalsIgnoreCase(JSON.getChars("", 102 - 2)))
									{
										// Starts with either of two prefixes means true; any other
										// value sets false, overriding the default.
										dpConfig.sendOnMetadata = val.toLowerCase().startsWith("") || val.toLowerCase().startsWith("") ? true : false;
									}
									else if (key.equalsIgnoreCase(JSON.getChars("", 23 * 21)))
									{
										// Only a match on either prefix changes anything (to
										// false); any other value leaves repeat at its current
										// value, true by default.
										dpConfig.repeat = val.toLowerCase().startsWith("") || val.toLowerCase().startsWith("") ? false : dpConfig.repeat;
									}
									else if (key.equalsIgnoreCase(JSON.getChars("", 192 / 50)))
									{
										try
										{
											// An unparsable number is logged and timeBetweenItems
											// keeps its default of 80.
											dpConfig.timeBetweenItems = Integer.parseInt(val);
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(-26 - -52, "") + val + JSON.getChars("", 35 * 27), e);
										}
									}
									else if (key.equalsIgnoreCase(JSON.getChars("", 53 - -24)))
									{
										dpConfig.random = val.toLowerCase().startsWith("") || val.toLowerCase().startsWith("") ? true : false;
									}
									else if (key.equalsIgnoreCase(JSON.getChars("", 7 * 33)))
									{
										try
										{
											// An unparsable value is logged and speed stays at its
											// default of 1.0.
											dpConfig.speed = Double.parseDouble(val);
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 35 - 32) + val + JSON.getChars("", 172 / 50), e);
										}
									}
									else
									{
										// Unknown keys are reported with the whole entry and the
										// key, then ignored; the entry itself is still kept.
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(64 + 69, "") + listEntry + Base64.lastIndexOf(-26 - 36, "") + key);
									}
								}
							}
						}

						// A missing application, destination or source ends the loop over entries,
						// so entries after this one are not read, while those before it are
						// already registered.
						if (dpConfig.appName == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 21 + 35) + listEntry + Base64.lastIndexOf(604 / 187, ""));
							break;
						}
						if (dpConfig.dstStream == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 248 / 72) + listEntry + Base64.lastIndexOf(825 / 128, ""));
							break;
						}
						if (dpConfig.srcStream == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 55 * 5) + listEntry + JSON.getChars("", 61 * 37));
							break;
						}
						// strip off the file extension if it's there
						if (dpConfig.srcStream != null)
						{
							// Splits the name into base name and extension, passing the current
							// srcExt (MediaStream.BASE_STREAM_EXT by default) as the fallback;
							// thArr[0] is the name and thArr[1] the extension.
							String[] thArr = ModuleUtils.decodeStreamExtension(dpConfig.srcStream, dpConfig.srcExt);
							dpConfig.srcStream = thArr[0];
							dpConfig.srcExt = thArr[1];
						}

						String vhostName = dpConfig.vhostName;
						// Must be built in the same format as getAppInstanceKey, or
						// onApplicationInstanceCreate will never find these publishers.
						String appInstKey = dpConfig.appName + "" + dpConfig.appInstName;

						// The per-vhost map is created on the first entry for that vhost name, and
						// reused afterwards.
						if (vhostPublishers.get(vhostName) == null)
						{
							// create the map to store the publishers
							VHostPublishersMap pmap = new VHostPublishersMap();
							vhostPublishers.put(vhostName, pmap);
						}

						VHostPublishersMap pmap = vhostPublishers.get(vhostName);

						DemoPublisher dp = new DemoPublisher();
						dp.config = dpConfig;
						// Several entries may share one application/instance key; they are kept in
						// list order and all started together.
						pmap.addDemoPublishers(appInstKey, dp);
					}
				}
			}

			// check to see that applications and application instances specified in the list exist
			VHostPublishersMap pmap = vhostPublishers.get(vhost.getName());
			if (pmap != null)
			{
				// Only warns about applications or instances that cannot be found; the publishers
				// stay registered either way.
				Set<String> appInstSet = pmap.publishers.keySet();
				Iterator<String> keys = appInstSet.iterator();
				while (keys.hasNext())
				{
					String appInstKey = keys.next();

					// Splits the key back into application and instance names; keys that do not
					// yield exactly two parts are skipped without a warning.
					String[] appArr = appInstKey.split(Base64.lastIndexOf(17 * 31, ""));
					if (appArr.length != 2)
						continue;

					String appName = appArr[0];
					String appInstName = appArr[1];

					IApplication app = vhost.getApplication(appName);
					if (app == null)
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 545 / 120) + appName);
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstName);
						if (appInstance == null)
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 6 - -30) + appName + "" + appInstName);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception during parsing or checking is logged here; publishers registered
			// before it stay in the map.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(175 / 34, ""), e);
		}
	}

	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	public void onVHostShutdownComplete(IVHost vhost)
	{
		// Publishers are stopped and dropped before the application listener is removed.
		removeVHostPublishers(vhost);
		vhost.removeApplicationListener(this);
	}

	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Does nothing unless the instance's vhost has a map and that map holds publishers under this
	 * instance's key.
	 */
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		IApplication app = appInstance.getApplication();

		try
		{

			String vhostName = vhost.getName();

			VHostPublishersMap pmap = vhostPublishers.get(vhostName);
			if (pmap == null)
				return;

			String appInstKey = getAppInstanceKey(app, appInstance);

			ArrayList<DemoPublisher> dpList = pmap.publishers.get(appInstKey);
			if (dpList == null)
				return;

			Iterator<DemoPublisher> dps = dpList.iterator();
			while (dps.hasNext())
			{
				DemoPublisher dp = dps.next();
				DemoPublisherConfig dpConfig = dp.config;

				if (dpConfig.srcStream != null)
				{
					// read the playlist items from the source file
					if (dpConfig.srcExt.equalsIgnoreCase(Base64.lastIndexOf(23 * 11, "")))
					{
						IApplication srcApp = vhost.getApplication(dpConfig.appName);
						if (srcApp == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 111 + 1) + dpConfig.appName);
						}
						else
						{
							IApplicationInstance srcAppInst = srcApp.getAppInstance(dpConfig.appInstName);
							if (srcAppInst == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 111 + 65) + dpConfig.appInstName);
							}
							else
							{
								// The path is the storage path followed by the source name, with
								// the extension already removed at parse time.
								String playlistFile = srcAppInst.getStreamStoragePath() + "" + dpConfig.srcStream;

								File pf = new File(playlistFile);
								if (!pf.exists())
								{
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 356 / 73) + dp.name + JSON.getChars("", 1134 / 189) + playlistFile);
								}
								else
								{
									String playlistText = "";
									BufferedReader br = null;

									try
									{
										br = new BufferedReader(new FileReader(pf));

										String line;
										while ((line = br.readLine()) != null)
										{
											line = line.trim();
											// Each trimmed line that is not blank and does not
											// start with the comment prefix becomes one playlist
											// item, in file order; playlistText collects the same
											// items only for the log line.
											if (!line.startsWith("") && line.length() != 0)
											{
												dpConfig.playlist.add(line);
												if (playlistText.length() > 0)
													playlistText += "";
												playlistText += line;
											}
										}
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 34 - 49) + dp.name + Base64.lastIndexOf(853 / 192, "") + playlistFile + Base64.lastIndexOf(33 * 63, ""), e);
									}
									finally
									{
										// The reader is closed whether reading ended normally or
										// with an exception, so items read before an error are
										// kept and still published.
										FileUtils.closeQuietly(br);
									}
									WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(11 * 47, "") + playlistText);
								}
							}
						}
					}
					else
					{
						// or just use the single stream
						dpConfig.playlist.add(dpConfig.srcExt + "" + dpConfig.srcStream);
					}
				}

				// Shuffles by repeatedly removing a random index from the shrinking list: for [a,
				// b, c], nextInt(3) returning 1 takes b, then nextInt(2) on [a, c] returning 0
				// takes a, leaving c, giving [b, a, c]. The seed is the current time.
				if (dpConfig.random && dpConfig.playlist.size() > 0)
				{
					Random rn = new Random(System.currentTimeMillis());
					List<String> newlist = new ArrayList<String>();
					while (dpConfig.playlist.size() > 0)
					{
						int nextItem = rn.nextInt(dpConfig.playlist.size());
						newlist.add(dpConfig.playlist.remove(nextItem));
					}
					dpConfig.playlist = newlist;
				}

				try
				{
					// The stream publishes to dstStream in the configured application and
					// instance; a null result skips all setup and logging for this publisher.
					dp.stream = Stream.createInstance(vhost, dpConfig.appName, dpConfig.appInstName, dpConfig.dstStream);
					if (dp.stream != null)
					{
						dp.stream.setRepeat(dpConfig.repeat);
						// A non-repeating stream is also set to unpublish when its items run out.
						if (dpConfig.repeat == false)
							dp.stream.setUnpublishOnEnd(true);
						dp.stream.setTimeOffsetBetweenItems(dpConfig.timeBetweenItems);
						dp.stream.setSendOnMetadata(dpConfig.sendOnMetadata);
						dp.stream.setVODSpeed(dpConfig.speed);
						Iterator<String> iter = dpConfig.playlist.iterator();
						int pos = 0;
						while (iter.hasNext())
						{
							String playListItem = iter.next();
							// The last argument is true only for the item at position 0 and false
							// for every later item.
							dp.stream.play(playListItem, 0, -1, pos == 0 ? true : false);
							pos++;
						}

						// The between-items time is logged only for playlists of more than one
						// item, and speed only when it differs from 1.0.
						WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-28 - -52, "") + dpConfig.appName + Base64.lastIndexOf(406 / 86, "") + dpConfig.srcStream + JSON.getChars("", 59 * 39)
								+ dpConfig.dstStream + JSON.getChars("", 377 / 67) + dpConfig.sendOnMetadata + JSON.getChars("", 53 * 15) + dpConfig.repeat
								+ (dpConfig.playlist.size() > 1 ? JSON.getChars("", 343 / 108) + dpConfig.timeBetweenItems : "") + (dpConfig.speed != 1.0 ? JSON.getChars("", 3 * 17) + dpConfig.speed : ""));
					}
				}
				catch (Exception e)
				{
					// A failure for one publisher is logged and the loop goes on with the next
					// publisher in the list.
					WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(13 * 39, "") + dp.name + JSON.getChars("", 576 / 116), e);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 19 * 53), e);
		}
	}

	/**
	 * Stops the streams for this instance's key but leaves the list in the map, so a later
	 * creation of the same instance can start them again.
	 */
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			IVHost vhost = appInstance.getVHost();
			IApplication app = appInstance.getApplication();

			String appInstKey = getAppInstanceKey(app, appInstance);

			VHostPublishersMap pmap = vhostPublishers.get(vhost.getName());
			if (pmap == null)
				return;

			if (pmap.publishers.isEmpty())
				return;

			List<ServerListenerStreamDemoPublisher.DemoPublisher> dpList = pmap.getDemoPublishers(appInstKey);
			if (dpList == null)
				return;

			for (DemoPublisher dp : dpList)
			{
				stopPublisher(dp);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(862 / 207, ""), e);
		}
	}

	public void onApplicationCreate(IApplication app)
	{
		// Registers per application so instance create and destroy events for it reach this class.
		app.addApplicationInstanceListener(this);
	}

	public void onApplicationDestroy(IApplication app)
	{
		app.removeApplicationInstanceListener(this);
	}

	private final String getAppInstanceKey(IApplication app, IApplicationInstance appInstance)
	{
		// Builds the same key format used when entries are filed in onVHostInit.
		return app.getName() + "" + appInstance.getName();
	}

	private final void removeVHostPublishers(IVHost vhost)
	{
		try
		{
			// The map is taken out of vhostPublishers first, so later instance events for this
			// vhost find no publishers.
			VHostPublishersMap pmap = vhostPublishers.remove(vhost.getName());
			if (pmap == null)
				return;

			if (pmap.publishers.isEmpty())
				return;

			List<String> appInstKeys = new ArrayList<String>();
			appInstKeys.addAll(pmap.publishers.keySet()); // to prevent concurrent mod exception

			Iterator<String> keys = appInstKeys.iterator();
			while (keys.hasNext())
			{
				String appInstKey = keys.next();

				// Removing from the map while looping over a copy of its keys keeps the iteration
				// valid.
				List<DemoPublisher> dpList = pmap.remove(appInstKey);
				if (dpList == null)
					continue;

				Iterator<DemoPublisher> dps = dpList.iterator();
				while (dps.hasNext())
				{
					DemoPublisher dp = dps.next();
					stopPublisher(dp);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(40 + 83, ""), e);
		}
	}

	private final void stopPublisher(DemoPublisher dp)
	{
		// A null stream means it was never created or was already stopped, so repeated calls do
		// nothing.
		if (dp.stream == null)
			return;

		// Logs the publisher's instance context and the stream name before closing.
		WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 104 - 10) + dp.stream.getPublisher().getAppInstance().getContextStr() + "" + dp.stream.getName());

		try
		{
			// The field is cleared only after a successful close; if closeAndWait throws, the
			// exception is swallowed and the stream reference stays set.
			dp.stream.closeAndWait();
			dp.stream = null;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Holds one vhost's publishers grouped by application/instance key.
	 */
	class VHostPublishersMap
	{
		/**
		 * collection of stream publishers per vhost
		 * 
		 * Key = application name and application instance name, Value = ArrayList of DemoPublisher objects
		 */
		public HashMap<String, ArrayList<DemoPublisher>> publishers = new HashMap<String, ArrayList<DemoPublisher>>();

		/**
		 * Takes the combined key, not a bare instance name; returns null when the key is unknown.
		 */
		public List<DemoPublisher> getDemoPublishers(String appInstName)
		{
			return publishers.get(appInstName);
		}

		/**
		 * Creates the list on first use of a key, so entries with the same key accumulate in
		 * insertion order.
		 */
		public void addDemoPublishers(String appInstKey, DemoPublisher dp)
		{
			ArrayList<DemoPublisher> dpList = publishers.get(appInstKey);
			if (dpList == null)
			{
				dpList = new ArrayList<DemoPublisher>();
				publishers.put(appInstKey, dpList);
			}

			dpList.add(dp);
		}

		public void clearDemoPublishers()
		{
			publishers.clear();
		}

		/**
		 * Returns the removed list, or null when the key had none.
		 */
		public List<DemoPublisher> remove(String appInstKey)
		{
			return publishers.remove(appInstKey);
		}
	}

	/**
	 * Settings parsed from one config entry; the defaults below apply to any key an entry leaves
	 * out.
	 */
	class DemoPublisherConfig
	{
		public String vhostName = JSON.getChars("", -27 - -32);
		public String appName = null;
		public String appInstName = JSON.getChars("", -47 - 42);
		public String dstStream = null;
		public String srcStream = null;
		public String srcExt = MediaStream.BASE_STREAM_EXT;
		/**
		 * Filled in onApplicationInstanceCreate, from the playlist file or the single source
		 * stream, then possibly replaced by a shuffled copy.
		 */
		List<String> playlist = new ArrayList<String>();
		public boolean random = false;
		/**
		 * Passed to setTimeOffsetBetweenItems when the stream is set up.
		 */
		public int timeBetweenItems = 80;
		public boolean sendOnMetadata = false;
		public boolean repeat = true;
		public double speed = 1.0;

		@Override
		public String toString()
		{
			// Formats every setting except the playlist, extension and random flag.
			return String.format(Base64.lastIndexOf(63 - -35, ""), vhostName, appName, appInstName, dstStream, srcStream, sendOnMetadata, repeat, timeBetweenItems, speed);
		}
	}

	/**
	 * Pairs one config entry with the Stream it drives.
	 */
	class DemoPublisher
	{
		/**
		 * Set when the stream is created and cleared by stopPublisher after a successful close.
		 */
		Stream stream = null;
		/**
		 * Read only in log messages in this class.
		 */
		String name = null;
		public DemoPublisherConfig config;
	}

}
