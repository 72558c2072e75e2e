/*
 * Drives live cards from start to end. setCards posts notifications, press fires one button's
 * pending intent and idles the main looper so that the broadcast is handled, and events collects
 * what reaches JS. The tests cover event delivery, cancelling left-out cards, the quit button, and
 * silence without observers or after destroy.
 */
package expo.modules.harilive

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HariLiveModuleTest : HostTest() {
  private val notifications = context.getSystemService(NotificationManager::class.java)!!

  /**
   * chip is null, so the optional path is taken; each card carries sessions s1 and s2.
   */
  private fun card(key: String, vararg actions: String) =
    """{"key":"$key","title":"T $key","text":"x","publicTitle":"P","publicText":"p","chip":null,
    "startedAt":1700000000000,"url":"monocode://s/$key","sessionIds":["s1","s2"],"actions":[${actions.joinToString()}]}"""

  /**
   * This action has no url, so pressing it broadcasts, and its requestId 7 should come back in the
   * event.
   */
  private val approve = """{"kind":"approve","label":"Allow","sessionId":"s1","requestId":7}"""
  /**
   * This action has a url, so pressing it opens a view instead of sending an event.
   */
  private val link = """{"kind":"open","label":"Open","sessionId":"s2","requestId":null,"url":"https://example.org"}"""
  private val quit = """{"kind":"quit","label":"Quit","sessionId":"s1","requestId":null,"url":null}"""

  private fun press(key: String, button: Int) {
    // single requires exactly one notification per card key.
    notifications.activeNotifications.single { it.tag == key }.notification.actions[button].actionIntent.send()
    idle()
  }

  @Test
  fun cardButtonReachesJsAsAnEvent() {
    hari.startObserving()
    call("setCards", "[${card("a", approve, quit)}, ${card("b", link)}]")
    assertEquals(setOf("a", "b"), notifications.activeNotifications.map { it.tag }.toSet())

    press("a", 0)
    // sessionIds come from the card, while sessionId comes from the action.
    assertEquals(listOf(mapOf("action" to "approve", "sessionId" to "s1", "sessionIds" to listOf("s1", "s2"),
      "requestId" to 7)), events)
  }

  @Test
  fun cardLeftOutIsCancelledAndQuitClearsEverything() {
    hari.startObserving()
    call("setStreamLive", true)
    call("setCards", "[${card("a", quit)}, ${card("b")}]")
    call("setCards", "[${card("a", quit)}]")
    assertEquals(listOf("a"), notifications.activeNotifications.map { it.tag })

    // Quit sends no event, clears every card and resets isStreamLive, which was set true above.
    press("a", 0)
    assertEquals(0, notifications.activeNotifications.size)
    assertEquals(emptyList<Any>(), events)
    assertEquals(false, HariLive.isStreamLive)
  }

  @Test
  fun noEventReachesJsWithoutObserversOrAfterDestroy() {
    call("setCards", "[${card("a", approve)}]")
    // This press comes before startObserving, so the event is dropped.
    press("a", 0)
    hari.startObserving()
    hari.destroy()
    press("a", 0)
    assertEquals(emptyList<Any>(), events)
  }

  @Test
  fun phoneCallsAnswer() {
    @Suppress("UNCHECKED_CAST")
    val stats = call("stats") as Map<String, Any?>
    assertTrue(stats.keys.containsAll(listOf("battery", "charging", "storageFree", "network")))
    // This is false under the SDK that the test runs on.
    assertEquals(false, call("sdkAtLeast36"))
  }
}
