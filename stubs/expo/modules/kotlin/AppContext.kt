// Stand-in for the Expo modules host's AppContext: the app's Context, and where the modules' events
// go. Neither JavaScript nor the Expo host runs here.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AppContext(
  val reactContext: Context?,
  /** Gets each event a module sends, by name, as JavaScript's listeners would. */
  val onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> },
) {
  /** Sets [module] up as the host does and hands back its definition. */
  fun register(module: Module): ModuleDefinition {
    module.appContext = this
    return module.definition()
  }
}
