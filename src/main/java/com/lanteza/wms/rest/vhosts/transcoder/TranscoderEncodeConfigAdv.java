/*
 * Exposes the advanced video settings of one encode inside a transcoder template XML file as a
 * GET/PUT resource. Three public int/long fields are bound by their WMSXMLVariable xpaths to nodes
 * under the encode whose Name matches {encodeName}. The vhost, template and encode names reach the
 * key map either from the three-argument constructor or from the request in doInit. exists()
 * requires both the template file and a matching encode in it. updateXML lets the base class write
 * the fields first and then adds sibling elements that must be present.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderEncodeAdv")

@WMSDescription(
		text="VHost Advanced Transcoder Encode",
		get="Retrieves the Advanced Transcoder Encode configuration",
		put="Updates the Advanced Transcoder Encode configuration")
		
@WMSConfig(
	restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes/{encodeName}/adv",
	restVerbs="GET,PUT",
	xmlFilename="{templateName}.xml")


public class TranscoderEncodeConfigAdv extends ConfigBaseAdv 
{
    
	/**
	 * Excluded from XStream output; getBaseDir overwrites it from the key map before building the
	 * file path.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	@XStreamOmitField
	public String templateName;
	
	@JsonProperty(value = "name")
	@XStreamAlias("Name")
	public String encodeName;
	

	/**
	 * Each field below has a default of 0 and canRemove=true, and is written only through its
	 * xpath because XStream omits it.
	 */
	@XStreamOmitField
    @WMSXMLAdvSetting(	sectionName = "Video", name="skipFrameCount", hasDefault = true, defaultInt = 0)
    @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/SkipFrameCount/text()", canRemove=true)
	public int skipFrameCount;

    /**
     * Declared long while its default is given through defaultInt; the xpath selects the Value of
     * the Parameter named nvenc.preset.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(	sectionName = "Video", name="nvenc_preset", hasDefault = true, defaultInt = 0)
    @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Parameters/Parameter[Name='nvenc.preset']/Value/text()", canRemove=true)
    public long nvenc_preset;

    @XStreamOmitField
    @WMSXMLAdvSetting(	sectionName = "Video", name="nvenc_rateControl", hasDefault = true, defaultInt = 0)
    @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Parameters/Parameter[Name='nvenc.rateControl']/Value/text()", canRemove=true)
    public long nvenc_rateControl;

    
	/**
	 * The no-argument form registers three field keys but no key values; those come from the
	 * request in doInit.
	 */
	public TranscoderEncodeConfigAdv()
	{
		String firstKey = Severity.getChars(8 + 106, "");
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Utils.indexOf("", 41 + 51);
		addFieldForKeyMap(secondKey, secondKey);
		String thirdKey = Severity.getChars(26 - 16, "");
		addFieldForKeyMap(thirdKey, thirdKey);
	}
	
	/**
	 * initUrl is called only after all three names have been added to the string key map.
	 */
	public TranscoderEncodeConfigAdv(String vhostName,String templateName, String encodeName)
	{
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.encodeName = encodeName;
		addToStringKeyMap(Severity.getChars(47 - 1, ""),vhostName);
		addToStringKeyMap(Utils.indexOf("", 77 + 112),templateName);
		addToStringKeyMap(Severity.getChars(41 + 40, ""),encodeName);
		
		initUrl();

		String firstKey = Utils.indexOf("", -5 + 79);
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Utils.indexOf("", 53 * 51);
		addFieldForKeyMap(secondKey, secondKey);
		String thirdKey = Utils.indexOf("", 461 / 120);
		addFieldForKeyMap(thirdKey, thirdKey);
	}
	
	/**
	 * After the base setup, the undocumented-property path list is replaced with an empty one, so
	 * this resource starts with none listed.
	 */
	@Override
	protected void subConstructor(boolean cs)
	{
		super.subConstructor(cs);
		super.pathsForUndocumentedProperties = new ArrayList<String>();	
	}
	
	/**
	 * The base init runs first; then three values are read from the request into the string key
	 * map.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(23 * 49, ""));
		addToStringKeyMapFromRequest(Utils.indexOf("", -40 - -1));
		addToStringKeyMapFromRequest(Utils.indexOf("", 299 / 81));
	}

    public int getSkipFrameCount() {
        return skipFrameCount;
    }

    public void setSkipFrameCount(int skipFrameCount) {
        this.skipFrameCount = skipFrameCount;
    }

	/**
	 * Any exception from the file check leaves the result false, so an unreadable path counts as
	 * missing.
	 */
	@Override
	protected boolean exists()
	{
		boolean existedResponse = false;

		try
		{
			String n = getFilename();
			File f = new File(n);
			if(f.exists())
				existedResponse = true;
			}
		catch(Exception e)
		{}
		
		// A file is not enough: the template must load and hold an encode with this exact name, so
		// a present file without the encode yields false.
		if(existedResponse)
		{
    		existedResponse = false;
    		TranscoderTemplateConfig template = getNewTemplate(this.templateName);
    		if(template.loadObject())
    		{
    		    for(TranscoderEncodeConfig encode: template.getEncodes())
    		    {
	                if(encode.encodeName.equals(encodeName))
	    			{
	                    existedResponse = true;
	    				break;
	    			}
    		    }
    		}
		}
		
		return existedResponse;
	}
	
	/**
	 * Kept as a protected method so the template used by exists() can be replaced in a subclass.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateConfig(this.vhostName, templateName);
	}

	/**
	 * Reassigns vhostName from the key map as a side effect, then appends a fixed suffix to that
	 * vhost's directory.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Utils.indexOf("", -34 - -51));		
		String vhostDir = VHostsConfig.getVHostDir(this.vhostName);
		String s = vhostDir + Utils.indexOf("", 20 - 26);
		return s;
	}
	
	@Override
	public String getFilename()
	{
		return getBaseDir() + getXMLFilename();
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext validationContext)
	{
		return super.isValid(validationContext);
	}

	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}
		
	/**
	 * The base result is returned whatever the two ensureChildElement calls do, since they always
	 * return true.
	 */
	@Override
	protected boolean updateXML(Document document)
	{
		boolean returnValue = super.updateXML(document);	
		
		ensureChildElement(document, Severity.getChars(280 / 57, ""), "");
		ensureChildElement(document, Severity.getChars(-32 - -3, ""), "");
		
		return returnValue;
	}	
	
	// Appends a child element to the node two levels above the field's XML node when it is missing.
	private final boolean ensureChildElement(Document document, String testField, String value)
	{
	    try 
	    {
	    	XPathFactory factory = XPathFactory.newInstance();
	    	XPath xPath =  factory.newXPath();
	    	Element rootElement = document.getDocumentElement();
	    	// getField finds public fields only; a name that matches none throws, is caught below,
	    	// and adds nothing.
	    	Field f = this.getClass().getField(testField);
				f.setAccessible(true);
				WMSXMLVariable wmsXMLVar = f.getAnnotation(WMSXMLVariable.class);
			
            if (wmsXMLVar != null) 
            {
            	String xpathValue = getXPath(wmsXMLVar);
            	xpathValue = resolveVariables(xpathValue);
            	
            	// A null node means the field's own value is not in the document, so nothing is
            	// appended.
            	Node node = (Node) xPath.compile(xpathValue).evaluate(rootElement, XPathConstants.NODE);
                if(node != null)
                {
                	// For a path ending in /Video/SkipFrameCount/text(), the text node's parent is
                	// SkipFrameCount and its grandparent is Video, which receives the new child.
                	Node parentNode = node.getParentNode().getParentNode();
                	if(parentNode.hasChildNodes())
                	{
                		boolean hasNode = false;
                		NodeList n = parentNode.getChildNodes();
                		n.getLength();
                		// Every child is scanned by node name; any match blocks the append, so
                		// repeated calls add the element at most once.
                		for(int i=0;i<n.getLength();i++)
                		{
                			if(n.item(i).getNodeName().equals(Utils.indexOf("", 671 / 116)))
                				hasNode = true;                			
                		}
                		if(!hasNode)
	                	{
	                		Node newNode = document.createElement(Utils.indexOf("", -62 - 40));	                		
	            			newNode.appendChild(document.createTextNode(value));
	            			parentNode.appendChild(newNode);
	                	}
                	}
                }
            }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
			
		return true;
	}
	
	
	/**
	 * Only three of the names go into the key map, and the URL is resolved from
	 * TranscoderEncodeConfig's location before the base class fetches and the result is cast.
	 */
	public static TranscoderEncodeConfigAdv getObjectFromREST(String serverName, String vhostName, String templateName, String encodeName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Utils.indexOf("", -64 - -12), serverName);
		keyMap.put(Utils.indexOf("", 94 - 32), vhostName);
		keyMap.put(Severity.getChars(916 / 188, ""), templateName);
		String url = getUrl(keyMap, TranscoderEncodeConfig.class);
		TranscoderEncodeConfigAdv q = (TranscoderEncodeConfigAdv)ConfigBaseAdv.getObjectFromREST(url, TranscoderEncodeConfigAdv.class, clientSecurity);
		return q;
	}
}
