package expo.modules.harilive

import android.os.Build
import android.os.Environment
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Files and folders on the phone, as JSON for the computer's file browser. */
object HariFiles {
  /** One file or folder, or null when nothing is there. */
  fun describe(path: String): String? = File(path).takeIf { it.exists() }?.let { json(it).toString() }

  /** A folder's entries, folders first, then by name, at most [limit] of them. */
  fun list(path: String, limit: Int): String {
    val entries = File(path).listFiles() ?: throw IllegalArgumentException("Not a folder: $path")
    val sorted = entries.sortedWith(compareBy<File> { !it.isDirectory }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name })
    return JSONArray(sorted.take(limit).map(::json)).toString()
  }

  /** Whether all-files access is granted on the primary storage; it exists only from Android 11. */
  @Suppress("DEPRECATION")
  fun hasAllFiles() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
    Environment.isExternalStorageManager(Environment.getExternalStorageDirectory())

  private fun json(file: File) = JSONObject()
    .put("name", file.name)
    .put("path", file.path)
    .put("directory", file.isDirectory)
    .put("size", file.length())
    .put("modified", file.lastModified())
}
