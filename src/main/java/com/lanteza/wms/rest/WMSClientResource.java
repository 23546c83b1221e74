/*
 * A Restlet ClientResource that presets credentials from a WMSClientSecurity and retries each HTTP
 * verb once after a 401 when digest authentication is configured. Each overridden verb sets its
 * method, logs the url and calls the superclass. On a 401 with digest security, it takes the first
 * HTTP_DIGEST challenge the server sent and builds a ChallengeResponse from that challenge and the
 * failed response. It then adds the signed header through WMSRESTAPILicense.setRESTAPIHeader and
 * sends the same call again. Every other failure is rethrown unchanged. The signed header is added
 * only on that retry path.
 */
package com.lanteza.wms.rest;

import java.util.List;

import org.restlet.Request;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Method;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

public class WMSClientResource extends ClientResource
{
	/**
	 * The verb methods use url only for their debug log lines. The security field decides whether
	 * a 401 gets a retry.
	 */
	String url = null;
	WMSClientSecurity security = null;
	
	public WMSClientResource(String url, WMSClientSecurity security)
	{
		super(url);
		
		this.url = url;
		this.security = security;

		// Digest is tested before basic, so when both flags are set the digest scheme is used.
		// With neither flag set, no credentials are attached to the first request.
		if (security != null)
		{
			if (security.isDigest())
			{
				setChallengeResponse(ChallengeScheme.HTTP_DIGEST, security.username, security.password);
			}
			else if (security.isBasicAuth())
			{
				setChallengeResponse(ChallengeScheme.HTTP_BASIC, security.username, security.password);			
			}
	
		}
	}
	
	public Request createRequest() 
	{
		Request request =  super.createRequest();
		return request;
	}
	
	public org.restlet.representation.Representation get() 
	{
		Representation returnRepresentation = null;
		try 
		{
			setMethod(Method.GET);
			ConfigBase.logDebug(Severity.decode(35+87, "")+url);
			returnRepresentation = super.get();			
		} 
		catch (ResourceException e)
		{
			// getStatus holds the status of the failed response, so only an authentication
			// challenge leads to the retry.
			if (getStatus().getCode() == 401)
			{
				if (security != null && security.isDigest())		
				{
					
					ChallengeRequest digestChallenge = null;
					// Only the first HTTP_DIGEST entry is used. Without one there is no server
					// challenge to answer, so the original exception is rethrown.
					List<ChallengeRequest> myChallengeRequests = getChallengeRequests();
					for(ChallengeRequest cr : myChallengeRequests){
						if (ChallengeScheme.HTTP_DIGEST.equals(cr.getScheme())){
							digestChallenge = cr;
							break;
						 }
					}
					if (digestChallenge == null)
					{
						throw (e);
					}
					// Building the response from the server's challenge and the failed response
					// lets Restlet answer that challenge. getPassword must not be null here, or
					// toCharArray throws NullPointerException.
					ChallengeResponse cr = new ChallengeResponse( digestChallenge, getResponse(), security.getUsername(), security.getPassword().toCharArray() );
					setChallengeResponse(cr);						
							
					try
					{
						// The header is signed after setChallengeResponse so that computeSignature
						// can read the server nonce from the request. Signing first would leave
						// the nonce out.
						WMSRESTAPILicense.setRESTAPIHeader(getRequest());				
						returnRepresentation = super.get();
					} 
					catch (ResourceException e1)
					{
						// A failing retry propagates as is; there is only one retry per call.
						throw (e1);
					}
				}
				else
				{
					throw (e);
				}			
			}
			else
				throw (e);
		}
		
		return returnRepresentation;
	}

	public org.restlet.representation.Representation delete() 
	{
		Representation returnRepresentation = null;

		try 
		{
			setMethod(Method.DELETE);
			ConfigBase.logDebug(Severity.decode(26-30, "")+url);			
			// delete uses the same single-retry flow as get, but without the inner try. A failing
			// retry throws straight out of the catch block.
			returnRepresentation = super.delete();			
		} 
		catch (ResourceException e)
		{
			if (getStatus().getCode() == 401)
			{
				if (security != null && security.isDigest())		
				{
					ChallengeRequest digestChallenge = null;
					List<ChallengeRequest> myChallengeRequests = getChallengeRequests();
					for(ChallengeRequest cr : myChallengeRequests){
						if (ChallengeScheme.HTTP_DIGEST.equals(cr.getScheme())){
							digestChallenge = cr;
							break;
						}
					}
					if (digestChallenge == null)
					{
						throw (e);
					}
					ChallengeResponse cr = new ChallengeResponse( digestChallenge, getResponse(), security.getUsername(), security.getPassword().toCharArray() );
					setChallengeResponse(cr);				
					WMSRESTAPILicense.setRESTAPIHeader(getRequest());				
					returnRepresentation = super.delete();				
				}
				else
				{
					throw (e);
				}			
			}
			else
				throw (e);
		}
		
		return returnRepresentation;
	}
	
	public org.restlet.representation.Representation put(Object representation) 
	{
		Representation returnRepresentation = null;
		
		try 
		{
			setMethod(Method.PUT);
			ConfigBase.logDebug(Utils.decode("", 424/120)+url);			
			// put and post send the same representation object again on their retry.
			returnRepresentation = super.put(representation);				
		} 
		catch (ResourceException e) 
		{
			if (getStatus().getCode() == 401)
			{
				if (security != null && security.isDigest())		
				{
					ChallengeRequest digestChallenge = null;
					List<ChallengeRequest> myChallengeRequests = getChallengeRequests();
					for(ChallengeRequest cr : myChallengeRequests){
						if (ChallengeScheme.HTTP_DIGEST.equals(cr.getScheme())){
							digestChallenge = cr;
							break;
						}
					}
					if (digestChallenge == null)
					{
						throw (e);
					}
					ChallengeResponse cr = new ChallengeResponse( digestChallenge, getResponse(), security.getUsername(), security.getPassword().toCharArray() );
					setChallengeResponse(cr);
					WMSRESTAPILicense.setRESTAPIHeader(getRequest());
					returnRepresentation = super.put(representation);				
				}
				else
				{
					throw (e);
				}			
			}
			else
				throw (e);
		}
		
		return returnRepresentation;
	}

	public org.restlet.representation.Representation post(Object representation) 
	{
		Representation returnRepresentation = null;
		
		try
		{
			setMethod(Method.POST);
			ConfigBase.logDebug(Utils.decode("", 63*29)+url);			
			returnRepresentation =  super.post(representation);				
		} 
		catch (ResourceException e) 
		{
			if (getStatus().getCode() == 401)
			{
				if (security != null && security.isDigest())		
				{
					ChallengeRequest digestChallenge = null;
					List<ChallengeRequest> myChallengeRequests = getChallengeRequests();
					for(ChallengeRequest cr : myChallengeRequests){
						if (ChallengeScheme.HTTP_DIGEST.equals(cr.getScheme())){
							digestChallenge = cr;
							break;
						}
					}
					if (digestChallenge == null)
					{
						throw (e);
					}
					ChallengeResponse cr = new ChallengeResponse( digestChallenge, getResponse(), security.getUsername(), security.getPassword().toCharArray() );
					setChallengeResponse(cr);		
					WMSRESTAPILicense.setRESTAPIHeader(getRequest());		
					returnRepresentation = super.post(representation);				
				}
				else
				{
					throw (e);
				}			
			}
			else
				throw (e);
		}
		
		return returnRepresentation;
	}
}
