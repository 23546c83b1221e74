/*
 * Stateless static helpers for the HTTP streamers. They find the adapter for a request path, turn
 * session protocol and type codes into names, and build random strings. They also percent-code
 * paths and query values, and read stream key files and the keys in them. The only shared state is
 * one SecureRandom, used by getRandomString.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostHTTPStreamerRequestValidator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerUtils
{
	/**
	 * 62 characters, letters of both cases and digits, so a random string stays URL-safe.
	 */
	private static final String RANDOMCHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom random = new SecureRandom();

	// session protocols as the adapters and sessions set them (IHTTPStreamerSession.getSessionProtocol())
	private static final String[] PROTOCOLNAMES = {"smoothstreaming", "cupertinostreaming", "sanjosestreaming", "webmstreaming", "mpegdashstreaming", "dvrchunkstreaming", "directstreaming"};
	// session types as HTTPStreamerAdapterBase.determineSessionType sets them
	private static final String[] TYPENAMES = {"unknown", "live", "vod", "dvr"};

	/*
	 * The first HTTP streamer adapter bound to the host port whose request filters take the path.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, RtmpRequestMessage req, HostPort hostPort, String path)
	{
		// Adapters are tried in the host port's ID order and the first whose canHandle takes the
		// path wins. A null ID list or path gives null.
		List<String> adapterIDs = hostPort.getHTTPStreamerAdapterIDs();
		if (adapterIDs == null || path == null)
			return null;

		for (String adapterID : adapterIDs)
		{
			IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter(adapterID);
			if (adapter == null || !adapter.canHandle(path))
				continue;

			IVHostHTTPStreamerRequestValidator validator = vhost.getHTTPStreamerRequestValidator();
			// A rejected request returns null at once; later adapters that could also handle the
			// path are not tried.
			if (validator != null && !validator.validateHTTPStreamerRequest(req, hostPort, path))
				return null;
			return adapter;
		}
		return null;
	}

	public static String httpSessionProtocolToName(int sessionProtocol)
	{
		// Indexes PROTOCOLNAMES: 1 gives "cupertinostreaming", while 7 or -1 gives "unknown".
		if (sessionProtocol >= 0 && sessionProtocol < PROTOCOLNAMES.length)
			return PROTOCOLNAMES[sessionProtocol];
		return "unknown";
	}

	public static String httpSessionTypeToName(int sessionType)
	{
		// 3 gives "dvr"; 0 and any code outside 0 to 3 give "unknown".
		if (sessionType >= 0 && sessionType < TYPENAMES.length)
			return TYPENAMES[sessionType];
		return "unknown";
	}

	public static String getRandomString(int len)
	{
		StringBuilder sb = new StringBuilder(len);
		// Each character is drawn uniformly from the 62; a length of 0 gives an empty string.
		for (int i = 0; i < len; i++)
			sb.append(RANDOMCHARS.charAt(random.nextInt(RANDOMCHARS.length())));
		return sb.toString();
	}

	/*
	 * Percent-decoding of a path: '+' stays a plus sign.
	 */
	public static String urlDecode(String str)
	{
		// A string with no '%' comes back as is, so '+' and any other character stay unchanged.
		if (str == null || str.indexOf('%') < 0)
			return str;

		ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
		int i = 0;
		while (i < str.length())
		{
			char c = str.charAt(i);
			// Only '%' with two hex digits is decoded; "100%" or "%zz" is copied as typed.
			if (c == '%' && (i + 2) < str.length() && isHex(str.charAt(i + 1)) && isHex(str.charAt(i + 2)))
			{
				// Decoded bytes are gathered and turned into text once at the end, so a split
				// sequence like "%C3%A9" becomes the single character é.
				out.write(Integer.parseInt(str.substring(i + 1, i + 3), 16));
				i += 3;
			}
			else
			{
				// Characters that are not escapes go back in as their UTF-8 bytes so the final
				// decode restores them unchanged.
				byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(bytes, 0, bytes.length);
				i++;
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/*
	 * Percent-encoding of a path or a name in a path: unreserved characters and '/' stay as they are.
	 */
	public static String urlEncode(String str)
	{
		if (str == null)
			return null;

		StringBuilder sb = new StringBuilder(str.length());
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++)
		{
			int b = bytes[i] & 0xff;
			// Works on UTF-8 bytes: "a b/é" becomes "a%20b/%C3%A9", with '/' kept so a whole path
			// can be passed.
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '~' || b == '/')
				sb.append((char)b);
			else
			{
				sb.append('%');
				sb.append(Character.toUpperCase(Character.forDigit(b >> 4, 16)));
				sb.append(Character.toUpperCase(Character.forDigit(b & 0x0f, 16)));
			}
		}
		return sb.toString();
	}

	/*
	 * Decoding of a query string value ('+' is a space).
	 */
	public static String urlDecodeParam(String str)
	{
		if (str == null)
			return null;
		try
		{
			// URLDecoder turns '+' into a space; a malformed escape throws, is logged, and the
			// input comes back undecoded.
			return URLDecoder.decode(str, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.urlDecodeParam: " + str, e);
		}
		return str;
	}

	public static String urlEncodeParam(String str)
	{
		if (str == null)
			return null;
		try
		{
			// URLEncoder writes a space as '+' and '/' as "%2F", unlike urlEncode.
			return URLEncoder.encode(str, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.urlEncodeParam: " + str, e);
		}
		return str;
	}

	/*
	 * Reads a stream key file: one "name: value" (or "name=value") a line, '#' starts a comment.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File file)
	{
		// A missing or unreadable file is logged and gives an empty map; pairs read before an
		// error are kept.
		Map<String, String> ret = new HashMap<String, String>();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;

				int colonIdx = line.indexOf(':');
				int eqIdx = line.indexOf('=');
				// The earlier of ':' and '=' splits the line: "key=a:b" gives name "key" and value
				// "a:b".
				int idx = colonIdx < 0 ? eqIdx : (eqIdx < 0 ? colonIdx : Math.min(colonIdx, eqIdx));
				// Lines with no separator, or with nothing before it, are skipped.
				if (idx <= 0)
					continue;
				// A name seen again replaces the earlier value.
				ret.put(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.parseEncryptionKeyFile: " + file, e);
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}

	/*
	 * A key from a key file: hex digits (an optional "0x" prefix, '-' and spaces are skipped), else Base64.
	 */
	public static byte[] keyFileStrToBytes(String str)
	{
		if (str == null)
			return null;

		String keyStr = str.trim();
		if (keyStr.startsWith("0x") || keyStr.startsWith("0X"))
			keyStr = keyStr.substring(2);
		// Prefix, dashes and spaces are stripped only for the hex test: "0x00-11 22" becomes
		// "001122", three bytes.
		String hexStr = keyStr.replace("-", "").replace(" ", "");

		// Hex needs an even, non-zero count of hex digits, so a Base64 key made only of such
		// digits, like "abcd", is read as hex.
		boolean isHex = hexStr.length() > 0 && (hexStr.length() % 2) == 0;
		for (int i = 0; isHex && i < hexStr.length(); i++)
			isHex = isHex(hexStr.charAt(i));

		try
		{
			if (isHex)
				return BufferUtils.decodeHexString(hexStr);
			// Base64 gets the trimmed string without the "0x" prefix, dashes and spaces still in
			// it.
			return java.util.Base64.getDecoder().decode(keyStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.keyFileStrToBytes: key is neither hex nor Base64");
		}
		// Reached when decoding throws, as for bad Base64 or a blank string.
		return null;
	}

	private static boolean isHex(char c)
	{
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}
}
