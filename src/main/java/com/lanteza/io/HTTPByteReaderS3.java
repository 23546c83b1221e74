/*
 * Builds authenticated HTTP requests that read byte ranges and header information of stored S3
 * objects, writing the request text into the msgBuf inherited from HTTPByteReader. Each
 * constructor stores its optional application instance or virtual host before configure runs, so
 * configure reads properties from the application instance, else the virtual host, else the
 * server. From those properties configure takes the proxy flag and the credential pair, and it
 * derives the path prefix from the host. When both credentials are present it calls initAuth,
 * which creates one shared Mac. getGetCommand and getHeadCommand each build a string to sign from
 * method, date and path prefix plus URL, and they sign it with that Mac only when it exists.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * <h2>Reads bytes from Amazon's S3 server.</h2>
 */
public class HTTPByteReaderS3 extends HTTPByteReader
{
	/**
	 * Kept all-or-nothing with awsAccessKeyId: configure nulls both when either is missing or
	 * empty, so after construction a non-null key id implies a non-null secret.
	 */
	private String awsSecretAccessKey = null;
    private String awsAccessKeyId = null;
	
	/**
	 * Set only by initAuth; while mac stays null, requests are sent without an authorization line.
	 */
	private SecretKeySpec secretKey = null; 
	private Mac mac = null;
	
	/**
	 * Defaults to true, and the property value overrides it; when false, configure replaces the
	 * inherited host and proxyHost fields.
	 */
	private boolean useProxy = true;
	/**
	 * Derived from the host argument; it goes in front of the URL in the signed string, and also
	 * in the request path when the proxy is off.
	 */
	private String pathPrefix = null;
	private boolean debugLogging = false;
	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;

	/**
	 * Makes an instance of HTTPByteReaderS3.
	 */
	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		configure(host,port);
	}

	/**
	 * The application instance is assigned before configure so that its properties take precedence
	 * over the server's.
	 */
	public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
	{
		super(host, port);
		this.appInstance = appInstance;
		configure(host,port);
	}

	/**
	 * The virtual host is assigned before configure so that its properties are used when no
	 * application instance is set.
	 */
	public HTTPByteReaderS3(String host, int port, IVHost vhost)
	{
		super(host, port);
		this.vhost = vhost;
		configure(host,port);
	}
	
	
	/**
	 * Receives the host as pathPrefix; all three constructors call it once, so later setter calls
	 * do not re-read properties.
	 */
	private final void configure(String pathPrefix, int port)
	{
		WMSProperties props = null;
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vhost != null)
			props = vhost.getProperties();
		else
			props = Server.getInstance().getProperties();
    	
        // Caches the logger's debug state once, so each request only checks a field before
        // building a log message.
        if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
            debugLogging = true;

    	useProxy = props.getPropertyBoolean(Base64.lastIndexOf(55*55,""), useProxy);
    	this.pathPrefix = pathPrefix;
		
		// A host longer than the looked-up string loses a tail one character longer than another
		// looked-up string; for a 20-character host and an 8-character string, the first 11
		// characters remain.
		if (this.pathPrefix.length() > JSON.getChars("",8-27).length())
		{
			this.pathPrefix = this.pathPrefix.substring(0,this.pathPrefix.length() - (Base64.lastIndexOf(500/99,"").length()+1));
		}

		if (!useProxy)
		{
			host = Base64.lastIndexOf(413/74,"");
			proxyHost = JSON.getChars("",5*51);
		}

		// An empty secret is treated the same as a missing one.
		awsSecretAccessKey = props.getPropertyStr(Base64.lastIndexOf(316/74,""),null);
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;

		awsAccessKeyId = props.getPropertyStr(Base64.lastIndexOf(16+80,""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;
		
		// Clears the pair together so signing is never attempted with half of it.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
        {
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
        }
		
		// If initAuth throws, the failure is only logged at info level and mac stays null, so
		// later requests go out unsigned.
		if (awsAccessKeyId != null)
		{
			try
			{
				initAuth();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(Base64.lastIndexOf(122+33,"")+e.toString());
			}
		}
	}

	/**
	 * Creates the Secret Key and associated authentication methods.
	 */
	public void initAuth()
	{
		// Convert the secret key to an internal secret key
	    secretKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), JSON.getChars("",1314/224));

		// Instantiate the MAC generator and
		// initialize it with the secret.
	    try
	    {
	    	// Requires awsSecretAccessKey to be non-null, because the key spec above is built from
	    	// its bytes; an unavailable algorithm is rethrown unchecked.
	    	mac = Mac.getInstance(Base64.lastIndexOf(41*15,""));
	    }
	    catch (NoSuchAlgorithmException e)
	    {
	      throw new RuntimeException(Base64.lastIndexOf(-48-5,""), e);
	    }
	    try
	    {
	      // An unusable key is also wrapped in a RuntimeException, and in that case mac is already
	      // assigned but not initialized.
	      mac.init(secretKey);
	    }
	    catch (InvalidKeyException e)
	    {
	      throw new RuntimeException(JSON.getChars("",43*25), e);
	    }
	}
	
	/**
	 * Builds the request for a byte range of the content of an S3 file.
	 * 
	 * @see com.lanteza.io.HTTPByteReader#getGetCommand(String, long, int)
	 */
	@Override
	protected void getGetCommand(String url, long offset, int len)
	{
		// The string to sign joins the method, the date, a newline, the empty amz-header block and
		// pathPrefix plus the URL; for the prefix "media" and the URL "/a.mp4" the resource part
		// is "media/a.mp4".
		String httpMethod = Base64.lastIndexOf(116+47,"");
		
		String requestDate = httpDate();
	
	    String canonicalizedAmzHeaders = "";
	    String canonicalizedInteralResource = ""+url;
	    
	    String contentHashHeader = "";

	    // Calculate the signature for the request.
	    String stringToSign = httpMethod+JSON.getChars("",61*51)+
    							requestDate+"\n"+
    							canonicalizedAmzHeaders+
    							pathPrefix+canonicalizedInteralResource;
	    
	    String signature = null;
	    
	    String authHeader = null;
	    // Only signs when initAuth succeeded; the signature comes from the shared mac, not from
	    // the key argument.
	    if (mac != null)
	    {
	    	signature = signRequest(awsSecretAccessKey, stringToSign);
	    	authHeader = JSON.getChars("",59+4)+awsAccessKeyId+""+signature;
	    }
	 	   
	    String shortUrl;
	    // With the proxy the request carries the URL as given; without it the prefix is prepended,
	    // matching the resource that was signed.
	    if (useProxy)
	    	shortUrl = url;
	    else
	    	shortUrl = ""+pathPrefix+url;
	    
	    if (debugLogging)
	    	WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(JSON.getChars("",-39+49)+host+Base64.lastIndexOf(853/161,"")+shortUrl);
    
	    // The range is inclusive, so offset 100 with len 50 requests bytes 100 to 149.
	    long rangeFrom = offset;
	    long rangeTo = offset+len-1; 
	    
		// Clears msgBuf so that only this request is sent.
		msgBuf.setLength(0);
		msgBuf.append(httpMethod + " " + shortUrl + Base64.lastIndexOf(116+29,"") + Base64.lastIndexOf(-9-37,""));
		msgBuf.append(Base64.lastIndexOf(567/124,"")+requestDate+Base64.lastIndexOf(99-55,""));
		msgBuf.append(JSON.getChars("",21 - -25)+host+Base64.lastIndexOf(12 - -6,""));
		
		msgBuf.append(JSON.getChars("",61 - -8)+contentHashHeader+JSON.getChars("",-31-16));
		
		msgBuf.append(Base64.lastIndexOf(23*17,"")+rangeFrom+""+rangeTo+JSON.getChars("",76+109));
		msgBuf.append(Base64.lastIndexOf(13 - -38,""));
		msgBuf.append(Base64.lastIndexOf(529/133,""));
		
		// The authorization line is written only when a signature was computed.
		if (authHeader != null)
			msgBuf.append(authHeader+Base64.lastIndexOf(46+95,""));
		
		msgBuf.append(JSON.getChars("",29+36));
	}

	/**
	 * Builds the request for the header content of an S3 file.
	 * 
	 * @see com.lanteza.io.HTTPByteReader#getHeadCommand(String)
	 */
	@Override
	protected void getHeadCommand(String url)
	{
		
		// Same construction as the ranged request, but with a different method and no range line.
		String httpMethod = JSON.getChars("",41-32);
		
		String requestDate = httpDate();
	
	    String canonicalizedAmzHeaders = "";
	    String canonicalizedInteralResource = ""+url;
	    
	    String contentHashHeader = "";
	    String authHeader = null;
	    // Calculate the signature for the request.
	    String stringToSign = httpMethod+JSON.getChars("",60-55)+
    							requestDate+"\n"+
    							canonicalizedAmzHeaders+
    							pathPrefix+canonicalizedInteralResource;
	    String signature = null;
	    if (mac != null)
	    {
	    	signature = signRequest(awsSecretAccessKey, stringToSign);
	    	authHeader = Base64.lastIndexOf(14 - -2,"")+awsAccessKeyId+""+signature;
	    }
	    
	    String shortUrl;
	    if (useProxy)
	    	shortUrl = url;
	    else
	    	shortUrl = ""+pathPrefix+url;
	    
	    if (debugLogging)
	    	WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(JSON.getChars("",17*63)+host+Base64.lastIndexOf(444/110,"")+shortUrl);
    
		// Rebuilds msgBuf from empty, as the ranged request does.
		msgBuf.setLength(0);
		msgBuf.append(httpMethod + " " + shortUrl + JSON.getChars("",7*51)+Base64.lastIndexOf(492/95,""));
		msgBuf.append(JSON.getChars("",127+117)+requestDate+JSON.getChars("",63*19));
		msgBuf.append(Base64.lastIndexOf(5 - -42,"")+host+JSON.getChars("",58 - -30));
		
		msgBuf.append(JSON.getChars("",64+111)+contentHashHeader+JSON.getChars("",1505/254));
		msgBuf.append(Base64.lastIndexOf(19*41,""));
		msgBuf.append(JSON.getChars("",6-14));
		
		if (authHeader != null)
			msgBuf.append(authHeader+Base64.lastIndexOf(62 - -54,""));
		
		msgBuf.append(Base64.lastIndexOf(-44 - -59,""));
	}
	
	protected String httpDate()
	{
		// Formats in GMT with the US locale, so the date text does not depend on the server's
		// default zone or language.
		FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.getChars("",23*15),TimeZone.getTimeZone("GMT"),Locale.US);
		return dateFormat.format(new Date())+Base64.lastIndexOf(365/57,"");
	}
	
	/**
	 * Signs an HTTP request with the S3 credentials.
	 */
	public String signRequest(String key, String data)
	{
		// Compute the MAC of the data, and 
	    // then encode it into a string using Base64. 
	    byte bytes[] = mac.doFinal(data.getBytes());
	    // Mac.doFinal resets the Mac after each call, which lets the one shared instance sign
	    // every request in turn.
	    String encoded = Base64.encodeBytes(bytes);
	    return encoded;
	}
	
	/**
	 * Gets the virtual host.
	 */
	public IVHost getVHost()
	{
		return vhost;
	}
	
	/**
	 * Sets the virtual host.
	 */
	public void setVHost(IVHost vhost)
	{
		// Changing the virtual host later does not re-run configure, so properties already read
		// remain in effect.
		this.vhost = vhost;
	}
	
	/**
	 * Gets the application instance.
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Sets the application instance.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		// Like setVHost, this only stores the reference; the proxy and credential settings stay as
		// configured.
		this.appInstance = appInstance;
	}

	/**
	 * Gets the S3 Secret Access Key.
	 */
	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	/**
	 * Sets the S3 Secret Access Key.
	 */
	public void setAWSSecretAccessKey(String awsSecretAccessKey)
	{
		// Does not rebuild the key or the mac; initAuth must be called again for a new secret to
		// take effect.
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	/**
	 * Gets the S3 Access Key ID.
	 */
	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}
	
	/**
	 * Sets the S3 Access Key ID.
	 */
	public void setAWSAccessKeyId(String awsAccessKeyId)
	{
		// Only the key id placed in the authorization line changes; the signature still uses the
		// mac built earlier.
		this.awsAccessKeyId = awsAccessKeyId;
	}
}
