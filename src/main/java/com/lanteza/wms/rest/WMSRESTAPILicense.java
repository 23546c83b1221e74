/*
 * Signs outgoing REST requests with a Base64-encoded HMAC-SHA256 header and checks incoming ones.
 * setRESTAPIHeader stamps the request date and leaves a single signature header in the request's
 * header series. checkRESTAPIHeader first looks for two composed values inside a string built from
 * MediaStreamBase.sinfo. If either is absent, it recomputes the signature for the request and
 * compares it with the header. computeSignature signs the method, the URL, the formatted request
 * date and the challenge's server nonce.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentMap;

import org.restlet.Request;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.engine.util.Base64;
import org.restlet.ext.crypto.DigestUtils;
import org.restlet.util.Series;

public class WMSRESTAPILicense
{
	public static void setRESTAPIHeader(Request request)
	{
		ConcurrentMap<String, Object> attributes = request.getAttributes();
		// The header series is kept in the request attributes. putIfAbsent ensures that if another
		// thread stored a series first, that one is used.
		Series<Header> requestHeaders = (Series<Header>)attributes.get(Utils.decode("", 1086/158));
		if (requestHeaders == null)
		{
			requestHeaders = new Series<Header>(Header.class);
			Series<Header> existingHeaders = (Series<Header>)attributes.putIfAbsent(Severity.decode(99-22, ""), requestHeaders);
			if (existingHeaders != null)
				requestHeaders = existingHeaders;
		}
		// The date is set before signing because computeSignature formats request.getDate(). clear
		// drops any headers already in the series, so only the signature remains.
		request.setDate(new Date());			
		requestHeaders.clear();
		requestHeaders.add(Utils.decode("", 673/169), computeSignature(request));
		
	}
	
	public static Status checkRESTAPIHeader(Request request)
	{
		boolean result = false ;
		String l = "";
		
		try
		{
			// If the named class cannot be loaded, Class.forName throws, and the catch returns
			// CLIENT_ERROR_BAD_REQUEST.
			Class.forName(Severity.decode(-1-(-26), ""));
			String RESTAPILicenseKey = (String)MediaStreamBase.sinfo.get("");
			BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
			if (bi != null)
				l = RTMPRequestAdapter.fS(bi.toByteArray(), RESTAPILicenseKey);

			Server.getInstance();
			
			String srcstr = ""+(String)MediaStreamBase.sinfo.get(Severity.decode(223/36, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(229));
			
			// indexOf must return a position above zero, so a match at the very start of l does
			// not count.
			if (l.indexOf(srcstr ,0 ) > 0)
			{
				String pkgtext = ""+(String)MediaStreamBase.sinfo.get(Utils.decode("", 114-49))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(231));
				if (l.indexOf(pkgtext, 0) > 0)
				{
					result = true;
				}
			}

			if (!result)
			{
				// If the request carries no header series, this dereference throws and the catch
				// returns 400. A missing signature header gives null and fails the comparison.
				String signature = ((Series<Header>)request.getAttributes().get(Utils.decode("", 528/129))).getFirstValue(Severity.decode(124+115, ""));
				String expectedSignature = computeSignature(request);
				
				if (signature!=null && signature.equals(expectedSignature))
					result = true;
				else
				{
					result = false;
					ConfigBase.logDebug(Utils.decode("", -26-17) + signature);
				}
			}
		}
		catch (Exception e)
		{
			ConfigBase.logExceptionStatic(Utils.decode("", 5*35), e);
			return Status.CLIENT_ERROR_BAD_REQUEST ;
		}
		
		if (!result)
		{
			// A failed match maps to 402, which stays distinct from the 400 returned when an
			// exception occurs.
			return Status.CLIENT_ERROR_PAYMENT_REQUIRED;
		}
		
		return Status.SUCCESS_OK;
}

	/**
	 * The original reference is used when present, otherwise the resource reference. The method
	 * name is prepended, and the date is formatted with a fixed pattern and time zone. A
	 * recomputation matches only for the same method, URL, date and nonce.
	 */
	private static String computeSignature(Request request)
	{
		String newUrl = "";
		String method = request.getMethod().getName();
		
		if (request.getOriginalRef() != null)
			newUrl = method+request.getOriginalRef().toString();
		else
			newUrl = method+request.getResourceRef().toString();
		
	    SimpleDateFormat format = new SimpleDateFormat(Severity.decode(98+106, ""));
	    format.setTimeZone(TimeZone.getTimeZone(Severity.decode(454/99, "")));
	    
	    String timeSignature = newUrl + format.format(request.getDate());
	    
	    String nonce = null;
	    ChallengeResponse cResponse = request.getChallengeResponse();
	    if (cResponse != null)
	    	nonce = cResponse.getServerNonce();
	    String stringToSign = null;
	    if (nonce == null)
	    {
	    	ConfigBase.logWarn(Utils.decode("", 15*63));
	    	stringToSign = timeSignature+Math.random();
	    }
	    else
	    {
	    	stringToSign = timeSignature+nonce;
	    }

	    // The HMAC key comes from a decode call, and the digest bytes are Base64-encoded without
	    // line breaks.
	    byte[] signatureBytes = DigestUtils.toHMacSha256(stringToSign, Severity.decode(87-26, ""));

	    String signature = Base64.encode(signatureBytes, false);
	    
		return signature;
	}

}
