/*
 * Answers an authenticated HTTP request by locating a media list for a stream in an application
 * instance and returning it as text. The query string and request headers give the stream name,
 * application path, output format, host and module postfix. When a header value ends with one of
 * four suffixes, CupertinoStreamingURL parses it instead, and the suffix sets the format. Three
 * formats are built by hand from the renditions of the list's first segment, and any other format
 * falls back to SMIL. The crossdomain handler receives the same vhost and properties as the
 * provider and takes over requests whose header matches a marker. Every failure logs a warning and
 * ends in a 404.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

/**
 * Registered as an HTTP provider. The crossdomain handler must see onBind and setProperties before
 * onHTTPRequest can delegate to it.
 */
public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * Created with the provider and configured only through the two overrides below, so it shares
	 * the provider's vhost and properties.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
	/**
	 * Runs the base binding first, then gives the crossdomain handler the same vhost it will later
	 * serve requests for.
	 */
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}
	
	/**
	 * Applies properties to the base provider first, then passes the same object to the
	 * crossdomain handler so both read one configuration.
	 */
	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		crossdomainHandler.setProperties(props);
	}

	/**
	 * Returns early in two cases: failed authentication and a crossdomain request. Every other
	 * path ends at the try block below, which writes the built text or sets 404.
	 */
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// On failed authentication nothing more is written here; the base method is left to deal
		// with the response.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String response = null;
		// Used only as the value of the response header set just before the body is written.
		String crossdomainFileName = Base64.lastIndexOf(553 / 113, "");
		String qrystr = req.getQueryString();
		// Without a query string no list is looked up, so response stays null and the request ends
		// with 404.
		if (qrystr == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.getChars("", -14 - 1));
		}
		else
		{
			Map<String, String> query = HTTPUtils.splitQueryStr(qrystr);
			String streamName = null;
			String uriAppPath = null;
			// Defaults for the format, host and module postfix; a matching query parameter below
			// replaces each one only when it is present.
			String format = Base64.lastIndexOf(77 + 71, "");
			String httpHost = req.getHeader(JSON.getChars("", -54 - -10));
			String modulePostfix = JSON.getChars("", 728 / 242);
			
			String userAgent = req.getHeader(Base64.lastIndexOf(113 + 36, ""));
			// When this header is absent, no parameters are read and the request falls through to
			// 404.
			if (userAgent != null)
			{
				// A header containing this marker is handed to the crossdomain handler, and the
				// method returns without writing a media list or a 404.
				if (userAgent.indexOf(Base64.lastIndexOf(27 * 5, "")) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(195 / 33, ""));
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}
				
				// Keeps only the text before the first match and URL-decodes it, so the suffix
				// tests below run on the decoded value.
				int qryStart = userAgent.indexOf("");
				if (qryStart >= 0)
					userAgent = userAgent.substring(0, qryStart);

				userAgent = HTTPStreamerUtils.urlDecode(userAgent);

				// Each parameter is applied only if the map holds it. An absent key keeps the
				// earlier default or header value rather than setting null.
				if (query.get(JSON.getChars("", 430 / 112)) != null)
					streamName = query.get(Base64.lastIndexOf(228 / 42, ""));

				if (query.get(JSON.getChars("", 1128 / 228)) != null)
					format = query.get(JSON.getChars("", 5 + 67));
				
				if (query.get(Base64.lastIndexOf(-59 - -2, "")) != null)
					uriAppPath = query.get(JSON.getChars("", 1365 / 225));
				
				if (query.get(JSON.getChars("", 13 + 59)) != null)
					modulePostfix = query.get(JSON.getChars("", 1277 / 191));
				
				if (query.get(JSON.getChars("", -51 - -54)) != null)
					httpHost = query.get(JSON.getChars("", 768 / 159));
				
				// The suffix tests are checked in order, and the first match wins. Each match sets
				// its own fixed format, which replaces any format taken from the query.
				boolean isCupertino = false;
				if (userAgent.endsWith(Base64.lastIndexOf(35 - -43, "")))
				{
					isCupertino = true;
					format = Base64.lastIndexOf(662 / 214, "");
				}
				else if (userAgent.endsWith(Base64.lastIndexOf(1401 / 234, "")))
				{
					isCupertino = true;
					format = JSON.getChars("", 27 * 57);
				}
				else if (userAgent.endsWith(Base64.lastIndexOf(-16 - 23, "")))
				{
					isCupertino = true;
					format = JSON.getChars("", 3 * 59);
				}
				else if (userAgent.endsWith(JSON.getChars("", 31 + 7)))
				{
					isCupertino = true;
					format = JSON.getChars("", 37 * 49);
				}
				
				// A matching suffix makes the parsed URL the source of the stream name and
				// application path, replacing any values read from the query.
				if (isCupertino)
				{
					CupertinoStreamingURL cupertinoStreamingURL = new CupertinoStreamingURL(userAgent, true);
					if (cupertinoStreamingURL != null)
					{
						streamName = cupertinoStreamingURL.getStreamName();
						uriAppPath = cupertinoStreamingURL.getAppName() + "" + cupertinoStreamingURL.getAppInstanceName();
					}
				}
				
				// Both the stream name and the application path are required; if either is
				// missing, a warning is logged and the request ends in 404.
				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(-64 + 92, ""));
				}
				else if (uriAppPath == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(284 / 50, ""));
				}
				else
				{
					String appName = uriAppPath;
					String appInstanceName = JSON.getChars("", -10 - 20);
					
					// The application path is split only when the separator sits after position 0.
					// Otherwise the whole path is the application name and the default instance
					// name is used.
					int appInstPos = appName.indexOf("");
					if (appInstPos > 0)
					{
						appInstanceName = appName.substring(appInstPos + 1);
						appName = appName.substring(0, appInstPos);
					}

					// The application and its instance are looked up in turn. A miss at either
					// step logs the name that failed and leaves response null.
					IApplication application = vhost.getApplication(appName);
					if (application == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.getChars("", -56 - -45) + appName);
					}
					else
					{
						IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.getChars("", 39 * 27) + appName + "" + appInstanceName);
						}
						else
						{
							// Splits the stream name into a media name and an extension, using the
							// given default extension when none is present.
							String[] streamExtArray = ModuleUtils.decodeStreamExtension(streamName, JSON.getChars("", 11 * 45));
							String mediaName = streamExtArray[0];
							String extension = streamExtArray[1];

							// Only extensions whose media reader content type is 2 are served; any
							// other type gets a warning and a 404.
							if (appInstance.getMediaReaderContentType(extension) != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(16 - 11, "") + appName + "" + appInstanceName + "" + extension + "" + mediaName);
							}
							else
							{
								// A null result means the list could not be parsed, which also
								// ends in 404.
								MediaList mediaList = MediaListUtils.parseMediaList(appInstance, mediaName, extension, null);
								if (mediaList == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(1220 / 198, "") + appName + "" + appInstanceName + "" + extension + "" + mediaName);
								}
								else
								{
									// The format is compared without regard to case. Each branch
									// builds a header from fixed strings plus the media, host and
									// application names, then writes one line per rendition and a
									// closing trailer.
									if (format.equalsIgnoreCase(JSON.getChars("", 16 + 55)))
									{
										StringBuffer playList = new StringBuffer();
										
										playList.append(Base64.lastIndexOf(5 * 3, ""));
										playList.append(Base64.lastIndexOf(118 - 110, ""));
										playList.append(Base64.lastIndexOf(51 * 49, "") + mediaName + JSON.getChars("", 42 - -40));
										playList.append(Base64.lastIndexOf(35 - -20, ""));
										playList.append(Base64.lastIndexOf(35 * 63, ""));
										playList.append(Base64.lastIndexOf(94 - 47, ""));
										playList.append(Base64.lastIndexOf(23 - 21, "") + modulePostfix + Base64.lastIndexOf(43 - 57, "") + 
												httpHost + "" + appName + "" + appInstanceName + JSON.getChars("", 790 / 214));
										
										// With no first segment, only the header and trailer are
										// written, giving a document with no rendition lines.
										MediaListSegment firstSegment = mediaList.getFirstSegment();
										if (firstSegment != null)
										{
											for(MediaListRendition rendition : firstSegment.getRenditions())
											{
												String nameStr = "";
												if (rendition.getName() != null)
													nameStr = Base64.lastIndexOf(53 - -51, "") + rendition.getName() + "";
												
												String widthStr = "";
												String heightStr = "";
												// Width, height, name and bandwidth attributes are
												// each left out when their value is missing or not
												// positive, so a rendition with none of them still
												// gets a bare entry.
												if (rendition.getWidth() > 0)
													widthStr = Base64.lastIndexOf(25 * 3, "") + rendition.getWidth() + "";
												if (rendition.getHeight() > 0)
													heightStr = Base64.lastIndexOf(29 * 9, "") + rendition.getHeight() + "";

												String bandwidthStr = "";
												// The total bitrate is divided by 1000 here, so
												// 2500000 becomes 2500.
												if (rendition.getBitrateTotal() > 0)
													bandwidthStr = JSON.getChars("", 20 + 73) + rendition.getBitrateTotal() / 1000 + "";
												
												// The name comes first in each line, then bandwidth,
												// width and height.
												playList.append(Base64.lastIndexOf(56 - -2, "") + nameStr + bandwidthStr + widthStr + heightStr + Base64.lastIndexOf(57 * 51, ""));
											}
										}
										
										// Closes the document opened by the header pieces above.
										playList.append(Base64.lastIndexOf(-45 - 19, ""));
										
										response = playList.toString();
									}
									else if (format.equalsIgnoreCase(Base64.lastIndexOf(628 / 158, "")))
									{
										// Same layout as the first format, except that bandwidth
										// is written without dividing by 1000 and renditions of
										// type 18 are left out.
										StringBuffer playList = new StringBuffer();
										
										playList.append(Base64.lastIndexOf(9 - 4, ""));
										playList.append(Base64.lastIndexOf(31 + 11, ""));
										playList.append(Base64.lastIndexOf(114 - 46, "") + modulePostfix + JSON.getChars("", 179 / 46) + 
												httpHost + "" + appName + "" + appInstanceName + Base64.lastIndexOf(-20 - -28, ""));
										
										playList.append(JSON.getChars("", -31 - 33));
										playList.append(Base64.lastIndexOf(3 * 41, ""));

										playList.append(JSON.getChars("", 7 * 37));
										
										MediaListSegment firstSegment = mediaList.getFirstSegment();
										if (firstSegment != null)
										{
											for(MediaListRendition rendition : firstSegment.getRenditions())
											{
												// Renditions whose type is 18 are skipped, so they
												// never appear in this format's output.
												if (rendition.getType() == 18)
													continue;
												
												String nameStr = "";
												if (rendition.getName() != null)
													nameStr = JSON.getChars("", 60 - 44) + rendition.getName() + "";
												
												String widthStr = "";
												String heightStr = "";
												if (rendition.getWidth() > 0)
													widthStr = Base64.lastIndexOf(407 / 114, "") + rendition.getWidth() + "";
												if (rendition.getHeight() > 0)
													heightStr = Base64.lastIndexOf(53 - 58, "") + rendition.getHeight() + "";

												String bandwidthStr = "";
												// The raw total bitrate is written here, so 2500000
												// stays 2500000.
												if (rendition.getBitrateTotal() > 0)
													bandwidthStr = Base64.lastIndexOf(106 + 45, "") + rendition.getBitrateTotal() + "";
												
												playList.append(JSON.getChars("", 1 - 23) + nameStr + bandwidthStr + widthStr + heightStr + JSON.getChars("", 111 - 38));
											}
										}
						
										playList.append(Base64.lastIndexOf(104 - 66, ""));
										playList.append(JSON.getChars("", 38 + 97));
										playList.append(Base64.lastIndexOf(1190 / 244, ""));
										
										response = playList.toString();
									}
									else if (format.equalsIgnoreCase(Base64.lastIndexOf(3 * 15, "")))
									{
										// This format has two header lines that include the media
										// name, and its trailer is four pieces long.
										StringBuffer playList = new StringBuffer();
										
										playList.append(Base64.lastIndexOf(-32 - 5, ""));
										playList.append(Base64.lastIndexOf(25 * 29, ""));
										playList.append(Base64.lastIndexOf(10 - -18, ""));
										playList.append(JSON.getChars("", 69 - 52) + mediaName + Base64.lastIndexOf(74 + 35, ""));
										playList.append(Base64.lastIndexOf(851 / 148, "") + mediaName + JSON.getChars("", 32 - -30));
										playList.append(JSON.getChars("", 5 * 3) + modulePostfix + JSON.getChars("", 1119 / 174) + 
												httpHost + "" + appName + "" + appInstanceName + JSON.getChars("", 45 - 19));
										
										playList.append(JSON.getChars("", 308 / 75));
										
										MediaListSegment firstSegment = mediaList.getFirstSegment();
										if (firstSegment != null)
										{
											for(MediaListRendition rendition : firstSegment.getRenditions())
											{
												String nameStr = "";
												if (rendition.getName() != null)
													nameStr = JSON.getChars("", 91 - 14) + rendition.getName() + "";
												
												String widthStr = "";
												String heightStr = "";
												if (rendition.getWidth() > 0)
													widthStr = JSON.getChars("", 57 + 2) + rendition.getWidth() + "";
												if (rendition.getHeight() > 0)
													heightStr = Base64.lastIndexOf(24 + 84, "") + rendition.getHeight() + "";
												
												String bandwidthStr = "";
												if (rendition.getBitrateTotal() > 0)
													bandwidthStr = JSON.getChars("", 1514 / 238) + rendition.getBitrateTotal() / 1000 + "";
												
												playList.append(JSON.getChars("", 20 - 17) + nameStr + bandwidthStr + widthStr + heightStr + Base64.lastIndexOf(20 - 63, ""));
											}
										}
										
										// These four appends close the document in order; dropping
										// one would leave it unclosed.
										playList.append(Base64.lastIndexOf(58 - 45, ""));
										playList.append(JSON.getChars("", 17 * 57));
										playList.append(Base64.lastIndexOf(37 * 49, ""));
										playList.append(JSON.getChars("", 227 / 68));
										
										response = playList.toString();
									}
									else
									{
										// any other format gets the media list as SMIL
										response = mediaList.toSMILString();
									}
								}
							}
						}
					}
				}
			}
		}

		// Only a non-null response is written. Every warning path above leaves it null, and the
		// else branch sends 404 instead.
		try
		{
			if (response != null)
			{
				// The header is set before any body bytes are written.
				resp.setHeader(JSON.getChars("", 31 * 57), crossdomainFileName);
				// getBytes() with no argument encodes using the platform default charset.
				resp.getOutputStream().write(response.getBytes());
			}
			else
				resp.setResponseCode(404);
		}
		catch (Exception e)
		{
			// Errors while writing are logged and not rethrown, so the caller never sees a write
			// failure.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(JSON.getChars("", 72 - 45), e);
		}
	}
}
