/*
 * Declares the module that JS sees as HariLive. Each function is registered with the KType
 * providers of its arguments, and each lambda gets the converted arguments as a list indexed in
 * the order the providers are listed. The calls go to the Hari* helpers with the React context,
 * which is looked up on every call. Observing starts HariLiveStartListening; the tests show events
 * reach JS only between startObserving and destroy.
 */
package expo.modules.harilive

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class HariLiveModule : Module() {
  /**
   * This is a getter, so appContext is read on each call, and a missing context fails that call
   * with "No Android context".
   */
  private val context get() = requireNotNull(appContext.reactContext) { "No Android context" }

  override fun definition() = ModuleDefinition {
    Name("HariLive")
    // Events sent to JS go out under this name, and the test sink records their bodies.
    Events("onAction")

    Function("describe", HariLiveDescribe, HariLiveDescribePathArg)
    Function("dismiss", HariLiveDismiss, HariLiveDismissKeyArg)
    Function("hasAllFiles", HariLiveHasAllFiles)
    Function("listFiles", HariLiveListFiles, HariLiveListFilesPathArg, HariLiveListFilesLimitArg)
    Function("sdkAtLeast36", HariLiveSdkAtLeast36)
    Function("setStreamLive", HariLiveSetStreamLive, HariLiveStreamLiveArg)
    AsyncFunction("wake", HariLiveWake, HariLiveWakeMacsArg, HariLiveWakeBroadcastsArg)
    // The casts are positional: source uri, file name, then MIME type, in the order of the
    // providers.
    AsyncFunction("saveToDownloads", { HariShare.saveToDownloads(context, it[0] as String, it[1] as String, it[2] as String) },
      HariLiveSaveSourceArg, HariLiveSaveNameArg, HariLiveSaveMimeTypeArg)
    // The Double providers give JS numbers as Doubles, which are cut to Long milliseconds, so
    // 20000.9 becomes 20000.
    Function("usageIntervals", { HariUsage.intervals(context, (it[0] as Double).toLong(), (it[1] as Double).toLong()) },
      HariLiveUsageSinceArg, HariLiveUsageUntilArg)
    Function("openFile", { HariShare.open(context, it[0] as String, it[1] as String) },
      HariLiveOpenFileUriArg, HariLiveOpenFileMimeTypeArg)
    Function("removeShared", { HariShare.removePending(context, it[0] as String) }, HariLiveRemoveSharedIdArg)
    // The whole card list comes as one JSON string for HariLive.show to parse.
    Function("setCards", { HariLive.show(context, it[0] as String) }, HariLiveSetCardsJsonArg)
    Function("takeShared", { HariShare.take(context) })
    Function("stats", { HariPc.stats(context) })
    Function("startRing", { HariPc.startRing(context) })
    Function("stopRing", { HariPc.stopRing(context) })
    Function("usageAllowed", { HariUsage.allowed(context) })
    Function("openUsageSettings", { HariUsage.openSettings(context) })
    Function("clearShortcuts", { HariShortcuts.clearPublished(context) })

    // this@HariLiveModule names the module itself, not the receiver of the definition builder.
    OnStartObserving { HariLiveStartListening(this@HariLiveModule) }
    OnDestroy(HariLiveOnDestroy)
  }
}
