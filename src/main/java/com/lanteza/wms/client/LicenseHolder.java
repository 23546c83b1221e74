package com.lanteza.wms.client;

/**
 * A licensed use (a stream's DVR, transcoder, packetizer) as the licence counters see it. It
 * holds the licence data of the use; there is none here, so no holder is valid.
 */
public class LicenseHolder
{
	/**
	 * Final and zero-length, so isValid returns false for every holder, taken or not.
	 */
	private final byte[] licenseData = new byte[0];
	private boolean grabbed = false;
	private boolean current = false;

	/**
	 * Takes the licence slot; false when it was taken already.
	 */
	public synchronized boolean grabConnection(boolean isCurrent)
	{
		if (grabbed)
			return false;
		grabbed = true;
		current = isCurrent;
		return true;
	}

	/**
	 * Gives the slot back: [0] whether it was taken, [1] whether it counted as current.
	 */
	public synchronized boolean[] releaseConnection()
	{
		// The flags are read before clearing, so a second release returns [false, false].
		boolean[] result = new boolean[]{grabbed, current};
		grabbed = false;
		current = false;
		return result;
	}

	/**
	 * Valid only with its slot taken and licence data held.
	 */
	public synchronized boolean isValid()
	{
		return grabbed && licenseData.length > 0;
	}
}
