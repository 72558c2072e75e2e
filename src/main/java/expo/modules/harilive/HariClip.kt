package expo.modules.harilive

import android.app.Activity
import android.content.ClipboardManager
import android.widget.Toast

/** Sends the clipboard to the computer. */
internal object HariClip {
  /** The clipboard's text, or null when it holds none; only the focused app may read it. */
  fun read(activity: Activity): String? {
    val clip = activity.getSystemService(ClipboardManager::class.java)?.primaryClip ?: return null
    if (clip.itemCount == 0) return null
    return clip.getItemAt(0).coerceToText(activity)?.toString()?.takeIf { it.isNotEmpty() }
  }

  fun send(activity: Activity, text: String?) {
    if (text == null) {
      Toast.makeText(activity, "The clipboard is empty", Toast.LENGTH_SHORT).show()
      return
    }
    HariShare.add(activity.applicationContext, listOf(HariShare.text("clipboard", text)))
    HariShare.handOver(activity, "Sending the clipboard to your computer")
  }
}
