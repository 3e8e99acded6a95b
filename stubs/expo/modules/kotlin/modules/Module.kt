/*
 * Stand-in for Expo's Module base class: the host sets appContext before calling the module's
 * functions, and sendEvent hands events on to the host through it.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.onEvent(name, body)
}
