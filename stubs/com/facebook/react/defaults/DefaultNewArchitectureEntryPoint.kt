/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint: Fabric stays off, as nothing here
 * loads the new architecture.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
}
