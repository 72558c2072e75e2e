package expo.modules.harilive

internal object HariLiveStartListening : (HariLiveModule) -> Unit {
    /**
     * This hands the module's event sender to listen, so events reach JS until the destroy hook.
     */
    override fun invoke(module: HariLiveModule) = HariLive.listen(HariLiveEventSender(module))
}
