/*
 * Calls salir, then clears usuario; if salir throws, usuario stays set.
 */
package com.galtetra.app

internal suspend fun salirSesion(estado: EstadoApp) {
    estado.api.salir()
    estado.usuario = null
}
