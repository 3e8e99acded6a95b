/*
 * Checks that Opcoes.de fills in defaults for an empty map, a blank pasta or wrongly typed values,
 * and that it clamps or truncates numbers into range.
 */
package expo.modules.telagravador

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OpcoesTest {
  @Test fun padroesParaMapaVazioOuPastaEmBranco() {
    val padrao = Opcoes.de(emptyMap())
    assertEquals(listOf("", 3840, 30, 20), listOf(padrao.nome, padrao.alturaAlvo, padrao.fps, padrao.mbps))
    assertTrue(padrao.pasta.startsWith("/storage/emulated/0/"))
    assertEquals(padrao, Opcoes.de(mapOf("pasta" to "  ")))
  }

  @Test fun numerosLimitadosTruncadosOuPadraoSeMalTipados() {
    // The limits shown here: a height of 480.0 rises to 720, an fps of 120 drops to 60, and an
    // mbps of 1 rises to 2.
    assertEquals(Opcoes("/v", "a", 720, 60, 2), Opcoes.de(mapOf("pasta" to "/v", "nome" to "a", "alturaAlvo" to 480.0, "fps" to 120, "mbps" to 1)))
    assertEquals(Opcoes("/v", "", 3840, 29, 80), Opcoes.de(mapOf("pasta" to "/v", "alturaAlvo" to 5000, "fps" to 29.9, "mbps" to 500L)))
    // The string "1080" counts as a wrong type and is not parsed.
    assertEquals(Opcoes("/v", "", 3840, 30, 20), Opcoes.de(mapOf("pasta" to "/v", "nome" to 7, "alturaAlvo" to "1080", "fps" to null, "mbps" to true)))
  }
}
