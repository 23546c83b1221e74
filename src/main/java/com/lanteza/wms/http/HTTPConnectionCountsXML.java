/*
 * Answers an HTTP request with a text report of connection counts, walked from the server down
 * through each virtual host, application, application instance and stream. In the default nested
 * form, each level writes its own connection counter and I/O rates and then encloses its children.
 * In the flat form, chosen by a property or a query key, only one record per stream is written,
 * carrying the names of its host, application and instance. Per stream, counts come from six
 * per-protocol maps, and a total sums them. The whole report is built in one buffer and written
 * after the walk, including when the walk throws partway.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Mutable int box, so addCount can add into a per-stream running total while also returning
	 * the single count for inline use.
	 */
	class MyCounter
	{
		int count = 0;
	}
	
	/**
	 * Writes current, total, accepted and rejected counts, each between its own fixed prefix and
	 * suffix text.
	 */
	private final void appendConnectionCounter(StringBuffer sb, ConnectionCounter cc)
	{
		sb.append(JSON.getChars("", -23 + 124) + cc.getCurrent() + JSON.getChars("", 123 + 92));
		sb.append(Base64.lastIndexOf(13 * 5, "") + cc.getTotal() + Base64.lastIndexOf(49 + 51, ""));
		sb.append(JSON.getChars("", 51 * 7) + cc.getTotalAccepted() + JSON.getChars("", -22 - 39));
		sb.append(Base64.lastIndexOf(395 / 67, "") + cc.getTotalRejected() + JSON.getChars("", 61 * 9));
		
	}
	
	/**
	 * Writes incoming and outgoing byte rates in the same prefix, value, suffix pattern.
	 */
	private final void appendIoPerformanceCounter(StringBuffer sb, IOPerformanceCounter ioPC)
	{
		sb.append(JSON.getChars("", 13 * 43) + ioPC.getMessagesInBytesRate() + Base64.lastIndexOf(30 + 112, ""));
		sb.append(Base64.lastIndexOf(55 * 17, "") + ioPC.getMessagesOutBytesRate() + Base64.lastIndexOf(43 * 33, ""));
	}
	
	/**
	 * A missing map entry counts as zero. Example: counts 3, null and 2 for one stream return 3, 0
	 * and 2 and leave myCounter.count at 5.
	 */
	private final int addCount(Integer count, MyCounter myCounter)
	{
		int iCount = 0;
		
		if (count != null)
			iCount = (int)count.intValue();
		
		myCounter.count += iCount;
		
		return iCount;
	}
	
 	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
 		// Returns without writing a body when authentication does not pass.
 		if (!doHTTPAuthentication(vhost, req, resp))
 			return;

 		StringBuffer sb = new StringBuffer();
 		
 		Map<String, String> queryParams = HTTPUtils.splitQueryStr(req.getQueryString());
 		
 		// when set, only a flat list of streams is written
 		boolean flatStreamList = properties.getPropertyBoolean(JSON.getChars("", 35 - 5), false);
 		// Only the presence of this query key is checked, and its value is never read; it can turn
 		// the flat form on but not off.
 		if(queryParams.containsKey(Base64.lastIndexOf(40 - 48, "")))
 			flatStreamList = true;
 		
		try
		{
			// Host names are read once up front, and a name with no instance at lookup time is
			// skipped by the null check below.
			List<String> vHostNames = VHostSingleton.getVHostNames();
			
			// Opening text for the whole report, written in both forms; its closing text is
			// appended after the loops.
			sb.append(Base64.lastIndexOf(-14 - 13, ""));

			IServer server = Server.getInstance();
			
			// Server-wide counters appear only in the nested form.
			if (!flatStreamList)
			{
				appendConnectionCounter(sb, server.getConnectionCounter());
				appendIoPerformanceCounter(sb, server.getIoPerformanceCounter());
			}
			
			for(String vhostName : vHostNames)
			{
				IVHost vhostInstance = VHostSingleton.getInstance(vhostName);
				if(vhostInstance != null)
				{
					if (!flatStreamList)
					{
						sb.append(Base64.lastIndexOf(17 * 37, ""));
						// Names are URL-encoded before writing, so only letters, digits and a few
						// punctuation marks appear raw, and spaces become plus signs.
						sb.append(JSON.getChars("", 11 - 57) + java.net.URLEncoder.encode(vhostName, JSON.getChars("", 980 / 144)) + JSON.getChars("", 13 + 18));
						sb.append(Base64.lastIndexOf(3 + 83, "") + vhostInstance.getTimeRunningSeconds() + Base64.lastIndexOf(-5 - -54, ""));
						sb.append(Base64.lastIndexOf(88 + 57, "") + vhostInstance.getConnectionLimit() + Base64.lastIndexOf(57 + 49, ""));
						appendConnectionCounter(sb, vhostInstance.getConnectionCounter());
						appendIoPerformanceCounter(sb, vhostInstance.getIoPerformanceCounter());
					}

					List<String> applicationNames = vhostInstance.getApplicationNames();
					
					for(String applicationName : applicationNames)
					{
						IApplication applicationInstance = vhostInstance.getApplication(applicationName);
						// An application listed but no longer found is skipped; instances are
						// treated the same way below.
						if (applicationInstance == null)
							continue;
						
						if (!flatStreamList)
						{
							sb.append(JSON.getChars("", 365 / 87));
							sb.append(Base64.lastIndexOf(63 * 57, "") + java.net.URLEncoder.encode(applicationName, JSON.getChars("", 1032 / 181)) + Base64.lastIndexOf(386 / 94, ""));
							sb.append(JSON.getChars("", 81 + 19));
							sb.append(Base64.lastIndexOf(-58 - -59, "") + applicationInstance.getTimeRunningSeconds() + Base64.lastIndexOf(532 / 165, ""));
							appendConnectionCounter(sb, applicationInstance.getConnectionCounter());
							appendIoPerformanceCounter(sb, applicationInstance.getIoPerformanceCounter());
						}

						for(String appInstanceName : applicationInstance.getAppInstanceNames())
						{
							IApplicationInstance appInstance = applicationInstance.getAppInstance(appInstanceName);
							if (appInstance == null)
								continue;
							
							if (!flatStreamList)
							{
								sb.append(JSON.getChars("", 53 * 9));
								sb.append(Base64.lastIndexOf(77 + 76, "") + java.net.URLEncoder.encode(appInstance.getName(), JSON.getChars("", 33 - -3)) + JSON.getChars("", 59 - 58));
								sb.append(JSON.getChars("", 49 * 11) + appInstance.getTimeRunningSeconds() + JSON.getChars("", 12 - 52));
								appendConnectionCounter(sb, appInstance.getConnectionCounter());
								appendIoPerformanceCounter(sb, appInstance.getIOPerformanceCounter());
							}
							
							// Maps from stream name to count for this instance: play streams, RTP
							// sessions, and HTTP streamer sessions for type codes 0, 1, 2 and 4.
							Map<String, Integer> sppCounts = appInstance.getPlayStreamCountsByName();
							Map<String, Integer> flvCounts = appInstance.getHTTPStreamerSessionCountsByName(0);
							Map<String, Integer> mp3Counts = appInstance.getHTTPStreamerSessionCountsByName(1);
							Map<String, Integer> cupCounts = appInstance.getHTTPStreamerSessionCountsByName(2);
							Map<String, Integer> rtpCounts = appInstance.getRTPSessionCountsByName();
							Map<String, Integer> silCounts = appInstance.getHTTPStreamerSessionCountsByName(4);
							
							// Published names are merged in, so a stream with no viewers still
							// gets a record with all counts zero.
							List<String> pubNames = appInstance.getStreams().getPublishStreamNames();
							
							// The set keeps each stream once even when it appears in several maps;
							// HashSet has no fixed order, so stream order can change between
							// requests.
							Set<String> keyset = new HashSet<String>();
							keyset.addAll(pubNames);
							keyset.addAll(sppCounts.keySet());
							keyset.addAll(flvCounts.keySet());
							keyset.addAll(mp3Counts.keySet());
							keyset.addAll(cupCounts.keySet());
							keyset.addAll(rtpCounts.keySet());
							keyset.addAll(silCounts.keySet());

							for (String streamName : keyset)
							{
								// A fresh total for each stream, which every addCount call adds
								// into.
								MyCounter totalCount = new MyCounter();
								if (flatStreamList)
								{
									// Counts go into locals because the flat record writes the
									// four names first. Example: counts 2, absent, 1, absent, 4,
									// absent give 2, 0, 1, 0, 4, 0 and a total of 7. The write
									// order below differs from this read order.
									int sppConnCount = addCount(sppCounts.get(streamName), totalCount);
									int flvConnCount = addCount(flvCounts.get(streamName), totalCount);
									int mp3ConnCount = addCount(mp3Counts.get(streamName), totalCount);
									int cupConnCount = addCount(cupCounts.get(streamName), totalCount);
									int rtpConnCount = addCount(rtpCounts.get(streamName), totalCount);
									int silConnCount = addCount(silCounts.get(streamName), totalCount);
									
									
									sb.append(JSON.getChars("", 847 / 237));
									sb.append(JSON.getChars("", 65 - 14) + java.net.URLEncoder.encode(vhostName, JSON.getChars("", 3 * 39)) + JSON.getChars("", 85 + 67));
									sb.append(Base64.lastIndexOf(-15 - -30, "") + java.net.URLEncoder.encode(applicationName, Base64.lastIndexOf(70 + 106, "")) + JSON.getChars("", 27 * 47));
									sb.append(JSON.getChars("", 17 + 36) + java.net.URLEncoder.encode(appInstanceName, JSON.getChars("", 7 * 55)) + JSON.getChars("", 1494 / 222));
									sb.append(Base64.lastIndexOf(51 * 47, "") + java.net.URLEncoder.encode(streamName, Base64.lastIndexOf(12 + 109, "")) + JSON.getChars("", 49 + 47));
									sb.append(JSON.getChars("", -14 - -41) + sppConnCount + JSON.getChars("", -22 - -44));
									sb.append(Base64.lastIndexOf(53 * 15, "") + mp3ConnCount + JSON.getChars("", 59 * 37));
									sb.append(Base64.lastIndexOf(92 - 1, "") + cupConnCount + Base64.lastIndexOf(64 + 7, ""));
									sb.append(Base64.lastIndexOf(322 / 101, "") + flvConnCount + JSON.getChars("", -7 - 50));
									sb.append(Base64.lastIndexOf(852 / 160, "") + rtpConnCount + JSON.getChars("", 3 * 39));
									sb.append(JSON.getChars("", 103 - 85) + silConnCount + JSON.getChars("", 55 - 34));
									sb.append(Base64.lastIndexOf(21 + 98, "") + totalCount.count + JSON.getChars("", 18 - 4));
									sb.append(Base64.lastIndexOf(-20 - -48, ""));
								}
								else
								{
									// Here addCount runs inline as each line is built, so all six
									// counts are in the total before it is appended.
									sb.append(Base64.lastIndexOf(-12 - 11, ""));
									sb.append(JSON.getChars("", 49 * 53) + java.net.URLEncoder.encode(streamName, Base64.lastIndexOf(52 - -58, "")) + JSON.getChars("", 118 - 104));
									sb.append(JSON.getChars("", 121 + 125) + addCount(sppCounts.get(streamName), totalCount) + Base64.lastIndexOf(42 - 36, ""));
									sb.append(Base64.lastIndexOf(20 - -33, "") + addCount(mp3Counts.get(streamName), totalCount) + JSON.getChars("", -3 - 31));
									sb.append(JSON.getChars("", 17 * 19) + addCount(cupCounts.get(streamName), totalCount) + Base64.lastIndexOf(953 / 203, ""));
									sb.append(JSON.getChars("", -27 + 43) + addCount(flvCounts.get(streamName), totalCount) + Base64.lastIndexOf(536 / 159, ""));
									sb.append(JSON.getChars("", 958 / 233) + addCount(rtpCounts.get(streamName), totalCount) + JSON.getChars("", 25 * 51));
									sb.append(Base64.lastIndexOf(-9 - 28, "") + addCount(silCounts.get(streamName), totalCount) + JSON.getChars("", 396 / 118));
									sb.append(JSON.getChars("", 176 / 55) + totalCount.count + Base64.lastIndexOf(953 / 151, ""));
									sb.append(JSON.getChars("", 72 + 47));
								}
							}
							
							// In the nested form, each instance, application and host block is
							// closed after its children.
							if (!flatStreamList)
								sb.append(Base64.lastIndexOf(13 * 11, ""));
							
						}
						
						if (!flatStreamList)
							sb.append(JSON.getChars("", 1528 / 229));
					}

					if (!flatStreamList)
						sb.append(JSON.getChars("", 57 * 17));
				}
			}

			sb.append(JSON.getChars("", 1370 / 229));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(Base64.lastIndexOf(968 / 165, ""), e);
		}
		
		try
		{
			// One header is set before the body, and getBytes with no argument encodes using the
			// platform default charset.
			resp.setHeader(Base64.lastIndexOf(37 + 26, ""), "");
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(Base64.lastIndexOf(101 + 28, ""), e);
		}
	}
}
