// Stand-in for React Native's HeadlessJsTaskService. No JavaScript runs here, so it starts no task:
// onStartCommand reports the task it would start, in the log.
package com.facebook.react

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import com.facebook.react.jstasks.HeadlessJsTaskConfig

abstract class HeadlessJsTaskService : Service() {
  protected open fun getTaskConfig(intent: Intent): HeadlessJsTaskConfig? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val config = intent?.let { getTaskConfig(it) } ?: return START_NOT_STICKY
    Log.i(TAG, "Would start ${config.taskKey}: timeout ${config.timeout} ms, " +
        "allowed in the foreground: ${config.isAllowedInForeground}")
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    wakeLock?.release()
    super.onDestroy()
  }

  companion object {
    const val TAG = "HeadlessJsTaskService"
    private var wakeLock: PowerManager.WakeLock? = null

    /** Keeps the device awake until the service is done. */
    @JvmStatic
    fun acquireWakeLockNow(context: Context) {
      if (wakeLock?.isHeld == true) return
      wakeLock = context.getSystemService(PowerManager::class.java)!!
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
        .apply { setReferenceCounted(false); acquire() }
    }
  }
}
