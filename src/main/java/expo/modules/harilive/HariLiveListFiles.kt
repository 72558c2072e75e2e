package expo.modules.harilive

object HariLiveListFiles : (Array<Any?>) -> Any? {
    /**
     * The order is String, then Int. A boxed Long or Double fails the Int cast.
     */
    override fun invoke(os: Array<Any?>) = HariFiles.list(os[0] as String, os[1] as Int)
}
