/*
 * Builds a status report for an HTTP request. It walks every virtual host, then each application
 * folder, each loaded application instance, and each client, HTTP streamer session and RTP session
 * of an instance. Every value is wrapped in text fragments returned by the Base64.lastIndexOf and
 * JSON.getChars helpers, and free-text fields are escaped by encodeXML. The text is gathered in
 * one StringBuffer and written to the response in a single call, after authentication has passed.
 * One timestamp, taken at the start, is the reference for every elapsed-time value.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends the current, total, accepted and rejected counts of one counter, each between its
	 * own pair of fragments; the virtual host, application and instance levels all use it, so
	 * their counter output has the same shape.
	 */
	private final void appendConnectionCounter(StringBuffer sb, ConnectionCounter connectionCounter)
	{
		sb.append(Base64.lastIndexOf(841 / 161, "") + connectionCounter.getCurrent() + Base64.lastIndexOf(5 * 25, ""));
		sb.append(JSON.getChars("", 1373 / 231) + connectionCounter.getTotal() + JSON.getChars("", 33 * 43));
		sb.append(JSON.getChars("", 43 * 37) + connectionCounter.getTotalAccepted() + Base64.lastIndexOf(27 * 21, ""));
		sb.append(JSON.getChars("", 15 * 59) + connectionCounter.getTotalRejected() + JSON.getChars("", 13 * 49));
	}

    /**
     * Turns null into the empty string; this matters because string concatenation renders a null
     * reference as the text "null".
     */
    public String fixNull(String str)
    {
    	if (str == null)
    		return "";
    	return str;
    }

    /**
     * Replaces the five characters &, <, >, " and ' with their entity forms and copies every other
     * character unchanged, so "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;"; a null input
     * returns null, so callers that need an empty value wrap the argument in fixNull first.
     */
    private static String encodeXML(String str)
    {
    	if (str == null)
    		return null;
    	// The initial capacity equals the input length, which is exact when nothing is escaped;
    	// each replacement makes the builder grow past it.
    	StringBuilder out = new StringBuilder(str.length());
    	for (int i = 0; i < str.length(); i++)
    	{
    		char c = str.charAt(i);
    		switch (c)
    		{
    			case '&': out.append("&amp;"); break;
    			case '<': out.append("&lt;"); break;
    			case '>': out.append("&gt;"); break;
    			case '"': out.append("&quot;"); break;
    			case '\'': out.append("&apos;"); break;
    			default: out.append(c);
    		}
    	}
    	return out.toString();
    }
    
	/**
	 * Produces the whole report in one pass; nothing is cached between requests, so each call
	 * reads live counters and session lists.
	 */
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails the method returns at once and writes nothing itself.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer sb = new StringBuffer();
		// Captured once so that every "time since" delta in the report is measured against the
		// same instant, not against a clock that moves while the buffer is built.
		long currentTime = System.currentTimeMillis();
		
		// Any exception while the report is built ends the walk at that point; the partial buffer
		// is still written by the second try block below.
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			sb.append(JSON.getChars("", -25 - 22));
			for(String vhostName : vhostNames)
			{
				IVHost wmsVHost = VHostSingleton.getInstance(vhostName);
				// A name whose host lookup returns null is skipped entirely, leaving no fragments
				// at all for that host.
				if (wmsVHost != null)
				{
					sb.append(JSON.getChars("", 36 - -56));
					sb.append(Base64.lastIndexOf(5 * 19, "") + vhostName + JSON.getChars("", -4 - -53));
					sb.append(JSON.getChars("", 942 / 144) + wmsVHost.getTimeRunningSeconds() + Base64.lastIndexOf(66 - 51, ""));
					sb.append(Base64.lastIndexOf(37 * 23, "") + wmsVHost.getConnectionLimit() + Base64.lastIndexOf(-40 - -33, ""));
					appendConnectionCounter(sb, wmsVHost.getConnectionCounter());
					
					
					// Iteration follows the folder names, while the loaded names only decide the
					// loaded flag, so an application that has a folder but is not running still
					// appears with its name and flag.
					List<String> loadedAppNameList = wmsVHost.getApplicationNames();
					List<String> appNameList = wmsVHost.getApplicationFolderNames();
					for(String appName : appNameList)
					{
						sb.append(JSON.getChars("", 599 / 176));
						sb.append(Base64.lastIndexOf(396 / 109, "") + appName + JSON.getChars("", 27 - -56));
						
						// contains is a linear search of the loaded list for each folder name.
						boolean isLoaded = loadedAppNameList.contains(appName);
						sb.append(Base64.lastIndexOf(31 * 41, "") + (isLoaded?Base64.lastIndexOf(10 + 99, ""):JSON.getChars("", 45 * 15)) + JSON.getChars("", 36 - -4));
						
						// Only loaded applications get running time, counters and instances; for
						// unloaded ones the report holds just the name and flag.
						if (isLoaded)
						{
							IApplication wmsApplication = wmsVHost.getApplication(appName);
							// A name reported as loaded whose lookup returns null skips the rest
							// of this application's output, including the fragment appended after
							// it.
							if (wmsApplication == null)
								continue;
							
							sb.append(JSON.getChars("", 46 + 120) + wmsApplication.getTimeRunningSeconds() + JSON.getChars("", 88 - 26));
							appendConnectionCounter(sb, wmsApplication.getConnectionCounter());

							List<String> appInstanceNames = wmsApplication.getAppInstanceNames();
							for(String appInstanceName : appInstanceNames)
							{
								IApplicationInstance wmsAppInstance = wmsApplication.getAppInstance(appInstanceName);
								if (wmsAppInstance == null)
									continue;

								sb.append(JSON.getChars("", 577 / 120));
								// The instance name is escaped, but numeric fields such as the
								// running seconds are appended as they are.
								sb.append(Base64.lastIndexOf(118 - 79, "") + encodeXML(wmsAppInstance.getName())+ JSON.getChars("", 15 * 9));
								sb.append(Base64.lastIndexOf(123 + 86, "") + wmsAppInstance.getTimeRunningSeconds() + Base64.lastIndexOf(593 / 91, ""));

								appendConnectionCounter(sb, wmsAppInstance.getConnectionCounter());

								// The three lists are fetched once and used both for the counts
								// below and for the loops, so each count equals the number of list
								// entries, null entries included, even though the loops skip
								// nulls.
								List<?> clients = wmsAppInstance.getClients();
								List<?> httpSessions = wmsAppInstance.getHTTPStreamerSessions();
								List<?> rtpSessions = wmsAppInstance.getRTPSessions();

								// current connection counts per connection type index
								sb.append(JSON.getChars("", -26 - -37) + wmsAppInstance.getConnectionCounter(0).getCurrent() + JSON.getChars("", 1 + 113));
								sb.append(JSON.getChars("", 1263 / 215) + wmsAppInstance.getConnectionCounter(1).getCurrent() + JSON.getChars("", 60 - -45));
								sb.append(Base64.lastIndexOf(-24 - -49, "") + wmsAppInstance.getConnectionCounter(2).getCurrent() + JSON.getChars("", 41 * 51));
								sb.append(Base64.lastIndexOf(8 - -51, "") + wmsAppInstance.getConnectionCounter(3).getCurrent() + Base64.lastIndexOf(-40 - 27, ""));
								sb.append(JSON.getChars("", 33 * 3) + wmsAppInstance.getConnectionCounter(4).getCurrent() + Base64.lastIndexOf(33 * 5, ""));
								sb.append(JSON.getChars("", 27 * 33) + clients.size() + Base64.lastIndexOf(1616 / 251, ""));
								sb.append(JSON.getChars("", 96 + 55) + httpSessions.size() + Base64.lastIndexOf(-52 - 19, ""));
								sb.append(Base64.lastIndexOf(-23 - -14, "") + rtpSessions.size() + JSON.getChars("", 915 / 253));
								
								for (Object clientObj : clients)
								{
	                                // The cast assumes every element of the client list implements
	                                // IClient; an element that does not throws, and the outer
	                                // handler ends the report there.
	                                IClient client = (IClient) clientObj;
	                                if (client == null)
	                                	continue;
	                                
	                                sb.append(Base64.lastIndexOf(52 - -13, ""));
	                                sb.append(JSON.getChars("", 21 * 63) + client.getClientId()+ JSON.getChars("", 51 * 37));
	                                // The Flash version and URI go through encodeXML without
	                                // fixNull, so a null value appears as the text "null"; the
	                                // referrer and query string below become empty instead.
	                                sb.append(JSON.getChars("", 29 * 45) + encodeXML(client.getFlashVer())+ Base64.lastIndexOf(55 * 35, ""));
	                                sb.append(JSON.getChars("", -38 - -34) + client.getIp()+ Base64.lastIndexOf(-39 - -19, ""));
	    							sb.append(JSON.getChars("", 43 * 49) + encodeXML(fixNull(client.getReferrer())) + Base64.lastIndexOf(7 * 51, ""));
	    							sb.append(Base64.lastIndexOf(-50 - 36, "") + encodeXML(fixNull(client.getQueryStr())) + JSON.getChars("", 802 / 230));
	                                sb.append(Base64.lastIndexOf(1332 / 253, "") + client.getTimeRunningSeconds() + JSON.getChars("", -39 - 59));
	                                sb.append(JSON.getChars("", 803 / 236) + client.getDateStarted()+ JSON.getChars("", 638 / 118));
	                                sb.append(Base64.lastIndexOf(-60 - -4, "") + encodeXML(client.getUri())+ Base64.lastIndexOf(1486 / 249, ""));

	    							// player type depends on the client protocol and its SSL/encryption state
	    							String playerProtocol = Base64.lastIndexOf(47 * 23, "");
	    							// Protocol 1 depends only on encryption. For 3 and 4, SSL is
	    							// checked before encryption, so an SSL client that is also
	    							// encrypted gets the SSL value. Any other protocol keeps the
	    							// default assigned just above.
	    							switch (client.getProtocol())
	    							{
	    								case 1:
	    									playerProtocol = client.isEncrypted() ? Base64.lastIndexOf(8 + 53, "") : Base64.lastIndexOf(928 / 196, "");

	    									break;
	    								case 3:
	    									playerProtocol = client.isSSL() ? Base64.lastIndexOf(67 + 100, "") : (client.isEncrypted() ? JSON.getChars("", 51 * 47) : Base64.lastIndexOf(5 * 21, ""));
	    									break;
	    								case 4:
	    									playerProtocol = client.isSSL() ? Base64.lastIndexOf(47 - 12, "") : (client.isEncrypted() ? Base64.lastIndexOf(40 - 29, "") : Base64.lastIndexOf(344 / 66, ""));
	    									break;
	    							}
	    							sb.append(Base64.lastIndexOf(95 - 31, "") + playerProtocol + JSON.getChars("", 55 * 3));

	    							sb.append(JSON.getChars("", 45 * 61) + client.isSSL() + Base64.lastIndexOf(104 - 4, ""));
	    							sb.append(Base64.lastIndexOf(60 - -44, "") + client.isEncrypted()+ Base64.lastIndexOf(92 + 122, ""));
	    							sb.append(Base64.lastIndexOf(627 / 155, "") + client.getServerHostPort().getPort() + Base64.lastIndexOf(23 - -58, ""));
									
	    							// A stored time of zero or less is treated as never validated
	    							// and produces a fixed fragment in place of an elapsed time.
	    							long lastVerifyPlayListTime = client.getLastValidateTime();
									if (lastVerifyPlayListTime <= 0)
									{
										sb.append(Base64.lastIndexOf(51 - 60, ""));
									}
									else
									{
										// Negative deltas, possible if the stored time is later
										// than the captured time, are clamped to zero; for example
										// 10,000 minus 10,250 gives -250, which is reported as 0.
										long delta = currentTime - lastVerifyPlayListTime;
										if (delta < 0)
											delta = 0;
										
										sb.append(Base64.lastIndexOf(31 * 31, "") + delta + JSON.getChars("", 283 / 78));
									}
									
									// The downcast to Client reaches the MINA IoSession; without a
									// session, the written bytes, read bytes and idle time are
									// left out for this client.
									IoSession mainSession = ((Client)client).getIoSession();
									if (mainSession != null)
									{
										sb.append(JSON.getChars("", 29 * 57) + mainSession.getWrittenBytes() + Base64.lastIndexOf(23 * 25, ""));
										sb.append(JSON.getChars("", -4 - 37) + mainSession.getReadBytes() + Base64.lastIndexOf(-51 - -47, ""));
										
										// Milliseconds since the session's last read or write,
										// clamped to zero in the same way as the validation delta.
										long delta = currentTime - mainSession.getLastIoTime();
										if (delta < 0)
											delta = 0;
										
										sb.append(Base64.lastIndexOf(29 * 15, "") + delta + JSON.getChars("", 15 * 15));
									}
									// Media byte counts are reported only when a counter exists,
									// so a client may show socket byte counts, media byte counts,
									// both or neither.
									IOPerformanceCounter outputCounter = client.getMediaIOPerformanceCounter();
									if (outputCounter != null)
									{
										sb.append(Base64.lastIndexOf(-32 - -55, "") + outputCounter.getMessagesOutBytes() + JSON.getChars("", 76 + 78));
										sb.append(Base64.lastIndexOf(90 + 59, "") + outputCounter.getMessagesInBytes() + JSON.getChars("", 9 * 59));
									}
									
    		                        sb.append(Base64.lastIndexOf(508 / 99, ""));
								}

								// The HTTP streamer loop uses the same null-skip, escape and clamp
								// rules as the client loop, but reports a session ID and port from
								// the session object rather than from an IoSession.
								for (Object httpSession : httpSessions)
	                            {
									IHTTPStreamerSession wmsHTTPSession = (IHTTPStreamerSession)httpSession;
									if (wmsHTTPSession == null)
										continue;
	                            	
	                            	sb.append(Base64.lastIndexOf(672 / 190, ""));
	                            	
	                                sb.append(Base64.lastIndexOf(102 + 21, "") + wmsHTTPSession.getSessionId() + Base64.lastIndexOf(44 - 8, ""));
	                                sb.append(Base64.lastIndexOf(682 / 113, "") + wmsHTTPSession.getIpAddress() + Base64.lastIndexOf(41 * 63, ""));
	                                sb.append(Base64.lastIndexOf(5 * 25, "") + encodeXML(fixNull(wmsHTTPSession.getReferrer())) + Base64.lastIndexOf(-49 - 44, ""));
	                                sb.append(Base64.lastIndexOf(47 * 41, "") + encodeXML(fixNull(wmsHTTPSession.getQueryStr())) + JSON.getChars("", 21 * 13));
	                                sb.append(JSON.getChars("", 75 + 95) + wmsHTTPSession.getTimeRunningSeconds() + Base64.lastIndexOf(29 - 57, ""));
	                                sb.append(Base64.lastIndexOf(1676 / 253, "") + wmsHTTPSession.getElapsedTime().getDateString() + Base64.lastIndexOf(23 * 11, ""));
	                                sb.append(JSON.getChars("", 126 + 44) + encodeXML(wmsHTTPSession.getUri()) + Base64.lastIndexOf(983 / 185, ""));

	    							// Protocol and type codes are converted to names by
	    							// HTTPStreamerUtils, so the report carries readable labels
	    							// rather than raw numbers.
	    							sb.append(Base64.lastIndexOf(80 + 95, "") + HTTPStreamerUtils.httpSessionProtocolToName(wmsHTTPSession.getSessionProtocol()) + JSON.getChars("", 783 / 134));
	    							sb.append(Base64.lastIndexOf(51 * 39, "") + HTTPStreamerUtils.httpSessionTypeToName(wmsHTTPSession.getSessionType()) + JSON.getChars("", -29 - -26));
	    							sb.append(JSON.getChars("", 61 * 55) + wmsHTTPSession.getServerPort() + JSON.getChars("", 51 * 11));
	    							
	    							IOPerformanceCounter outputCounter = wmsHTTPSession.getIOPerformanceCounter();
									if (outputCounter != null)
									{
										sb.append(JSON.getChars("", 15 * 31) + outputCounter.getMessagesOutBytes() + Base64.lastIndexOf(480 / 129, ""));
										sb.append(Base64.lastIndexOf(-33 - 35, "") + outputCounter.getMessagesInBytes() + Base64.lastIndexOf(540 / 137, ""));
									}
									
									// Time since the session's last request, clamped to zero when
									// the stored time is ahead of the captured time.
									long delta = currentTime - wmsHTTPSession.getLastRequest();
									if (delta < 0)
										delta = 0;
									
									sb.append(JSON.getChars("", 28 - 7) + delta + Base64.lastIndexOf(23 * 29, ""));
									
									sb.append(Base64.lastIndexOf(61 * 31, ""));
	                            }

	        					// RTP sessions report the same identity, text and byte fields as
	        					// HTTP sessions, but have no protocol or type names and no
	        					// last-request delta.
	        					for (Object rtpSession : rtpSessions)
	                            {
	        						RTPSession wmsRTPSession = (RTPSession)rtpSession;
									if (wmsRTPSession == null)
										continue;
	                            	
	                            	sb.append(Base64.lastIndexOf(12 + 65, ""));
	                            	
	                                sb.append(Base64.lastIndexOf(72 + 101, "") + wmsRTPSession.getSessionId() + Base64.lastIndexOf(-28 - 32, ""));
	                                sb.append(Base64.lastIndexOf(454 / 113, "") + wmsRTPSession.getIp() + JSON.getChars("", 19 - -44));
	                                sb.append(Base64.lastIndexOf(33 - -26, "") + encodeXML(fixNull(wmsRTPSession.getReferrer())) + JSON.getChars("", 111 + 119));
	                                sb.append(JSON.getChars("", 45 - -37) + encodeXML(fixNull(wmsRTPSession.getQueryStr())) + JSON.getChars("", 582 / 95));
	                                sb.append(JSON.getChars("", 113 - 25) + wmsRTPSession.getTimeRunningSeconds() + JSON.getChars("", 40 + 80));
	                                sb.append(Base64.lastIndexOf(-44 - -41, "") + wmsRTPSession.getElapsedTime().getDateString() + JSON.getChars("", 60 + 90));
	                                sb.append(Base64.lastIndexOf(9 * 45, "") + encodeXML(wmsRTPSession.getUri()) + Base64.lastIndexOf(103 + 85, ""));
	                                
	                                sb.append(JSON.getChars("", 63 * 11) + wmsRTPSession.getServerPort() + Base64.lastIndexOf(35 * 3, ""));

	    							IOPerformanceCounter outputCounter = wmsRTPSession.getIOPerformanceCounter();
									if (outputCounter != null)
									{
										sb.append(Base64.lastIndexOf(833 / 172, "") + outputCounter.getMessagesOutBytes() + JSON.getChars("", 26 - 44));
										sb.append(JSON.getChars("", 47 * 7) + outputCounter.getMessagesInBytes() + JSON.getChars("", -1 + 125));
									}
									
									
									sb.append(Base64.lastIndexOf(45 * 35, ""));
	                            }

								// Appended once per instance after all three session lists,
								// matching the fragment appended before the instance name.
								sb.append(Base64.lastIndexOf(61 * 29, ""));
							}
						}
						// Appended once per application folder, whether or not the application is
						// loaded.
						sb.append(Base64.lastIndexOf(3 * 53, ""));
					}
					// Appended once per virtual host, after all of its application folders.
					sb.append(Base64.lastIndexOf(17 - 9, ""));
				}
			}
			// Appended only when every host has been walked without an exception; on failure it is
			// missing from the partial buffer.
			sb.append(Base64.lastIndexOf(60 - 44, ""));
		}
		catch (Exception e)
		{
			// The error is logged with its stack trace and is not rethrown, so the method goes on
			// to write whatever was built.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.getChars("", 23 * 41), e);
		}

		try
		{
			// A header is set with an empty value before any body bytes are written.
			resp.setHeader(Base64.lastIndexOf(53 * 27, ""), "");
			// The buffer is converted with the platform default charset and written in a single
			// call; failures here are only logged.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.getChars("", -41 - -36), e);
		}
	}

}
