/*
 * Signing settings: keystore, its password, key alias and key password.
 */
package expo.modules.apkbuilder

data class ConfigAssinatura(
  val keystore: String,
  val senhaKeystore: String,
  val alias: String,
  val senhaChave: String
)
