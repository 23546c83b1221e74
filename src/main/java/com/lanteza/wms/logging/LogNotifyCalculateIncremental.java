/*
 * Turns running totals published as global log values into per-call increases for connection and
 * stream events. onLog first removes five global log values. Then, for one of two event names, it
 * looks up the previous totals under a key built from the protocol, the connection id and, for
 * streams, the stream name. A key seen for the first time stores the totals as a baseline and
 * reports zero increases; later calls report the difference, clamped at zero. The stored entry is
 * dropped when the log string equals a fixed ending value, so the next event with that key starts
 * a new baseline.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

	public class LogNotifyCalculateIncremental implements ILogNotify 
	{
	
		// Remembers the last totals of a connection; the setters return the increase, never negative
		class ClientLogInfo
		{
			/**
			 * Last totals seen for this connection; each setter call replaces them.
			 */
			long csBytes = 0;
			long scBytes = 0;
			double duration = 0;
			
	
			public ClientLogInfo(long csBytes, long scBytes, double duration)
			{
				this.csBytes = csBytes;
				this.scBytes = scBytes;
				this.duration = duration;
			}
			
			/**
			 * Example: with 1000 stored, v 1500 returns 500 and stores 1500; v 200 after a counter
			 * restart stores 200 and returns 0.
			 */
			public long setCSBytes(long v)
			{
				long vv=v-csBytes;
				csBytes = v;
				
				if (vv<0)
					vv=0;
				return vv;
			}
			
			public long setSCBytes(long v)
			{
				long vv=v-scBytes;
				scBytes = v;
				
				if (vv<0)
					vv=0;
				return vv;
			}
	
			
			/**
			 * Rounds the increase to three decimals: a previous value of 10.0 and v 12.3456 give
			 * round(2345.6)/1000 = 2.346.
			 */
			public double setDuration(double v)
			{
				double vv=v-duration;
				duration = v;
				
				if (vv<0)
					vv=0;
				
				return ((double)Math.round(vv*1000.0))/1000.0;
			}
		}
		
	
		// Remembers the last totals of a stream; the setters return the increase, never negative
		class StreamLogInfo
		{
			/**
			 * Same state and clamping as ClientLogInfo, kept per stream key.
			 */
			long csBytes = 0;
			long scBytes = 0;
			double duration = 0;
			
	
			public StreamLogInfo(long csBytes, long scBytes, double duration)
			{
				this.csBytes = csBytes;
				this.scBytes = scBytes;
				this.duration = duration;
			}
			
			public long setStreamCSBytes(long v)
			{
				long vv=v-csBytes;
				csBytes = v;
				
				if (vv<0)
					vv=0;
				return vv;
			}
			
			public long setStreamSCBytes(long v)
			{
				long vv=v-scBytes;
				scBytes = v;
				
				if (vv<0)
					vv=0;
				return vv;
			}
	
			
			public double setDuration(double v)
			{
				double vv=v-duration;
				duration = v;
				
				if (vv<0)
					vv=0;
				
				return ((double)Math.round(vv*1000.0))/1000.0;
			}
		}
		
	
		
		public static final String FD_cs_bytes_inc = "";
		public static final String FD_sc_bytes_inc = "";
		public static final String FD_cs_stream_bytes_inc = "";
		public static final String FD_sc_stream_bytes_inc = "";
		public static final String FD_x_duration_inc = "";
	
	
		/**
		 * An entry lives from the first event for its key until the ending log string arrives;
		 * keys that never receive it stay in the map.
		 */
		Map<String,ClientLogInfo> clientLogs = new HashMap<String,ClientLogInfo>();
		Map<String,StreamLogInfo> streamLogs = new HashMap<String,StreamLogInfo>();
		
		
	
	    @Override
	    public void onLog(Level level, String category, IMediaStream stream, String eventName, String logString, int numLogValues, String rawLogStrings)
	    {
	    	// Any exception, such as a missing total whose cast unboxes null, ends the call
	    	// silently, and the removed values are not put back.
	    	try
	    	{
	    		// Cleared before either branch runs, so events of other names and failed calls
	    		// leave none of these values set.
	    		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 408 / 129));
	    		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 15 * 13));
	    		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(805 / 143, ""));
	    		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 111 + 97));
	    		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 36 - -52));
	    		
		    	if (eventName.equals(Base64.lastIndexOf(37*7, "")))
		    	{
		    		String protocol = (String)WMSLoggerFactory.getGlobalLogValue(JSON.getChars("", 75 - 24));
		    		// The connection id must be present here, because toString on a null Integer
		    		// throws and the catch then ends the call.
		    		String connId = ((Integer)WMSLoggerFactory.getGlobalLogValue(JSON.getChars("", 19 + 87))).toString();	    		
		    		String key = protocol+""+connId;
		    		long getCSBytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.getChars("", -55 - 22));
		    		long getSCBytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.getChars("", 665 / 144));
		    		double getDuration = (Double)WMSLoggerFactory.getGlobalLogValue(JSON.getChars("", 43 - 25));
		    		
		    		long setCSBytes = 0;
		    		long setSCBytes = 0;
		    		double setDuration = 0;
		    		
		    		// First event for the key: the totals become the baseline and every increase
		    		// is reported as zero.
		    		ClientLogInfo info = clientLogs.get(key);
		    		if (info == null)
		    		{
		    			info = new ClientLogInfo(getCSBytes, getSCBytes, getDuration);
		    			clientLogs.put(key, info);
		    			
		    			setCSBytes = 0;
		    			setSCBytes = 0;
		    			setDuration = 0;
		    		}
		    		else
		    		{
		    			// Later events report the difference from the stored totals, and each
		    			// setter also stores the new total.
		    			setCSBytes = info.setCSBytes(getCSBytes);
		    			setSCBytes = info.setSCBytes(getSCBytes);
		    			setDuration = info.setDuration(getDuration);
		    		}
		    		
		    		// Published as boxed global log values so that later code reading global
		    		// values can see them.
		    		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 75 + 41), new Long(setCSBytes));
		    		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(63 * 45, ""), new Long(setSCBytes));
		    		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(56 + 123, ""), new Double(setDuration));
	
		    		// The entry is removed only after publishing, so the final event still reports
		    		// its increase.
		    		if (logString.equals(Base64.lastIndexOf(-65 - -42, "")))
		    			clientLogs.remove(key);
		    	
		    	}
		    	else if (eventName.equals(Base64.lastIndexOf(1182 / 204, "")))
		    	{
		    		// Unlike the connection branch, a missing protocol, connection id or stream
		    		// falls back to a fixed value, so the key can always be built.
		    		String protocol = (String)WMSLoggerFactory.getGlobalLogValue(JSON.getChars("", 733 / 182));
		    		if (protocol == null)
		    			protocol = JSON.getChars("", 59 + 126);
	
		    		String connId = JSON.getChars("", 61 * 63);
		    		if (WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(89 - 70, "")) != null)
		    			connId = ((Integer)WMSLoggerFactory.getGlobalLogValue(JSON.getChars("", 37 * 43))).toString();	    		
		    		
		    		String streamName = Base64.lastIndexOf(22-26, "");
		    		if (stream != null)
		    			streamName = stream.getSrc()+"";
		    		
		    		// Example: the same protocol and connection with two streams give two separate
		    		// entries, each tracking its own totals.
		    		String key = protocol+""+connId+""+streamName;
		    		long getCSBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(41 * 5, ""));
		    		long getSCBytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.getChars("", 59 * 17));
		    		double getDuration = (Double)WMSLoggerFactory.getGlobalLogValue(JSON.getChars("", 9 - 31));
	
		    		long setCSBytes = 0;
		    		long setSCBytes = 0;
		    		double setDuration = 0;
		    			    		
		    		StreamLogInfo info = streamLogs.get(key);
		    		if (info == null)
		    		{
		    			info = new StreamLogInfo(getCSBytes, getSCBytes, getDuration);
		    			streamLogs.put(key, info);
		    			
		    			setCSBytes = 0;
		    			setSCBytes = 0;
		    			setDuration = 0;
		    		}
		    		else
		    		{
		    			setCSBytes = info.setStreamCSBytes(getCSBytes);
		    			setSCBytes = info.setStreamSCBytes(getSCBytes);
		    			setDuration = info.setDuration(getDuration);
		    		}
		    		
		    		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(8 + 117, ""), new Long(setCSBytes));
		    		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 63 * 37), new Long(setSCBytes));
		    		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(45 + 36, ""), new Double(setDuration));
		    		
		    		// Same removal rule as for connections, applied to the stream key.
		    		if (logString.equals(Base64.lastIndexOf(-51 - 34, "")))
		    			streamLogs.remove(key);
		    	}
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    }
	}
