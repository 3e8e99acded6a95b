/*
 * Exposes shell command execution, a test of running a binary from the data folder, device info
 * and HTTP downloads to the JS side under the name CindraTerminal. executar and baixar stream text
 * lines back through the single onSaida event. Each line carries the caller's id, so one listener
 * can tell concurrent jobs apart. The processos map is the shared state: executar registers each
 * live process there and parar looks it up to kill it. When the map becomes empty or gains its
 * first entry, CompilacaoService is stopped or started.
 */
package expo.modules.apkbuilder

import android.content.Context
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

// Executa comandos pelo /system/bin/sh e transmite a saída linha a linha pelo evento onSaida.
class TerminalModule : Module() {
  /**
   * Keyed by the id the caller supplies, and a repeated id replaces the earlier entry.
   */
  private val processos = ConcurrentHashMap<String, Process>()

  /**
   * Read on every access, so it throws whenever the React context is gone instead of holding an
   * old one.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalArgumentException("Contexto do React indisponível")

  override fun definition() = ModuleDefinition {
    Name("CindraTerminal")

    Events("onSaida")

    AsyncFunction("info") {
      mapOf(
        // ABI do aparelho (ex.: arm64-v8a)
        "abi" to (Build.SUPPORTED_ABIS.firstOrNull() ?: ""),
        // versão do Android do aparelho
        "sdkAparelho" to Build.VERSION.SDK_INT,
        // targetSdk efetivo do APK
        "targetSdk" to context.applicationInfo.targetSdkVersion,
        // diretórios de dados e cache do app
        "filesDir" to context.filesDir.path,
        "cacheDir" to context.cacheDir.path,
        // pasta de bibliotecas nativas da instalação
        "nativeLibDir" to context.applicationInfo.nativeLibraryDir
      )
    }

    // Roda o comando pelo /system/bin/sh no diretório pedido (ou filesDir), emitindo cada
    // linha da saída como evento onSaida; devolve o código de saída.
    AsyncFunction("executar") { id: String, cmd: String, pkgDir: String?, env: Map<String, String>? ->
      val ctx = context
      val pb = ProcessBuilder("/system/bin/sh", "-c", cmd)
        .redirectErrorStream(true)

      // A missing or non-directory pkgDir silently falls back to filesDir rather than failing.
      pb.directory(pkgDir?.let { d -> File(d).takeIf { it.isDirectory } } ?: ctx.filesDir)

      val pbEnv = pb.environment()
      pbEnv["HOME"] = ctx.filesDir.path
      pbEnv["TMPDIR"] = ctx.cacheDir.path
      // Applied after HOME and TMPDIR, so the caller's env can override them.
      env?.forEach { (k, v) -> pbEnv[k] = v }

      // Primeiro processo sobe o serviço; o último que termina o derruba. The check and the
      // registration hold the map's lock, so a process that ends meanwhile can't stop the service.
      val proc = synchronized(processos) {
        if (processos.isEmpty()) {
          CompilacaoService.iniciar(ctx)
        }
        pb.start().also { processos[id] = it }
      }
      try {
        // stderr is merged into this stream, and the loop blocks until the process closes its
        // output, so the call resolves only after all lines were sent.
        proc.inputStream.bufferedReader().use { reader ->
          var linha = reader.readLine()
          while (linha != null) {
            sendEvent("onSaida", mapOf("id" to id, "linha" to linha))
            linha = reader.readLine()
          }
        }
        // The exit code from waitFor is the function's result.
        proc.waitFor()
      } finally {
        // Runs on success or exception, so the id is always dropped and the service stops once no
        // process remains.
        synchronized(processos) {
          processos.remove(id)
          if (processos.isEmpty()) {
            CompilacaoService.parar(ctx)
          }
        }
      }
    }

    // mata o processo iniciado por executar com esse id
    AsyncFunction("parar") { id: String ->
      processos[id]?.destroyForcibly() != null
    }

    // Copia o /system/bin/sh para a pasta de dados e testa se ele executa de lá.
    AsyncFunction("testarExecDados") {
      val dir = File(context.filesDir, "teste-exec")
      val out = File(dir, "sh-copia")
      dir.mkdirs()
      var r = mapOf<String, Any>("ok" to false, "saida" to "não rodou")
      try {
        FileInputStream(File("/system/bin/sh")).use { input ->
          out.outputStream().use { o -> input.copyTo(o) }
        }
        // Marked executable for all users, so the result shows whether the system lets the app run
        // a binary from its data folder.
        out.setExecutable(true, false)
        val p = ProcessBuilder(out.path, "-c", "echo executou-da-pasta-de-dados")
          .redirectErrorStream(true)
          .start()
        // Output is read to the end before waitFor, so the child cannot stall on a full pipe.
        val saida = p.inputStream.bufferedReader().readText().trim()
        val code = p.waitFor()
        r = mapOf("ok" to (code == 0), "saida" to saida)
      } catch (e: Throwable) {
        // Any failure, copy errors included, becomes ok false with the exception's class name and
        // message.
        r = mapOf("ok" to false, "saida" to "${e.javaClass.simpleName}: ${e.message}")
      }

      r
    }

    // Baixa um arquivo (URL) para o caminho local, transmitindo para disco e emitindo
    // progresso nos eventos onSaida (linha "baixando: N%"). Baixa para <destino>.parte
    // e renomeia ao concluir; devolve o total de bytes baixados.
    AsyncFunction("baixar") { id: String, url: String, destino: String ->
      val out = File(destino)
      out.parentFile?.mkdirs()
      val tmp = File("$destino.parte")
      val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 20000
        readTimeout = 30000
        instanceFollowRedirects = true
      }
      conn.connect()
      if (conn.responseCode !in 200..299) {
        // The code is read before disconnect, which closes the socket and its error stream.
        throw IllegalStateException("HTTP ${conn.responseCode} em $url").also { conn.disconnect() }
      }
      // This is -1 when the server sends no length, and then no progress events are emitted.
      val total = conn.contentLengthLong
      var lido = 0L
      // Starts at -1 so the first chunk always emits, even when it reports 0%.
      var ultimo = -1
      conn.inputStream.use { entrada ->
        tmp.outputStream().use { saida ->
          val buf = ByteArray(65536)
          var n = entrada.read(buf)
          while (n >= 0) {
            saida.write(buf, 0, n)
            lido += n
            if (total > 0) {
              // Example: with total 1000 and lido 130, pct is 13 and bucket is 10, and later
              // chunks stay silent until lido reaches 150.
              val pct = (lido * 100 / total).toInt()
              // emite a cada 5%
              val bucket = pct / 5 * 5
              if (bucket != ultimo) {
                ultimo = bucket
                sendEvent("onSaida", mapOf("id" to id, "linha" to "baixando: ${bucket}%"))
              }
            }
            n = entrada.read(buf)
          }
        }
      }
      if (out.exists()) {
        out.delete()
      }
      // se o renameTo falhar, copia e apaga o .parte
      if (!tmp.renameTo(out)) {
        tmp.copyTo(out, overwrite = true)
        tmp.delete()
      }
      // The count of bytes actually written, returned as a Double, which may differ from the
      // advertised total.
      lido.toDouble()
    }
  }
}
