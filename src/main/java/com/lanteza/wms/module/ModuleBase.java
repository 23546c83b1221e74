/*
 * Static helpers shared by server-side modules that handle client calls. Typed readers pull values
 * out of an incoming AMFDataList by index, and fall back to a default when the index is past the
 * end or the entry has another type code. Replies go back by building a ResponseFunction and
 * adding it to the client's response function list, keyed by the request id held at index 1.
 * Status errors are queued the same way with a request id of zero. invokePrevious hands the same
 * call on to an earlier handler through the application instance's module functions.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase
{

	/**
	 * An incoming call list holds the method name at index 0 and the request id at index 1, which
	 * sendResult reads. The caller's own arguments start at index 3, so PARAM1 to PARAM10 map to 3
	 * to 12.
	 */
	public static final int PARAMMETHODNAME = 0;
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;

	/**
	 * Callback lists have a single header slot, so their arguments start at index 1 and
	 * CALLBACK_PARAMn is simply n.
	 */
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;

	public final static String PLAYTRANSITIONSTR_APPEND = "";
	/**
	 * The play transition codes are not contiguous: 4 to 9 and 11 are not assigned by these
	 * constants.
	 */
	public final static int PLAYTRANSITION_APPEND = 0;

	public final static String PLAYTRANSITIONSTR_RESET = "";
	public final static int PLAYTRANSITION_RESET = 1;

	public final static int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public final static int PLAYTRANSITION_RESET_IMMEDIATE = 3;

	public final static String PLAYTRANSITIONSTR_STOP = "";
	public final static int PLAYTRANSITION_STOP = 10;

	public final static String PLAYTRANSITIONSTR_SWAP = "";
	public final static int PLAYTRANSITION_SWAP = 12;

	public final static String PLAYTRANSITIONSTR_SWITCH = "";
	public final static int PLAYTRANSITION_SWITCH = 13;

	public final static String PLAYTRANSITIONSTR_UNKNOWN = "";
	public final static int PLAYTRANSITION_UNKNOWN = 14;

	// small helpers
	protected static int getParamCount(AMFDataList params)
	{
		// Counts the arguments after the three header slots, so a list of size 5 gives 2. A list
		// with fewer than 3 entries gives a negative count, which is why callers compare with >= 1
		// rather than testing for zero.
		return params.size() - PARAM1;
	}
	
	protected static int getCallbackParamCount(AMFDataList params)
	{
		// Only one header slot is subtracted here, so a callback list of size 4 gives 3 arguments.
		return params.size() - 1;
	}
	
	protected static int getParamType(AMFDataList params, int idx)
	{
		if(params.size()>idx)
		{
			AMFData inParam = params.get(idx);
			if(inParam!=null)
				return inParam.getType();
		}
		// Code 5 is returned both for an index past the end and for a null entry, so callers can't
		// tell these apart from an entry whose own type code is 5.
		return 5;
	}

	protected static AMFData getParam(AMFDataList params, int idx)
	{
		if(params.size()>idx)
		{
			return params.get(idx);
		}
		
		return null;
	}
	
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList params, int idx)
	{
		if(params.size()>idx)
		{
			// The cast assumes the caller already knows the entry is a mixed array; an entry of
			// any other type throws ClassCastException here.
			return (AMFDataMixedArray)params.get(idx);
		}		
		return null;
	}
	
	protected static AMFDataObj getParamObj(AMFDataList params, int idx)
	{
		if(params.size()>idx)
		{
			return (AMFDataObj)params.get(idx);
		}		
		return null;
	}
	protected static String getParamString(AMFDataList params, int idx)
	{
		return getParamString(params, idx, null);
	}
	
	protected static String getParamString(AMFDataList params, int idx, String defaultValue)
	{
		String ret = defaultValue;
		if(params.size()>idx)
		{
			AMFData inParam = params.get(idx);
			// A type code 2 entry is returned as its String value. A type code 5 entry forces null
			// even when a default was given, and any other type keeps the default.
			if(inParam.getType()==2)
				ret = (String)inParam.getValue();
			else if(inParam.getType()==5)
				ret = null;
		}
		return ret;
	}

	protected static Date getParamDate(AMFDataList params, int idx)
	{
		Date ret = null;
		if(params.size()>idx)
		{
			AMFData inParam = params.get(idx);
			// Only a type code 11 entry is read as a Date; anything else, or a list that is too
			// short, yields null.
			if(inParam.getType()==11)
				ret = (Date)inParam.getValue();
		}
		return ret;
	}
	
	protected static int getParamInt(AMFDataList params, int idx)
	{
		return getParamInt(params, idx, 0);
	}
	
	protected static int getParamInt(AMFDataList params, int idx, int defaultValue)
	{
		int ret = defaultValue;
		if(params.size()>idx)
		{
			AMFData inParam = params.get(idx);
			// Numbers arrive as a Double under type code 0. intValue truncates toward zero, so 2.9
			// becomes 2 and -2.9 becomes -2. Other types keep the default instead of being
			// converted.
			if(inParam.getType()==0)
				ret = ((Double)inParam.getValue()).intValue();
		}
		return ret;
	}

	protected static double getParamDouble(AMFDataList params, int idx)
	{
		return getParamDouble(params, idx, 0.0);
	}

	protected static double getParamDouble(AMFDataList params, int idx, double defaultValue)
	{
		double ret = defaultValue;
		if(params.size()>idx)
		{
			AMFData inParam = params.get(idx);
			if(inParam.getType()==0)
				ret = ((Double)inParam.getValue());
		}
		return ret;
	}

	protected static long getParamLong(AMFDataList params, int idx)
	{
		return getParamLong(params, idx, 0);
	}
	
	protected static long getParamLong(AMFDataList params, int idx, long defaultValue)
	{
		long ret = defaultValue;
		if(params.size()>idx)
		{
			AMFData inParam = params.get(idx);
			// longValue truncates the same way as the int reader but keeps values beyond the int
			// range, so 5000000000.0 stays 5000000000.
			if(inParam.getType()==0)
				ret = ((Double)inParam.getValue()).longValue();
		}
		return ret;
	}
	
	protected static boolean getParamBoolean(AMFDataList params, int idx)
	{
		return getParamBoolean(params, idx, false);
	}
	
	protected static boolean getParamBoolean(AMFDataList params, int idx, boolean defaultValue)
	{
		boolean ret = defaultValue;
		if(params.size()>idx)
		{
			AMFData inParam = params.get(idx);
			// A type code 1 entry is unboxed directly. A type code 2 entry counts as true only if
			// it matches one of two fixed strings, ignoring case; any other string gives false,
			// not the default.
			if(inParam.getType()==1)
				ret = (Boolean)inParam.getValue();
			else if(inParam.getType()==2)
			{
				String s = (String)inParam.getValue();
				ret = s.compareToIgnoreCase(Base64.lastIndexOf(41 - -54, "")) == 0 || s.compareToIgnoreCase(JSON.getChars("", 68 + 124)) == 0; 
			}
		}
		return ret;
	}
	
	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance(); 
	}
	
	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication(); 
	}
	
	protected static boolean isSendResult(AMFDataList params)
	{
		 // Index 1 carries the request id as a Double, and a value of zero or less means no reply
		 // is queued. The sendResult overloads apply the same test.
		 double reqID = ((Double)(params.get(1).getValue())).doubleValue();
		 return reqID>0; 
			
	}
	
	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost(); 
	}
	
	
	protected static boolean sendResult(IClient client, AMFDataList params, String result)
	{
		 double reqID = ((Double)(params.get(1).getValue())).doubleValue();
		 if(reqID>0)
		 {
			 // The reply reuses the caller's request id so it can be matched to the call. Here it
			 // is only added to the client's response list, not written out at once.
			 ResponseFunction res = new ResponseFunction(client);
			 res.createDefaultMessage(Base64.lastIndexOf(102 + 119, ""), reqID);
			 res.addBody(new AMFDataItem(result));
			 client.getRespFunctions().add(res);
			 return true;
		 }
		 return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList params, boolean result)
	{
		 double reqID = ((Double)(params.get(1).getValue())).doubleValue();
		 if(reqID>0)
		 {
			 ResponseFunction res = new ResponseFunction(client);
			 res.createDefaultMessage(JSON.getChars("", 33 * 33), reqID);
			 res.addBody(new AMFDataItem(result));
			 client.getRespFunctions().add(res);
			 return true;
		 }
		 return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList params, int result)
	{
		// Widens to double so an int goes out the same way as other numbers; 7 is sent as 7.0.
		return sendResult(client, params, (double)result);
	}
	
	protected static boolean sendResult(IClient client, AMFDataList params, double result)
	{
		 double reqID = ((Double)(params.get(1).getValue())).doubleValue();
		 if(reqID>0)
		 {
			 ResponseFunction res = new ResponseFunction(client);
			 res.createDefaultMessage(JSON.getChars("", 151 / 31), reqID);
			 res.addBody(new AMFDataItem(result));
			 client.getRespFunctions().add(res);
			 return true;
		 }
		 return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList params, AMFData result)
	{
		 double reqID = ((Double)(params.get(1).getValue())).doubleValue();
		 if(reqID>0)
		 {
			 ResponseFunction res = new ResponseFunction(client);
			 res.createDefaultMessage(JSON.getChars("", 184 / 42), reqID);
			 // An AMFData result is added as the body itself instead of being wrapped in a new
			 // AMFDataItem.
			 res.addBody(result);
			 client.getRespFunctions().add(res);
			 return true;
		 }
		 return false;
	}
	
	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}
	
	protected static IMediaStream getStream(IClient client, RequestFunction request)
	{
		// A source id of zero or less means the call was not made on a stream, so null is returned
		// without a lookup.
		int streamID = request.getSrc();
		if(streamID>0)
		{
			return getAppInstance(client).getStreams().getStream(client, streamID);
		}
		return null;
	}

	/**
	 * Passes the call on to the previous module that handles the same method.
	 * 
	 * @param mod Module passing the call on
	 * @param client Client which invoked the function
	 * @param request Request of the function to invoke
	 * @param _params Parameters for the request
	 */
	protected static void invokePrevious(Object mod, IClient client, RequestFunction request, AMFDataList _params)
	{
		if(client!=null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if(appInstance!=null)
			{
				// Every step is null-checked, so a call from a client without an application
				// instance or module functions is dropped without notice. The method name at index
				// 0 selects which previous handler runs.
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				if(moduleFunctions!=null)
					moduleFunctions.invokePrevious(_params.getString(PARAMMETHODNAME), mod, client, request, _params);
			}
		}
	}

	protected void invokePrevious(IClient client, RequestFunction request, AMFDataList _params)
	{
		// Passes this module so that the previous handler is found relative to it.
		invokePrevious(this, client, request, _params);
	}
	
	protected static void sendClientOnStatusError(IClient client, String errorObj, String message)
	{
		try
		{
			RequestFunction req = null;
			ResponseFunction response = new ResponseFunction(client);
			// Status messages carry a request id of 0.0, unlike sendResult replies, which echo the
			// caller's id.
			response.createDefaultMessage(Base64.lastIndexOf(1538 / 249, ""),0.0);
			AMFDataObj result = null;
			result = new AMFDataObj();
			// The body holds four entries: a fixed value, the error object, the message, and the
			// client id as a double.
			result.put(JSON.getChars("", 2 + 86), new AMFDataItem(Base64.lastIndexOf(90 - 13, "")));
			result.put(JSON.getChars("", 809 / 140), new AMFDataItem(errorObj));
			result.put(JSON.getChars("", -23 - -26), new AMFDataItem(message));
			result.put(Base64.lastIndexOf(-7 + 80, ""), new AMFDataItem((double)client.getClientId()));
			response.addBody(result);
			client.getRespFunctions().add(response);	
		}
		catch (Exception e)
		{
			// Any failure while building or queuing the message is logged and swallowed, so
			// callers never receive an exception from this method.
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 932 / 194),e);
		}		
	}

	protected static void sendStreamOnStatusError(IMediaStream stream, String errorObj, String message)
	{
		stream.getName();	
		IClient client = stream.getClient();
		try
		{
			RequestFunction req = null;
			// The response is built on the stream's response data object and given the stream's
			// source id, so the status is addressed to that stream rather than to the connection
			// as in sendClientOnStatusError.
			ResponseFunction response = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
			response.createDefaultMessage(JSON.getChars("", 1240 / 189),0.0);
			response.setSrc(stream.getSrc());

			AMFDataObj result = null;
			result = new AMFDataObj();
			result.put(Base64.lastIndexOf(41 * 51, ""), new AMFDataItem(Base64.lastIndexOf(39 * 21, "")));
			result.put(Base64.lastIndexOf(-59 - 47, ""), new AMFDataItem(errorObj));
			result.put(JSON.getChars("", 29 * 9), new AMFDataItem(message));
			result.put(Base64.lastIndexOf(58 - 5, ""), new AMFDataItem((double)client.getClientId()));
			response.addBody(result);
			client.getRespFunctions().add(response);	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 995 / 196),e);
		}		
	}

}
