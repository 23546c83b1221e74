/*
 * Represents one media file as an audio and/or video source for Smooth Streaming file playback. It
 * holds the file's name, extension, bitrates, codec and media info, fragment maps, PlayReady
 * settings and play window. open() builds a disconnected stream, gets a Smooth Streaming media
 * reader from MediaReaderFactory, configures and opens it, then hands this entry to the reader;
 * getAudioFragment and getVideoFragment later ask that reader for fragments. The reader references
 * are shared state guarded by mediaReaderLock, and close() drops them so isOpen() turns false.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry {
  protected boolean isVideo = false;
  protected boolean isAudio = false;
  protected String streamName = null;
  protected String streamExt = null;
  protected String bitrate = null;
  protected String playlistBitrate = null;
  protected int entryBitrateAudio = 0;
  protected int entryBitrateVideo = 0;
  protected int entryBitrateTotal = 0;
  protected int entryType = 9;

  protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
  protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();

  protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
  protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

  /**
   * Fragment maps keyed by a long value and kept sorted by key; both stay null until they are set
   * from outside.
   */
  protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
  protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
  protected IMediaStream stream = null;
  /**
   * baseReader and mediaReader hold the same reader object, once as IMediaReader for closing and
   * once as the Smooth Streaming interface for fragment requests; in this class both are read and
   * written only while mediaReaderLock is held.
   */
  protected IMediaReader baseReader = null;
  protected IMediaReaderSmoothStreamer mediaReader = null;
  protected Object mediaReaderLock = new Object();
  protected int index = 0;

  protected PlayReadyMediaInfo playReadyMediaInfo = null;

  protected boolean isPlayReadyDecrypt = false;

  protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;

  protected long playStart = 0;
  protected long playDuration = -1;
  protected long playSeek = 0;

  protected String vodTranscodeNGRP = null;

  public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate) {
    this.streamName = streamName;
    this.streamExt = streamExt;
    this.bitrate = bitrate;
  }

  /**
   * Two entries count as the same file only when both stream name and extension match by equals. A
   * null name or extension on this entry never matches, while null fields on the other entry
   * simply fail equals.
   */
  public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry) {
    if (this.streamName == null)
      return false;
    if (this.streamExt == null)
      return false;
    return this.streamName.equals(entry.streamName) && this.streamExt.equals(entry.streamExt);
  }

  public String getStreamName() {
    return this.streamName;
  }

  public void setStreamName(String streamName) {
    this.streamName = streamName;
  }

  public String getStreamExt() {
    return this.streamExt;
  }

  public void setStreamExt(String streamExt) {
    this.streamExt = streamExt;
  }

  public String getBitrate() {
    return this.bitrate;
  }

  public void setBitrate(String bitrate) {
    this.bitrate = bitrate;
  }

  public boolean isVideo() {
    return this.isVideo;
  }

  public void setVideo(boolean isVideo) {
    this.isVideo = isVideo;
  }

  public boolean isAudio() {
    return this.isAudio;
  }

  public void setAudio(boolean isAudio) {
    this.isAudio = isAudio;
  }

  public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags() {
    return this.videoFrags;
  }

  public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags) {
    this.videoFrags = videoFrags;
  }

  public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags() {
    return this.audioFrags;
  }

  public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags) {
    this.audioFrags = audioFrags;
  }

  /**
   * Closes the reader under the lock and swallows any close error, then clears both references so
   * isOpen() returns false and fragment requests return null. The outer catch logs anything else
   * that is thrown. A later open() can install a new reader.
   */
  public void close() {
    try {
      synchronized (this.mediaReaderLock) {
        if (this.baseReader != null)
          try {
            this.baseReader.close();
          } catch (Exception localException) {
          }
        this.baseReader = null;
        this.mediaReader = null;
      }
    } catch (Exception e) {
      WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.getChars("", 125 + 126), e);
    }
  }

  public boolean isOpen() {
    synchronized (this.mediaReaderLock) {
      return this.mediaReader != null;
    }
  }

  /**
   * Sets up the reader in a fixed order: its audio/video flags, versions and session are set
   * before init, init runs before open, and indexEntry(this) comes after open. An exception is
   * logged and leaves the audio/video flags untouched, so only a missing or unsuitable reader
   * clears them.
   */
  public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smoothVersionMajor, int smoothVersionMinor) {
    try {
      String fullStreamName = getStreamName();
      String streamExt = getStreamExt();

      MediaStreamMap streams = appInstance.getStreams();
      // The disconnected stream carries the stream name, extension and HTTP session to the reader;
      // it is built from the application's stream map and a fresh, empty WMSProperties.
      this.stream = new MediaStreamDisconnected();
      this.stream.init(streams, 0, new WMSProperties());
      this.stream.setName(fullStreamName, null, streamExt, null, 0.0D, -1.0D, 1);
      this.stream.setHTTPStreamerSession(httpSession);

      // The reader type is the stream extension plus a fixed suffix, and the factory uses it to
      // pick among the virtual host's registered media readers.
      String fileType = this.streamExt + Base64.lastIndexOf(1501 / 234, "");
      IMediaReader mediaReaderSS = null;

      mediaReaderSS = MediaReaderFactory.getInstance(
              this.stream.getStreams().getAppInstance(),
              this.stream.getStreams().getVHost().getMediaReaders(), fileType);
      // A null result, or a reader that is not a Smooth Streaming reader, is skipped and leaves
      // the reader references as they were.
      if ((mediaReaderSS != null) && ((mediaReaderSS instanceof IMediaReaderSmoothStreamer))) {
        String streamStoragePath = appInstance.getStreamStoragePath();

        IMediaReaderSmoothStreamer mediaReaderSS2 = (IMediaReaderSmoothStreamer) mediaReaderSS;
        mediaReaderSS2.setSmoothVideo(this.isVideo);
        mediaReaderSS2.setSmoothAudio(this.isAudio);
        mediaReaderSS2.setSmoothStreamingMediaMajorVersion(smoothVersionMajor);
        mediaReaderSS2.setSmoothStreamingMediaMinorVersion(smoothVersionMinor);
        mediaReaderSS2.setHttpStreamerSession(httpSession);

        mediaReaderSS2.init(appInstance, this.stream, fileType, streamStoragePath, fullStreamName);

        mediaReaderSS2.open(streamStoragePath, fullStreamName);

        mediaReaderSS2.indexEntry(this);

        // Bitrates are read after indexEntry(this), so they reflect whatever the entry holds at
        // that point. A bitrate of zero or less means that track's codec info is not passed to the
        // transcoder session.
        TranscoderVODSession transcodeSession = httpSession.getTranscoderVODSession();
        if (transcodeSession != null) {
          if (this.entryBitrateAudio > 0)
            transcodeSession.setSourceAudioInfo(this.codecInfoAudio, this.entryBitrateAudio);
          if (this.entryBitrateVideo > 0) {
            transcodeSession.setSourceVideoInfo(this.codecInfoVideo, this.entryBitrateVideo);
          }
        }
        // The reader is published only after it is fully set up, so concurrent fragment requests
        // see either no reader or a ready one.
        synchronized (this.mediaReaderLock) {
          this.baseReader = mediaReaderSS;
          this.mediaReader = mediaReaderSS2;
        }
      }

      boolean noReader;
      synchronized (this.mediaReaderLock) {
        noReader = this.mediaReader == null;
      }
      // Without a reader the entry stops claiming audio or video: an entry opened with isVideo
      // true but no matching reader ends with isVideo false.
      if (noReader) {
        setVideo(false);
        setAudio(false);
      }
    } catch (Exception e) {
      WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.getChars("", 123 + 125), e);
    }
  }

  /**
   * Keeps only the first fragment, shortened by 8 bytes at its end. For example, a fragment at
   * offset 100 with length 500 becomes offset 100, length 492, over the same buffer. Further
   * fragments are dropped, and an empty list or a first fragment of 8 bytes or fewer yields an
   * empty list.
   */
  private final PacketFragmentList stripFragmentHeader(PacketFragmentList list) {
    PacketFragmentList out = new PacketFragmentList();

    List<IPacketFragment> frags = list.getFragments();
    if (frags.size() > 0) {
      IPacketFragment frag = frags.get(0);
      if (frag.getLen() > 8) {
        out.addPacketFragment(new PacketFragment(frag.getBuffer(), frag.getOffset(), frag.getLen() - 8));
      }
    }
    return out;
  }

  /**
   * Asks the reader for an audio fragment while holding the lock, so close() cannot clear it
   * mid-call, and returns null when the entry is not open. Stripping happens outside the lock and
   * replaces the list inside the returned object.
   */
  public SmoothStreamerFileFragmentList getAudioFragment(long fragmentNumber, int trackIndex, boolean stripHeader) {
    SmoothStreamerFileFragmentList frag = null;
    synchronized (this.mediaReaderLock) {
      if (this.mediaReader != null)
        frag = this.mediaReader.getAudioFragment(this, fragmentNumber, trackIndex);
    }
    if ((frag != null) && (stripHeader))
      frag.fragmentList = stripFragmentHeader(frag.fragmentList);
    return frag;
  }

  /**
   * Video counterpart of getAudioFragment, with the same locking, null result and stripping
   * behaviour.
   */
  public SmoothStreamerFileFragmentList getVideoFragment(long fragmentNumber, int trackIndex, boolean stripHeader) {
    SmoothStreamerFileFragmentList frag = null;
    synchronized (this.mediaReaderLock) {
      if (this.mediaReader != null)
        frag = this.mediaReader.getVideoFragment(this, fragmentNumber, trackIndex);
    }
    if ((frag != null) && (stripHeader))
      frag.fragmentList = stripFragmentHeader(frag.fragmentList);
    return frag;
  }

  public int getIndex() {
    return this.index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public SmoothStreamingMediaInfoVideo getMediaInfoVideo() {
    return this.mediaInfoVideo;
  }

  public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo) {
    this.mediaInfoVideo = mediaInfoVideo;
  }

  public SmoothStreamingMediaInfoAudio getMediaInfoAudio() {
    return this.mediaInfoAudio;
  }

  public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio) {
    this.mediaInfoAudio = mediaInfoAudio;
  }

  public String getPlaylistBitrate() {
    return this.playlistBitrate;
  }

  /**
   * An empty string is stored as null, so callers only need to test for null.
   */
  public void setPlaylistBitrate(String playlistBitrate) {
    if ((playlistBitrate != null) && (playlistBitrate.length() == 0))
      playlistBitrate = null;
    this.playlistBitrate = playlistBitrate;
  }

  public PlayReadyMediaInfo getPlayReadyMediaInfo() {
    return this.playReadyMediaInfo;
  }

  public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo) {
    this.playReadyMediaInfo = playReadyMediaInfo;
  }

  public IHTTPStreamerSmoothStreamerIndex getStreamerIndex() {
    return this.streamerIndex;
  }

  public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex) {
    this.streamerIndex = streamerIndex;
  }

  public int getEntryBitrateAudio() {
    return this.entryBitrateAudio;
  }

  public void setEntryBitrateAudio(int entryBitrateAudio) {
    this.entryBitrateAudio = entryBitrateAudio;
  }

  public int getEntryBitrateVideo() {
    return this.entryBitrateVideo;
  }

  public void setEntryBitrateVideo(int entryBitrateVideo) {
    this.entryBitrateVideo = entryBitrateVideo;
  }

  public int getEntryBitrateTotal() {
    return this.entryBitrateTotal;
  }

  public void setEntryBitrateTotal(int entryBitrateTotal) {
    this.entryBitrateTotal = entryBitrateTotal;
  }

  public int getEntryType() {
    return this.entryType;
  }

  public void setEntryType(int entryType) {
    this.entryType = entryType;
  }

  public long getPlayStart() {
    return this.playStart;
  }

  public void setPlayStart(long playStart) {
    this.playStart = playStart;
  }

  public long getPlayDuration() {
    return this.playDuration;
  }

  public void setPlayDuration(long playDuration) {
    this.playDuration = playDuration;
  }

  public long getPlaySeek() {
    return this.playSeek;
  }

  public void setPlaySeek(long playSeek) {
    this.playSeek = playSeek;
  }

  public boolean isPlayReadyDecrypt() {
    return this.isPlayReadyDecrypt;
  }

  public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt) {
    this.isPlayReadyDecrypt = isPlayReadyDecrypt;
  }

  public MediaCodecInfoVideo getCodecInfoVideo() {
    return this.codecInfoVideo;
  }

  public MediaCodecInfoAudio getCodecInfoAudio() {
    return this.codecInfoAudio;
  }

  public String getVODTranscodeNGRP() {
    return this.vodTranscodeNGRP;
  }

  public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
    this.vodTranscodeNGRP = vodTranscodeNGRP;
  }
}
