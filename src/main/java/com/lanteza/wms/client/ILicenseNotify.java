package com.lanteza.wms.client;

import java.util.Date;

/**
 * Told when a licence counter accepts, rejects or lets go of a connection.
 */
public interface ILicenseNotify
{
	/**
	 * Mirrors IConnectionNotify for licence counters, with LicenseHolder in place of
	 * ConnectionHolder.
	 */
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder holder, Date keyDate, long keyVal);
	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder holder, int rejectReason, Date keyDate, long keyVal);
	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder holder, boolean success, Date keyDate, long keyVal);
}
