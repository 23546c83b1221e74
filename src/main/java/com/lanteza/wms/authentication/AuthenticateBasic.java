/*
 * Checks a username and password carried Base64-encoded in a request header against a provider,
 * for RTSP sessions and for HTTP requests. One of the two init methods must run first to set the
 * realm, an optional provider class name and an optional password file path with variables
 * expanded. Each check decodes the header, picks a provider, compares the password and, on
 * failure, answers 401 with a challenge header built from the realm. A success is stored in the
 * instance, and after that RTSP checks pass without reading the request.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authenticationItem = null;
  /**
   * Set true by either check on success and never reset. Only authenticateRTSP reads it, to skip
   * later checks.
   */
  private boolean authenticated = false;
	private String realm=null;
	private File passwordFile = null;
	private String providerClassName = null;

	public AuthenticateBasic()
	{

	}

	/**
	 * The password file path is first read from the item's properties. It is then replaced, in
	 * order, by each of two application-instance properties that is set, so the last non-null one
	 * wins. Before the File is built, variables in the path are expanded from a map holding the
	 * vhost name, the vhost home path, the application name and the instance name.
	 */
	@Override
  public void init(IApplicationInstance appInstance,AuthenticationItem authenticationItem)
  {
  	this.authenticationItem = authenticationItem;
  	realm = authenticationItem.getProperties().getPropertyStr(Base64.lastIndexOf(103 - 43, ""),realm);
  	providerClassName = authenticationItem.getProperties().getPropertyStr(JSON.getChars("", 545 / 153),providerClassName);

  	String filePath = authenticationItem.getProperties().getPropertyStr(JSON.getChars("", 45 + 118), null);
  	filePath = appInstance.getProperties().getPropertyStr(JSON.getChars("", 23 + 11), filePath);
  	filePath = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(603 / 149, ""), filePath);
  	
  	if(filePath != null)
  	{
    	Map<String,String> envMap = new HashMap<String,String>();
    	IVHost vhost = appInstance.getVHost();
    	
    	envMap.put(JSON.getChars("", 32 + 80),vhost.getName());
    	envMap.put(JSON.getChars("", 12 - -13), vhost.getHomePath());
    	envMap.put(Base64.lastIndexOf(29 * 29, ""), appInstance.getApplication().getName());
    	envMap.put(Base64.lastIndexOf(37 * 45, ""), appInstance.getName());
    	
    	filePath = SystemUtils.expandEnvironmentVariables(filePath, envMap);
    	
  		passwordFile = new File(filePath);
  	}
  }

	/**
	 * Like the application-level init, but the path is read only from the item, and only the vhost
	 * name and home path are expanded. providerClassName is not read here, so it keeps its current
	 * value, which is null on a new instance.
	 */
	@Override
  public void init(IVHost vhost,AuthenticationItem authenticationItem)
  {
  	this.authenticationItem = authenticationItem;
  	realm = authenticationItem.getProperties().getPropertyStr(Base64.lastIndexOf(91 + 52, ""),realm);

  	String filePath = authenticationItem.getProperties().getPropertyStr(Base64.lastIndexOf(918 / 193, ""), null);

  	if(filePath != null)
  	{
    	Map<String,String> envMap = new HashMap<String,String>();
    	
    	envMap.put(JSON.getChars("", 1018 / 165),vhost.getName());
    	envMap.put(JSON.getChars("", 953 / 180), vhost.getHomePath());
    	
    	filePath = SystemUtils.expandEnvironmentVariables(filePath, envMap);
    	
  		passwordFile = new File(filePath);
  	}
  }

  /**
   * Returns true only when both strings are non-null, equal in length and equal character by
   * character. Differences are ORed into diff, and the loop always runs over all of actual, so the
   * running time does not depend on where the first mismatch is. For expected abc and actual abd,
   * the length XOR is 0 but c^d is 7, so the result is false. For an empty expected and actual x,
   * the length XOR alone gives 1. The modulo keeps the index inside expected when the lengths
   * differ.
   */
  private static boolean passwordMatches(String expected, String actual)
  {
  	if(expected == null || actual == null)
  		return false;
  	int expectedLength = expected.length();
  	int diff = expectedLength ^ actual.length();
  	for(int i=0;i<actual.length();i++)
  		diff |= actual.charAt(i) ^ (expectedLength > 0 ? expected.charAt(i % expectedLength) : 0);
  	return diff == 0;
  }

  private final String buildAuthHeader()
  {
  	// Starts from a fixed challenge text, and appends the realm after a second fixed text only
  	// when a realm was configured.
  	String authHeader = Base64.lastIndexOf(666 / 103, "");
  	if(realm != null)
  		authHeader += Base64.lastIndexOf(39 + 96, "") + realm + "";
  	return authHeader;
  }

  
  @Override
  public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
  {
  	// A success from any earlier call on this instance lets every later RTSP request through
  	// without reading its headers.
  	if(authenticated)
  		return true;

  	boolean authenticated = false;
  	
  	String authHeader = rtspRequestMessage.getHeader(JSON.getChars("", 109 - 66));
  	if(authHeader != null)
  	{
      authHeader = authHeader.trim();

      // The matched prefix is removed by cutting exactly six characters, so the prefix text and
      // this length must change together.
      if (authHeader.toLowerCase().startsWith(JSON.getChars("", 807 / 141))) 
      	authHeader = authHeader.substring(6);

      byte[] decoded = Base64.decode(authHeader.trim());
      // new String(byte[]) uses the platform default charset, so non-ASCII credentials are decoded
      // according to the JVM setting.
      String decodedAuthHeader = new String(decoded);

      String username = decodedAuthHeader;
      String password = null;
      // Text before the separator becomes the username and text after it the password. When no
      // separator is found, the whole text is the username and password stays null.
      int sepIndex = decodedAuthHeader.indexOf("");
      if (sepIndex >= 0) 
      {
        username = decodedAuthHeader.substring(0, sepIndex);
        password = decodedAuthHeader.substring(sepIndex + 1);
      }

  		IAuthenticateUsernamePasswordProvider authenticationProvider = null;
  		// A provider class name takes priority over the password file. The provider is obtained
  		// again on every call, and when neither is configured no credential check is possible.
  		if(providerClassName != null)
  			authenticationProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
  		else
  		if(passwordFile != null)
  			authenticationProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
  		
  		if(authenticationProvider != null)
  		{
  			authenticationProvider.setRTPSession(rtpSession);
  			if(username != null && password != null)
  			{
  				String testPass = authenticationProvider.getPassword(username);
	    		if(testPass != null && passwordMatches(testPass, password))
	    		{
	    			authenticated = true;
		        this.authenticated = authenticated;
	    		}
  			}
  			else
  			if(authenticationProvider.userExists(username) && authenticationProvider.getPassword(username) == null)
  			{
	    			authenticated = true;
		        this.authenticated = authenticated;
  			}
  		}
  		else
      {
      	// passwordFile is appended as is, so the message can show null when no file path was
      	// configured.
      	WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.getChars("", 82 + 31) + passwordFile);
      }
  	}

    // This branch also covers a request without the header, which gets the challenge so the client
    // can retry with credentials.
    if (!authenticated) 
    {
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);
			
			RTSPResponseMessage rtspResponseMessage = new RTSPResponseMessage();
			rtspResponseMessage.setResponseCode(status.getResponseCode());
			rtspResponseMessage.setResponseMessage(status.getResponseMessage());
			rtspResponseMessage.setHeader(Base64.lastIndexOf(225 / 51, ""), buildAuthHeader());
			// Copying the request's CSeq and the session id lets the client pair this 401 with the
			// request it sent.
			rtspResponseMessage.setCSeq(rtspRequestMessage.getCSeq());
			rtspResponseMessage.setSession(rtpSession.getSessionId());
			
			rtspResponseMessages.addMessage(rtspResponseMessage);
    }

    return authenticated;
  }

	@Override
  public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
  {
    // Unlike the RTSP check, this method never reads the stored flag, so every HTTP request is
    // checked on its own.
    boolean authenticated = false;
      
  	String authHeader = req.getHeader(JSON.getChars("", 136 / 36));
  	if(authHeader != null)
  	{
      authHeader = authHeader.trim();

      if (authHeader.toLowerCase().startsWith(Base64.lastIndexOf(98 + 98, ""))) 
      	authHeader = authHeader.substring(6);

      byte[] decoded = Base64.decode(authHeader.trim());
      String decodedAuthHeader = new String(decoded);

      String username = decodedAuthHeader;
      String password = null;
      int sepIndex = decodedAuthHeader.indexOf("");
      if (sepIndex >= 0) 
      {
        username = decodedAuthHeader.substring(0, sepIndex);
        password = decodedAuthHeader.substring(sepIndex + 1);
      }

  		IAuthenticateUsernamePasswordProvider authenticationProvider = null;
  		if(providerClassName != null)
  			authenticationProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
  		else
  		if(passwordFile != null)
  			authenticationProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
  		
  		if(authenticationProvider != null)
  		{
  			authenticationProvider.setVHost(vhost);
  			if(username != null && password != null)
  			{
  				String testPass = authenticationProvider.getPassword(username);
	    		if(testPass != null && passwordMatches(testPass, password))
	    		{
	    			authenticated = true;
		        this.authenticated = authenticated;
	    		}
  			}
  			else
  			if(authenticationProvider.userExists(username) && authenticationProvider.getPassword(username) == null)
  			{
	    			authenticated = true;
		        this.authenticated = authenticated;
  			}
  		}
  		else
      {
      	WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.getChars("", -59 - 17) + passwordFile);
      }
  	}

    if (!authenticated) 
    {
    	// On failure, the HTTP response gets status 401 and the same realm-based challenge header
    	// that the RTSP path sends.
    	resp.setResponseCode(401);
    	resp.setHeader(Base64.lastIndexOf(111 - 30, ""), buildAuthHeader());
    }

    return authenticated;
  }  

}
