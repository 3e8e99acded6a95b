package expo.modules.apkbuilder

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.jvm.functions.Function1

class CopyFile : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
          val fromPath = args[0] as String
          val toPath = args[1] as String
          val from = File(fromPath.removePrefix("file://"))
          val to = File(toPath.removePrefix("file://"))

          to.parentFile?.mkdirs()
          // FileInputStream throws if the source is missing, and an existing destination is
          // truncated and overwritten.
          FileInputStream(from).use { input ->
            FileOutputStream(to).use { output ->
              input.copyTo(output)
            }
          }
          return to.length().toDouble()
  }
}
