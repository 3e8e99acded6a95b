/*
 * Stand-in for Expo's AppContext (the modules host is not rebuilt here): it carries the React
 * context that the host hands in, and hands each event a module sends to the host's listener.
 */
package expo.modules.kotlin

import android.content.Context

class AppContext(
  val reactContext: Context?,
  val onEvent: (name: String, body: Map<String, Any?>?) -> Unit = { _, _ -> }
)
