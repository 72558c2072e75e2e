package expo.modules.harilive

object HariLiveSetStreamLive : (Array<Any?>) -> Any? {
    /**
     * Index 0 must hold a Boolean, because a null or any other type throws.
     */
    override fun invoke(os: Array<Any?>) { HariLive.isStreamLive = os[0] as Boolean }
}
