/*
 * Drives MainActivity through Robolectric from the package's launcher intent and checks its
 * start-up and its back-button handling. Each test calls iniciar, which checks that the launcher
 * intent targets MainActivity and runs the full create, start and resume cycle. The tests then
 * read Robolectric's log buffer, the activity's private delegate fields by reflection, or the
 * shadow's task state. The Android 11 test lowers the static SDK_INT and must restore it in
 * finally, because that field is shared by every later test in the same JVM.
 */
package com.caltelin.studio

import android.os.Build
import android.os.Bundle
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private fun iniciar(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val lancador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, lancador.component!!.className)
    // A saved-state Bundle is passed here, yet the start-up test still expects onCreate to log
    // savedInstanceState=null.
    return Robolectric.buildActivity(MainActivity::class.java, lancador).setup(Bundle().apply { putString("estado", "velho") }).get()
  }

  @Test fun iniciaComSplashEDelegateDoExpo() {
    val activity = iniciar()
    assertEquals(
      listOf("SplashScreenManager.registerOnActivity(MainActivity)", "onCreate(savedInstanceState=null)", "loadApp(main)"),
      ShadowLog.getLogs().filter { it.tag == "Expo" || it.tag == "ReactNative" }.map { it.msg })
    // mDelegate and delegate are private fields read by reflection, and either cast throws
    // ClassCastException if the activity's delegate is not wrapped this way.
    val wrapper = ReflectionHelpers.getField<Any>(activity, "mDelegate") as ReactActivityDelegateWrapper
    val padrao = ReflectionHelpers.getField<Any>(wrapper, "delegate") as DefaultReactActivityDelegate
    assertEquals(listOf("main", false), listOf(padrao.mainComponentName, padrao.fabricEnabled))
  }

  @Test fun voltarNoAndroid11MandaATaskPraTras() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val raiz = iniciar()
      raiz.onBackPressed()
      assertTrue(shadowOf(raiz).isTaskMovedToBack)
      assertFalse(raiz.isFinishing)

      val outra = iniciar()
      // Marking this second activity as not the task root is what changes the expected result from
      // moving the task back to finishing.
      shadowOf(outra).setIsTaskRoot(false)
      outra.onBackPressed()
      assertFalse(shadowOf(outra).isTaskMovedToBack)
      assertTrue(outra.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }

  @Test fun voltarNoAndroid35Finaliza() {
    val activity = iniciar()
    activity.onBackPressed()
    assertFalse(shadowOf(activity).isTaskMovedToBack)
    assertTrue(activity.isFinishing)
  }
}
