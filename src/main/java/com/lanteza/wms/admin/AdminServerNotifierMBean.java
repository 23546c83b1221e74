/*
 * JMX notification broadcaster interface that declares no members of its own.
 */
package com.lanteza.wms.admin;

import javax.management.NotificationBroadcaster;

public interface AdminServerNotifierMBean extends NotificationBroadcaster
{
}
