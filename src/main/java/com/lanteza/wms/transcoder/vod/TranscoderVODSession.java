package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The VOD transcode of an HTTP streamer session: what the source file carries (codecs and
 * bitrates, set while the file is indexed), the renditions made from it and the transcoder.
 */
public class TranscoderVODSession
{
	private Object lock = new Object();
	private IApplicationInstance appInstance = null;
	private IHTTPStreamerSession httpStreamerSession = null;
	private ILiveStreamTranscoder liveStreamTranscoder = null;
	private List<TranscoderVODDestination> vodDestinations = new ArrayList<TranscoderVODDestination>();
	private Set<String> indexedKeys = new HashSet<String>();

	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private int audioBitrate = 0;
	private int videoBitrate = 0;

	public TranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		this.appInstance = appInstance;
		this.httpStreamerSession = httpStreamerSession;
	}

	public Object getLock()
	{
		return lock;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	/**
	 * The first time vodKey is indexed, adds a rendition for each member of the name group vodKey
	 * of the application's transcoder template.
	 *
	 * @return true the first time a key is indexed
	 */
	public boolean index(IHTTPStreamerApplicationContext appContext, String vodKey)
	{
		synchronized(lock)
		{
			// The key is claimed under the lock before any work, so only one of two concurrent
			// calls for a key builds its renditions. It stays claimed if no transcoder is made or
			// a later step throws.
			if (!indexedKeys.add(vodKey))
				return false;
		}
		// Made on the first indexed key and reused for later keys until shutdown.
		if (liveStreamTranscoder == null)
			liveStreamTranscoder = createTranscoder();
		// the transcoder's constructor is its licence gate: without one the VOD transcode ends here
		if (liveStreamTranscoder == null)
			return true;
		// The template is reloaded for every newly indexed key.
		TranscoderStream transcoderStream = loadTemplate();
		// Only a name group named exactly vodKey is used; without one no renditions are added, but
		// the key still counts as indexed.
		TranscoderStreamNameGroup nameGroup = transcoderStream.getNameGroups().getNameGroup(vodKey);
		if (nameGroup != null)
		{
			for(TranscoderStreamNameGroupMember member : nameGroup.getMembers())
			{
				TranscoderStreamDestination destination = transcoderStream.getDestination(member.getName());
				// Members that name no destination in the template are skipped.
				if (destination != null)
				{
					TranscoderVODDestination vodDestination = new TranscoderVODDestination(destination);
					TranscoderStreamDestinationVideo video = destination.getVideo();
					// the rendition's frame size as the encoder works it out from the source's
					if (video != null && !video.isPassThrough() && !video.isDisable() && codecInfoVideo != null)
					{
						// setSourceVideoInfo must run before the key is indexed; otherwise the
						// rendition is added with no frame size holder.
						TranscoderVideoFrameSizeHolder frameSizeHolder = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(video.getFrameSizeWidth(), video.getFrameSizeHeight(), video.getFrameSizeFitMode(), video.getCrop(), video.getSrcRect(), video.getFourcc(), video.getScaleMode(), TranscoderStreamUtils.codecIdToFrameSizeRound(video.getCodec())));
						frameSizeHolder.calculateActualSize(codecInfoVideo.getVideoWidth(), codecInfoVideo.getVideoHeight());
						vodDestination.setVideoFrameSizeHolder(frameSizeHolder);
					}
					addVODDestination(vodDestination);
				}
			}
		}
		// Called for every newly indexed key that has a transcoder, whether or not any rendition
		// was added.
		httpStreamerSession.indexTranscoderVOD(appContext, vodKey);
		return true;
	}

	/**
	 * The transcoder of the HTTP session's stream, made as the live receiver makes its own: the
	 * first of the stream's transcoder names (comma separated) the vhost defines, VOD type 2.
	 */
	protected ILiveStreamTranscoder createTranscoder()
	{
		IMediaStream stream = httpStreamerSession.getStream();
		String transcoderNames = stream.getLiveStreamTranscoderList();
		LiveStreamTranscoderList transcoderList = appInstance.getVHost().getLiveStreamTranscoderList();
		// A null name list gives no candidates and a null result; names are trimmed, so "a, b"
		// finds "b".
		for(String transcoderName : transcoderNames == null ? new String[0] : transcoderNames.split(","))
		{
			LiveStreamTranscoderItem transcoderDef = transcoderList.getLiveStreamTranscoderDef(transcoderName.trim());
			if (transcoderDef != null)
				return LiveStreamTranscoderFactory.createInstance(stream, transcoderDef, 2);
		}
		return null;
	}

	/**
	 * The application's transcoder template, looked up as the live transcoder does: the first of
	 * its template names (comma separated) in its template folder that loads.
	 */
	protected TranscoderStream loadTemplate()
	{
		TranscoderStream transcoderStream = new TranscoderStream();
		LiveStreamTranscoderApplicationContext transcoderContext = appInstance.getTranscoderApplicationContext();
		// Templates are tried in listed order; the first that is a file and loads wins, and a
		// missing or failing one falls through to the next.
		for(String templateName : transcoderContext.getTemplateName().split(","))
		{
			File templateFile = new File(transcoderContext.getTemplateDir(), templateName.trim());
			// When called from index, liveStreamTranscoder is non-null here.
			if (templateFile.isFile() && TranscoderStreamUtils.loadTemplate(liveStreamTranscoder, transcoderStream, URLUtils.pathToFileURL(templateFile.getPath())))
				break;
		}
		return transcoderStream;
	}

	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int audioBitrate)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
			this.audioBitrate = audioBitrate;
		}
	}

	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int videoBitrate)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
			this.videoBitrate = videoBitrate;
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public List<TranscoderVODDestination> getVODDestinations()
	{
		synchronized(lock)
		{
			// A copy, so callers can iterate while renditions are added.
			return new ArrayList<TranscoderVODDestination>(vodDestinations);
		}
	}

	public void addVODDestination(TranscoderVODDestination destination)
	{
		synchronized(lock)
		{
			vodDestinations.add(destination);
		}
	}

	/**
	 * @return a copy of the AVCC (H.264 decoder configuration) bytes of a rendition's video
	 */
	public byte[] getVideoTranscoderAVCCBytes(TranscoderVODDestination destination)
	{
		// A null destination or one without AVCC bytes gives null.
		byte[] avcc = destination == null ? null : destination.getVideoAVCCBytes();
		return avcc == null ? null : avcc.clone();
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public void setLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder)
	{
		// Replaces the current transcoder without shutting it down.
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	public void shutdown(IMediaStream stream)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(lock)
		{
			// Taken and cleared under the lock, shut down outside it. Clearing indexedKeys lets a
			// later index build renditions and a new transcoder again.
			transcoder = liveStreamTranscoder;
			liveStreamTranscoder = null;
			vodDestinations.clear();
			indexedKeys.clear();
		}
		if (transcoder != null)
			transcoder.shutdown(stream);
	}
}
