package expo.modules.harilive

object HariLiveDismiss : (Array<Any?>) -> Any? {
    /**
     * Index 0 must hold a String key, which is forwarded to dismiss.
     */
    override fun invoke(os: Array<Any?>) = HariNotifications.dismiss(os[0] as String)
}
