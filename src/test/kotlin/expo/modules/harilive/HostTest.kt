/*
 * Base for the module tests: it registers HariLiveModule on an AppContext whose event sink records
 * each body in events, and it resets the shared state after each test.
 */
package expo.modules.harilive

import android.app.Application
import android.os.Looper
import expo.modules.kotlin.AppContext
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** HariLiveModule as the example host sets it up, and the events it sends to JS. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
  protected val context: Application = RuntimeEnvironment.getApplication()
  protected val events = mutableListOf<Map<String, Any?>>()
  /**
   * The sink asserts that a body is present, so an event sent without one fails the test.
   */
  protected val hari = AppContext(context) { _, body -> events += body!! }.register(HariLiveModule())

  /**
   * Arguments pass as JS would send them, so numbers must be given as Doubles.
   */
  protected fun call(function: String, vararg args: Any?) = hari.call(function, args.toList())

  protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @After
  fun destroy() {
    hari.destroy()
    // HariLive and HariNotifications are singletons, so without this reset their state would carry
    // over into the next test.
    HariLive.isStreamLive = false
    HariNotifications.listener = null
  }
}
