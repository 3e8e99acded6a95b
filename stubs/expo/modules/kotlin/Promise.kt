/*
 * Stand-in for Expo's Promise type: the one member the project calls, resolve, hands the result
 * back to the JavaScript caller.
 */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
}
