/*
 * Outcome of a build. paraMapa flattens it into string-keyed maps, with each error turned into its
 * own map inside a list.
 */
package expo.modules.apkbuilder

data class ResultadoBuild(
  val ok: Boolean,
  val apk: String?,
  val erros: List<ErroCompilacao>,
  val etapa: String
) {
  fun paraMapa(): Map<String, Any?> = mapOf(
    "ok" to ok,
    "apk" to apk,
    "etapa" to etapa,
    "erros" to erros.map {
      mapOf(
        "arquivo" to it.arquivo,
        "linha" to it.linha,
        "mensagem" to it.mensagem
      )
    }
  )
}
