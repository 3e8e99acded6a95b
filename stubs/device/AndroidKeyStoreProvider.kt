/*
 * Stand-in for the phone's AndroidKeyStore: a java.security provider whose KeyStore keeps key
 * pairs in memory and whose RSA KeyPairGenerator honours KeyGenParameterSpec's alias, key size,
 * certificate subject, serial number and validity dates, keeping a self-issued certificate made
 * with BouncyCastle. The host side (tests, example) installs it with install().
 */
package device

import android.security.keystore.KeyGenParameterSpec
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in for the phone's AndroidKeyStore") {
  /**
   * Keys live only in this map. They vanish when the process ends, or when install() registers a
   * fresh provider. The phone's AndroidKeyStore keeps them on the device.
   */
  private val entradas = ConcurrentHashMap<String, Pair<PrivateKey, X509Certificate>>()

  init {
    putService(object : Service(this, "KeyStore", "AndroidKeyStore", Loja::class.java.name, null, null) {
      override fun newInstance(parametro: Any?): Any = Loja(entradas)
    })
    putService(object : Service(this, "KeyPairGenerator", "RSA", Gerador::class.java.name, null, null) {
      override fun newInstance(parametro: Any?): Any = Gerador(entradas)
    })
  }

  private class Gerador(private val entradas: MutableMap<String, Pair<PrivateKey, X509Certificate>>) : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("use KeyGenParameterSpec")

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun generateKeyPair(): KeyPair {
      val s = spec ?: throw IllegalStateException("KeyPairGenerator não inicializado")
      val par = KeyPairGenerator.getInstance("RSA").apply { initialize(s.keySize.takeIf { it > 0 } ?: 2048) }.generateKeyPair()
      val assinante = JcaContentSignerBuilder("SHA256withRSA").build(par.private)
      val cert = JcaX509CertificateConverter().getCertificate(
        JcaX509v3CertificateBuilder(
          s.certificateSubject, s.certificateSerialNumber, s.certificateNotBefore, s.certificateNotAfter,
          s.certificateSubject, par.public
        ).build(assinante)
      )
      entradas[s.keystoreAlias] = par.private to cert
      return par
    }
  }

  private class Loja(private val entradas: MutableMap<String, Pair<PrivateKey, X509Certificate>>) : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String) = entradas.containsKey(alias)
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entradas[alias]?.first
    override fun engineGetCertificate(alias: String): Certificate? = entradas[alias]?.second
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entradas[alias]?.let { arrayOf(it.second) }
    override fun engineAliases(): Enumeration<String> = java.util.Collections.enumeration(entradas.keys)
    override fun engineSize() = entradas.size
    override fun engineIsKeyEntry(alias: String) = entradas.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineDeleteEntry(alias: String) { entradas.remove(alias) }
    /**
     * The creation date comes from the certificate's notBefore, taken from the spec. On Android it
     * is the time the key was made.
     */
    override fun engineGetCreationDate(alias: String): Date? = entradas[alias]?.second?.notBefore
    override fun engineGetCertificateAlias(cert: Certificate) = entradas.entries.firstOrNull { it.value.second == cert }?.key
    /**
     * Importing keys or certificates always throws in this stub. The real AndroidKeyStore accepts
     * a private key with its certificate chain.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
      throw UnsupportedOperationException("chaves só nascem pelo KeyPairGenerator")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
      throw UnsupportedOperationException("chaves só nascem pelo KeyPairGenerator")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
      throw UnsupportedOperationException("chaves só nascem pelo KeyPairGenerator")
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
      throw UnsupportedOperationException("o AndroidKeyStore não se exporta")
  }

  companion object {
    fun install() {
      Security.removeProvider("AndroidKeyStore")
      Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}
