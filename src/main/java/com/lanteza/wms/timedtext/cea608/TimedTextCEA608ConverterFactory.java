/*
 * Builds a CEA-608 converter from a class name given at run time by loading the class, creating it
 * through its no-argument constructor, casting it to ITimedTextCEA608Converter and calling init
 * with the given context. Errors in loading, creating or casting are logged and yield null.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextCEA608ConverterFactory {

	private static final Class<TimedTextCEA608ConverterFactory> logClass = TimedTextCEA608ConverterFactory.class;
	
	public static ITimedTextCEA608Converter createInstance(ITimedTextContext context, String className) {
		ITimedTextCEA608Converter converter=null;
		try {
			Class cls = Class.forName(className);
            if (cls == null) {
            	WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(119-103, "")+className);
            	return null;
            }
			converter =(ITimedTextCEA608Converter)cls.newInstance();
			if(converter==null){
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(-26-(-3), "")+className);
				return null;
			}
			// If init throws, the exception is logged, but the converter already created is still
			// returned without being initialised.
			converter.init(context);
		}catch(Exception e){
        	WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 1290/200), e);
        }
		return converter;
	}
	
}
