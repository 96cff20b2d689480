package com.galtetra.app

/** Puente a opciones del teléfono: compartir un texto y pedir el permiso de avisos. */
interface Telefono {
    fun compartirTexto(texto: String)
    fun pedirPermisoAvisos()
}
