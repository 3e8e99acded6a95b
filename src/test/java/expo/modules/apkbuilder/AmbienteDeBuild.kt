package expo.modules.apkbuilder

import android.app.Application
import device.AndroidKeyStoreProvider
import java.io.File
import java.io.InputStream
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Paths
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

// The host side of a build run here: the AndroidKeyStore stand-in installed, Debian's aapt2 as the
// app's libaapt2.so, and an android.jar made once per run under target/ from Debian's
// framework-res.apk resources with android-all's classes.
object AmbienteDeBuild {
  val androidJar: File by lazy {
    File("target/android.jar").also { jar ->
      if (!jar.exists()) {
        // Classes only, as in an SDK's android.jar: aapt2's zip reader takes no zip64, and android-all
        // holds more than 65535 entries. android-all leaves java.* to the JVM: the JDK's java.base gives them.
        val parte = File("target/android.jar.parte")
        val vistos = HashSet<String>()
        ZipOutputStream(parte.outputStream().buffered()).use { saida ->
          saida.setLevel(Deflater.BEST_SPEED)
          fun entrada(nome: String, dados: InputStream) = dados.use {
            if (vistos.add(nome)) { saida.putNextEntry(ZipEntry(nome)); it.copyTo(saida); saida.closeEntry() }
          }
          ZipFile(System.getProperty("frameworkRes")).use { res ->
            for (nome in listOf("resources.arsc", "AndroidManifest.xml")) entrada(nome, res.getInputStream(res.getEntry(nome)))
          }
          ZipFile(System.getProperty("androidAll")).use { all ->
            for (e in all.entries()) if (e.name.endsWith(".class")) entrada(e.name, all.getInputStream(e))
          }
          val base = FileSystems.getFileSystem(URI.create("jrt:/")).getPath("/modules/java.base")
          val javaClasse = Regex("javax?/.*\\.class")
          Files.walk(base).use { arquivos ->
            for (f in arquivos) base.relativize(f).toString().takeIf { javaClasse.matches(it) }?.let { entrada(it, Files.newInputStream(f)) }
          }
        }
        parte.renameTo(jar)
      }
    }
  }

  fun preparar(app: Application, libs: File) {
    AndroidKeyStoreProvider.install()
    val aapt2 = File(libs, "libaapt2.so").toPath()
    if (!Files.exists(aapt2, NOFOLLOW_LINKS)) Files.createSymbolicLink(aapt2, Paths.get("/usr/bin/aapt2"))
    app.applicationInfo.nativeLibraryDir = libs.path
  }
}
