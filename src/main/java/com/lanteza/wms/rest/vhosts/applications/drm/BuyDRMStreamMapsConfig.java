/*
 * Loads and saves a per-application stream map file: each line names a stream and carries keyID,
 * contentID and mediaID values, and is exposed as a list of BuyDRMStreamMapConfig entries.
 * loadXMLNode first lets the base class read Application.xml, then resolves the map file path
 * against pathMap and parses the file. saveObjectToFile saves through the base class first, then
 * rewrites the whole map file from the list. Both paths sort the list by each entry's order, so
 * file line order and list order stay aligned. getObjectFromREST fetches the same object remotely
 * through the REST location declared on the class.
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
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("BuyDRMStreamMaps")
@WMSDescription(get = "Retrieves the BuyDRM stream mapfile for the specified Application", put = "Updates the BuyDRM stream mapfile for the specified Application", text = "Application BuyDRMStreamMaps")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/buydrmmapfile", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class BuyDRMStreamMapsConfig extends ApplicationConfigBase
{
	/**
	 * Path of the map file as stored in Application.xml; it may contain variables that are
	 * expanded with pathMap before use.
	 */
	@XStreamAlias("BuyDRMStreamNameMapFile")
	@JsonProperty("buyDRMStreamNameMapFile")
	@WMSXMLProperty(root = "/Root/Application",name="drmBuyDRMStreamNameMapFile",defaultValue="")
	protected String drmBuyDRMStreamNameMapFile = null;

	/**
	 * Entries appear as repeated BuyDRMStreamMap elements directly under the root, with no wrapper
	 * element; the list is replaced, not merged, on each load.
	 */
	@XStreamImplicit(itemFieldName = "BuyDRMStreamMap")
	@JsonProperty("buyDRMStreamMaps")
	protected List<BuyDRMStreamMapConfig> buyDRMStreamMapList = new ArrayList<BuyDRMStreamMapConfig>();

	public List<BuyDRMStreamMapConfig> getBuyDRMStreamMapList()
	{
		return buyDRMStreamMapList;
	}

	public void setBuyDRMStreamMapList(List<BuyDRMStreamMapConfig> buyDRMStreamMapList)
	{
		this.buyDRMStreamMapList = buyDRMStreamMapList;
	}

	public String getDrmBuyDRMStreamNameMapFile()
	{
		return drmBuyDRMStreamNameMapFile;
	}

	public void setDrmBuyDRMStreamNameMapFile(String drmBuyDRMStreamNameMapFile)
	{
		this.drmBuyDRMStreamNameMapFile = drmBuyDRMStreamNameMapFile;
	}

	public BuyDRMStreamMapsConfig()
	{
		super();
	}
	
	public BuyDRMStreamMapsConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	/**
	 * Returns true only when the map file exists and was read without an IOException; every early
	 * exit returns false.
	 */
	public boolean loadXMLNode(Node node, String displayName)
	{
		boolean ret = false;

		if (!super.loadXMLNode(node, displayName))
			return ret;
		
		// pathMap must be filled before either expandEnvironmentVariables call below.
		setPathMap();

		String serverStreamNameMapFile = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);		
		// A query parameter with the checked prefix replaces the configured path: its first nine
		// characters are dropped, and the result must resolve inside the virtual host folder, or
		// loading stops before the list is touched.
		if(this.queryParam!=null && queryParam.toLowerCase().startsWith(Utils.indexOf("",749/145))){
			drmBuyDRMStreamNameMapFile = this.queryParam.substring(9);
			serverStreamNameMapFile = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);
			if (!isWithinFolder(VHostsConfig.getVHostDir(getStringVariable(Utils.indexOf("",82))), serverStreamNameMapFile))
				return ret;
		}
		
		// Clearing here means an empty or missing map file leaves an empty list, not the entries
		// from an earlier load.
		buyDRMStreamMapList.clear();

		if (serverStreamNameMapFile == null || serverStreamNameMapFile.isEmpty())
			return ret;

		try
		{
			File mapFile = new File(serverStreamNameMapFile);
			if (!mapFile.exists())
				return ret;
			
			// The file's modification time, as a decimal string, becomes the object's version.
			version = mapFile.lastModified()+"";

			FileInputStream fstream = new FileInputStream(serverStreamNameMapFile);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			int order = 0;
			while ((strLine = br.readLine()) != null)
			{
				String[] commaParts = strLine.split("");
				// Only lines that split into exactly two parts become entries; any other line is
				// skipped and does not use up an order number.
				if (commaParts.length == 2)
				{
					// Strips the first and last character of the second part before it is split
					// into name/value pieces.
					commaParts[1] = commaParts[1].substring(1, commaParts[1].length() - 1);

					BuyDRMStreamMapConfig streamMap = new BuyDRMStreamMapConfig();
					streamMap.streamName = commaParts[0];
					// Order follows accepted line position: three accepted lines get 0, 1 and 2,
					// so the later sort keeps file order.
					streamMap.order = order++;

					String[] parts = commaParts[1].split("");
					for (int s = 0; s < parts.length; s++)
					{
						String[] part = parts[s].split("");
						if (part.length == 2)
						{
							// Names are lowercased and trimmed, but values are kept as written;
							// unknown names are ignored, and a missing name leaves that field
							// null.
							String nvName = part[0].toLowerCase().trim();
							if (nvName.equals(Severity.getChars(524/125,"")))
								streamMap.keyID = part[1];
							if (nvName.equals(Utils.indexOf("",951/254)))
								streamMap.contentID = part[1];
							if (nvName.equals(Utils.indexOf("",2+53)))
								streamMap.mediaID = part[1];
						}
					}
					buyDRMStreamMapList.add(streamMap);
				}
			}
			in.close();
			// must be in order
			Collections.sort(buyDRMStreamMapList);
			
			ret = true;
		}
		catch (FileNotFoundException fnfe)
		{
			log.warn(Utils.indexOf("",19+77)+displayName, fnfe);
		}
		catch (IOException ioe)
		{
			log.warn(Utils.indexOf("",7+75)+displayName, ioe);
		}

		return ret;
	}

	/**
	 * Returns the base class response unchanged whenever the map file is not rewritten; the map
	 * file is only written after the base save succeeds.
	 */
	protected WMSResponse saveObjectToFile(String displayName)
	{
		WMSResponse resp = new WMSResponse();
	
		// In trade show mode nothing is written, yet success is reported.
		if (inTradeShowMode)
		{
			log.warn(Utils.indexOf("",43+45)+displayName+Severity.getChars(15*3,""));
			resp.setSuccess(true);
			resp.setMessage(Utils.indexOf("",17*3));
			return resp;
		}

		resp = super.saveObjectToFile(displayName);
		if(!resp.isSuccess())
			return resp;
	
		setPathMap();

		String serverStreamNameMapFile = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);
		// When a field list is given and it lacks the checked entry, the map file is left as it
		// is.
		if(saveFieldList !=null && !saveFieldList.contains(Utils.indexOf("",29*29)))
			return resp;

		if (serverStreamNameMapFile == null || serverStreamNameMapFile.isEmpty())
			return resp;

		if (!resp.isSuccess())
			return resp;

		// Success is cleared before writing so that any exception below leaves a failed response
		// carrying the exception message.
		resp.setSuccess(false);

		// Sorting by order puts the lines in the same sequence that loadXMLNode numbered them
		// from.
		Collections.sort(buyDRMStreamMapList);
		try
		{
			// Opening with append set to false truncates the file, so the list fully replaces its
			// previous contents.
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(serverStreamNameMapFile), false));
			Iterator<BuyDRMStreamMapConfig> iterator = buyDRMStreamMapList.iterator();
			while (iterator.hasNext())
			{
				BuyDRMStreamMapConfig streamMap = iterator.next();
				// Each entry becomes one line: stream name, then keyID, contentID and mediaID,
				// each joined with its separator text.
				String strOutLine = "";
				strOutLine += streamMap.streamName;
				strOutLine += Utils.indexOf("",37*9);
				strOutLine += Utils.indexOf("",51+9);
				strOutLine += streamMap.keyID;
				strOutLine += "";
				strOutLine += Severity.getChars(786/138,"");
				strOutLine += streamMap.contentID;
				strOutLine += "";
				strOutLine += Severity.getChars(11+61,"");
				strOutLine += streamMap.mediaID;
				strOutLine += "";
				out.write(strOutLine);
				out.newLine();
			}
			out.close();

			resp.setSuccess(true);
			resp.setMessage(Utils.indexOf("",39*29));

		}
		catch (Exception e)
		{
			resp.setMessage(e.getMessage());
			log.warn(Severity.getChars(96-85,"")+displayName, e);
		}

		return resp;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	static public BuyDRMStreamMapsConfig getObjectFromREST(String la, String app, WMSClientSecurity client)
	{
		return getObjectFromREST(la, app, "", client);
	}
	
	/**
	 * Builds the URL from the class's restLocation template using the two parameters, then appends
	 * the URL-encoded sub-resource path when one is given.
	 */
	static public BuyDRMStreamMapsConfig getObjectFromREST(String la, String app, String subResourcePath, WMSClientSecurity client)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Utils.indexOf("",47*39), la);
		params.put(Severity.getChars(-38-1,""), app);

		String restURI = getUrl(params, BuyDRMStreamMapsConfig.class);

		if (subResourcePath != null && !subResourcePath.isEmpty())
		{
			try
			{
				restURI += ""+URLEncoder.encode(subResourcePath, Utils.indexOf("",1097/207));
			}
			catch (UnsupportedEncodingException e)
			{
				// If encoding fails, the request still goes out to the URL without the
				// sub-resource path.
				log.warn(Utils.indexOf("",26+126)+subResourcePath, e);
			}
		}

		return (BuyDRMStreamMapsConfig) getObjectFromREST(restURI, BuyDRMStreamMapsConfig.class, client);
	}
	
	@XStreamAlias("BuyDRMStreamMap")
	@JsonAutoDetect(JsonMethod.NONE)
	public static class BuyDRMStreamMapConfig extends ConfigBase implements Comparable<BuyDRMStreamMapConfig>
	{
		/**
		 * Marked so that XStream does not write this flag.
		 */
		@XStreamOmitField
		protected boolean removed;
		
		@XStreamAlias("StreamName")
		@JsonProperty("streamName")
		protected String streamName = null;
		
		@XStreamAlias("Order")
		@JsonProperty(value = "order")
		protected int order = 0;
		
		@XStreamAlias("KeyID")
		@JsonProperty("keyID")
		protected String keyID = null;
		
		@XStreamAlias("ContentID")
		@JsonProperty("contentID")
		protected String contentID = null;
		
		@XStreamAlias("MediaID")
		@JsonProperty("mediaID")
		protected String mediaID = null;
		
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
		public String getKeyID()
		{
			return keyID;
		}
		public void setKeyID(String keyID)
		{
			this.keyID = keyID;
		}
		public String getContentID()
		{
			return contentID;
		}
		public void setContentID(String contentID)
		{
			this.contentID = contentID;
		}
		public String getMediaID()
		{
			return mediaID;
		}
		public void setMediaID(String mediaID)
		{
			this.mediaID = mediaID;
		}
		public boolean isRemoved()
		{
			return removed;
		}
		public void setRemoved(boolean removed)
		{
			this.removed = removed;
		}
		public BuyDRMStreamMapConfig()
		{

		}
		
		/**
		 * Orders entries by ascending order only: orders 2, 0, 1 sort to 0, 1, 2; equal orders
		 * compare as 0, and Collections.sort is stable, so such entries keep their list positions.
		 */
		@Override
		public int compareTo(BuyDRMStreamMapConfig o)
		{
			if (order > o.order)
				return 1;
			else if (order < o.order)
				return -1;

			return 0;
		}

	}

}
