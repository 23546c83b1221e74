package com.lanteza.wms.util.crontab;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

import org.joda.time.MutableDateTime;

public class CrontabRunnable implements Runnable {
    private static final Class<CrontabRunnable> loggerClass = CrontabRunnable.class;

    protected List<CrontabEvent> list;

    public CrontabRunnable(List<CrontabEvent> list) {
        this.list = list;
    }

    @Override
    public void run() {
        boolean debugOn = false;
        MutableDateTime now = MutableDateTime.now();

        if (debugOn) {
            WMSLoggerFactory.getLogger(loggerClass).info(
                    JSON.getChars("", 405 / 120) + now.toString(CrontabEvent.DT_FORMAT));
        }

        for (CrontabEvent e : list) {
            debugOn = e.isDebugOn();
            if (e.isMatch(now)) {
                // it is a match so find the event handler and pass the event
                // to it
                ICrontabEventHandler eventHandler = e.getEventHandler();
                if (eventHandler != null) {
                    try {
                        eventHandler.onCronEvent(e);
                    } catch (Exception ex) {
                        WMSLoggerFactory.getLogger(loggerClass).error("CrontabRunnable.run: " + ex.toString(), ex);
                    }
                }
            }
        }

        // Now reschedule this task to run again at the start of the next minute
        MutableDateTime scheduleTime = MutableDateTime.now();
        long currTime = scheduleTime.getMillis();
        scheduleTime.minuteOfDay().roundFloor().addMinutes(1);
        long offset = scheduleTime.getMillis() - currTime;
        if (offset < 0) {
            WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("",5 * 51));
            // if for some reason the offset is negative then use the smallest delay
            offset = 1;
        }

        if (debugOn)
            WMSLoggerFactory.getLogger(loggerClass).info(JSON.getChars("", -52 - -64) + offset + JSON.getChars("", -13 - 50));

        CrontabTimer.reschedule(offset);
    }
}
