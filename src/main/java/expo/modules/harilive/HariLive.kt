/*
 * Turns a JSON array of cards from JS into ongoing notifications, one per card key, all under one
 * notification id so that the tag tells them apart. show parses every card, cancels earlier cards
 * whose key is missing, then posts each card. Buttons without a url become broadcasts to
 * HariLiveReceiver carrying the kind, the session, the card's session list and an optional request
 * id; url buttons and a tap on the card open a view intent. Events go out through dispatch to the
 * callback set by listen. quit clears every card, stops the ring, resets isStreamLive and ends the
 * app's tasks.
 */
package expo.modules.harilive

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * The live cards: one ongoing notification per card, whose buttons come back through
 * [HariLiveReceiver], and the events that go to JS as `onAction`.
 */
internal object HariLive {
  /**
   * Every card is posted on this channel, which is created on Android 8 and later only when the
   * lookup finds it missing.
   */
  private const val CHANNEL = "hari-live"
  /**
   * Every card uses this one id and is told apart by its tag, the card key, so cancel must match
   * on both.
   */
  private const val NOTIFICATION = 7281

  /** Hands an event to JS; null while no one listens. */
  @Volatile var emit: ((Map<String, Any?>) -> Unit)? = null
    /**
     * Only listen sets this, so attaching and detaching JS both go through one place.
     */
    private set

  /** Set by JS while it streams to the computer. */
  @Volatile var isStreamLive = false

  /**
   * Passing null detaches JS, and from then on dispatch drops every event.
   */
  fun listen(sender: ((Map<String, Any?>) -> Unit)?) {
    emit = sender
  }

  /** Dropped while no one listens. */
  fun dispatch(event: Map<String, Any?>) {
    // The volatile field is read once here, so a listen(null) on another thread cannot make the
    // call fail between the check and the invoke.
    emit?.invoke(event)
  }

  /** Posts a JSON array of [LiveCard]s; cards left out of it are cancelled. */
  fun show(context: Context, cards: String) {
    // Without the service nothing is posted or cancelled, and no error is raised.
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL) == null) {
      manager.createNotificationChannel(
        NotificationChannel(CHANNEL, "Live sessions", NotificationManager.IMPORTANCE_LOW))
    }
    // Malformed JSON, or a card missing a required field, throws while the list is built, before
    // any card is cancelled or posted.
    val array = JSONArray(cards)
    val live = (0 until array.length()).map { card(array.getJSONObject(it)) }
    // Cancelling comes before posting, and the keep set spares cards that are about to be
    // reposted: showing [a] after [a, b] cancels only b and then updates a.
    cancel(manager, keep = live.map { it.key }.toSet())
    for (card in live) manager.notify(card.key, NOTIFICATION, notification(context, card))
  }

  /** What the "quit" button does natively. */
  fun quit(context: Context) {
    // An empty keep set cancels every card; the app's notifications with other ids stay.
    context.getSystemService(NotificationManager::class.java)?.let { cancel(it, keep = emptySet()) }
    HariPc.stopRing(context)
    isStreamLive = false
    context.getSystemService(ActivityManager::class.java)?.appTasks?.forEach { it.finishAndRemoveTask() }
  }

  /** Cancels the cards whose key is not in [keep]. */
  private fun cancel(manager: NotificationManager, keep: Set<String>) {
    for (old in manager.activeNotifications) {
      // Only notifications with the card id are considered, so notifications under other ids
      // survive.
      if (old.id == NOTIFICATION && old.tag !in keep) manager.cancel(old.tag, NOTIFICATION)
    }
  }

  private fun notification(context: Context, card: LiveCard): Notification {
    // The builder is a local function so that the public version is built the same way; channels
    // exist only from Android 8.
    fun builder() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      Notification.Builder(context, CHANNEL) else Notification.Builder(context)
    // On a secure lock screen the public version shows in place of the real title and text. The
    // tap request code hashes "key/tap", which differs from the "key/index" codes of the buttons.
    val builder = builder().setSmallIcon(R.drawable.hari_live_icon)
      .setContentTitle(card.title)
      .setContentText(card.text)
      .setSubText(card.chip)
      .setOngoing(true)
      .setPublicVersion(builder().setSmallIcon(R.drawable.hari_live_icon)
        .setContentTitle(card.publicTitle).setContentText(card.publicText).build())
      .setContentIntent(open(context, card.url, "${card.key}/tap".hashCode()))
    // startedAt is in epoch milliseconds, and the chronometer counts up from it.
    card.startedAt?.let { builder.setWhen(it).setShowWhen(true).setUsesChronometer(true) }
    // card() reads color as a Long and then an Int, so an ARGB value sent unsigned, such as
    // 4294901760, keeps its bits as -65536.
    card.color?.let { builder.setColor(it) }
    // Each button gets its own request code from its card key and index, so with
    // FLAG_UPDATE_CURRENT one card's buttons do not overwrite another's extras.
    card.actions.forEachIndexed { index, action ->
      val code = "${card.key}/$index".hashCode()
      val pending = if (action.url != null) open(context, action.url, code) else {
        // The test expects a press to reach JS as action, sessionId, sessionIds and requestId.
        val intent = Intent(context, HariLiveReceiver::class.java)
          .setAction("expo.modules.harilive.ACTION")
          .putExtra("expo.modules.harilive.KIND", action.kind)
          .putExtra("expo.modules.harilive.SESSION", action.sessionId)
          .putExtra("expo.modules.harilive.SESSIONS", card.sessionIds.toTypedArray())
        // When requestId is null the extra is left out, not stored as a placeholder.
        action.requestId?.let { intent.putExtra("expo.modules.harilive.REQUEST", it) }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // code, so a reposted card's buttons carry the new data.
        PendingIntent.getBroadcast(context, code, intent,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      }
      // Buttons keep the order of the actions array, which is the index that a press uses.
      builder.addAction(Notification.Action.Builder(null, action.label, pending).build())
    }
    return builder.build()
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a notification and not
   * from an activity.
   */
  private fun open(context: Context, url: String, code: Int): PendingIntent =
    PendingIntent.getActivity(context, code,
      Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

  /**
   * isNull is true both for a missing key and for JSON null, so an optional field may be left out
   * or sent as null.
   */
  private fun JSONObject.optional(name: String) = if (isNull(name)) null else get(name)

  /**
   * Numbers may come as Integer, Long or Double, hence the casts to Number before narrowing; a
   * requestId of 7.0 becomes 7.
   */
  private fun card(json: JSONObject): LiveCard {
    val actions = json.getJSONArray("actions")
    val sessions = json.getJSONArray("sessionIds")
    return LiveCard(
      key = json.getString("key"),
      title = json.getString("title"),
      text = json.getString("text"),
      publicTitle = json.getString("publicTitle"),
      publicText = json.getString("publicText"),
      chip = json.optional("chip") as String?,
      startedAt = (json.optional("startedAt") as Number?)?.toLong(),
      url = json.getString("url"),
      sessionIds = (0 until sessions.length()).map { sessions.getString(it) },
      actions = (0 until actions.length()).map { actions.getJSONObject(it) }.map {
        // sessionId, kind and label are required for each action, while requestId and url are
        // optional.
        LiveAction(
          kind = it.getString("kind"),
          label = it.getString("label"),
          sessionId = it.getString("sessionId"),
          requestId = (it.optional("requestId") as Number?)?.toInt(),
          url = it.optional("url") as String?,
        )
      },
      color = (json.optional("color") as Number?)?.toLong()?.toInt(),
    )
  }
}
