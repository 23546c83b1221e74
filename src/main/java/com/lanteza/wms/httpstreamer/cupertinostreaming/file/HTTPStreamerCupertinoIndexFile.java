/*
 * Builds and serves an HTTP Cupertino VOD playlist for one stored file: init sets up a
 * disconnected stream and reads the encryption settings, open finds a matching media reader,
 * indexFile indexes the file and assigns encryption info to each playlist item, and fillChunk
 * writes each chunk's media through the reader, encrypting it when needed. The media reader is
 * shared between these calls and guarded by lock, and init must run before open because open reads
 * the stream it creates.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase {
	/**
	 * Set by open only when the factory's reader implements IMediaReaderCupertino; while it is
	 * null, indexFile and fillChunk skip the reader step.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private Object lock = new Object();

	private String encNamePrefix = null;
	private String encUrlPrefix = null;
	
	/**
	 * Audio-only renditions use the two audio frame sets below; all other renditions use these
	 * two.
	 */
	private ID3Frames headerFrames = new ID3Frames();
	private ID3Frames footerFrames = new ID3Frames();
	private ID3Frames headerFramesAudio = new ID3Frames();
	private ID3Frames footerFramesAudio = new ID3Frames();
	
	private boolean encryptionEnabled = false;
	private String sourceId = null;

	public HTTPStreamerCupertinoIndexFile()
	{
		super();
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String sourceId, String streamExt, String streamName, long startTimecode, long endTimecode, long frequency, TimedTextRequest timedTextRequest, String auth)
	{
		super.init(appContext, httpStreamerSession, sourceId, streamExt, streamName, startTimecode, endTimecode, frequency, timedTextRequest, auth);
		
		// The stream is never connected to a live source; it carries the name, extension and
		// session that open hands to the media reader.
		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);

		stream.setHTTPStreamerSession(httpStreamerSession);
		
		this.sourceId = sourceId;
		
		WMSProperties appCtxProps = appContext.getProperties();
		WMSProperties serverProps = appInstance.getProperties();
		
		// Each setting is read first from the HTTP streamer context properties and then from the
		// application instance properties, with the current value as the default, so an
		// instance-level value overrides the context-level one.
		encNamePrefix = appCtxProps.getPropertyStr(JSON.getChars("", 441 / 64),encNamePrefix);
		encNamePrefix = serverProps.getPropertyStr(JSON.getChars("", 6 - 41),encNamePrefix);
		
		encUrlPrefix = appCtxProps.getPropertyStr(Base64.lastIndexOf(11 + 43, ""),encUrlPrefix);
		encUrlPrefix = serverProps.getPropertyStr(Base64.lastIndexOf(54 - 32, ""),encUrlPrefix);
		
		encryptionEnabled = appCtxProps.getPropertyBoolean(Base64.lastIndexOf(29 * 15, ""), encryptionEnabled);
		encryptionEnabled = serverProps.getPropertyBoolean(JSON.getChars("", 47 * 47), encryptionEnabled);
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpStreamSession)
	{
		// Lets the reader index the file into this object; the loops further down then walk items
		// and itemKeyFrames.
		synchronized(lock) {
			if(mediaReader!=null) {
				mediaReader.indexFile(this);
			}
		}
		
		String streamFileName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		
		TranscoderVODSession vodSession = httpStreamSession.getTranscoderVODSession();
		if (vodSession != null) {
			if (audioBitrate > 0)
				vodSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if (videoBitrate > 0)
				vodSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}
		
    	// Exactly one of three sources sets encInfo and encKeyFrameInfo: module callbacks when
    	// encryption is enabled, an internally generated key when a name prefix is configured, or
    	// the utility lookup otherwise.
    	if(encryptionEnabled) {
    		// get module encryption info
			CupertinoEncInfo modEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk(
					(HTTPStreamerSessionCupertino)httpStreamSession,
					this,
					modEncInfo,
					-1,
					1
					);

    		// Module info is kept only when it reports itself valid; otherwise encInfo keeps
    		// whatever value it already held.
    		if(modEncInfo.isValid()) {
    			modEncInfo.setEncMethodIfNotSet();
    			encInfo = modEncInfo;
    		}
    		
    		if(isCreateKeyFrameOnlyPlaylist()) {
    			// get module encryption info
    			modEncInfo = new CupertinoEncInfo();
    			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk(
						(HTTPStreamerSessionCupertino)httpStreamSession,
						this,
						modEncInfo,
						-1,
						4
						);
	    		if(modEncInfo.isValid()) {
	    			modEncInfo.setEncMethodIfNotSet();
	    			encKeyFrameInfo = modEncInfo;
	    		}
    		}
    	}
    	else if (encNamePrefix != null) {
    		// The same key bytes back two separate CupertinoEncInfo objects, so the main and
    		// keyframe-only playlists can later be changed independently.
    		byte [] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, this.streamName);
    		if (encKey != null) {
    			if (httpStreamSession != null)
    					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpStreamSession, encKey);
    			String encName = encNamePrefix;
    			if(!encName.endsWith(""))
    				encName += "";
    			// The key name is the configured prefix followed by application, instance, stream
    			// extension and stream name parts.
    			encName += appInstance.getApplication().getName()+""+appInstance.getName()+""+httpStreamSession.getStreamExt()+""+httpStreamSession.getStreamName()+JSON.getChars("", 1001 / 149)
    					+JSON.getChars("", 17 + 109)+Base64.lastIndexOf(7 * 9, "")
    					+JSON.getChars("", 23 * 27)+JSON.getChars("", 1010 / 192)
    					+Base64.lastIndexOf(336 / 67, "");
    			
    			encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encName);
    			encInfo.setInternal(true);

    			encKeyFrameInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encName);
    			encKeyFrameInfo.setInternal(true);
    		}
    	}
    	else {
    		encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
    		encKeyFrameInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
    	}
    	
    	if(encInfo != null) {
	    	// Logs only the part of the key from index 28 onward, together with the key URL.
	    	if(encInfo.getEncKey() != null && encInfo.getEncUrl()!=null) {
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).
	    			info(Base64.lastIndexOf(41 - 6, "")+streamFileName+JSON.getChars("", 349 / 67)+encInfo.getEncKey().substring(28)+Base64.lastIndexOf(313 / 55, "")+encInfo.getEncUrl());
	    	}
	    	else if(encInfo.getEncMethod()==100 || encInfo.getEncMethod()==101) {
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).
				info(JSON.getChars("", 373 / 75)+streamFileName+JSON.getChars("", 239 / 40)+CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
	    	}
    	}

		Iterator<IHTTPStreamerCupertinoIndexItem> iter = items.iterator();
		
		long chunkIndex = 0;
		// Items share one CupertinoEncInfo object until the module reports a different valid one;
		// every later item then uses the new one.
		CupertinoEncInfo currentEncInfo = encInfo;
		
		while(iter.hasNext()) {
			IHTTPStreamerCupertinoIndexItem item = iter.next(); 

			if(encryptionEnabled) {
				// check if the encryption key/info changed
				CupertinoEncInfo modEncInfo = null;
				// The module receives a clone of the base info, so any change it makes does not
				// alter encInfo itself. chunkIndex counts items from 0, one per item.
				if(this.encInfo == null)
					modEncInfo = new CupertinoEncInfo();
				else
					modEncInfo = this.encInfo.clone();
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk(
						(HTTPStreamerSessionCupertino)httpStreamSession,
						this,
						modEncInfo,
						chunkIndex++,
						2
					);
				// A clone equal to the current info is dropped, so unchanged chunks keep pointing
				// at the same object.
				if(modEncInfo.isValid() && !modEncInfo.equals(currentEncInfo)) {
					modEncInfo.setEncMethodIfNotSet();
					currentEncInfo = modEncInfo;
				}
			}
			
			item.setEncInfo(currentEncInfo);
		}
		
		////
		//// vod keyframe playlist
		////
		if(isCreateKeyFrameOnlyPlaylist()) {
			// Repeats the per-item assignment for the keyframe-only playlist, starting from
			// encKeyFrameInfo and with its own chunk count starting at 0.
			Iterator<IHTTPStreamerCupertinoIndexItem> keyFrameIter = itemKeyFrames.iterator();
			chunkIndex = 0;
			currentEncInfo = encKeyFrameInfo;
			
			while(keyFrameIter.hasNext()) {
				IHTTPStreamerCupertinoIndexItem item = keyFrameIter.next(); 
	
				if(encryptionEnabled) {
					// check for module override:
					// check if the encryption key/info changed
					CupertinoEncInfo modEncInfo = null;
					if(this.encKeyFrameInfo == null)
						modEncInfo = new CupertinoEncInfo();
					else
						modEncInfo = this.encKeyFrameInfo.clone();
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk(
							(HTTPStreamerSessionCupertino)httpStreamSession,
							this,
							modEncInfo,
							chunkIndex++,
							5
						);
					if(modEncInfo.isValid() && !modEncInfo.equals(currentEncInfo)) {
						modEncInfo.setEncMethodIfNotSet();
						currentEncInfo = modEncInfo;
					}
				}
				
				item.setEncInfo(currentEncInfo);
			}
		}
	}

	@Override
	public void close()
	{
		super.close();

		try
		{
			// Clears the reader even when it was already null, so a later fillChunk or indexFile
			// skips the reader.
			synchronized(lock) {
				if(mediaReader!=null) {
					mediaReader.close();
				}
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.lastIndexOf(44 + 15, ""), e);
		}
	}

	@Override
	public void open()
	{
		super.open();
		// An existing reader is released first. close re-enters lock, which Java's reentrant
		// monitors allow.
		synchronized(lock) {
			if(mediaReader!=null) {
				this.close();
			}
			mediaReader = null;
		}
		
		try
		{
			// The local mediaReader below hides the field until it has been checked and assigned.
			String ext = streamExt+Base64.lastIndexOf(51 * 37, "");
			IMediaReader mediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(),stream.getStreams().getVHost().getMediaReaders(), ext);
			if (mediaReader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String streamStoragePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance,stream,ext,streamStoragePath,streamName);
				mediaReader.open(streamStoragePath, streamName);
				// A reader of any other type cannot fill Cupertino chunks, so it is closed and an
				// error is logged with the extension and stream name.
				if(mediaReader instanceof IMediaReaderCupertino) {
					synchronized(lock) {
						this.mediaReader  = (IMediaReaderCupertino) mediaReader;
					}
				}
				else {
					mediaReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.getChars("", 57 * 41)+streamExt+""+streamName);
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.lastIndexOf(93 - 60, ""), e);
		}
	}
	
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition renditionConfig, long timecode, boolean firstInSequence)
	{
		boolean isAudioOnly = renditionConfig.isAudioOnly();
		boolean isVideoOnly = renditionConfig.isVideoOnly();
		boolean isKeyFrameOnly = renditionConfig.isKeyFrameOnly();
		
		// The start and end listener notifications run even when no reader is open and the chunk
		// is left unfilled.
		HTTPStreamerApplicationContextCupertinoStreamer appCtx = (HTTPStreamerApplicationContextCupertinoStreamer) appContext; 
		appCtx.notifyVODListenerOnFillChunkStart(this, item, chunk, renditionConfig);

		ID3Frames headerFrames = isAudioOnly ? headerFramesAudio : this.headerFrames;
		ID3Frames footerFrames = isAudioOnly ? footerFramesAudio : this.footerFrames;
		
		CupertinoEncInfo encInfo = item.getEncInfo();
		ICupertinoEncryptor encryptor = null;
		// Items without encryption info produce no encryptor, and the chunk is written in the
		// clear.
		if(encInfo != null) {				
	        // check to see if the module updated the encInfo
			if(encryptionEnabled) {
				// The module is handed the item's own encInfo object, so any change it makes stays
				// with the item for later chunks.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk(
						(HTTPStreamerSessionCupertino)httpStreamerSession,
						this,
						encInfo,
						chunk.getChunkIndexForPlaylist(),
						isKeyFrameOnly ? 6 : 3
					);
			}

			// The encryptor is set up for this chunk's playlist index before the reader writes any
			// data through it.
			encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
			encryptor.init(encInfo, chunk.getChunkIndexForPlaylist());
		}

		synchronized(lock) {
			if(mediaReader!=null)
				mediaReader.fillChunk(
						appCtx,
						this,
						item,
						chunk,
						renditionConfig,
						timecode,
						headerFrames,
						footerFrames,
						encryptor,
						firstInSequence
				);
		}
		
		// Encryptors that work on whole chunks are applied after the reader has filled the chunk;
		// others are only passed to the reader.
		if(encryptor != null && encryptor.isChunkEncryptor()) {
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
		}

		if(encryptor != null) {
			encryptor.close();
		}
		
		appCtx.notifyVODListenerOnFillChunkEnd(this, item, chunk, renditionConfig);
	}

	@Override
	public int getID3Bitrate(CupertinoStreamingRendition renditionConfig) {
		
		boolean isAudioOnly = renditionConfig.isAudioOnly();
		boolean isVideoOnly = renditionConfig.isVideoOnly();

		// Adds header and footer frame sizes as bytes times 8000 divided by chunkDurationTarget.
		// For example, a 1000-byte header, a 500-byte footer and a target of 10000 give 800 + 400
		// = 1200. The result is 0 when the target is 0 or less.
		int calcBitrate = 0;
		
		ID3Frames headerFrames = isAudioOnly ? headerFramesAudio : this.headerFrames;
		ID3Frames footerFrames = isAudioOnly ? footerFramesAudio : this.footerFrames;
		
		if(chunkDurationTarget>0) {	
			calcBitrate = (int)(calcBitrate + headerFrames.getSize()*8L*1000L/this.chunkDurationTarget);
			calcBitrate = (int)(calcBitrate + footerFrames.getSize()*8L*1000L/this.chunkDurationTarget);
		}
		
		return calcBitrate;
	}

	@Override
	public ID3Frames getID3FramesHeader() {
		return headerFrames;
	}

	@Override
	public ID3Frames getID3FramesFooter() {
		return footerFrames;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio() {
		return headerFramesAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio() {
		return footerFramesAudio;
	}	

}
