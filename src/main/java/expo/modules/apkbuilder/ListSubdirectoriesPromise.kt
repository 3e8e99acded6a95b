/*
 * Walks a folder tree top-down and gathers the path of every directory below it, relative to the
 * root. It is the two-argument Promise form of the ListSubdirectories traversal.
 */
package expo.modules.apkbuilder

import expo.modules.kotlin.Promise
import java.io.File
import kotlin.jvm.functions.Function2

class ListSubdirectoriesPromise : Function2<Array<Any?>, Promise, Unit> {
  override fun invoke(args: Array<Any?>, promise: Promise) {
          // Variante com Promise: a pasta vem em args e o resultado volta pela promise
          val pastaPath = args[0] as String
          val root = File(pastaPath.removePrefix("file://"))

          val subdirs = mutableListOf<String>()

          // A missing or non-directory root leaves the list empty. The dir != root test drops the
          // root itself, so a folder without subfolders also yields nothing.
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

          promise.resolve(subdirs)
  }
}
