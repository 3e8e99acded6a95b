/*
 * Opens a zip archive and takes the first entry named android.jar, whether at the top level or
 * inside any folder. It copies that entry to the output path and returns the written file's size
 * in bytes as a Double.
 */
package expo.modules.apkbuilder

import java.io.File
import java.util.zip.ZipFile
import kotlin.jvm.functions.Function1

class ExtractAndroidJar : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
          val zipPath = args[0] as String
          val outputPath = args[1] as String
          ZipFile(zipPath).use { zip ->
            val entry = zip.entries().toList().firstOrNull { e ->
              e.name == "android.jar" || e.name.endsWith("/android.jar")
            } ?: throw IllegalStateException("android.jar não encontrado dentro do zip")

            val outputFile = File(outputPath)
            // Parent folders are created first so the output stream can open. An existing file at
            // outputPath is overwritten.
            outputFile.parentFile?.mkdirs()

            zip.getInputStream(entry).use { input ->
              outputFile.outputStream().use { output ->
                input.copyTo(output)
              }
            }

            return outputFile.length().toDouble()
          }
  }
}
