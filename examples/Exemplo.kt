/*
 * The start, as it runs here: Android's part (Robolectric, this machine's stand-in for the phone)
 * launches MainActivity from the launcher intent; then this example does the JS screen's part and
 * no more: it makes both modules with the app's context through the Expo stand-in, calls a few of
 * their functions and prints what comes back and the events sent. Not a test.
 * Run: mvn -q test-compile exec:exec
 */
package exemplo

import com.caltelin.studio.MainActivity
import expo.modules.apkbuilder.AmbienteDeBuild
import expo.modules.apkbuilder.ApkBuilderModule
import expo.modules.apkbuilder.TerminalModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Exemplo {
  @Test fun tela() {
    val app = RuntimeEnvironment.getApplication()
    val lancador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, lancador).setup().get()
    println("Android iniciou ${activity.componentName.flattenToShortString()}")

    // The host side of a build: the app's bundled libaapt2.so is Debian's aapt2, in the native library folder it sets.
    AmbienteDeBuild.preparar(app, File(app.filesDir.parentFile, "lib").apply { mkdirs() })

    val aoEvento = { nome: String, corpo: Map<String, Any?>? -> println("    evento $nome: $corpo") }
    val apkBuilder = ApkBuilderModule().apply { appContext = AppContext(app, aoEvento) }.definition()
    val terminal = TerminalModule().apply { appContext = AppContext(app, aoEvento) }.definition()
    fun chamar(modulo: ModuleDefinitionData, funcao: String, vararg args: Any?) =
      println("${modulo.name}.$funcao(${args.joinToString()}) -> ${modulo.call(funcao, *args)}")

    chamar(apkBuilder, "ambiente")
    chamar(terminal, "info")
    val projeto = File(app.filesDir, "projetos/ola").path
    chamar(apkBuilder, "criarPasta", projeto)
    chamar(apkBuilder, "criarPastas", projeto, listOf("app/src/main/assets", "app/src/main/res/values"))
    chamar(terminal, "executar", "1", "echo 'olá' > app/src/main/assets/ola.txt; ls app/src/main", projeto, null)
    chamar(apkBuilder, "listarPasta", projeto)
  }
}

fun main() {
  val resultado = JUnitCore.runClasses(Exemplo::class.java)
  resultado.failures.forEach { println(it.trace) }
  exitProcess(if (resultado.wasSuccessful()) 0 else 1)
}
