// Stand-in for the Expo modules runtime (see README): a module's functions, kept for a host to call by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name = ""
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1) -> Any?) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
  }

  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> Any?) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2) }
  }
}
