/*
 * Declares the purge controller that DvrPurgeControllerBase implements and that is driven through
 * setCurrentDvrTime.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public void init(IDvrStreamStore store);
	public long getCurrentTime();
	public void setCurrentDvrTime(long currentDvrTime);
	public long getLastPurgeTime();
}
