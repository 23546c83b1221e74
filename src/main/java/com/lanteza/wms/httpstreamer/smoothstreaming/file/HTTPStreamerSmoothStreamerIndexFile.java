/*
 * Indexes a single media file by creating two entries for it, one audio and one video, each built
 * with a fixed bitrate label. The index's play start, duration, seek position and vodTranscodeNGRP
 * value are copied into both entries. Both are registered through addAudioEntry and addVideoEntry
 * under fixed keys before the inherited indexFile() runs.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase {
  @Override
  public void indexFile() {
    HTTPStreamerSmoothStreamerIndexEntry indexEntryAudio = new HTTPStreamerSmoothStreamerIndexEntry(this.streamName, this.streamExt, Base64.lastIndexOf(468 / 85, ""));
    HTTPStreamerSmoothStreamerIndexEntry indexEntryVideo = new HTTPStreamerSmoothStreamerIndexEntry(this.streamName, this.streamExt, JSON.getChars("", -24 - -19));

    indexEntryAudio.setPlayStart(this.playStart);
    indexEntryAudio.setPlayDuration(this.playDuration);
    indexEntryAudio.setPlaySeek(this.playSeek);
    indexEntryAudio.setVODTranscodeNGRP(this.vodTranscodeNGRP);

    indexEntryVideo.setPlayStart(this.playStart);
    indexEntryVideo.setPlayDuration(this.playDuration);
    indexEntryVideo.setPlaySeek(this.playSeek);
    indexEntryVideo.setVODTranscodeNGRP(this.vodTranscodeNGRP);

    addAudioEntry(JSON.getChars("", -27 - 7), indexEntryAudio);
    addVideoEntry(Base64.lastIndexOf(-36 - 24, ""), indexEntryVideo);

    // This call comes last so the inherited indexing already sees both registered entries.
    super.indexFile();
  }
}
