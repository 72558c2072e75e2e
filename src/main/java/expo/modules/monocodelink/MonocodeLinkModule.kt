/*
 * Bridges JavaScript to a native library: the module's async execute function hands a string to a
 * JNI call and resolves with the string it returns.
 */
package expo.modules.monocodelink

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MonocodeLinkModule : Module() {

    companion object {
        init {
            // Runs once when the class is first used, so the library is bound before nativeCall
            // can run.
            System.loadLibrary("monocode_mobile_link")
        }
    }

    private external fun nativeCall(input: String): String

    override fun definition() = ModuleDefinition {
        Name("MonocodeLink")

        // The native call may block, so it runs on the IO dispatcher.
        AsyncFunction("execute") Coroutine { input: String ->
            withContext(Dispatchers.IO) {
                nativeCall(input)
            }
        }
    }
}
