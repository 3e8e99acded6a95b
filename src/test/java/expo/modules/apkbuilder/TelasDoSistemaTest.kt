/*
 * Checks the module functions that open system settings screens or report on them: battery
 * optimisation, all-files access and APK install. Each function's return value is checked first.
 * Robolectric's record of the next started activity then shows which screen was requested, with
 * the app's package: URI as its data. nextStartedActivity removes the record it returns, so each
 * check sees only what was started since the previous one.
 */
package expo.modules.apkbuilder

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TelasDoSistemaTest {
  @get:Rule val tmp = TemporaryFolder()
  private val h = Hospedeiro(ApkBuilderModule())
  private val pacote = Uri.parse("package:${h.app.packageName}")
  private fun proximaTela() = shadowOf(h.app).nextStartedActivity

  @Test fun bateria() {
    val pm = h.app.getSystemService(Context.POWER_SERVICE) as PowerManager
    assertEquals(false, h.chamar("bateriaLiberada"))
    assertEquals("aberto", h.chamar("pedirLiberarBateria"))
    val tela = proximaTela()
    assertEquals(listOf(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pacote), listOf(tela.action, tela.data))
    // A second request is not repeated: it returns ja_pediu and starts no activity, so the module
    // must remember the first request.
    assertEquals("ja_pediu", h.chamar("pedirLiberarBateria"))
    assertNull(proximaTela())
    shadowOf(pm).setIgnoringBatteryOptimizations(h.app.packageName, true)
    // Once the system reports the exemption, the query returns true and the request answers
    // liberado without opening anything.
    assertEquals(listOf(true, "liberado"), listOf(h.chamar("bateriaLiberada"), h.chamar("pedirLiberarBateria")))
  }

  @Test fun acessoATodosOsArquivos() {
    ShadowEnvironment.addExternalDir("sdcard")
    // With MODE_DEFAULT the app-op defers to the permission check, so the MANAGE_EXTERNAL_STORAGE
    // grant below decides the answer.
    h.app.getSystemService(AppOpsManager::class.java)!!.setMode(
      AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, h.app.applicationInfo.uid, h.app.packageName, AppOpsManager.MODE_DEFAULT)
    assertEquals(false, h.chamar("temAcessoTodosArquivos"))
    shadowOf(h.app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    assertEquals(true, h.chamar("temAcessoTodosArquivos"))
    // At Q the test expects WRITE_EXTERNAL_STORAGE to decide instead, and SDK_INT is restored in
    // finally so that later tests run at 35.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
    try {
      assertEquals(false, h.chamar("temAcessoTodosArquivos"))
      shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
      assertEquals(true, h.chamar("temAcessoTodosArquivos"))
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    assertEquals(true, h.chamar("abrirAcessoTodosArquivos"))
    val tela = proximaTela()
    assertEquals(listOf(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, pacote), listOf(tela.action, tela.data))
  }

  @Test fun instalar() {
    val apk = File(h.app.filesDir, "saida/app.apk").apply { parentFile.mkdirs(); writeText("apk") }
    // Without permission to request installs, instalar answers permissao and opens this app's
    // unknown-sources settings screen instead.
    assertEquals("permissao", h.chamar("instalar", apk.path))
    var tela = proximaTela()
    assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, pacote), listOf(tela.action, tela.data))

    shadowOf(h.app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals("ok", h.chamar("instalar", apk.path))
    tela = proximaTela()
    assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive"), listOf(tela.action, tela.type))
    // The APK under filesDir must be shared through the FileProvider as a content URI, with read
    // permission granted to the installer.
    assertEquals("content://com.caltelin.studio.apkbuilder.fileprovider/files/saida/app.apk", tela.data.toString())
    assertTrue(tela.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // A file outside the provider's configured paths is rejected with IllegalArgumentException.
    assertThrows<IllegalArgumentException> { h.chamar("instalar", tmp.newFile("fora.apk").path) }
  }
}
