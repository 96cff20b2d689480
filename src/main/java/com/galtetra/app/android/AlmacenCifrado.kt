package com.galtetra.app.android

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.galtetra.app.Almacen

/**
 * Guarda la sesión cifrada en disco. EncryptedSharedPreferences
 * usa por debajo el Keystore de Android: la información queda
 * protegida con una llave que no sale del dispositivo.
 */
class AlmacenCifrado(contexto: Context) : Almacen {

    /**
     * The file name and both schemes must stay fixed, or values saved earlier can't be read back.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        contexto,
        "bravas_sesion",
        MasterKey.Builder(contexto)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    override fun leer(clave: String): String? = prefs.getString(clave, null)

    override fun guardar(clave: String, valor: String) {
        // apply() writes to disk in the background, but a leer() right after already sees the
        // value.
        prefs.edit().putString(clave, valor).apply()
    }

    override fun borrar(clave: String) {
        prefs.edit().remove(clave).apply()
    }
}
