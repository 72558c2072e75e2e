package expo.modules.harilive

import android.content.Context
import android.content.Intent
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Runs the headless JS task "HariShareSend", which sends the share queue while Hari
 * is not in the foreground. The task may run for up to ten minutes and is also
 * allowed while Hari is in the foreground.
 */
class HariShareTask : HeadlessJsTaskService() {
  override fun getTaskConfig(intent: Intent): HeadlessJsTaskConfig =
      HeadlessJsTaskConfig(TASK, Arguments.createMap(), 10 * 60 * 1000L, true)

  companion object {
    private const val TASK = "HariShareSend"

    /** Reserve a wake lock, then start the task.
     * @return true when the task service start was issued. */
    fun start(context: Context): Boolean {
      return try {
        // The wake lock is taken once startService is accepted, before the service runs, so the
        // device stays awake until it does; a refused start holds none.
        context.startService(Intent(context, HariShareTask::class.java))
        acquireWakeLockNow(context)
        true
      } catch (e: Exception) {
        // The caller falls back to opening Hari.
        Log.w("HariShare", "Could not start the background send", e)
        // A false result makes handOver open Hari through the share link instead.
        false
      }
    }
  }
}
