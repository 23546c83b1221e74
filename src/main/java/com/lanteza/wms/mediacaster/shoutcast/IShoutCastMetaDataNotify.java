/*
 * Listener told, per ShoutCastReceiver, of header and metadata maps and of the AAC or MP3 encoding
 * found: frequency, channel count and samples per frame.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> map);
	public void onMetaData(ShoutCastReceiver receiver, Map<String, String> map);
	public void onAACEncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame);
	public void onMP3EncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame);
}
