/*
 * Runs TerminalModule's functions through Hospedeiro, using real shell processes and a local HTTP
 * server. executar sends each output line, from stdout or stderr, as an onSaida event tagged with
 * the caller's id, and returns the exit code. Events pile up in Hospedeiro across all calls within
 * one test. parar is polled from the test thread while executar blocks on another thread, and
 * baixar's progress lines are parsed back into percentages.
 */
package expo.modules.apkbuilder

import android.os.Build
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TerminalModuleTest {
  @get:Rule val tmp = TemporaryFolder()
  private val h = Hospedeiro(TerminalModule())

  @Test fun info() {
    assertEquals(mapOf(
      "abi" to Build.SUPPORTED_ABIS.first(), "sdkAparelho" to 35, "targetSdk" to 34,
      "filesDir" to h.app.filesDir.path, "cacheDir" to h.app.cacheDir.path, "nativeLibDir" to h.app.applicationInfo.nativeLibraryDir
    ), h.chamar("info"))
  }

  @Test fun executarTransmiteLinhasEDevolveOCodigo() {
    // The exit status 3 becomes the return value, and stderr's dois arrives in order between the
    // stdout lines.
    assertEquals(3, h.chamar("executar", "a", "echo um; echo dois >&2; echo tres; exit 3", null, null))
    assertEquals(listOf(mapOf("id" to "a", "linha" to "um"), mapOf("id" to "a", "linha" to "dois"), mapOf("id" to "a", "linha" to "tres")),
      h.eventos.map { it.second })
    // Running a command starts CompilacaoService, and its stop follows 1.5 s later on the main
    // looper.
    assertEquals(CompilacaoService::class.java.name, shadowOf(h.app).nextStartedService.component!!.className)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    assertEquals(CompilacaoService::class.java.name, shadowOf(h.app).nextStoppedService.component!!.className)

    val pasta = tmp.newFolder("pkg")
    // HOME and EXTRA come from the map, while TMPDIR is expected to be the cache folder.
    assertEquals(0, h.chamar("executar", "b", "pwd; echo \$HOME \$TMPDIR \$EXTRA", pasta.path, mapOf("HOME" to "/casa", "EXTRA" to "x")))
    // A missing working folder does not fail the command; pwd then prints filesDir.
    assertEquals(0, h.chamar("executar", "c", "pwd", "${tmp.root}/falta", null))
    assertEquals(listOf(pasta.canonicalPath, "/casa ${h.app.cacheDir.path} x", h.app.filesDir.canonicalPath),
      h.linhas("onSaida").drop(3))
  }

  @Test fun pararEncerraUmComandoLongo() {
    var codigo: Any? = null
    // executar blocks until the process ends, so it runs on its own thread while this thread stops
    // it.
    val t = thread { codigo = h.chamar("executar", "longo", "echo comecou; exec sleep 30", null, null) }
    val limite = System.currentTimeMillis() + 10_000
    // parar returns true only once a process under that id can be stopped, so the call is retried
    // every 20 ms for up to 10 s.
    while (h.chamar("parar", "longo") != true) {
      assertTrue(System.currentTimeMillis() < limite)
      Thread.sleep(20)
    }
    t.join(5_000)
    assertFalse(t.isAlive)
    assertEquals(137, codigo)
    assertEquals(false, h.chamar("parar", "nenhum"))
  }

  @Test fun testarExecDados() {
    assertEquals(mapOf("ok" to true, "saida" to "executou-da-pasta-de-dados"), h.chamar("testarExecDados"))
    // The copied shell must stay executable inside the app's data folder.
    assertTrue(File(h.app.filesDir, "teste-exec/sh-copia").canExecute())
  }

  @Test fun baixarGravaOArquivoEAvisaOProgresso() {
    // The bytes cycle through 0 to 250, so any misplaced chunk changes the content.
    val dados = ByteArray(400_000) { (it % 251).toByte() }
    val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    servidor.createContext("/arquivo.bin") { troca ->
      troca.sendResponseHeaders(200, dados.size.toLong())
      // The body is sent in 4000-byte chunks, each flushed on its own, so the download sees data
      // arrive across many reads.
      troca.responseBody.use { corpo -> dados.asList().chunked(4_000).forEach { corpo.write(it.toByteArray()); corpo.flush() } }
    }
    servidor.start()
    try {
      val url = "http://127.0.0.1:${servidor.address.port}"
      val destino = File(tmp.root, "baixados/arquivo.bin")
      assertEquals(400_000.0, h.chamar("baixar", "d", "$url/arquivo.bin", destino.path))
      assertTrue(dados.contentEquals(destino.readBytes()))
      // The download is written to a .parte file, which must not be left behind once the file is
      // in place.
      assertFalse(File("$destino.parte").exists())
      // Every onSaida line in this test must be a baixando percentage, and a line in any other
      // form fails at the !!.
      val pcts = h.linhas("onSaida").map { Regex("baixando: (\\d+)%").matchEntire(it)!!.groupValues[1].toInt() }
      // Progress must come only at multiples of 5, strictly increasing and ending at 100, so there
      // are at most 21 events for the 400000 bytes.
      assertTrue(pcts.toString(), pcts.all { it % 5 == 0 } && pcts.zipWithNext().all { (a, b) -> b > a } && pcts.last() == 100)
      // A 404 reply raises IllegalStateException, with a message that starts with the HTTP status.
      val e = assertThrows<IllegalStateException> { h.chamar("baixar", "e", "$url/falta", "${tmp.root}/falta.bin") }
      assertTrue(e.message!!.startsWith("HTTP 404"))
    } finally {
      servidor.stop(0)
    }
  }
}
