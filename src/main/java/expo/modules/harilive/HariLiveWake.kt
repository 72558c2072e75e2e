package expo.modules.harilive

object HariLiveWake : (Array<Any?>) -> Any? {
    /**
     * There are two list arguments, in this order. Only List itself is checked, because element
     * types are erased.
     */
    override fun invoke(args: Array<Any?>) = HariPc.wake(args[0] as List<String>, args[1] as List<String>)
}
