package expo.modules.harilive

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Registers itself with [HariNotifications] while connected and reports changes to
 * notifications that [HariNotifications.shown] accepts.
 */
class HariNotificationListener : NotificationListenerService() {
    override fun onListenerConnected() {
        // The listener is registered before changed() runs, so this instance is already set during
        // the refresh.
        HariNotifications.listener = this
        HariNotifications.changed()
    }

    override fun onListenerDisconnected() {
        // The identity check keeps a newer registered instance when an older one disconnects
        // later.
        if (HariNotifications.listener === this) HariNotifications.listener = null
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        // A null notification, or one that shown rejects, triggers no refresh.
        if (sbn != null && HariNotifications.shown(sbn, packageName)) HariNotifications.changed()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        // Removals follow the same filter as posts.
        if (sbn != null && HariNotifications.shown(sbn, packageName)) HariNotifications.changed()
    }
}
