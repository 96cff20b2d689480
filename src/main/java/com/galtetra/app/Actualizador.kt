package com.galtetra.app

/** Lleva a instalar la versión nueva de la app; `descarga` es la liga de respaldo. */
interface Actualizador {
    fun actualizar(descarga: String, obligatoria: Boolean)
}
