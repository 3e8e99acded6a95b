/*
 * Stand-in for Expo's module definition DSL: Name, Events and AsyncFunction of 0 to 5 arguments.
 * Each function's body is kept under its name; call runs it on the caller's thread with JS-like
 * positional arguments (strings, Double numbers, maps, lists, null), returning its result or
 * throwing its exception, as the JavaScript promise would resolve or reject.
 */
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

class ModuleDefinitionData(val name: String, private val asyncFunctions: Map<String, (Array<Any?>) -> Any?>) {
  fun call(function: String, vararg args: Any?): Any? =
    (asyncFunctions[function] ?: throw IllegalArgumentException("$name.$function não existe"))(arrayOf(*args))
}

class ModuleDefinitionBuilder {
  private var name = ""
  val asyncFunctions = LinkedHashMap<String, (Array<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  // Nothing to declare here: sendEvent hands any event name on to the host.
  fun Events(vararg names: String) {}

  fun AsyncFunction(name: String, body: () -> Any?) {
    asyncFunctions[name] = { body() }
  }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    asyncFunctions[name] = { a -> body(a.getOrNull(0) as P0) }
  }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    asyncFunctions[name] = { a -> body(a.getOrNull(0) as P0, a.getOrNull(1) as P1) }
  }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R
  ) {
    asyncFunctions[name] = { a -> body(a.getOrNull(0) as P0, a.getOrNull(1) as P1, a.getOrNull(2) as P2) }
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R
  ) {
    asyncFunctions[name] = { a ->
      body(a.getOrNull(0) as P0, a.getOrNull(1) as P1, a.getOrNull(2) as P2, a.getOrNull(3) as P3)
    }
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R
  ) {
    asyncFunctions[name] = { a ->
      body(a.getOrNull(0) as P0, a.getOrNull(1) as P1, a.getOrNull(2) as P2, a.getOrNull(3) as P3, a.getOrNull(4) as P4)
    }
  }

  fun build() = ModuleDefinitionData(name, asyncFunctions.toMap())
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
