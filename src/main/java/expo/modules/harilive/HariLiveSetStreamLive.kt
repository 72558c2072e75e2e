package expo.modules.harilive

object HariLiveSetStreamLive : (Array<Any?>) -> Any? {
    /**
     * Index 0 must hold a Boolean, because a null or any other type throws.
     */
    override fun invoke(args: Array<Any?>) { HariLive.isStreamLive = args[0] as Boolean }
}
