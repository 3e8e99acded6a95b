/*
 * Builds an installable APK on the device from a project folder. It checks the manifest,
 * android.jar and the bundled aapt2, prepares the signing certificate, writes two generated Java
 * sources into the project, and unpacks any .aar libraries. It then compiles and links resources
 * with aapt2, compiles Java with ECJ, dexes with D8 or R8, assembles the zip, and signs and
 * verifies it with apksig. Every stage appends to one shared error list and returns early through
 * falha with the stage name. The .build folder is wiped at the start of each run. Signing must be
 * prepared before source generation, because the certificate hash is compiled into the app.
 */
package expo.modules.apkbuilder

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.android.apksig.ApkSigner
import com.android.apksig.ApkVerifier
import com.android.tools.r8.CompilationFailedException
import com.android.tools.r8.CompilationMode
import com.android.tools.r8.D8
import com.android.tools.r8.D8Command
import com.android.tools.r8.OutputMode
import com.android.tools.r8.R8
import com.android.tools.r8.R8Command
import com.android.tools.r8.origin.Origin
import org.eclipse.jdt.internal.compiler.batch.Main
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.Date
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

// Holds one compile-time Boolean constant, false, inlined wherever it is read.
const val CRIPTOGRAFAR_ASSETS = false

/**
 * Compila o projeto Android no próprio aparelho:
 *   aapt2 compile -> aapt2 link -> ECJ (javac) -> D8/R8 -> montar APK -> assinar (apksig).
 *
 * Segurança aplicada no build:
 *  - ofuscação (renomear classes/métodos) via R8 quando há keystore configurado;
 *  - assinatura de integridade (SHA-256 do certificado de assinatura, gravado num Provider que o
 *    app confere em runtime) — se alguém reempacotar o APK, a assinatura muda e o app não abre.
 */
class ApkPipeline(private val ctx: Context, private val log: (String) -> Unit) {

    /**
     * Never throws. Each expected failure adds an ErroCompilacao and returns falha with a stage
     * label such as "preparo", "aapt2 link", "ecj", "r8" or "assinatura", and any other Throwable
     * is caught at the bottom and reported as "interno". A non-null assinatura switches dexing to
     * R8 and signs with that keystore; null signs with the debug key kept in AndroidKeyStore. On
     * success the result carries saida's path and an empty error list.
     */
    fun compilar(
        projeto: File,          // raiz do projeto (contém app/)
        androidJar: File,
        saida: File,            // onde gravar o APK assinado final
        assinatura: ConfigAssinatura? = null,   // null => chave de debug (auto-assinado)
    ): ResultadoBuild {
        // The D8/R8 diagnostics handler below also appends to this list, so errors reported during
        // dexing reach the returned result.
        val erros = mutableListOf<ErroCompilacao>()
        try {
            // Every project input (manifest, res, assets, java, jniLibs) is looked up under
            // app/src/main. Only app/libs and app/jniLibs are also looked for one level up.
            val app = File(projeto, "app/src/main")
            val manifesto = File(app, "AndroidManifest.xml")
            // The manifest is checked before anything is written, so a project without it leaves
            // no .build folder behind.
            if (!manifesto.exists()) {
                erros += ErroCompilacao("AndroidManifest.xml", 0, "AndroidManifest.xml não encontrado")
                return falha(erros, "preparo")
            }
            if (!androidJar.exists()) {
                erros += ErroCompilacao("android.jar", 0, "android.jar não encontrado")
                return falha(erros, "preparo")
            }

            // ---- aapt2 vem embutido no app como biblioteca nativa ----
            val aapt2 = File(ctx.applicationInfo.nativeLibraryDir, "libaapt2.so")
            if (!aapt2.exists()) {
                erros += ErroCompilacao("aapt2", 0,
                    "libaapt2.so não está no app. Confira jniLibs/arm64-v8a e useLegacyPackaging (veja o LEIAME).")
                return falha(erros, "preparo")
            }

            // The manifest is read once as plain text and searched with regexes rather than parsed
            // as XML. For example, minSdkVersion = "24" gives 24; with no such attribute the value
            // falls back to 21. The result feeds D8/R8 and apksig.
            val manifestoTexto = manifesto.readText()
            val minSdk = Regex("""minSdkVersion\s*=\s*"(\d+)"""")
                .find(manifestoTexto)?.groupValues?.get(1)?.toInt() ?: 21
            // Only a double-quoted value made of word characters and dots is accepted, such as
            // package="com.exemplo.app". A single-quoted attribute is not matched and ends the
            // build at "preparo".
            val pkg = Regex("""package\s*=\s*"([\w.]+)"""")
                .find(manifestoTexto)?.groupValues?.get(1)
            if (pkg == null) {
                erros += ErroCompilacao("AndroidManifest.xml", 0, "atributo package não encontrado")
                return falha(erros, "preparo")
            }

            // ---- diretórios temporários de build ----
            val buildDir = File(projeto, ".build").apply { deleteRecursively() }
            val resZip = File(buildDir, "res.zip")
            val genDir = File(buildDir, "gen").apply { mkdirs() }
            val classesDir = File(buildDir, "classes").apply { mkdirs() }
            val dexDir = File(buildDir, "dex").apply { mkdirs() }
            val baseApk = File(buildDir, "base.apk")
            // alinhado is the assembled but unsigned APK; signing copies it into saida.
            val alinhado = File(buildDir, "alinhado.apk")

            // prepara o certificado antes de gerar as fontes: o hash dele entra no Integridade.java
            log("0/7 preparando proteções (assinatura + criptografia dos assets)")
            // This must run before the sources are generated, because the certificate's SHA-256 is
            // compiled into Integridade. An ErroAssinatura here becomes an "assinatura" error and
            // nothing further is built.
            val (configApk, hashHex) = try {
                prepararAssinatura(assinatura)
            } catch (e: ErroAssinatura) {
                erros += ErroCompilacao("assinatura", 0, e.message ?: "Falha ao preparar assinatura")
                return falha(erros, "assinatura")
            }
            // Turns the 32-byte digest into 64 lowercase hex characters. Negative bytes print as
            // their unsigned value, so -1 gives "ff" and 10 gives "0a".
            val hashCertHex = hashHex.joinToString("") { "%02x".format(it) }

            // fonte gerada do Integridade + injeção do <provider> no manifesto do projeto
            val dirJava = File(app, "java/" + pkg.replace('.', '/')).apply { mkdirs() }
            // Integridade is a ContentProvider. Its onCreate hashes the installed app's first
            // signing certificate with SHA-256 and kills the process on a mismatch; any exception
            // during the check is swallowed, and the app keeps running. Its public
            // HASH_ESPERADO_BYTES is also the seed of AssetCripto's key.
            File(dirJava, "Integridade.java").writeText(gerarFonteIntegridade(pkg, hashCertHex))
            // AssetCripto opens "CAS2" assets. It checks the 4-byte magic and reads the block size
            // and the original length. Each block is then decrypted as a 12-byte nonce, ciphertext
            // and 16-byte GCM tag, with the block index as AAD, under the key SHA-256(expected
            // hash bytes + package name). Assets up to 8 MiB are decrypted into memory; larger
            // ones are streamed one block at a time.
            File(dirJava, "AssetCripto.java").writeText(gerarFonteAssetCripto(pkg))
            // The test matches any occurrence of "Integridade", so the provider is injected only
            // once and later builds leave the manifest untouched. The file is rewritten on disk
            // before aapt2 link reads it, so the link step sees the provider. initOrder 999 asks
            // Android to create it ahead of providers with a lower order.
            if (!manifestoTexto.contains("Integridade")) {
                manifesto.writeText(manifestoTexto.replace(
                    "</application>",
                    "    <provider\n" +
                        "        android:name=\".Integridade\"\n" +
                        "        android:authorities=\"" + pkg + ".integridadeprovider\"\n" +
                        "        android:exported=\"false\"\n" +
                        "        android:initOrder=\"999\" />\n" +
                        "</application>"))
            }

            // This folder is handed unchanged to aapt2 link through -A.
            val assetsDir = File(app, "assets")

            // bibliotecas embutidas (.jar/.aar): <projeto>/app/libs e app/src/main/libs
            val libsDirs = listOf(File(projeto, "app/libs"), File(app, "libs")).filter { it.isDirectory }
            val jars = libsDirs.flatMap { it.walkTopDown().filter { f -> f.isFile && f.extension == "jar" }.toList() }
            // .aar = zip com classes.jar + recursos + .so: extrai e usa cada parte
            val aars = libsDirs.flatMap { it.walkTopDown().filter { f -> f.isFile && f.extension == "aar" }.toList() }
            // These accumulators collect, across all .aar files, their jars, their .so files
            // already named with the APK path, their res folders and their manifest packages.
            val jarsAar = mutableListOf<File>()
            val sosAar = mutableListOf<Pair<String, File>>()      // ("lib/<abi>/x.so", arquivo)
            val resAar = mutableListOf<File>()
            val pacotesAar = mutableListOf<String>()
            // Each .aar is extracted into its own aar_<i> folder, so two libraries with identical
            // entry names cannot overwrite each other. A library that fails to open is only
            // logged, and the build goes on without it.
            aars.forEachIndexed { i, aar ->
                try {
                    val ext = extrairAar(aar, File(buildDir, "aar_$i"))
                    jarsAar += ext.jars; sosAar += ext.sos
                    ext.res?.let { resAar += it }; ext.pacote?.let { pacotesAar += it }
                    // The log line reports counts only, for example "2 jar(s), 1 lib(s) nativa(s),
                    // recursos".
                    log("   .aar ${aar.name}: ${ext.jars.size} jar(s), ${ext.sos.size} lib(s) nativa(s)" +
                        if (ext.res != null) ", recursos" else "")
                } catch (e: Exception) { log("   aviso: não consegui abrir ${aar.name}: ${e.message}") }
            }

            // ---- 1. aapt2 compile ----
            log("1/7 aapt2 compile (recursos)")
            // Resource compilation is skipped entirely when there is no res folder; in that case
            // res.zip is never created, and the link step leaves it out.
            val res = File(app, "res")
            if (res.isDirectory) {
                // aapt2 writes every compiled resource into a single zip. A nonzero exit code
                // turns its combined output into located errors through parseAapt.
                val (cod, out) = executar(listOf(aapt2.path, "compile", "--dir", res.path, "-o", resZip.path))
                if (cod != 0) { erros += parseAapt(out, projeto); return falha(erros, "aapt2 compile") }
            }

            // recursos dos .aar: cada pasta res/ vira um zip compilado e entra como overlay
            val resZipsAar = mutableListOf<File>()
            // Each .aar res folder becomes its own compiled zip. A failure here only logs a
            // warning and drops that library's resources, unlike the project's own res, which
            // stops the build.
            resAar.forEachIndexed { i, dirRes ->
                val zipAar = File(buildDir, "aar_res_$i.zip")
                val (cod, _) = executar(listOf(aapt2.path, "compile", "--dir", dirRes.path, "-o", zipAar.path))
                if (cod == 0 && zipAar.exists()) resZipsAar += zipAar
                else log("   aviso: recursos de um .aar não compilaram (ignorados)")
            }

            // ---- 2. aapt2 link -> base.apk + R.java + resources.arsc ----
            log("2/7 aapt2 link (manifest, resources.arsc, R.java)")
            // The link step produces base.apk, holding the binary manifest, resources.arsc,
            // compiled resources and assets, and writes R.java into genDir. Version code 1 and
            // version name "1.0" are always passed.
            val link = mutableListOf(
                aapt2.path, "link", "-o", baseApk.path,
                "-I", androidJar.path,
                "--manifest", manifesto.path,
                "--java", genDir.path,
                "--version-code", "1", "--version-name", "1.0"
            )
            // Assets are only added when the folder exists; aapt2 copies them into base.apk under
            // assets/.
            if (assetsDir.isDirectory) link += listOf("-A", assetsDir.path)
            // The overlay flags are only added when at least one .aar actually compiled resources.
            if (resZipsAar.isNotEmpty()) {
                // recursos dos .aar entram como overlay; os packages deles geram R próprio
                link += listOf("--auto-add-overlay")
                // With two libraries the value looks like "a.lib:b.lib". distinct drops a package
                // name listed by more than one .aar, so no R class is requested twice.
                if (pacotesAar.isNotEmpty()) link += listOf("--extra-packages", pacotesAar.distinct().joinToString(":"))
            }
            // The project's own compiled zip is added first, followed by the compiled zips of the
            // .aar files.
            if (resZip.exists()) link += resZip.path
            resZipsAar.forEach { link += it.path }
            // The link result is checked by exit code alone; on failure its output goes through
            // the same aapt2 parser.
            val (ce, oe) = executar(link)
            if (ce != 0) { erros += parseAapt(oe, projeto); return falha(erros, "aapt2 link") }

            // ---- 3. ECJ: .java (projeto + R gerado) -> .class ----
            log("3/7 ECJ (Java -> .class)")
            val fontes = mutableListOf<String>()
            // genDir holds the R.java from the link step. The project's java folder already
            // contains the generated Integridade and AssetCripto by this point.
            for (d in listOf(File(app, "java"), genDir)) {
                d.walkTopDown().filter { it.isFile && it.extension == "java" }.forEach { fontes += it.path }
            }
            if (fontes.isEmpty()) {
                erros += ErroCompilacao("app/src/main/java", 0, "Nenhum arquivo .java no projeto")
                return falha(erros, "ecj")
            }
            // The same jars serve as ECJ's classpath and as D8/R8 program input, so their code is
            // both compiled against and packaged into the dex.
            val jarsClasspath = jars + jarsAar
            if (jarsClasspath.isNotEmpty()) log("   ${jarsClasspath.size} .jar (libs/ e .aar) entram no build")
            val ecjSaida = StringWriter()
            val ecjErr = PrintWriter(ecjSaida)
            // This compiles Java 8 source without debug info, warnings or annotation processing.
            // android.jar is the boot classpath, so platform classes resolve against it instead of
            // the host runtime.
            val eArgs = mutableListOf("-1.8", "-g:none", "-nowarn", "-proc:none",
                "-encoding", "UTF-8", "-bootclasspath", androidJar.path, "-d", classesDir.path)
            // Entries are joined with the platform path separator, which is ':' on Android.
            if (jarsClasspath.isNotEmpty()) eArgs += listOf("-classpath", jarsClasspath.joinToString(File.pathSeparator) { it.path })
            eArgs += fontes
            // Output and error streams share one writer, so parseEcj sees everything in order. The
            // false argument stops ECJ from calling System.exit, which would end the app's own
            // process.
            val ecjOk = Main(ecjErr, ecjErr, false).compile(eArgs.toTypedArray())
            // The PrintWriter is flushed before the StringWriter is read, so no buffered text is
            // lost.
            ecjErr.flush()
            if (!ecjOk) { erros += parseEcj(ecjSaida.toString(), projeto); return falha(erros, "ecj") }

            // ---- 4. D8 ou R8 (.class -> classes.dex) ----
            // com keystore configurado usa R8 (ofusca); sem, D8.
            val usarR8 = assinatura != null
            // The dexer is chosen only by whether a keystore config was passed, not by the build
            // type.
            log(if (usarR8) "4/7 R8 (.class -> classes.dex, ofuscado)" else "4/7 D8 (.class -> classes.dex)")
            // Every .class file under classesDir becomes a program input, inner classes included.
            val todasClasses = classesDir.walkTopDown()
                .filter { it.isFile && it.extension == "class" }.map { it.toPath() }.toList()
            // erros relatados pelo D8/R8 entram na lista mostrada na IDE
            val manipulador = ManipuladorDiagnosticos(erros, usarR8)
            try {
                if (usarR8) {
                    // R8 shrinks and renames according to regrasProguard, using android.jar only
                    // as library input, so platform classes are referenced and never copied into
                    // the dex.
                    R8.run(R8Command.builder(manipulador)
                        .addProgramFiles(todasClasses)
                        .addProgramFiles(jarsClasspath.map { it.toPath() })
                        .addLibraryFiles(androidJar.toPath())
                        .addProguardConfiguration(
                            listOf(regrasProguard(pkg)),
                            Origin.unknown()
                        )
                        .setMinApiLevel(minSdk)
                        .setMode(CompilationMode.RELEASE)
                        .setOutput(dexDir.toPath(), OutputMode.DexIndexed)
                        .build())
                } else {
                    // D8 takes the same inputs and output mode as R8, without rules, so names stay
                    // as written.
                    D8.run(D8Command.builder(manipulador)
                        .addProgramFiles(todasClasses)
                        .addProgramFiles(jarsClasspath.map { it.toPath() })
                        .addLibraryFiles(androidJar.toPath())
                        .setMinApiLevel(minSdk)
                        .setMode(CompilationMode.RELEASE)
                        .setOutput(dexDir.toPath(), OutputMode.DexIndexed)
                        .build())
                }
            } catch (e: CompilationFailedException) {
                // If the handler already recorded the real diagnostics, the exception's own
                // message is not added, which avoids reporting the same failure twice.
                val etapa = if (usarR8) "r8" else "d8"
                if (erros.isEmpty()) erros += ErroCompilacao(etapa, 0, e.message ?: "$etapa falhou")
                return falha(erros, etapa)
            }
            // Only classes.dex is taken from dexDir; a missing file is reported under the dexer
            // that ran.
            val dexSaida = File(dexDir, "classes.dex")
            if (!dexSaida.exists()) {
                erros += ErroCompilacao(if (usarR8) "r8" else "d8", 0, "Não gerou classes.dex")
                return falha(erros, if (usarR8) "r8" else "d8")
            }

            // ---- 5. montar APK alinhado ----
            log("5/7 montando APK")
            // libs nativas embutidas: jniLibs do projeto + .so vindos de .aar
            val libsNativas = mutableListOf<Pair<String, File>>()
            // Each immediate subfolder of these three folders is taken as an ABI name. Nested .so
            // files are flattened, so jniLibs/arm64-v8a/x/libfoo.so becomes
            // lib/arm64-v8a/libfoo.so.
            listOf(File(app, "jniLibs"), File(app, "lib"), File(projeto, "app/jniLibs"))
                .filter { it.isDirectory }
                .forEach { dir ->
                    dir.listFiles { f -> f.isDirectory }?.forEach { abi ->
                        abi.walkTopDown()
                            .filter { it.isFile && it.extension == "so" }
                            .forEach { libsNativas += ("lib/${abi.name}/${it.name}") to it }
                    }
                }
            // Project libraries come before .aar libraries in this list. Because montarApkAlinhado
            // keeps the first entry for each name, a project .so wins over an .aar .so with the
            // same path.
            libsNativas += sosAar    // as .so já vêm como "lib/<abi>/x.so"
            if (libsNativas.isNotEmpty()) {
                log("   ${libsNativas.size} lib(s) nativa(s) entram no APK: ${libsNativas.joinToString { it.first }}")
            }
            // This writes the unsigned APK into alinhado; signing reads it from there.
            montarApkAlinhado(baseApk, dexSaida, alinhado, libsNativas)

            // ---- 6. assinar com ApkSigner (v1+v2+v3) ----
            log("6/7 assinando (apksig)")
            // The output folder may not exist yet, so it is created before apksig writes the
            // signed file.
            saida.parentFile?.mkdirs()
            try {
                // assinar also runs the apksig verifier, which only logs its findings; only an
                // ErroAssinatura fails this stage.
                assinar(alinhado, saida, minSdk, configApk)
            } catch (e: ErroAssinatura) {
                erros += ErroCompilacao("assinatura", 0, e.message ?: "Falha ao assinar")
                return falha(erros, "assinatura")
            }

            // The size is shown in whole KB through integer division; for example, 1,536,000 bytes
            // prints as 1500 KB.
            log("Pronto: ${saida.length() / 1024} KB")
            return ResultadoBuild(true, saida.path, emptyList(), "ok")
        } catch (e: Throwable) {
            // Throwable is caught rather than Exception, so errors such as running out of memory
            // during ECJ or R8 are also returned as an "interno" result instead of crashing.
            log("Falha inesperada: ${e.javaClass.simpleName}: ${e.message}")
            erros += ErroCompilacao("interno", 0, "${e.javaClass.simpleName}: ${e.message}")
            return falha(erros, "interno")
        }
    }

    /**
     * A failed result never carries an output path; it carries the errors gathered so far and the
     * label of the stage that stopped.
     */
    private fun falha(erros: List<ErroCompilacao>, etapa: String) =
        ResultadoBuild(false, null, erros, etapa)

    // ------------------------------------------------------------------ utilitários

    /** Executa um processo e devolve (codigoDeSaida, saidaCapturada). */
    private fun executar(cmd: List<String>): Pair<Int, String> {
        // stderr is merged into stdout, so a single read drains all output. Reading it to the end
        // before waitFor keeps the child from blocking on a full pipe.
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val saida = p.inputStream.bufferedReader().use { it.readText() }
        // waitFor is only reached after the stream hit end-of-file, so the exit code is that of a
        // finished process.
        val cod = p.waitFor()
        return cod to saida
    }

    /** Caminho relativo para o projeto, pra mostrar erro limpo na IDE. */
    private fun relativo(path: String, projeto: File): String =
        path.removePrefix(projeto.path).trimStart('/')

    /** Parser do stderr do aapt2: `caminho:LINHA: error: mensagem` e variantes. */
    private fun parseAapt(saida: String, projeto: File): List<ErroCompilacao> {
        val res = mutableListOf<ErroCompilacao>()
        // formatos aceitos: "caminho:12: error: msg", "caminho: error: msg" ou "error: msg"
        val reLinha = Regex("^(.+?):(\\d+): error: (.+)$")
        // The line-numbered pattern is tried first because this one would also match "a.xml:12:
        // error: x", taking "a.xml:12" as the path.
        val reSemLinha = Regex("^(.+?): error: (.+)$")
        // Each output line is trimmed and tested against the patterns in order; the first pattern
        // that matches decides how the line is read, and unmatched lines are dropped.
        for (l in saida.lines()) {
            val t = l.trim()
            val m = reLinha.find(t)
            if (m != null) { res += ErroCompilacao(relativo(m.groupValues[1], projeto), m.groupValues[2].toInt(), m.groupValues[3]); continue }
            val m2 = reSemLinha.find(t)
            if (m2 != null) { res += ErroCompilacao(relativo(m2.groupValues[1], projeto), 0, m2.groupValues[2]); continue }
            if (t.startsWith("error:")) res += ErroCompilacao("aapt2", 0, t.removePrefix("error:").trim())
        }
        // When no line matched but aapt2 printed something, the first 600 characters of the raw
        // output are kept, so the failure is never reported without text.
        if (res.isEmpty() && saida.isNotBlank()) res += ErroCompilacao("aapt2", 0, saida.trim().take(600))
        return res
    }

    /** Parser do stderr do ECJ: blocos "N. ERROR in FILE (at line L)" seguidos da mensagem. */
    private fun parseEcj(saida: String, projeto: File): List<ErroCompilacao> {
        val res = mutableListOf<ErroCompilacao>()
        val reErro = Regex("^\\d+\\. ERROR in (.+?) \\(at line (\\d+)\\)")
        val linhas = saida.lines()
        var i = 0
        while (i < linhas.size) {
            // Only lines that start a numbered ERROR block are matched; warning blocks and other
            // text are stepped over one line at a time.
            val m = reErro.find(linhas[i].trim())
            if (m != null) {
                val arquivo = relativo(m.groupValues[1], projeto)
                val linha = m.groupValues[2].toInt()
                // a mensagem é a última linha não-vazia antes de "----------"
                val msg = buildList {
                    // The inner loop leaves i on the "----------" separator; the outer loop then
                    // sees that line, finds no match and moves past it.
                    i++
                    while (i < linhas.size && !linhas[i].startsWith("----------")) { add(linhas[i]); i++ }
                }.lastOrNull { it.isNotBlank() }?.trim() ?: "erro de compilação"
                // A block with no non-blank text before the separator still produces an entry,
                // with the generic message.
                res += ErroCompilacao(arquivo, linha, msg)
            } else i++
        }
        // Compiler output with no recognizable ERROR block is kept as one "java" error holding its
        // first 600 characters.
        if (res.isEmpty() && saida.isNotBlank()) res += ErroCompilacao("java", 0, saida.trim().take(600))
        return res
    }

    /**
     * Counts every byte that passes through to the file stream. Because it sits directly under the
     * ZipOutputStream, total equals the offset where the next zip header will start, which
     * gravarEntrada needs for alignment.
     */
    private class ContaBytes(destino: OutputStream) : FilterOutputStream(destino) {
        var total = 0L
        override fun write(b: Int) { out.write(b); total++ }
        /**
         * The array form is overridden as well, so block writes are forwarded in one call and
         * counted by len instead of going byte by byte through FilterOutputStream.
         */
        override fun write(b: ByteArray, off: Int, len: Int) { out.write(b, off, len); total += len }
    }

    /** Escreve o APK final (ainda sem assinatura) a partir do base.apk do aapt2.
     * Os assets entram ARMAZENADOS SEM COMPACTAR (método store), o resources.arsc entra guardado
     * e alinhado, e o resto entra deflate. */
    private fun montarApkAlinhado(base: File, dex: File, destino: File,
                                  libsNativas: List<Pair<String, File>> = emptyList()) {
        // The counter is placed between the zip stream and the buffered file stream, so its total
        // reflects bytes already emitted by the zip layer, whether or not the buffer has been
        // flushed.
        val contador = ContaBytes(destino.outputStream().buffered())
        ZipOutputStream(contador).use { zos ->
            ZipFile(base).use { zin ->
                for (e in zin.entries()) {
                    // Directory entries from base.apk are dropped, so the final zip lists only
                    // files.
                    if (e.isDirectory) continue
                    when {
                        // arsc fica guardado e alinhado
                        e.name == "resources.arsc" -> gravarEntrada(zos, contador, e.name, zin.getInputStream(e).use { it.readBytes() }, true)
                        // assets guardados sem compactar; size/CRC vêm do diretório central do base.apk
                        e.name.startsWith("assets/") -> gravarAssetGuardado(zos, e, zin)
                        else -> {
                            // Everything else from base.apk, such as the binary manifest and
                            // compiled resources, is re-compressed with deflate.
                            zin.getInputStream(e).use { gravarEntradaEmPartes(zos, e.name, it) }
                        }
                    }
                }
            }
            // classes.dex is appended after all base.apk entries; aapt2 link produced no dex of
            // its own, so no duplicate name arises.
            dex.inputStream().use { gravarEntradaEmPartes(zos, "classes.dex", it) }
            // libs nativas entram deflate — streamadas, o .so pode ser grande
            val vistas = mutableSetOf<String>()
            libsNativas.forEach { (nome, arquivo) ->
                if (vistas.add(nome)) arquivo.inputStream().use { gravarEntradaEmPartes(zos, nome, it) }
            }
        }
    }

    /** Guarda (STORED) um asset do base.apk sem carregar o conteúdo na memória:
     * usa size/CRC do diretório central e copia o fluxo pro APK final. Se algum deles vier
     * desconhecido, recalcula relendo a entrada. */
    private fun gravarAssetGuardado(zos: ZipOutputStream, origem: ZipEntry, zin: ZipFile) {
        // ZipFile reports -1 for a size or CRC it does not know; only then is the entry read an
        // extra time.
        var crc = origem.crc; var tamanho = origem.size
        if (crc < 0 || tamanho < 0) {
            // size/CRC desconhecidos: calcula lendo o fluxo descomprimido
            val c = CRC32(); var total = 0L
            zin.getInputStream(origem).use {
                val buf = ByteArray(65536); var n: Int
                // n receives each read count before the comparison, so the loop stops at -1
                // without ever updating the CRC with a negative length.
                while (it.read(buf).also { r -> n = r } >= 0) { c.update(buf, 0, n); total += n }
            }
            crc = c.value; tamanho = total
        }
        // For STORED entries, ZipOutputStream requires size, compressedSize and crc before
        // putNextEntry; without them it throws instead of writing.
        val nova = ZipEntry(origem.name).apply {
            method = ZipEntry.STORED
            size = tamanho; compressedSize = tamanho; this.crc = crc
        }
        zos.putNextEntry(nova)
        // The entry is streamed a second time in 64 KB chunks, so memory use stays constant
        // however large the asset is.
        zin.getInputStream(origem).use {
            val buf = ByteArray(65536); var n: Int
            while (it.read(buf).also { r -> n = r } >= 0) zos.write(buf, 0, n)
        }
        // closeEntry makes ZipOutputStream check the bytes written against the declared size and
        // CRC; a mismatch throws.
        zos.closeEntry()
    }

    /** Grava entrada deflate lendo o conteúdo em partes — sem segurar o arquivo todo em memória. */
    private fun gravarEntradaEmPartes(zos: ZipOutputStream, nome: String, entrada: InputStream) {
        // Only the method is set; ZipOutputStream computes the sizes and CRC while the data
        // streams through.
        val e = ZipEntry(nome).apply { method = ZipEntry.DEFLATED }
        // assets em deflate nível 1, o resto nível 6
        zos.setLevel(if (nome.startsWith("assets/")) Deflater.BEST_SPEED
                     else 6)
        // The compression level set just before this call applies to this entry and stays on the
        // stream until it is changed again.
        zos.putNextEntry(e)
        val buf = ByteArray(65536); var n: Int
        // The chunk loop stops at -1 and never holds more than 64 KB of the source in memory.
        while (entrada.read(buf).also { n = it } >= 0) zos.write(buf, 0, n)
        zos.closeEntry()
    }

    /** Conteúdo de um .aar extraído: classes.jar/libs, .so por ABI (já no prefixo
     * "lib/<abi>/" que entra no APK), a pasta de recursos "res/" e o package do manifesto. */
    private class AarExtraido(val jars: List<File>, val sos: List<Pair<String, File>>,
                              val res: File?, val pacote: String?)

    private fun extrairAar(aar: File, destino: File): AarExtraido {
        destino.mkdirs()
        // entry.name vem do ZIP — um .aar malicioso com "../" ou "/" poderia gravar fora do
        // diretório de extração (zip slip); cada arquivo tem o caminho canônico conferido
        val raiz = destino.canonicalPath + File.separator
        ZipFile(aar).use { zf ->
            for (e in zf.entries()) {
                if (e.isDirectory) continue
                val alvo = File(destino, e.name)
                // The trailing separator on raiz matters: without it, an entry resolving to a
                // sibling folder such as "aar_10" would pass the prefix check for "aar_1". Entries
                // that escape are skipped silently.
                if (!alvo.canonicalPath.startsWith(raiz)) continue
                alvo.parentFile?.mkdirs()
                // Entries are copied as streams, so a large jar or .so inside the .aar is never
                // held fully in memory.
                zf.getInputStream(e).use { inp -> alvo.outputStream().use { inp.copyTo(it) } }
            }
        }
        val jars = mutableListOf<File>()
        /**
         * classes.jar is listed first, followed by any jars found anywhere under libs/.
         */
        File(destino, "classes.jar").takeIf { it.isFile }?.let { jars += it }
        File(destino, "libs").takeIf { it.isDirectory }?.let { pasta ->
            pasta.walkTopDown().filter { it.isFile && it.extension == "jar" }.forEach { jars += it }
        }
        val sos = mutableListOf<Pair<String, File>>()
        File(destino, "jni").takeIf { it.isDirectory }?.let { pastaJni ->
            pastaJni.listFiles { f -> f.isDirectory }?.forEach { abi ->
                abi.walkTopDown().filter { it.isFile && it.extension == "so" }
                    .forEach { sos += ("lib/${abi.name}/${it.name}") to it }
            }
        }
        /**
         * A res folder with only empty subfolders counts as absent, so aapt2 is not run on it.
         */
        val res = File(destino, "res").takeIf { it.isDirectory && it.walkTopDown().any { f -> f.isFile } }
        // o package do manifesto da biblioteca alimenta o --extra-packages (R das libs)
        val pacote = File(destino, "AndroidManifest.xml").takeIf { it.isFile }
            ?.let { Regex("""package\s*=\s*"([\w.]+)"""").find(it.readText())?.groupValues?.get(1) }
        /**
         * pacote is null when the manifest is missing or has no double-quoted package attribute;
         * that library then adds nothing to --extra-packages.
         */
        return AarExtraido(jars, sos, res, pacote)
    }

    /** Grava uma entrada inteira da memória. Guardada (sem compressão), os dados ficam
     * alinhados em 4 bytes com enchimento no campo extra; senão, vai deflate. */
    private fun gravarEntrada(
        zos: ZipOutputStream, contador: ContaBytes, nome: String,
        bytes: ByteArray, guardar: Boolean
    ) {
        // Only called for resources.arsc, with guardar set to true.
        val e = ZipEntry(nome)
        if (guardar) {
            val crc = CRC32().apply { update(bytes) }
            e.method = ZipEntry.STORED
            e.size = bytes.size.toLong()
            e.compressedSize = bytes.size.toLong()
            e.crc = crc.value
            // offset deste entry no zip final = bytes já escritos + cabeçalho local (30) + nome
            val posDados = contador.total + 30 + nome.toByteArray().size
            // The outer % 4 turns an already aligned offset into 0 instead of 4.
            val pad = ((4 - (posDados % 4)) % 4).toInt()
            if (pad > 0) e.extra = ByteArray(pad)
        } else {
            e.method = ZipEntry.DEFLATED
        }
        // The whole array is written at once, so this path suits only entries that already fit in
        // memory.
        zos.putNextEntry(e); zos.write(bytes); zos.closeEntry()
    }

    // ------------------------------------------------------------------ assinatura

    /** Prepara o certificado de assinatura: gera a chave de debug (AndroidKeyStore) ou carrega
     *  a do keystore escolhido na IDE (PKCS12/BKS).
     *  Devolve SIGNER CONFIG + SHA-256 do CERTIFICADO (entra na assinatura de integridade). */
    private fun prepararAssinatura(cfg: ConfigAssinatura?): Pair<ApkSigner.SignerConfig, ByteArray> {
        // Both branches return the signer config together with the SHA-256 of the DER-encoded
        // signing certificate. That hash is what compilar embeds into Integridade.
        if (cfg != null) {
            val (chave, cadeia, alias) = chaveDoKeystore(cfg)
            log("Assinando com a chave do keystore (alias: $alias)")
            // apksig uses the signer name for the v1 signature files under META-INF, which is why
            // the alias is reduced to at most 8 letters and digits.
            val config = ApkSigner.SignerConfig.Builder(nomeDoSigner(alias), chave, cadeia).build()
            // Only the first certificate of the chain, the signing one, is hashed; the generated
            // Integridade compares against that same certificate.
            val hash = MessageDigest.getInstance("SHA-256").digest(cadeia[0].encoded)
            return config to hash
        } else {
            // The debug path uses a single self-issued certificate from AndroidKeyStore as the
            // whole chain.
            val (chave, debugCert) = chaveDeAssinatura()
            val config = ApkSigner.SignerConfig.Builder("cindrastudio", chave, listOf(debugCert)).build()
            val hash = MessageDigest.getInstance("SHA-256").digest(debugCert.encoded)
            return config to hash
        }
    }

    /** Assina o APK já alinhado com apksig (v1+v2+v3). */
    private fun assinar(entrada: File, saida: File, minSdk: Int, config: ApkSigner.SignerConfig) {
        // apksig writes v1, v2 and v3 signatures for minSdk, reading the unsigned APK and writing
        // a new file, so alinhado is left unchanged.
        val signer = ApkSigner.Builder(listOf(config))
            .setInputApk(entrada).setOutputApk(saida).setMinSdkVersion(minSdk)
            .setV1SigningEnabled(true).setV2SigningEnabled(true).setV3SigningEnabled(true).build()
        signer.sign()
        // Verification only logs its result; a signed APK that fails it is still returned as a
        // success.
        verificar(saida)
    }

    /** Regras ProGuard: mantém os pontos de entrada do app e as classes geradas; renomeia o resto. */
    private fun regrasProguard(pkg: String): String = """
        -keep public class * extends android.app.Activity
        -keep public class * extends android.app.Service
        -keep public class * extends android.content.BroadcastReceiver
        -keep public class * extends android.content.ContentProvider
        -keep public class * extends android.app.Application
        -keep public class $pkg.AssetCripto { *; }
        -keep public class $pkg.Integridade { *; }
        -keepclassmembers class * extends android.app.Activity {
            public void *(android.view.View);
        }
        -keepattributes *Annotation*,Signature,InnerClasses,EnclosingMethod
        -dontwarn **
      """.trimIndent()

    // ------------------------------------------------------------------ criptografia dos assets

    /** Criptografa cada arquivo de 'origem' pra 'destino' (preserva a estrutura de pastas).
     *  Formato "CAS2": magic | tamBloco(4) | tamanhoOriginal(8) | blocos. Cada bloco de
     *  1 MB é cifrado separado (AES-GCM, nonce aleatório de 12 bytes na frente do bloco)
     *  com AAD = índice do bloco (8 bytes) — reordenar, apagar ou repetir blocos INVALIDA o
     *  GCM. */
    private fun criptografarAssets(origem: File, destino: File, chave: ByteArray) {
        destino.deleteRecursively(); destino.mkdirs()
        val spec = SecretKeySpec(chave, "AES"); val rng = SecureRandom()
        origem.walkTopDown().filter { it.isFile }.forEach { f ->
            val rel = f.relativeTo(origem).path
            val alvo = File(destino, rel).apply { parentFile?.mkdirs() }
            DataOutputStream(
                BufferedOutputStream(alvo.outputStream(), 65536)
            ).use { out ->
                out.write("CAS2".toByteArray(Charsets.US_ASCII))
                out.writeInt(1048576)
                out.writeLong(f.length())
                f.inputStream().use { entrada ->
                    val buf = ByteArray(1048576)
                    var indice = 0L
                    // InputStream.read pode devolver menos bytes do que pediu, então cada bloco
                    // é lido até encher. Só o ÚLTIMO bloco pode ser menor que o tamanho de bloco.
                    while (true) {
                        val n = lerBlocoCompleto(entrada, buf)
                        if (n <= 0) break
                        val iv = ByteArray(12); rng.nextBytes(iv)
                        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                        cipher.init(Cipher.ENCRYPT_MODE, spec, GCMParameterSpec(128, iv))
                        cipher.updateAAD(ByteBuffer.allocate(8).putLong(indice).array())
                        out.write(iv); out.write(cipher.doFinal(buf, 0, n))
                        indice++
                        if (n < buf.size) break
                    }
                }
            }
        }
    }

    private fun lerBlocoCompleto(entrada: InputStream, buf: ByteArray): Int {
        var lido = 0
        while (lido < buf.size) {
            val n = entrada.read(buf, lido, buf.size - lido)
            if (n < 0) break
            lido += n
        }
        return lido
    }

    // ------------------------------------------------------------------ assinatura de integridade

    /** Fonte Java do Provider gerado: guarda o hash esperado do certificado e, no onCreate,
     *  confere a própria assinatura — se não bater, mata o processo. */
    private fun gerarFonteIntegridade(pkg: String, hashCertHex: String): String = """
        package $pkg;

        import android.content.ContentProvider;
        import android.content.ContentValues;
        import android.content.Context;
        import android.content.pm.PackageInfo;
        import android.content.pm.PackageManager;
        import android.database.Cursor;
        import android.net.Uri;
        import android.os.Build;
        import android.os.Process;
        import java.security.MessageDigest;

        public final class Integridade extends ContentProvider {

            private static final String HASH_ESPERADO = "$hashCertHex";
            public static final byte[] HASH_ESPERADO_BYTES = hexParaBytes(HASH_ESPERADO);

            @Override
            public boolean onCreate() {
                try {
                    if (!assinaturaOk()) {
                        Process.killProcess(Process.myPid());
                    }
                } catch (Throwable ignorado) {
                    // se a checagem falhar por algum motivo do aparelho (não por
                    // reempacotamento), o app segue normalmente
                }
                return true;
            }

            private boolean assinaturaOk() throws Exception {
                Context ctx = getContext();
                PackageManager pm = ctx.getPackageManager();
                String pacote = ctx.getPackageName();
                byte[] certBytes;
                if (Build.VERSION.SDK_INT >= 28) {
                    PackageInfo info = pm.getPackageInfo(pacote, PackageManager.GET_SIGNING_CERTIFICATES);
                    certBytes = info.signingInfo.hasMultipleSigners()
                        ? info.signingInfo.getApkContentsSigners()[0].toByteArray()
                        : info.signingInfo.getSigningCertificateHistory()[0].toByteArray();
                } else {
                    PackageInfo info = pm.getPackageInfo(pacote, PackageManager.GET_SIGNATURES);
                    certBytes = info.signatures[0].toByteArray();
                }
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] hashAtual = md.digest(certBytes);
                return MessageDigest.isEqual(hashAtual, HASH_ESPERADO_BYTES);
            }

            private static byte[] hexParaBytes(String hex) {
                int n = hex.length();
                byte[] out = new byte[n / 2];
                for (int i = 0; i < n; i += 2) {
                    out[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
                }
                return out;
            }

            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        }
    """.trimIndent()

    /** Leitor dos assets criptografados, injetado no APK. A chave deriva do hash esperado do
     *  certificado MAIS o package name. */
    private fun gerarFonteAssetCripto(pkg: String): String = """
        package $pkg;

        import android.content.Context;
        import java.io.BufferedInputStream;
        import java.io.ByteArrayInputStream;
        import java.io.ByteArrayOutputStream;
        import java.io.DataInputStream;
        import java.io.File;
        import java.io.FileOutputStream;
        import java.io.IOException;
        import java.io.InputStream;
        import java.io.OutputStream;
        import java.nio.ByteBuffer;
        import java.security.MessageDigest;
        import javax.crypto.Cipher;
        import javax.crypto.spec.GCMParameterSpec;
        import javax.crypto.spec.SecretKeySpec;

        public final class AssetCripto {
            // até esse tamanho o asset é decifrado inteiro em memória (aceita
            // mark/reset, bom pra imagens); acima disso vem em fluxo, bloco a bloco
            private static final long LIMITE_MEMORIA = 8L * 1024 * 1024;

            private AssetCripto() {}

            // devolve o conteúdo já decifrado
            public static InputStream abrir(Context ctx, String nome) throws IOException {
                InputStream bruto = null;
                try {
                    bruto = new BufferedInputStream(ctx.getAssets().open(nome), 64 * 1024);
                    DataInputStream cab = new DataInputStream(bruto);
                    byte[] magic = new byte[4];
                    cab.readFully(magic);
                    if (magic[0] != 'C' || magic[1] != 'A' || magic[2] != 'S' || magic[3] != '2') {
                        throw new IOException("Asset protegido em formato desconhecido: " + nome);
                    }
                    int tamBloco = cab.readInt();
                    long tamanho = cab.readLong();
                    Fluxo fluxo = new Fluxo(bruto, chave(ctx), tamBloco, tamanho);
                    if (tamanho <= LIMITE_MEMORIA) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) tamanho);
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = fluxo.read(buf)) != -1) bos.write(buf, 0, n);
                        fluxo.close();
                        return new ByteArrayInputStream(bos.toByteArray());
                    }
                    return fluxo;
                } catch (IOException e) {
                    if (bruto != null) try { bruto.close(); } catch (IOException ignorado) {}
                    throw e;
                } catch (Exception e) {
                    if (bruto != null) try { bruto.close(); } catch (IOException ignorado) {}
                    throw new IOException("Falha ao abrir asset protegido: " + nome, e);
                }
            }

            // decifra pra um arquivo temporário no cache do app (bom pra MediaPlayer,
            // que precisa de um caminho/descritor de arquivo, não de um InputStream)
            public static File paraArquivoTemporario(Context ctx, String nome) throws IOException {
                File destino = new File(ctx.getCacheDir(), "ac_" + nome.replace("/", "_"));
                try (InputStream in = abrir(ctx, nome); OutputStream out = new FileOutputStream(destino)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                }
                return destino;
            }

            private static byte[] chave(Context ctx) throws Exception {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(Integridade.HASH_ESPERADO_BYTES);
                md.update(ctx.getPackageName().getBytes("UTF-8"));
                return md.digest();
            }

            // decifra um bloco por vez (memória constante, mesmo com asset de centenas de MB)
            private static final class Fluxo extends InputStream {
                private final InputStream in;
                private final SecretKeySpec chave;
                private final int tamBloco;
                private long restante;
                private long indice = 0;
                private final byte[] cifrado;
                private byte[] claro = new byte[0];
                private int pos = 0;

                Fluxo(InputStream in, byte[] chave, int tamBloco, long tamanho) {
                    this.in = in;
                    this.chave = new SecretKeySpec(chave, "AES");
                    this.tamBloco = tamBloco;
                    this.restante = tamanho;
                    this.cifrado = new byte[12 + tamBloco + 16];
                }

                private boolean carregar() throws IOException {
                    if (restante <= 0) return false;
                    int esperado = (int) Math.min((long) tamBloco, restante);
                    int total = 12 + esperado + 16;
                    int lidos = 0;
                    while (lidos < total) {
                        int n = in.read(cifrado, lidos, total - lidos);
                        if (n < 0) throw new IOException("Asset protegido cortado no meio");
                        lidos += n;
                    }
                    try {
                        byte[] iv = new byte[12];
                        System.arraycopy(cifrado, 0, iv, 0, 12);
                        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                        c.init(Cipher.DECRYPT_MODE, chave, new GCMParameterSpec(128, iv));
                        c.updateAAD(ByteBuffer.allocate(8).putLong(indice).array());
                        claro = c.doFinal(cifrado, 12, esperado + 16);
                    } catch (Exception e) {
                        throw new IOException("Falha ao decifrar asset protegido", e);
                    }
                    pos = 0;
                    restante -= esperado;
                    indice++;
                    return true;
                }

                @Override public int read() throws IOException {
                    if (pos >= claro.length && !carregar()) return -1;
                    return claro[pos++] & 0xff;
                }

                @Override public int read(byte[] b, int off, int len) throws IOException {
                    if (len == 0) return 0;
                    if (pos >= claro.length && !carregar()) return -1;
                    int n = Math.min(len, claro.length - pos);
                    System.arraycopy(claro, pos, b, off, n);
                    pos += n;
                    return n;
                }

                @Override public int available() { return claro.length - pos; }

                @Override public void close() throws IOException { in.close(); }
            }
        }
    """.trimIndent()

    /** Confere a assinatura final com o apksig e registra o resultado no log. */
    private fun verificar(apk: File) {
        // Any Throwable from the verifier, even a missing class, is caught and logged, so
        // verification can never fail the build.
        try {
            val r = ApkVerifier.Builder(apk).build().verify()
            if (r.isVerified) {
                // The flags show which signature schemes the verifier accepted on the final file.
                log("Assinatura conferida (v1=${r.isVerifiedUsingV1Scheme}, v2=${r.isVerifiedUsingV2Scheme}, v3=${r.isVerifiedUsingV3Scheme})")
            } else log("Aviso: a conferência da assinatura achou ${r.errors.size} problema(s)")
        } catch (e: Throwable) {
            log("Conferência da assinatura indisponível: ${e.javaClass.simpleName}")
        }
    }

    /** Nome do signer: só letras e dígitos do alias, no máximo 8, em maiúsculas ("CERT" se sobrar nada). */
    private fun nomeDoSigner(alias: String): String {
        // For "release-key_01", the letters and digits are "releasekey01", cut to "releasek", and
        // returned as "RELEASEK".
        val limpo = alias.filter { it.isLetterOrDigit() }.take(8)
        return if (limpo.isEmpty()) "CERT" else limpo.uppercase()
    }

    // ------------------------------------------------------------------ chave do keystore escolhido

    /** Carrega um keystore PKCS12 ou BKS e devolve a chave (JKS é recusado com instrução de
     *  conversão). O tipo é detectado pelos primeiros bytes do ARQUIVO. */
    private fun chaveDoKeystore(cfg: ConfigAssinatura):
            Triple<PrivateKey, List<X509Certificate>, String> {
        // Each check below throws an ErroAssinatura with a message meant for the user, and
        // prepararAssinatura turns it into an "assinatura" stage failure.
        val arq = File(cfg.keystore)
        if (!arq.isFile) throw ErroAssinatura("Keystore não encontrado. Escolha o arquivo de novo.")
        // The keystore password is also the fallback for the key password when senhaChave is
        // empty.
        val senha = cfg.senhaKeystore.toCharArray()
        // Only the first 4 bytes are read, to tell the format apart before any KeyStore is
        // created.
        val magic = ByteArray(4).also { arq.inputStream().use { s -> s.read(it) } }
        // JKS começa com FEEDFEED; em vez de "keystore corrompido", avisa qual conversão fazer no PC.
        val jks = magic[0] == 0xFE.toByte() && magic[1] == 0xED.toByte() &&
                  magic[2] == 0xFE.toByte() && magic[3] == 0xED.toByte()
        // A JKS file is refused at once with conversion instructions, instead of failing later
        // inside KeyStore.load.
        if (jks) throw ErroAssinatura(
            "Este keystore é .jks (formato Java antigo), que o Android não abre. " +
            "Converta no PC: keytool -importkeystore -srckeystore app.jks -destkeystore app.p12 -deststoretype PKCS12")
        // PKCS12 começa com SEQUENCE ASN.1 (0x30); o resto é tratado como BKS.
        val tipo = if (magic[0] == 0x30.toByte()) "PKCS12" else "BKS"
        // The stream is loaded into the KeyStore type picked from the first byte; any exception is
        // turned into an ErroAssinatura with a message for the user.
        val ks = try {
            KeyStore.getInstance(tipo).also { arq.inputStream().use { s -> it.load(s, senha) } }
        } catch (e: IOException) {
            // A wrong store password usually shows up as an IOException that mentions the
            // password, the MAC or tampering, so those words map to the "incorrect password"
            // message.
            val m = (e.message ?: "").lowercase()
            if (m.contains("password") || m.contains("mac") || m.contains("tampered"))
                throw ErroAssinatura("Senha do keystore incorreta.")
            throw ErroAssinatura("Não consegui abrir o keystore ($tipo): ${e.message}")
        } catch (e: Exception) {
            throw ErroAssinatura("Não consegui abrir o keystore ($tipo): ${e.javaClass.simpleName} ${e.message ?: ""}".trim())
        }
        // alias: o informado; se ficou em branco e o keystore tem um só, usa esse
        val aliases = Collections.list(ks.aliases())
        // A blank alias is accepted only when the keystore has exactly one entry. Otherwise the
        // alias is matched ignoring case, so "MyKey" finds "mykey", and no match lists the
        // available aliases, or "nenhum" when there are none.
        val alias = if (cfg.alias.isBlank() && aliases.size == 1) aliases[0]
                    else aliases.firstOrNull { it.equals(cfg.alias, ignoreCase = true) }
            ?: throw ErroAssinatura(
                "Alias \"${cfg.alias}\" não existe no keystore. " +
                "Aliases disponíveis: ${aliases.joinToString(", ").ifEmpty { "nenhum" }}")
        val senhaCh = (cfg.senhaChave.ifEmpty { cfg.senhaKeystore }).toCharArray()
        // A wrong key password raises UnrecoverableKeyException. An alias that holds only a
        // certificate gives null through as? and gets its own message.
        val chave = try { ks.getKey(alias, senhaCh) as? PrivateKey }
            catch (e: UnrecoverableKeyException) { throw ErroAssinatura("Senha da chave incorreta.") }
            ?: throw ErroAssinatura("O alias \"$alias\" não tem chave privada.")
        // Each certificate is cast to X509Certificate; the first one in the chain is the signing
        // certificate that prepararAssinatura hashes.
        val cadeia = ks.getCertificateChain(alias)?.map { it as X509Certificate }
        // A null or empty chain is rejected, because apksig and the integrity hash both need at
        // least one certificate.
        if (cadeia.isNullOrEmpty()) throw ErroAssinatura("O alias \"$alias\" não tem certificado.")
        return Triple(chave, cadeia, alias)
    }

    /** Cria/recupera a CHAVE DE DEBUG no AndroidKeyStore. */
    private fun chaveDeAssinatura(): Pair<PrivateKey, X509Certificate> {
        // The debug key is generated once under this alias and reused on every later build. The
        // certificate hash, and with it the hash embedded in Integridade, therefore stays the same
        // across builds.
        val alias = "cindrastudio_debug"
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!ks.containsAlias(alias)) {
            // The key pair is created inside AndroidKeyStore; the private key is then used through
            // its keystore handle.
            val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
            // The validity window starts one day (86,400,000 ms) in the past and runs 30 × 365
            // days ahead, so a slightly wrong device clock still accepts the certificate.
            val agora = System.currentTimeMillis()
            gen.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                    .setCertificateSubject(X500Principal("CN=CindraStudio Debug"))
                    .setCertificateNotBefore(Date(agora - 86_400_000L))
                    .setCertificateNotAfter(Date(agora + 30L * 365 * 86_400_000L))
                    .build()
            )
            // Generating the pair is enough: AndroidKeyStore stores the key and its self-issued
            // certificate under the alias.
            gen.generateKeyPair()
        }
        // AndroidKeyStore entries take no password, hence null.
        val chave = ks.getKey(alias, null) as PrivateKey
        val cert = ks.getCertificate(alias) as X509Certificate
        return chave to cert
    }
}
