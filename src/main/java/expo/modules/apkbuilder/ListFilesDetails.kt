/*
 * Returns a list of maps describing every regular file under a folder, found by a recursive
 * top-down walk. Each map holds caminho (the path relative to the folder), tamanho (the size in
 * bytes) and modificado (the last-modified time in epoch milliseconds), with the numbers as
 * Double.
 */
package expo.modules.apkbuilder

import java.io.File
import kotlin.jvm.functions.Function1

class ListFilesDetails : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
          val pastaPath = args[0] as String
          val root = File(pastaPath.removePrefix("file://"))

          val files = mutableListOf<Map<String, Any>>()

          // A missing root or a root that is a file skips the walk and returns an empty list. For
          // root /data/app and file /data/app/res/a.xml, caminho is res/a.xml.
          if (root.isDirectory) {
            // Percorre todos os arquivos e subdiretórios recursivamente
            root.walkTopDown().toList().forEach { file ->
              if (file.isFile) {
                // Obter o caminho relativo do arquivo em relação ao diretório raiz
                val relPath = file.relativeTo(root).path
                val length = file.length().toDouble()
                val lastModified = file.lastModified().toDouble()

                // Adicionar as informações do arquivo à lista
                files.add(mapOf(
                  "caminho" to relPath,
                  "tamanho" to length,
                  "modificado" to lastModified
                ))
              }
            }
          }

          // Retorna a lista de arquivos com detalhes
          return files
  }
}
