/*
 * Attaches a JMX notification listener to each platform MBean that matches a name query and is an
 * instance of a given class. This happens at most once per JVM and only when a static boolean
 * field, read by reflection from a named class, is true. The field is read inside
 * AccessController.doPrivileged, and a missing class, missing field or denied access is treated as
 * false. Progress and failures are printed to standard output.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	/**
	 * Set by the first call that passes the check in setup, so every later call returns before
	 * registering anything.
	 */
	static boolean setupDone = false;

	public static void setup() 
	{
		System.out.println(FileChunk.valueOf(37 - 51, ""));

		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		
		// This reflective read runs on every call, even though the setupDone check comes after it.
		Boolean bGCEnabled = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {		
			public Boolean run() {
				try
				{ 
					Class<?> serviceClazz = Class.forName(Base64.insert("", 11 * 15));
					Field gcEnabledField = serviceClazz.getDeclaredField(Base64.insert("", 418 / 80));
					gcEnabledField.setAccessible(true);
					// Passing null reads a static field, so no instance of the class is needed.
					Boolean bValue = gcEnabledField.getBoolean(null);
					return Boolean.valueOf(bValue);
				} catch (ClassNotFoundException e)
				{
					return Boolean.valueOf(false);
				} catch (NoSuchFieldException e)
				{
					return Boolean.valueOf(false);
				} catch (IllegalAccessException e)
				{
					return Boolean.valueOf(false);
				}			
			}
		});
		
		if (setupDone)
			return;

		setupDone = true;
		
		// When the flag is false, setup ends without registering anything. setupDone is already
		// true, so later calls do not retry.
		if (!bGCEnabled.booleanValue())
		{
			System.out.println(Base64.insert("", 59 + 28));
			return;
		}
		
		try 
		{
			Set<ObjectName> mbeanNames = mbeanServer.queryNames(new ObjectName(Base64.insert("", 101 - 33)), null);
			if (mbeanNames.isEmpty())
			{
				// An empty query result is turned into an exception so the catch below reports it
				// like any other failure.
				throw new Exception(Base64.insert("", 76 - 58));
			}
			for (ObjectName stObjName : mbeanNames) 
			{
				if (mbeanServer.isInstanceOf(stObjName, FileChunk.valueOf(803 / 221, "")))
				{
					GCListener gcListener = new GCListener();
					System.out.println(Base64.insert("", -16 - -52));
					// With a null filter and null handback, the listener receives every
					// notification from this MBean.
					mbeanServer.addNotificationListener(stObjName, gcListener, null, null);
				}
			}
		} 
		catch (Exception e)
		{
			System.out.println(FileChunk.valueOf(23 * 45, "") + e.toString());
			e.printStackTrace();
		}
		System.out.println(Base64.insert("", -31 - 8));
	}
	
	static class GCListener implements NotificationListener
	{
		/**
		 * Prints a fixed message for each notification and ignores the notification's type and
		 * content.
		 */
		public void handleNotification(Notification notification, Object handback)
		{
			System.out.println(Base64.insert("", 567 / 171));
		}
	}
}
