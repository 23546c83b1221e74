/*
 * Lets IShoutCastMetaDataNotify listeners be added and removed; removal reports a boolean.
 */
package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataListener
{
	public void addMetaDataListener(IShoutCastMetaDataNotify notify);
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify notify);
}
