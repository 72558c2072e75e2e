package expo.modules.harilive

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Share queue: items handed in from other apps, kept in preferences until JS takes them.
 *
 * Files are copied into the cache and streamed, never loaded whole.
 */
internal object HariShare {
  const val ACTION_CLIPBOARD = "expo.modules.harilive.SHARE_CLIPBOARD"

  private const val TAG = "HariShare"
  private const val SHARE_URL = "monocode://share"
  private const val PREFS = "hari_share"
  private const val KEY = "pending"
  private const val MAX_PENDING = 40
  /** Largest file copied in from a sharing app. */
  private const val MAX_FILE_BYTES = 1L shl 30 // 1 GiB
  /** Most files one share may carry. */
  private const val MAX_FILES = 20
  /** Longest text kept from one share. */
  private const val MAX_TEXT = 30_000
  private val lock = Any()

  /** Append outgoing payloads, ring-bounded, and nudge JS to flush. */
  fun add(context: Context, items: List<JSONObject>) {
    if (items.isEmpty()) return
    synchronized(lock) {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      // A stored value that fails to parse is replaced by an empty queue, and whatever it held is
      // lost.
      val queue = try {
        JSONArray(prefs.getString(KEY, "[]"))
      } catch (_: Exception) {
        JSONArray()
      }
      // Each item gets a random id, which removePending matches.
      for (item in items) queue.put(item.put("id", UUID.randomUUID().toString()))
      // Keeps only the newest MAX_PENDING items and drops the oldest. With 38 stored and 5 added,
      // start is 3, so the first three go.
      val start = maxOf(0, queue.length() - MAX_PENDING)
      val trimmed = JSONArray()
      for (i in start until queue.length()) trimmed.put(queue.get(i))
      prefs.edit().putString(KEY, trimmed.toString()).apply()
    }
    // Dispatched outside the lock, after the write has been made.
    HariLive.dispatch(mapOf("action" to "shared"))
  }

  /** Take everything queued, clearing it. */
  fun take(context: Context): String {
    return synchronized(lock) {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val raw = prefs.getString(KEY, "[]") ?: "[]"
      // Removed under the same lock that guards add, so each item is handed out once. An item
      // added after this point lands in a fresh queue.
      prefs.edit().remove(KEY).apply()
      raw
    }
  }

  /** Remove one queued item by id. @return whether it was queued. */
  @Throws(JSONException::class)
  fun removePending(context: Context, id: String): Boolean {
    synchronized(lock) {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val queue = try { JSONArray(prefs.getString(KEY, "[]")) } catch (_: Exception) { JSONArray() }
      val next = JSONArray()
      var removed = false
      for (i in 0 until queue.length()) {
        val item = queue.optJSONObject(i)
        // Entries that aren't objects never match and are kept. Every entry with this id is
        // removed, not just the first.
        if (item?.optString("id") == id) removed = true else next.put(queue.get(i))
      }
      if (removed) prefs.edit().putString(KEY, next.toString()).apply()
      return removed
    }
  }

  /** A text payload, cut to MAX_TEXT characters. */
  fun text(type: String, text: String): JSONObject {
    return JSONObject().put("type", type).put("text", text.take(MAX_TEXT))
  }

  /** Copy a handed in file into our cache so JS can read it piecewise, resolving its
   * real name and size while the read permission is still held.
   * @return null when the file can't be read or is larger than MAX_FILE_BYTES. */
  fun copyIn(context: Context, uri: Uri): JSONObject? {
    val resolver = context.contentResolver
    // Query the name and size before reading.
    var name: String? = null
    var size: Long? = null
    try {
      resolver.query(
          uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
          ?.use { c ->
            if (c.moveToFirst()) {
              val nIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
              val sIndex = c.getColumnIndex(OpenableColumns.SIZE)
              name = if (nIndex >= 0) c.getString(nIndex) else null
              size = if (sIndex >= 0 && !c.isNull(sIndex)) c.getLong(sIndex) else null
            }
          }
    } catch (e: Exception) {
      Log.w(TAG, "Could not read a shared file's name", e)
    }
    // An unknown size passes this check, so the copy loop below enforces the limit as well.
    if ((size ?: 0L) > MAX_FILE_BYTES) return null
    // Copy as well as check: the source may not report a size at all.
    val raw = (name ?: uri.lastPathSegment ?: "file").substringAfterLast('/')
    // Leading dots are stripped, so the file is never hidden and never named "." or "..".
    val safe = raw.replace(Regex("[\\\\<>:\"|?*\\u0000-\\u001f]"), "_").trimStart('.')
    val finalName = (safe.ifBlank { "file" }).take(150)

    // Each file gets its own random folder, so two shares with the same name never overwrite each
    // other.
    val dir = File(context.cacheDir, "hari-share/${UUID.randomUUID()}")
    if (!dir.mkdirs()) return null
    val out = File(dir, finalName)
    val input = try { resolver.openInputStream(uri) } catch (e: Exception) {
      Log.w(TAG, "Could not copy a shared file", e)
      dir.deleteRecursively()
      null
    } ?: return null
    return try {
      var copied = 0L
      input.use { src ->
        out.outputStream().use { dst ->
          val buf = ByteArray(64 * 1024)
          while (true) {
            val read = src.read(buf)
            if (read < 0) break
            copied += read
            // This throws IllegalStateException, which the catch below turns into a deleted folder
            // and a null result.
            check(copied <= MAX_FILE_BYTES) { "Over 1 GB" }
            dst.write(buf, 0, read)
          }
        }
      }
      JSONObject()
          .put("type", "file")
          .put("uri", Uri.fromFile(out).toString())
          .put("name", finalName)
          .put("mimeType", resolver.getType(uri) ?: "application/octet-stream")
          .put("size", copied)
    } catch (e: Exception) {
      Log.w(TAG, "Could not copy a shared file", e)
      dir.deleteRecursively()
      null
    }
  }

  private const val FOLDER = "Download/Hari"

  /**
   * Write a received file into the public Downloads folder and hand back its MediaStore
   * uri. The source must be a file in Hari's own cache or files folder.
   *
   * The temporary copy is deleted once it is safely landed.
   */
  fun saveToDownloads(context: Context, source: String, name: String, mimeType: String): String {
    // MediaStore.Downloads exists only from Android 10.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      error("Saving to Downloads needs Android 10 or later")
    }

    val path = Uri.parse(source).path ?: throw IllegalArgumentException("Not a file")
    val file = File(path)
    // Only ever land OUR OWN cache in a public folder: the caller hands us a path, and
    // we will not be talked into publishing anything else from this device.
    val ours = listOf(context.cacheDir, context.filesDir).any {
      // The separator is appended so a sibling such as "cache2" doesn't pass as inside "cache".
      // Canonical paths resolve ".." and symlinks first.
      file.canonicalPath.startsWith(it.canonicalPath + File.separator)
    }
    if (!ours || !file.isFile) throw IllegalArgumentException("Not one of Hari's files")

    val resolver = context.contentResolver
    val values = ContentValues().apply {
      put(MediaStore.Downloads.DISPLAY_NAME, name)
      put(MediaStore.Downloads.MIME_TYPE, mimeType)
      put(MediaStore.Downloads.RELATIVE_PATH, FOLDER)
      // Pending keeps a half-written file out of other apps' view until it is whole.
      put(MediaStore.Downloads.IS_PENDING, 1)
    }
    val dest = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        ?: error("Android didn't make the file")
    try {
      resolver.openOutputStream(dest)?.use { out -> file.inputStream().use { it.copyTo(out) } }
          ?: error("Android didn't open the file")
      // Clearing IS_PENDING is what makes the finished file visible to other apps.
      resolver.update(dest, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
    } catch (e: Exception) {
      // The half-written entry is removed so no pending file is left behind, and the error still
      // reaches the caller.
      resolver.delete(dest, null, null)
      throw e
    }
    // The source is deleted only after the copy and the update succeed, and the result of the
    // delete is ignored.
    file.delete()
    return dest.toString()
  }

  /**
   * Hand a saved file to another app for viewing, granting it read access to the uri.
   * @return false when no app could open it.
   */
  fun open(context: Context, uri: String, mimeType: String): Boolean {
    return try {
      val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), mimeType)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      // NEW_TASK lets this start from a context that isn't an activity.
      context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      true
    } catch (e: Exception) {
      Log.w(TAG, "Could not open a saved file", e)
      false
    }
  }

  /**
   * Get the queued items sent. When JS isn't running, the work is handed to
   * HariShareTask, or failing that Hari itself is opened. Shows the toast once the
   * send is under way.
   */
  fun handOver(activity: Activity, toast: String) {
    // A non-null emit means JS is running and will take the queue after the dispatch in add.
    if (HariLive.emit != null) {
      // JS is already running.
      Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show()
      return
    }
    val context = activity.applicationContext
    if (!HariShareTask.start(context)) {
      // The background task didn't start: open Hari instead.
      try {
        activity.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(SHARE_URL))
                .setPackage(activity.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      } catch (e: Exception) {
        Log.w(TAG, "Could not open Hari", e)
      }
      return
    }
    // The toast is shown only once the task start was issued, never on the fallback path.
    Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show()
  }

  /** The content:// uris an ACTION_SEND / ACTION_SEND_MULTIPLE intent carries, bounded.
   * Any scheme but content is dropped. */
  @Suppress("DEPRECATION")
  fun filesFrom(intent: Intent): List<Uri> {
    val streams = ArrayList<Uri>()
    if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let(streams::addAll)
      } else {
        intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let(streams::addAll)
      }
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let(streams::add)
      } else {
        intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let(streams::add)
      }
    }
    // Non-content uris are dropped before the cap, so up to MAX_FILES content uris survive.
    return streams.filter { it.scheme == "content" }.take(MAX_FILES)
  }
}
