/*
 * Supplies the KType of List<String> on request, through a no-argument function.
 */
package expo.modules.apkbuilder

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringListTypeProvider35 : Function0<KType> {
  override fun invoke(): KType = typeOf<List<String>>()
}
