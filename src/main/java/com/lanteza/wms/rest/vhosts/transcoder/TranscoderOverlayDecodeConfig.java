/*
 * Decode-side overlay: it reuses every TranscoderOverlayConfig field. Its WMSConfig annotation
 * ties it to a REST location for decode overlays, with GET, PUT and DELETE, and to the template's
 * XML file.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "TranscoderOverlayDecode")
@WMSDescription(text = "VHost Trancoder Overlay Decode", get = "Retrieves the specified Trancoder Overlay Decode configuration", put = "Updates the specified Trancoder Overlay Decode configuration", delete = "Deletes the specified Trancoder Overlay Decode configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}", restVerbs = "GET,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderOverlayDecodeConfig extends TranscoderOverlayConfig {
	
	public TranscoderOverlayDecodeConfig() {
		super();
	}
	
	public TranscoderOverlayDecodeConfig(String vhostName, String templateName, String overlayName) {
		super(vhostName, templateName, overlayName);
	}
	/**
	 * Same three-name lookup as the parent's, but it casts the result to the decode class.
	 */
	public static TranscoderOverlayDecodeConfig getObjectFromREST(String vhostName, String templateName, String overlayName, WMSClientSecurity security) {		
		Map<String, String> varMap = new HashMap<String, String>();
		varMap.put(Severity.getChars(1035, ""), vhostName);
		varMap.put(Severity.getChars(61, ""), templateName);
		varMap.put(Severity.getChars(459, ""), overlayName);
		String targetURL = getUrl(varMap, TranscoderStreamNameGroupConfig.class);
		return (TranscoderOverlayDecodeConfig) ConfigBase.getObjectFromREST(targetURL, TranscoderOverlayDecodeConfig.class, security);
	}
	
	/**
	 * Reflects on getClass().getSuperclass(). For a plain instance of this class that is
	 * TranscoderOverlayConfig, so the inherited overlay fields are the ones returned; this class
	 * declares no fields of its own.
	 */
	@Override
	protected Field[] getDeclaredFields() {
		Class<?> clazz = getClass().getSuperclass();
		return(clazz.getDeclaredFields());
	}
	
	/**
	 * Puts a fixed prefix in front of each relative xpath from the parent, so "Video/Overlays/..."
	 * is always resolved below that prefix.
	 */
	@Override
	protected String getXPath(WMSXMLVariable wmsXmlVariable) {
		String xpath = Severity.getChars(5, "") + wmsXmlVariable.xpath();
		return (xpath);
	}	
}
