// Stand-in for the Restlet API: org.restlet.data.Status (HTTP status codes the callers name)
package org.restlet.data;

public final class Status
{
	public static final Status SUCCESS_OK = new Status(200, "OK");
	public static final Status SUCCESS_CREATED = new Status(201, "Created");
	public static final Status SUCCESS_NO_CONTENT = new Status(204, "No Content");
	public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400, "Bad Request");
	public static final Status CLIENT_ERROR_UNAUTHORIZED = new Status(401, "Unauthorized");
	public static final Status CLIENT_ERROR_PAYMENT_REQUIRED = new Status(402, "Payment Required");
	public static final Status CLIENT_ERROR_FORBIDDEN = new Status(403, "Forbidden");
	public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404, "Not Found");
	public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status(405, "Method Not Allowed");
	public static final Status CLIENT_ERROR_CONFLICT = new Status(409, "Conflict");
	public static final Status CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE = new Status(415, "Unsupported Media Type");
	public static final Status SERVER_ERROR_INTERNAL = new Status(500, "Internal Server Error");

	/**
	 * Only these twelve codes map back to shared constants in valueOf; Restlet's Status defines
	 * constants for all standard HTTP codes and for its connector errors.
	 */
	private static final Status[] known = {SUCCESS_OK, SUCCESS_CREATED, SUCCESS_NO_CONTENT, CLIENT_ERROR_BAD_REQUEST, CLIENT_ERROR_UNAUTHORIZED,
		CLIENT_ERROR_PAYMENT_REQUIRED, CLIENT_ERROR_FORBIDDEN, CLIENT_ERROR_NOT_FOUND, CLIENT_ERROR_METHOD_NOT_ALLOWED, CLIENT_ERROR_CONFLICT,
		CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE, SERVER_ERROR_INTERNAL};

	private final int code;
	private final String reasonPhrase;
	private final String description;

	public Status(int code)
	{
		// Codes outside the table get a reason phrase built from the number; Restlet's Status
		// gives standard phrases for the codes it knows.
		this(code, "Status " + code);
	}

	private Status(int code, String reasonPhrase)
	{
		this(code, reasonPhrase, reasonPhrase);
	}

	private Status(int code, String reasonPhrase, String description)
	{
		this.code = code;
		this.reasonPhrase = reasonPhrase;
		this.description = description;
	}

	// the same status with its own description (the text sent with an error)
	public Status(Status status, String description)
	{
		this(status.code, status.reasonPhrase, description == null ? status.description : description);
	}

	public static Status valueOf(int code)
	{
		for (Status s : known)
		{
			if (s.code == code)
				return s;
		}
		return new Status(code);
	}

	public int getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}

	public String getReasonPhrase()
	{
		return reasonPhrase;
	}

	public boolean isSuccess()
	{
		return code >= 200 && code < 300;
	}

	public boolean isError()
	{
		return code >= 400;
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof Status) && ((Status)o).code == code;
	}

	@Override
	public int hashCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return code + " " + reasonPhrase;
	}
}
