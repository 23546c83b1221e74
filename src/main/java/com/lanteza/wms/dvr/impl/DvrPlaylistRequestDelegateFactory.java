/*
 * Creates a playlist request delegate by reflection from a class name. It returns null, after
 * logging, when the class cannot be loaded or instantiated or is not a
 * DvrBasePlaylistRequestDelegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory {
	
	private static final Class<DvrPlaylistRequestDelegateFactory> logClass = DvrPlaylistRequestDelegateFactory.class;

	public static DvrBasePlaylistRequestDelegate createInstance(String delegateClassPath) {
		DvrBasePlaylistRequestDelegate delegate = null;

		try {
			Class<?> delegateClass = Class.forName(delegateClassPath);

			Object delegateObj = delegateClass.newInstance();

			// Clearing the object makes the cast below yield null instead of throwing
			// ClassCastException.
			if (!(delegateObj instanceof DvrBasePlaylistRequestDelegate)) {
				WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("",  1617) + delegateClassPath + JSON.getChars("",  253));
				delegateObj = null;
			}

			delegate = (DvrBasePlaylistRequestDelegate) delegateObj;

		} catch (Exception err) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 34), err);
		}

		return delegate;
	}
}
