/*
 * Feeds notifications to a HariNotificationListener built by Robolectric and checks what is
 * mirrored to JS. Mirroring needs a connected listener, an observing module and a live stream.
 * Notifications from this app and ongoing ones, which are not clearable, are filtered out. dismiss
 * answers false until the listener connects.
 */
package expo.modules.harilive

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HariNotificationsTest : HostTest() {
  private val listener = Robolectric.buildService(HariNotificationListener::class.java).create().get()

  private fun post(pkg: String, title: String, ongoing: Boolean = false): String {
    val notification = Notification.Builder(context, "c").setContentTitle(title).setContentText("$title text")
      .setOngoing(ongoing).build()
    // The shadow adds the notification, then onNotificationPosted is called by hand as the system
    // would call it.
    val key = shadowOf(listener).addActiveNotification(pkg, 1, notification)
    listener.onNotificationPosted(listener.activeNotifications.single { it.key == key })
    return key
  }

  @Test
  fun liveStreamMirrorsOtherAppsClearableNotifications() {
    listener.onListenerConnected()
    hari.startObserving()
    call("setStreamLive", true)
    post(context.packageName, "own")
    // Ongoing makes it not clearable, so it is not shown.
    post("com.other", "ongoing", ongoing = true)
    val key = post("com.chat", "Hi")

    // Each post dispatches the whole current list again, so the last event holds the full state.
    val mirrored = events.last()["notifications"] as List<*>
    assertEquals("notifications", events.last()["action"])
    assertEquals(listOf(key), mirrored.map { (it as Map<*, *>)["key"] })
    assertEquals("com.chat" to "Hi text", (mirrored[0] as Map<*, *>).let { it["package"] to it["text"] })
    assertEquals("Hi", (mirrored[0] as Map<*, *>)["title"])
  }

  @Test
  fun nothingIsMirroredWhileTheStreamIsNotLive() {
    listener.onListenerConnected()
    hari.startObserving()
    post("com.chat", "Hi")
    assertEquals(emptyList<Any>(), events)
  }

  @Test
  fun dismissNeedsAConnectedListener() {
    val key = post("com.chat", "Hi")
    // Before onListenerConnected, dismiss reports false even though the notification exists.
    assertEquals(false, call("dismiss", key))
    listener.onListenerConnected()
    assertEquals(true, call("dismiss", key))
    assertEquals(0, listener.activeNotifications.size)
  }
}
