package com.lanteza.wms.util.crontab;

import com.lanteza.wms.logging.WMSLoggerFactory;

import org.joda.time.MutableDateTime;

// A crontab rule (minute hour day-of-month month day-of-week year [target]) and the handler it calls.
// Each field matches by its own type; the rule matches a minute when all its fields do, once a minute.
public class CrontabEvent
{
	public static final String DT_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final int FIELD_COUNT = 6;

	private CrontabField[] fields = new CrontabField[FIELD_COUNT];
	private boolean debug = false;
	private String eventStr = null;
	private String error = null;
	private int errorField = -1;
	private String target = null;
	private ICrontabEventHandler eventHandler = null;
	private long lastRunMinute = -1;

	public void setField(int idx, CrontabField field)
	{
		this.fields[idx] = field;
	}

	public CrontabField getField(int idx)
	{
		return this.fields[idx];
	}

	/**
	 * Returns true at most once per epoch minute: a match stores that minute, and any later call
	 * in the same minute returns false.
	 */
	public boolean isMatch(MutableDateTime now)
	{
		// An errorField above -1 marks a rule that failed to parse, and such a rule never fires.
		if (this.errorField > -1)
			return false;
		// Dividing millis since the epoch by 60000 numbers the minute; for example, 125000 ms is
		// minute 2.
		long minute = now.getMillis() / 60000;
		synchronized (this)
		{
			if (minute == this.lastRunMinute)
				return false;
		}
		// A null field is skipped, so a rule with no fields set matches every minute.
		for (CrontabField field : this.fields)
		{
			if (field != null && !field.isMatch(now))
				return false;
		}
		synchronized (this)
		{
			// The minute is recorded only on a match, so a check that does not match leaves a
			// later call in the same minute free to fire.
			this.lastRunMinute = minute;
		}
		return true;
	}

	// marks the current minute as run, so a rule started now fires first at its next match
	public synchronized void setLastRun()
	{
		this.lastRunMinute = System.currentTimeMillis() / 60000;
	}

	/**
	 * Adding the same event twice leaves one entry in the timer.
	 */
	public void start()
	{
		CrontabTimer.addEvent(this);
	}

	public void stop()
	{
		CrontabTimer.removeEvent(this);
	}

	public void dump()
	{
		if (!this.debug)
			return;
		StringBuffer buf = new StringBuffer();
		for (CrontabField field : this.fields)
			buf.append(" ").append(field);
		WMSLoggerFactory.getLogger(CrontabEvent.class).info("crontab event [" + this.eventStr + "]:" + buf + (this.target != null ? " target=" + this.target : "") + (this.error != null ? " error=" + this.error : ""));
	}

	public boolean isDebugOn()
	{
		return this.debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public String getEventStr()
	{
		return this.eventStr;
	}

	public void setEventStr(String eventStr)
	{
		this.eventStr = eventStr;
	}

	public String getError()
	{
		return this.error;
	}

	public void setError(String error)
	{
		this.error = error;
	}

	public int getErrorField()
	{
		return this.errorField;
	}

	public void setErrorField(int errorField)
	{
		this.errorField = errorField;
	}

	public String getTarget()
	{
		return this.target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public ICrontabEventHandler getEventHandler()
	{
		return this.eventHandler;
	}

	public void setEventHandler(ICrontabEventHandler eventHandler)
	{
		this.eventHandler = eventHandler;
	}
}
