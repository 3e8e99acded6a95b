/*
 * Stand-in for Expo's SplashScreenManager: registering the splash on an activity is only logged,
 * as no splash view is drawn here.
 */
package expo.modules.splashscreen

import android.app.Activity
import android.util.Log

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {
    Log.i("Expo", "SplashScreenManager.registerOnActivity(${activity.javaClass.simpleName})")
  }
}
