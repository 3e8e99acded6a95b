/*
 * Holds one compile-time Boolean constant, false, inlined wherever it is read.
 */
package expo.modules.apkbuilder

const val CRIPTOGRAFAR_ASSETS = false
