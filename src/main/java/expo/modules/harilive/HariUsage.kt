/*
 * Checks and opens the Usage access permission, and turns system usage events in a time window
 * into a JSON list of foreground app sessions. intervals pairs each app's resume with its next
 * pause, or with another app's resume. It keeps sessions of 5 s to 24 h, skipping this app and the
 * home app. It then sorts them by start, joins same-app sessions split by at most 2 s, keeps the
 * newest 5,000 and adds a label to each. Any failure yields an empty array.
 */
package expo.modules.harilive

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object HariUsage {
  private const val TAG = "HariUsage"

  // Shorter uses are not recorded.
  private const val MIN_MS = 5_000L

  // Intervals longer than a day are dropped.
  private const val MAX_MS = 24 * 60 * 60 * 1_000L

  // Two visits of the same app this close are merged into one.
  private const val MERGE_GAP_MS = 2_000L

  // Past this, the oldest intervals are dropped rather than aggregated.
  private const val MAX_INTERVALS = 5_000

  private const val RESUMED = UsageEvents.Event.ACTIVITY_RESUMED
  private const val PAUSED = UsageEvents.Event.ACTIVITY_PAUSED

  fun allowed(context: Context): Boolean {
    val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: return false

    // From API 29, unsafeCheckOpNoThrow takes the place of the deprecated checkOpNoThrow, and both
    // report the mode without throwing.
    val mode =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        appOps.unsafeCheckOpNoThrow(
          AppOpsManager.OPSTR_GET_USAGE_STATS,
          Process.myUid(),
          context.packageName,
        )
      } else {
        @Suppress("DEPRECATION")
        appOps.checkOpNoThrow(
          AppOpsManager.OPSTR_GET_USAGE_STATS,
          Process.myUid(),
          context.packageName,
        )
      }

    // Only MODE_ALLOWED counts, so MODE_DEFAULT is treated as denied.
    return mode == AppOpsManager.MODE_ALLOWED
  }

  fun openSettings(context: Context): Boolean =
    try {
      context.startActivity(
        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
      true
    } catch (e: Exception) {
      Log.w(TAG, "Could not open Usage access settings", e)
      false
    }

  /** The home app's package, or null if none resolves. */
  private fun launcherPackage(context: Context): String? =
    context.packageManager
      .resolveActivity(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
        PackageManager.MATCH_DEFAULT_ONLY,
      )
      ?.activityInfo
      ?.packageName

  private fun label(context: Context, packageName: String): String =
    try {
      val pm = context.packageManager
      // Labels are cut to 120 characters, and a package that cannot be read falls back to its
      // package name.
      pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString().take(120)
    } catch (_: Exception) {
      packageName
    }

  /**
   * JSON array of `{ package, label, start, end }` intervals in unix millis, ordered by start.
   */
  fun intervals(context: Context, since: Long, until: Long): String {
    // A missing permission, or an empty or reversed window, returns an empty array without
    // querying.
    if (!allowed(context) || until <= since) return "[]"

    val usageStats =
      context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return "[]"

    // Our own app and the launcher are never recorded.
    val excluded = setOf(context.packageName, launcherPackage(context))

    // intervals holds finished (package, start, end) sessions, and open holds each app's pending
    // resume time.
    val intervals = ArrayList<Triple<String, Long, Long>>()
    val open = HashMap<String, Long>()

    try {
      val events = usageStats.queryEvents(since, until)
      val event = UsageEvents.Event()
      while (events.hasNextEvent()) {
        events.getNextEvent(event)
        val app = event.packageName ?: continue
        when (event.eventType) {
          RESUMED -> {
            // A resume closes every other app still open.
            for (other in open.keys.toList()) {
              if (other != app) close(open, excluded, intervals, other, event.timeStamp)
            }
            // A repeated resume keeps the earliest start.
            if (open[app] == null) open[app] = event.timeStamp
          }
          // close ignores a pause that has no open resume. Example: a resume at 0 and a pause at
          // 3,000 give 3 s, which is under MIN_MS, so nothing is kept.
          PAUSED -> close(open, excluded, intervals, app, event.timeStamp)
        }
      }
    } catch (e: Exception) {
      Log.w(TAG, "Could not read usage events", e)
      return "[]"
    }

    // Sort by start, then merge back-to-back visits of the same app.
    intervals.sortBy { it.second }
    val merged = ArrayList<Triple<String, Long, Long>>()
    for (interval in intervals) {
      val previous = merged.lastOrNull()
      // Example: A 0–10,000 and then A 11,500–20,000 have a gap of 1,500 ≤ 2,000, so they become A
      // 0–20,000.
      if (previous != null && previous.first == interval.first &&
          interval.second - previous.third <= MERGE_GAP_MS
      ) {
        merged[merged.size - 1] = Triple(previous.first, previous.second, interval.third)
      } else {
        merged.add(interval)
      }
    }

    val labels = HashMap<String, String>()
    val json = JSONArray()
    // The newest 5,000 are kept before the day-length check, so fewer than 5,000 may be emitted.
    // Each package's label is looked up once.
    for ((app, start, end) in merged.takeLast(MAX_INTERVALS)) {
      // Merging can create a session longer than a day, and such a session is dropped here.
      if (end - start > MAX_MS) continue
      json.put(
        JSONObject()
          .put("package", app)
          .put("label", labels.getOrPut(app) { label(context, app) })
          .put("start", start)
          .put("end", end)
      )
    }
    return json.toString()
  }

  /**
   * Removes app from open even when its session is rejected, and records it only if it lasts 5 s
   * to 24 h inclusive and the app is not excluded.
   */
  private fun close(
    open: HashMap<String, Long>,
    excluded: Set<String?>,
    intervals: ArrayList<Triple<String, Long, Long>>,
    app: String,
    end: Long,
  ) {
    val start = open.remove(app) ?: return
    val duration = end - start
    if (duration < MIN_MS || duration > MAX_MS || app in excluded) return
    intervals.add(Triple(app, start, end))
  }
}
