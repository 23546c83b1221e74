/*
 * Maps stream names to Verimatrix content settings read from a text file at mapPath. Each line is
 * split at the delimiter into a stream name and a description, which parseResource turns into
 * content id, position count, key rotate interval and key ids with their derived positions.
 * loadMapFile builds a fresh map and swaps it in under lock only after a complete read.
 * streamToResource checks the file's modification time and size on every call and reloads when
 * either changed. setMapPath must be called before init, which performs the first load.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	/**
	 * keyIds and positions are filled in step, so index i in each refers to the same entry; -1
	 * means unset.
	 */
	class ResourceHolder
	{
		String streamName = null;
		String contentId = null;
		long positionCount = -1;
		int keyRotateInterval = -1;
		List<String> keyIds = new ArrayList<String>();
		List<Long> positions = new ArrayList<Long>();
	}
	
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";
		
	public ResourceHolder parseResource(String line)
	{
		ResourceHolder resourceHolder = new ResourceHolder();
		
		line = line.trim();
		if (line.startsWith(""))
			line = line.substring(1);
		if (line.endsWith(""))
			line = line.substring(0, line.length()-1);
		String[] parts = line.split("");
		for(int i=0; i<parts.length; i++)
		{
			String part = parts[i].trim();
			if (part.length() == 0)
				continue;
			int pos = part.indexOf("");
			// Parts without the name/value separator are ignored.
			if (pos < 0)
				continue;
			String name = part.substring(0, pos).trim();
			String value = part.substring(pos+1).trim();
			if (name.equalsIgnoreCase(Base64.lastIndexOf(-30 - 57, "")))
				resourceHolder.contentId = value;
			else if (name.equalsIgnoreCase(Base64.lastIndexOf(136, "")))
			{
				// An unparsable number leaves -1, which streamToResource treats as unset.
				long longValue = -1L;
				try
				{
					longValue = Long.parseLong(value);
				}
				catch(Exception e)
				{
				}
				resourceHolder.positionCount = longValue;
			}
			else if (name.equalsIgnoreCase(JSON.getChars("", 1642 / 248)))
			{
				long longValue = -1L;
				try
				{
					longValue = Long.parseLong(value);
				}
				catch(Exception e)
				{
				}
				// Narrowed to int, so values beyond the int range wrap.
				resourceHolder.keyRotateInterval = (int)longValue;				
			}
			else if (name.equalsIgnoreCase(JSON.getChars("", 25 * 61)))
			{
				String[] posVals = null;
				posVals = value.split(JSON.getChars("", 43 * 21));
				
				for(String posVal : posVals)
				{
					posVal = posVal.trim();
					// Accepts only 36-character ids with dashes at indexes 8, 13, 18 and 27; the 8
					// hex characters after index 27 give the position.
					if (posVal.length() != 36)
						continue;
					if (posVal.charAt(8) != '-' || posVal.charAt(13) != '-' || posVal.charAt(18) != '-' || posVal.charAt(27) != '-')
						continue;
					String partial = posVal.substring(28);
					long longValue = -1L;
					try
					{
						// The mask keeps the decoded 32-bit value unsigned, so a value with the
						// top bit set becomes a large positive long. A failed decode leaves -1 but
						// still adds the id, so both lists stay aligned.
						longValue = ((long)BufferUtils.byteArrayToInt(BufferUtils.decodeHexString(partial))) & 0xFFFFFFFFL;
					}
					catch(Exception e)
					{
					}
					resourceHolder.keyIds.add(posVal);
					resourceHolder.positions.add(longValue);
				}
			}
		}
		
		// Caps positionCount at the number of key ids, e.g. 10 with 4 ids becomes 4; with no ids
		// the count is left as parsed.
		int eCount = resourceHolder.keyIds.size();
		if (eCount > 0)
		{
			if (resourceHolder.positionCount > eCount)
				resourceHolder.positionCount = eCount;
		}
		
		return resourceHolder;
	}
	
	
	public void loadMapFile()
	{
		Map<String, ResourceHolder> tmpMap = new HashMap<String, ResourceHolder>();
		String line = null;
		BufferedReader br = null;
		long mapFileLastModDateTmp = -1;
		long mapFileLastSizeTmp = -1;
		boolean loadValid = false;
		try
		{
            File mapFile = new File(mapPath);
            // A missing file logs a warning and leaves loadValid false, so the current map is
            // kept.
            if (!mapFile.exists())
            {
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.lastIndexOf(15 * 39, "")+mapPath+Base64.lastIndexOf(391 / 122, ""));
            }
            else
            {
                br = new BufferedReader(new FileReader(mapFile));
                while((line = br.readLine()) != null)
                {
                	line = line.trim();
                	if (line.startsWith("") || line.length() == 0)
                		continue;
                	String name = null;
                	String value = null;
                	
                	// Splits at the first delimiter only, so the value may itself contain the
                	// delimiter.
                	int pos = line.indexOf(delimiter);
                	if (pos < 0)
                		continue;
            
                	name = line.substring(0, pos).trim();
                	value = line.substring(pos+1).trim();
                	
                	if (name == null || value == null)
                		continue;
                	ResourceHolder resourceHolder = parseResource(value);
                	resourceHolder.streamName = name;
                	// Lines without a content id are dropped from the new map with a warning.
                	if (resourceHolder.contentId == null)
                		WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.lastIndexOf(-37 - -7, "")+name);
                	else
                		tmpMap.put(name, resourceHolder);
                }
                
                br.close();
                br = null;
                
                mapFileLastModDateTmp = mapFile.lastModified();
                mapFileLastSizeTmp = mapFile.length();
                loadValid = true;
            }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.lastIndexOf(105 + 57, ""), e);
		}
		// Closes the reader if an exception left it open; on the normal path it is already null.
		try
		{
			if (br != null)
				br.close();
			br = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.getChars("", 397 / 93), e);
		}
		
		// An exception during the read skips this block, discarding the partial map and keeping
		// the old one.
		if (loadValid)
		{
			int mapCount = 0;
			synchronized(lock)
			{
				map.clear();
				map.putAll(tmpMap);
				// File.lastModified returns 0 when the time is unavailable; then the previous
				// stamps are kept.
				if (mapFileLastModDateTmp > 0)
				{
					mapFileLastModDate = mapFileLastModDateTmp;
					mapFileLastSize = mapFileLastSizeTmp;
				}
				
				mapCount = map.size();
			}
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(JSON.getChars("", -8 - 47)+mapCount);
		}
	}
	
	/**
	 * Reports a change only when the file exists and its date or size differs from the last
	 * successful load. For example, stamps of 1000 and 2048 with a current size of 2100 return
	 * true. A missing file yields -1 for both and reports no change, so the old map stays in use.
	 */
	public boolean mapFileChanged()
	{
        long modDate = -1;
        long mapSize = -1;
    	try
    	{
            File mapFile = new File(mapPath);
            if (mapFile.exists())
            {
                modDate =  mapFile.lastModified();
                mapSize = mapFile.length();
            }
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.lastIndexOf(168 / 34, ""), e);
    	}

        if ((modDate > 0 && modDate != mapFileLastModDate) || (mapSize > 0 && mapSize != mapFileLastSize))
            return true;
        return false;
	}

	@Override
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadMapFile();
	}

	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}
	
	public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String mapPath)
	{
        this.mapPath = mapPath;
	}
	
	@Override
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
			loadMapFile();
		
		ResourceHolder resourceHolder = null;
		synchronized(lock)
		{
			resourceHolder = map.get(streamName);
		}
		
		VerimatrixResourceToStream resourceToStream = null;
		if (resourceHolder != null)
		{
			resourceToStream = new VerimatrixResourceToStream();
			resourceToStream.streamName = resourceHolder.streamName;
			resourceToStream.contentId = resourceHolder.contentId;
			if (resourceHolder.positionCount >= 0)
				resourceToStream.positionCount = resourceHolder.positionCount;
			if (resourceHolder.keyRotateInterval >= 0)
				resourceToStream.keyRotateInterval = resourceHolder.keyRotateInterval;
			if (!resourceHolder.keyIds.isEmpty())
				resourceToStream.keyIds.addAll(resourceHolder.keyIds);
			if (!resourceHolder.positions.isEmpty())
				resourceToStream.positions.addAll(resourceHolder.positions);
		}

		return resourceToStream;
	}
}
