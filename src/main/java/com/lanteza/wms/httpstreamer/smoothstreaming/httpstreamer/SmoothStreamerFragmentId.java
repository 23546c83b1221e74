/*
 * Parses a smooth streaming fragment request string into a bitrate, start timecode, chunk id,
 * session id, fragment type and info/keyframes flags. parseURL searches the lowercased string for
 * each entry of SECTIONSTARTS and reads a numeric value, with an optional prefix that decides
 * audio or video. It also records which sections were present. parseURL2 reads a second format: a
 * delimited parameter list in which the leading character of each parameter selects the field.
 * Getters expose the parsed values, and setInfo can override the info flag afterwards.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId
{
	/**
	 * The position of each marker is its meaning: the parseURL switch and the has*Section getters
	 * use indexes 0–7, so the order must stay in sync. Markers are compared against lowercased
	 * input, so only lowercase markers can match.
	 */
	public static final String SECTIONSTARTS[] = {Base64.lastIndexOf(769 / 233, ""), Base64.lastIndexOf(-38 - -29, ""), JSON.getChars("", 38 - 43), JSON.getChars("", 287 / 85), JSON.getChars("", 168 / 32), JSON.getChars("", 35 - 62), Base64.lastIndexOf(17 * 27, ""), Base64.lastIndexOf(-9 - -43, "")};
	/**
	 * A flag is set only when its section was found and its value parsed as a long.
	 */
	private boolean sectionPresent[] = new boolean[SECTIONSTARTS.length];
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	// 9 is video, 8 is audio
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;
	
	/**
	 * Always returns an object, with fields left at their defaults when nothing matches.
	 */
	public static SmoothStreamerFragmentId parseURL(String fragStr)
	{
		SmoothStreamerFragmentId fragId = new SmoothStreamerFragmentId();
		
		for(int i = 0; i < SECTIONSTARTS.length;i++)
		{
			String sectionStart = SECTIONSTARTS[i];
			
			// The search uses the lowercased text, but values are cut from the original string.
			int iSectionStart = fragStr.toLowerCase().indexOf(sectionStart);
			if (iSectionStart >= 0)
			{
				int bitrateStart = fragStr.indexOf("", iSectionStart);
				int bitrateEnd = fragStr.indexOf("", iSectionStart);
								
				if (bitrateStart >= 0 && bitrateEnd >= 0)
				{
					String prefix = null;
					String sectionValueStr = fragStr.substring(bitrateStart+1, bitrateEnd);

					int prefindex = sectionValueStr.indexOf("");
					// A separator at position 0 yields no prefix, so the fragment type keeps its
					// previous value.
					if (prefindex > 0)
					{
						prefix = sectionValueStr.substring(0, prefindex);
						sectionValueStr = sectionValueStr.substring(prefindex+1);
					}
					
					long sectionValueLong = 0L;
					boolean validValue = true;
					
					try
					{
						sectionValueLong = Long.parseLong(sectionValueStr);
					}
					catch (Exception e)
					{
						// An unparsable value leaves the section unflagged and its field
						// unchanged.
						validValue = false;
					}
					
					if (validValue)
					{
						fragId.sectionPresent[i] = true;
						
						switch(i)
						{
							case 0: // QualityLevels
								// The cast to int truncates values outside the int range.
								fragId.bitrate = (int)sectionValueLong;
								break;
							case 1: // Fragments
							case 2: // FragmentInfo
							case 5: // Keyframes
								fragId.startTimecode = sectionValueLong;
								// Both flags are reset each time a time section is parsed, so the
								// last one in marker order decides. If both the fragments and
								// keyframes sections are present, keyframes is true and info is
								// false.
								fragId.info = (i == 2);
								fragId.keyframes = (i == 5);
								
								if (prefix != null)
								{
									boolean isVideo = prefix.equalsIgnoreCase(JSON.getChars("", 22 - -23));
									fragId.fragmentType = isVideo ? 9 : 8;
								}
								break;
							case 3: // WowzaSession
								// The id is re-rendered from the parsed long, so leading zeros are
								// lost: "007" becomes "7".
								fragId.sessionId = sectionValueLong+"";
								break;
							case 4: // Chunks
								fragId.chunkId = sectionValueLong;
								
								if (prefix != null)
								{
									boolean isVideo = prefix.equalsIgnoreCase(Base64.lastIndexOf(33 * 63, ""));
									fragId.fragmentType = isVideo ? 9 : 8;
								}
								break;
						}
					}
				}
			}
		}
		
		return fragId;
	}
	
	/**
	 * Unlike parseURL, this returns null when either delimiter is missing.
	 */
	public static SmoothStreamerFragmentId parseURL2(String fragStr)
	{
		SmoothStreamerFragmentId fragId = null;
		
		int p = fragStr.lastIndexOf("");
		if (p >= 0)
		{
			fragStr = fragStr.substring(p+1);
			
			p = fragStr.lastIndexOf("");
			if (p >= 0)
			{
				fragStr = fragStr.substring(0, p);
				
				fragId = new SmoothStreamerFragmentId();
				
				String params[] = fragStr.split("");
				for(int i = 0; i < params.length;i++)
				{
					params[i] = params[i].trim();
					if (params[i].length() <= 0)
						continue;
					
					try
					{
						// The first matching prefix wins, and each value is taken from the second
						// character onward.
						if (params[i].startsWith(""))
						{
							fragId.fragmentType = 8; 
						}
						else if(params[i].startsWith(""))
						{
							fragId.fragmentType = 9; 
						}
						else if(params[i].startsWith(""))
						{
							// The session id keeps the raw text here instead of a parsed number.
							fragId.sessionId = params[i].substring(1);
						}
						else if(params[i].startsWith(""))
						{
							fragId.chunkId = Long.parseLong(params[i].substring(1));
						}
						else if(params[i].startsWith(""))
						{
							fragId.bitrate = Integer.parseInt(params[i].substring(1));
						}
						else if(params[i].startsWith(""))
						{
							fragId.startTimecode = Long.parseLong(params[i].substring(1));
						}
					}
					catch(Exception e)
					{
						
					}
				}
			}
		}
		
		return fragId;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	public boolean hasQualityLevelsSection()
	{
		return sectionPresent[0];
	}

	public boolean hasFragmentsSection()
	{
		return sectionPresent[1];
	}
	
	public boolean hasFragmentInfoSection()
	{
		return sectionPresent[2];
	}
	
	public boolean hasWowzaSessionSection()
	{
		return sectionPresent[3];
	}

	public boolean hasChunksSection()
	{
		return sectionPresent[4];
	}
	
	public boolean hasKeyframesSection()
	{
		return sectionPresent[5];
	}
	
	public boolean hasUniqueSection()
	{
		return sectionPresent[6];
	}
	
	public boolean hasStreamsSection()
	{
		return sectionPresent[7];
	}

	/**
	 * Lists the session id, bitrate, start timecode, chunk id, fragment type, info and keyframes
	 * in that order; the section flags are not included.
	 */
	public String toString() 
	{
		StringBuffer sbData = new StringBuffer();
		sbData.append(JSON.getChars("", 480 / 73));
		sbData.append(JSON.getChars("", 43 + 92)+this.sessionId+"");
		sbData.append(Base64.lastIndexOf(55 * 59, "")+this.bitrate+"");
		sbData.append(JSON.getChars("", 6 - 22)+this.startTimecode+"");
		sbData.append(Base64.lastIndexOf(112 + 9, "")+this.chunkId+"");
		sbData.append(Base64.lastIndexOf(1416 / 242, "")+this.fragmentType+"");
		sbData.append(Base64.lastIndexOf(1468 / 215, "")+this.info+"");
		sbData.append(Base64.lastIndexOf(-28 - -22, "")+this.keyframes+"");
		sbData.append("");
		
		return sbData.toString();
	}

	public boolean isInfo() {
		return info;
	}

	public void setInfo(boolean info) 
	{
		this.info = info;
	}
}
