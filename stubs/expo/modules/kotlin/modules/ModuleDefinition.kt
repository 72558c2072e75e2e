// Stand-in for the Expo modules host's module definition and its builder: what a module declares,
// and the host's side of it, which calls a function by name with JavaScript's values.
package expo.modules.kotlin.modules

import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.coroutines.runBlocking

class ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) {
  private val builder = ModuleDefinitionBuilder().apply(block)
  val name get() = builder.name

  /**
   * Calls [function] as JavaScript does, each argument converted to its declared type (JavaScript's
   * numbers are Doubles, its arrays Lists). An async function's result is awaited; no result is null.
   */
  fun call(function: String, args: List<Any?>): Any? {
    val (types, body) = builder.functions[function]
      ?: throw IllegalArgumentException("$name has no function $function")
    require(args.size == types.size) { "$name.$function takes ${types.size} argument(s)" }
    return runBlocking { body(Array(args.size) { convert(args[it], types[it]()) }) }.takeUnless { it == Unit }
  }

  /** The first JavaScript listener was added. */
  fun startObserving() = builder.onStartObserving?.invoke()

  /** The module is torn down. */
  fun destroy() = builder.onDestroy?.invoke()

  private fun convert(value: Any?, type: KType): Any? = when (type.classifier) {
    Int::class -> (value as Number).toInt()
    Double::class -> (value as Number).toDouble()
    List::class -> (value as List<*>).map { convert(it, type.arguments[0].type!!) }
    else -> value
  }
}

class ModuleDefinitionBuilder {
  var name = ""
    private set
  val functions = HashMap<String, Pair<List<() -> KType>, suspend (Array<Any?>) -> Any?>>()
  var onStartObserving: (() -> Unit)? = null
    private set
  var onDestroy: (() -> Unit)? = null
    private set

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) = Unit

  fun Function(name: String, body: (Array<Any?>) -> Any?, vararg types: () -> KType) {
    functions[name] = types.toList() to { args -> body(args) }
  }

  fun AsyncFunction(name: String, body: (Array<Any?>) -> Any?, vararg types: () -> KType) =
    Function(name, body, *types)

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun OnStartObserving(body: () -> Unit) {
    onStartObserving = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }
}

/** An async function whose body is a coroutine: `AsyncFunction("name") Coroutine { p0: P0 -> ... }`. */
class AsyncFunctionBuilder(val builder: ModuleDefinitionBuilder, val name: String) {
  inline infix fun <reified P0> Coroutine(noinline body: suspend (P0) -> Any?) {
    builder.functions[name] = listOf({ typeOf<P0>() }) to { args -> body(args[0] as P0) }
  }
}
