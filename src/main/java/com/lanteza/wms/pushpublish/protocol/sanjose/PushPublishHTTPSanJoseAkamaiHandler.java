/*
 * Push-publishing handler built on the San Jose Akamai publisher; init and setDebugLog just pass
 * through to the parent, while load also reads one optional property and uses it as the
 * representation id.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class PushPublishHTTPSanJoseAkamaiHandler extends PushPublishHTTPSanJoseAkamai
{
	
	public static final Class<PushPublishHTTPSanJoseAkamaiHandler> CLASS = PushPublishHTTPSanJoseAkamaiHandler.class;
	public static final String CLASSNAME = "PushPublishHTTPSanJoseAkamaiHandler";
	
	/**
	 * Throws LicensingException only when the parent constructor does.
	 */
	public PushPublishHTTPSanJoseAkamaiHandler() throws LicensingException
	{
		super();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream, HashMap<String, String> config, HashMap<String, String> properties, boolean debugLog)
	{
		super.init(appInstance, streamName, stream, config, properties, debugLog);
	}
	
	@Override
	public void load(HashMap<String, String> properties)
	{
		super.load(properties);
		
		// optional representation id override taken from the properties
		String value = PushPublishUtils.removeMapString(properties, JSON.getChars(" 5;<8+<t)9-,:sdlweqohf@n", 371));
		// StringUtils.isEmpty treats null and "" alike, so a missing key leaves the id unchanged,
		// but a whitespace-only value is still applied.
		if (!StringUtils.isEmpty(value))
		{
			this.setRepresentationId(value);
		}		
	}
	
	@Override
	public void setDebugLog(boolean debugLog)
	{
		super.setDebugLog(debugLog);
	}
	
}
