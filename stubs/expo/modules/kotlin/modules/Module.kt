// Stand-in for the Expo modules host's Module. Neither JavaScript nor the Expo host runs here.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.onEvent(name, body)
}
