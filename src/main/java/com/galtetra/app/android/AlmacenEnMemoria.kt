package com.galtetra.app.android

import com.galtetra.app.Almacen

/**
 * Almacén sin persistencia: los datos viven solo mientras la app
 * está abierta.
 */
class AlmacenEnMemoria : Almacen {
    /**
     * A plain map with no locking; its values are lost when the process ends.
     */
    private val datos = mutableMapOf<String, String>()
    override fun leer(clave: String): String? = datos[clave]
    override fun guardar(clave: String, valor: String) { datos[clave] = valor }
    override fun borrar(clave: String) { datos.remove(clave) }
}
