/*
 * Registers an in-memory JCA provider named "AndroidKeyStore" with a KeyStore and an AES
 * KeyGenerator that share one map from alias to secret key. Generador reads the alias and size
 * from the KeyGenParameterSpec passed at init, makes random key bytes, and stores the key under
 * that alias. Almacen reads, lists and deletes from the same map. The map belongs to the object
 * and nothing here clears it, so keys stay for the life of the JVM.
 */
package com.galtetra.app.android

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Robolectric no trae el Keystore de Android: este proveedor JCA llamado "AndroidKeyStore" guarda las
 * llaves AES en memoria, para que AlmacenCifrado (EncryptedSharedPreferences) funcione en las pruebas.
 */
object LlaveroFalso {
    /**
     * Written by Generador when it makes a key and by Almacen when a key entry is set; read and
     * deleted by Almacen.
     */
    private val llaves = mutableMapOf<String, SecretKey>()

    fun instalar() {
        // Returns early when a provider with that name is already registered, so calling this
        // again adds nothing.
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "llavero de prueba") {
            init {
                // Each entry maps "Type.Algorithm" to a class name that JCA instantiates by
                // reflection. That is why these are public nested classes with no-argument
                // constructors.
                put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
                put("KeyGenerator.AES", Generador::class.java.name)
            }
        })
    }

    class Generador : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            (params as KeyGenParameterSpec).let { alias = it.keystoreAlias; bits = it.keySize.takeIf { s -> s > 0 } ?: 256 }
        }
        /**
         * A size-only init keeps the alias from any earlier spec init.
         */
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES").also { llaves[alias] = it }
    }

    class Almacen : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = llaves[alias]
        override fun engineContainsAlias(alias: String) = alias in llaves
        override fun engineDeleteEntry(alias: String) { llaves.remove(alias) }
        /**
         * Copies the keys to a list, so the enumeration does not read the live map.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(llaves.keys.toList())
        override fun engineSize() = llaves.size
        override fun engineIsKeyEntry(alias: String) = alias in llaves
        /**
         * Loading and storing do nothing, because every entry lives only in the map.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Returns the time of the call, not the time the key was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = Date()
        /**
         * Only SecretKey instances are accepted; any other Key throws ClassCastException.
         * Byte-encoded keys and certificates are unsupported.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { llaves[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    }
}
