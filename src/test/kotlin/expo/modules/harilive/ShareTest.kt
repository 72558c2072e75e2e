/*
 * Exercises sharing into the app. HariShareActivity is launched with a share intent and run until
 * it finishes, then the queued items are read back with takeShared, which also empties the queue.
 * The tests cover text shares and the headless task started while JS is not observing, copying
 * other apps' files and counting unreadable ones, removing one item, saving to Downloads through
 * MediaStoreProvider, sending the clipboard once the window has focus, and how the headless task
 * starts and handles refusal.
 */
package expo.modules.harilive

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import java.io.File
import java.io.FileNotFoundException
import mediastore.MediaStoreProvider
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

class ShareTest : HostTest() {
  /** Another app's files, as it hands them over: one.txt and two.bin. */
  class SharedFiles : ContentProvider() {
    /**
     * The files sit under the parent of this app's cache folder, in other-app, away from the app's
     * own share folder.
     */
    private fun file(uri: Uri) = File(context!!.cacheDir.parentFile, "other-app/${uri.lastPathSegment}")
    override fun onCreate() = true
    /**
     * A missing file gives a cursor with no rows, so it has no name or size.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
      MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
        .apply { if (file(uri).exists()) addRow(arrayOf(uri.lastPathSegment, file(uri).length())) }
    /**
     * A missing file throws FileNotFoundException, which makes gone.txt unreadable.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
      if (file(uri).exists()) ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
      else throw FileNotFoundException(uri.toString())
    override fun getType(uri: Uri) = "application/octet-stream"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
  }

  private fun share(intent: Intent): Activity {
    val activity = Robolectric.buildActivity(HariShareActivity::class.java, intent).setup().get()
    // A share may finish only after later work, so the loop idles and sleeps up to 500 times, 10
    // ms apart, and fails after about 5 seconds.
    repeat(500) { idle(); if (activity.isFinishing) return activity; Thread.sleep(10) }
    error("The share never finished")
  }

  /**
   * takeShared returns the queue as a JSON string, and the next call returns "[]".
   */
  private fun taken() = JSONArray(call("takeShared") as String).let { q -> (0 until q.length()).map { q.getJSONObject(it) } }

  @Test
  fun sharedTextIsQueuedAndHandedToTheTaskWhileJsIsAway() {
    // JS is not observing yet, so this share must start HariShareTask.
    share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"))
    assertEquals(listOf("text" to "hi"), taken().map { it.getString("type") to it.getString("text") })
    assertEquals("[]", call("takeShared"))
    assertEquals(HariShareTask::class.java.name, shadowOf(context).nextStartedService.component!!.className)

    hari.startObserving()
    share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "again"))
    // With an observer attached, the share sends only a bare "shared" event.
    assertEquals(listOf(mapOf("action" to "shared")), events)
  }

  @Test
  fun sharedFilesAreCopiedInAndUnreadableOnesCounted() {
    Robolectric.setupContentProvider(SharedFiles::class.java, "other.files")
    File(context.cacheDir.parentFile, "other-app").apply { mkdirs() }.let {
      File(it, "one.txt").writeText("one")
      // 2048 zero bytes give a known size to check against.
      File(it, "two.bin").writeBytes(ByteArray(2048))
    }
    // gone.txt has no file behind it, so it must be counted as unreadable and left out.
    val uris = listOf("one.txt", "two.bin", "gone.txt").map { Uri.parse("content://other.files/$it") }
    share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris)))
    val files = taken()
    assertEquals(listOf("one.txt" to 3L, "two.bin" to 2048L), files.map { it.getString("name") to it.getLong("size") })
    // The copied item's uri is a file uri whose content matches the original.
    assertEquals("one", File(Uri.parse(files[0].getString("uri")).path!!).readText())
    // The toast reports the single file that failed.
    assertTrue(ShadowToast.showedToast("Hari couldn't read 1 file(s) (1 GB at most)"))

    // A share with neither text nor stream is refused with a toast, and nothing is queued.
    share(Intent(Intent.ACTION_SEND).setType("image/png"))
    assertEquals("Hari can't send that", ShadowToast.getTextOfLatestToast())
    assertEquals("[]", call("takeShared"))
  }

  @Test
  fun removeSharedTakesOutOnlyThatItem() {
    // HariShare.text gives each item an id, which removeShared matches on.
    val items = listOf(HariShare.text("text", "a"), HariShare.text("text", "b"))
    HariShare.add(context, items)
    // The call returns true only when an item with that id was removed.
    assertTrue(call("removeShared", items[0].getString("id")) as Boolean)
    assertFalse(call("removeShared", "no-such-id") as Boolean)
    assertEquals(listOf("b"), taken().map { it.getString("text") })
  }

  @Test
  fun savedFileLandsInDownloadsAndOpens() {
    // MediaStoreProvider is registered under the MediaStore authority so that saving into
    // Downloads resolves.
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    // The source lies under cache/hari-share, the folder that saveToDownloads accepts.
    val source = File(context.cacheDir, "hari-share/x/report.txt").apply { parentFile!!.mkdirs(); writeText("report") }
    val saved = Uri.parse(call("saveToDownloads", Uri.fromFile(source).toString(), "report.txt", "text/plain") as String)
    assertArrayEquals("report".toByteArray(), context.contentResolver.openInputStream(saved)!!.readBytes())
    // Saving moves the file, so the source is gone.
    assertFalse(source.exists())

    // A temporary file outside that folder must be rejected.
    val outside = File.createTempFile("outside", ".txt")
    val error = assertThrows(IllegalArgumentException::class.java) {
      call("saveToDownloads", Uri.fromFile(outside).toString(), "o.txt", "text/plain")
    }
    assertEquals("Not one of Hari's files", error.message)

    // openFile answers true and must start a view of the saved uri with read permission granted.
    assertEquals(true, call("openFile", saved.toString(), "text/plain"))
    val view = shadowOf(context).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW to saved, view.action to view.data)
    assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  private fun focusedClipboardShare(): Activity {
    // Before the window has focus the activity stays open, since only the focused app may read the
    // clipboard.
    val controller = Robolectric.buildActivity(HariShareActivity::class.java, Intent(HariShare.ACTION_CLIPBOARD)).setup()
    assertFalse(controller.get().isFinishing)
    return controller.windowFocusChanged(true).get()
  }

  @Test
  fun clipboardIsSentOnceTheActivityHasFocus() {
    // With an empty clipboard the share still finishes, shows a toast and queues nothing.
    assertTrue(focusedClipboardShare().isFinishing)
    assertEquals("The clipboard is empty", ShadowToast.getTextOfLatestToast())
    assertEquals("[]", call("takeShared"))

    context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("t", "hello"))
    assertTrue(focusedClipboardShare().isFinishing)
    assertEquals(listOf("clipboard" to "hello"), taken().map { it.getString("type") to it.getString("text") })
  }

  @Test
  fun headlessTaskIsTheShareSender() {
    // Under the test the task only logs what it would start.
    Robolectric.buildService(HariShareTask::class.java, Intent()).create().startCommand(0, 1)
    val report = ShadowLog.getLogsForTag(HeadlessJsTaskService.TAG).single { it.type == Log.INFO }.msg
    // 600000 ms is a 10-minute timeout.
    assertEquals("Would start HariShareSend: timeout 600000 ms, allowed in the foreground: true", report)
  }

  @Test
  fun aRefusedTaskStartHoldsNoWakeLock() {
    Robolectric.buildService(HariShareTask::class.java, Intent()).create().destroy()
    val refusing = object : ContextWrapper(context) {
      // This refuses to start services, so start must report false.
      override fun startService(service: Intent?) = throw IllegalStateException("Not allowed to start service")
    }
    assertFalse(HariShareTask.start(refusing))
    // After a refused start, no wake lock may still be held.
    assertFalse(ShadowPowerManager.getLatestWakeLock()?.isHeld ?: false)
  }
}
