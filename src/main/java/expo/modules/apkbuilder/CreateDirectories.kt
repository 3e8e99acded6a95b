/*
 * Creates each listed relative folder under a base path, including any missing parents, and
 * returns how many of the listed folders were newly created.
 */
package expo.modules.apkbuilder

import java.io.File
import kotlin.jvm.functions.Function1

class CreateDirectories : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
          val root = (args[0] as String).removePrefix("file://")
          @Suppress("UNCHECKED_CAST")
          val paths = args[1] as List<String>

          val base = File(root)
          var countCreated = 0

          for (relPath in paths) {
            val dir = File(base, relPath)

            // Existing folders are skipped and a failed mkdirs is not counted, so the count can be
            // lower than the list size.
            if (!dir.isDirectory) {
              if (dir.mkdirs()) {
                countCreated++
              }
            }
          }

          return countCreated
  }
}
