package expo.modules.harilive

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies Boolean as a KType, the same as the other Boolean providers.
 */
object HariLiveStreamLiveArg : () -> KType {
    override fun invoke() = typeOf<Boolean>()
}
