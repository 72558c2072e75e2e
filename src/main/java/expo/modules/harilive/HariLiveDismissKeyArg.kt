package expo.modules.harilive

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies String as a KType, the same as the other String providers.
 */
object HariLiveDismissKeyArg : () -> KType {
    override fun invoke() = typeOf<String>()
}
