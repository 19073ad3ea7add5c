package com.lanteza.wms.admin;

/**
 * Management interface of AdminServerNotifier (a notification broadcaster with no attributes of its own).
 */
public interface AdminServerNotifierMBean
{
}
