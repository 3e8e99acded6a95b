/*
 * Supplies the KType of String on request, through a no-argument function.
 */
package expo.modules.apkbuilder

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider4 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
