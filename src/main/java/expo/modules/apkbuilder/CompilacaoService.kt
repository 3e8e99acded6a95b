/*
 * Foreground service that shows an ongoing, indeterminate progress notification and holds a
 * partial wake lock while it lives. Callers use the companion: iniciar starts it, onStartCommand
 * posts the notification and takes the lock, parar stops it after a delay, and onDestroy releases
 * the lock. The companion helpers also post the final result notification on their own.
 */
package expo.modules.apkbuilder

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Serviço em primeiro plano que mantém a compilação rodando com uma notificação
 * de andamento e segura a CPU acordada enquanto ativo.
 */
class CompilacaoService : Service() {
  /**
   * Kept so that onDestroy can release the lock and repeated start commands reuse a lock that is
   * still held.
   */
  private var wakeLock: PowerManager.WakeLock? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    criarCanais(this)
    val notificacao = NotificationCompat.Builder(this, CANAL_ANDAMENTO)
      .setSmallIcon(iconePequeno(this))
      .setContentTitle("Compilando seu app")
      .setContentText("O Cindra Studio continua trabalhando em segundo plano")
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setProgress(0, 0, true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(abrirApp(this))
      .build()

    // After startForegroundService, the system expects this call promptly; the channel created
    // just above must already exist on Android 8+.
    ServiceCompat.startForeground(
      this,
      ID_ANDAMENTO,
      notificacao,
      ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
    )
    segurarCpu()
    // If the process is killed, the system does not recreate the service.
    return START_NOT_STICKY
  }

  private fun segurarCpu() {
    val atual = wakeLock
    // After the timeout, isHeld turns false, so a fresh lock replaces the old one.
    if (atual != null && atual.isHeld) return
    val pm = getSystemService(POWER_SERVICE) as PowerManager
    val trava = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CindraStudio:compilacao")
    // Not reference-counted, so a single release in onDestroy frees the lock however many times it
    // was acquired.
    trava.setReferenceCounted(false)
    // limite de segurança: se o serviço não for encerrado, a trava se libera sozinha
    // em meia hora.
    trava.acquire(30 * 60 * 1000L)
    wakeLock = trava
  }

  override fun onDestroy() {
    // Release errors are swallowed, so teardown always clears the field and calls super.
    runCatching {
      val atual = wakeLock
      if (atual != null && atual.isHeld) atual.release()
    }
    wakeLock = null
    super.onDestroy()
  }

  companion object {
    const val CANAL_ANDAMENTO = "cindra_build_andamento"
    const val CANAL_RESULTADO = "cindra_build_resultado"
    const val ID_ANDAMENTO = 7101
    const val ID_RESULTADO = 7102

    /** One handler for the delayed stop, so that iniciar can cancel a stop that is still pending. */
    private val principal by lazy { Handler(Looper.getMainLooper()) }

    fun iniciar(ctx: Context) {
      // A stop left pending by the build that just ended would otherwise end this one.
      principal.removeCallbacksAndMessages(null)
      runCatching {
        // Any exception from starting the service is dropped, so callers never see a failure.
        ContextCompat.startForegroundService(
          ctx,
          Intent(ctx, CompilacaoService::class.java)
        )
      }
    }

    /**
     * Posted on the main looper, so this can be called from any thread; stopService then leads to
     * onDestroy. A later iniciar cancels it while it is pending.
     */
    fun parar(ctx: Context) {
      // encerra o serviço com um pequeno atraso (1,5 s)
      principal.postDelayed({
        runCatching {
          ctx.stopService(Intent(ctx, CompilacaoService::class.java))
        }
      }, 1500)
    }

    fun iconePequeno(ctx: Context): Int {
      val id = ctx.resources.getIdentifier(
        "notification_icon",
        "drawable",
        ctx.packageName
      )
      // getIdentifier returns 0 when there is no drawable named notification_icon, and the system
      // download icon is used instead.
      return if (id != 0) id else android.R.drawable.stat_sys_download
    }

    fun abrirApp(ctx: Context): PendingIntent? {
      // Returns null when the package has no launch intent, and the notification then has no tap
      // action.
      val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) }
        ?: return null
      // Request code 0 with FLAG_UPDATE_CURRENT makes both notifications share one PendingIntent,
      // which is updated in place.
      return PendingIntent.getActivity(
        ctx,
        0,
        launch,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }

    fun criarCanais(ctx: Context) {
      // Recreating an existing channel is harmless, so this runs before every post.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      nm.createNotificationChannel(
        NotificationChannel(
          CANAL_ANDAMENTO,
          "Compilação em andamento",
          NotificationManager.IMPORTANCE_LOW
        )
      )
      nm.createNotificationChannel(
        NotificationChannel(
          CANAL_RESULTADO,
          "Resultado da compilação",
          NotificationManager.IMPORTANCE_HIGH
        )
      )
    }

    /** Mostra a notificação com o resultado da compilação. */
    fun notificarResultado(ctx: Context, titulo: String, texto: String) {
      // POST_NOTIFICATIONS só é exigida a partir do Android 13.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
          PackageManager.PERMISSION_GRANTED
      ) return
      criarCanais(ctx)
      val n = NotificationCompat.Builder(ctx, CANAL_RESULTADO)
        .setSmallIcon(iconePequeno(ctx))
        .setContentTitle(titulo)
        .setContentText(texto)
        .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(abrirApp(ctx))
        .build()
      try {
        // The fixed ID_RESULTADO makes each new result replace the previous one. A
        // SecurityException is ignored, so the caller is not told.
        NotificationManagerCompat.from(ctx).notify(ID_RESULTADO, n)
      } catch (e: SecurityException) {
      }
    }
  }
}
