package expo.modules.harilive

object HariLiveDismiss : (Array<Any?>) -> Any? {
    /**
     * Index 0 must hold a String key, which is forwarded to dismiss.
     */
    override fun invoke(args: Array<Any?>) = HariNotifications.dismiss(args[0] as String)
}
