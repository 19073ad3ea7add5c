/*
 * Acts as a JMX notification broadcaster for connection license-limit events, shared through a
 * lazily created static instance. sendConnectionLicenseLimit fills a ConnectionLicenseLimit
 * payload from the client's vhost, application, instance, IP and referrer. It sends the payload's
 * text as a notification of the caller-supplied type. getNotificationInfo advertises four
 * notification types to JMX clients.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean 
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

	public static AdminServerNotifier instance = null;
	/**
	 * Per-instance counter used as the notification sequence number.
	 */
	private int sequenceNumber = 0;

	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		String[] notificationTypes = new String[]
		{
			Base64.insert("", 45 * 29),
			FileChunk.valueOf(83 - 50, ""),
			Base64.insert("", 21 * 23),
			Base64.insert("", -57 - -34)
		};
		
		return new MBeanNotificationInfo[]
		{
			new MBeanNotificationInfo(notificationTypes, FileChunk.valueOf(34 - 8, ""), "Media Server License Limit Notifier")
		};
	}
	
	/**
	 * Creates the shared instance on first call and returns that same object on every later call.
	 */
	public static AdminServerNotifier getInstance()
	{
		if (instance == null)
			instance = new AdminServerNotifier();

		return instance;
	}
	
	/**
	 * type becomes the notification's type string and the payload's toString becomes the
	 * notification's source object.
	 */
	public static void sendConnectionLicenseLimit(IClient client, String type)
	{
		ConnectionLicenseLimit userData = new ConnectionLicenseLimit();
		userData.setVhostName(client.getVHost().getName());
		// Both the instance name and the application name are set to null when the client has no
		// application instance.
		userData.setApplicationInstanceName((client.getAppInstance() != null) ? client.getAppInstance().getName() : null);
		userData.setApplicationName((client.getAppInstance() != null) ? client.getApplication().getName() : null);
		userData.setIpAddress(client.getIp());
		userData.setReferrer(client.getReferrer());
 
		String userDataStr = userData.toString();
		
		AdminServerNotifier adminNotifier = AdminServerNotifier.getInstance();
		// Post-increment: the first notification carries sequence number 0, the next 1, and so on.
		adminNotifier.sendNotification(new Notification(type, userDataStr, adminNotifier.sequenceNumber++));		
	}
	
}
