package expo.modules.harilive

import android.app.Notification
import android.service.notification.StatusBarNotification

/** Mirrors the phone's notifications to JS while the stream is live. */
internal object HariNotifications {
  @Volatile var listener: HariNotificationListener? = null

  /** Clearable notifications of other apps. */
  fun shown(sbn: StatusBarNotification, ownPackage: String) = sbn.isClearable && sbn.packageName != ownPackage

  fun changed() {
    val listener = listener ?: return
    if (!HariLive.isStreamLive) return
    val notifications = listener.activeNotifications.filter { shown(it, listener.packageName) }.map {
      mapOf(
        "key" to it.key,
        "package" to it.packageName,
        "title" to it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
        "text" to it.notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
        "postTime" to it.postTime,
      )
    }
    HariLive.dispatch(mapOf("action" to "notifications", "notifications" to notifications))
  }

  /** @return false when no listener is connected. */
  fun dismiss(key: String): Boolean {
    val listener = listener ?: return false
    listener.cancelNotification(key)
    return true
  }
}
