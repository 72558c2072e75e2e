package expo.modules.harilive

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies List<String> as a KType, the same as the other list providers.
 */
object HariLiveWakeBroadcastsArg : () -> KType {
    override fun invoke() = typeOf<List<String>>()
}
