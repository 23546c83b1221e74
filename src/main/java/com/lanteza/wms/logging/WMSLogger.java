/*
 * Wraps log4j logging so that each entry also carries streaming context: the stream, category,
 * event, status and extra info. Every log call follows the same path. It checks the level,
 * optionally appends a one-line stack trace, stores date, level, status and context values in
 * WMSLoggerFactory's global log values, notifies Server.logNotifier, writes through the delegate
 * or the inherited logger, and then removes those values. Because the values are static factory
 * state, each store must be matched by the clear that follows the write, so they do not carry over
 * into the next entry.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends org.apache.log4j.Logger {

	/**
	 * Shared factory passed to log4j in getLogger, so the repository creates WMSLogger instances
	 * for new names.
	 */
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
	/**
	 * When set, this wrapped logger decides level checks and does the actual writing; when null,
	 * the inherited log4j logger does both.
	 */
	private org.apache.log4j.Logger delegate = null;

	public static WMSLogger getLogger(String arg0) {
		
		WMSLogger logger = null;
		
        // log4j returns an existing logger of that name if the repository already holds one;
        // otherwise the factory creates a new one.
        org.apache.log4j.Logger impl = (org.apache.log4j.Logger) Logger.getLogger(arg0, factory);
        // A logger made earlier by this factory is returned as is, so repeated calls for one name
        // share a single WMSLogger.
        if(impl instanceof WMSLogger)
        	return (WMSLogger)impl;
		
		// A logger already registered as a plain log4j Logger is wrapped by the factory rather
		// than replaced, and the wrapper is returned.
		logger = factory.forceNewLoggerInstance(arg0, impl);
       
        return logger;

	}
	
	
	/**
	 * Used for wrapping: the delegate is kept for level checks and writes.
	 */
	public WMSLogger(String s, org.apache.log4j.Logger delegate) {
		// The wrapper's own name is a computed prefix followed by s, so it differs from the
		// delegate's name.
		super(JSON.getChars("", 108 + 55) + s);
		this.delegate = delegate;
	}

	public WMSLogger(String s) {
		super(s);
	}

	/**
	 * Default status for overloads that take none: FATAL and ERROR map to 500, and every other
	 * level, for example WARN or DEBUG, maps to 200. The comparison is by identity against the
	 * Level constants.
	 */
	private final int statusCodeFor(Level level) {
		return (level == Level.FATAL || level == Level.ERROR) ? 500 : 200;
	}

	/**
	 * Publishes one entry's context as global log values before the entry is written. Any
	 * exception is printed to standard output and swallowed, so the write in log still happens.
	 */
	private final void recordLogValues(Level level, String message, IMediaStream stream, String category, String event, int status, String additionalInfo) {
		
		try {			
			// One Date is taken, so the date, time and full-date values all describe the same
			// instant.
			Date date = new Date();
			// The formats use the server's default time zone and locale, and they are built again
			// on every call.
			FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.getChars("", 748 / 178), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat timeFormat= FastDateFormat.getInstance(JSON.getChars("", 43 - 32), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat fullDateFormat = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
									
			WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 8 - 44), dateFormat.format(date));
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(212 / 43, ""), timeFormat.format(date));
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(9 * 31, ""), fullDateFormat.format(date));
			WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", -65 - 43), level.toString());
			// Status is stored boxed as an Integer; for example, an error logged without a status
			// stores 500 here.
			WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 39 - 17), new Integer(status));
			// A null message, category, event or extra info puts nothing for that key.
			if(message != null) {
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(13 * 55, ""), message);
			}
			if(category != null) {
				WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 53 * 49), category);
			}
			if(event != null) {
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(906 / 185, ""), event);
			}
			// The same extra info is stored under two separate keys.
			if(additionalInfo != null) {
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-15 - -44, ""), additionalInfo);
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(241 / 47, ""), additionalInfo);
			}
			// One global value is removed on every call before the thread and stream update
			// theirs.
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(55 * 49, ""));
			
			// On a virtual-host worker thread, that thread refreshes its values from the category
			// and stream; any other thread refreshes the server's logging duration instead.
			Thread currentThread = Thread.currentThread();
			if(currentThread instanceof VHostWorkerThread) {
				((VHostWorkerThread)currentThread).updateLoggingValues(category, stream);
			}
			else {
				Server.getInstance().updateLoggingDuration();
			}
			// Only with a stream does the stream refresh its own values, and it updates its
			// duration only when the category matches one particular computed string.
			if(stream != null) {
				stream.updateLoggingValues();
				if(category.equals(Base64.lastIndexOf(463 / 110, ""))) {
					stream.updateLoggingDuration();
				}
			}
			// If that global value is still unset after the thread and stream updates, the server
			// duration is refreshed here as well.
			if(WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(43 - 49, "")) == null) {
				Server.getInstance().updateLoggingDuration();
			}
		} catch (Exception e) {
			System.out.println(JSON.getChars("", 816 / 167)+e.toString());
			e.printStackTrace();
		}				
	}
	
	/**
	 * Undoes recordLogValues after the write. The stream clears its own values first, then seven
	 * global keys are removed. Failures are printed and swallowed like in recordLogValues.
	 */
	private final void clearLogValues(Level level, String message, IMediaStream stream, String category, String event, int status, String additionalInfo) {
	
		try {
			if(stream != null) {
				stream.clearLoggingValues();
			}
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(2 - -22, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 935 / 157));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(37 * 19, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 703 / 128));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(22 - -46, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 39 * 21));
			WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 114 + 31));
		} catch (Exception e) {
			System.out.println(Base64.lastIndexOf(495 / 88, "")+e.toString());
			e.printStackTrace();
		}				
	}
	
    /**
     * The five is*Enabled checks all go through isEnabledFor, so with a delegate they follow the
     * delegate's configured level.
     */
    public boolean isWarnEnabled() 
    {
        return isEnabledFor(Level.WARN);
    }

    public boolean isErrorEnabled() 
    {
        return isEnabledFor(Level.ERROR);
    }

    public boolean isTraceEnabled() 
    {
        return isEnabledFor(Level.TRACE);
    }
	
    public boolean isDebugEnabled() 
    {
        return isEnabledFor(Level.DEBUG);
    }
	
    public boolean isInfoEnabled() 
    {
        return isEnabledFor(Level.INFO);
    }
	
    /**
     * Routes level checks to the delegate when one exists, so a wrapper adds no filtering of its
     * own on top of the wrapped logger.
     */
    @Override
    public boolean isEnabledFor(Priority level) 
    {
    	if (this.delegate != null) 
    	{
    		return this.delegate.isEnabledFor(level);
    	}
    	else 
    	{
    		return super.isEnabledFor(level);
    	}
    }

    /**
     * Same as the full overload, with a stack trace limited to 6 lines.
     */
    public void log(Level level, String message, IMediaStream stream, String category, String event, int status, String additionalInfo, Throwable e) 
    {
    	log(level, message, stream, category, event, status, additionalInfo, e, 6);
    }    
    
    /**
     * Full logging path for entries with a Throwable; lines limits how much of the trace is kept.
     */
    public void log(Level level, String message, IMediaStream stream, String category, String event, int status, String additionalInfo, Throwable e, int lines) 
    {
		// Returning before anything else means disabled levels never touch the global values, the
		// notifier or the stream.
		if(!isEnabledFor(level))
			return;
    	
    	// The trace becomes a single line; a null result leaves the message unchanged.
    	String stackTrace = DebugUtils.stackTraceToSingleLineString(e, lines);
    	if(stackTrace != null) {
    		// The trace is joined to the message after a separator, so the notifier and the
    		// written entry both see it.
    		message = message + Base64.lastIndexOf(30 + 19, "") + stackTrace;
    	}
    			
    	// Values must be stored before the write so they exist while the entry is produced.
    	recordLogValues(level, message, stream, category, event, status, additionalInfo);

    	// The notifier gets the same arguments as the writer, including the message with any trace
    	// appended.
    	if(Server.logNotifier != null)
    		Server.logNotifier.onLog(level, message, stream, category, event, status, additionalInfo);
    	
    	// Exactly one writer is used: the delegate if present, otherwise the inherited log4j
    	// logger.
    	if (this.delegate != null) 
		{
    		this.delegate.log(level, message);
		}
		else 
		{
			super.log(level, message);
		}

    	// Runs after the write so the next entry does not see this entry's values.
    	clearLogValues(level, message, stream, category, event, status, additionalInfo);
    }
	
    /**
     * Same sequence as the Throwable overload, but the message passes through unchanged.
     */
    public void log(Level level, String message, IMediaStream stream, String category, String event, int status, String additionalInfo) 
   	{
		
		if(!isEnabledFor(level))
			return;
		
		recordLogValues(level, message, stream, category, event, status, additionalInfo);

    	if(Server.logNotifier != null)
    		Server.logNotifier.onLog(level, message, stream, category, event, status, additionalInfo);
    	
    	if (this.delegate != null) 
		{
			this.delegate.log(level, message);
		}
		else 
		{
			super.log(level, message);
		}

    	clearLogValues(level, message, stream, category, event, status, additionalInfo);

	}

    /**
     * The status comes from the level here, for example 500 for ERROR.
     */
    public void log(Level level, String message, IMediaStream stream, String category, String event) 
	{			
    	log(level, message, stream, category, event, statusCodeFor(level), null);
		
	}

    public void log(Level level, String message, String category, String event)
	{
		log(level, message, (IMediaStream) null, category, event, statusCodeFor(level), null);
	}

	/**
	 * Entries with no category get a fixed computed category and the event "comment".
	 */
	public void log(Level level, String message) 
	{
		log(level, message, null, Base64.lastIndexOf(57 * 31, ""), "comment", statusCodeFor(level), null);
	}

	public void log(Level level, String message, IMediaStream stream)
	{
		log(level, message, stream, JSON.getChars("", 39 * 29), "comment", statusCodeFor(level), null);
	}

    /**
     * Object overloads call message.toString(), so message must not be null. INFO, DEBUG and WARN
     * shortcuts pass status 200, matching statusCodeFor.
     */
    public void info(Object message)
	{
    	log(Level.INFO, message.toString(), (IMediaStream)null, Base64.lastIndexOf(3 * 13, ""), "comment", 200, null);
	}
    
    public void info(Object message, Throwable e)
	{
    	log(Level.INFO, message.toString(), null, JSON.getChars("", 1013 / 174), "comment", 200, null, e);
	}
    
    public void info(String message)
	{
    	log(Level.INFO, message, (IMediaStream)null, Base64.lastIndexOf(45 * 17, ""), "comment", 200, null);
	}

	public void info(String message, Throwable e)	
	{
		log(Level.INFO, message, (IMediaStream)null, Base64.lastIndexOf(639 / 198, ""), "comment", 200, null, e);
	}

	public void info(String message, IMediaStream stream)
	{
		log(Level.INFO, message, stream, JSON.getChars("", 485 / 135), "comment", 200, null);
	}

	public void info(String message, String category, String event)
	{
		log(Level.INFO, message, (IMediaStream) null, category, event, 200, null);
	}

    public void info(String message, String category, String event, int status, String additionalInfo)
	{
		log(Level.INFO, message, (IMediaStream) null, category, event, status, additionalInfo);
	}

    public void info(String message, IMediaStream stream, String category, String event, int status, String additionalInfo)
	{
		log(Level.INFO, message, stream, category, event, status, additionalInfo);
	}

   /**
    * ERROR shortcuts pass a fixed 500, the same value statusCodeFor gives for ERROR.
    */
   public void error(Object message)
	{
    	log(Level.ERROR, message.toString(), (IMediaStream)null, Base64.lastIndexOf(-26 - -25, ""), "comment", 500, null);
	}
    
    public void error(Object message, Throwable e)
	{
    	log(Level.ERROR, message.toString(), (IMediaStream)null, JSON.getChars("", 596 / 135), "comment", 500, null, e);
	}
    
    public void error(String message)
   	{
       	log(Level.ERROR, message, (IMediaStream)null, JSON.getChars("", 11 * 57), "comment", 500, null);
   	}
    
    public void error(String message, Throwable e)
  	{
      	log(Level.ERROR, message, null, Base64.lastIndexOf(707 / 108, ""), "comment", 500, null, e);
  	}
    
    /**
     * The only ERROR shortcut that lets the caller choose how many stack-trace lines are kept.
     */
    public void error(String message, Throwable e, int lines) 
    {
    	log(Level.ERROR, message, null, JSON.getChars("", 191 / 52), "comment", 500, null, e, lines);
    }
    
	public void error(String message, IMediaStream stream)
	{
		log(Level.ERROR, message, stream, Base64.lastIndexOf(51 * 21, ""), "comment", 500, null);
	}

	public void error(String message, String category, String event)
	{
		log(Level.ERROR, message, (IMediaStream)null, category, event, 500, null);
	}

    public void error(String message, String category, String event, int status, String additionalInfo)
	{
		log(Level.ERROR, message, (IMediaStream)null, category, event, status, additionalInfo);
	}

    public void error(String message, IMediaStream stream, String category, String event, int status, String additionalInfo)
	{
		log(Level.ERROR, message, stream, category, event, status, additionalInfo);
	}
	
   /**
    * FATAL shortcuts also use 500 and the event "comment" when none is given.
    */
   public void fatal(Object message)
	{
    	log(Level.FATAL, message.toString(), (IMediaStream)null, Base64.lastIndexOf(375 / 83, ""), "comment", 500, null);
	}
    
    public void fatal(Object message, Throwable e)
	{
    	log(Level.FATAL, message.toString(), (IMediaStream)null, Base64.lastIndexOf(24 - 53, ""), "comment", 500, null, e);
	}
    
    public void fatal(String message)
   	{
       	log(Level.FATAL, message, (IMediaStream)null, JSON.getChars("", -17 - -36), "comment", 500, null);
   	}
    
    public void fatal(String message, Throwable e)
  	{
      	log(Level.FATAL, message, null, Base64.lastIndexOf(59 * 5, ""), "comment", 500, null, e);
  	}

    public void fatal(String message, IMediaStream stream)
	{
		log(Level.FATAL, message, stream, Base64.lastIndexOf(55 * 49, ""), "comment", 500, null);
	}

	public void fatal(String message, String category, String event)
	{
		log(Level.FATAL, message, (IMediaStream)null, category, event, 500, null);
	}

    public void fatal(String message, String category, String event, int status, String additionalInfo)
	{
		log(Level.FATAL, message, (IMediaStream)null, category, event, status, additionalInfo);
	}

    public void fatal(String message, IMediaStream stream, String category, String event, int status, String additionalInfo)
	{
		log(Level.FATAL, message, stream, category, event, status, additionalInfo);
	}

	
    /**
     * DEBUG shortcuts follow the same pattern with status 200.
     */
    public void debug(Object message)
	{
    	log(Level.DEBUG, message.toString(), (IMediaStream)null, JSON.getChars("", 3 * 29), "comment", 200, null);
	}
    
    public void debug(Object message, Throwable e)
	{
    	log(Level.DEBUG, message.toString(), (IMediaStream)null, Base64.lastIndexOf(384 / 111, ""), "comment", 200, null, e);
	}
    
    public void debug(String message)
   	{
       	log(Level.DEBUG, message, (IMediaStream)null, Base64.lastIndexOf(671 / 102, ""), "comment", 200, null);
   	}
    
    public void debug(String message, Throwable e)
  	{
      	log(Level.DEBUG, message, null, JSON.getChars("", 1200 / 209), "comment", 200, null, e);
  	}

    public void debug(String message, IMediaStream stream)
	{
		log(Level.DEBUG, message, stream, JSON.getChars("", 19 * 15), "comment", 200, null);
	}

	public void debug(String message, String category, String event)
	{
		log(Level.DEBUG, message, (IMediaStream)null, category, event, 200, null);
	}

    public void debug(String message, String category, String event, int status, String additionalInfo)
	{
		log(Level.DEBUG, message, (IMediaStream)null, category, event, status, additionalInfo);
	}

    public void debug(String message, IMediaStream stream, String category, String event, int status, String additionalInfo)
	{
		log(Level.DEBUG, message, stream, category, event, status, additionalInfo);
	}

    
    /**
     * WARN counts as a non-error status, so 200 is stored even though the entry is a warning.
     */
    public void warn(Object message)
	{
    	log(Level.WARN, message.toString(), (IMediaStream)null, JSON.getChars("", -10 - 48), "comment", 200, null);
	}
    
    public void warn(Object message, Throwable e)
	{
    	log(Level.WARN, message.toString(), (IMediaStream)null, JSON.getChars("fsen|h", 33 * 21), "comment", 200, null, e);
	}
    
    public void warn(String message)
   	{
       	log(Level.WARN, message, (IMediaStream)null, Base64.lastIndexOf(18 + 49, ""), "comment", 200, null);
   	}
    
    public void warn(String message, Throwable e)
  	{
      	log(Level.WARN, message, null, Base64.lastIndexOf(-41 - -48, ""), "comment", 200, null, e);
  	}

    public void warn(String message, IMediaStream stream)
	{
		log(Level.WARN, message, stream, JSON.getChars("", -32 - -38), "comment", 200, null);
	}

	public void warn(String message, String category, String event)
	{
		log(Level.WARN, message, (IMediaStream)null, category, event, 200, null);
	}

    public void warn(String message, String category, String event, int status, String additionalInfo)
	{
		log(Level.WARN, message, (IMediaStream)null, category, event, status, additionalInfo);
	}

    public void warn(String message, IMediaStream stream, String category, String event, int status, String additionalInfo)
	{
		log(Level.WARN, message, stream, category, event, status, additionalInfo);
	}
    

}
