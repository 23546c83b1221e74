/*
 * Creates a purge controller by reflection and binds it to the stream store before returning it.
 * Load or instantiation failures, or a class that is not an IDvrPurgeController, are logged and
 * give null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory {

	private static final Class<DvrPurgeControllerFactory> logClass = DvrPurgeControllerFactory.class;

	public static IDvrPurgeController createInstance(IDvrStreamStore dvrStreamStore, String purgeControlClassPath) {
		IDvrPurgeController purgeController = null;

		try {
			Class<?> purgeControllerClass = Class.forName(purgeControlClassPath);

			Object purgeControlObj = purgeControllerClass.newInstance();

			if (!(purgeControlObj instanceof IDvrPurgeController)) {
				WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("",  3339) + purgeControlClassPath +
						Base64.lastIndexOf(6,  ""));
				// Cleared so the cast below gives null instead of throwing.
				purgeControlObj = null;
			}

			purgeController = (IDvrPurgeController) purgeControlObj;
			
			// init runs only on a valid instance, so callers never receive an unbound controller.
			if (purgeController != null) {
				purgeController.init(dvrStreamStore);
			}

		} catch (Exception err) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("",  101), err);
		}

		return purgeController;
	}
}
