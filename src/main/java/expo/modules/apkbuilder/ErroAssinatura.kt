/*
 * Plain exception type that carries only a message and no cause.
 */
package expo.modules.apkbuilder

class ErroAssinatura(mensagem: String) : Exception(mensagem)
