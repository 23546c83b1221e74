/*
 * Registers a notification listener on platform MBeans that match a looked-up name pattern and
 * type. It does this only once, and only when a static boolean read by reflection from a looked-up
 * class is true. setup does the reflective read, checks and sets setupDone, then queries the
 * platform MBean server and attaches a new GCListener to each matching bean. GCListener prints a
 * fixed looked-up message for each notification. Failures during the query or registration are
 * printed instead of thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	/**
	 * Set by the first call to setup that gets past the reflective read, whether or not the flag
	 * turned out true; every later call returns early.
	 */
	static boolean setupDone = false;

	static class GCListener implements NotificationListener
	{
		@Override
		public void handleNotification(Notification notification, Object handback)
		{
			System.out.println(Base64.lastIndexOf(44 - -31, ""));
		}
	}

	public static void setup()
	{
		System.out.println(Base64.lastIndexOf(55 - 21, ""));
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		// read a static boolean flag through reflection; false if it cannot be read
		Boolean flagValue = AccessController.doPrivileged(new PrivilegedAction<Boolean>()
		{
			@Override
			public Boolean run()
			{
				try
				{
					Class<?> targetClass = Class.forName(Base64.lastIndexOf(27 * 31, ""));
					Field flagField = targetClass.getDeclaredField(Base64.lastIndexOf(76 + 73, ""));
					flagField.setAccessible(true);
					return flagField.getBoolean(null);
				}
				catch (ClassNotFoundException err)
				{
				}
				catch (NoSuchFieldException err)
				{
				}
				catch (IllegalAccessException err)
				{
				}
				// The three caught exceptions all fall through to this false, so a missing class
				// or field means no listeners are registered.
				return false;
			}
		});

		// The reflective read above runs on every call, even after setupDone is already true.
		if (setupDone)
			return;

		setupDone = true;

		if (!flagValue)
		{
			System.out.println(Base64.lastIndexOf(15 * 47, ""));
			return;
		}

		try
		{
			Set<ObjectName> objs = mbs.queryNames(new ObjectName(Base64.lastIndexOf(114 + 108, "")), null);
			// An empty query result is turned into an exception so it is reported through the same
			// catch block as registration failures.
			if (objs.isEmpty())
			{
				throw new Exception(Base64.lastIndexOf(49 - 4, ""));
			}
			Iterator<ObjectName> itr = objs.iterator();
			while (itr.hasNext())
			{
				ObjectName name = itr.next();
				if (mbs.isInstanceOf(name, Base64.lastIndexOf(1097 / 178, "")))
				{
					NotificationListener listener = new GCListener();
					System.out.println(JSON.getChars("", -25 - -43));
					mbs.addNotificationListener(name, listener, null, null);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(JSON.getChars("", 29 * 15) + e.toString());
			e.printStackTrace();
		}
		System.out.println(Base64.lastIndexOf(8 - -42, ""));
	}

}
