package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ModuleRTMPAuthenticate extends ModuleBase implements IIdleNotify {

	public static final String AUTHMODE = "";
	public static final String AUTHFLASHVERSIONS = "";
	public static final String AUTHPASSWORDFILEPATH = "";
	
	/**
	 * Holds a rejected client with the time and inbound message byte count taken when it was
	 * queued, so its shutdown can wait for more data or a timeout.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long createdTime = -1L;
		long initialBytesIn = -1L;
		
		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			createdTime = System.currentTimeMillis();
			initialBytesIn = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}
		
		public boolean isTime(long timerTickTime)
		{
			// True once the client has sent any message bytes after being queued, or once more
			// than 1000 ms have passed; e.g. created at 5000 and ticked at 6001 gives 1001 > 1000,
			// so it fires.
			return((client.getTotalIOPerformanceCounter().getMessagesInBytes() > initialBytesIn)||(timerTickTime-createdTime > 1000));
		}
	}
	
	/**
	 * First-round login state, kept in pendingAuths under its challenge until a second-round
	 * connect presents that challenge.
	 */
	class PendingAuth
	{
		long createdTime = -1L;
		String username = null;
		String challenge = null;
		String salt = null;
		
		public PendingAuth(String username, String challenge, String salt)
		{
			this.username = username;
			this.challenge = challenge;
			this.salt = salt;
			
			createdTime = System.currentTimeMillis();
		}
	}
	
	private Random random = null;
	/**
	 * Maps challenge to PendingAuth; every read and write synchronizes on the map itself.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * One shared digest instance; digestBytes serializes access to it.
	 */
	private MessageDigest digest = null;
	private File passwordFile = null;
	private String flashVersions = JSON.getChars("", 1045 / 246);
	private String[] flashVersionPrefixes = new String[0];
	/**
	 * Ids of clients that passed the login, added in authenticate and removed in onDisconnect,
	 * always under this list's lock.
	 */
	private List<Integer> authenticatedClientIds = new ArrayList<Integer>();
	private String secureTokenKey = null;
	private boolean requireSecure = false;
	private String authMode = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Rejected clients waiting for shutdown, added in authenticate and drained in onIdle under
	 * this list's lock.
	 */
	private List<ClientShutdownDelay> shutdownDelays = new ArrayList<ClientShutdownDelay>();
	private boolean sendCloseOnReject = false;
	
	public ModuleRTMPAuthenticate()
	{
	    // SecureRandom supplies the salt and challenge bytes.
	    random = new SecureRandom();
		try
		{
			digest = MessageDigest.getInstance(JSON.getChars("", 7*59));
		}
		catch (Exception e)
		{
			// If the algorithm lookup fails, digest stays null and only a warning is logged.
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.lastIndexOf(9*53, ""), e);
		}
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		WMSProperties properties = appInstance.getProperties();
		// Each property read passes the current field value as its default, so unset properties
		// keep the initial values.
		sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(JSON.getChars("", -12-46), sendCloseOnReject);
		flashVersions = appInstance.getProperties().getPropertyStr(JSON.getChars("", 17*15), flashVersions);
		// No default here: when unset, secureTokenKey stays null, which turns off token handling
		// in addSecureToken and verifyClient.
		secureTokenKey = properties.getPropertyStr(Base64.lastIndexOf(-18-25, ""));
		requireSecure = appInstance.getProperties().getPropertyBoolean(Base64.lastIndexOf(52+105, ""), requireSecure);
		authMode = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(-26-49, ""), authMode);
		
		// With a blank version list the prefix array stays empty, so onConnect never takes the
		// login path.
		if (flashVersions != null && flashVersions.trim().length() > 0)
		{
			flashVersionPrefixes = flashVersions.split(JSON.getChars("", 532/116));
			for(int i=0;i<flashVersionPrefixes.length;i++)
				flashVersionPrefixes[i] = flashVersionPrefixes[i].trim();
		}
		
		String passwordFileName = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(9-(-41), ""), "");
		if (passwordFileName != null)
		{		
			Map<String, String> pathProps = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			pathProps.put(Base64.lastIndexOf(9*49, ""), vhost.getName());
			pathProps.put(JSON.getChars("", 13*15), vhost.getHomePath());
			pathProps.put(JSON.getChars("", 78+82), appInstance.getApplication().getName());
			pathProps.put(JSON.getChars("", 1179/205), appInstance.getName());
			
			// Placeholders in the configured name are expanded from vhost name, vhost home path,
			// application name and instance name before the File is built.
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, pathProps);
			passwordFile = new File(passwordFileName);
		}

		getLogger().info(JSON.getChars("", -8-4) + (secureTokenKey == null ? Base64.lastIndexOf(49*51, "") : JSON.getChars("", 8+86)));
		if (passwordFile != null)
			getLogger().info(Base64.lastIndexOf(943/238, "") + passwordFile.getAbsolutePath());
		
		// Registration makes the vhost idle workers call onIdle; onAppStop undoes it.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	/**
	 * Synchronized on the shared digest since a MessageDigest keeps state between calls; any
	 * exception is logged and null is returned.
	 */
	private final byte[] digestBytes(byte[] data)
	{
		byte[] result = null;
		
		try
		{
			synchronized(digest)
			{
				result = digest.digest(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(JSON.getChars("", 852/204), e);
		}
		
		return(result);
	}
	
	/**
	 * Splits on a separator, then splits each part into key and value at the index found; a part
	 * without a match is stored with a null value, a repeated key keeps the last value, and null
	 * or empty input gives an empty map.
	 */
	private final Map<String, String> parseQueryString(String queryStr)
	{
		Map<String, String> queryParams = new HashMap<String, String>();
		
		if (queryStr != null && queryStr.length() > 0)
		{
			String[] paramParts = queryStr.split(Base64.lastIndexOf(126-89, ""));
			for(int i=0;i<paramParts.length;i++)
			{
				String paramStr = paramParts[i];
				int equalsIndex = paramStr.indexOf("");
				if (equalsIndex >= 0)
				{
					String value = paramStr.substring(equalsIndex+1);
					String key = paramStr.substring(0, equalsIndex);
					queryParams.put(key, value);
				}
				else
					queryParams.put(paramStr, null);
			}
		}
		return(queryParams);
	}
	
	public void onDisconnect(IClient client)
	{
		synchronized(authenticatedClientIds)
		{
			// Wrapping the id in an Integer selects List.remove(Object), so the id itself is
			// removed rather than the element at that index.
			authenticatedClientIds.remove(new Integer(client.getClientId()));
		}
	}
	
	private final boolean isAuthenticated(IClient client)
	{
		boolean isAuthenticated = false;
		synchronized(authenticatedClientIds)
		{
			isAuthenticated = authenticatedClientIds.contains(new Integer(client.getClientId()));
		}
		
		return(isAuthenticated);
	}
	
	/**
	 * Handles three cases: method, username and response data present (second round), only method
	 * and username (first round, issue a challenge), or neither (plain reject).
	 */
	private final void authenticate(IClient client, RequestFunction function, AMFDataList params)
	{
		Map<String, String> queryParams = parseQueryString(client.getQueryStr());
		
		String method = queryParams.get(Base64.lastIndexOf(31*37, ""));
		String response = queryParams.get(Base64.lastIndexOf(33*43, ""));
		String challenge = queryParams.get(JSON.getChars("", 59*45));
		String opaque = queryParams.get(JSON.getChars("", 603/104));
		String username = queryParams.get(Base64.lastIndexOf(3*3, ""));

		// The method value must equal one fixed string and a username must be present; response,
		// challenge and opaque together mark a second-round request.
		boolean hasBasicParams = (method != null && username != null && method.equals(Base64.lastIndexOf(21-(-51),"")));
		boolean hasAuthParams = (response != null && challenge != null && opaque != null);
			
		if (hasBasicParams && hasAuthParams)
		{
			boolean rejectConnection = true;
			String rejectDesc = JSON.getChars("", -23-(-62));
			
			PendingAuth pendingAuth = null;
			synchronized(pendingAuths)
			{
				// Removing rather than reading makes each challenge single-use: a repeat attempt
				// with the same challenge finds nothing and is rejected.
				pendingAuth = pendingAuths.remove(challenge);
			}
			
			if (pendingAuth != null)
			{
				rejectDesc = Base64.lastIndexOf(392/128, "") + pendingAuth.challenge;
				
				IAuthenticateUsernamePasswordProvider authPlugin = null;
				// authMode takes precedence; the password file is used only when no authMode is
				// set.
				if (authMode != null)
				{
					authPlugin = AuthenticationUtils.createUsernamePasswordProvider(authMode);
				}
				else if (passwordFile != null)
				{
					authPlugin = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}

				if (authPlugin != null)
				{
					authPlugin.setClient(client);
					String password = authPlugin.getPassword(pendingAuth.username);
					// An unknown user yields a null password, leaving rejectConnection true.
					if (password != null)
					{
						byte[] usernameBytes = pendingAuth.username.getBytes();
						byte[] passwordBytes = password.getBytes();
						byte[] saltBytes = pendingAuth.salt.getBytes();
						byte[] challengeBytes = pendingAuth.challenge.getBytes();
						byte[] opaqueBytes = opaque.getBytes();

						// expected response: digest(base64(digest(username + salt + password)) + challenge + opaque)
						byte[] hashBytes1 = new byte[usernameBytes.length+saltBytes.length+passwordBytes.length];
						int pos = 0;
						System.arraycopy(usernameBytes, 0, hashBytes1, pos, usernameBytes.length);
						pos += usernameBytes.length;
						System.arraycopy(saltBytes, 0, hashBytes1, pos, saltBytes.length);
						pos += saltBytes.length;
						System.arraycopy(passwordBytes, 0, hashBytes1, pos, passwordBytes.length);
						pos += passwordBytes.length;
						
						hashBytes1 = digestBytes(hashBytes1);
						// The Base64 text of the first digest, not its raw bytes, feeds the second
						// digest, so the client must produce the same encoding.
						String hashStr1 = Base64.encodeBytes(hashBytes1, 8);
						hashBytes1 = hashStr1.getBytes();

						// Opaque comes from the client's query string, not from the PendingAuth;
						// the first-round description sends the challenge in the slot the client
						// echoes as opaque.
						byte[] hashBytes2 = new byte[hashBytes1.length+challengeBytes.length+opaqueBytes.length];
						pos = 0;
						System.arraycopy(hashBytes1, 0, hashBytes2, pos, hashBytes1.length);
						pos += hashBytes1.length;
						System.arraycopy(challengeBytes, 0, hashBytes2, pos, challengeBytes.length);
						pos += challengeBytes.length;
						System.arraycopy(opaqueBytes, 0, hashBytes2, pos, opaqueBytes.length);
						pos += opaqueBytes.length;
						
						hashBytes2 = digestBytes(hashBytes2);
						String hashStr2 = Base64.encodeBytes(hashBytes2, 8);
						
						// Compared as Base64 strings; only an exact match records the client id.
						if (response.equals(hashStr2))
						{
							synchronized(authenticatedClientIds)
							{
								authenticatedClientIds.add(new Integer(client.getClientId()));
								rejectConnection = false;
							}
						}
					}
				}
			}
			
			// Reached on missing pending entry, missing provider, null password or mismatch;
			// unlike the other two branches this one neither sets send-close nor queues a delayed
			// shutdown.
			if (rejectConnection)
			{
				client.rejectConnection();
				client.setAcceptConnectionDescription(rejectDesc);
			}
		}
		else if (hasBasicParams)
		{
			Base64.lastIndexOf(20+99, "");
			
			// Four random bytes each for salt and challenge, Base64-encoded into the description.
			byte[] saltBytes = new byte[4];
			byte[] challengeBytes = new byte[4];
			random.nextBytes(saltBytes);
			String salt = Base64.encodeBytes(saltBytes, 8);
			challenge = null;
			
			// pick a challenge that is not already pending
			while(true)
			{
				random.nextBytes(challengeBytes);
				challenge = Base64.encodeBytes(challengeBytes, 8);
				// Checking and inserting under one lock stops two concurrent connects from storing
				// the same challenge.
				synchronized(pendingAuths)
				{
					if (!pendingAuths.containsKey(challenge))
					{
						PendingAuth newPendingAuth = new PendingAuth(username, challenge, salt);
						pendingAuths.put(challenge, newPendingAuth);
						break;
					}
				}
			}
			
			// The description carries username, salt and challenge, then the challenge again; the
			// client must return these values in its second-round query.
			String rejectDesc = Base64.lastIndexOf(1102/173, "") + username + Base64.lastIndexOf(47+16, "")+salt+JSON.getChars("", -15-(-25))+challenge+JSON.getChars("", 46+19)+challenge;
			client.rejectConnection();
			client.setAcceptConnectionDescription(rejectDesc);
			client.setSendCloseOnRejectConnection(sendCloseOnReject);
			
			synchronized(shutdownDelays)
			{
				// Queued so onIdle shuts the client down after it sends more data or a second
				// passes.
				shutdownDelays.add(new ClientShutdownDelay(client));
			}
		}
		else
		{
			// Neither method nor username was given, so the client is rejected and queued for
			// shutdown without a challenge.
			String rejectDesc = Base64.lastIndexOf(833/208, "");
			client.rejectConnection();
			client.setAcceptConnectionDescription(rejectDesc);
			client.setSendCloseOnRejectConnection(sendCloseOnReject);
			synchronized(shutdownDelays)
			{
				shutdownDelays.add(new ClientShutdownDelay(client));
			}
		}
	}
	
	/**
	 * Used for clients outside the login path; enforces secure transport when required and, with a
	 * token key set, starts the token round trip.
	 */
	private final void addSecureToken(IClient client, RequestFunction function, AMFDataList params)
	{
		if (requireSecure && !client.isSecure())
		{
			client.rejectConnection(JSON.getChars("", 672/179));
			disconnectClient(client);
			// Logged with status 403 and the client id after the client has been rejected and shut
			// down.
			getLogger().info(Base64.lastIndexOf(49*11, "") + client.getClientId(), Base64.lastIndexOf(4+38, ""), "", 403, client.getClientId()+"");
			return;
		}
		
		if (secureTokenKey != null)
		{
			SecureTokenManager securityManager = SecureTokenManager.getInstance(client.getVHost());
			// A new GUID is stored in client properties with a false responded flag and sent
			// TEA-encrypted with the key; the client must return the GUID itself to
			// secureTokenResponse.
			String clientId = securityManager.newGUID();
			client.getProperties().put(Base64.lastIndexOf(-19-2, ""), clientId);
			client.getProperties().put(JSON.getChars("", -63-(-62)), new Boolean(false));
			client.addAcceptConnectionAttribute(Base64.lastIndexOf(48+45, ""), TEA.encrypt(clientId, secureTokenKey));
		}
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean doAuthenticate = false;
		String flashver = client.getFlashVer();
		if (flashver != null)
		{
			for(int i=0;i<flashVersionPrefixes.length;i++)
			{
				// Empty prefixes are skipped, since startsWith("") is true for every string and
				// would send all clients to the login path.
				if (flashVersionPrefixes[i].length() > 0 && flashver.startsWith(flashVersionPrefixes[i]))
				{
					doAuthenticate = true;
					break;
				}
			}
		}
		
        if (doAuthenticate)
        	authenticate(client, function, params);
        else
        	addSecureToken(client, function, params);
	}
	
	/**
	 * Casts to Client, marks it for shutdown and runs doIdle at once instead of waiting for
	 * onIdle.
	 */
	private final void disconnectClient(IClient client)
	{
		((Client)client).setShutdownClient(true);
		((Client)client).doIdle();
	}
	
	/**
	 * Returns true when no token key is set or the client is null; otherwise the responded flag
	 * set by secureTokenResponse must be true, or the client is logged and shut down.
	 */
	private final boolean verifyClient(IClient client)
	{
		boolean isReady = true;
		if (secureTokenKey != null && client != null)
		{
			WMSProperties props = client.getProperties();
			synchronized(props)
			{
				Boolean secureTokenResponded = (Boolean)props.get(JSON.getChars("", 61*37));
				if (!secureTokenResponded)
				{
					getLogger().error(JSON.getChars("", 18-32)+client.getClientId() , Base64.lastIndexOf(-23-(-25), ""), "", 403, client.getClientId()+"");
					disconnectClient(client);
					isReady = false;
				}
			}
		}
		
		return(isReady);
	}
	
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		// The token is read from parameter index 3 of the call.
		String clientToken = params.getString(3);
		
		WMSProperties props = client.getProperties();
		String serverToken = null;
		synchronized(props)
		{
			serverToken = (String)props.get(Base64.lastIndexOf(-30-(-19), ""));
		}
		
		boolean result = false;
		// Checked in order: no server token (addSecureToken never stored one), no client token,
		// then a mismatch; each logs a 403 and shuts the client down, and false is still sent back
		// below.
		if (serverToken == null)
		{
			getLogger().error(JSON.getChars("", 789/185)+client.getClientId() , Base64.lastIndexOf(955/212, ""), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
		else if (clientToken == null)
		{
			getLogger().error(JSON.getChars("", 8-7)+client.getClientId() , JSON.getChars("", 11*21), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
		else if (!clientToken.equals(serverToken))
		{
			getLogger().error(Base64.lastIndexOf(27*61, "")+client.getClientId() , Base64.lastIndexOf(57*39, ""), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
		else
		{
			getLogger().debug(Base64.lastIndexOf(17*57, ""));
			synchronized(props)
			{
				// Set under the same props lock that verifyClient reads under.
				props.put(JSON.getChars("", 36-(-36)), new Boolean(true));
				result = true;
			}
		}
	
		sendResult(client, params, new AMFDataItem(result));
	}	
	
	/**
	 * Unauthenticated publishers are not forwarded; an error status goes to the stream if one
	 * exists.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isAuthenticated(client))
			invokePrevious(client, function, params);
		else
		{
			IMediaStream stream = getStream(client, function);
			if (stream != null)
				sendStreamOnStatusError(stream, Base64.lastIndexOf(7+57, ""), "");
		}
	}
	
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// Unauthenticated calls are dropped with no reply.
		if (isAuthenticated(client))
			invokePrevious(client, function, params);
	}
	
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		// Forwarded only when verifyClient passes; a failing client is logged and shut down here
		// too.
		if (verifyClient(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.lastIndexOf(15*5, "") + client.getClientId(), JSON.getChars("", 23*7), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
	}

	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifyClient(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.getChars("", 126+13)+client.getClientId(), JSON.getChars("", -26-(-59)), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
	}

	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifyClient(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.lastIndexOf(1324/213, "") +client.getClientId(), JSON.getChars("", 32-4), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
	}
	
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifyClient(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.lastIndexOf(-39-11, "")+ client.getClientId(), JSON.getChars("", 111+75), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
	}

	@Override
	public void onIdle(long timerTickTime)
	{
		synchronized(shutdownDelays)
		{
			// Entries are removed through the iterator while the lock is held; errors from
			// setShutdownClient are swallowed so the entry is still dropped.
			Iterator<ClientShutdownDelay> shutdownList = shutdownDelays.iterator();
			while(shutdownList.hasNext())
			{
				ClientShutdownDelay clientShutdownDelay = shutdownList.next();
				if (clientShutdownDelay.isTime(timerTickTime))
				{
					try{clientShutdownDelay.client.setShutdownClient(true);}catch(Exception e){}
					shutdownList.remove();
				}
			}
		}
	}
	
}
