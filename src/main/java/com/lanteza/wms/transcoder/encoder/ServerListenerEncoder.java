/*
 * Runs a native VOD encoder session on its own thread, which starts once the server finishes
 * initialising. The thread creates a native instance and sends the native log backlog to the
 * server logger. If a version check on server info passes, it answers the native license
 * challenge. It then sets the native library path and initialises the instance. Finally it blocks
 * in the native run loop and destroys the instance when that loop returns.
 */
package com.lanteza.wms.transcoder.encoder;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerEncoder implements IServerNotify2
{
	/**
	 * Owns one native session handle: hSession stays 0 until createInstance returns one, and 0 is
	 * read as failure in both initSession and run.
	 */
	class EncoderThread extends Thread
	{
		private long hSession = 0;
		private Map<String, String> contextNames = new HashMap<String, String>();
		private TranscoderSessionNative session = TranscoderSessionNative.newSession();
	
		/**
		 * Drains the log statements the native side has queued for this handle and re-emits each
		 * one through the server logger. Levels 1 to 5 map to debug, info, warn, error and fatal;
		 * any other level is dropped without output.
		 */
		public void doNativeLogging()
		{
			List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
			session.getLogStatements(hSession, logStatements);
			if (logStatements.size() > 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				for (TranscoderLogStatement logStatement : logStatements)
				{
					String contextName = JSON.getChars("", 74 + 47);
					// A negative contextType means the statement has no context, so the default
					// context name is kept.
					if (logStatement.contextType >= 0)
					{
						contextName = JSON.getChars("", -58 - -15);
						String ct = null;
						String key = logStatement.contextType + "" + logStatement.contextIndex;
						// The map is read under its own lock, so any writer that also locks
						// contextNames leaves it in a consistent state for this read.
						synchronized(contextNames)
						{
							ct = contextNames.get(key);
						}
						
						if (ct != null)
							contextName += "" + ct;
					}
	
					logStatement.statement = Base64.lastIndexOf(889 / 230, "") + logStatement.statement.replace(Base64.lastIndexOf(1100 / 196, ""), contextName);
	
					switch (logStatement.level)
					{
						case 1 :
							logger.debug(logStatement.statement);
							break;
						case 2 :
							logger.info(logStatement.statement);
							break;
						case 3 :
							logger.warn(logStatement.statement);
							break;
						case 4 :
							logger.error(logStatement.statement);
							break;
						case 5 :
							logger.fatal(logStatement.statement);
							break;
					}
				}			
			}
		}
	
		private final void initSession()
		{
			try
			{
				hSession = session.createInstance();
				// Logging runs before the zero check so that native messages explaining a failed
				// createInstance are still emitted.
				doNativeLogging();
	
				if (hSession == 0)
					WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(Base64.lastIndexOf(-11 - 15, ""));
				else
				{
					String hash = (String) MediaStreamBase.sinfo.get("");
					String verStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), hash);
	
					// The license handshake runs only when the derived version string contains the
					// expected marker; otherwise the instance is initialised without a license
					// response.
					if (verStr.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(337 / 58, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(0x93))) >= 0)
					{	 		
						TranscoderLongByReference challenge = new TranscoderLongByReference();
						session.getLicenseChallenge(hSession, challenge);
	
						byte[] aesKey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(0x95)));
	
						// answer the native license challenge by XORing it with the key
						byte[] challengeArr = BufferUtils.longToByteArray(challenge.value);
						// Both offsets are read before the loop changes those bytes. The 16 key
						// bytes fold into the 8 challenge bytes, so each challenge byte is XORed
						// twice. For example, offset1 = 10 starts at index 2 and wraps after index
						// 7. The key must hold at least 16 bytes, or the index error lands in the
						// outer catch.
						int offset1 = challengeArr[3] & 0xff;
						int offset2 = challengeArr[5] & 0xff;
	
						for (int i = 0; i < 16; i++)
							challengeArr[(offset1 + i) % 8] ^= aesKey[(offset2 + i) % 16];
	
						session.setLicenseResponse(hSession, BufferUtils.byteArrayToLong(challengeArr));
					}
	
					// The library path is set before initInstance, which runs only once the
					// license step, if any, is done.
					session.setNativeLibPath(hSession, Bootstrap.getNativeLibPath());
					session.initInstance(hSession);
				}
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.lastIndexOf(57 * 9, ""), e);
			}
		}
	
		@Override
		public void run()
		{
			// vodEncoderRun blocks this thread until the native encoder stops, and only then is
			// the instance destroyed.
			initSession();
			if (hSession != 0)
			{
				session.vodEncoderRun(hSession);
				session.destroyInstance(hSession);
			}
		}
	}

	/**
	 * One thread per listener. Thread.start may run only once, so a second onServerInit on the
	 * same listener throws IllegalThreadStateException.
	 */
	EncoderThread encoderThread = new EncoderThread();
	
	@Override
	public void onServerCreate(IServer server)
	{
		
	}

	@Override
	public void onServerInit(IServer server)
	{
		encoderThread.start();	
	}

	@Override
	public void onServerShutdownStart(IServer server)
	{
		
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
		
	}

	@Override
	public void onServerConfigLoaded(IServer server)
	{
		
	}
}
