package expo.modules.harilive

internal object HariLiveOnDestroy : () -> Unit {
    /**
     * On destroy this passes null to listen, so events are dropped once the module is gone.
     */
    override fun invoke() = HariLive.listen(null)
}
