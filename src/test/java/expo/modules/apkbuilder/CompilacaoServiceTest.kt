/*
 * Checks CompilacaoService's foreground lifecycle and its result notification under Robolectric.
 * The first test builds the service and inspects the shadow's last foreground notification and the
 * latest wake lock. The second advances the main looper's clock to pin down the delayed stop. The
 * third toggles POST_NOTIFICATIONS to show that the result notification is posted only with that
 * permission.
 */
package expo.modules.apkbuilder

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.caltelin.studio.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CompilacaoServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  @Test fun emPrimeiroPlanoComTravaEnquantoVive() {
    // create runs onCreate, and startCommand then runs onStartCommand with flags 0 and start id 1,
    // after which the foreground notification and the wake lock are checked.
    val controle = Robolectric.buildService(CompilacaoService::class.java).create().startCommand(0, 1)
    val servico = shadowOf(controle.get())
    val n = servico.lastForegroundNotification
    assertEquals(CompilacaoService.ID_ANDAMENTO, servico.lastForegroundNotificationId)
    assertEquals(listOf(CompilacaoService.CANAL_ANDAMENTO, R.drawable.notification_icon), listOf(n.channelId, n.smallIcon.resId))
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
    val trava = ShadowPowerManager.getLatestWakeLock()
    assertTrue(trava.isHeld)
    // Destroying the service must release the wake lock, or the check below fails.
    controle.destroy()
    assertFalse(trava.isHeld)
  }

  @Test fun pararEncerraDepoisDeUmSegundoEMeio() {
    CompilacaoService.parar(app)
    // No stop is recorded at 1499 ms, and one more millisecond brings the clock to 1500 ms, when
    // the stop is expected. The delay is therefore exactly 1.5 s on the main looper.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499))
    assertNull(shadowOf(app).nextStoppedService)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    assertEquals(CompilacaoService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test fun notificarResultadoSoComPermissao() {
    CompilacaoService.notificarResultado(app, "Título", "Texto")
    // Without the permission nothing is posted, and the call is expected not to throw.
    assertEquals(0, shadowOf(nm).allNotifications.size)
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    CompilacaoService.notificarResultado(app, "Título", "Texto")
    val n = shadowOf(nm).getNotification(CompilacaoService.ID_RESULTADO)
    assertEquals(listOf(CompilacaoService.CANAL_RESULTADO, "Título", "Texto"),
      listOf(n.channelId, n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT)))
  }
}
