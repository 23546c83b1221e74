/*
 * Exposes an application's module list over REST (GET and PUT) and persists it in the
 * application's XML file, where each list element is a ModuleConfig keyed by its Name. Loading
 * numbers the modules by their position in the file and then sorts them. Saving sorts by order,
 * refreshes the application info cache and then delegates to the base save. Membership tests, add
 * and remove all rely on ModuleConfig.equals, which compares class names.
 */
package com.lanteza.wms.rest.vhosts.applications.modules;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Modules")
@WMSDescription(text="Application Modules", get="Retrieves the list of Modules for the specified Application", put="Updates the list of Modules for the specified Application")
@WMSConfig(	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/modules",
			restVerbs = "GET,PUT",
			xmlFilename="Application.xml")
public class ModulesConfig extends ApplicationConfigBase {
	
	/**
	 * keyName "modulename" fills the {modulename} placeholder in every ModuleConfig xpath, and
	 * keyxpath picks each Module's Name child as its key.
	 */
	@XStreamImplicit(itemFieldName="Module")
	@JsonProperty("moduleList")
	@WMSXMLList(xpath="/Root/Application/Modules", keyxpath="/Module/Name", keyName="modulename")
	protected List<ModuleConfig> modulesList = new ArrayList<ModuleConfig>();	

	public ModulesConfig(){
	}

	public ModulesConfig(String vhostName, String appName){
		super(vhostName, appName);
	}
	
	public List<ModuleConfig> getModulesList() {
		return modulesList;
	}

	public void setModulesList(List<ModuleConfig> modulesList) {
		this.modulesList = modulesList;
	}

	/**
	 * Goes through List.contains and so through ModuleConfig.equals, which means a match is any
	 * entry with the same non-null class name.
	 */
	public boolean contains(ModuleConfig m)
	{
		return modulesList.contains(m);
	}

	/**
	 * Case-insensitive scan over every entry that skips null class names and does not stop early.
	 * A null list or a null argument yields false, because equalsIgnoreCase(null) returns false.
	 */
	public boolean contains(String className)
	{
		boolean result = false;
		
		if (modulesList != null) {
			for(ModuleConfig mc : modulesList) {
				if (mc.className != null) {
					result |= mc.className.equalsIgnoreCase(className);
				}
			}
		}
		
		return result;
	}
	
	public boolean remove(ModuleConfig m)
	{
		return modulesList.remove(m);
	}

	/**
	 * Returns true without adding when an entry with an equal class name is already present, so
	 * this method never adds a second module for the same class; setModulesList can still install
	 * duplicates.
	 */
	public boolean add(ModuleConfig m)
	{
		if (modulesList.contains(m))
			return true;
		
		return modulesList.add(m);
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	/**
	 * After a successful base load, assigns orders in file order (three modules get 0, 1, 2),
	 * replacing any previous values; the sort that follows keeps that sequence. On failure the
	 * list is left untouched.
	 */
	@Override
	public boolean loadXMLNode(Node rootNode, String objectKey) {
		boolean loadXMLNode = super.loadXMLNode(rootNode, objectKey);
		if(loadXMLNode) {
			int order = 0;
			for (ModuleConfig mc: modulesList) {
				mc.setOrder(order++);
			}
			Collections.sort(modulesList);
		}
		return loadXMLNode;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// Sorting first means the list is saved in the order callers set; for example, a module
		// added with the default 99 ends up last.
		Collections.sort(modulesList);		
		// vhostName and appName are refreshed from the string variables before they are passed to
		// the cache update and the base save.
		vhostName = getStringVariable(Severity.getChars((886 / 195), ""));
		appName = getStringVariable(Severity.getChars((42 - 1), ""));
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);

		return super.saveObject();
	}

	/**
	 * Puts both names into the placeholder map under looked-up keys, builds the request URL with
	 * getUrl from that map and this class, and casts the result of the inherited generic fetch.
	 */
	public static ModulesConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		Map<String, String> varsMap = new HashMap<String, String>();
		
		String vhostNameString = Utils.indexOf("", (-31 + 49));
		varsMap.put(vhostNameString, vhostName);

		String appNameString = Utils.indexOf("", (51 * 9));
		varsMap.put(appNameString, appName);

		ModulesConfig localObject = (ModulesConfig) ModulesConfig.getObjectFromREST(getUrl(varsMap, ModulesConfig.class), ModulesConfig.class, security);

		return localObject;
	}


}
