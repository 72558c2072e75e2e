package expo.modules.harilive

object HariLiveHasAllFiles : (Array<Any?>) -> Any? {
    /**
     * The arguments are ignored, and the result comes straight from HariFiles.
     */
    override fun invoke(args: Array<Any?>) = HariFiles.hasAllFiles()
}
