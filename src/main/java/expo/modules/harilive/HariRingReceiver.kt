package expo.modules.harilive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The ring notification's Stop button, tap and swipe. */
class HariRingReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == HariPc.ACTION_STOP_RING) HariPc.stopRing(context)
  }
}
