package expo.modules.harilive

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies Int as a KType, so the value is narrowed to Int.
 */
object HariLiveListFilesLimitArg : () -> KType {
    override fun invoke() = typeOf<Int>()
}
