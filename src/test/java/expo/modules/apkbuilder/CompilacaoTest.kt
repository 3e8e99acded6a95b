/*
 * Runs full APK builds of a small one-activity project through ApkBuilderModule.compilar and
 * checks the result map, the signed APK and the events. Before each test AmbienteDeBuild links
 * aapt2 in as the app's native library and the project files are written. androidJar is built once
 * and then reused. compilar returns ok, apk, etapa (the stage that failed) and erros, where each
 * error carries arquivo, linha and mensagem, so most tests set up one failure and read the first
 * error. The release tests make real keystores with the JDK's keytool.
 */
package expo.modules.apkbuilder

import android.Manifest
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.Process
import com.android.apksig.ApkVerifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.KeyStore
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class CompilacaoTest {
  @get:Rule val tmp = TemporaryFolder()
  private val h = Hospedeiro(ApkBuilderModule())
  private val projeto by lazy { tmp.newFolder("ola") }
  private val saida by lazy { File(tmp.root, "saida/ola.apk") }

  @Before fun preparar() {
    AmbienteDeBuild.preparar(h.app, tmp.newFolder("libs"))
    escrever("app/src/main/AndroidManifest.xml", """
      <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.exemplo.ola">
        <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="29" />
        <application android:label="@string/nome">
          <activity android:name=".Principal" android:exported="true" />
        </application>
      </manifest>""")
    // The manifest label points to this string and Principal uses R.string.nome, so the build
    // needs both the resource and the generated R class.
    escrever("app/src/main/res/values/strings.xml", "<resources>\n<string name=\"nome\">Olá</string>\n</resources>")
    escrever("app/src/main/assets/dados/texto.txt", "conteúdo do asset")
    escrever("app/src/main/java/com/exemplo/ola/Principal.java", """
      package com.exemplo.ola;
      public class Principal extends android.app.Activity {
        @Override protected void onCreate(android.os.Bundle b) { super.onCreate(b); setTitle(R.string.nome); }
      }""")
  }

  /**
   * trimIndent removes the shared indentation of the triple-quoted sources before they are
   * written.
   */
  private fun escrever(caminho: String, texto: String) = File(projeto, caminho).apply { parentFile.mkdirs(); writeText(texto.trimIndent()) }

  @Suppress("UNCHECKED_CAST")
  private fun compilar(options: Map<String, Any?>? = null, jar: File = AmbienteDeBuild.androidJar) =
    h.chamar("compilar", projeto.path, saida.path, jar.path, options) as Map<String, Any?>

  @Suppress("UNCHECKED_CAST")
  private fun erro(r: Map<String, Any?>) = (r["erros"] as List<Map<String, Any?>>).first()

  @Test fun compilarDebugGeraApkAssinadoEAvisa() {
    shadowOf(h.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val am = h.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // The app's own process is reported as cached, so it does not look like it is in the
    // foreground when the build ends, and the test then expects a posted "APK pronto"
    // notification.
    shadowOf(am).setProcesses(listOf(RunningAppProcessInfo().apply { pid = Process.myPid(); importance = RunningAppProcessInfo.IMPORTANCE_CACHED }))

    val r = compilar()
    assertEquals(mapOf("ok" to true, "apk" to saida.path, "etapa" to "ok", "erros" to emptyList<Any>()), r)
    assertTrue(ApkVerifier.Builder(saida).build().verify().isVerified)
    ZipFile(saida).use { zip ->
      assertTrue(zip.getEntry("classes.dex") != null && zip.getEntry("resources.arsc") != null)
      // Assets must be stored uncompressed in the APK.
      assertEquals(ZipEntry.STORED, zip.getEntry("assets/dados/texto.txt").method)
    }
    // The build is expected to add an .Integridade component to the project's own manifest on
    // disk.
    assertTrue(File(projeto, "app/src/main/AndroidManifest.xml").readText().contains("android:name=\".Integridade\""))
    val log = h.linhas("onLog")
    // Progress lines start with a step number over 7. Steps 0 to 6 must each appear once and in
    // order, and take(3) keeps only the N/7 prefix.
    assertEquals((0..6).map { "$it/7" }, log.filter { Regex("^\\d/7 .*").matches(it) }.map { it.take(3) })
    assertTrue(log.first().startsWith("0/7") && log.last().startsWith("Pronto"))

    assertEquals(CompilacaoService::class.java.name, shadowOf(h.app).nextStartedService.component!!.className)
    // Advancing the main looper by 1.5 s lets the delayed stop of CompilacaoService run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    assertEquals(CompilacaoService::class.java.name, shadowOf(h.app).nextStoppedService.component!!.className)
    val nm = h.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    assertEquals("APK pronto", shadowOf(nm).allNotifications.single().extras.getString("android.title"))
  }

  private fun keystore(tipo: String, alias: String = "chave"): File {
    val arq = File(tmp.root, "loja.$tipo")
    val keytool = File(System.getProperty("java.home"), "bin/keytool").path
    val p = ProcessBuilder(keytool, "-genkeypair", "-keystore", arq.path, "-storetype", tipo, "-storepass", "segredo1",
      "-keypass", "segredo1", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Teste", "-validity", "365")
      .redirectErrorStream(true).start()
    p.inputStream.readBytes()
    assertEquals(0, p.waitFor())
    return arq
  }

  /**
   * The alias is a single space and senhaChave is empty, yet the release test expects signing to
   * succeed with the only key, chave.
   */
  private fun release(arq: File, senha: String = "segredo1", alias: String = " ") =
    mapOf("release" to true, "keystore" to arq.path, "senhaKeystore" to senha, "alias" to alias, "senhaChave" to "")

  @Test fun compilarReleaseAssinaComOKeystore() {
    val arq = keystore("PKCS12")
    val r = compilar(release(arq))
    assertEquals(true, r["ok"])
    // The APK's single signer must be exactly the certificate that keytool stored under chave.
    val cert = KeyStore.getInstance("PKCS12").apply { arq.inputStream().use { load(it, "segredo1".toCharArray()) } }.getCertificate("chave")
    val verificado = ApkVerifier.Builder(saida).build().verify()
    assertTrue(verificado.isVerified)
    assertEquals(cert, verificado.signerCertificates.single())
    // Release builds are expected to run R8 as step 4 of 7.
    assertTrue(h.linhas("onLog").contains("4/7 R8 (.class -> classes.dex, ofuscado)"))
  }

  @Test fun errosDoKeystore() {
    val arq = keystore("PKCS12")
    for ((opcoes, mensagem) in listOf(
      release(arq, senha = "errada") to "Senha do keystore incorreta.",
      release(arq, alias = "outra") to "Alias \"outra\" não existe no keystore. Aliases disponíveis: chave",
      release(keystore("JKS")) to "Este keystore é .jks")) {
      val r = compilar(opcoes)
      assertEquals("assinatura", r["etapa"])
      // The actual message is passed as the assertion text, so a mismatch shows what came back.
      assertTrue(erro(r)["mensagem"] as String, (erro(r)["mensagem"] as String).startsWith(mensagem))
    }
  }

  @Test fun falhasDePreparo() {
    // Each later line breaks one more thing while the earlier breakage stays, which pins down the
    // expected order of checks: the manifest file first, then aapt2, then the package attribute.
    assertEquals("android.jar", erro(compilar(jar = File(tmp.root, "falta.jar")))["arquivo"])
    // Here the package attribute uses single quotes, and the test expects it not to be found.
    escrever("app/src/main/AndroidManifest.xml", "<manifest package='com.aspas.simples'><application></application></manifest>")
    assertEquals("atributo package não encontrado", erro(compilar())["mensagem"])
    File(h.app.applicationInfo.nativeLibraryDir, "libaapt2.so").delete()
    assertEquals("aapt2", erro(compilar())["arquivo"])
    File(projeto, "app/src/main/AndroidManifest.xml").delete()
    val r = compilar()
    assertEquals(listOf(false, "preparo", "AndroidManifest.xml"), listOf(r["ok"], r["etapa"], erro(r)["arquivo"]))
    // A build that fails in preparation must leave no .build folder behind.
    assertTrue(!File(projeto, ".build").exists())
  }

  @Test fun errosDeCompilacaoComArquivoELinha() {
    escrever("app/src/main/java/com/exemplo/ola/Quebrado.java", "package com.exemplo.ola;\n\nclass Quebrado {\n  int x = ;\n}")
    var r = compilar()
    assertEquals("ecj", r["etapa"])
    assertEquals(listOf("app/src/main/java/com/exemplo/ola/Quebrado.java", 4), listOf(erro(r)["arquivo"], erro(r)["linha"]))

    File(projeto, "app/src/main/java/com/exemplo/ola/Quebrado.java").delete()
    escrever("app/src/main/res/values/cores.xml", "<resources>\n<color name=\"a\">#123456</color>\n<color name=\"b\">verde</color>\n</resources>")
    r = compilar()
    assertEquals("aapt2 compile", r["etapa"])
    assertEquals(listOf("app/src/main/res/values/cores.xml", 3), listOf(erro(r)["arquivo"], erro(r)["linha"]))
  }

  @Test fun erroDoD8VemDoManipulador() {
    assertEquals(true, compilar()["ok"])
    // After a successful build, the compiled class is taken from .build and copied into a jar
    // under app/libs, so d8 sees the same class twice.
    val classe = File(projeto, ".build/classes/com/exemplo/ola/Principal.class")
    ZipOutputStream(File(projeto, "app/libs/dup.jar").apply { parentFile.mkdirs() }.outputStream()).use {
      it.putNextEntry(ZipEntry("com/exemplo/ola/Principal.class")); it.write(classe.readBytes()); it.closeEntry()
    }
    val r = compilar()
    // This error names no source file, so arquivo is expected to be d8 itself.
    assertEquals(listOf("d8", "d8"), listOf(r["etapa"], erro(r)["arquivo"]))
    assertTrue(erro(r)["mensagem"] as String, (erro(r)["mensagem"] as String).contains("com.exemplo.ola.Principal"))
  }

  @Test fun ambienteEExtrairAndroidJar() {
    @Suppress("UNCHECKED_CAST") var amb = h.chamar("ambiente") as Map<String, Any?>
    assertEquals(listOf(true, 35), listOf(amb["aapt2"], amb["sdk"]))
    assertTrue((amb["abis"] as List<*>).isNotEmpty())
    File(h.app.applicationInfo.nativeLibraryDir, "libaapt2.so").delete()
    @Suppress("UNCHECKED_CAST") amb = h.chamar("ambiente") as Map<String, Any?>
    assertEquals(false, amb["aapt2"])

    // The 3000 bytes follow a pattern, so a truncated or wrong entry would not match.
    val bytes = ByteArray(3000) { (it * 7).toByte() }
    val zip = File(tmp.root, "sdk.zip")
    ZipOutputStream(zip.outputStream()).use {
      it.putNextEntry(ZipEntry("some/folder/notandroid.jar")); it.write(byteArrayOf(1)); it.closeEntry()
      // Only the entry named exactly android.jar is taken, not notandroid.jar, whose name merely
      // ends the same way, and the result is its size as a Double.
      it.putNextEntry(ZipEntry("some/folder/android.jar")); it.write(bytes); it.closeEntry()
    }
    val destino = File(tmp.root, "novo/android.jar")
    assertEquals(3000.0, h.chamar("extrairAndroidJar", zip.path, destino.path))
    assertTrue(bytes.contentEquals(destino.readBytes()))
    ZipOutputStream(File(tmp.root, "vazio.zip").outputStream()).use { it.putNextEntry(ZipEntry("x.txt")); it.closeEntry() }
    val e = assertThrows<IllegalStateException> { h.chamar("extrairAndroidJar", "${tmp.root}/vazio.zip", destino.path) }
    assertEquals("android.jar não encontrado dentro do zip", e.message)
  }
}
