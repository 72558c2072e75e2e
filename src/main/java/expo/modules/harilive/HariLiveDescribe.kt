package expo.modules.harilive

object HariLiveDescribe : (Array<Any?>) -> Any? {
    /**
     * There is a single String argument at index 0, and any extra entries are ignored.
     */
    override fun invoke(args: Array<Any?>) = HariFiles.describe(args[0] as String)
}
