/*
 * Builds a live timed-text provider from a provider item. It loads the class named by the item's
 * base class, creates it with its no-argument constructor, and calls init with the item's name,
 * the item and the context. Any exception is logged, and null is returned.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class LiveTimedTextProviderFactory {

	private static final Class<LiveTimedTextProviderFactory> logClass = LiveTimedTextProviderFactory.class;

	public static ILiveTimedTextProvider createInstance(TimedTextLiveContext ctx, LiveTimedTextProviderItem item) {

		ILiveTimedTextProvider instance = null;

		try {

			String itemName = item.getName();
			String baseClassName = item.getBaseClass();

			Class baseClass = Class.forName(baseClassName);
			if (baseClass == null) {
				WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", 109 - 52) + baseClassName);
			} else {

				instance = (ILiveTimedTextProvider) baseClass.newInstance();
				if (instance == null) {
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(15 + 29, "") + baseClassName);
				} else {
					instance.init(itemName, item, ctx);
				}
			}

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 13 * 53), ex);
		}

		return instance;
	}

}
