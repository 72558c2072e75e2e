package expo.modules.harilive

object HariLiveWake : (Array<Any?>) -> Any? {
    /**
     * There are two list arguments, in this order. Only List itself is checked, because element
     * types are erased.
     */
    override fun invoke(os: Array<Any?>) = HariPc.wake(os[0] as List<String>, os[1] as List<String>)
}
