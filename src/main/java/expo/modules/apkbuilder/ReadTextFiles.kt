/*
 * Reads several files, given as paths relative to a base folder, as UTF-8 text. It returns a map
 * from each relative path to that file's contents.
 */
package expo.modules.apkbuilder

import java.io.File
import kotlin.jvm.functions.Function1

class ReadTextFiles : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
          val root = (args[0] as String).removePrefix("file://")
          @Suppress("UNCHECKED_CAST")
          val paths = args[1] as List<String>
          val base = File(root)
          val result = HashMap<String, String>()

          for (relPath in paths) {
            val file = File(base, relPath)
            // Arquivos inexistentes são ignorados
            if (file.isFile) {
              // A path listed twice is read twice, and the later read replaces the earlier value
              // under the same key.
              result[relPath] = file.readText(Charsets.UTF_8)
            }
          }

          return result
  }
}
