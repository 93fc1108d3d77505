/*
 * Notification listener service with no overrides, keeping every inherited default behaviour.
 */
package com.jaldafen.android.podroidpro;

import android.service.notification.NotificationListenerService;

public class NotificationListener extends NotificationListenerService {
}
