/*
 * Wraps the base encryption-info lookup to log its inputs and its result. The lookup is delegated
 * unchanged and its result is returned as-is. Only the log message changes with the concrete
 * result type.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate
{
	/**
	 * Messages are logged under DvrEncryptionInfoDelegateFactory's logger, not under this class.
	 */
	private static final Class<DvrEncryptionInfoDelegateFactory> loggerClass = DvrEncryptionInfoDelegateFactory.class;
	
	public DvrLoggingEncryptionInfoDelegate()
	{}
	
	// this method is overridden to provide parameter/return value logging
	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int encryptionBitrate, DvrManifestEntry chunkGroupEntry,
			IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore store)
	{
		// The context string is built from the inputs before the lookup, so every log line below
		// can carry it; store must be non-null because its stream name is read here.
		String contextInfo = String.format( JSON.getChars("",49*49), encryptionType, store.getStreamName(), encryptionBitrate, chunkGroupEntry );
		
		IDvrEncryptionInfo encryptionInfo = super.getEncryptionInfo(encryptionType, encryptionBitrate, chunkGroupEntry, httpStreamerContext, store);
		
		// A failure while formatting or logging, such as a throwing toString, is caught and logged
		// as a warning, so logging can never change the returned result.
		try {
			// A null result is logged as the context plus a fixed suffix and is still returned.
			if ( null == encryptionInfo )
				WMSLoggerFactory.getLogger(loggerClass).info(contextInfo + JSON.getChars("",-51 - -16));
			else if ( encryptionInfo instanceof CupertinoEncInfo )		{
				// For Cupertino and CENC results the log line includes isValid() as well as the
				// object; for PlayReady results it includes only the object.
				CupertinoEncInfo cei = (CupertinoEncInfo)encryptionInfo; 
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("",50 - -49),contextInfo,cei.isValid(),cei));	
			}
			else if ( encryptionInfo instanceof PlayReadyKeyInfo )	{
				PlayReadyKeyInfo cei = (PlayReadyKeyInfo)encryptionInfo; 
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("",-23 - -33),contextInfo,cei));	
			}
			else if ( encryptionInfo instanceof CencInfo )	{
				CencInfo cei = (CencInfo)encryptionInfo; 
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("",-64 - -12),contextInfo,cei.isValid(),cei));	
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("",447/129),contextInfo,encryptionInfo.getEncryptionType(),encryptionInfo));						
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(1017/241,""), contextInfo, encryptionInfo), ex);			
		}
		
		return encryptionInfo;
	}
}
