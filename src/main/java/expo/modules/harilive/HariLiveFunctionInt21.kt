package expo.modules.harilive

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies Int as a KType, so the value is narrowed to Int.
 */
object HariLiveFunctionInt21 : () -> KType {
    override fun invoke() = typeOf<Int>()
}
