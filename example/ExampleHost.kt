// The example host: under Robolectric it plays the part of the Expo host and of JavaScript. It
// creates the modules as the host does, starts observing their events, and makes each call of the
// file given as -Dcalls=FILE, one a line: `Module.function [JSON arguments]`. `Android.tap
// ["key", n]` presses button n of the live card "key", as the user would. It prints each result or
// error and each event. Run it as the README says; it is not part of the test suite.
package example

import android.app.NotificationManager
import android.os.Looper
import android.provider.MediaStore
import expo.modules.harilive.HariLiveModule
import expo.modules.kotlin.AppContext
import expo.modules.monocodelink.MonocodeLinkModule
import java.io.File
import mediastore.MediaStoreProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  private val context = RuntimeEnvironment.getApplication()

  @Test
  fun run() {
    val calls = File(System.getProperty("calls") ?: error("Give the calls file as -Dcalls=FILE"))
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    val host = AppContext(context) { name, body -> println("event $name ${JSONObject(body ?: emptyMap<String, Any?>())}") }
    val modules = listOf(HariLiveModule(), MonocodeLinkModule()).map(host::register).associateBy { it.name }
    modules.values.forEach { it.startObserving() }
    for (line in calls.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
      val call = line.substringBefore(' ')
      val result = runCatching {
        @Suppress("UNCHECKED_CAST")
        val args = plain(JSONArray(line.substringAfter(' ', "[]"))) as List<Any?>
        if (call == "Android.tap") tap(args[0] as String, (args[1] as Double).toInt())
        else modules.getValue(call.substringBefore('.')).call(call.substringAfter('.'), args)
      }
      println("$line -> " + result.fold({ it.toString() }, { "error: ${it.message}" }))
      shadowOf(Looper.getMainLooper()).idle()
    }
    modules.values.forEach { it.destroy() }
  }

  private fun tap(key: String, button: Int): String {
    val card = context.getSystemService(NotificationManager::class.java)!!.activeNotifications.first { it.tag == key }
    card.notification.actions[button].actionIntent.send()
    return "pressed ${card.notification.actions[button].title}"
  }

  /** JSON as JavaScript hands it over: numbers are Doubles, arrays Lists, objects Maps. */
  private fun plain(value: Any?): Any? = when (value) {
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is Number -> value.toDouble()
    JSONObject.NULL -> null
    else -> value
  }
}
