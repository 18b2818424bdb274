package com.galvedex.easyivrmanagerlite;

import android.service.notification.NotificationListenerService;

/**
 * Holds the notification-listener access that EasyVoicemailReceiver needs for
 * MediaSessionManager.getActiveSessions on API 25 and below. It handles no notifications itself.
 */
public class NotificationCall extends NotificationListenerService {
}
