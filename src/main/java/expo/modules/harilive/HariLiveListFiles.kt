package expo.modules.harilive

object HariLiveListFiles : (Array<Any?>) -> Any? {
    /**
     * The order is String, then Int. A boxed Long or Double fails the Int cast.
     */
    override fun invoke(args: Array<Any?>) = HariFiles.list(args[0] as String, args[1] as Int)
}
