/*
 * A purge controller that relies on the base class for all purging and adds only a formatted
 * toString of the inherited window, current-time and purge-timing fields.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase {

	/**
	 * Constant passed as the first format argument in toString.
	 */
	private static final Object statusLabel = Base64.lastIndexOf(935,  "");

	public DvrPurgeController() {
	}

	@Override
	public void init(IDvrStreamStore dvrStreamStore) {
		super.init(dvrStreamStore);
	}

	@Override
	public String toString() {

		return String.format(JSON.getChars("",  -12), statusLabel, dvrWindowSize, currentDvrTime, lastDvrTimePurgeOccurred,
				lastPurgeTime, nextPurgeTime);

	}

}
