package expo.modules.apkbuilder

import android.app.Application
import org.robolectric.RuntimeEnvironment
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CopyOnWriteArrayList

// The host side, as the JS screen's host joins a module: the app's context in, the events sent kept.
class Hospedeiro(modulo: Module) {
  val app: Application = RuntimeEnvironment.getApplication()
  val eventos = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
  private val definicao = modulo.apply { appContext = AppContext(app) { nome, corpo -> eventos += nome to corpo } }.definition()

  fun chamar(funcao: String, vararg args: Any?): Any? = definicao.call(funcao, *args)

  fun linhas(evento: String) = eventos.filter { it.first == evento }.map { it.second!!["linha"] as String }
}
