/*
 * Loads a text file of pattern and alias pairs and resolves stream names to a
 * BuyDRMStreamNameMapMatch. Each line is split at the first occurrence of the delimiter from
 * BuyDRMStreamNameMapFiles. When no pattern holds the wildcard marker, lookups go through a hash
 * map of exact names, plus an optional catch-all last entry. Otherwise entries are scanned in file
 * order and the first match wins. findMap reloads the file when its modification time or length
 * changes, checking at most once every two seconds.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * One parsed line: the left side of the delimiter becomes pattern and the right side becomes
	 * alias.
	 */
	class StreamAlias
	{
		String pattern = null;
		String alias = null;
		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}
		public String toString()
		{
			return Base64.lastIndexOf(484 / 73, "") + this.pattern + JSON.getChars("", 11 * 45) + this.alias + Base64.lastIndexOf(-32 - 12, "");
		}
	}
	
	/**
	 * Snapshot from the last load, compared with the file by needReload.
	 */
	private long lastModified = -1L;
	private long fileLength = -1L;
	private File file = null;
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> exactAliases = new HashMap<String, StreamAlias>();
	private boolean useExactMap = true;
	private boolean hasCatchAll = false;
	/**
	 * -1 means never checked, so the first needReload call always looks at the file.
	 */
	private long lastCheckTime = -1L;
	
	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		loadAliases();
	}
	
	private final void loadAliases()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(JSON.getChars("", 60 - 27) + this.file.getAbsolutePath());

		// Clearing all state first makes a reload replace the previous entries rather than add to
		// them.
		this.aliases.clear();
		this.exactAliases.clear();
		this.useExactMap = true;
		this.hasCatchAll = false;
		
		int acount = 0;
		BufferedReader br = null;
		String delim = BuyDRMStreamNameMapFiles.getNameDelimeter();
		
		try
		{
			br = new BufferedReader(new FileReader(this.file));
			String line = null;	
			while((line = br.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;
				
				String pattern = null;
				String alias = null;
				int delimPos = line.indexOf(delim);
				
				// Lines without the delimiter are dropped.
				if (delimPos >= 0)
				{
					pattern = line.substring(0, delimPos).trim();
					// The alias starts one character past the delimiter position and is trimmed.
					alias = line.substring(delimPos + 1).trim();
				}
				
				if (pattern != null && alias != null)
				{
					StreamAlias streamAlias = new StreamAlias(pattern, alias);
					aliases.add(streamAlias);
					
					// In exact mode a duplicate pattern from a later line overwrites the earlier
					// map entry. The list keeps both, so in scan mode the earlier line wins.
					if (pattern.indexOf("") < 0)
						exactAliases.put(pattern, streamAlias);
					else
						acount++;
				}
				
			}
			
			// A final catch-all entry was counted as a wildcard, so it is subtracted. For example,
			// two exact lines plus a trailing catch-all give acount 1 then 0, and the exact map is
			// kept.
			if (this.aliases.size() > 0)
			{
				StreamAlias lastAlias = this.aliases.get(this.aliases.size() - 1);
				if (lastAlias.pattern.equals(""))
				{
					this.hasCatchAll = true;
					acount--;	// not really a pattern.
				}
			}
		
			// Any real wildcard pattern switches lookups to the ordered list scan and discards the
			// map.
			if (acount > 0)
			{
				this.exactAliases.clear();
				this.useExactMap = false;
			}
			
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(Base64.lastIndexOf(276 / 79, "") 
					+ this.file.getAbsolutePath() + JSON.getChars("", 38 - -34) + this.exactAliases.size() + "" + this.aliases.size() + JSON.getChars("", 198 / 58) 
					+ this.useExactMap + Base64.lastIndexOf(27 + 14, "") + this.hasCatchAll);
		}
		catch (Exception e)
		{
			// A read error leaves whatever entries were parsed before the failure.
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.getChars("", 53 * 61), e);	
		}
	
		try
		{
			if (br != null)
			{
				br.close();
				br = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.getChars("", 383 / 69), e);		
		}		
		
		// Recorded even after a failure, so an unchanged file is not read again on every check.
		this.lastModified = this.file.lastModified();
		this.fileLength = this.file.length();
	}
	
	private final void reloadIfChanged()
	{
		if (this.needReload())
			this.loadAliases();
	}
	
	/**
	 * Within 2000 ms of the last check this returns false without touching the file. For example,
	 * after a check at t=0, a call at t=1500 returns false and a call at t=2001 compares the file
	 * again. Each real check records its time.
	 */
	public boolean needReload()
	{
		long currTime = System.currentTimeMillis();

		// only check for modifications every two seconds at most.
		if (this.lastCheckTime >= 0 && (currTime - this.lastCheckTime) <= 2000)
			return false;
		
		this.lastCheckTime = currTime;
		
		return(this.lastModified != (this.file.lastModified()) || this.fileLength != this.file.length());
	}
	
	/**
	 * The catch-all entry matches anything and returns the whole stream name as its only wildcard
	 * value. Any other pattern is turned into a regular expression by two replace steps, wrapped
	 * and compiled on every call. Each capturing group becomes a wildcardMatches entry, in order.
	 * When the pattern has no groups, wildcardMatches stays null.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String stream, StreamAlias streamAlias)
	{
		BuyDRMStreamNameMapMatch match = null;
		String pattern = streamAlias.pattern;
		
		if (pattern.equals("")) {
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = streamAlias.pattern;
			match.alias = streamAlias.alias;
			match.wildcardMatches = new ArrayList<String>();
			match.wildcardMatches.add(stream);
		}
		else
		{
			pattern = pattern.replace("", Base64.lastIndexOf(11 * 31, "")).replace("", JSON.getChars("", -2 - 9));
			Pattern regexpMatchPattern = Pattern.compile("" + pattern + "");
			Matcher discreteMatcher = regexpMatchPattern.matcher(stream);
			// Requiring start 0 and end equal to the length rejects a find that covers only part
			// of the name.
			if (discreteMatcher.find() && (discreteMatcher.start() == 0 && discreteMatcher.end() == stream.length()))
			{
				match = new BuyDRMStreamNameMapMatch();
				match.pattern = streamAlias.pattern;
				match.alias = streamAlias.alias;
				
				if (discreteMatcher.groupCount() > 0)
				{
					match.wildcardMatches = new ArrayList<String>();
					for(int i=0; i<discreteMatcher.groupCount(); i++)
						match.wildcardMatches.add(discreteMatcher.group(i + 1));
				}
				
			}
		}
		
		return match;
	}
	
	public synchronized BuyDRMStreamNameMapMatch findMap(String stream)
	{
		this.reloadIfChanged();
		
		BuyDRMStreamNameMapMatch match = null;
		
		// if no wildcard patterns in file then just use the exact match map
		if (!this.useExactMap)
		{
			// use the stream map alias list
			Iterator<StreamAlias> iter = this.aliases.iterator();
			while(iter.hasNext())
			{
				StreamAlias streamAlias = iter.next();
				String pattern = streamAlias.pattern;
				// In scan mode exact patterns are compared with the untrimmed stream name, while
				// exact mode trims it first.
				if (pattern.indexOf("") >= 0)
				{
					match = this.matchAlias(stream, streamAlias);
					if (match != null)
						return match;
				}
				else if (pattern.equals(stream)) 
				{
					match = new BuyDRMStreamNameMapMatch();
					match.pattern = streamAlias.pattern;
					match.alias = streamAlias.alias;
					return match;
				}
				
			}
		}
		else
		{
			StreamAlias exactMatch = this.exactAliases.get(stream.trim());
			if (exactMatch != null) {
				match = new BuyDRMStreamNameMapMatch();
				match.pattern = exactMatch.pattern;
				match.alias = exactMatch.alias;
			}	
			else if (this.hasCatchAll)
			{
				StreamAlias streamAlias = this.aliases.get(this.aliases.size() - 1);
				match = this.matchAlias(stream, streamAlias);
			}
		}
	
		// Null means no entry matched.
		return match;
	}
}
