package expo.modules.harilive

/** Forwards native action events to JS as `onAction`. */
internal class HariLiveEventSender(private val module: HariLiveModule) : (Map<String, Any?>) -> Unit {
    override fun invoke(event: Map<String, Any?>) {
        module.sendEvent("onAction", event)
    }
}
