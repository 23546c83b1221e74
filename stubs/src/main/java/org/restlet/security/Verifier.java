// Stand-in for the Restlet API: org.restlet.security.Verifier (checks the credentials of a call)
package org.restlet.security;

import org.restlet.Request;
import org.restlet.Response;

public interface Verifier
{
	int RESULT_INVALID = -1;
	int RESULT_MISSING = 0;
	int RESULT_VALID = 4;

	int verify(Request request, Response response);
}
