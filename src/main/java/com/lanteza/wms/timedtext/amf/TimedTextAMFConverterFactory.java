/*
 * Creates a timed-text AMF converter by loading the named class, instantiating it and passing the
 * context to its init. Errors while loading or instantiating are logged and the method returns
 * null. If init throws, the error is logged but the created converter is still returned.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextAMFConverterFactory {

	private static final Class<TimedTextAMFConverterFactory> logClass = TimedTextAMFConverterFactory.class;

	public static ITimedTextAMFConverter createInstance(ITimedTextContext tctx, String converterClassName) {
		ITimedTextAMFConverter ttConverter = null;
		try {

			Class<?> ttConvertClass = Class.forName(converterClassName);
			if (ttConvertClass == null) {
				WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("",80+112)+converterClassName);
			} else {
				ttConverter = (ITimedTextAMFConverter) ttConvertClass.newInstance();
				if (ttConverter == null) {
                    WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(926/212,"")+converterClassName);
				} else {
					ttConverter.init(tctx);
				}
			}

		} catch (Exception e) {
			// Any exception, including a failed cast to ITimedTextAMFConverter, ends up here and
			// is logged, not thrown.
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("",15-6),e); 
		}

		return ttConverter;

	}

}
