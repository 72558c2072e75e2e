/*
 * Holds a card's key, private and public texts, URL, session ids and actions, plus an optional
 * chip, start time and color.
 */
package expo.modules.harilive

internal data class LiveCard(
  val key: String,
  val title: String,
  val text: String,
  val publicTitle: String,
  val publicText: String,
  val chip: String?,
  val startedAt: Long?,
  val url: String,
  val sessionIds: List<String>,
  val actions: List<LiveAction>,
  val color: Int? = null,
)
