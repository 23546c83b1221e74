/*
 * Serves a REST action: get, and put which delegates to it, finds a public method named after the
 * action plus a fixed suffix that takes one String. It invokes that method with the raw query
 * string and renders the returned WMSResponse as XML or JSON, chosen by content negotiation.
 * doInit and doRelease bracket each request with a fresh per-thread map in ConfigBase's thread
 * local. The static execAction is the client side: it PUTs to an action URL and parses the reply
 * back into a WMSResponse.
 */
package com.lanteza.wms.rest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;

public class ActionBase extends ServerResource {
	private static final Method[] allowedMethods = new Method[]{Method.OPTIONS,Method.PUT};
	private static final String allowedMethodsText = Method.OPTIONS.toString()+""+Method.PUT.toString();
	
	protected User user;
	protected String uri;

	@WMSPathVariable(description="The action which should be performed by the server")
	protected String action;
	
	/**
	 * Object whose method get invokes; when null, get sets it to this resource, so a subclass can
	 * point it at another object beforehand.
	 */
	protected Object actionRedirectObject = null;
	
	/**
	 * Static and public, so setting it affects every instance: while true, get reports success
	 * without invoking any action method.
	 */
	public static boolean inTradeShowMode = false;
	
	public User getUser() 			{return user;}
	public void setUser(User user) 	{this.user = user;}
	
	/**
	 * A relative URL is prefixed with the server URL from clientSecurity when one is set. The
	 * reply is parsed only for XML or JSON media types; any other type, or a null reply, leaves
	 * the empty WMSResponse. An IOException is logged and its message stored on the returned
	 * response rather than thrown.
	 */
	public static WMSResponse execAction(String url, WMSClientSecurity clientSecurity) {
		WMSResponse wmsResponse = new WMSResponse();
		if(!url.toLowerCase().startsWith(Utils.indexOf("", -10-51)) && (clientSecurity!=null) && (clientSecurity.getServerURL()!=null)) {
			url = clientSecurity.getServerURL() + url;
		}

		try {
			WMSClientResource clientResource = new WMSClientResource(url, clientSecurity);
			clientResource.setMethod(Method.PUT);
			Representation r = clientResource.put(new ConfigBase());
			if(r!=null) {
	        	if(r.getMediaType().equals(MediaType.APPLICATION_XML)) {
	        		XstreamRepresentation<WMSResponse> rep = new XstreamRepresentation<WMSResponse>(r, WMSResponse.class);
	        		wmsResponse = (WMSResponse)rep.getObject();
	        	}
	        	else if(r.getMediaType().equals(MediaType.APPLICATION_JSON)) {
	        		org.restlet.ext.jackson.JacksonRepresentation<WMSResponse> rep = new JacksonRepresentation<WMSResponse>(r, WMSResponse.class);
	        		wmsResponse = (WMSResponse)rep.getObject();
	        	}
	        }
		} catch (IOException e) {
			wmsResponse.setMessage(e.getMessage());
			ConfigBase.logWarn(Severity.getChars(26 - -26, "") + url, e);
		}
        
        return wmsResponse;
	}

	@SuppressWarnings("unchecked")
	protected void doInit() throws ResourceException {
		// The action name comes from the request attributes; the fresh map gives each request its
		// own per-thread store, which doRelease removes so it does not stay on the thread.
		this.action = (String)getRequestAttributes().get(Severity.getChars(52 - 63, ""));
		ConfigBase.getUserthreadlocal().set(new HashMap<String,Object>());
	}	

	protected void doRelease() throws ResourceException {
		ConfigBase.getUserthreadlocal().remove();
	}
	
	public Representation put(Representation entity) {
		return get();
	}

	public Representation get() 
	{
		ConfigBase.logDebug(Utils.indexOf("", 105 + 89) + getRequest().getResourceRef().toString());
		
		Representation rep = null;
		Request request = getRequest();
		user = request.getClientInfo().getUser();
		uri = request.getResourceRef().toString();
		
		String params = getRequest().getResourceRef().getQuery();
		Map<String,String> paramMap = new HashMap<String,String>();
		if(params!=null) {
			String pairs[] = params.split("");
			for(String pair:pairs) {
				String keyvalue[] = pair.split("");
				if(keyvalue.length==2) {
					paramMap.put(keyvalue[0],keyvalue[1]);
				}
			}
		}
		
		// Default status; it is replaced only when a representation is built or the media type is
		// unsupported, so a null response from the action leaves it at not found with a null body.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		WMSResponse wmsResponse = new WMSResponse();
		
		if(inTradeShowMode) {
			wmsResponse.success = true;
			wmsResponse.message = Utils.indexOf("", 22 - 7);
			ConfigBase.logWarn(Utils.indexOf("", 446 / 114) + this.getClass().getSimpleName() + "" + this.action + Severity.getChars(50 + 19, ""));
		}
		else {
			try
			{
				Class<?> actionCls = null;
				Object actionObj = null;

				if(actionRedirectObject==null) {
					actionRedirectObject = this;
				}
				actionObj = actionRedirectObject;
				
				actionCls = actionObj.getClass();
				// Lookup needs an exact public method taking one String; a missing method, a
				// failure inside it or a non-WMSResponse result all land in the catch below, which
				// keeps the empty response and records the action name in its message.
				java.lang.reflect.Method actionMeth = actionCls.getMethod(this.action + Severity.getChars(55 - -46, ""), String.class);
				// params is the raw query string and is null when the URL has no query.
				wmsResponse = (WMSResponse)actionMeth.invoke(actionObj,params);
			}
			catch(Exception e)
			{
				ConfigBase.logError(Severity.getChars(504 / 153, "") + this.action);
				wmsResponse.setMessage(Severity.getChars(978 / 226, "") + this.action);
			}
		}

		if(wmsResponse!=null) {
			try
			{
				// Only XML and JSON are produced; any other preferred type yields no body and an
				// unsupported media type status.
				MediaType mt = getRequest().getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
				if(mt==MediaType.APPLICATION_XML) {
					rep = new XstreamRepresentation<WMSResponse>(wmsResponse);
					ConfigBase.fixXStream(((XstreamRepresentation<?>)rep).getXstream());
					setStatus(Status.SUCCESS_OK);
				}
				else if(mt==MediaType.APPLICATION_JSON) 
				{
					rep = new JacksonRepresentation<WMSResponse>(wmsResponse);
					setStatus(Status.SUCCESS_OK);
				}
				else {
					setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					ConfigBase.logWarn(Severity.getChars(779 / 149, "") + String.valueOf(mt) + Utils.indexOf("", 25 * 3) + getRequest().getResourceRef().toString());
				}
	        }
			catch(RuntimeException e) {
				wmsResponse.setMessage(e.getMessage());
				wmsResponse.setSuccess(false);
				ConfigBase.logWarn(Severity.getChars(94 - 72, "") + uri,e);
			} 
		}

		return rep;
	}
}
