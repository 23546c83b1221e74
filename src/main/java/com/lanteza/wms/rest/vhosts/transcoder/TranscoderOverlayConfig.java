/*
 * Holds one transcoder overlay's settings (name, description, enable flag, image path, index,
 * update check, opacity, position, size and alignment) as a ConfigBase object whose fields carry
 * XML xpath, XStream and JSON annotations. The constructors and doInit register key names and fill
 * the string key map, from which loadObject later copies the vhost, template and overlay names
 * before handing off to ConfigBase.loadObject. getFilename builds the template file path from the
 * vhost directory that getBaseDir resolves through VHostsConfig. Instances sort by overlay name.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;

@JsonAutoDetect(JsonMethod.NONE)
public class TranscoderOverlayConfig extends ConfigBase implements Comparable<TranscoderOverlayConfig> {

	@XStreamOmitField
	public String vhostName;

	@XStreamOmitField
	public String templateName;
	
	@XStreamOmitField
	protected boolean removed;
	
	/**
	 * These xpaths are relative and hold an {overlayName} placeholder; the decode and encode
	 * subclasses put a prefix in front of each one in getXPath.
	 */
	@JsonProperty(value="overlayName")
	@XStreamAlias(value = "Name")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Name/text()")
	public String overlayName;

	@JsonProperty(value="description")
	@XStreamAlias(value = "Description")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Description/text()")
	public String description;
	
	@JsonProperty(value="enable")
	@XStreamAlias(value = "Enable")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Enable/text()")
	public boolean enable;

	@JsonProperty(value="imagePath")
	@XStreamAlias(value = "ImagePath")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/ImagePath/text()")
	public String imagePath;
	
	@JsonProperty(value="index")
	@XStreamAlias(value = "Index")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Index/text()")
	public int index;

	@JsonProperty(value="checkForUpdates")
	@XStreamAlias(value = "CheckForUpdates")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/CheckForUpdates/text()")
	public boolean checkForUpdates;

	@JsonProperty(value="opacity")
	@XStreamAlias(value = "Opacity")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Opacity/text()")
	public int opacity;

	@JsonProperty(value="x")
	@XStreamAlias(value = "X")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/X/text()")
	public int xLocation;

	@JsonProperty(value="y")
	@XStreamAlias(value = "Y")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Y/text()")
	public int yLocation;
	
	/**
	 * Width and height are kept as strings, while X and Y are ints.
	 */
	@JsonProperty(value="width")
	@XStreamAlias(value = "Width")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Width/text()")
	public String width;

	@JsonProperty(value="height")
	@XStreamAlias(value = "Height")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Height/text()")
	public String height;
	
	@JsonProperty(value="align")
	@XStreamAlias(value = "Align")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Align/text()")
	public String align;
	
	/**
	 * Registers a single key field and sets no names; the names arrive later through doInit or
	 * through stringKeyMap when loadObject runs.
	 */
	public TranscoderOverlayConfig() {
		addFieldForKeyMap(Severity.getChars(935, ""), Severity.getChars(935, ""), true);
	}
	
	/**
	 * Registers two key fields, stores the three names, and adds each of them to the string key
	 * map.
	 */
	public TranscoderOverlayConfig(String vhostName, String templateName, String overlayName) {
		addFieldForKeyMap(Severity.getChars(207, ""), Severity.getChars(207, ""), true);
		addFieldForKeyMap(Utils.indexOf("",5), Utils.indexOf("", 5), true);
		
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.overlayName = overlayName;
		addToStringKeyMap(Severity.getChars(6, ""), this.vhostName);
		addToStringKeyMap(Severity.getChars(6, ""), this.templateName);
		addToStringKeyMap(Severity.getChars(6, ""), this.overlayName);

		// Runs last, after the names are stored and added to the key map.
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		
		// Runs after super.doInit and adds three values from the incoming request to the string
		// key map.
		addToStringKeyMapFromRequest(Utils.indexOf("", 28));
		addToStringKeyMapFromRequest(Severity.getChars(44, ""));
		addToStringKeyMapFromRequest(Severity.getChars(58, ""));
	}
	
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getOverlayName() {
		return overlayName;
	}

	public void setOverlayName(String overlayName) {
		this.overlayName = overlayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isCheckForUpdates() {
		return checkForUpdates;
	}

	public void setCheckForUpdates(boolean checkForUpdates) {
		this.checkForUpdates = checkForUpdates;
	}

	public int getOpacity() {
		return opacity;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public int getxLocation() {
		return xLocation;
	}

	public void setxLocation(int xLocation) {
		this.xLocation = xLocation;
	}

	public int getyLocation() {
		return yLocation;
	}

	public void setyLocation(int yLocation) {
		this.yLocation = yLocation;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}
	
	/**
	 * Puts the three names into a variable map, builds the target URL from it with getUrl, and
	 * casts whatever ConfigBase.getObjectFromREST returns.
	 */
	public static TranscoderOverlayConfig getObjectFromREST(String vhostName, String templateName, String overlayName, WMSClientSecurity security) {
		Map<String, String> varMap = new HashMap<String, String>();
		varMap.put(Severity.getChars(95, ""), vhostName);
		varMap.put(Severity.getChars(174, ""), templateName);
		varMap.put(Severity.getChars(21, ""), overlayName);
		String targetURL = getUrl(varMap, TranscoderStreamNameGroupConfig.class);
		return (TranscoderOverlayConfig) ConfigBase.getObjectFromREST(targetURL, TranscoderOverlayConfig.class, security);
	}
	
	/**
	 * Case-sensitive ordering by overlayName, so "Logo" sorts before "logo". A null overlayName on
	 * either side throws NullPointerException.
	 */
	public int compareTo(TranscoderOverlayConfig overlayConfig) {
		return this.overlayName.compareTo(overlayConfig.overlayName);
	}	
	
	/**
	 * Overlays report no version.
	 */
	@Override
	public String getVersion() {
		return (null);
	}
	
	/**
	 * Has a side effect: it overwrites the vhostName field with the string variable before looking
	 * up that vhost's directory and appending a fixed suffix.
	 */
	protected String getBaseDir() {
		vhostName = getStringVariable(Utils.indexOf("", 215));
		String vhostBaseDir = VHostsConfig.getVHostDir(vhostName);
		return(vhostBaseDir + Utils.indexOf("", 1029));		
	}
	
	/**
	 * The base directory followed by the XML file name from getXMLFilename; because it calls
	 * getBaseDir, it also refreshes vhostName.
	 */
	@Override
	public String getFilename() {
		String targetPath = getBaseDir() + "";
		return targetPath + getXMLFilename();
	}
	
	@Override
	public boolean loadObject() {
		// Replaces the name fields with the values held in stringKeyMap, discarding whatever they
		// held, and only then runs the base load and returns its result.
		vhostName = stringKeyMap.get(Severity.getChars(2961, ""));
		templateName = stringKeyMap.get(Severity.getChars(6, ""));
		overlayName = stringKeyMap.get(Severity.getChars(6, ""));

		return (super.loadObject());
	}

	@Override
	protected boolean updateXML(Document dom) {
		return (super.updateXML(dom));
	}
}
