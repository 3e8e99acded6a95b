/*
 * Stand-in for React Native's ReactActivityDelegate: onCreate loads the named JavaScript
 * component, which here is only logged, as no JavaScript engine runs.
 */
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import android.util.Log

open class ReactActivityDelegate(activity: Activity?, val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    Log.i("ReactNative", "onCreate(savedInstanceState=$savedInstanceState)")
    loadApp(mainComponentName)
  }

  protected open fun loadApp(appKey: String?) {
    Log.i("ReactNative", "loadApp($appKey)")
  }
}
