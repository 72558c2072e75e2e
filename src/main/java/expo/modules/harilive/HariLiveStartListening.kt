package expo.modules.harilive

internal object HariLiveStartListening : () -> Unit {
    /**
     * This makes the same call as the destroy hook: it passes null to listen.
     */
    override fun invoke() = HariLive.listen(null)
}
