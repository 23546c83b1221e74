/*
 * Runs the server's license check and usage reporting. cs is the entry point: it verifies a
 * response against a byte mask, fills the identity fields through collectSystemInfo, runs
 * performLicenseCheck and, on success, unmasks the response, queues it on registered command lists
 * and records lastCheckTime. After that, pg starts an MR daemon thread whenever checkIntervalMs
 * has passed. performLicenseCheck either validates USB hardware keys through a class loaded by
 * reflection, or contacts license hosts in four HTTP steps (nonce, key exchange, serial
 * validation, report upload) that share one SubSes per host. Reports that cannot be sent are kept,
 * RC4-encrypted, in a state file of at most 10 entries and replayed later. Several failure paths
 * end the process with System.exit.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
	/**
	 * Connect timeout in milliseconds, read through gct() for each connection sendRequest opens.
	 * Like HttpURLConnection.setConnectTimeout, it limits only connection setup, and 0 there means
	 * no limit. A change made with sct applies only to connections opened afterwards.
	 */
	private int connectTimeout = 8000;
	// The default proxy information
	public static final java.lang.String DEFAULT_LICENSESERVERPROXYADDRESS = "";
	/**
	 * Read as the proxy port only when the configured proxy address is non-empty; otherwise no
	 * proxy is built and the port property is never read.
	 */
	public static final int DEFAULT_LICENSESERVERPROXYPORT = 8080;
	public static final java.lang.String DEFAULT_LICENSESERVERPROXYUSERNAME = "";
	public static final java.lang.String DEFAULT_LICENSESERVERPROXYPASSWORD = "";

	/**
	 * Identity values copied into every SubSes that checkHost and the offline report path of
	 * performLicenseCheck create. They stay null until collectSystemInfo runs, which cs does
	 * before its first performLicenseCheck call.
	 */
	private java.lang.String wowzaVersion = null;
	private java.lang.String macAddress = null;
	private java.lang.String serialNumber = null;

	/**
	 * Both GUIDs are refreshed from Server at the end of collectSystemInfo and are read only by
	 * buildReport, which writes them as report lines.
	 */
	private java.lang.String serverGuid = null;
	private java.lang.String sessionGuid = null;
	
	/**
	 * Time of the last accepted check in milliseconds. -1 means cs has not yet recorded a success,
	 * and pg schedules nothing while it is -1. pg sets it when it starts a background check and cs
	 * sets it after a successful check; both writes are made under synchronized(this).
	 */
	private long lastCheckTime = -1;
	/**
	 * True from the moment pg starts an MR thread until that thread clears it under the owner's
	 * lock, so pg never starts a second background check while one is pending.
	 */
	private boolean checkPending = false;
	
	/**
	 * Report sequence number. buildReport writes the current value and increments it only after
	 * the whole report is built, so the first report carries 0 and a report that fails partway
	 * leaves the number unchanged.
	 */
	private int stepCount = 0;
	/**
	 * Recheck period in milliseconds, one hour (3,600,000) by default. cs replaces it from the
	 * license text as hours times 3,600,000: a two-digit field of 05 gives 18,000,000, and 00
	 * gives 0. pg never schedules while the period is not positive.
	 */
	private int checkIntervalMs = 3600000;

	/**
	 * Null means direct connections; the constructor builds an HTTP proxy only when the address
	 * property is non-empty.
	 */
	private Proxy proxy = null;
	/**
	 * sendRequest adds the proxy credential header only when a proxy is in use and both username
	 * and password are non-empty.
	 */
	private java.lang.String proxyUsername = "";
	private java.lang.String proxyPassword = "";

	/**
	 * Set on the first MR run that sees status 4 with no earlier success under a timed license,
	 * and kept for the life of the object. Later failures therefore measure elapsed time from that
	 * first failure as well as from JVM start.
	 */
	private long trialStartTime = -1;
	/**
	 * Number of checks that returned 0, counted by both cs and MR; MR applies the timed-license
	 * expiry rules for status 4 only while this is still 0.
	 */
	private int successCount = 0;
	
	/**
	 * Reads the proxy settings from the server properties. Any exception is swallowed and leaves
	 * the defaults, a direct connection and empty credentials; for example, a port outside 0 to
	 * 65535 makes InetSocketAddress throw before proxy is assigned.
	 */
	public SubCL()
	{
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				java.lang.String psa = server.getProperties().getPropertyStr(Base64.lastIndexOf(51 * 21, ""), DEFAULT_LICENSESERVERPROXYADDRESS);
				if (psa != null && !psa.isEmpty())
				{
					int psp = server.getProperties().getPropertyInt(JSON.getChars("", 29 * 17), DEFAULT_LICENSESERVERPROXYPORT);
					proxy = new Proxy(Proxy.Type.HTTP,  new InetSocketAddress(psa, psp));
				}
				
				// The credentials are read even when no proxy address is set; only sendRequest
				// uses them, and only when a proxy exists.
				proxyUsername = server.getProperties().getPropertyStr(JSON.getChars("", -16 + 69), proxyUsername);
				proxyPassword = server.getProperties().getPropertyStr(Base64.lastIndexOf(988 / 158, ""), proxyPassword);
			}
		}
		catch(Exception e)
		{
		}
	}

	public int gct()
	{
		return connectTimeout;
	}

	/**
	 * Affects only connections opened by later sendRequest calls; the value is stored without a
	 * range check.
	 */
	public void sct(
			int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Builds one string with key, separator and value for each entry, putting the delimiter before
	 * every entry except the first, so there is no leading or trailing delimiter; an empty map
	 * gives an empty string. Entries follow the map's iteration order, which is unspecified for
	 * the HashMap instances the callers pass.
	 */
	private final java.lang.String encodeParams(java.util.Map<java.lang.String, java.lang.String> params)
	{
		Iterator<java.lang.String> itrParams = params.keySet().iterator();
		
		java.lang.StringBuffer sbEncodedParams = new StringBuffer();
		
		while (itrParams.hasNext())
		{
			java.lang.String key = (java.lang.String)itrParams.next();
			java.lang.String value = params.get(key);
			
			// prepend the parameter with a delimiter
			if (sbEncodedParams.length() > 0)
				sbEncodedParams.append(Base64.lastIndexOf(84 + 81, ""));
	
			sbEncodedParams.append(key+JSON.getChars("", 916 / 251)+value+"");
		}
		
		return sbEncodedParams.toString();
	}

	/**
	 * Performs one HTTP exchange and returns the whole response body as bytes, copying the
	 * response headers into responseHeaders when that map is given. Every exception propagates:
	 * the four protocol steps catch it around this call and turn it into status 4. A null postBody
	 * means no body is written and no length header is set; a null method keeps the connection's
	 * default.
	 */
	private final byte[] sendRequest(
			java.lang.String strUrl, 
			java.lang.String method,
			byte[] postBody, 
			java.util.Map<java.lang.String,java.lang.String> headers,
			java.util.Map<java.lang.String,java.util.List<java.lang.String>> responseHeaders)
	throws Exception
	{
		HttpURLConnection conn = null;
		byte[] buf = null;
		byte[] out = null;
		
        java.net.URL url = new URL(strUrl);
        if (this.proxy != null)
        {
        	// Through a proxy, the credential header's value is a fixed prefix followed by Base64
        	// of the username and password strings joined together, converted to bytes with the
        	// platform default charset.
        	conn = (HttpURLConnection)url.openConnection(this.proxy);

            if (proxyUsername != null && !proxyUsername.isEmpty())
            {
                if (proxyPassword != null && !proxyPassword.isEmpty())
                {
                	conn.setRequestProperty(JSON.getChars("", 732 / 159), Base64.lastIndexOf(51 + 34, "")+Base64.encodeBytes(new java.lang.String(proxyUsername+""+proxyPassword).getBytes()));
                }
            }
        }
        else
        {
        	conn = (HttpURLConnection)url.openConnection();
        }
        
        
        conn.setConnectTimeout(gct());

        // The three handshake steps pass null here and keep HttpURLConnection's default method;
        // only sendLogEntry passes a method, along with a body.
        if (method != null)
        	conn.setRequestMethod(method);

		conn.setDoInput(true);
		// Output is enabled on every request, even those without a body, and caching is turned
		// off, so each exchange goes to the license host.
		conn.setDoOutput(true);
		conn.setUseCaches(false);

		conn.setRequestProperty(JSON.getChars("", -59 - -30), "");
		// Caller headers are applied after these fixed ones, so a caller key equal to one set here
		// replaces its value.
		if(postBody != null)
			conn.setRequestProperty(Base64.lastIndexOf(35 * 41, ""), postBody.length+"");

		if (headers != null)
		{
			Iterator<java.lang.String> itrHeaders = headers.keySet().iterator();
			while (itrHeaders.hasNext())
			{
				java.lang.String key = (java.lang.String)itrHeaders.next();
				conn.setRequestProperty(key, (java.lang.String)headers.get(key));
			}
		}

		if(postBody != null)
		{
			OutputStream os = conn.getOutputStream();
			os.write(postBody);
			os.flush();
		}

		// As in HttpURLConnection, getInputStream throws an IOException for an error response
		// status, so callers see such replies as exceptions and report status 4.
		DataInputStream dis = new DataInputStream(conn.getInputStream());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(os);

		int bufSize = 65536;
		buf = new byte[bufSize];

		// Reads until end of stream in 64 KB chunks and holds the whole body in memory; the
		// one-millisecond sleep after each chunk adds that much time per read.
		while(true)
		{
			int readCount = dis.read(buf, 0, bufSize);
			if (readCount == -1)
				break;

			dos.write(buf, 0, readCount);

			Thread.sleep(1);
		}

		// Headers are copied only after the body has been read in full. HttpURLConnection's header
		// map also holds the status line under a null key, and processHeaders receives the map as
		// it is.
		if (responseHeaders != null)
			responseHeaders.putAll(conn.getHeaderFields());

		dis.close();

		out = os.toByteArray();
		return out;
	}
	
	/**
	 * First handshake step. It sends fixed parameters plus a client nonce from
	 * subSes.generateNonce, and on success stores the server's nonce and realm in the session for
	 * performKeyExchange. Returns 0 on success, 4 if the request threw, 5 if the checked status
	 * header does not match, 2 if the authorization answer, nonce or realm is missing or rejected,
	 * and 1 for any other exception.
	 */
	private final int performNonceExchange(java.lang.String url, SubSes subSes)
	{
		int nRet = 1;
        try
        {
			java.util.Map<java.lang.String, java.lang.String> postBody = new HashMap<java.lang.String, java.lang.String>();
			java.util.Map<java.lang.String, java.lang.String> header = new HashMap<java.lang.String, java.lang.String>();
			java.util.Map<java.lang.String,java.util.List<java.lang.String>> outHeader = new HashMap<java.lang.String,java.util.List<java.lang.String>>();

			java.lang.String nonce = null;
			
			postBody.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postBody.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			postBody.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), subSes.generateNonce());
			postBody.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));

			// The parameters travel in a request header built by encodeParams, not in a body, next
			// to the session's cookie values.
			header.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(postBody));
			header.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());

        	try
        	{
        		sendRequest(url, null, null, header, outHeader);
        	}
        	catch(Exception se)
        	{
        		return 4;
        	}

        	java.util.Map<java.lang.String,java.lang.String> sesHeaders = subSes.processHeaders(outHeader);
			// If processHeaders returns no value for this key, get gives null and equals throws;
			// the outer catch then leaves the result at 1 instead of 5.
			if (!sesHeaders.get(JSON.getChars("", 15 - -36)).equals(Base64.lastIndexOf(-64 - -52, "")))
			{
				nRet = 5;
			}
			else
			{
				java.lang.String authResponse = sesHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (authResponse == null)
				{
					nRet = 2;
				}
				else if (!subSes.authorize(authResponse, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
				{
					nRet = 2;
				}
				else
				{
					nonce = sesHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
					// The nonce is stored before its null check, so the session may hold null
					// after this step fails; performKeyExchange adds the authorization answer only
					// when both nonce and realm are non-null.
					subSes.setServerNonce(nonce);
					if (nonce == null)
					{
						nRet = 2;
					}
					else
					{
						java.lang.String realm = sesHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
						subSes.setServerRealm(realm);
						if (realm == null)
						{
							nRet = 2;
						}
						else
						{
							nRet = 0;
						}
					}
				}
			}
        }
        catch (Exception e)
        {
		}

		return nRet;
	}
	
	/**
	 * Second handshake step. It answers the server nonce and realm from the first step, sends the
	 * session's DH key, and passes the server's DH reply to subSes.calculateEncryptionKey. Returns
	 * 0 when the session then has a non-null encryption key, 6 when the reply or the key is
	 * missing, 5 on a status mismatch, 4 if the request threw, and 1 for any other exception.
	 */
	private final int performKeyExchange(java.lang.String url, SubSes subSes)
	{
		int nRet = 1;

		try
        {
			java.util.Map<java.lang.String, java.lang.String> postBody = new HashMap<java.lang.String, java.lang.String>();
			java.util.Map<java.lang.String, java.lang.String> header = new HashMap<java.lang.String, java.lang.String>();
			java.util.Map<java.lang.String,java.util.List<java.lang.String>> outHeader2 = new HashMap<java.lang.String,java.util.List<java.lang.String>>();

			postBody.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postBody.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));

			java.lang.String sesServerNonce = subSes.getServerNonce();
			if(sesServerNonce != null)
			{
				java.lang.String sesServerRealm = subSes.getServerRealm();
				if(sesServerRealm != null)
				{
					postBody.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), subSes.getAuhtorizeResponse(sesServerNonce, sesServerRealm));
				}
			}

			java.lang.String dhKey = subSes.getDHKey();
			postBody.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), dhKey);
	
			header.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(postBody));
			header.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());

        	try
        	{
        		sendRequest(url, null, null, header, outHeader2);
        	}
        	catch(Exception se)
        	{
        		return 4;
        	}
        	
	        java.util.Map<java.lang.String,java.lang.String> ses2Headers = subSes.processHeaders(outHeader2);
			if (!ses2Headers.get(JSON.getChars("", 90 + 67)).equals(Base64.lastIndexOf(57 * 47, "")))
			{
				nRet = 5;
			}
			else
			{
				java.lang.String dhKeyResponse = ses2Headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (dhKeyResponse == null)
				{
					nRet = 6;
				}
				else
				{
					// Success here depends only on getEncKey returning non-null after the call;
					// checkHost runs serial validation only after this step returns 0.
					subSes.calculateEncryptionKey(dhKeyResponse);
					if (subSes.getEncKey() == null)
					{
						nRet = 6;
					}
					else
					{
						nRet = 0;
					}
				}
			}
        }
        catch (Exception e)
        {
		}
		
		return nRet;
	}

	/**
	 * Third handshake step. It sends the serial number through subSes.encodeToStr, plus one field
	 * whose value depends on a marker in the license text, and checks the server's answer against
	 * subSes.getValidateResponse. Returns 0 on a match, 3 when the answer is missing or differs, 7
	 * when the optional second answer is present but differs, 5 on a status mismatch, 4 if the
	 * request threw, and 1 otherwise; a null serial throws at getBytes and gives 1.
	 */
	private final int performSerialValidation(java.lang.String url, SubSes subSes)
	{
		int nRet = 1;

		try
        {
			java.util.Map<java.lang.String, java.lang.String> postBody = new HashMap<java.lang.String, java.lang.String>();
			java.util.Map<java.lang.String, java.lang.String> header = new HashMap<java.lang.String, java.lang.String>();
			java.util.Map<java.lang.String,java.util.List<java.lang.String>> outHeader3 = new HashMap<java.lang.String,java.util.List<java.lang.String>>();

			postBody.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postBody.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));

			java.lang.String serialNumber = subSes.getSerialNumber();
			byte[] serialNumberBytes = serialNumber.getBytes();
			
			postBody.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), subSes.encodeToStr(serialNumberBytes, 0, serialNumberBytes.length));
			postBody.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));

			// A failure while reading the license text is ignored, and the field keeps the default
			// value put in the map just above.
			try
			{
				java.lang.String licenseKey = (java.lang.String)MediaStreamBase.sinfo.get("");
				java.lang.String decryptedValue = RTMPRequestAdapter.fS(((java.math.BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
				
				if (decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
				{
					postBody.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
				}
			}
			catch (java.lang.Exception e)
			{
			}

			header.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(postBody));
			header.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());

        	try
        	{
        		sendRequest(url, null, null, header, outHeader3);
        	}
        	catch(Exception se)
        	{
        		return 4;
        	}
        	
        	java.util.Map<java.lang.String,java.lang.String> ses3Headers = subSes.processHeaders(outHeader3);
			if (!ses3Headers.get(JSON.getChars("", 5 - -6)).equals(JSON.getChars("", 53 * 25)))
			{
				nRet = 5;
			}
			else
			{
				java.lang.String response = ses3Headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
				if (response == null)
				{
					nRet = 3;
				}
				else if (!response.equals(subSes.getValidateResponse(subSes.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
				{
					nRet = 3;
				}
				else
				{
					// The second answer header is optional: when absent the step passes, and when
					// present it must equal the same expected value or the result is 7.
					// performLicenseCheck stops trying further hosts on both 3 and 7.
					java.lang.String cres = ses3Headers.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
					if (cres != null && !cres.equals(subSes.getValidateResponse(subSes.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
					{
						nRet = 7;
					}
					else
					{
						nRet = 0;
					}
				}
			}
        }
        catch (Exception e)
        {
		}

		return nRet;
	}

	/**
	 * Builds the usage report as newline-separated label and value lines: fixed field, version,
	 * MAC list, serial, stepCount, both GUIDs, several system properties, the processor count, the
	 * license key names and, when non-empty, the output of buildLicenseInfo. Any exception ends
	 * the building but still returns the lines added so far, so the result is never null.
	 * checkHost sends it as a live report, and performLicenseCheck stores it for later when no
	 * host is reachable.
	 */
	private final java.lang.StringBuffer buildReport(SubSes subSes)
	{
		java.lang.StringBuffer sbLog = new java.lang.StringBuffer();

		try
		{
			sbLog.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(35))+"\n");
			sbLog.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28))+""+subSes.getWowzaProVersion()+"\n");
			sbLog.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29))+""+subSes.getMacAddress()+"\n");
			sbLog.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30))+""+subSes.getSerialNumber()+"\n");
			sbLog.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70))+""+stepCount+"\n");

			sbLog.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87))+""+serverGuid+"\n");
			sbLog.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94))+""+sessionGuid+"\n");

			java.lang.String propValue = null;
			
			java.lang.String propEntry = JSON.getChars("", -25 - -34);
			try
			{
				// System.getProperty returns null for an unset key without throwing, so such a
				// line carries the text null; only an exception such as a SecurityException
				// selects the fallback value.
				propValue = System.getProperty(JSON.getChars("", 410 / 99));
			}
			catch(java.lang.Exception es)
			{
				propValue = JSON.getChars("", 112 - 55);
			}
			
			sbLog.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79))+""+propValue+"\n");

			propEntry = JSON.getChars("", 49 * 25);
			try
			{
				propValue = System.getProperty(JSON.getChars("", 9 * 11));
			}
			catch(java.lang.Exception es)
			{
				propValue = JSON.getChars("", 21 - 59);
			}
			
			sbLog.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80))+""+propValue+"\n");

			propEntry = JSON.getChars("", 37 * 37);
			try
			{
				propValue = System.getProperty(Base64.lastIndexOf(1 - 45, ""));
			}
			catch(java.lang.Exception es)
			{
				propValue = Base64.lastIndexOf(-33 - -62, "");
			}
			
			sbLog.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81))+""+propValue+"\n");

			propEntry = Base64.lastIndexOf(233 / 42, "");
			try
			{
				propValue = Runtime.getRuntime().availableProcessors() + "";
			}
			catch(java.lang.Exception es)
			{
				propValue = JSON.getChars("", 397 / 112);
			}
			
			sbLog.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82))+""+propValue+"\n");

			propEntry = JSON.getChars("", 103 + 5);
			try
			{
				propValue = System.getProperty(JSON.getChars("", 1258 / 196));
			}
			catch(java.lang.Exception es)
			{
				propValue = Base64.lastIndexOf(117 - 6, "");
			}
			
			sbLog.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83))+""+propValue+"\n");

			propEntry = Base64.lastIndexOf(-7 - 25, "");
			try
			{
				propValue = System.getProperty(Base64.lastIndexOf(445 / 118, ""));
			}
			catch(java.lang.Exception es)
			{
				propValue = Base64.lastIndexOf(97 - 2, "");
			}
			
			sbLog.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84))+""+propValue+"\n");

			propEntry = Base64.lastIndexOf(62 - -12, "");
			try
			{
				propValue = System.getProperty(Base64.lastIndexOf(16 + 10, ""));
			}
			catch(java.lang.Exception es)
			{
				propValue = JSON.getChars("", 41 * 31);
			}
			
			sbLog.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85))+""+propValue+"\n");

			propEntry = Base64.lastIndexOf(47 + 104, "");
			try
			{
				propValue = System.getProperty(JSON.getChars("", -29 - -44));
			}
			catch(java.lang.Exception es)
			{
				propValue = JSON.getChars("", -23 - 14);
			}
			
			sbLog.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86))+""+propValue+"\n");

			// A null key-name list throws here; the outer catch then returns the report without
			// the key and license lines and without incrementing stepCount.
			java.util.List<java.lang.String> keyNames = (java.util.List<java.lang.String>)MediaStreamBase.sinfo.get(JSON.getChars("", 1121 / 226));
			java.lang.String kn = null;
			java.lang.String keyName = "";
			java.util.Iterator<java.lang.String> itrKeyNames = keyNames.iterator();
			while(itrKeyNames.hasNext())
			{
				kn = (java.lang.String)itrKeyNames.next();
				java.lang.String[] splitName = kn.split(JSON.getChars("", 37 - 7));
				if (splitName.length >= 1)
				{
					if (keyName.length() > 0)
						keyName += "";
					keyName += splitName[0];
				}
			}
			
			sbLog.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157))+""+keyName+"\n");
			
			// buildLicenseInfo reads the usage trackers, so every report built consumes their
			// counters whether or not it is sent afterwards.
			java.lang.String licenseInfo = buildLicenseInfo();
			if (licenseInfo.length() > 0)
				sbLog.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158))+""+licenseInfo+"\n");

			stepCount++;
		}
		catch(java.lang.Exception es)
		{
		}
		
		return sbLog;
	}
	
	/**
	 * Returns the license usage summary when the license text contains the marker from getN(168),
	 * and an empty string otherwise or on any exception. It counts feature markers, reads a
	 * capture device count, reads each usage tracker through getAndClear under a key check that
	 * exits the process with code 1 on mismatch, and joins five sections: main flags and usage
	 * triples, counts, session flags, one row of the protocol tracker, and a few system
	 * properties.
	 */
	private final java.lang.String buildLicenseInfo()
	{
		java.lang.String captureLicenseKey = "";

		try
		{
			java.lang.String licenseKey = (java.lang.String)MediaStreamBase.sinfo.get("");
			java.lang.String decryptedValue = RTMPRequestAdapter.fS(((java.math.BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
			if (decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int transcoderCount = 0, decoderCount = 0, mediaCasterCount = 0, wowzaDriveCount = 0;
				int captureDeviceCount = 0;

				// indexOf must be greater than 0, so a marker at offset 0 of the license text is
				// not counted. Each pair of markers adds at most 2; the flags below require 2 for
				// transcoder, decoder and caster and only above 0 for the drive.
				if (decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					transcoderCount++;
				if (decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					transcoderCount++;

				if (decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					decoderCount++;
				if (decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					decoderCount++;
				
				if (decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					mediaCasterCount++;
				if (decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					mediaCasterCount++;

				if (decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					wowzaDriveCount++;
				
				// A malformed number on the matched line makes parseInt throw, which abandons the
				// whole summary and returns an empty string.
				java.lang.String[] lines = decryptedValue.split(Base64.lastIndexOf(-51 - -60, ""));
				for(int l = 0; l < lines.length; l++)
				{
					java.lang.String[] splitMsg = lines[l].split(JSON.getChars("", -14 - 24));
					java.lang.String name = splitMsg[0];
					if (splitMsg.length == 2 && name.equals(""))
					{
						captureDeviceCount = Integer.parseInt(splitMsg[1]);
					}
				}
				
				// expectedKey is lc masked twice: byte k is lc[k] ^ k0[(k+11) % k0.length] ^
				// k1[(k+6) % k1.length]. With k0.length 4 and k1.length 5, byte 0 uses k0[3] and
				// k1[1], and byte 1 uses k0[0] and k1[2]. A k0 or k1 shorter than one byte would
				// divide by zero here.
				Server server = Server.getInstance();
				byte[] k0 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(29 * 49, ""))).toByteArray();
				byte[] k1 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(45 * 19, ""))).toByteArray();
				byte[] expectedKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, expectedKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					expectedKey[k] = (byte)(expectedKey[k] ^ k0[(k+11) % k0.length]);
					expectedKey[k] = (byte)(expectedKey[k] ^ k1[(k+6) % k1.length]);
				}

				// every tracker read below must leave its key equal to the expected key, else the process stops
				boolean[][] protocolUsageTracker = null;
				
				// validateKey carries only the k0 mask. The check after the tracker read passes
				// only if getAndClear has changed it in place into expectedKey, that is, has also
				// applied the k1 mask.
				byte[] validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				protocolUsageTracker = server.getProtocolUsageTracker().getAndClear(validateKey);

				// The comparison runs after the tracker was read. The first differing byte logs
				// both byte values and exits with code 1.
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(33 * 19, "")+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}

				Server.LicenseSessionTracker licenseUsageTracker = null;
				
				// Trackers are fetched by numeric ID in the order 11, 12, 14, 15, 16, 17, 18, 19,
				// 13, 1, 2 here and 3, 4, 9, 5, 10, 6, 7 further down. Any array may be null; a
				// null array only leaves its fields out of the text.
				licenseUsageTracker = server.getLicenseTracker(11);

				// validateKey is rebuilt before every tracker because the previous getAndClear
				// left it transformed; reusing it would hand the next call a key that already
				// carries both masks.
				validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				long[] speUsage = licenseUsageTracker.getAndClear(validateKey);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 83 + 34)+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}

				licenseUsageTracker = server.getLicenseTracker(12);

				validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				long[] slseUsage = licenseUsageTracker.getAndClear(validateKey);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(17 * 37, "")+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}

				licenseUsageTracker = server.getLicenseTracker(14);

				validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				long[] apiUsage = licenseUsageTracker.getAndClear(validateKey);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 816 / 206)+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}

				licenseUsageTracker = server.getLicenseTracker(15);

				validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				long[] lpsUsage = licenseUsageTracker.getAndClear(validateKey);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 589 / 115)+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}

				licenseUsageTracker = server.getLicenseTracker(16);

				validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				long[] crtmpUsage = licenseUsageTracker.getAndClear(validateKey);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 63 - 39)+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}

				licenseUsageTracker = server.getLicenseTracker(17);

				validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				long[] drmUsage = licenseUsageTracker.getAndClear(validateKey);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(436 / 64, "")+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}
				
				licenseUsageTracker = server.getLicenseTracker(18);

				validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				long[] hldrmUsage = licenseUsageTracker.getAndClear(validateKey);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(57 * 45, "")+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}
				
				licenseUsageTracker = server.getLicenseTracker(19);

				validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				long[] hlsarUsage = licenseUsageTracker.getAndClear(validateKey);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 23 - -26)+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}
				
				licenseUsageTracker = server.getLicenseTracker(13);

				validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				long[] restApiUsage = licenseUsageTracker.getAndClear(validateKey);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(39 * 21, "")+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}
				
				licenseUsageTracker = server.getLicenseTracker(1);

				validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				long[] playerUsage = licenseUsageTracker.getAndClear(validateKey);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 13 * 39)+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}
				
				licenseUsageTracker = server.getLicenseTracker(2);

				validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				long[] streamUsage = licenseUsageTracker.getAndClear(validateKey);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 17 * 53)+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}
				
				// Each non-null usage array adds its first three entries as labelled fields, in
				// the order player, stream, then the remaining trackers; a null array adds
				// nothing.
				StringBuffer mainbuff = new StringBuffer();
				mainbuff.append("");
				mainbuff.append(Base64.lastIndexOf(231 / 45, ""));
				mainbuff.append(JSON.getChars("", 25 - 46)+(mediaCasterCount >= 2 ? Base64.lastIndexOf(533 / 156, "") : JSON.getChars("", 55 * 31))+"");
				mainbuff.append(Base64.lastIndexOf(52 - 45, "")+captureDeviceCount+"");
				mainbuff.append(JSON.getChars("", 53 * 3)+(wowzaDriveCount > 0 ? Base64.lastIndexOf(85 - 68, "") : Base64.lastIndexOf(-48 - -30, ""))+"");
				if (playerUsage != null)
				{
					mainbuff.append(Base64.lastIndexOf(15 + 95, "")+playerUsage[0]+"");
					mainbuff.append(JSON.getChars("", 116 + 22)+playerUsage[1]+"");
					mainbuff.append(JSON.getChars("", -81 + 90)+playerUsage[2]+"");
				}
				if (streamUsage != null)
				{
					mainbuff.append(Base64.lastIndexOf(1147 / 238, "")+streamUsage[0]+"");
					mainbuff.append(Base64.lastIndexOf(123 - 29, "")+streamUsage[1]+"");
					mainbuff.append(JSON.getChars("", 24 - -22)+streamUsage[2]+"");
				}
				if (speUsage != null)
				{
					mainbuff.append(Base64.lastIndexOf(-39 - -19, "")+speUsage[0]+"");
					mainbuff.append(Base64.lastIndexOf(-33 - -18, "")+speUsage[1]+"");
					mainbuff.append(JSON.getChars("", 20 - 56)+speUsage[2]+"");
				}
				if (slseUsage != null)
				{
					mainbuff.append(JSON.getChars("", 61 - 62)+slseUsage[0]+"");
					mainbuff.append(JSON.getChars("", 28 + 44)+slseUsage[1]+"");
					mainbuff.append(Base64.lastIndexOf(84 - 24, "")+slseUsage[2]+"");
				}
				if (restApiUsage != null)
				{
					mainbuff.append(Base64.lastIndexOf(742 / 132, "")+restApiUsage[0]+"");
					mainbuff.append(Base64.lastIndexOf(574 / 161, "")+restApiUsage[1]+"");
					mainbuff.append(Base64.lastIndexOf(-15 - -51, "")+restApiUsage[2]+"");
				}
				if (apiUsage != null)
				{
					mainbuff.append(JSON.getChars("", 35 * 27)+apiUsage[0]+"");
					mainbuff.append(Base64.lastIndexOf(380 / 88, "")+apiUsage[1]+"");
					mainbuff.append(JSON.getChars("", 32 - 9)+apiUsage[2]+"");
				}
				if (lpsUsage != null)
				{
					mainbuff.append(JSON.getChars("", 21 * 5)+lpsUsage[0]+"");
					mainbuff.append(Base64.lastIndexOf(2 - -53, "")+lpsUsage[1]+"");
					mainbuff.append(JSON.getChars("", 33 * 37)+lpsUsage[2]+"");
				}
				if (crtmpUsage != null)
				{
					mainbuff.append(Base64.lastIndexOf(-54 - -9, "")+crtmpUsage[0]+"");
					mainbuff.append(JSON.getChars("", 90 - 3)+crtmpUsage[1]+"");
					mainbuff.append(Base64.lastIndexOf(-13 - 4, "")+crtmpUsage[2]+"");
				}
				if (drmUsage != null)
				{
					mainbuff.append(Base64.lastIndexOf(491 / 91, "")+drmUsage[0]+"");
					mainbuff.append(JSON.getChars("", 47 * 25)+drmUsage[1]+"");
					mainbuff.append(Base64.lastIndexOf(9 - 63, "")+drmUsage[2]+"");
				}
				if (hldrmUsage != null)
				{
					mainbuff.append(Base64.lastIndexOf(527 / 83, "")+hldrmUsage[0]+"");
					mainbuff.append(JSON.getChars("", 839 / 198)+hldrmUsage[1]+"");
					mainbuff.append(JSON.getChars("", 37 + 96)+hldrmUsage[2]+"");
				}
				if (hlsarUsage != null)
				{
					mainbuff.append(Base64.lastIndexOf(51 * 13, "")+hlsarUsage[0]+"");
					mainbuff.append(JSON.getChars("", 39 + 3)+hlsarUsage[1]+"");
					mainbuff.append(JSON.getChars("", 35 - -37)+hlsarUsage[2]+"");
				}
				// Removes the last character appended, the separator after the final field, before
				// the closing text is added.
				mainbuff.setLength(mainbuff.length() - 1);
				mainbuff.append("");
	
				Server.LicenseSessionTracker sessionUsageTracker = null;
				
				sessionUsageTracker = server.getLicenseTracker(3);

				validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				long[] rtpUsage = sessionUsageTracker.getAndClear(validateKey);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(9 * 59, "")+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}
				
				// Holds only flags: whether the decoder count reached 2, and whether the RTP
				// tracker's second counter is positive. The other RTP entries are not reported.
				StringBuffer countbuff = new StringBuffer();
				countbuff.append("");
				countbuff.append(JSON.getChars("", 74 + 106));
				countbuff.append(Base64.lastIndexOf(40 - -6, "")+(decoderCount >= 2 ? Base64.lastIndexOf(27 + 44, "") : JSON.getChars("", 61 * 11))+"");
				if (rtpUsage != null)
					countbuff.append(Base64.lastIndexOf(58 - 41, "")+(rtpUsage[1] > 0 ? Base64.lastIndexOf(418 / 91, "") : JSON.getChars("", 30 - 8))+"");
				countbuff.setLength(countbuff.length() - 1);
				countbuff.append("");
				
				sessionUsageTracker = server.getLicenseTracker(4);

				validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				long[] httpStreamingUsage = sessionUsageTracker.getAndClear(validateKey);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(383 / 114, "")+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}

				sessionUsageTracker = server.getLicenseTracker(9);

				validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				long[] httpLiveUsage = sessionUsageTracker.getAndClear(validateKey);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-13 - 22, "")+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}

				sessionUsageTracker = server.getLicenseTracker(5);

				validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				long[] rtmpUsage = sessionUsageTracker.getAndClear(validateKey);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(51 - 10, "")+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}

				sessionUsageTracker = server.getLicenseTracker(10);

				validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				long[] msUsage = sessionUsageTracker.getAndClear(validateKey);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 111 / 37)+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}

				sessionUsageTracker = server.getLicenseTracker(6);

				validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				long[] rtspUsage = sessionUsageTracker.getAndClear(validateKey);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 9 * 23)+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}

				sessionUsageTracker = server.getLicenseTracker(7);

				validateKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					validateKey[k] = (byte)(validateKey[k] ^ k0[(k+11) % k0.length]);
				}

				long[] wsUsage = sessionUsageTracker.getAndClear(validateKey);
				for (int k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (validateKey[k] != expectedKey[k])
					{
			    		WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 89 - 57)+validateKey[k]+""+expectedKey[k]);
			    		System.exit(1);
					}
				}

				// Each session tracker adds only a flag for its second counter being positive, in
				// the order HTTP streaming, RTMP, RTSP, WS, HTTP live, MS, which differs from the
				// order they were fetched in.
				StringBuffer sessionbuff = new StringBuffer();
				sessionbuff.append("");
				sessionbuff.append(JSON.getChars("", -46 - 16));
				sessionbuff.append(JSON.getChars("", 1129 / 193)+(transcoderCount >= 2 ? JSON.getChars("", -66 - -42) : Base64.lastIndexOf(1116 / 173, ""))+"");
				if (httpStreamingUsage != null)
					sessionbuff.append(Base64.lastIndexOf(57 * 29, "")+(httpStreamingUsage[1] > 0 ? Base64.lastIndexOf(65 + 96, "") : Base64.lastIndexOf(239 / 48, ""))+"");
				if (rtmpUsage != null)
					sessionbuff.append(JSON.getChars("", -25 - -19)+(rtmpUsage[1] > 0 ? Base64.lastIndexOf(123 + 32, "") : JSON.getChars("", -39 - -25))+"");
				if (rtspUsage != null)
					sessionbuff.append(Base64.lastIndexOf(914 / 175, "")+(rtspUsage[1] > 0 ? JSON.getChars("", 450 / 96) : Base64.lastIndexOf(40 - 63, ""))+"");
				if (wsUsage != null)
					sessionbuff.append(JSON.getChars("", 1 + 75)+(wsUsage[1] > 0 ? JSON.getChars("", 916 / 139) : Base64.lastIndexOf(114 - 43, ""))+"");
				if (httpLiveUsage != null)
					sessionbuff.append(JSON.getChars("", 31 + 120)+(httpLiveUsage[1] > 0 ? Base64.lastIndexOf(2 - 37, "") : Base64.lastIndexOf(21 - 20, ""))+"");
				if (msUsage != null)
					sessionbuff.append(Base64.lastIndexOf(21 * 59, "")+(msUsage[1] > 0 ? Base64.lastIndexOf(32 - 24, "") : JSON.getChars("", 1040 / 165))+"");
				sessionbuff.setLength(sessionbuff.length() - 1);
				sessionbuff.append("");
	
				// Writes entries 0 to 47 of row 1 of the protocol tracker; entry 11 is written
				// before entry 10, so the text order is not index order. The trailing separator is
				// trimmed only when the tracker array exists.
				StringBuffer rawUsageTrackingBfr = new StringBuffer();
				rawUsageTrackingBfr.append("");
				rawUsageTrackingBfr.append(Base64.lastIndexOf(-36 - 19, ""));
				if (protocolUsageTracker != null)
				{
					rawUsageTrackingBfr.append(JSON.getChars("", 101 + 34)+protocolUsageTracker[1][0]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", 105 - 83)+protocolUsageTracker[1][1]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(27 * 29, "")+protocolUsageTracker[1][2]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", 13 - -56)+protocolUsageTracker[1][3]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", 51 * 15)+protocolUsageTracker[1][4]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(-4 - -31, "")+protocolUsageTracker[1][5]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(732 / 174, "")+protocolUsageTracker[1][6]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", 110 + 71)+protocolUsageTracker[1][7]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(25 * 37, "")+protocolUsageTracker[1][8]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", 108 - 1)+protocolUsageTracker[1][9]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", 45 * 43)+protocolUsageTracker[1][11]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", 23 * 13)+protocolUsageTracker[1][10]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", 31 * 31)+protocolUsageTracker[1][12]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(-2 - 10, "")+protocolUsageTracker[1][13]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", 53 * 17)+protocolUsageTracker[1][14]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(1147 / 247, "")+protocolUsageTracker[1][15]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(51 + 69, "")+protocolUsageTracker[1][16]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", 127 + 56)+protocolUsageTracker[1][17]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", -33 - 22)+protocolUsageTracker[1][18]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", -34 - 39)+protocolUsageTracker[1][19]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", -35 - 18)+protocolUsageTracker[1][20]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(52 + 17, "")+protocolUsageTracker[1][21]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(25 + 42, "")+protocolUsageTracker[1][22]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(51 * 53, "")+protocolUsageTracker[1][23]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(-59 - -47, "")+protocolUsageTracker[1][24]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", 29 - 51)+protocolUsageTracker[1][25]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(27 * 57, "")+protocolUsageTracker[1][26]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(448 / 98, "")+protocolUsageTracker[1][27]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(48 + 106, "")+protocolUsageTracker[1][28]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", 36 + 1)+protocolUsageTracker[1][29]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", 840 / 193)+protocolUsageTracker[1][30]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(-20 - -44, "")+protocolUsageTracker[1][31]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", 9 + 14)+protocolUsageTracker[1][32]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(584 / 89, "")+protocolUsageTracker[1][33]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(109 - 94, "")+protocolUsageTracker[1][34]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(17 - -18, "")+protocolUsageTracker[1][35]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", 323 / 51)+protocolUsageTracker[1][36]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(-53 - 58, "")+protocolUsageTracker[1][37]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(41 * 53, "")+protocolUsageTracker[1][38]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(55 * 47, "")+protocolUsageTracker[1][39]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", 19 * 33)+protocolUsageTracker[1][40]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", -13 - 32)+protocolUsageTracker[1][41]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", 38 + 34)+protocolUsageTracker[1][42]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", -10 + 17)+protocolUsageTracker[1][43]+"");
					rawUsageTrackingBfr.append(JSON.getChars("", 11 * 57)+protocolUsageTracker[1][44]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(20 - -31, "")+protocolUsageTracker[1][45]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(60 - -4, "")+protocolUsageTracker[1][46]+"");
					rawUsageTrackingBfr.append(Base64.lastIndexOf(111 + 102, "")+protocolUsageTracker[1][47]+"");
					rawUsageTrackingBfr.setLength(rawUsageTrackingBfr.length() - 1);
				}
				rawUsageTrackingBfr.append("");
				
				// Each of three system properties is appended only when set, each lookup inside
				// its own catch, so a missing or forbidden property adds nothing.
				StringBuffer systemPropertiesBfr = new StringBuffer();
				systemPropertiesBfr.append("");
				systemPropertiesBfr.append(Base64.lastIndexOf(415 / 72, ""));
				try {java.lang.String systemProp = System.getProperty(Base64.lastIndexOf(21 * 7, "")); if (systemProp != null) systemPropertiesBfr.append(Base64.lastIndexOf(33 * 49, "")+systemProp+JSON.getChars("", -94 + 119));} catch(Exception e) {}
				try {java.lang.String systemProp = System.getProperty(JSON.getChars("", -25 - -1)); if (systemProp != null) systemPropertiesBfr.append(JSON.getChars("", 359 / 80)+systemProp+Base64.lastIndexOf(1353 / 201, ""));} catch(Exception e) {}
				try {java.lang.String systemProp = System.getProperty(Base64.lastIndexOf(103 + 102, "")); if (systemProp != null) systemPropertiesBfr.append(Base64.lastIndexOf(683 / 152, "")+systemProp+JSON.getChars("", 19 * 27));} catch(Exception e) {}
				systemPropertiesBfr.setLength(systemPropertiesBfr.length() - 1);
				systemPropertiesBfr.append("");

				// The five sections become one string, which buildReport writes as the value of a
				// single report line.
				captureLicenseKey = ""+mainbuff.toString()+""+countbuff.toString()+""+sessionbuff.toString()+""+rawUsageTrackingBfr.toString()+""+systemPropertiesBfr.toString()+"";
				
				// When a boolean server property is true (default false), the assembled summary is
				// also logged at info level.
				if (Server.getInstance().getProperties().getPropertyBoolean(JSON.getChars("", 352 / 96), false))
				{
					WMSLoggerFactory.getLogger(Server.class).info(JSON.getChars("", 63 * 57)+captureLicenseKey.replace("", ""));
				}
			}
		}
		catch(java.lang.Exception es)
		{
		}

		return captureLicenseKey;
	}

	/**
	 * A report kept for later sending. Reports created for storage set message and timestamp;
	 * formattedTime, the GMT time text that sendLogEntry sends with a delayed report, is set only
	 * when readDelayedLogs reads an entry back.
	 */
	class DelayedLogLine
	{
		Date timestamp = null;
		java.lang.String formattedTime = null;
		java.lang.String message = null;
	}

	/**
	 * Returns the state file under the server home, or null when the home is unknown; every state
	 * file method then does nothing and returns its empty result.
	 */
	private final java.io.File getStateFile()
	{
		java.io.File stateFile = null;

		java.lang.String serverHome = Bootstrap.getServerHome(2);
		if (serverHome != null)
		{
			java.lang.String stateFileName = serverHome+JSON.getChars("", 8 + 44);
			stateFile = new java.io.File(stateFileName);
		}

		return stateFile;
	}

	/**
	 * Checks that the state file can be both appended to and read back: it writes a marker line
	 * and returns true only if the reread contains that exact line. performLicenseCheck stores an
	 * offline report only when this returns true.
	 */
	private final boolean verifyStateFile()
	{
		boolean vf = false;

		try
		{
			java.io.File stateFile = getStateFile();
			if (stateFile != null)
			{
				// The marker contains a random number from a clock-seeded Random, so a line left
				// by an earlier call is unlikely to give a false match.
				long randomNum = new java.util.Random(System.currentTimeMillis()).nextLong();
				java.lang.String testValue = JSON.getChars("", 20 - 11)+randomNum;
				java.io.BufferedWriter bw = null;
				try
				{
					java.io.FileWriter fw = new java.io.FileWriter(stateFile, true);
					bw = new java.io.BufferedWriter(fw);
					bw.write(testValue+"\n");
				}
				catch (java.lang.Exception e)
				{
				}
				try
				{
					if (bw != null)
					{
						bw.close();
					}
				}
				catch (java.lang.Exception ec)
				{
				}
				
				java.util.List<java.lang.String> logEntries = new ArrayList<java.lang.String>();
				java.io.BufferedReader br = null;
				try
				{
					br = new java.io.BufferedReader(new java.io.FileReader(stateFile));
					java.lang.String line = null;
					while ((line = br.readLine()) != null)
					{
						line = line.trim();
						if (line.length() <= 0)
							continue;
						if (!line.startsWith(""))
							continue;
						logEntries.add(line);
					}
				}
				catch (java.lang.Exception e) 
				{
				}
				try
				{
					if (br != null)
						br.close();
				}
				catch (java.lang.Exception e) 
				{
				}
				
				// Only an exact whole-line match counts. Errors while opening, writing or reading
				// are swallowed and leave the result false, and the marker line stays in the file.
				if (logEntries.contains(testValue))
				{
					vf = true;
				}
			}
		}
		catch(java.lang.Exception e)
		{
		}

		return vf;
	}

	/**
	 * Reads and removes the stored reports. All non-blank lines are collected and the file is
	 * deleted; then, when the admin GUID is known, each line is hex-decoded, RC4-decrypted and
	 * parsed into a DelayedLogLine. Lines that fail any step are dropped, and the result is an
	 * empty list when there is no file or on any error.
	 */
	private final java.util.List<DelayedLogLine> readDelayedLogs()
	{
		java.util.List<DelayedLogLine> delayedLogs = new ArrayList<DelayedLogLine>();

		try
		{
			java.io.File stateFile = getStateFile();
			if (stateFile != null && stateFile.exists())
			{
				java.util.List<java.lang.String> fileLines = new ArrayList<java.lang.String>();
				java.io.BufferedReader br = null;
				try
				{
					br = new java.io.BufferedReader(new java.io.FileReader(stateFile));
					java.lang.String line = null;
					while ((line = br.readLine()) != null)
					{
						line = line.trim();
						if (line.length() <= 0)
							continue;
						if (line.startsWith(""))
							continue;
						fileLines.add(line);
					}
				}
				catch (java.lang.Exception e) 
				{
				}
				try
				{
					if (br != null)
						br.close();
				}
				catch (java.lang.Exception e) 
				{
				}
				try
				{
					// The file is deleted right after reading and before any decryption, so
					// undecodable lines, or all lines when the admin GUID is null, are lost;
					// writeDelayedLogs writes back only what it is given plus what survives here.
					stateFile.delete();
				}
				catch (java.lang.Exception e) 
				{
				}
				
				if (fileLines.size() > 0)
				{
					java.lang.String guid = Server.getInstance().getAdminGUID();
					if (guid != null)
					{
						// The RC4 key is the first 16 bytes of the MD5 digest of the admin GUID
						// joined with a fixed string from getN(169), the same derivation
						// writeDelayedLogs uses; a different admin GUID makes the stored lines
						// unreadable.
						java.lang.String rkey = guid+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169));
						byte[] digest = MD5DigestUtils.generateHashBytes(rkey);
						java.util.Iterator<java.lang.String> itrFileLines = fileLines.iterator();
						java.lang.String fileLine = null;
						while(itrFileLines.hasNext())
						{
							fileLine = itrFileLines.next();
							try
							{
								// A new cipher per line restarts the keystream, matching the
								// writer, which also encrypts each line with a fresh cipher. RC4
								// is a symmetric stream cipher, so encrypt here undoes the
								// writer's encrypt.
								RC4 logCipher = new RC4();
								logCipher.setKey(digest, 0, 16);
								byte[] lineBytes = BufferUtils.decodeHexString(fileLine);
								logCipher.encrypt(lineBytes, 0, lineBytes.length);
								fileLine = new java.lang.String(lineBytes);
							}
							catch (java.lang.Exception e)
							{
							}
							// A line is accepted only if it starts and ends with the writer's
							// fixed markers and splits into at least four fields; field 2 holds
							// the timestamp in milliseconds and field 3 the Base64 message.
							if (fileLine != null && fileLine.startsWith(JSON.getChars("", 57 + 74)) && fileLine.endsWith(JSON.getChars("", 7 * 29)))
							{
								java.lang.String[] line = fileLine.split(JSON.getChars("HhH", 55 * 5));
								if (line.length >= 4)
								{
									long ts = 0;
									// An unparseable timestamp leaves 0, which becomes the epoch
									// instead of dropping the line; invalid Base64 in the message
									// leaves msg null and the line is dropped.
									try{ts = Long.parseLong(line[2]);}
									catch (java.lang.Exception e)
									{
									}
									
									Date dt = null;
									java.lang.String msg = null;
									
									try
									{
										dt = new Date(ts);
										msg = new java.lang.String(Base64.decode(line[3]));
									}
									catch (java.lang.Exception e)
									{
									}
									if (dt != null && msg != null)
									{
										DelayedLogLine dll = new DelayedLogLine();
										java.lang.String fdf = JSON.getChars("", 101 + 57);
										FastDateFormat fdt = FastDateFormat.getInstance(fdf, SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
										dll.timestamp = dt;
										dll.formattedTime = fdt.format(dt)+Base64.lastIndexOf(1140 / 244, "");
										dll.message = msg;
										delayedLogs.add(dll);
									}
								}
							}
						}
					}
				}
			}
		}
		catch(java.lang.Exception e)
		{
		}

		return delayedLogs;
	}

	/**
	 * Merges the given reports with those already stored, keeps the newest ten, and writes them
	 * back one encrypted hex line each. Nothing is written when the state file or admin GUID is
	 * unavailable, and write errors are swallowed.
	 */
	private final void writeDelayedLogs(java.util.List<DelayedLogLine> delayedLogs)
	{
		try
		{
			java.io.File stateFile = getStateFile();
			if (stateFile != null)
			{
				java.lang.String guid = Server.getInstance().getAdminGUID();
				if (guid != null)
				{
					// readDelayedLogs deletes the file, so the merged list written below replaces
					// the old content even though the writer opens the file in append mode. For
					// example, 8 stored entries plus 4 new ones are trimmed to the newest 10.
					java.util.List<DelayedLogLine> allDelayedLogs = readDelayedLogs();
					if (allDelayedLogs != null)
					{
						allDelayedLogs.addAll(delayedLogs);

						// keep only the 10 most recent entries
						while (allDelayedLogs.size() > 10)
							allDelayedLogs.remove(0);

						java.lang.String rkey = guid+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169));
						byte[] digest = MD5DigestUtils.generateHashBytes(rkey);

						java.io.BufferedWriter bw = null;
						try
						{
							java.io.FileWriter fw = new java.io.FileWriter(stateFile, true);
							bw = new java.io.BufferedWriter(fw);
							java.util.Iterator<DelayedLogLine> itrALD = allDelayedLogs.iterator();
							while(itrALD.hasNext())
							{
								DelayedLogLine dlogLine = itrALD.next();
								// Entries missing a message or a timestamp are skipped instead of
								// written.
								if (dlogLine.message == null || dlogLine.timestamp == null)
									continue;
								java.lang.String base64Encoded = Base64.encodeBytes(dlogLine.message.getBytes(), 8);
								// A line is a prefix, the timestamp in milliseconds, the Base64 of
								// the message and a suffix; it is then RC4-encrypted with a fresh
								// cipher and written as hex, the layout readDelayedLogs checks
								// with startsWith, endsWith and split.
								java.lang.String logLine = Base64.lastIndexOf(17 * 59, "")+dlogLine.timestamp.getTime()+""+base64Encoded+Base64.lastIndexOf(19 * 61, "");
								RC4 logCipher = new RC4();
								logCipher.setKey(digest, 0, 16);
								byte[] lineBytes = logLine.getBytes();
								logCipher.encrypt(lineBytes, 0, lineBytes.length);
								logLine = BufferUtils.encodeHexString(lineBytes);
								bw.write(logLine+"\n");
							}
						}
						catch (java.lang.Exception e)
						{
						}
						try
						{
							if (bw != null)
							{
								bw.close();
							}
						}
						catch (java.lang.Exception ec)
						{
						}
					}
				}
			}
		}
		catch(java.lang.Exception e)
		{
		}
	}

	/**
	 * Fourth step: posts one report, encoded by subSes.encodeToStr, as the request body with the
	 * handshake parameters in a header. Returns 0 on a matching status header, 5 on a mismatch, 4
	 * if the request threw and 1 for any other exception.
	 */
	private final int sendLogEntry(java.lang.String url, SubSes subSes, java.lang.StringBuffer caputuredLissense, boolean isDelayed, java.lang.String timeStamp)
	{
		int nRet = 1;
        try
        {
			java.util.Map<java.lang.String, java.lang.String> postBody = new HashMap<java.lang.String, java.lang.String>();
			java.util.Map<java.lang.String, java.lang.String> header = new HashMap<java.lang.String, java.lang.String>();
			java.util.Map<java.lang.String,java.util.List<java.lang.String>> outHeader4 = new HashMap<java.lang.String,java.util.List<java.lang.String>>();

			postBody.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postBody.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));

			header.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(postBody));
			header.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
		
			// The caller's buffer is changed: a delayed or live flag line and, for delayed
			// reports, the original formatted time are appended before the whole text is encoded.
			caputuredLissense.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159))+""+(isDelayed ? Base64.lastIndexOf(-20 - 59, "") : Base64.lastIndexOf(29 * 27, ""))+"\n");
			if (isDelayed)
				caputuredLissense.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160))+""+timeStamp+"\n");
			byte[] payloadBytes = caputuredLissense.toString().getBytes();
			
			byte[] reqBody = null;
			java.lang.String reqStr = subSes.encodeToStr(payloadBytes, 0, payloadBytes.length);
			
        	try
        	{
				reqBody = reqStr.getBytes();
				sendRequest(url, Base64.lastIndexOf(51 * 51, ""), reqBody, header, outHeader4);
        	}
        	catch(Exception se)
        	{
        		return 4;
        	}
        	
        	java.util.Map<java.lang.String,java.lang.String> ses4Headers = subSes.processHeaders(outHeader4);
			if (!ses4Headers.get(JSON.getChars("", 23 - 9)).equals(JSON.getChars("", 941 / 171)))
			{
				nRet = 5;
			}
			else
			{
				nRet = 0;
			}
        }
        catch (Exception e)
        {
		}
		
		return nRet;
	}


	/**
	 * Compares the first lc.length bytes of response with lc masked by k1[(k+11) % k1.length];
	 * with k1.length 3, byte 0 uses k1[2] and byte 1 uses k1[0]. Nothing here catches exceptions,
	 * so a response shorter than lc throws out to cs's caller.
	 */
	private final void verifyChecksum(byte[] response)
	{
		byte[] k0 = ModuleConnect.lc;
		byte[] expectedKey = new byte[k0.length];
		System.arraycopy(k0, 0, expectedKey, 0, k0.length);
		byte[] k1 = ((BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("", 11 * 35))).toByteArray();
		for(int k = 0; k < expectedKey.length; k++)
		{
			expectedKey[k] = (byte)(expectedKey[k] ^ k1[(k+11) % k1.length]);
		}

		for (int k = 0; k < ModuleConnect.lc.length; k++)
		{
			if (response[k] != expectedKey[k])
			{
    			// Each mismatching byte logs the license failure again. Unless the license text
    			// holds the marker from getN(126), the first mismatch exits with code 10.
    			logLicenseFailure();
				java.lang.String licenseKey = (java.lang.String)MediaStreamBase.sinfo.get("");
				java.lang.String decryptedValue = RTMPRequestAdapter.fS(((java.math.BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
				if (decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
		    		WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 15 - 63));
		    		System.exit(10);
				}
			}
		}
	}

	/**
	 * Background recheck started by pg. It runs performLicenseCheck, clears the pending state, and
	 * judges the status: 8 logs a server failure, 4 with no earlier success may be turned into 9
	 * by the timed-license rules, and 7, 8 or 9 end the process with code 10.
	 */
	class MR extends java.lang.Thread
	{
		SubCL owner = null;
		
		public MR(SubCL owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			// The check itself runs outside any lock. The flags are reset before the status is
			// judged, so pg can schedule again even on a path that then exits.
			int status = owner.performLicenseCheck();
			synchronized (owner)
			{
				owner.checkPending = false;
				owner.checkThread = null;
			}

			if (status == 0)
				successCount++;
			
			if (status == 8)
				logServerFailure();
			
			// A timed license is marked by the text from getN(237), and its two characters at
			// offsets 10 and 11 after the marker give the allowed hours. Without that marker,
			// status 4 is not a failure here; with it, zero or unparseable hours, or any of the
			// elapsed times exceeding the limit, are a failure.
			if (status == 4 && successCount <= 0)
			{
				boolean isFailure = false;
				try
				{
					java.lang.String licenseKey = (java.lang.String)MediaStreamBase.sinfo.get("");
					java.lang.String decryptedValue = RTMPRequestAdapter.fS(((java.math.BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
					if (decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237))) >= 0)
					{
						int licenseOffset = 0;
						licenseOffset = decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237)));
						
						java.lang.String durationStr = decryptedValue.substring(licenseOffset+10, licenseOffset+12);
			    		int duration = 0;
			    		try{duration = Integer.parseInt(durationStr);} catch(Exception e){duration = 0;}
			    		if (duration > 0)
			    		{
			    			// duration has at most two digits, so duration*3,600,000 fits in int
			    			// before widening: 99 gives 356,400,000. With 08, tms is 28,800,000,
			    			// and JVM uptime, time since JVM start or time since trialStartTime
			    			// above that marks expiry.
			    			long tms = duration * 60 * 60 * 1000;
			    			long jvmUptime = ManagementFactory.getRuntimeMXBean().getUptime();
			    			long jvmStartTime = ManagementFactory.getRuntimeMXBean().getStartTime();
			    			long nowTime = System.currentTimeMillis();
			    			if (trialStartTime < 0)
			    				trialStartTime = nowTime;
			    			
			    			if (jvmUptime > tms || (nowTime-jvmStartTime) > tms || (nowTime-trialStartTime) > tms)
			    				isFailure = true;
			    		}
			    		else
			    		{
			    			isFailure = true;
			    		}
					}
				}
				catch (java.lang.Exception e)
				{
					// Any exception here also counts as expiry, including a marker too close to
					// the end of the text for the two-character substring.
					isFailure = true;
				}

				if (isFailure)
				{
					logExpiredFailure(); 
					status = 9;
				}
			}
			
			// Other statuses leave the process running; since pg set lastCheckTime when it started
			// this thread, the next check comes one interval after this one began.
			if (status == 7 || status == 8 || status == 9)
    		{
	    		WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 94 + 118));
	    		System.exit(10);
    		}
		}
	}

	/**
	 * The running MR thread, set by pg and cleared by the thread itself; both writes happen under
	 * this object's lock.
	 */
	private MR checkThread = null;

	/**
	 * Cheap scheduling call that starts a background check when one is due: a success has been
	 * recorded, no check is pending, the interval is positive and has elapsed. With lastCheckTime
	 * T and the default interval, a call at T+3,599,999 does nothing and one at T+3,600,000 starts
	 * MR. lastCheckTime is set when the thread starts, so intervals run from check start.
	 */
	public void pg()
	{
		try
		{
			long nowTime = System.currentTimeMillis();
			synchronized (this)
			{
				if (lastCheckTime != -1 && !checkPending && checkIntervalMs > 0 && (nowTime - lastCheckTime) >= checkIntervalMs)
				{
					lastCheckTime = nowTime;
					checkPending = true;
					this.checkThread = new MR(this);
					this.checkThread.setDaemon(true);
					this.checkThread.start();
				}
			}
		}
		catch(java.lang.Exception e)
		{
		}
	}

	/**
	 * Builds an error message from the text lines getN(67) to getN(76), skipping blank ones,
	 * printing each to standard output and joining them with single spaces. The message starts
	 * with errorID, or with prefix when one is given, and its trailing space is removed before it
	 * is logged as an error.
	 */
	private final void logErrorMessage(int errorID, java.lang.String prefix)
	{
		java.lang.String vf = "";
		for(int lc = 67; lc <= 76; lc++)
		{
			java.lang.String line = RTMPRequestAdapter.fN(ModuleConnect.getN(lc));
			if (line.trim().equals(""))
				continue;
			System.out.println(line);
			if (!line.endsWith(" "))
				line += " ";
			vf += line;
		}
		
		java.lang.String message = null;
		if (prefix == null)
			message = ""+errorID+JSON.getChars("", 17 * 47)+(vf);
		else
			message = ""+prefix+Base64.lastIndexOf(830 / 156, "")+(vf);

		if (message.endsWith(" "))
			message = message.substring(0, message.length() - 1);

		WMSLoggerFactory.getLogger(null).error(message);
	}

	/**
	 * Same pattern as logErrorMessage over lines getN(86) to getN(94), without any prefix; used
	 * for rejected serials (statuses 3 and 7) and for checksum mismatches.
	 */
	private final void logLicenseFailure()
	{
		java.lang.String vf = "";
		for(int lc = 86; lc <= 94; lc++)
		{
			java.lang.String line = RTMPRequestAdapter.fN(ModuleConnect.getN(lc));
			if (line.trim().equals(""))
				continue;
			System.out.println(line);
			if (!line.endsWith(" "))
				line += " ";
			vf += line;
		}

		java.lang.String message = vf;
		if (message.endsWith(" "))
			message = message.substring(0, message.length() - 1);

		WMSLoggerFactory.getLogger(null).error(message);
	}

	/**
	 * Same pattern over lines getN(200) to getN(207); used for status 8, which comes from the USB
	 * key path.
	 */
	private final void logServerFailure()
	{
		java.lang.String vf = "";
		for(int lc = 200; lc <= 207; lc++)
		{
			java.lang.String line = RTMPRequestAdapter.fN(ModuleConnect.getN(lc));
			if (line.trim().equals(""))
				continue;
			System.out.println(line);
			if (!line.endsWith(" "))
				line += " ";
			vf += line;
		}

		java.lang.String message = vf;
		if (message.endsWith(" "))
			message = message.substring(0, message.length() - 1);

		WMSLoggerFactory.getLogger(null).error(message);
	}

	/**
	 * Same pattern over lines getN(238) to getN(245); MR logs it when a timed license counts as
	 * expired.
	 */
	private final void logExpiredFailure()
	{
		java.lang.String vf = "";
		for(int lc = 238; lc <= 245; lc++)
		{
			java.lang.String line = RTMPRequestAdapter.fN(ModuleConnect.getN(lc));
			if (line.trim().equals(""))
				continue;
			System.out.println(line);
			if (!line.endsWith(" "))
				line += " ";
			vf += line;
		}

		java.lang.String message = vf;
		if (message.endsWith(" "))
			message = message.substring(0, message.length() - 1);

		WMSLoggerFactory.getLogger(null).error(message);
	}

	/**
	 * Same pattern over lines getN(77) to getN(85); cs logs it for failure statuses without their
	 * own message.
	 */
	private final void logDefaultFailure()
	{
		java.lang.String vf = "";
		for(int lc = 77; lc <= 85; lc++)
		{
			java.lang.String line = RTMPRequestAdapter.fN(ModuleConnect.getN(lc));
			if (line.trim().equals(""))
				continue;
			System.out.println(line);
			if (!line.endsWith(" "))
				line += " ";
			vf += line;
		}

		java.lang.String message = vf;
		if (message.endsWith(" "))
			message = message.substring(0, message.length() - 1);

		WMSLoggerFactory.getLogger(null).error(message);
	}
	
	/**
	 * Verifies the response, gathers identity data and runs a check, then adjusts the status from
	 * license markers, sets the recheck interval and either hands the unmasked response to command
	 * lists or logs the failure. The response array is modified in place on success. A failure
	 * here never exits by itself and leaves lastCheckTime at -1 on a first call, so pg schedules
	 * no recheck.
	 */
	public void cs(byte[] response)
	{
		// verify the checksum
		verifyChecksum(response);
		
		// take the monitoring properties
		collectSystemInfo();
		
		// collectSystemInfo must run first, because performLicenseCheck copies its fields into
		// each session it creates.
		int validationStatus = performLicenseCheck();
		if (validationStatus == 0)
			successCount++;
		
		if (validationStatus != 0)
		{
			try
			{
		    	// A failure other than 3 or 7 is accepted as 0 when the license text contains the
		    	// marker from getN(126), the same marker that prevents exits elsewhere in this
		    	// class.
		    	if (validationStatus != 3 && validationStatus != 7)
		    	{
					if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), (java.lang.String)MediaStreamBase.sinfo.get("")).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
		    		{
		    			validationStatus = 0;
		    		}
		    	}
			}
			catch(java.lang.Exception e)
			{
			}
			try
			{
		    	// Status 4 is also accepted when the license is timed with a positive two-digit
		    	// hour value; unlike MR, cs does not compare elapsed times here.
		    	if (validationStatus == 4)
		    	{
		    		java.lang.String licenseKey = (java.lang.String)MediaStreamBase.sinfo.get("");
		    		java.lang.String decryptedValue = RTMPRequestAdapter.fS(((java.math.BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
		    		if (decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237))) >= 0)
					{
						int licenseOffset = 0;
						licenseOffset = decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237)));
			    		java.lang.String durationStr = decryptedValue.substring(licenseOffset+10, licenseOffset+12);
			    		int duration = 0;
			    		try{duration = Integer.parseInt(durationStr);} catch(Exception e){duration = 0;}
			    		if (duration > 0)
			    			validationStatus = 0;
					}
		    	}
			}
			catch(java.lang.Exception e)
			{
			}
		}

		try
		{
			java.lang.String licenseKey = (java.lang.String)MediaStreamBase.sinfo.get("");
			java.lang.String decryptedValue = RTMPRequestAdapter.fS(((java.math.BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
			// The interval is read on every call, whatever the status: two characters at offsets 8
			// and 9 after the getN(128) marker, in hours, with unparseable text giving 1 hour. A
			// value of 00 sets 0 and stops pg from ever scheduling.
			if (decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int licenseOffset = 0;
				licenseOffset = decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
	    		java.lang.String durationStr = decryptedValue.substring(licenseOffset+8, licenseOffset+10);
	    		int duration = 1;
	    		try{duration = Integer.parseInt(durationStr);} catch(Exception e){duration = 1;}
	    		checkIntervalMs = duration * 60 * 60 * 1000;
			}
		}
		catch(java.lang.Exception e)
		{
		}
		
		if (validationStatus == 0)
		{
			// unmask the response before handing it to the registered command lists
			byte[] k0 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(87 + 38, ""))).toByteArray();
			// Byte k is masked with k0[(k+8) % k0.length], so with k0.length 5, byte 0 uses k0[3]
			// and byte 2 uses k0[0].
			for(int k = 0; k < response.length; k++)
			{
				response[k] = (byte)(response[k] ^ k0[(k+8) % k0.length]);
			}

			java.util.Map commands = (java.util.Map)MediaStreamBase.sinfo.get(Base64.lastIndexOf(123 - 39, ""));
			if (commands != null)
			{
				java.util.Iterator<java.lang.String> itrCommands = commands.keySet().iterator();
				while(itrCommands.hasNext())
				{
					java.lang.String command = itrCommands.next();
					if (command.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						// Each matching list receives a copy of the unmasked bytes followed by
						// this instance, added inside the list's own lock so the two items stay
						// adjacent for readers that lock the list too.
						java.util.List commandData = (java.util.List)commands.get(command);
						byte[] p = new byte[response.length]; 
						System.arraycopy(response, 0, p, 0, response.length);
						synchronized(commandData)
						{
							commandData.add(p);
							commandData.add(this);
						}
					}
				}
			}
			synchronized(this)
			{
				// Recording the time here is what makes pg start scheduling rechecks; only a
				// successful cs call does it.
				lastCheckTime = System.currentTimeMillis();
			}
		}
		else
		{
			// Only logging happens here; the process keeps running after a failed first check.
			switch (validationStatus)
			{
				case 3:
				case 7:
					logLicenseFailure();
				break;
				case 8:
					logServerFailure();
				break;
				default:
					logDefaultFailure();
				break;
			}
		}
	}

	/**
	 * Fills the version, MAC list and serial fields and refreshes both GUIDs. MAC addresses come
	 * from calling a method, looked up by name through reflection, on each network interface.
	 * Non-zero results become uppercase hex, are sorted and de-duplicated, and are joined; a fixed
	 * fallback is used when none is found. Errors either skip one interface or, for the whole
	 * enumeration, log code 6 and may exit.
	 */
	private final void collectSystemInfo()
	{
    	java.lang.String version = MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.lastIndexOf(13 * 31, "")+ReleaseInfo.getBuildNumber();
    	java.lang.String macAddress = null;
    	java.lang.String serialNumber = (java.lang.String)MediaStreamBase.sinfo.get(JSON.getChars("", 55 * 37));

    	try
    	{
			// getNetworkInterfaces returns null when the host has no interfaces; the loop then
			// throws and takes the outer error path, which leaves macAddress null.
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			SortedSet<java.lang.String> macList = new TreeSet<java.lang.String>();

			NetworkInterface iface = null;
			while(interfaces.hasMoreElements())
			{
				// verify the network interface data
				try
				{
					iface = interfaces.nextElement();
					if	(iface == null)
					{
						logErrorMessage(1, null);
						java.lang.String licenseKey = (java.lang.String)MediaStreamBase.sinfo.get("");
						java.lang.String decryptedValue = RTMPRequestAdapter.fS(((java.math.BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
						if (decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(24 + 12, ""));
							System.exit(10);
						}
					}
								
					// The null checks log and may exit. If the process continues, the next call
					// throws and the per-interface catch skips that interface.
					Class<? extends NetworkInterface> ifaceClass = iface.getClass();
					if (ifaceClass == null)
					{
						logErrorMessage(2, null);
						java.lang.String licenseKey = (java.lang.String)MediaStreamBase.sinfo.get("");
						java.lang.String decryptedValue = RTMPRequestAdapter.fS(((java.math.BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
						if (decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(45 * 3, ""));
							System.exit(10);
						}
					}
					
					// The method is invoked with no arguments; a null result skips the interface,
					// and any reflection error is swallowed by the per-interface catch.
					java.lang.reflect.Method ifaceMethod = ifaceClass.getMethod(Base64.lastIndexOf(90 - 54, ""));
					if (ifaceMethod == null)
					{
						logErrorMessage(3, null);
						java.lang.String licenseKey = (java.lang.String)MediaStreamBase.sinfo.get("");
						java.lang.String decryptedValue = RTMPRequestAdapter.fS(((java.math.BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
						if (decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(50 - -32, ""));
							System.exit(10);
						}
					}
					
					byte[] macBytes = (byte[])ifaceMethod.invoke(iface);
			    	if (macBytes == null)
			    		continue;
			    	
			    	java.lang.String macStr = null;
			    	boolean isBlankMAC = true;
			    	for(int b = 0; b < macBytes.length; b++)
				    {
			    		// A MAC counts as blank only if every byte is zero; for example, bytes 00
			    		// 00 00 00 00 01 are kept.
			    		int lx = macBytes[b] & 0xff;
			    		if (lx > 0)
			    			isBlankMAC = false;

			    		java.lang.String strHex = Integer.toHexString(lx).toUpperCase();
				        if (strHex.length() < 2)
				        	strHex = ""+strHex;
				        macStr = b>0 ? macStr+""+strHex : ""+strHex;
				    }
				    if (!isBlankMAC)
				    {
				        // The TreeSet sorts and removes duplicates, so the joined list does not
				        // depend on enumeration order: interfaces reported as B, A, B give A then
				        // B.
				        macList.add(macStr);
				    }
				}
				catch(java.lang.Exception ie)
				{
				}
			}
			
			java.util.Iterator<java.lang.String> itrMacList = macList.iterator();
			while (itrMacList.hasNext())
			{
				String strMAC2 = itrMacList.next();
				if (macAddress == null)
					macAddress = "";
				else
					macAddress += "";
				macAddress += strMAC2;
			}
			
			if (macAddress == null)
			{
				macAddress = Base64.lastIndexOf(42 + 23, "");
			}
    	}
    	catch(java.lang.Exception es)
    	{
			logErrorMessage(6, null);
			java.lang.String licenseKey = (java.lang.String)MediaStreamBase.sinfo.get("");
			java.lang.String decryptedValue = RTMPRequestAdapter.fS(((java.math.BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
			if (decryptedValue.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 122 - 14));
				System.exit(10);
			}
    	}

    	// update the properties for generating the report
		this.wowzaVersion = version;
    	// The fields are replaced on every call, even after an enumeration error, so a failed call
    	// overwrites an earlier MAC list with null or the fallback.
    	this.macAddress = macAddress;
		this.serialNumber = serialNumber;
		
		this.serverGuid = Server.getInstance().getServerGUID();
		this.sessionGuid = Server.getInstance().getSessionGUID();
	}
	
	/**
	 * Returns a status from the USB key path when the license data holds the entry named by
	 * getN(178), and otherwise from the license hosts. In the USB path, 1 becomes 8 and the
	 * network is never contacted. In the network path each host is tried until one returns 0, 3 or
	 * 7; when every host fails before serial validation and the state file works, a report is
	 * stored for later. An exception from the host loop or the checkHost time-window check is not
	 * caught here.
	 */
	private final int performLicenseCheck()
	{
		int status = 1;

		try
		{
			java.util.Map<java.lang.String, java.util.List<java.lang.Object>> liceneseData = null;
    		
			// A map from license entry names to value lists; only the entry named by getN(178) is
			// used, and the loop ends after handling it.
			liceneseData = (java.util.Map<java.lang.String, java.util.List<java.lang.Object>>)MediaStreamBase.sinfo.get(JSON.getChars("", 51 * 59));
			if (liceneseData != null)
			{
				java.util.Iterator<java.lang.String> itrLN = liceneseData.keySet().iterator();
				while(itrLN.hasNext())
				{
					java.lang.String lk = itrLN.next();
					if (!lk.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
						continue;
					
					java.util.List<java.lang.Object> ul1 = liceneseData.get(RTMPRequestAdapter.fN(ModuleConnect.getN(178)));

					class LocalUSBKey
					{
						java.lang.String serialHex = null;
						java.lang.String keyHex = null;

						byte[] serialBytes = null;
						byte[] keyBytes = null;
						int serialValue = 0;
					}

					// At most ten keys are read; the loop also stops when fewer than three list
					// items remain or the next item is not the marker.
					LocalUSBKey[] usbKeys = new LocalUSBKey[10];
					int keySize = 0;
					int u = 0;
					// read the (marker, serial, key) triples up to the first entry without the marker
					while ((u+3) <= ul1.size() && "".equals(ul1.get(u + 0)))
					{
						LocalUSBKey usbKey = new LocalUSBKey();
						usbKey.serialHex = (java.lang.String)ul1.get(u + 1);
						usbKey.keyHex = (java.lang.String)ul1.get(u + 2);
						usbKey.serialBytes = "".equals(usbKey.serialHex) ? null : BufferUtils.decodeHexString(usbKey.serialHex);
						usbKey.keyBytes = BufferUtils.decodeHexString(usbKey.keyHex);
						if (!"".equals(usbKey.serialHex))
							usbKey.serialValue = BufferUtils.byteArrayToInt(usbKey.serialBytes);
						
						usbKeys[keySize++] = usbKey;
						
						if (keySize >= usbKeys.length)
							break;

						u += 3;
					}
					
					if (keySize > 0)
					{
						for(int k = 0; k < keySize; k++)
						{
							LocalUSBKey usbKey = usbKeys[k];
							Method instance = null;
							Method setHome = null;
							Method init = null;
							Method destroy = null;
							Method execFuncOnKey_v2 = null;
							Method execFuncOnKey = null;
							Method writeKeyData = null;
							Method readKeyData = null;
							Method buildAuth = null;
							Method getNextSerial = null;
							Method writeKeySerial = null;
							boolean readOK = false;
							Object abstractKey = null;
							
							short[] convertedKey = new short[1];
							Random rand = new SecureRandom();

							checkKey:
							{
								// attempt to initialize the USB access class
								try
								{
									// The access class name depends on the native OS name.
									// Creating it and looking up all eleven methods happen in one
									// try, so any failure logs a warning and leaves the remaining
									// lookups unset.
									java.lang.String className = Bootstrap.getNativeOS().startsWith(Base64.lastIndexOf(5 * 47, "")) ? RTMPRequestAdapter.fN(ModuleConnect.getN(183)) : RTMPRequestAdapter.fN(ModuleConnect.getN(228));
									java.lang.Class<?> clazz = java.lang.Class.forName(className);
									if (clazz == null)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(209)));
										break checkKey;
									}
									abstractKey = clazz.newInstance();
									
									Class<?>[] methodParams = { String.class };
									instance = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(184)), methodParams);
									Class<?>[] methodParams2 = { String.class };
									setHome = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(185)), methodParams2);
									Class<?>[] methodParams3 = { String.class };
									init = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(186)), methodParams3);
									destroy = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(187)));
									Class<?>[] methodParams4 = { short[].class, int[].class };
									execFuncOnKey_v2 = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(188)), methodParams4);
									Class<?>[] methodParams5 = { short[].class, int[].class, int[].class };
									execFuncOnKey = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(189)), methodParams5);
									Class<?>[] methodParams6 = { short[].class, int[].class, int[].class }; 
									writeKeyData = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(190)), methodParams6);
									Class<?>[] methodParams7 = { short[].class, short[].class, short[].class }; 
									readKeyData = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(191)), methodParams7);
									Class<?>[] methodParams8 = { short[].class };
									buildAuth = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(192)), methodParams8);
									Class<?>[] methodParams9 = { short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class };
									getNextSerial = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(194)), methodParams9);
									Class<?>[] methodParams10 = { short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class };
									writeKeySerial = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(195)), methodParams10);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(210))+e.toString());
								}
								
								if (abstractKey == null)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(211)));
								}
								else if (instance != null && setHome != null && init != null && destroy != null && execFuncOnKey_v2 != null && execFuncOnKey != null && writeKeyData != null && readKeyData != null && buildAuth != null && getNextSerial != null && writeKeySerial != null)
								{
									// The first three calls run in a fixed order: the instance
									// method with OS and architecture, then the server home, then
									// a fixed init string. Any exception logs which call failed
									// and leaves the checkKey block for this key.
									try
									{
										java.lang.Object[] methodArgs = { Bootstrap.getNativeOS()+Bootstrap.getNativeArchitecture() };
										instance.invoke(abstractKey, methodArgs);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(184))+JSON.getChars("", 52 + 45)+e.toString());
										break checkKey;
									}

									try
									{
										java.lang.Object[] methodArgs = { Bootstrap.getServerHome(1) };
										setHome.invoke(abstractKey, methodArgs);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(185))+JSON.getChars("", 400 / 124)+e.toString());
										break checkKey;
									}

									try
									{
										java.lang.Object[] methodArgs = { RTMPRequestAdapter.fN(ModuleConnect.getN(199)) };
										init.invoke(abstractKey, methodArgs);
									}
									catch(Exception e) 
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(186))+JSON.getChars("", 85 + 56)+e.toString());
										break checkKey;
									}

									// The method held in destroy returns the status that decides
									// whether the key is used. 0 continues; a null result becomes
									// -1, and -1 and 1 to 4 each log their own warning. Any other
									// nonzero code is silent, and every nonzero code stops the
									// check of this key.
									int keyStatus;
									try
									{
										Object methodResponse = destroy.invoke(abstractKey);
										keyStatus = methodResponse == null ? -1 : ((Integer)methodResponse).intValue();
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(187))+JSON.getChars("", 27 - 53)+e.toString());
										break checkKey;
									}

									if (keyStatus != 0)
									{
										switch (keyStatus)
										{
											case -1:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(218)));
											break;
											case 1:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(214)));
											break;
											case 2:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(215)));
											break;
											case 3:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(216)));
											break;
											case 4:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(217)));
											break;
											default:
											break;
										}
									}
									else
									{
										// slots and keyInfo are one- and two-element
										// out-parameters that the native calls fill; slots[0] then
										// holds the key's serial. A and B pass fixed values into
										// readKeyData.
										int slots[] = new int[1];
										int keyInfo[] = new int[2];
										short[] A = new short[1];
										short[] B = new short[1];
										A[0] = 17415;
										B[0] = -4036;
										// Three hex strings give the two salts and the base table.
										// The table needs at least 1024 bytes, since a round-0
										// index of up to 127 reads 8 bytes starting at index times
										// 8 (127*8+8 = 1024).
										byte[] serialSalt = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(180)));
										byte[] keySalt = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(181)));
										byte[] baseTable = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(182)));

										long funcRet = 0;
										java.lang.Object[] methodArgs = null;
										try
										{
											methodArgs =  new Object[2];
											methodArgs[0] = convertedKey;
											methodArgs[1] = slots;
											Object methodResponse = execFuncOnKey_v2.invoke(abstractKey, methodArgs);
											funcRet = methodResponse == null ? -1 : ((Integer)methodResponse).intValue();
										}
										catch(Exception e) 
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(188))+Base64.lastIndexOf(45 * 29, "")+e.toString());
											break checkKey;
										}
										
										if(funcRet != 0)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(219)));
										}
										else
										{
											try
											{
												methodArgs =  new Object[3];
												methodArgs[0] = convertedKey;
												methodArgs[1] = slots;
												methodArgs[2] = keyInfo;
												Object methodResponse = execFuncOnKey.invoke(abstractKey, methodArgs);
												funcRet = methodResponse == null ? -1 : ((Integer)methodResponse).intValue();
											}
											catch(Exception e) 
											{
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(189))+JSON.getChars("", 368 / 92)+e.toString());
												break checkKey;
											}

											if(funcRet != 0)
											{
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(220)));
											}
											else
											{
												// When the license names a serial and the key
												// reports a different one, writeKeyData is invoked
												// with the same buffers before the comparison below;
												// an exception here ends only that attempt, not the
												// key check.
												if (usbKey.serialValue > 0 && usbKey.serialValue != slots[0])
												{
													int cnt = 0;
													do
													{
														try
														{
															methodArgs =  new Object[3];
															methodArgs[0] = convertedKey;
															methodArgs[1] = slots;
															methodArgs[2] = keyInfo;
															Object methodResponse = writeKeyData.invoke(abstractKey, methodArgs);
															funcRet = methodResponse == null ? -1 : ((Integer)methodResponse).intValue();
														}
														catch(Exception e) 
														{
															WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(190))+JSON.getChars("", 1159 / 184)+e.toString());
															break;
														}
													} while(usbKey.serialValue != slots[0] && funcRet == 0 && ++cnt <= 0);
												}

												// a key that does not match is only reported on the last candidate
												if (usbKey.serialValue <= 0 || usbKey.serialValue == slots[0] || k >= keySize - 1)
												{
													// Reached on the last candidate with a mismatching
													// serial: logs both serials in hex and does not read
													// the key.
													if(usbKey.serialValue > 0 && slots[0] != usbKey.serialValue)
													{
														WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(222))+Integer.toHexString(slots[0])+Base64.lastIndexOf(536 / 155, "")+Integer.toHexString(usbKey.serialValue));
													}
													else
													{
														// The serial is stored big-endian: slots[0] =
														// 0x12345678 gives bytes 12 34 56 78, which are then
														// hashed with the serial salt.
														usbKey.serialBytes = new byte[4];
														usbKey.serialBytes[0] = (byte)((slots[0] >> 24) & 0xff);
														usbKey.serialBytes[1] = (byte)((slots[0] >> 16) & 0xff);
														usbKey.serialBytes[2] = (byte)((slots[0] >> 8) & 0xff);
														usbKey.serialBytes[3] = (byte)(slots[0] & 0xff);
														usbKey.serialValue = slots[0];
														
														try
														{
															methodArgs =  new Object[3];
															methodArgs[0] = convertedKey;
															methodArgs[1] = A;
															methodArgs[2] = B;
															Object methodResponse = readKeyData.invoke(abstractKey, methodArgs);
															funcRet = methodResponse == null ? -1 : ((Integer)methodResponse).intValue();
														}
														catch(Exception e) 
														{
															WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(191))+Base64.lastIndexOf(12 - -50, "")+e.toString());
															break checkKey;
														}
														
														if(funcRet != 0)
														{
															WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(223))+funcRet);
														}
														else
														{
															readOK = true;
															
															byte[] key1 = null;
															byte[] key2 = null;
															
															try
															{
																// key1 is the digest of the serial bytes plus the
																// serial salt, and key2 the digest of the key bytes
																// plus the key salt; each must be at least 16 bytes,
																// since eight two-byte words are read from each.
																MessageDigest imageDigest = MessageDigest.getInstance(JSON.getChars("", 51 * 19));
																imageDigest.reset();
																imageDigest.update(usbKey.serialBytes, 0, usbKey.serialBytes.length);
																imageDigest.update(serialSalt, 0, serialSalt.length);
																key1 = imageDigest.digest();

																imageDigest.reset();
																imageDigest.update(usbKey.keyBytes, 0, usbKey.keyBytes.length);
																imageDigest.update(keySalt, 0, keySalt.length);
																key2 = imageDigest.digest();
															}
															catch(java.lang.Exception e)
															{
															}

															if(key1 != null && key2 != null)
															{
																// transformedInput holds sixteen 16-bit words: 0 to
																// 7 from key1 at byte offsets 0, 2, ..., 14, and 8
																// to 15 from key2.
																int[] transformedInput = new int[16];
																int transfromPtr = 0;
																for(int z = 0; z < 8;z++)
																{
																	transformedInput[transfromPtr] = BufferUtils.byteArrayToInt(key1, z << 1, 2);
																	transfromPtr++;
																}
																for(int z = 0; z < 8;z++)
																{
																	transformedInput[transfromPtr] = BufferUtils.byteArrayToInt(key2, z << 1, 2);
																	transfromPtr++;
																}

																int[] transformBuf = new int[8];
																int[] nextSerial = new int[1];
																int[] nextAvailSlot = new int[1];
																short[] hash1 = new short[1];
																short[] hash2 = new short[1];
																short[] hash3 = new short[1];
																short[] hash4 = new short[1];
																// three challenge rounds: one from the base table, two from the derived key words
																for (int i = 0; i < 3; i++)
																{
																	// nextInt(65535) returns 0 to 65534, so each
																	// challenge fits in 16 bits and survives the short
																	// casts below.
																	int challenge1 = rand.nextInt(65535);
																	int challenge2 = rand.nextInt(65535);
																	int challenge3 = rand.nextInt(65535);
																	int challenge4 = rand.nextInt(65535);
																	int base1 = 0;
																	int base3 = 0;
																	int base5 = 0;
																	int base7 = 0;

																	int transformMode = 3;
																	int randRange = 0;
																	// Round 0 uses four table words at a random index
																	// from 0 to 127 with the native method in
																	// getNextSerial. Rounds 1 and 2 use four consecutive
																	// derived words starting at 0 to 4 or at 8 to 12
																	// with the method in writeKeySerial. For example, a
																	// start of 4 uses words 4 to 7, and 12 uses words 12
																	// to 15, so no index goes past 15.
																	switch (i)
																	{
																	case 0:
																		transformMode = 2;
																		randRange = rand.nextInt(128);
																		base1 = BufferUtils.byteArrayToInt(baseTable, (randRange << 3)+0, 2);
																		base3 = BufferUtils.byteArrayToInt(baseTable, (randRange << 3)+2, 2);
																		base5 = BufferUtils.byteArrayToInt(baseTable, (randRange << 3)+4, 2);
																		base7 = BufferUtils.byteArrayToInt(baseTable, (randRange << 3)+6, 2);
																	break;
																	case 1:
																		transformMode = 3;
																		randRange = 0+rand.nextInt(5);
																		base1 = transformedInput[randRange+0];
																		base3 = transformedInput[randRange+1];
																		base5 = transformedInput[randRange+2];
																		base7 = transformedInput[randRange+3];
																	break;
																	case 2:
																		transformMode = 3;
																		randRange = 8+rand.nextInt(5);
																		base1 = transformedInput[randRange+0];
																		base3 = transformedInput[randRange+1];
																		base5 = transformedInput[randRange+2];
																		base7 = transformedInput[randRange+3];
																	break;
																	default:
																	break;
																	}

																	transformBuf[0] = challenge1;
																	transformBuf[1] = challenge2;
																	transformBuf[2] = challenge3;
																	transformBuf[3] = challenge4;
																	transformBuf[4] = base1;
																	transformBuf[5] = base3;
																	transformBuf[6] = base5;
																	transformBuf[7] = base7;

																	nextSerial[0] = 0;
																	// The chosen index is also passed to the native call
																	// through nextAvailSlot, so both sides know which
																	// base words this round uses.
																	nextAvailSlot[0] = randRange;

																	// The hash arrays start as the challenges and are
																	// passed to the native call, so the comparison below
																	// is against whatever values it wrote back.
																	hash1[0] = (short)challenge1;
																	hash2[0] = (short)challenge2;
																	hash3[0] = (short)challenge3;
																	hash4[0] = (short)challenge4;

																	try
																	{
																		methodArgs =  new Object[7];
																		methodArgs[0] = convertedKey;
																		methodArgs[1] = nextSerial;
																		methodArgs[2] = nextAvailSlot;
																		methodArgs[3] = hash1;
																		methodArgs[4] = hash2;
																		methodArgs[5] = hash3;
																		methodArgs[6] = hash4;
																		Object methodResponse = null;
																		switch(transformMode)
																		{
																			case 2:
																				methodResponse = getNextSerial.invoke(abstractKey, methodArgs);
																			break;
																			case 3:
																				methodResponse = writeKeySerial.invoke(abstractKey, methodArgs);
																			break;
																			default:
																			break;
																		}
																		funcRet = methodResponse == null ? -1 : ((Integer)methodResponse).intValue();
																	}
																	catch(Exception e)
																	{
																		WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(194))+Base64.lastIndexOf(1468 / 242, "")+e.toString());
																		break;
																	}
																	
																	if(funcRet != 0)
																	{
																		WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(225))+funcRet);
																		break;
																	}

																	// The local computation starts from the first 16 key
																	// bytes, so keyBytes must hold at least 16 bytes.
																	// Over 64 steps each of the 16 bytes is XORed with
																	// key2 four times, so a byte alternates between two
																	// values: its key-byte value XORed with key2, then
																	// its original value.
																	byte[] pt = new byte[16];
																	System.arraycopy(usbKey.keyBytes, 0, pt, 0, pt.length);
																	
																	for (int z = 0; z < 64; z++)
																	{
																		int si = z % 16;

																		pt[si] = (byte)(pt[si] ^ key2[si]);
																		byte c = pt[si];

																		int a,b;

																		// Each step decodes the current byte as target word
																		// b (bits 0 and 1), operation a (bits 2 and 3) and
																		// source word (bits 5 to 7, range 0 to 7), keeping
																		// results to 16 bits. For example, 0x61 gives b = 1,
																		// a = 0 and source 3, so word 1 becomes (word 1 +
																		// word 3) & 0xffff.
																		b = c & 3;
																		a = (c >> 2) & 3;
																		c = (byte)((c >> 5) & 7);

																		switch(a)
																		{
																			case 0:
																				transformBuf[b] = (transformBuf[b] + transformBuf[c]) & 0xffff;
																			break;
																			case 1:
																				transformBuf[b] = (transformBuf[b] - transformBuf[c]) & 0xffff;
																			break;
																			case 2:
																				transformBuf[b] = (transformBuf[b] * transformBuf[c]) & 0xffff;
																			break;
																			case 3:
																				transformBuf[b] = (transformBuf[b] ^ transformBuf[c]) & 0xffff;
																			break;
																			default:
																			break;
																		}
																	}

																	// Only the first four words are compared with the
																	// four values from the native call; the four base
																	// words act as inputs only.
																	if ((transformBuf[0] & 0xffff) != (hash1[0] & 0xffff) || (transformBuf[1] & 0xffff) != (hash2[0] & 0xffff) || (transformBuf[2] & 0xffff) != (hash3[0] & 0xffff) || (transformBuf[3] & 0xffff) != (hash4[0] & 0xffff))
																	{
																		WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(226))+""+i+JSON.getChars("", 37 * 59)+(transformBuf[0] & 0xffff)+""+(hash1[0] & 0xffff)+" "+(transformBuf[1] & 0xffff)+""+(hash2[0] & 0xffff)+" "+(transformBuf[2] & 0xffff)+""+(hash3[0] & 0xffff)+" "+(transformBuf[3] & 0xffff)+""+(hash4[0] & 0xffff));
																		break;
																	}
																}
																status = 0;
															}
															else
															{
																WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(224)));
															}
														}
													}
												}
											}
										}
									}
								}
								else
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(212)));
								}
							}

							// Runs after the checkKey block whenever readKeyData succeeded, even
							// if a later challenge round ended early; an exception is only logged.
							if(readOK)
							{
								try
								{
									java.lang.Object[] methodArgs = new Object[1];
									methodArgs[0] = convertedKey;
									buildAuth.invoke(abstractKey, methodArgs);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(192))+JSON.getChars("", 45 * 25)+e.toString());
								}
							}

							// The first key that yields 0 ends the loop over candidates.
							if (status == 0)
								break;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(208)));
					}

					// Within the USB path, a check that never reached 0 reports 8, which MR treats
					// as fatal and cs logs through logServerFailure, unless cs's getN(126) marker
					// rule turns it into 0.
					if (status == 1)
					{
						status = 8;
					}

					break;
				}
			}
		}
		catch(java.lang.Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(227))+e.toString());
		}
		
		try
		{
			java.util.Map<java.lang.String, java.util.List<java.lang.Object>> liceneseData = null;
			// When the map under this key holds the getN(178) entry, the status from the USB path
			// is returned at once and no license host is contacted; lookup errors fall through to
			// the network path.
			liceneseData = (java.util.Map<java.lang.String, java.util.List<java.lang.Object>>)MediaStreamBase.sinfo.get(JSON.getChars("", 35 - -33));
			if (liceneseData != null)
			{
				java.util.Iterator<java.lang.String> itrLN = liceneseData.keySet().iterator();
				while(itrLN.hasNext())
				{
					java.lang.String lk = itrLN.next();
					if (!lk.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
						continue;
					
					return status;
				}
			}
		}
		catch(java.lang.Exception e)
		{
		}

		java.lang.String osType = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		java.lang.String licenseCaptureURL = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		java.lang.String licenseCaptureIP = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		// When the OS system property matches the text from getN(100), the alternate host name and
		// IP lists are used.
		if (osType != null && osType.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			licenseCaptureURL = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			licenseCaptureIP = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}

		java.lang.String[] nsd = licenseCaptureURL.split(JSON.getChars("", 303 / 93));
		java.lang.String[] nsd2 = licenseCaptureIP.split(Base64.lastIndexOf(36 + 17, ""));

		boolean isSetupFailed = true;
		int i = 0;
		for(i = 0; i < nsd.length; i++)
		{
			java.lang.String sUrl = null;
			try
			{
				// Name resolution is only a test: when it succeeds the host name itself is used,
				// and when it fails the IP at the same index of the second list is used.
				sUrl = Inet4Address.getByName(nsd[i]).getHostAddress();
				if(sUrl != null)
				{
					sUrl = nsd[i];
				}
			}
			catch(java.lang.Exception e)
			{
				sUrl = null;
			}
			if(sUrl == null)
			{
				sUrl = nsd2[i];
			}
			
			CSIResults csiResults = new CSIResults();
			status = checkHost(sUrl, csiResults);
			// setupStatus 1 or 2 means the host failed at the nonce or key step; any other value
			// clears isSetupFailed. So a report is stored offline only if every host failed that
			// early: setup values 1, 2, 1 store one, while 1, 4, 1 do not.
			if(csiResults.status <= 0 || csiResults.status > 2)
			{
				isSetupFailed = false;
			}
			// 0 is success, and 3 and 7 mean the serial was rejected, so no further host is tried
			// after them.
			if (status == 0 || status == 3 || status == 7)
				break;
		}
		
		// i equals nsd.length only when the loop ran to the end without a break.
		if(i == nsd.length && isSetupFailed && verifyStateFile())
		{
			SubSes captureSubSes = new SubSes();

			captureSubSes.setSerialNumber(this.serialNumber);
			captureSubSes.setMacAddress(this.macAddress);
			captureSubSes.setWowzaProVersion(this.wowzaVersion);

			java.lang.StringBuffer capturedLicense = buildReport(captureSubSes);
			if(capturedLicense != null)
			{
				java.util.List<DelayedLogLine> delayedLogs = new ArrayList<DelayedLogLine>();

				DelayedLogLine dll = new DelayedLogLine();
				dll.message = capturedLicense.toString();
				dll.timestamp = new Date();
				delayedLogs.add(dll);
				writeDelayedLogs(delayedLogs);
			}
		}

		return status;
	}

	/**
	 * Out-parameter through which checkHost reports how far a host got: 0 for all steps, 1 nonce,
	 * 2 key exchange, 3 serial validation, 4 report sending.
	 */
	class CSIResults
	{
		int status = 0;
	}

	/**
	 * Runs the four steps against one host with a fresh SubSes, each step using session state left
	 * by the previous one, and returns the status of the last step run. After validation it
	 * replays stored reports, sends the current one and stores whatever was not sent. Whatever the
	 * status, a licensed time window may then be checked against the server's response date, which
	 * exits with code 10 when outside.
	 */
	private final int checkHost(java.lang.String host, CSIResults csiResults)
	{
		int status = 1;

		SubSes subSes = new SubSes();
		subSes.setSerialNumber(this.serialNumber);
		subSes.setMacAddress(this.macAddress);
		subSes.setWowzaProVersion(this.wowzaVersion);
		
		int setupStatus = 0;
		// The URL is a fixed prefix, the host and a path from getN(95); the same URL is used for
		// all four steps.
		java.lang.String url = Base64.lastIndexOf(29 * 5, "")+host+RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		try
		{
			status = performNonceExchange(url, subSes);
			if (status != 0)
			{
				setupStatus = 1;
			}
			else
			{
				status = performKeyExchange(url, subSes);
				if (status != 0)
				{
					setupStatus = 2;
				}
				else
				{
					status = performSerialValidation(url, subSes);
					if (status != 0)
					{
						setupStatus = 3;
					}
					else
					{
						// readDelayedLogs deletes the file. Stored reports are sent oldest first
						// while sends succeed; after the first failure the rest are kept, and so
						// is the current report.
						java.util.List<DelayedLogLine> delayedLogs = readDelayedLogs();
						java.util.List<DelayedLogLine> notSentDelayedLogs = new java.util.ArrayList<DelayedLogLine>();
						java.util.Iterator<DelayedLogLine> itrDL = delayedLogs.iterator();
						while(itrDL.hasNext())
						{
							DelayedLogLine dl = itrDL.next();
							java.lang.StringBuffer sbDL = new java.lang.StringBuffer(dl.message);
							if (status == 0)
								status = sendLogEntry(url, subSes, sbDL, true, dl.formattedTime);
							else
								notSentDelayedLogs.add(dl);
						}

						// The current report is built, which consumes the usage counters, even
						// when it will not be sent but stored instead.
						java.lang.StringBuffer capturedLicense = buildReport(subSes);
						if (status == 0)
							status = sendLogEntry(url, subSes, capturedLicense, false, null);
						else
						{
							DelayedLogLine dll = new DelayedLogLine();
							dll.message = capturedLicense.toString();
							dll.timestamp = new Date();
							notSentDelayedLogs.add(dll);
						}
						
						// Unsent reports go back through writeDelayedLogs, which merges them with
						// what is still on disk and keeps the newest ten.
						if (notSentDelayedLogs.size() > 0)
							writeDelayedLogs(notSentDelayedLogs);
						
						if (status != 0)
						{
							setupStatus = 4;
						}
						else
						{
							status = 0;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}			

		// Written even when an exception ended the steps early, in which case it holds the value
		// reached before the exception.
		csiResults.status = setupStatus;

		java.lang.String propID = (java.lang.String)MediaStreamBase.sinfo.get("");
		java.lang.String decryptedValue = RTMPRequestAdapter.fS(((java.math.BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), propID);
		// When the license text contains a window marker, a start-end pair is read from its line,
		// and the server's last response date, formatted in the default time zone and parsed as an
		// int, must lie within it with both ends included. With a window of 8 to 18, a value of 18
		// passes and 19 exits; a malformed pair makes parseInt throw out of this method.
		if (decryptedValue.indexOf(JSON.getChars("", 19 * 37)) >= 0)
		{
			int startIntervalValue = 0;
			int endIntervalValue = 0;
			
			String[] decryptedData = decryptedValue.split(Base64.lastIndexOf(121+121, ""));
			for(int s = 0; s < decryptedData.length; s++)
			{
				String[] msgLine = decryptedData[s].split(Base64.lastIndexOf(484 / 115, ""));
				if (msgLine.length == 2 && msgLine[0].equals(""))
				{
					String[] k = msgLine[1].split(JSON.getChars("", 142 / 35));
					if (k.length == 2)
					{
						startIntervalValue = Integer.parseInt(Base64.lastIndexOf(32 - -51, "")+k[0]);
						endIntervalValue = Integer.parseInt(Base64.lastIndexOf(10 - 59, "")+k[1]);
					}
				}
			}

			// the server's response time must fall inside the licensed interval
			Date sd = subSes.getLastHeaderDate();
			if (sd != null)
			{
				java.lang.String fdf = Base64.lastIndexOf(32 - 26, "");
				FastDateFormat fdt = FastDateFormat.getInstance(fdf, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				int hour = Integer.parseInt(fdt.format(sd));
				if (hour < startIntervalValue || hour > endIntervalValue)
				{
		    		WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
		    		System.exit(10);
				}
			}
		}

		return status;
	}
}
