/*
 * Builds a recording configuration from a loosely typed map, using defaults for missing or
 * mistyped entries and clamping numbers into fixed ranges.
 */
package expo.modules.telagravador

/**
 * Configuração interna de um fluxo de gravação, montada a partir de um mapa.
 * Tudo tem padrão seguro.
 */
data class Opcoes(
    val pasta: String,
    val nome: String,
    val alturaAlvo: Int,
    val fps: Int,
    val mbps: Int,
) {
    companion object {
        /**
         * Any Number type is accepted and truncated by toInt, so 29.9 gives 29.
         */
        private fun deNum(map: Map<String, Any?>, key: String, default: Int): Int =
            (map[key] as? Number)?.toInt() ?: default

        fun de(m: Map<String, Any?>): Opcoes {
            val pasta = (m["pasta"] as? String)?.takeIf { it.isNotBlank() }
                ?: "/storage/emulated/0/cindra-studio/videos"
            val nome = (m["nome"] as? String) ?: ""
            // Clamping happens after the default is applied, so a height of 480 becomes 720 and
            // 5000 becomes 3840.
            val alturaAlvo = deNum(m, "alturaAlvo", 3840).coerceIn(720, 3840)
            val fps = deNum(m, "fps", 30).coerceIn(10, 60)
            val mbps = deNum(m, "mbps", 20).coerceIn(2, 80)
            return Opcoes(pasta, nome, alturaAlvo, fps, mbps)
        }
    }
}
