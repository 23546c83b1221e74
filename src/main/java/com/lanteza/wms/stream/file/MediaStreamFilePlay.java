/*
 * Plays stored media files for a stream by keeping a playlist of nodes and passing playback to a
 * playlist player built over that playlist. init must run first because it creates both objects;
 * before init, or after shutdown, the player-backed methods do nothing or return zero or false.
 * setName turns a stream name into a file URL under the application's storage path, rejects names
 * that resolve outside that path, and queues the node. The first node queued into an empty
 * playlist starts the player. Seeking, pausing, buffering, reset and size queries go straight to
 * the player.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	private boolean throttled = true;
	private Playlist playlist = null;
	
	private PlaylistPlayer playlistPlayer = null;
	
	public MediaStreamFilePlay()
	{
		super();
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}
	
	/**
	 * Replaces any earlier playlist and player. The player is given this same playlist object, so
	 * nodes that setName adds later are visible to it.
	 */
	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		super.init(stream, parent);
		playlist = new Playlist();
		playlistPlayer = new PlaylistPlayer(playlist, stream);
	}
	
	public void switchName(String name, String description, String streamExt, String queryStr, double startTime, double len, int flushBufferedContent)
	{
		if (playlistPlayer != null)
		{
			playlistPlayer.switchName(name, description, streamExt, queryStr, startTime, len, flushBufferedContent);
		} 
	}
	
	public void stopName(String name, String description, String streamExt, String queryStr, double startTime, double len, int flushBufferedContent)
	{
	}
	
	public void setName(String name, String description, String streamExt, String queryStr, double startTime, double len, int flushBufferedContent)
	{
		if(playlist==null)
			return;
		
		try
		{
			// Modes 1 and 3 drop current playback and every queued node, so the new name replaces
			// them. Any other value appends the node behind what is already queued.
			if(flushBufferedContent==1 || flushBufferedContent==3)
			{
				reset(true);
				playlist.clear();
			}
			
			PlaylistNode node = new PlaylistNode();
			node.setName(name);
			node.setPlayStart(startTime);
			node.setPlayLen(len);
			node.setPlayReset(flushBufferedContent);
			node.setStreamExt(streamExt);
			node.setQueryStr(queryStr);
			String storagePath = super.parent.getStreams().getAppInstance().getStreamStoragePath();
			// The check runs before the URL is built. For example, the name "../../x" with
			// extension ".flv" normalizes to a path above the storage folder, so this throws, the
			// catch below logs it, and the node is never added.
			if (!isInsideFolder(storagePath, name + node.getStreamExt()))
				throw new IllegalArgumentException("Stream name resolves outside of storage path: " + name);
			String uriPrefix = URLUtils.pathToFileURL(storagePath);
			String nodeUri = uriPrefix + "" + 
				       name + "" + 
				       node.getStreamExt();
			node.setURL(new URL(nodeUri));

			// playStart is called before the add and only when the playlist is empty, so only the
			// first node of a fresh or flushed playlist starts the player.
			if(playlist.size()==0)
			{
				playlistPlayer.playStart();
			}
			
			playlist.add(node);
		}
		catch (Exception e)
		{
			// A rejected path or a malformed URL ends up here. The playlist stays as it was, apart
			// from any clear already done for flush modes 1 and 3.
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(Base64.lastIndexOf(53 * 39, ""),e);
		}
	}

	
	public void seek(int seekPos)
	{
		if(playlistPlayer!=null) 
			playlistPlayer.seek(seekPos);
	}

	/**
	 * Both the raw path and its URL-decoded form must stay under the folder after normalization.
	 * This way an encoded "%2e%2e/" that decodes to "../" is also refused. A null folder is
	 * treated as "", which resolves against the working directory.
	 */
	private static boolean isInsideFolder(String folder, String relPath)
	{
		String base = folder == null ? "" : folder;
		String decoded = relPath;
		try
		{
			// "+" is first rewritten as "%2B" so URLDecoder keeps it as a literal plus instead of
			// turning it into a space. If decoding fails, decoded keeps the raw string and both
			// checks test the same path.
			decoded = URLDecoder.decode(relPath.replace("+", "%2B"), "UTF-8");
		}
		catch (Exception e)
		{
		}
		Path basePath = Paths.get(base).toAbsolutePath().normalize();
		return Paths.get(base, relPath).toAbsolutePath().normalize().startsWith(basePath)
			&& Paths.get(base, decoded).toAbsolutePath().normalize().startsWith(basePath);
	}
	
	public void pause(int isPause, long voHint)
	{
		
		if(playlistPlayer!=null)
			playlistPlayer.pause(isPause, voHint);
	}

	public void pauseRaw(int isPause, long voHint)
	{
		if(playlistPlayer!=null)
			playlistPlayer.pauseRaw(isPause, voHint);
	}

	public int play(OutputStream outStream, AMFObj amfResponse, AMFObj sendMethodObj, AMFObj streamingParams, long[] seekTimes)
	{
		// A closed parent map makes play report 0 without touching the player.
		if(!super.parent.isOpen())
			return 0;
		
		if(playlistPlayer!=null)
			return playlistPlayer.play(super.parent, outStream, amfResponse, sendMethodObj, streamingParams, seekTimes);
		return 0;
	}
	
	public boolean play()
	{
		if(!super.parent.isOpen())
			return false;
		return playlistPlayer!=null;
	}
	
	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		if(playlistPlayer!=null)
		{
			playlistPlayer.setBufferTime(bufferTime);
		}
	}

	public void resetNoLookup()
	{
		reset(true);
	}
	
	public void reset(boolean alwaysRewind)
	{
		if(playlistPlayer!=null)
			playlistPlayer.reset(alwaysRewind);
	}

	
	/**
	 * The player is shut down before the playlist is cleared. Both references are then nulled, so
	 * later calls fall through their null checks until init runs again.
	 */
	public void shutdown()
	{
		if(playlistPlayer!=null)
			playlistPlayer.shutdown();
		playlistPlayer = null;
		
		if(playlist!=null)
			playlist.clear();
		playlist = null;
	}
	
	public void close()
	{
	}

	
	public void interruptPlay()
	{
		if(playlistPlayer!=null)
			playlistPlayer.interruptPlay();
	}
	
	
	public void startPlay()
	{
		if(playlistPlayer!=null)
			playlistPlayer.startPlay();
	}

	
	public void switchPlay()
	{
		if(playlistPlayer!=null)
			playlistPlayer.switchPlay();
	}
	
	public boolean isThrottled()
	{
		return this.throttled;
	}
	
	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}
	
	public void updateLoggingValues()
	{
		if(playlistPlayer!=null)
			playlistPlayer.updateLoggingValues();
	}
	
	/**
	 * Reports 0 when no player exists, for example before init or after shutdown.
	 */
	public double length()
	{
		double ret = 0;
		
		if(playlistPlayer!=null)
			ret = playlistPlayer.length();
		
		return ret;
	}

	public long size()
	{
		long ret = 0l;
		
		if(playlistPlayer!=null)
			ret = playlistPlayer.size();
		
		return ret;
	}
}
