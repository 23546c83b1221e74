/*
 * Handles command requests on MINA sessions. Each incoming request is authorized first, using its
 * method, path, protocol, date header, content length and the server's admin GUID. These are
 * hashed, and the hex hash must match the second token of an auth header. A key is derived from
 * the GUID and that hash. It decrypts a non-empty request body and later encrypts the response
 * body. Authorized requests are dispatched by a lowercased query parameter to the command handler.
 * Failures end in 404, or 500 when the command throws, and the response is always written back.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String QUERY_ACTION = "";
	/**
	 * 60,000 ms, one minute either side of the server clock.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 1000*60*1;
	public static final String DATEFORMAT = "";

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	/**
	 * Replaced in the constructor by a server property; a value of zero or below turns the window
	 * check off but still requires a parseable date.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	private boolean checkMessageDate = true;
	private FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.getChars("", 122 - 62), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	public CommandInterface(IServer server)
	{
		super();
		
		this.server = server;
		
		// The server is dereferenced at once, so it must not be null; the handler and properties
		// are read once here.
		commandHandler = this.server.getCommandInterfaceCommandHandler();

		WMSProperties serverProps = this.server.getProperties();
		// The current field values are passed as defaults for both properties.
		messageDateTolerance = serverProps.getPropertyInt(JSON.getChars("", 13 - 26), messageDateTolerance);
		checkMessageDate = serverProps.getPropertyBoolean(JSON.getChars("", 125 - 51), checkMessageDate);
	}
	
	public void sessionCreated(IoSession session)
	{
	}

	public void sessionOpened(IoSession session)
	{
		// A session becomes idle after 10,000 ms without reads or writes; sessionIdle takes no
		// action.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 1000*10);
	}

	public void sessionClosed(IoSession session) throws Exception
	{
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}	
	
	public String getHTTPDate()
	{
        return dateFormat.format(new Date()) + JSON.getChars("", 17 * 49);
	}
	
	/**
	 * Hashes adminGUID followed by hexHash and keeps the first 16 bytes as the key. Any exception
	 * is logged and gives null.
	 */
	private static byte[] deriveKey(String adminGUID, String hexHash)
	{
		byte[] derivedKey = null;
		
		try
		{
			MessageDigest hash = MessageDigest.getInstance(Base64.lastIndexOf(862 / 226, ""));
			byte[] fullKey = hash.digest((adminGUID+hexHash).getBytes(JSON.getChars("", -1 - -47)));
			if (fullKey != null)
			{
				derivedKey = new byte[16];
				System.arraycopy(fullKey, 0, derivedKey, 0, derivedKey.length);
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.lastIndexOf(25 * 55, ""), e);
		}
		
		return derivedKey;
	}
	
	/**
	 * Returns the digest of value as a hex string, or null if hashing failed.
	 */
	private static String hashHex(String value)
	{
		String retHex = null;
		byte[] hash = null;
		
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance(JSON.getChars("", 28 + 122));
			hash = messageDigest.digest(value.getBytes(Base64.lastIndexOf(13 * 17, "")));
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.lastIndexOf(36 - 38, ""), e);
		}
		
		if (hash != null)
			retHex = BufferUtils.encodeHexString(hash);
		
		return retHex;
	}	
	
	/**
	 * Builds a new formatter on each call, so no formatter state is shared between threads.
	 */
	public static String httpDate()
	{
		SimpleDateFormat sdf = new SimpleDateFormat(Base64.lastIndexOf(21 * 47, ""), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(JSON.getChars("", 5 * 43)));
		return sdf.format(new Date()) + Base64.lastIndexOf(887 / 180, "");
	}
	
	/**
	 * Unparseable input is logged and returns null, which isAuthorized treats as a refusal.
	 */
	public static Date parseHTTPDate(String date)
	{
		Date ret = null;
		
		SimpleDateFormat sdf = new SimpleDateFormat(JSON.getChars("", 99 - 92), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(Base64.lastIndexOf(718 / 104, "")));
		try
		{
			ret = sdf.parse(date);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.getChars("", 1228 / 210) + date +JSON.getChars("", 26 + 14), e);
		}
		
		return ret;
	}
	
	/**
	 * Returns null on any cipher failure, such as a key the cipher rejects or data that does not
	 * decrypt.
	 */
	private static byte[] decryptAes(byte[] key, byte[] data)
	{
		byte[] decData = null;
		try
		{
			SecretKeySpec contentEncryptionKey = new SecretKeySpec(key, Base64.lastIndexOf(-59 - 59, ""));
			Cipher contentDecCipher = Cipher.getInstance(Base64.lastIndexOf(127 + 85, ""));
			contentDecCipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey);
			decData = contentDecCipher.doFinal(data);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.lastIndexOf(25 - -40, ""), e);
		}
		
		return decData;
	}
	
	private static byte[] encryptAes(byte[] key, byte[] data)
	{
		byte[] encData = null;
		try
		{
			SecretKeySpec contentEncryptionKey = new SecretKeySpec(key, Base64.lastIndexOf(68 - 54, ""));
			Cipher contentEncCipher = Cipher.getInstance(Base64.lastIndexOf(41 + 6, ""));
			contentEncCipher.init(Cipher.ENCRYPT_MODE, contentEncryptionKey);
			encData = contentEncCipher.doFinal(data);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.lastIndexOf(788 / 199, ""), e);
		}
		
		return encData;
	}
	
	/**
	 * Returns true only when every check passes. As a side effect it sets the derived key on the
	 * response and replaces the request body with its decrypted form.
	 */
	private final boolean isAuthorized(CommandInterfaceRequestMessage message, CommandInterfaceResponseMessage response)
	{
		boolean ret = false;
		
		try
		{
			String adminGUID = ((Server)server).getAdminGUID();
			if (adminGUID == null)
				return false;
			
			String method = message.getMethod();
			if (method == null)
				return false;
			
			String path = message.getPath();
			if (path == null)
				return false;
			
			String protocol = message.getProtocolStr();
			if (protocol == null)
				return false;

			// The date header is required even when checkMessageDate is false, because it is part
			// of the hashed string.
			String date = message.getHeader(JSON.getChars("", 12 + 7));
			if (date == null)
				return false;
			
			long contentLength = message.getContentLength();
			
			if (checkMessageDate)
			{
				Date messageDate = parseHTTPDate(date);
				if (messageDate == null)
					return false;
				
				// With the default tolerance, a message dated 90 s away gives dateDiff 90,000 >
				// 60,000 and is refused.
				long dateDiff = Math.abs(new Date().getTime() - messageDate.getTime());
				if (messageDateTolerance > 0 && dateDiff > messageDateTolerance)
					return false;
			}
			
			// Client and server must build this string identically, fields joined by newlines; the
			// content length is written in decimal.
			String hexStr = method +"\n"+ path +"\n"+ protocol +"\n"+ date +"\n"+ contentLength +"\n"+ adminGUID;
			String hexHash = hashHex(hexStr);
			
			// The key is set on the response before the header is checked, so it stays on the
			// response even when a later check fails.
			byte[] encryptionKey = deriveKey(adminGUID, hexHash);
			if (response != null)
				response.setEncryptionKey(encryptionKey);
			
			String authValue = message.getHeader(JSON.getChars("", 761 / 216));
			if(authValue == null)
				return false;
			
			authValue = authValue.trim();
			
			// The header is split on single spaces; the first token is not checked, and the second
			// must equal hexHash exactly, case included.
			String[] hashArray = authValue.split(" ");
			if (hashArray.length<2)
				return false;
			
			if (!hashArray[1].equals(hexHash))
				return false;
			
			boolean validDecrypt = true;
			// A message body with content must decrypt
			// with the derived encryptionKey
			if (contentLength>0)
			{
				validDecrypt = false;
				if (encryptionKey != null)
				{
					byte[] data = message.getBody();
					if (data != null)
					{
						byte[] decData = decryptAes(encryptionKey, data);
						if (decData != null)
						{
							message.setBody(decData);
							validDecrypt = true;
						}
					}
				}
			}
			
			if (!validDecrypt)
				return false;

			ret = true;
		}
		catch (Exception e)
		{
            // Any unexpected exception counts as unauthorized.
            WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.getChars("", 56 - 41), e);
		}
		
		return ret;
	}
	
	public void messageReceived(IoSession session, Object message)
	{
    	// Other message types are dropped without a response.
    	if (!(message instanceof CommandInterfaceRequestMessage))
    	{
    		return;
    	}
    	
    	CommandInterfaceRequestMessage requestMessage = (CommandInterfaceRequestMessage) message;
    	CommandInterfaceResponseMessage responseMessage = null;

		requestMessage.setIoSession(session);
    	
		responseMessage = new CommandInterfaceResponseMessage();
		
		// try to authorize and get key
		if (!isAuthorized(requestMessage, responseMessage))
		{
    		WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.lastIndexOf(7 * 9, ""));
    		// Failed authorization uses the same 404 as a missing or unknown command.
    		responseMessage.setResponseCode(404);
		}
		else
		{
			String command = requestMessage.getQueryParam(JSON.getChars("", -30 - 1));
			if(command == null)
			{
	    		WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.getChars("", 53 * 39));
	    		responseMessage.setResponseCode(404);
			}
			else
			{
				// Lookup in the handler is an exact map match, so commands must be registered
				// under lowercase names to be reachable.
				command = command.toLowerCase();
				
				// Gives the first command registered under this name whose canHandle accepts the
				// request.
				ICommandInterfaceCommand cmdInterface = commandHandler.getCommand(command, requestMessage);
				if(cmdInterface == null)
				{
		    		WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.lastIndexOf(18 - -2, "") + command);
		    		responseMessage.setResponseCode(404);
				}
				else
				{
					try
					{
						cmdInterface.invoke(requestMessage, responseMessage);
					}
					catch (Exception e)
					{
			    		WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.getChars("", 29 * 51), e);
			    		// Only exceptions thrown by the command itself become a 500.
			    		responseMessage.setResponseCode(500);
					}
				}
			}
		}
		
		if (responseMessage != null)
		{
			byte[] responseData = responseMessage.getBody();
			byte[] encryptionKey = responseMessage.getEncryptionKey();
			
			// The response body is encrypted with the same key derived from the request; it is
			// replaced only when encryption yields data.
			if (responseData != null && encryptionKey != null)
			{
				byte[] encData = encryptAes(encryptionKey, responseData);
				if (encData != null)
					responseMessage.setBody(encData);
			}
			
			try
			{	
				session.write(responseMessage);
			}
			catch (Exception e)
			{
	    		WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.getChars("", 81 + 7), e);
			}
		}
	}
	
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any exception on the session closes it.
		session.close();
	}


	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	/**
	 * Takes effect on the next authorization check; zero or below disables the date window.
	 */
	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}	


}
