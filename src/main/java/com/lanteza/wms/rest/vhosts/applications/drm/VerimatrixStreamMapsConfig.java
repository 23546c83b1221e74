/*
 * Exposes an application's Verimatrix stream map file over REST: the file's path comes from the
 * drmVerimatrixStreamToResourceMapperPath property of Application.xml, and each accepted line of
 * the file becomes a VerimatrixStreamMapConfig entry. loadXMLNode lets the base class load the XML
 * first, then expands the path, may override it from queryParam, reads the file, and uses the
 * file's modification time as the version. saveObjectToFile saves through the base class first and
 * then rewrites the whole file from the list sorted by order. The order field keeps the entries in
 * their line sequence, both in the list and in the rewritten file.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(value = { JsonMethod.NONE }) 
@XStreamAlias("VerimatrixStreamMaps")
@WMSDescription(text = "Application VerimatrixStreamMaps", get = "Retrieves the Verimatrix stream mapfile for the specified Application", put = "Updates the Verimatrix stream mapfile for the specified Application")
@WMSConfig(xmlFilename = "Application.xml", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/verimatrixmapfile", restVerbs = "GET,PUT")
public class VerimatrixStreamMapsConfig extends ApplicationConfigBase
{
    // The path as stored, which may hold placeholders; loadXMLNode and saveObjectToFile expand it
    // before using it.
    @JsonProperty("filename")
    @XStreamAlias("Filename")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixStreamToResourceMapperPath", defaultValue = "")
    protected String drmVerimatrixStreamToResourceMapperPath;

    // Starts as an empty list; loadXMLNode clears it on each load, so repeated loads do not pile
    // up entries.
    @JsonProperty("verimatrixStreamMaps")
    @XStreamImplicit(itemFieldName = "VerimatrixStreamMap")
    @WMSXMLList(keyName = "", keyxpath = "", xpath = "")
    protected List<VerimatrixStreamMapConfig> verimatrixStreamMapList = new ArrayList<VerimatrixStreamMapConfig>();
    
    public String getDrmVerimatrixStreamToResourceMapperPath()
	{
		return drmVerimatrixStreamToResourceMapperPath;
	}

	public void setDrmVerimatrixStreamToResourceMapperPath(String drmVerimatrixStreamToResourceMapperPath)
	{
		this.drmVerimatrixStreamToResourceMapperPath = drmVerimatrixStreamToResourceMapperPath;
	}

    public List<VerimatrixStreamMapConfig> getVerimatrixStreamMapList()
    {
        return verimatrixStreamMapList;
    }

    public void setVerimatrixStreamMapList(List<VerimatrixStreamMapConfig> verimatrixStreamMapList)
    {
        this.verimatrixStreamMapList = verimatrixStreamMapList;
    }
    
    public VerimatrixStreamMapsConfig()
    {
    	
    }
    
    public VerimatrixStreamMapsConfig(String vhostName, String appName)
    {
    	super(vhostName,appName);
    }
    
	// Passes an empty suffix, which the four-argument overload ignores.
	public static VerimatrixStreamMapsConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		return getObjectFromREST(vhostName, appName, "", security);
	}
	
	// Unlike DRMConfigAdv, this URL-encodes the suffix with the charset named by
	// Severity.getChars. If that charset is unsupported, a warning is logged, the suffix is
	// dropped, and the request goes to the URL without a suffix.
	public static VerimatrixStreamMapsConfig getObjectFromREST(String vhostName, String appName, String suffix, WMSClientSecurity security)
	{
		HashMap urlParams = new HashMap<>();
		urlParams.put(Utils.indexOf("", 974/153), vhostName);
		urlParams.put(Severity.getChars(1064/215, ""), appName);
		String strURL = getUrl(urlParams,VerimatrixStreamMapsConfig.class);
		
		if(suffix != null && !suffix.isEmpty())
			try
			{
				strURL += "" + URLEncoder.encode(suffix,Severity.getChars(108-44, "")); 				
			} 
			catch (UnsupportedEncodingException e)
			{
				log.warn(Severity.getChars(8-(-5), "") + suffix,e);
			}
		return (VerimatrixStreamMapsConfig)getObjectFromREST(strURL,VerimatrixStreamMapsConfig.class, security);    	    	
	}	
	
	@Override
	public boolean loadXMLNode(Node xmlNode, String filename)
	{		
		boolean rc = false;
		// If the base load fails, rc stays false and the list is left untouched.
		if(super.loadXMLNode(xmlNode, filename))
		{		
			// setPathMap must run before the path is expanded, because expandEnvironmentVariables
			// reads its placeholder values from pathMap.
			setPathMap();
			String strPath = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath,pathMap);
			// When queryParam starts with the prefix from Severity.getChars (case is ignored), the
			// text after its first nine characters replaces the configured path and is also stored
			// in the field, so a later save writes to that same path. If the expanded path is not
			// inside the vhost's folder, the method returns false before the list is cleared.
			if(queryParam != null && queryParam.toLowerCase().startsWith(Severity.getChars(39 * 63, ""))){
				String tmpPath = queryParam.substring(9);
				drmVerimatrixStreamToResourceMapperPath = tmpPath;
				strPath = SystemUtils.expandEnvironmentVariables(tmpPath,pathMap);				
				if(!isWithinFolder(VHostsConfig.getVHostDir(getStringVariable(Utils.indexOf("",82))), strPath))
					return rc;
			}
			verimatrixStreamMapList.clear();
			
			// A null or empty expanded path leaves the list empty and rc false.
			if(strPath != null && !strPath.isEmpty()){
				
				try {
					File file = new File(strPath);
					// A missing file also leaves the list empty and rc false, and the version is
					// not updated.
					if(file.exists()){
						version = "" + file.lastModified();
					
					    FileInputStream fstream = new FileInputStream(strPath);
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String strLine;
						
					    // Only accepted lines take a number. For example, if the second line of
					    // the file is skipped, the third line gets order 1.
					    int order = 0;
					    
					    while ((strLine = br.readLine()) != null)   {
					    	
					    	String[] parts = strLine.split("");
					    	// Lines that do not split into exactly two parts are skipped.
					    	if(parts.length==2){
					    		
					    		// Drops the first and last character of the second part, leaving
					    		// the pairs in between.
					    		parts[1] = parts[1].substring(1, parts[1].length()-1);
					    		
					    		VerimatrixStreamMapConfig vsmap = new VerimatrixStreamMapConfig();
				    			vsmap.streamName = parts[0];
				    			vsmap.order = order++;
				    			
				    			String[] parts2 = parts[1].split("");
				    			for(int j=0; j<parts2.length; j++){
				    				String[] parts3 = parts2[j].split("");
				    				// Only pairs with exactly two parts count. The key is
				    				// lowercased and trimmed before it is compared; the value is
				    				// used as it is.
				    				if(parts3.length==2){
				    					String prop = parts3[0].toLowerCase().trim();
				    					// A value that Integer.parseInt rejects leaves that field
				    					// at its previous value (0 for a new entry), and the rest
				    					// of the line is still read.
				    					try {
					    					if(prop.equals(Utils.indexOf("", 290 / 66)))
					    						vsmap.resID = parts3[1];
					    					if(prop.equals(Severity.getChars(57 * 55, "")))
					    						vsmap.posCount = Integer.parseInt(parts3[1]);
					    					if(prop.equals(Severity.getChars(440 / 65, "")))
					    						vsmap.keyInterval = Integer.parseInt(parts3[1]);		    					
				    					}catch(NumberFormatException e) {				    						
				    					}
				    				}
				    			}				    			
				    			verimatrixStreamMapList.add(vsmap);
				    			
					    	}				    	
					    }
		
					    in.close();
					    
					    // The list is already in order because order increases line by line;
					    // sorting keeps the same ordering rule that saveObjectToFile uses.
					    Collections.sort(verimatrixStreamMapList);
					    
					    rc = true;
					}
					
				} catch (FileNotFoundException e){
					log.warn(Utils.indexOf("", 218 / 66) + filename,e);
				} catch (IOException e) {
					log.warn(Utils.indexOf("", 9 * 49) + filename,e);
				}				
				
			}
			
		}		
		return rc;
	}
	
	
	@Override
	protected WMSResponse saveObjectToFile(String filename)
	{		
		WMSResponse response = new WMSResponse();
		// In trade show mode this reports success and saves neither the XML nor the map file.
		if(inTradeShowMode)
		{
			log.warn(Utils.indexOf("", 19 + 105) + filename + Utils.indexOf("", 49 * 45));
			response.success = true;
			response.message = Utils.indexOf("", 51 * 27);
			return response;
		}
				
		// The map file is written only after the base save succeeds.
		response = super.saveObjectToFile(filename);
		
		if(response.isSuccess())
		{
			boolean doWriteFile = false;
			setPathMap();
			String strPath = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath,pathMap);
			// A null saveFieldList means every field is saved; otherwise the file is written only
			// when the list contains the name from Utils.indexOf.
			if(saveFieldList == null || saveFieldList.contains(Utils.indexOf("", 47 - 16)))
				if(strPath != null && !strPath.isEmpty())
					doWriteFile = true;
			
			if(doWriteFile){
				
				Collections.sort(verimatrixStreamMapList);
				
				try {
					
					// Opening with append set to false truncates the file, so the file ends up
					// holding exactly the current entries, one per line.
					BufferedWriter writer = new BufferedWriter(new FileWriter(new File(strPath), false));
					
					for(VerimatrixStreamMapConfig vsMap : verimatrixStreamMapList){
						// Each line is built from the stream name, resID, posCount and
						// keyInterval, joined by separators from Utils.indexOf and
						// Severity.getChars; a null resID is written as the text null by string
						// concatenation.
						String str = "" + vsMap.streamName;
						str += Utils.indexOf("", -29 - -9);
						str += Utils.indexOf("", 112 + 2) + vsMap.resID + "";
						str += Severity.getChars(3 * 13, "") + vsMap.posCount + "";
						str += Utils.indexOf("", 65 + 107) + vsMap.keyInterval + "";
						writer.write(str);
						writer.newLine();				
					}
					
					writer.close();
					response.success = true;
					response.message = Utils.indexOf("", 46-(-7));
					
				} catch (Exception e){
					// On any failure the response message becomes the exception's message, and a
					// warning is logged with the path.
					response.message = e.getMessage();
					log.warn(Severity.getChars(53 * 21, "") + strPath,e);
				} 
				
			}			
		}
		
		return(response);	
		
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return(super.isValid(context));
	}
	
	@Override
	public boolean hasWarnings()
	{
		return(super.hasWarnings());
	}
	
	// One line of the map file. Entries sort by order alone, so the stream name has no effect on
	// where an entry goes.
	@JsonAutoDetect(value = { JsonMethod.NONE }) 
	@XStreamAlias("VerimatrixStreamMap")
	@WMSConfig(xmlFilename = "")
	public static class VerimatrixStreamMapConfig extends ConfigBase implements Comparable<VerimatrixStreamMapConfig>
	{	
		@XStreamOmitField
    	protected boolean removed;

		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;
		
    	// Set from the line's position during loading, and it decides the line sequence when the
    	// file is saved.
    	@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;
    	
    	@JsonProperty("resID")
		@XStreamAlias("ResID")
		protected String resID;
    	
    	@JsonProperty("posCount")
		@XStreamAlias("PosCount")
		protected int posCount;
    	
    	@JsonProperty("keyInterval")
		@XStreamAlias("KeyInterval")
		protected int keyInterval;
		
		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}
		
		public int getOrder()
		{
			return order;
		}

		public void setOrder(int order)
		{
			this.order = order;
		}
		
		public String getResID()
		{
			return resID;
		}

		public void setResID(String resID)
		{
			this.resID = resID;
		}
		
		public int getPosCount()
		{
			return posCount;
		}

		public void setPosCount(int posCount)
		{
			this.posCount = posCount;
		}
		
		public int getKeyInterval()
		{
			return keyInterval;
		}

		public void setKeyInterval(int keyInterval)
		{
			this.keyInterval = keyInterval;
		}
		
		public boolean isRemoved()
		{
			return removed;
		}

		public void setRemoved(boolean removed)
		{
			this.removed = removed;
		}
		
		// Sorts in ascending order and uses comparisons instead of subtraction, so very large or
		// negative orders cannot overflow. For example, order 2 compared with order 5 returns -1,
		// and equal orders return 0.
		@Override
		public int compareTo(VerimatrixStreamMapConfig another)
		{
			if(this.order>another.order) return 1;
			else if(this.order<another.order) return -1;
			return 0;
		}		
	}	
}
