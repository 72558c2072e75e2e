/*
 * Removes every dynamic launcher shortcut the app has published; it does nothing below API 25 or
 * when there is no ShortcutManager, and it logs failures instead of throwing them.
 */
package expo.modules.harilive

import android.content.Context
import android.content.pm.ShortcutManager
import android.os.Build
import android.util.Log

object HariShortcuts {
  private const val TAG = "HariShortcuts"

  /** Removes any dynamic shortcuts this app has published. */
  fun clearPublished(context: Context) {
    // ShortcutManager only exists from API 25 (N_MR1).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return
    val app = context.applicationContext
    val manager = app.getSystemService(ShortcutManager::class.java) ?: return

    try {
      val live = manager.dynamicShortcuts
      if (live.isNotEmpty()) manager.removeAllDynamicShortcuts()
    } catch (e: Exception) {
      Log.w(TAG, "Could not remove old shortcuts", e)
    }
  }
}
