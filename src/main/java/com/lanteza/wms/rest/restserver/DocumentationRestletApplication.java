package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.swagger.impl.SwaggerSpecificationRestlet;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.security.ChallengeAuthenticator;

public class DocumentationRestletApplication extends RestletApplication
{
	private Router apiInboundRoot;

	public DocumentationRestletApplication(RESTConfig config, Router theApiInboundRoot)
	{
		new WMSRestLogger();
		this.log = WMSRestLogger.getLogger();
		this.config=config;

		this.apiInboundRoot = theApiInboundRoot;

		// One Java logging logger is limited to WARNING, and when Restlet debugging is enabled in
		// the config a second one is opened to ALL.
		Logger.getLogger(Utils.indexOf("", 100 + 118)).setLevel(Level.WARNING);
		if (config.isDebugRestlet())
			Logger.getLogger(Utils.indexOf("", 81 - 68)).setLevel(Level.ALL);

		setName(Severity.getChars(59 * 55, ""));
		setDescription(Severity.getChars(83 + 24, ""));
		setOwner(Utils.indexOf("", 21 - -19));
		setAuthor("");

		// Declare a status service for error handling
		setStatusService(new WowzaStatusService());
	}

	@SuppressWarnings("unchecked")
	@Override
	public Restlet createInboundRoot()
	{
		apiAuthorizedRouter = new Router(getContext());

		loadAuthentication();

		// Authorized routes to WMS REST Resources
		try
		{
			// The root resource is loaded by name and attached only if it carries a WMSConfig
			// annotation with a non-empty location. A missing class is logged as a warning and
			// leaves the router without it.
			Class<? extends ServerResource> rootResource = (Class<? extends ServerResource>) Class.forName(Severity.getChars(705 / 125, ""));
			WMSConfig wmsConfigAnnotation = rootResource.getAnnotation(WMSConfig.class);
			if (wmsConfigAnnotation != null && !StringUtils.isEmpty(wmsConfigAnnotation.restLocation()))
				apiAuthorizedRouter.attach(wmsConfigAnnotation.restLocation(), rootResource);
		}
		catch (ClassNotFoundException e)
		{
			log.warn(Severity.getChars(9 - 3, ""), e);
		}

		Restlet result = apiAuthorizedRouter;
		
		SwaggerSpecificationRestlet swaggerSpecificationRestlet = new SwaggerSpecificationRestlet(config.getPort());
		swaggerSpecificationRestlet.setApiInboundRoot(apiInboundRoot);
		swaggerSpecificationRestlet.setJsonPath(Severity.getChars(33 * 19, ""));
		swaggerSpecificationRestlet.setBasePath("");
		apiAuthorizedRouter.attach("", RootResource.class);
		// MODE_STARTS_WITH lets any path that begins with this prefix reach the specification
		// restlet, not just an exact match.
		apiAuthorizedRouter.attach(Severity.getChars(29 + 35, ""),swaggerSpecificationRestlet, Template.MODE_STARTS_WITH);
		
		// Each enabled authenticator wraps the chain built so far, so the one wrapped last sees
		// the request first.
		if (config.isDocumentationDigestEnable())
		{
			digest.setNext(result);
			result = digest;
		}
		if (config.isDocumentationBasicAuthEnable())
		{
			basicAuth.setNext(result);
			result = basicAuth;
		}
		
		Filter corsHeaders = addAPICORSHeaders();
		corsHeaders.setNext(result);

		return corsHeaders;
	}

	@Override
	public Boolean loadAuthentication()
	{
		// Digest takes precedence: when it is enabled the basic authenticator is not set up here.
		// Existing authenticators are reused and only get a new verifier, so a reload takes effect
		// without rebuilding the chain. The method always returns true.
		if (config.isDocumentationDigestEnable())
		{
			if (digest == null)
				digest = new DigestAuthenticator(null, Utils.indexOf("", 36 + 58), "");
			HTTPVerifierWowzaDigest httpVeri = new HTTPVerifierWowzaDigest(digest, null, null);
			digest.setVerifier(httpVeri);
		} else if (config.isDocumentationBasicAuthEnable())
		{

			if (basicAuth == null)
				basicAuth = new ChallengeAuthenticator(this.getContext(), ChallengeScheme.HTTP_BASIC, Utils.indexOf("", 14 + 126));
			HTTPVerifierWowzaBasic httpVeri = new HTTPVerifierWowzaBasic();
			basicAuth.setVerifier(httpVeri);
		}
		return true;
	}

}
