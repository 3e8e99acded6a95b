/*
 * Turns D8/R8 error callbacks into entries added to a list owned by the caller, labelled "r8" for
 * release runs and "d8" otherwise. Warnings and info are dropped, so the list holds only errors,
 * in the order they arrive.
 */
package expo.modules.apkbuilder

import com.android.tools.r8.Diagnostic
import com.android.tools.r8.DiagnosticsHandler

/**
 * Coleta os erros vindos do D8/R8 como [ErroCompilacao] (arquivo "r8" ou "d8", linha 0).
 * Avisos e informações são ignorados.
 */
internal class ManipuladorDiagnosticos(
  private val erros: MutableList<ErroCompilacao>,
  private val ehRelease: Boolean
) : DiagnosticsHandler {
  override fun error(diagnostico: Diagnostic) {
    erros.add(
      ErroCompilacao(
        arquivo = if (ehRelease) "r8" else "d8",
        linha = 0,
        mensagem = diagnostico.diagnosticMessage
      )
    )
  }

  override fun warning(diagnostico: Diagnostic) {}

  override fun info(diagnostico: Diagnostic) {}
}
