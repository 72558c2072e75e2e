/*
 * Registers MonocodeLinkModule with a Robolectric application through AppContext and checks that
 * execute returns its string argument unchanged, both for plain text and for a JSON-shaped string.
 */
package expo.modules.monocodelink

import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MonocodeLinkModuleTest {
  @Test
  fun executeAnswersThroughTheNativeCore() {
    val link = AppContext(RuntimeEnvironment.getApplication()).register(MonocodeLinkModule())
    assertEquals("hello", link.call("execute", listOf("hello")))
    assertEquals("{\"op\":1}", link.call("execute", listOf("{\"op\":1}")))
  }
}
