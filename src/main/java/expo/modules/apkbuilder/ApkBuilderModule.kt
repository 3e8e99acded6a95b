/*
 * Exposes an Expo native module that lets JavaScript check the build environment, run an APK build
 * through ApkPipeline, open battery, file-access and install settings screens, do file operations,
 * and hand a finished APK to the system installer. Each function reads the React context through
 * the getter below, which throws when none is available, so every call fails at once outside a
 * live React context. The compile call runs the pipeline between CompilacaoService.iniciar and
 * parar and posts a result notification when the app is not in the foreground. Activities start
 * with FLAG_ACTIVITY_NEW_TASK because the React context is not an activity.
 */
package expo.modules.apkbuilder

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

class ApkBuilderModule : Module() {
  /**
   * The getter is evaluated on every access, so functions that use it several times copy it once
   * into ctx.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalArgumentException("Contexto do React indisponível")

  override fun definition() = ModuleDefinition {
    Name("ApkBuilder")
    Events("onLog")

    AsyncFunction("ambiente") {
      // Resolves to a map with whether libaapt2.so exists in the app's native library folder, the
      // SDK level and the device's supported ABIs.
      val lib = context.applicationInfo.nativeLibraryDir
      mapOf(
        "aapt2" to File(lib, "libaapt2.so").exists(),
        "sdk" to Build.VERSION.SDK_INT,
        "abis" to Build.SUPPORTED_ABIS.toList()
      )
    }

    AsyncFunction("extrairAndroidJar") { origem: String, destino: String ->
      extrairAndroidJarBody(origem, destino)
    }

    AsyncFunction("compilar") { origem: String, saida: String, androidJar: String, options: Map<String, Any?>? ->
      val ctx = context
      val pipeline = ApkPipeline(ctx, criarPipelineCallback())
      // Only a real boolean true selects release. A string "true" or a missing options map gives a
      // null signing config.
      val release = options?.get("release") == true
      // Missing or non-string signing options become empty strings, and only the alias is trimmed.
      val assinatura = if (release) ConfigAssinatura(
        options?.get("keystore") as? String ?: "",
        options?.get("senhaKeystore") as? String ?: "",
        (options?.get("alias") as? String ?: "").trim(),
        options?.get("senhaChave") as? String ?: ""
      ) else null
      CompilacaoService.iniciar(ctx)
      val resultado: ResultadoBuild
      // If the pipeline throws, the service is stopped before the exception is rethrown, so the
      // JavaScript promise rejects and the service is never left running.
      try {
        resultado = pipeline.compilar(File(origem), File(androidJar), File(saida), assinatura)
      } catch (e: Throwable) {
        CompilacaoService.parar(ctx)
        throw e
      }
      // Foreground state is read after the build returns, so it reflects whether the app is on
      // screen when compilation ends.
      val emPrimeiroPlano = appEmPrimeiroPlano()
      CompilacaoService.parar(ctx)
      // Se o app não está na tela, o resultado é avisado por notificação.
      if (!emPrimeiroPlano) {
        val nome = File(origem).name
        if (resultado.ok) CompilacaoService.notificarResultado(ctx, "APK pronto", "$nome foi compilado. Toque pra abrir o Cindra Studio e instalar.")
        else CompilacaoService.notificarResultado(ctx, "Erro na compilação", "$nome não compilou. Toque pra ver os erros.")
      }
      resultado.paraMapa()
    }

    // Diz se o app está fora da otimização de bateria.
    AsyncFunction("bateriaLiberada") {
      val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    // Abre o pedido de liberação só uma vez; depois disso responde sem abrir nada.
    AsyncFunction("pedirLiberarBateria") {
      val ctx = context
      val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
      val prefs = ctx.getSharedPreferences("apkbuilder_prefs", Context.MODE_PRIVATE)
      // Resolves to "liberado" when already exempt, "ja_pediu" when the prompt was shown before,
      // or "aberto" when the settings screen is opened now.
      if (pm.isIgnoringBatteryOptimizations(ctx.packageName)) "liberado"
      else if (prefs.getBoolean("pediu_bateria", false)) "ja_pediu"
      else {
        // The flag is saved before the activity starts, so the prompt is not offered again even if
        // the launch throws.
        prefs.edit().putBoolean("pediu_bateria", true).apply()
        ctx.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        "aberto"
      }
    }

    AsyncFunction("temAcessoTodosArquivos") {
      temAcessoTodosArquivosBody()
    }

    AsyncFunction("abrirAcessoTodosArquivos") {
      val ctx = context
      // Below Android 11 no screen opens, but the call still resolves to true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        try {
          ctx.startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
          // If the per-package screen cannot be opened, this falls back to the general
          // all-files-access list.
          ctx.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
      }
      true
    }

    AsyncFunction("criarPasta") { caminho: String ->
      criarPastaBody(caminho)
    }

    AsyncFunction("copiarArquivo") { de: String, para: String ->
      copiarArquivoBody(de, para)
    }

    AsyncFunction("copiarSequencial") { de: String, para: String, ordem: String ->
      copiarSequencialBody(de, para, ordem)
    }

    AsyncFunction("espelharProjeto") { origemAssets: String, apps: Map<String, Any?>, icone: String, extras: List<Any?>, dentroDe: Double ->
      espelharProjetoBody(origemAssets, apps, icone, extras, dentroDe)
    }

    AsyncFunction("listarPasta") { caminho: String ->
      listarPastaBody(caminho)
    }

    AsyncFunction("listarPastas") { caminho: String -> listarPastasBody(caminho) }

    AsyncFunction("criarPastas") { caminho: String, nomes: List<Any?> ->
      criarPastasBody(caminho, nomes)
    }

    AsyncFunction("lerTextos") { base: String, caminhos: List<Any?> ->
      lerTextosBody(base, caminhos)
    }

    AsyncFunction("copiarSobrescrevendo") { de: String, para: String ->
      copiarSobrescrevendoBody(de, para)
    }

    AsyncFunction("instalar") { arquivo: String ->
      val ctx = context
      // On Android 8 and later without install permission, this opens the unknown-sources screen
      // and resolves to "permissao". The caller must call again after the user grants it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.packageManager.canRequestPackageInstalls()) {
        ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        "permissao"
      } else {
        // getUriForFile throws IllegalArgumentException when the file is outside the paths
        // configured for this provider authority.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.apkbuilder.fileprovider", File(arquivo))
        val intent = Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(intent)
        "ok"
      }
    }
  }

  // Cada linha do log do pipeline vai ao JS como evento onLog, com a linha em "linha".
  private fun criarPipelineCallback(): (String) -> Unit = { linha -> sendEvent("onLog", mapOf("linha" to linha)) }

  // Acesso a todos os arquivos: a permissão especial no Android 11+, antes a de gravar no armazenamento.
  private fun temAcessoTodosArquivosBody(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
    else ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

  private fun extrairAndroidJarBody(origem: String, destino: String) = ExtractAndroidJar().invoke(arrayOf(origem, destino))

  // Cria a pasta com as pastas-mãe que faltarem; true quando ela existe ao fim.
  private fun criarPastaBody(caminho: String): Boolean = File(caminho.removePrefix("file://")).let { it.mkdirs() || it.isDirectory }

  private fun copiarArquivoBody(de: String, para: String) = CopyFile().invoke(arrayOf(de, para))

  // Copia um arquivo ou uma pasta inteira, substituindo o que já houver no destino.
  private fun copiarSobrescrevendoBody(de: String, para: String): Boolean =
    File(de.removePrefix("file://")).copyRecursively(File(para.removePrefix("file://")), overwrite = true)

  // Copia de de para para, um por vez e nessa ordem, os caminhos relativos de ordem (um por linha); devolve quantos.
  private fun copiarSequencialBody(de: String, para: String, ordem: String): Int =
    ordem.lines().filter { it.isNotBlank() }.onEach { rel ->
      copiarArquivoBody(File(de.removePrefix("file://"), rel).path, File(para.removePrefix("file://"), rel).path)
    }.size

  // Espelha em app/src/main de cada projeto de apps (nome -> pasta) os assets, extras e ícone modificados após dentroDe (epoch ms).
  private fun espelharProjetoBody(origemAssets: String, apps: Map<String, Any?>, icone: String, extras: List<Any?>, dentroDe: Double): Int {
    val origem = File(origemAssets.removePrefix("file://"))
    val arquivos = origem.walkTopDown().filter { it.isFile }.map { "assets/" + it.relativeTo(origem).path to it }.toList() +
      extras.map { File((it as String).removePrefix("file://")) }.map { "assets/" + it.name to it } +
      ("res/mipmap/ic_launcher.png" to File(icone.removePrefix("file://")))
    var copiados = 0
    for (projeto in apps.values) {
      val main = File((projeto as String).removePrefix("file://"), "app/src/main")
      for ((rel, arquivo) in arquivos) if (arquivo.lastModified() > dentroDe) {
        arquivo.copyTo(File(main, rel), overwrite = true)
        copiados++
      }
    }
    return copiados
  }

  private fun listarPastaBody(caminho: String) = ListFilesDetails().invoke(arrayOf(caminho))

  private fun listarPastasBody(caminho: String) = ListSubdirectories().invoke(arrayOf(caminho))

  private fun criarPastasBody(caminho: String, nomes: List<Any?>) = CreateDirectories().invoke(arrayOf(caminho, nomes))

  private fun lerTextosBody(base: String, caminhos: List<Any?>) = ReadTextFiles().invoke(arrayOf(base, caminhos))

  // True enquanto o app está em primeiro plano.
  private fun appEmPrimeiroPlano(): Boolean {
    val proc = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(proc)
    // Lower importance values mean more important processes, so only IMPORTANCE_FOREGROUND or
    // lower counts. A visible but unfocused app, at IMPORTANCE_VISIBLE, is treated as background.
    return proc.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  }
}
