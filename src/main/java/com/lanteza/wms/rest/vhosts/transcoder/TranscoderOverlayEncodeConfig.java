/*
 * Encode-side overlay: it adds an encode name to the inherited overlay fields. Its WMSConfig
 * annotation ties it to a REST location that names both the encode and the overlay, with GET, PUT
 * and DELETE on the template's XML file. The constructors, doInit and getObjectFromREST each carry
 * four names where the parent carries three.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "TranscoderOverlayEncode")
@WMSDescription(text = "VHost Trancoder Overlay Encode", get = "Retrieves the specified Trancoder Overlay Encode configuration", put = "Updates the specified Trancoder Overlay Encode configuration", delete = "Deletes the specified Trancoder Overlay Encode configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes/{encodeName}/overlays/{overlayName}", restVerbs = "GET,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderOverlayEncodeConfig extends TranscoderOverlayConfig {
	
	/**
	 * Unlike the inherited overlay xpaths, this one is absolute. getDeclaredFields below returns
	 * only the parent's fields, so this field is not in that array.
	 */
	@JsonProperty(value="name")
	@XStreamAlias(value = "Name")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Name/text()")
	public String encodeName;
	
	/**
	 * After the parent's no-arg setup, registers one more key field using the two-argument form of
	 * addFieldForKeyMap.
	 */
	public TranscoderOverlayEncodeConfig() {
		super();
		addFieldForKeyMap(Severity.getChars(142, ""), Severity.getChars(142, ""));
	}
	
	/**
	 * The super constructor has already called initUrl with three names; initUrl is called again
	 * here once encodeName has been added to the key map.
	 */
	public TranscoderOverlayEncodeConfig(String vhostName, String templateName, String encodeName, String overlayName) {
		super(vhostName, templateName, overlayName);
		
		this.encodeName = encodeName;
		addToStringKeyMap(Utils.indexOf("", 4), this.encodeName);
		
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// Adds a fourth request value to the key map after the parent's three.
		addToStringKeyMapFromRequest(Utils.indexOf("", 127));
	}	
	
	/**
	 * Builds a variable map with four entries, one for each name in the REST location, then
	 * fetches the object and casts it to the encode class.
	 */
	public static TranscoderOverlayEncodeConfig getObjectFromREST(String vhostName, String templateName, String encodeName, String overlayName, WMSClientSecurity security) {
		Map<String, String> varMap = new HashMap<String, String>();
		varMap.put(Utils.indexOf("", 3), vhostName);
		varMap.put(Utils.indexOf("", 1855), templateName);
		varMap.put(Severity.getChars(115, ""), encodeName);
		varMap.put(Utils.indexOf("", 83), overlayName);
		String targetURL = getUrl(varMap, TranscoderStreamNameGroupConfig.class);
		return (TranscoderOverlayEncodeConfig) ConfigBase.getObjectFromREST(targetURL, TranscoderOverlayEncodeConfig.class, security);
	}
	
	/**
	 * Returns the declared fields of the superclass. For an instance of this class that is
	 * TranscoderOverlayConfig, so encodeName is left out.
	 */
	@Override
	protected Field[] getDeclaredFields() {
		Class<?> clazz = getClass().getSuperclass();
		return(clazz.getDeclaredFields());
	}
	
	/**
	 * Puts a fixed prefix in front of every xpath, the same way the decode subclass does with its
	 * own prefix.
	 */
	@Override
	protected String getXPath(WMSXMLVariable wmsXmlVariable) {
		String xpath = Utils.indexOf("", 6) + wmsXmlVariable.xpath();
		return (xpath);
	}
}
