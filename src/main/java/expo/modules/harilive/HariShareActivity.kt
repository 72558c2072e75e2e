package expo.modules.harilive

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import org.json.JSONObject

/**
 * Entry points for reaching Hari without foregrounding it:
 *
 *  ACTION_SHARE_CLIPBOARD
 *    Waits for the first onWindowFocusChanged, reads the clipboard while focused,
 *    hands it to HariClip, and finishes.
 *
 *  ACTION_SEND / ACTION_SEND_MULTIPLE
 *    Copies the handed-in payload into the share queue, hands it over for sending,
 *    and finishes.
 */
class HariShareActivity : Activity() {
  private var clipboardRead = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    when (intent?.action) {
      // The activity is not finished here, so it stays open until it gains focus.
      HariShare.ACTION_CLIPBOARD -> return // wait for onWindowFocusChanged (see below)
      Intent.ACTION_SEND -> receive(intent)
      Intent.ACTION_SEND_MULTIPLE -> receive(intent)
      else -> finish()
    }
  }

  /**
   * Read the clipboard once this window holds focus: Android only lets the focused
   * app read it.
   */
  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (!hasFocus || clipboardRead) return
    if (intent?.action != HariShare.ACTION_CLIPBOARD) return
    // Set before sending, so a later focus change can't send the clipboard twice.
    clipboardRead = true
    HariClip.send(this, HariClip.read(this))
    finish()
  }

  private fun receive(intent: Intent) {
    // Files are copied into the cache now, while this intent's read grant still holds;
    // that also resolves their real names and sizes.
    val files = HariShare.filesFrom(intent)
    val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.takeIf(String::isNotBlank)
    if (files.isEmpty() && text == null) {
      Toast.makeText(this, "Hari can't send that", Toast.LENGTH_SHORT).show()
      finish()
      return
    }
    val context = applicationContext
    // Copies can run up to 1 GiB each, so they are done off the main thread.
    Thread {
      val items = ArrayList<JSONObject>()
      var rejected = 0
      for (uri in files) {
        val item = HariShare.copyIn(context, uri)
        if (item != null) items.add(item) else rejected++
      }
      if (text != null) items.add(HariShare.text("text", text))
      // One queue write on the main thread, then finish.
      runOnUiThread {
        // With nothing to add, add returns early and sends no dispatch.
        HariShare.add(context, items)
        if (rejected > 0) {
          Toast.makeText(this, "Hari couldn't read $rejected file(s) (1 GB at most)", Toast.LENGTH_LONG).show()
        }
        // handOver runs only when something was queued, so a share that is entirely rejected sends
        // nothing.
        if (items.isNotEmpty()) HariShare.handOver(this, "Sending to your computer")
        finish()
      }
    }.start()
  }
}
