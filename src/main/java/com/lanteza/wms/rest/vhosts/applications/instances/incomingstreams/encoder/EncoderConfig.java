/*
 * Abstract base for encoder configuration resources that sit under one incoming stream, adding
 * instance and stream names to the application-level config. Both constructors register two field
 * keys, each mapped to itself, in the inherited key maps. The four-argument constructor also
 * stores the names, puts them into the toString key map and then calls initUrl(). On request
 * setup, doInit() copies two request values into the toString map before building the path map.
 * Subclasses supply the payload and how it is loaded.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

/** Encoder Config Base class */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encoder")
public abstract class EncoderConfig extends ApplicationConfigBase {

	/**
	 * Kept out of XStream output, and the class turns off Jackson auto-detection, so the names
	 * reach clients only through the key maps and URL.
	 */
	@XStreamOmitField
	protected String instanceName = null;
	@XStreamOmitField
	protected String streamName = null;
	
	/** Creates a new {@link EncoderConfig} instance set with the default values. */
	public EncoderConfig() {
		// Only registers the two self-mapped field keys; instanceName and streamName stay null
		// until a setter or doInit supplies them.
		String firstKey = Severity.getChars(5, "");
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Utils.indexOf("", 4);
		addFieldForKeyMap(secondKey, secondKey);
	}
	
	public EncoderConfig(String vhostName, String appName, String instanceName, String streamName) {
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.streamName = streamName;
		// Names are assigned before the key maps are filled, and initUrl() runs last, after both
		// maps have their entries.
		String firstKey = Severity.getChars(3, "");
		addFieldForKeyMap(firstKey, firstKey);
		addToStringKeyMap(Utils.indexOf("", 57), instanceName);
		String secondKey = Utils.indexOf("", 153);
		addFieldForKeyMap(secondKey, secondKey);
		addToStringKeyMap(Utils.indexOf("", 4), streamName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		// Base setup runs first; the two request-derived entries are then added, and setPathMap()
		// comes after them.
		super.doInit();
		addToStringKeyMapFromRequest(Utils.indexOf("", 90));
		addToStringKeyMapFromRequest(Severity.getChars(2499, ""));
		setPathMap();
	}


	public String getInstanceName() {
		return instanceName;
	}


	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}


	public String getStreamName() {
		return streamName;
	}


	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
}
