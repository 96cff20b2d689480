package com.galtetra.app

/** Guarda la sesión (token) entre arranques; cada plataforma da el suyo. */
interface Almacen {
    fun leer(clave: String): String?
    fun guardar(clave: String, valor: String)
    fun borrar(clave: String)
}
