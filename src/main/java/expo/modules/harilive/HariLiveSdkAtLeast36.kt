package expo.modules.harilive

import android.os.Build

object HariLiveSdkAtLeast36 : (Array<Any?>) -> Any? {
    /**
     * The arguments are ignored. The result is true only on API level 36 or newer.
     */
    override fun invoke(args: Array<Any?>) = Build.VERSION.SDK_INT >= 36
}
