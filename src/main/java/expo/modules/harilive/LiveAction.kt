/*
 * Holds an action's kind, label, session id, optional request id and URL.
 */
package expo.modules.harilive

internal data class LiveAction(
  val kind: String,
  val label: String,
  val sessionId: String,
  val requestId: Int?,
  val url: String?,
)
