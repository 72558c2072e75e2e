package expo.modules.harilive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Turns action broadcasts into events for [HariLive.dispatch]; the "quit" kind is
 * handled natively instead.
 */
class HariLiveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != "expo.modules.harilive.ACTION") return
        // A broadcast without a kind is dropped before anything is dispatched.
        val kind = intent.getStringExtra("expo.modules.harilive.KIND") ?: return

        // Quit is handled here, so it never becomes a dispatched event.
        if (kind == "quit") {
            HariLive.quit(context)
            return
        }

        val event = mutableMapOf<String, Any?>("action" to kind)
        // Optional extras are added only when present, so these keys may be absent.
        intent.getStringExtra("expo.modules.harilive.SESSION")?.let { event["sessionId"] = it }
        intent.getStringArrayExtra("expo.modules.harilive.SESSIONS")?.let { event["sessionIds"] = it.toList() }
        // The extra is checked first so a missing request is left out rather than sent as 0.
        if (intent.hasExtra("expo.modules.harilive.REQUEST")) {
            event["requestId"] = intent.getIntExtra("expo.modules.harilive.REQUEST", 0)
        }
        HariLive.dispatch(event)
    }
}
