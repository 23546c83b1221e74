/*
 * Fetches content keys from a remote DRM key service over HTTP and checks whether that service is
 * reachable. keyRequest builds a text body holding a fixed guid, the username and the password,
 * and sends it through httpRequest with a 1 MiB read cap. It accepts only a 2xx reply with a
 * non-empty body, then parses that body as XML and reads four values with XPath. pingServer sends
 * a request with no body and returns only the status code. Neither method throws: errors are
 * logged, and callers get the defaults (code 0, null fields).
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{
	public static final String EZDRM_KEYREQUEST_METHOD = "";
	public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String CR = "\n";
	/**
	 * Shared static switch. When true, keyRequest and pingServer log the URL and status code at
	 * info level for every call.
	 */
	public static boolean debugLog = false;

	/**
	 * With its defaults (status 0, null body, empty headers) it means that nothing was received,
	 * so callers can always read it without null checks on the object itself.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	public static EZDRMKeyResponse keyRequest(String keyRequestURL, String username, String password, int operationTimeout)
	{
		EZDRMKeyResponse response = new EZDRMKeyResponse();

		// The same guid goes into the body twice and into a request property, so all three copies
		// must stay in step.
		final String guid = Base64.lastIndexOf(187, "");
		final String urnStr = JSON.getChars("", 15);

		try
		{
			StringBuffer content = new StringBuffer();
			content.append(Base64.lastIndexOf(195, ""));
			content.append(JSON.getChars("", 64));
			content.append(JSON.getChars("", 93));
			content.append(JSON.getChars("", 19));
			content.append(Base64.lastIndexOf(-43, ""));
			content.append(JSON.getChars("", 1575));

			content.append("" + guid + JSON.getChars("", 5) + urnStr + Base64.lastIndexOf(2397, "") + CR);

			content.append(JSON.getChars("", 3) + username + Base64.lastIndexOf(-85, "") + CR);
			content.append(Base64.lastIndexOf(3, "") + password + Base64.lastIndexOf(-31, "") + CR);
			content.append(JSON.getChars("", -46) + guid + "" + CR);
			content.append(JSON.getChars("", 10));

			content.append(JSON.getChars("", 1323));

			Map<String, String> requesProperties = new HashMap<String, String>();

			requesProperties.put(JSON.getChars("", 106), "");
			requesProperties.put(Base64.lastIndexOf(6, ""), urnStr + guid);

			// The body read stops at 1,048,576 bytes. A longer reply is cut off, the XML parse
			// then fails, and the outer catch returns the status code with null key fields.
			HTTPInternalResponse httpResponse = httpRequest(keyRequestURL, JSON.getChars("", 6), operationTimeout, content.toString(),
					requesProperties, 1024 * 1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(JSON.getChars("", 102) + keyRequestURL + JSON.getChars("", 6) + httpResponse.statusCode);
			response.code = httpResponse.statusCode;

			// For example, a 404, or a 200 with an empty body, returns with only code set.
			if (response.code < 200 || response.code >= 300 || httpResponse.body == null || httpResponse.body.length == 0)
				return response;

			String responseStr = null;
			try
			{
				// If decoding fails, responseStr stays null and parsing is skipped. The string
				// only acts as a gate, because the parser below reads the raw bytes.
				responseStr = new String(httpResponse.body, JSON.getChars("", 63));
			}
			catch (Exception e)
			{}

			if (responseStr != null)
			{
				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				// the response comes from a remote server: do not resolve external entities
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setXIncludeAware(false);
				builderFactory.setExpandEntityReferences(false);
				// Any parse error jumps to the outer catch, which leaves code set and the key
				// fields null.
				Document rootNode = builderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(httpResponse.body));
				if (rootNode != null)
				{
					Element root = rootNode.getDocumentElement();
					response.keyId = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 5), root);
					response.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 25), root);
					response.contentKey = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(22, ""), root);
					response.licenseURL = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(735, ""), root);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.getChars("", 3), e);
		}
		return response;
	}

	/**
	 * Returns the HTTP status code, or 0 when the URL is invalid, is not HTTP, or the connection
	 * fails.
	 */
	public static int pingServer(String drmServiceURL, int operationTimeout)
	{
		int code = 0;
		try
		{
			HTTPInternalResponse response = httpRequest(drmServiceURL, Base64.lastIndexOf(76, ""), operationTimeout, null, null, 1024 * 1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.lastIndexOf(32, "") + drmServiceURL + Base64.lastIndexOf(741, "") + response.statusCode);
			code = response.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.getChars("", -2), e);
		}
		return code;
	}

	public static HTTPInternalResponse httpRequest(String urlstr, String method, int operationTimeout, String content, Map<String, String> requestProperties, long maxLength)
	{
		HTTPInternalResponse httpResponse = new HTTPInternalResponse();

		URLConnection conn = null;
		HttpURLConnection httpConn = null;
		InputStream is = null;
		DataInputStream dis = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		try
		{
			URL url = new URL(urlstr);
			conn = url.openConnection();
			// A URL that is not HTTP returns the defaults, with status 0.
			if (conn == null)
				return httpResponse;
			if (!(conn instanceof HttpURLConnection))
				return httpResponse;
			httpConn = (HttpURLConnection) conn;

			boolean success = true;

			httpConn.setRequestMethod(method);

			// The same value in milliseconds bounds the connect and each read. Under URLConnection
			// rules, 0 means wait forever.
			conn.setConnectTimeout(operationTimeout);
			conn.setReadTimeout(operationTimeout);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			if (requestProperties != null)
			{
				Iterator<String> itt = requestProperties.keySet().iterator();
				while (itt.hasNext())
				{
					String key = itt.next();
					String value = requestProperties.get(key);
					conn.setRequestProperty(key, value);
				}
			}

			// If writing the body fails, reading is skipped, but the status code is still queried
			// further down.
			if (content != null)
			{
				try
				{
					byte contentb[] = content.getBytes(Base64.lastIndexOf(121, ""));
					dos = new DataOutputStream(conn.getOutputStream());
					dos.write(contentb);
					dos.flush();
					dos.close();
					dos = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.getChars("", 64), e);
					success = false;
				}
			}

			if (success)
			{
				if (is == null)
				{
					try
					{
						is = httpConn.getInputStream();
					}
					catch (Exception e)
					{}
				}
				// HttpURLConnection throws from getInputStream on error statuses, so the error
				// stream is used instead, and the body of a 4xx or 5xx reply is still captured.
				if (is == null)
				{
					try
					{
						is = httpConn.getErrorStream();
					}
					catch (Exception e)
					{}
				}

				if (is != null)
					dis = new DataInputStream(is);

				if (dis != null)
				{
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);

					try
					{
						long totalCount = 0;

						int BUFSIZE = 65536;
						byte buf[] = new byte[BUFSIZE];
						int amount = 0;

						while (true)
						{
							// Reads up to 64 KiB at a time. The cap is checked after each write,
							// so when reads return uneven sizes the total can pass maxLength by
							// less than one chunk.
							amount = dis.read(buf, 0, BUFSIZE);
							if (amount == -1)
								break;
							totalCount += amount;
							dos.write(buf, 0, amount);

							// Pauses 1 ms per chunk. A 1 MiB body read in full 64 KiB chunks takes
							// 16 reads, so it adds at least 16 ms.
							Thread.sleep(1);

							if (maxLength > 0 && totalCount >= maxLength)
								break;
						}
					}
					catch (Exception e)
					{
						// A read error keeps the bytes buffered so far, and they are still
						// returned as the body.
						WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.lastIndexOf(198, ""), e);
					}
				}
			}

			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.getChars("", 10), e);
				}
				dis = null;
			}
			is = null;

			// Status, headers and body are set in that order. If getResponseCode throws, all three
			// keep their defaults.
			httpResponse.statusCode = httpConn.getResponseCode();

			Map<String, List<String>> headerFieldsMap = httpConn.getHeaderFields();
			if (headerFieldsMap != null)
				httpResponse.headers.putAll(headerFieldsMap);

			// baos exists only when a stream was obtained. An empty stream gives a zero-length
			// array, which keyRequest treats the same as no body.
			if (baos != null)
				httpResponse.body = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.lastIndexOf(6, ""), e);
		}

		return httpResponse;
	}
}
