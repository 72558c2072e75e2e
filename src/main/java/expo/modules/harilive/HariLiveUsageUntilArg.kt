package expo.modules.harilive

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies Double as a KType, the same as the other Double provider.
 */
object HariLiveUsageUntilArg : () -> KType {
    override fun invoke() = typeOf<Double>()
}
