/*
 * Checks the phone-side calls through the module. It covers usage intervals and their dependence
 * on usage access, clearing published shortcuts, and a ring stopped either from JS or by tapping
 * its notification.
 */
package expo.modules.harilive

import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.os.Process
import android.provider.Settings
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PhoneTest : HostTest() {
  @Test
  fun usageIntervalsFollowTheGrantedState() {
    val usage = shadowOf(context.getSystemService(UsageStatsManager::class.java))
    // com.other is in the foreground from 1 s to 11 s, 10 seconds, and com.short for 1 second;
    // only the longer interval is expected back.
    usage.addEvent("com.other", 1_000, UsageEvents.Event.ACTIVITY_RESUMED)
    usage.addEvent("com.other", 11_000, UsageEvents.Event.ACTIVITY_PAUSED)
    usage.addEvent("com.short", 12_000, UsageEvents.Event.ACTIVITY_RESUMED)
    usage.addEvent("com.short", 13_000, UsageEvents.Event.ACTIVITY_PAUSED)
    // The range is 0 to 20000 ms, passed as Doubles.
    val intervals = JSONArray(call("usageIntervals", 0.0, 20_000.0) as String)
    assertEquals(1, intervals.length())
    assertEquals("com.other", intervals.getJSONObject(0).getString("package"))
    // The interval's end is the time of the pause event.
    assertEquals(11_000L, intervals.getJSONObject(0).getLong("end"))

    shadowOf(context.getSystemService(AppOpsManager::class.java))
      .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_IGNORED)
    assertEquals(false, call("usageAllowed"))
    assertEquals("[]", call("usageIntervals", 0.0, 20_000.0))
    call("openUsageSettings")
    // openUsageSettings must start the usage-access settings screen.
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(context).nextStartedActivity.action)
  }

  @Test
  fun clearShortcutsRemovesPublishedOnes() {
    val shortcuts = context.getSystemService(ShortcutManager::class.java)!!
    // A dynamic shortcut is added first so that clearShortcuts has something to remove.
    shortcuts.addDynamicShortcuts(listOf(ShortcutInfo.Builder(context, "send").setShortLabel("Send")
      .setIntent(Intent(Intent.ACTION_VIEW)).build()))
    call("clearShortcuts")
    assertEquals(0, shortcuts.dynamicShortcuts.size)
  }

  @Test
  fun ringStopsFromJsAndFromItsNotification() {
    val notifications = context.getSystemService(NotificationManager::class.java)!!
    call("startRing")
    // Idling lets any work posted to the main looper run before the notifications are counted.
    idle()
    assertEquals(1, notifications.activeNotifications.size)
    call("stopRing")
    idle()
    assertEquals(0, notifications.activeNotifications.size)

    call("startRing")
    idle()
    // Tapping the ring notification must stop the ring as well.
    notifications.activeNotifications.single().notification.contentIntent.send()
    idle()
    assertEquals(0, notifications.activeNotifications.size)
  }
}
