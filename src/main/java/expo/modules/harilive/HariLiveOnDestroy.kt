package expo.modules.harilive

internal object HariLiveOnDestroy : () -> Unit {
    /**
     * On destroy this makes the same call as the start hook: it passes null to listen.
     */
    override fun invoke() = HariLive.listen(null)
}
