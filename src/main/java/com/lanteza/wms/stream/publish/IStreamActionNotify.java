package com.lanteza.wms.stream.publish;

/**
 * Listener of a scheduled Stream: told when a playlist item starts and stops.
 */
public interface IStreamActionNotify
{
	/**
	 * Called with the item that begins playing on the stream.
	 */
	public void onPlaylistItemStart(Stream stream, PlaylistItem playlistItem);
	public void onPlaylistItemStop(Stream stream, PlaylistItem playlistItem);
}
