package com.lanteza.wms.server;

// Thrown where a licence check refuses a feature (the check stays in force).
public class LicensingException extends RuntimeException
{
	/**
	 * Unchecked, so methods that throw it need not declare it.
	 */
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
