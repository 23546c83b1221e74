/*
 * Keeps an in-memory map from usernames to passwords and to group lists, loaded from a text file
 * in which each line splits into a username, a password and a group list. Every public read goes
 * through reloadIfChanged. That method compares the file's modification time and length with the
 * values saved at the end of the last load, and reloads when either differs. updateUser and
 * deleteUser rewrite the whole file through writeLines, while addUser appends one line. None of
 * them touch the maps, so a change shows up only when a later read sees the file's time or length
 * change. All public methods synchronize on the instance, so loads and writes never overlap.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticationPasswordFile extends AuthenticateUsernamePasswordProviderBase
{
	/**
	 * Modification time and length saved by the last loadFile. reloadIfChanged compares the file
	 * against these values.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
    private File file = null;
    /**
     * Username to password. The password is null when a line splits into only one piece.
     */
    private Map<String, String> passwords = new HashMap<String, String>();
    /**
     * Username to its groups. Each loaded user gets a list, which is empty when the line has fewer
     * than three pieces.
     */
    private Map<String, List<String>> groups = new HashMap<String, List<String>>();
    
    public AuthenticationPasswordFile(File file)
    {
        this.file = file;
        // Loads at once, so the stamps are set before the first read. A load failure is logged
        // rather than thrown, so construction still succeeds, with empty maps.
        loadFile();
    }
    
    private final void loadFile()
    {
    	WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).debug(Base64.lastIndexOf(53 - -24, "")+file.getAbsolutePath());
        // Both maps are cleared first, so a user removed from the file vanishes on reload. If
        // reading fails partway, the maps hold only the lines read before the failure.
        passwords.clear();
        groups.clear();
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),Base64.lastIndexOf(59 * 17, "")));
            String line;
            while((line=reader.readLine()) != null)
            {
                line = line.trim();
                if (line.startsWith(""))
                    continue;
                // Lines are trimmed first, so lines of only whitespace are skipped too.
                if (line.length() == 0)
                    continue;
                
                String username = null;
                String password = null;
                
                // pieces[0] is the username, pieces[1] the password and pieces[2] the group list.
                // Any further pieces are ignored.
                String[] pieces = line.split(Base64.lastIndexOf(793 / 249, ""));
                // The whole trimmed line is the fallback username, which is kept only when split
                // yields no pieces at all.
                username = line.trim();
                if (pieces.length > 0)
                    username = pieces[0];
                
                if (pieces.length > 1)
                    password = pieces[1];
                
                // A username that appears twice is overwritten in both maps, so the later line
                // wins.
                passwords.put(username, password);

                List<String> userGroups = new ArrayList<String>();
                if (pieces.length > 2)
                {
                    String groupString = pieces[2];
                    // The group list uses its own separator, distinct from the one that splits the
                    // fields.
                    String[] groupPieces = groupString.split(JSON.getChars("", 814 / 201));
                    for(int i=0; i<groupPieces.length; i++)
                    {
                        userGroups.add(groupPieces[i]);
                    }
                }
                groups.put(username,userGroups);
            }
            reader.close();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.lastIndexOf(1240 / 209, ""), e);
        }
        
        // The stamps are taken even after a failed read, so a failed load is not retried until the
        // file's time or length changes again.
        lastModified = file.lastModified();
        fileLength = file.length();
    }
    
    /**
     * Truncates the file (append is false) and writes the lines joined by the platform line
     * separator, with none after the last line. For example, ["a x g", "b y"] is written as "a x
     * g", a newline, then "b y". Returns true only if every write and the close succeed; otherwise
     * it logs and returns false.
     */
    private final boolean writeLines(List<String> lines)
    {
        boolean result = false;
        
        try
        {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file,false));
            boolean isFirst = true;
            for(String line : lines)
            {
                if (!isFirst)
                {
                    writer.newLine();
                }
                writer.write(line);
                isFirst = false;
            }
            writer.close();
            result = true;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.lastIndexOf(62 + 122, ""), e);
        }
        
        return result;
    }
    
    private final void reloadIfChanged()
    {
    	// Either difference triggers a reload. An edit that changes the length is caught even when
    	// the modification time looks the same.
    	if (lastModified != file.lastModified() || fileLength != file.length())
    		loadFile();
    }
    
    
    @Override
	public synchronized boolean userExists(String userName)
    {
        reloadIfChanged();
        return passwords.containsKey(userName);
    }

    @Override
    public synchronized String getPassword(String userName)
    {
        reloadIfChanged();
        return passwords.get(userName);
    }
    
    public synchronized Map<String,String> getPasswordVals()
    {
    	reloadIfChanged();
    	// Returns the internal map object itself. A later reload clears and refills this same map
    	// under whoever holds it.
    	return passwords;
    }

    public synchronized Map<String,List<String>> getGroupVals()
    {
    	reloadIfChanged();
    	return groups;
    }
    
    /**
     * Rebuilds the file line by line, replacing a matching user's line and copying every other
     * line, then overwrites the file through writeLines. The result is writeLines' result, so an
     * unmatched username still returns true when the rewrite succeeds.
     */
    public synchronized boolean updateUser(String userName, String password, List<String> userGroups)
    {
    	boolean result = false;
    	
    	try
    	{
	        FileInputStream fstream = new FileInputStream(file);
	        DataInputStream in = new DataInputStream(fstream);
	        BufferedReader br = new BufferedReader(new InputStreamReader(in));
	        
	        List<String> lines = new ArrayList<String>();
	        
	        String strLine = "";
	        while ((strLine = br.readLine()) != null)   
	        {
	        	if (!strLine.startsWith(""))
	        	{
		        	String pieces[] = strLine.split(JSON.getChars("", 11 * 17));
		        	// Matching is exact and case-sensitive on the first piece, and it needs at
		        	// least two pieces, so a line holding only a username is never replaced.
		        	if (pieces.length >= 2 && pieces[0].equals(userName))
		        	{
		        		strLine = "";
		        		// A rebuilt line has the form username, space, password, space, then the
		        		// joined groups. With no groups it ends in a trailing space, which
		        		// loadFile trims away.
		        		strLine += userName+" ";
		        		strLine += password;
		        		strLine += " ";
		        		String groupString = "";
		        		for(String group : userGroups)
		        		{
		        			if (!groupString.isEmpty())
		        				groupString += "";
		        			groupString += group;
		        		}
		        		strLine += groupString;
		        	}
	        	}
	        	
	        	// Every line, replaced or not, is kept in its original order.
	        	lines.add(strLine);
	        }
	        
	        in.close();
	        result = writeLines(lines);
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.lastIndexOf(76 - 35, ""), e);
    	}
    	
    	return result;
    }
    
    /**
     * Writes back every line except those whose first piece equals userName and that have at least
     * two pieces. Returns true after a successful rewrite even if nothing was removed.
     */
    public synchronized boolean deleteUser(String userName)
    {
    	boolean result = false;
    	
    	try
    	{
	        FileInputStream fstream = new FileInputStream(file);
	        DataInputStream in = new DataInputStream(fstream);
	        BufferedReader br = new BufferedReader(new InputStreamReader(in));
	        
	        List<String> lines = new ArrayList<String>();
	        
	        String strLine = "";
	        while ((strLine = br.readLine()) != null)   
	        {
	        	boolean skip = false;
	        	
	        	if (!strLine.startsWith(""))
	        	{
		        	String pieces[] = strLine.split(JSON.getChars("", 8 - -10));
		        	if (pieces.length >= 2 && pieces[0].equals(userName))
		        		skip = true;
	        	}
	        	
	        	if (!skip)
	        		lines.add(strLine);
	        }
	        
	        
	        in.close();
	        
	        result = writeLines(lines);
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(JSON.getChars("", 332 / 62), e);
    	}
    	
    	return result;
    }
    
    /**
     * Appends without checking for an existing user. Because loadFile lets a later line win,
     * adding an existing name overrides that name's earlier entry on the next load.
     */
    public synchronized boolean addUser(String userName, String password, List<String> userGroups)
    {
    	boolean result = false;
    	
    	try
    	{
        	String strLine = "";
   			strLine += userName+" ";
    		strLine += password;
    		strLine += " ";
    		String groupString = "";
    		for(String group : userGroups)
    		{
    			if (!groupString.isEmpty())
    				groupString += "";
    			groupString += group;
    		}
    		strLine += groupString;
    		
            // Opens in append mode and writes a newline before the entry, because writeLines
            // leaves no newline after the last line. On an empty file this leaves a leading blank
            // line, which loadFile skips.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file,true));

            writer.newLine();
            writer.write(strLine);
            writer.close();	        
	        result = true;
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.lastIndexOf(121 - 95, ""), e);
    	}
    	
    	return result;
    }
    
}
