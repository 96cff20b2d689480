package com.galtetra.app

/**
 * Borra el pendiente en el servidor.
 */
suspend fun borrarPendienteDe(estado: EstadoApp, p: Pendiente) {
    // Failures reach the caller, and nothing local changes in this function.
    estado.api.borrarPendiente(p.id)
}
