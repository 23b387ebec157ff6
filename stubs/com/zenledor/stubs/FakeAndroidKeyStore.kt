// A stand-in for the device's Android keystore, which Robolectric lacks, used by the tests and the
// example: a JCA provider named "AndroidKeyStore" with an in-memory KeyStore and an "AES"
// KeyGenerator that takes a KeyGenParameterSpec and keeps the key under the spec's alias, so that
// EncryptedSharedPreferences (SecureStorage) works. TestApplication installs it.
package com.zenledor.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Registers a JCA provider under NAME whose KeyStore reads one in-memory map and whose AES
 * KeyGenerator, set up only through a KeyGenParameterSpec, writes each new key into that map under
 * the spec's alias. Keys are lost with the process, unlike the Android keystore, which keeps them
 * across restarts.
 */
class FakeAndroidKeyStore : Provider(NAME, "1.0", "In-memory stand-in for the Android keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
    }

    private class Entry(val key: Key, val created: Date = Date())

    /** The key store: keys by alias, in memory. */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            entries[alias] = Entry(key)
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("Only Key objects are stored")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Certificates are not stored")

        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)

        override fun engineSize(): Int = entries.size

        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The keys live in memory only")

        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "AndroidKeyStore loads from no stream" }
        }
    }

    /** AES keys made from a KeyGenParameterSpec and kept under its alias. */
    class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("A KeyGenParameterSpec is required")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("A KeyGenParameterSpec is required")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) {
                throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
            }
            if (params.keySize !in listOf(-1, 128, 192, 256)) {
                throw InvalidAlgorithmParameterException("Unsupported AES key size: ${params.keySize}")
            }
            spec = params
            this.random = random ?: SecureRandom()
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialized" }
            val keySize = if (spec.keySize > 0) spec.keySize else DEFAULT_KEY_SIZE
            // The key is plain random bytes, so getEncoded gives its material. The Android
            // keystore returns null there and enforces the spec's purposes, block modes and
            // paddings, which this stub ignores.
            val key = SecretKeySpec(ByteArray(keySize / 8).also(random::nextBytes), "AES")
            entries[spec.keystoreAlias] = Entry(key)
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private const val DEFAULT_KEY_SIZE = 256
        private val entries = ConcurrentHashMap<String, Entry>()

        /** Adds the provider unless it is there; one left by another class loader is replaced. */
        @Synchronized
        fun install() {
            val installed = Security.getProvider(NAME)
            if (installed is FakeAndroidKeyStore) return
            if (installed != null) Security.removeProvider(NAME)
            Security.addProvider(FakeAndroidKeyStore())
        }
    }
}
