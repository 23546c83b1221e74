/*
 * Creates a timed-text AMF converter from a class name through reflection and calls init with the
 * given context before returning it. A failure while loading, instantiating or casting is logged
 * and gives null. A failure inside init is logged too, but the converter already created is still
 * returned.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class LiveTimedTextAMFConverterFactory {

	/**
	 * The logger used by every message in this class is named after this class.
	 */
	private static final Class<LiveTimedTextAMFConverterFactory> logClass = LiveTimedTextAMFConverterFactory.class;

	public static ITimedTextAMFConverter createInstance(ITimedTextContext tctx, String converterClassName) {
		ITimedTextAMFConverter ttConverter = null;
		try {

			Class<?> ttConvertClass = Class.forName(converterClassName);
			if (ttConvertClass == null) {
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(82-67,"")+converterClassName);
			} else {
				ttConverter = (ITimedTextAMFConverter) ttConvertClass.newInstance();
				if (ttConverter == null) {
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(31 - -18,"")+converterClassName);
				} else {
					ttConverter.init(tctx);
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("",25*27),e); 
		}

		return ttConverter;

	}

}
