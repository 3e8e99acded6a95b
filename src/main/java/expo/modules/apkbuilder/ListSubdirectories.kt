package expo.modules.apkbuilder

import java.io.File
import kotlin.jvm.functions.Function1

class ListSubdirectories : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
          val pastaPath = args[0] as String
          val root = File(pastaPath.removePrefix("file://"))

          val subdirs = mutableListOf<String>()

          // A missing or non-directory root returns an empty list. The root itself is skipped, so
          // for root /a containing /a/b/c the result is b and b/c.
          if (root.isDirectory) {
            // Percorre todos os subdiretórios recursivamente
            root.walkTopDown().toList().forEach { dir ->
              if (dir.isDirectory && dir != root) {
                // Obter o caminho relativo do diretório em relação ao diretório raiz
                val relPath = dir.relativeTo(root).path
                subdirs.add(relPath)
              }
            }
          }

          // Retorna a lista de subdiretórios
          return subdirs
  }
}
