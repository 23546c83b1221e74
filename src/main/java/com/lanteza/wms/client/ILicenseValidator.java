package com.lanteza.wms.client;


/**
 * Decides whether a licence counter may take a connection.
 */
public interface ILicenseValidator
{
	/**
	 * Mirrors IConnectionValidator for licence counters and LicenseHolder.
	 */
	public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder holder, byte[] keyBytes);
}
