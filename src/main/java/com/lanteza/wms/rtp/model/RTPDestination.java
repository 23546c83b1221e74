/*
 * Describes one RTP output target: a shared host with optional separate audio and video hosts,
 * ports for audio, video or a single stream, a TTL, an RTP-wrapped flag and a name. A port counts
 * as set only when it is above zero; -1 is the unset default. toString builds a one-line
 * description whose port part depends on which ports are set, and the audio and video host getters
 * fall back to the shared host.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = JSON.getChars("", 45 * 23);
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	/**
	 * Default TTL of 63 unless setTTL changes it; toString prints it.
	 */
	private int ttl = 63;
	/**
	 * -1 means unset; isStream and toString treat only positive values as configured.
	 */
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true; 
	private String name = JSON.getChars("", 27 * 45);

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		String portStr="";

		// A positive stream port takes precedence, so audio and video ports are ignored even when
		// set; if no port is positive, portStr stays empty.
		if(isStream())
		{
			portStr = Base64.lastIndexOf(506 / 143, "")+getHost()+""+getStreamPort()
					+JSON.getChars("", 11 + 13);
		}
		else
		{
			if(videoPort>0 && audioPort>0) //both audio and video
			{
				portStr = Base64.lastIndexOf(5 * 45, "")+getAudioHost()+""+getAudioPort()
						+Base64.lastIndexOf(-15 - 57, "")+getVideoHost()+""+getVideoPort()
						+Base64.lastIndexOf(31 * 47, "");
			}
			else if(videoPort>0) //video only
			{
				portStr = JSON.getChars("", 17 * 43)+getVideoHost()+""+getVideoPort()
						+Base64.lastIndexOf(854 / 171, "");
			}
			else if(audioPort>0) //audio only
			{
				portStr = Base64.lastIndexOf(9 * 35, "")+getAudioHost()+""+getAudioPort()
						+JSON.getChars("", 894 / 151);
			}
		}
		
		sb.append(JSON.getChars("", 61 + 72));
		sb.append(Base64.lastIndexOf(583 / 158, "")+name+Base64.lastIndexOf(79 + 50, ""));
		sb.append(portStr);
		sb.append(JSON.getChars("", 24 - -1)+ttl+Base64.lastIndexOf(43 * 21, ""));
		sb.append(Base64.lastIndexOf(70 - 62, "")+rtpWrapped+"");
		sb.append("");
		
		return sb.toString();
	}
	
	/**
	 * The first non-null of host, videoHost and audioHost is tested; the result is false when all
	 * are null or when NetworkUtils throws.
	 */
	public boolean isMulticast()
	{
		boolean result = false;
		String address = null;
		if (host != null)
			address = host;
		else if (videoHost != null)
			address = videoHost;
		else if (audioHost != null)
			address = audioHost;
 
		if (address != null)
		{
			try
			{
				result = NetworkUtils.isAddressMulticast(address);
			}
			catch (Exception e) {}
		}
		
		return result;
	}

	public boolean isStream()
	{
		return streamPort > 0;
	}


	public String getHost()
	{
		return host;
	}
	public void setHost(String host)
	{
		this.host = host;
	}
	public int getVideoPort()
	{
		return videoPort;
	}
	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}
	public int getAudioPort()
	{
		return audioPort;
	}
	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}
	public int getStreamPort()
	{
		return streamPort;
	}
	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}
	/**
	 * With no video-specific host the shared host is returned, which may itself be null.
	 */
	public String getVideoHost()
	{
		return videoHost==null?host:videoHost;
	}
	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}
	/**
	 * Same fallback to the shared host as for video.
	 */
	public String getAudioHost()
	{
		return audioHost==null?host:audioHost;
	}
	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}
	public String getHostType()
	{
		return hostType;
	}
	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}
	public int getTTL()
	{
		return ttl;
	}
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
}
