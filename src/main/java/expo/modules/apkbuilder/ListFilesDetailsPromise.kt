/*
 * Walks a folder tree and builds, for every regular file beneath it, a map with its path relative
 * to the folder, its size in bytes and its last-modified time. It uses the same traversal as
 * ListFilesDetails, in a two-argument form that also receives a Promise.
 */
package expo.modules.apkbuilder

import expo.modules.kotlin.Promise
import java.io.File
import kotlin.jvm.functions.Function2

class ListFilesDetailsPromise : Function2<Array<Any?>, Promise, Unit> {
  override fun invoke(args: Array<Any?>, promise: Promise) {
          // Variante com Promise: a pasta vem em args e o resultado volta pela promise
          val pastaPath = args[0] as String
          val root = File(pastaPath.removePrefix("file://"))

          val files = mutableListOf<Map<String, Any>>()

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

          promise.resolve(files)
  }
}
