package expo.modules.harilive

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class HariLiveModule : Module() {
  private val context get() = requireNotNull(appContext.reactContext) { "No Android context" }

  override fun definition() = ModuleDefinition {
    Name("HariLive")
    Events("onAction")

    Function("describe", HariLiveDescribe, HariLiveFunctionString1)
    Function("dismiss", HariLiveDismiss, HariLiveFunctionString7)
    Function("hasAllFiles", HariLiveHasAllFiles)
    Function("listFiles", HariLiveListFiles, HariLiveFunctionString20, HariLiveFunctionInt21)
    Function("sdkAtLeast36", HariLiveSdkAtLeast36)
    Function("setStreamLive", HariLiveSetStreamLive, HariLiveFunctionBoolean18)
    AsyncFunction("wake", HariLiveWake, HariLiveAsyncStringList5, HariLiveAsyncStringList6)
    AsyncFunction("saveToDownloads", { HariShare.saveToDownloads(context, it[0] as String, it[1] as String, it[2] as String) },
      HariLiveAsyncString1, HariLiveAsyncString2, HariLiveAsyncString3)
    Function("usageIntervals", { HariUsage.intervals(context, (it[0] as Double).toLong(), (it[1] as Double).toLong()) },
      HariLiveFunctionDouble13, HariLiveFunctionDouble14)
    Function("openFile", { HariShare.open(context, it[0] as String, it[1] as String) },
      HariLiveFunctionString27, HariLiveFunctionString28)
    Function("removeShared", { HariShare.removePending(context, it[0] as String) }, HariLiveFunctionString23)
    Function("setCards", { HariLive.show(context, it[0] as String) }, HariLiveFunctionString25)
    Function("takeShared", { HariShare.take(context) })
    Function("stats", { HariPc.stats(context) })
    Function("startRing", { HariPc.startRing(context) })
    Function("stopRing", { HariPc.stopRing(context) })
    Function("usageAllowed", { HariUsage.allowed(context) })
    Function("openUsageSettings", { HariUsage.openSettings(context) })
    Function("clearShortcuts", { HariShortcuts.clearPublished(context) })

    OnStartObserving { HariLiveStartListening(this@HariLiveModule) }
    OnDestroy(HariLiveOnDestroy)
  }
}
